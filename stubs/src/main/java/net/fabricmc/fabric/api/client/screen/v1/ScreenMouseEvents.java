// Stand-in for Fabric API's ScreenMouseEvents: per-screen events asked before a click, release, drag or
// scroll reaches the screen; any listener answering false keeps it from the screen.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;

public final class ScreenMouseEvents {
    /**
     * Weak maps keyed by screen hold the events here; Fabric keeps these events on each screen
     * object instead.
     */
    private static final Map<Screen, Event<AllowMouseClick>> CLICK = new WeakHashMap<>();
    private static final Map<Screen, Event<AllowMouseRelease>> RELEASE = new WeakHashMap<>();
    private static final Map<Screen, Event<AllowMouseDrag>> DRAG = new WeakHashMap<>();
    private static final Map<Screen, Event<AllowMouseScroll>> SCROLL = new WeakHashMap<>();

    private ScreenMouseEvents() {
    }

    public static Event<AllowMouseClick> allowMouseClick(Screen screen) {
        return CLICK.computeIfAbsent(screen, ignored -> EventFactory.createArrayBacked(AllowMouseClick.class,
                listeners -> (target, click) -> {
                    for (AllowMouseClick listener : listeners) {
                        if (!listener.allowMouseClick(target, click)) {
                            return false;
                        }
                    }
                    return true;
                }));
    }

    public static Event<AllowMouseRelease> allowMouseRelease(Screen screen) {
        return RELEASE.computeIfAbsent(screen, ignored -> EventFactory.createArrayBacked(AllowMouseRelease.class,
                listeners -> (target, click) -> {
                    for (AllowMouseRelease listener : listeners) {
                        if (!listener.allowMouseRelease(target, click)) {
                            return false;
                        }
                    }
                    return true;
                }));
    }

    public static Event<AllowMouseDrag> allowMouseDrag(Screen screen) {
        return DRAG.computeIfAbsent(screen, ignored -> EventFactory.createArrayBacked(AllowMouseDrag.class,
                listeners -> (target, click, horizontalAmount, verticalAmount) -> {
                    for (AllowMouseDrag listener : listeners) {
                        if (!listener.allowMouseDrag(target, click, horizontalAmount, verticalAmount)) {
                            return false;
                        }
                    }
                    return true;
                }));
    }

    public static Event<AllowMouseScroll> allowMouseScroll(Screen screen) {
        return SCROLL.computeIfAbsent(screen, ignored -> EventFactory.createArrayBacked(AllowMouseScroll.class,
                listeners -> (target, mouseX, mouseY, horizontalAmount, verticalAmount) -> {
                    for (AllowMouseScroll listener : listeners) {
                        if (!listener.allowMouseScroll(target, mouseX, mouseY, horizontalAmount, verticalAmount)) {
                            return false;
                        }
                    }
                    return true;
                }));
    }

    /**
     * Fabric resets a screen's events whenever the screen is initialized or resized; here they
     * persist until this runs or the screen is collected.
     */
    static void clear(Screen screen) {
        CLICK.remove(screen);
        RELEASE.remove(screen);
        DRAG.remove(screen);
        SCROLL.remove(screen);
    }

    @FunctionalInterface
    public interface AllowMouseClick {
        boolean allowMouseClick(Screen screen, MouseButtonEvent click);
    }

    @FunctionalInterface
    public interface AllowMouseRelease {
        boolean allowMouseRelease(Screen screen, MouseButtonEvent click);
    }

    @FunctionalInterface
    public interface AllowMouseDrag {
        boolean allowMouseDrag(Screen screen, MouseButtonEvent click, double horizontalAmount, double verticalAmount);
    }

    @FunctionalInterface
    public interface AllowMouseScroll {
        boolean allowMouseScroll(Screen screen, double mouseX, double mouseY, double horizontalAmount, double verticalAmount);
    }
}
