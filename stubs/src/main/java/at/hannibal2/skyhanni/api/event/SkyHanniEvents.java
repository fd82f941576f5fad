// Stand-in for SkyHanni's event bus: keeps registered objects and calls their @HandleEvent methods
// for each event a run posts. Like SkyHanni, it posts each chat message that arrives as a
// SkyHanniChatEvent.Allow.
package at.hannibal2.skyhanni.api.event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import at.hannibal2.skyhanni.data.HypixelData;
import at.hannibal2.skyhanni.events.chat.SkyHanniChatEvent;
import host.Host;

public final class SkyHanniEvents {
    public static final SkyHanniEvents INSTANCE = new SkyHanniEvents();

    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    private SkyHanniEvents() {
        Host.CHAT_RECEIVERS.add(message -> post(new SkyHanniChatEvent.Allow(message)));
    }

    public void register(Object listener) {
        for (Method method : listener.getClass().getDeclaredMethods()) {
            HandleEvent annotation = method.getAnnotation(HandleEvent.class);
            if (annotation != null && method.getParameterCount() == 1) {
                method.setAccessible(true);
                handlers.add(new Handler(listener, method, annotation.priority(), annotation.onlyOnSkyblock()));
            }
        }
    }

    /** Run side: delivers the event to every handler whose parameter accepts it, lowest priority first. */
    public void post(Object event) {
        List<Handler> matching = new ArrayList<>();
        for (Handler handler : handlers) {
            if (handler.method.getParameterTypes()[0].isInstance(event)
                    && (!handler.onlyOnSkyblock || HypixelData.INSTANCE.skyBlock)) {
                matching.add(handler);
            }
        }
        matching.sort(Comparator.comparingInt(Handler::priority));
        for (Handler handler : matching) {
            try {
                handler.method.invoke(handler.owner, event);
            } catch (InvocationTargetException error) {
                // SkyHanni reports a failing handler and goes on with the others.
                System.err.println("SkyHanni event handler failed: " + error.getCause());
            } catch (IllegalAccessException error) {
                throw new IllegalStateException(error);
            }
        }
    }

    /** Host side: forgets every registered object, so a test can boot the mod again. */
    public void clear() {
        handlers.clear();
    }

    private record Handler(Object owner, Method method, int priority, boolean onlyOnSkyblock) {
    }
}
