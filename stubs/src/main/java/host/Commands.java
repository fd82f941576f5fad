// Host side of the client command stand-in: builds the dispatcher from ClientCommandRegistrationCallback and runs lines.
package host;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.network.chat.Component;

public final class Commands {
    private static CommandDispatcher<FabricClientCommandSource> dispatcher;

    private Commands() {
    }

    /**
     * Runs one command line (without the slash) and returns what the player would see: each
     * feedback and error line as text, or the syntax error's message when the line does not parse.
     */
    public static List<String> run(String commandLineWithoutSlash) {
        List<String> lines = new ArrayList<>();
        FabricClientCommandSource source = source(lines);
        try {
            dispatcher().execute(commandLineWithoutSlash, source);
        } catch (CommandSyntaxException error) {
            lines.add(error.getMessage());
        } catch (RuntimeException error) {
            error.printStackTrace();
            lines.add("An unexpected error occurred trying to execute that command: " + error);
        }
        return lines;
    }

    /** The completions offered for the last word of a partly typed line (without the slash). */
    public static List<String> suggest(String partialLineWithoutSlash) {
        return dispatcher().getCompletionSuggestions(partialLineWithoutSlash, source(new ArrayList<>())).join().getList();
    }

    /** Forgets the dispatcher, so the next line builds it again from the listeners then registered. */
    public static void reset() {
        dispatcher = null;
    }

    /** A source that keeps the text of each feedback and error line in {@code lines}. */
    private static FabricClientCommandSource source(List<String> lines) {
        return new FabricClientCommandSource() {
            @Override
            public void sendFeedback(Component message) {
                lines.add(message.getString());
            }

            @Override
            public void sendError(Component message) {
                lines.add(message.getString());
            }
        };
    }

    private static CommandDispatcher<FabricClientCommandSource> dispatcher() {
        // Built on first use, while Fabric fires this callback on joining a world; a line that no
        // client command knows fails here instead of going to the server.
        if (dispatcher == null) {
            dispatcher = new CommandDispatcher<>();
            ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, new CommandBuildContext());
        }
        return dispatcher;
    }
}
