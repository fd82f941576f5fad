// Stand-in for SkyHanni's SkyHanniChatEvent: a chat message arrived, with its § formatting codes.
package at.hannibal2.skyhanni.events.chat;

public final class SkyHanniChatEvent {
    private SkyHanniChatEvent() {
    }

    public static final class Allow {
        private final String message;

        public Allow(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }
}
