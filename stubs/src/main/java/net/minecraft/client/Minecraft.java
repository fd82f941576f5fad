// Stand-in for the Minecraft client: one instance holding the local player, the level, the gui's screen,
// a window of fixed GUI size, the font, the clipboard and the vanilla sidebar. The host (host.Console)
// ticks it and draws frames; tests and runs set its plain fields.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public final Gui gui = new Gui();
    public final Font font = new Font();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public final DebugScreenEntries debugEntries = new DebugScreenEntries();
    /**
     * The player, connection and level start set here; in the game all three are null until a
     * world is joined.
     */
    public LocalPlayer player = new LocalPlayer("Steve");
    /** The server connection (its tab list); null when not connected. */
    public ClientPacketListener connection = new ClientPacketListener();
    public ClientLevel level = new ClientLevel();
    public final GameRenderer gameRenderer = new GameRenderer();
    public final Options options = new Options();
    /** The entity the camera follows; null means the player. */
    public Entity cameraEntity;
    /** System messages shown to the player, in order. */
    public final List<Component> chatLog = new ArrayList<>();
    /** The vanilla sidebar (scoreboard objective) as the server sent it; lines top to bottom, with § codes. */
    public String sidebarTitle;
    public final List<String> sidebarLines = new ArrayList<>();
    /** The text field that has text input, as onTextInputFocusChange reports it. */
    public AbstractWidget textInputFocus;
    private final Window window = new Window();
    private final List<Runnable> tasks = new ArrayList<>();

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public Entity getCameraEntity() {
        return cameraEntity != null ? cameraEntity : player;
    }

    /** Text input (the game's IME) follows the focused text field; null when none has focus. */
    public void onTextInputFocusChange(AbstractWidget widget, boolean focused) {
        if (focused) {
            textInputFocus = widget;
        } else if (textInputFocus == widget) {
            textInputFocus = null;
        }
    }

    public Window getWindow() {
        return window;
    }

    public void execute(Runnable task) {
        synchronized (tasks) {
            tasks.add(task);
        }
    }

    /** Host side: runs the tasks queued with execute(), as the game does at the start of a tick. */
    public void runTasks() {
        List<Runnable> pending;
        synchronized (tasks) {
            pending = List.copyOf(tasks);
            tasks.clear();
        }
        pending.forEach(Runnable::run);
    }
}
