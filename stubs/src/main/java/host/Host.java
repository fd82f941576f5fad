// The host stand-in: starts the mod the way Fabric does (fabric.mod.json, then each client entrypoint's
// onInitializeClient()), then drives it: client ticks, key presses, frames and input to the current screen.
// Every console verb (see Console) runs through execute(), which tests call too.
package host;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import at.hannibal2.skyhanni.api.event.SkyHanniEvents;
import at.hannibal2.skyhanni.events.minecraft.SkyHanniRenderWorldEvent;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public final class Host {
    /** Receivers of chat messages as they arrive (the game's chat, and stand-in mods that listen to it). */
    public static final List<Consumer<String>> CHAT_RECEIVERS = new ArrayList<>();
    private static double pointerX;
    private static double pointerY;
    private static int chatShown;
    private static boolean booted;

    private Host() {
    }

    /** Starts the game with the mod, its game directory at gameDir. Like the game, it starts once per JVM. */
    public static synchronized void boot(Path gameDir) {
        if (booted) {
            throw new IllegalStateException("The mod is already started in this JVM");
        }
        booted = true;
        FabricLoader.getInstance().gameDir = gameDir.toAbsolutePath();
        // Only the first fabric.mod.json the class loader finds is read, unlike Fabric, which
        // loads every mod on the class path.
        try (Reader reader = new InputStreamReader(Host.class.getClassLoader().getResourceAsStream("fabric.mod.json"), StandardCharsets.UTF_8)) {
            JsonObject mod = JsonParser.parseReader(reader).getAsJsonObject();
            // Only client entrypoints run, each given as a plain class name; Fabric runs main
            // entrypoints first and also accepts entries written as objects.
            for (JsonElement entrypoint : mod.getAsJsonObject("entrypoints").getAsJsonArray("client")) {
                Class<?> type = Class.forName(entrypoint.getAsString());
                ((ClientModInitializer) type.getDeclaredConstructor().newInstance()).onInitializeClient();
            }
        } catch (IOException | ReflectiveOperationException error) {
            throw new IllegalStateException("Could not start the mod from fabric.mod.json", error);
        }
    }

    public static Minecraft minecraft() {
        return Minecraft.getInstance();
    }

    /** One client tick: queued tasks, the mod's end-of-tick listeners, then the screen's tick. */
    public static void tick() {
        Minecraft minecraft = minecraft();
        minecraft.runTasks();
        minecraft.level.gameTime++;
        // No START_CLIENT_TICK fires, and the screen ticks after the end listeners, while in the
        // game START_CLIENT_TICK opens the tick and the screen ticks before END_CLIENT_TICK.
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(minecraft);
        Screen screen = minecraft.gui.screen();
        if (screen != null) {
            screen.tick();
        }
    }

    /** One frame: the HUD elements, then the current screen. */
    public static GuiGraphicsExtractor render() {
        Minecraft minecraft = minecraft();
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
        HudElementRegistry.render(graphics, DeltaTracker.ONE);
        Screen screen = minecraft.gui.screen();
        if (screen != null) {
            screen.extractRenderState(graphics, (int) pointerX, (int) pointerY, 1.0F);
            ScreenEvents.afterExtract(screen).invoker().afterExtract(screen, graphics, (int) pointerX, (int) pointerY, 1.0F);
        }
        return graphics;
    }

    /** A chat message arrives from the server. */
    public static void receiveChat(String text) {
        minecraft().chatLog.add(Component.literal(text));
        chatShown = minecraft().chatLog.size();
        List.copyOf(CHAT_RECEIVERS).forEach(receiver -> receiver.accept(text));
    }

    /** Runs one console verb and returns what the player would see. */
    public static List<String> execute(String line) {
        List<String> out = new ArrayList<>();
        String trimmed = line.strip();
        if (trimmed.isEmpty() || trimmed.startsWith("#")) {
            return out;
        }
        if (trimmed.startsWith("/")) {
            out.addAll(Commands.run(trimmed.substring(1)));
            return withChat(out);
        }
        int space = trimmed.indexOf(' ');
        String verb = space < 0 ? trimmed : trimmed.substring(0, space);
        String rest = space < 0 ? "" : trimmed.substring(space + 1);
        String[] args = rest.isEmpty() ? new String[0] : rest.split("\\s+");
        Screen screen = minecraft().gui.screen();
        switch (verb) {
            case "chat" -> receiveChat(rest);
            case "tick" -> {
                int count = args.length == 0 ? 1 : Integer.parseInt(args[0]);
                for (int i = 0; i < count; i++) {
                    tick();
                }
            }
            case "key" -> {
                KeyMapping mapping = KeyMappingHelper.registered().stream().filter(candidate -> candidate.getName().equals(rest))
                        .findFirst().orElse(null);
                if (mapping == null) {
                    out.add("No key mapping " + rest);
                } else {
                    mapping.click();
                }
            }
            case "render" -> {
                // The world frame first: SkyHanni posts its world-render event every frame, the mod draws labels on it.
                if (FabricLoader.getInstance().isModLoaded("skyhanni")) {
                    SkyHanniRenderWorldEvent world = new SkyHanniRenderWorldEvent(1.0F);
                    SkyHanniEvents.INSTANCE.post(world);
                    world.drawn.forEach(text -> out.add(String.format("world (%.1f, %.1f, %.1f) %s",
                            text.position().getX(), text.position().getY(), text.position().getZ(), text.text())));
                }
                GuiGraphicsExtractor graphics = render();
                graphics.texts.forEach(text -> out.add(text.toString()));
                graphics.tooltip.forEach(text -> out.add("tooltip: " + text.getString()));
            }
            case "click", "drag", "scroll", "press", "type" -> {
                if (screen == null) {
                    out.add("No screen is open");
                } else {
                    input(screen, verb, rest, args);
                }
            }
            case "quit" -> {
            }
            default -> out.add("Unknown verb " + verb + " (try /command, chat, tick, key, render, click, drag, scroll, press, type, quit)");
        }
        return withChat(out);
    }

    private static void input(Screen screen, String verb, String rest, String[] args) {
        switch (verb) {
            case "click" -> {
                pointerX = Double.parseDouble(args[0]);
                pointerY = Double.parseDouble(args[1]);
                MouseButtonEvent event = new MouseButtonEvent(pointerX, pointerY, args.length > 2 ? Integer.parseInt(args[2]) : 0);
                press(screen, event);
                release(screen, event);
            }
            case "drag" -> {
                double toX = Double.parseDouble(args[0]);
                double toY = Double.parseDouble(args[1]);
                // One drag event covers the whole move, always with button 0, while the game sends
                // one per pointer movement as the button is held.
                press(screen, new MouseButtonEvent(pointerX, pointerY, 0));
                MouseButtonEvent moved = new MouseButtonEvent(toX, toY, 0);
                if (ScreenMouseEvents.allowMouseDrag(screen).invoker().allowMouseDrag(screen, moved, toX - pointerX, toY - pointerY)) {
                    screen.mouseDragged(moved, toX - pointerX, toY - pointerY);
                }
                release(screen, moved);
                pointerX = toX;
                pointerY = toY;
            }
            case "scroll" -> {
                double x = Double.parseDouble(args[0]);
                double y = Double.parseDouble(args[1]);
                double amount = Double.parseDouble(args[2]);
                if (ScreenMouseEvents.allowMouseScroll(screen).invoker().allowMouseScroll(screen, x, y, 0, amount)) {
                    screen.mouseScrolled(x, y, 0, amount);
                }
            }
            // The key goes straight to the screen with scancode 0 and is never released, without
            // the Fabric keyboard screen events that the game fires.
            case "press" -> screen.keyPressed(new KeyEvent(Integer.parseInt(args[0]), 0, args.length > 1 ? Integer.parseInt(args[1]) : 0));
            default -> rest.codePoints().forEach(codepoint -> minecraft().gui.screen().charTyped(new CharacterEvent(codepoint, 0)));
        }
    }

    /** A mouse button goes down: Fabric's screen events may keep it from the screen. */
    private static void press(Screen screen, MouseButtonEvent event) {
        // Only the allow event is asked, not Fabric's before and after mouse events, and the
        // double-click flag is always false, while the game sets it for a quick second click.
        if (ScreenMouseEvents.allowMouseClick(screen).invoker().allowMouseClick(screen, event)) {
            screen.mouseClicked(event, false);
        }
    }

    private static void release(Screen screen, MouseButtonEvent event) {
        if (ScreenMouseEvents.allowMouseRelease(screen).invoker().allowMouseRelease(screen, event)) {
            screen.mouseReleased(event);
        }
    }

    private static List<String> withChat(List<String> out) {
        List<Component> chat = minecraft().chatLog;
        for (; chatShown < chat.size(); chatShown++) {
            out.add("[chat] " + chat.get(chatShown).getString());
        }
        return out;
    }
}
