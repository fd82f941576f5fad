// The console on the host stand-in: boots the mod in the working directory (or -Dhost.gameDir), then reads
// verbs from standard input (typed, or a file redirected in) and prints what the player would see.
package host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

public final class Console {
    private Console() {
    }

    public static void main(String[] args) throws IOException {
        Host.boot(Path.of(System.getProperty("host.gameDir", ".")));
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        System.out.println("SkyBlock Companion host console. Verbs: /command, chat, tick [n], key <name>, render, click, drag, scroll, press, type, quit");
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            System.out.println("> " + line);
            if (line.strip().equals("quit")) {
                break;
            }
            try {
                Host.execute(line).forEach(System.out::println);
            } catch (RuntimeException error) {
                System.out.println("Error: " + error);
            }
        }
    }
}
