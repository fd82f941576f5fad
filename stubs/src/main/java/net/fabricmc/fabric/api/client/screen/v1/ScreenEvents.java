// Stand-in for Fabric API's ScreenEvents: AFTER_INIT fires when a screen is shown or resized (the per-screen
// events are made anew then); afterExtract(screen) fires after that screen has drawn a frame.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

public final class ScreenEvents {
    public static final Event<AfterInit> AFTER_INIT = EventFactory.createArrayBacked(AfterInit.class,
            listeners -> (client, screen, scaledWidth, scaledHeight) -> {
                for (AfterInit listener : listeners) {
                    listener.afterInit(client, screen, scaledWidth, scaledHeight);
                }
            });
    private static final Map<Screen, Event<AfterExtract>> AFTER_EXTRACT = new WeakHashMap<>();

    private ScreenEvents() {
    }

    public static Event<AfterExtract> afterExtract(Screen screen) {
        return AFTER_EXTRACT.computeIfAbsent(screen, ignored -> EventFactory.createArrayBacked(AfterExtract.class,
                listeners -> (drawn, graphics, mouseX, mouseY, tickDelta) -> {
                    for (AfterExtract listener : listeners) {
                        listener.afterExtract(drawn, graphics, mouseX, mouseY, tickDelta);
                    }
                }));
    }

    /** The host's part: a screen was initialised, so its per-screen events start empty and AFTER_INIT fires. */
    public static void screenInitialized(Screen screen, int scaledWidth, int scaledHeight) {
        AFTER_EXTRACT.remove(screen);
        ScreenMouseEvents.clear(screen);
        AFTER_INIT.invoker().afterInit(Minecraft.getInstance(), screen, scaledWidth, scaledHeight);
    }

    @FunctionalInterface
    public interface AfterInit {
        void afterInit(Minecraft client, Screen screen, int scaledWidth, int scaledHeight);
    }

    @FunctionalInterface
    public interface AfterExtract {
        void afterExtract(Screen screen, GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickDelta);
    }
}
