// Host-side build step, not a stand-in: SkyHanni is written in Kotlin, which gives some methods JVM
// names such as "getInternalName-Ihbs2iU" that Java source cannot spell. The SkyHanni stand-ins
// spell them "getInternalName$Ihbs2iU"; after compilation (pom.xml) this rewrites those names in
// their class files to the game's form, so the mod finds them by reflection as it does in the game.
package host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public final class KotlinNames {
    private static final Pattern MANGLED = Pattern.compile("[a-z][A-Za-z]*\\$[A-Za-z0-9_]{7}");

    private KotlinNames() {
    }

    public static void main(String[] args) throws IOException {
        Path root = Path.of(args[0], "at", "hannibal2", "skyhanni");
        if (!Files.isDirectory(root)) {
            return;
        }
        List<Path> classes;
        try (Stream<Path> files = Files.walk(root)) {
            classes = files.filter(file -> file.toString().endsWith(".class")).toList();
        }
        for (Path file : classes) {
            byte[] bytes = Files.readAllBytes(file);
            if (rename(bytes)) {
                Files.write(file, bytes);
            }
        }
    }

    /** Walks the constant pool and turns the '$' of each mangled name into '-' in place. */
    private static boolean rename(byte[] bytes) {
        int count = u2(bytes, 8);
        int position = 10;
        boolean changed = false;
        for (int index = 1; index < count; index++) {
            int tag = bytes[position] & 0xFF;
            switch (tag) {
                case 1 -> {
                    int length = u2(bytes, position + 1);
                    String text = new String(bytes, position + 3, length, StandardCharsets.ISO_8859_1);
                    if (MANGLED.matcher(text).matches()) {
                        bytes[position + 3 + text.indexOf('$')] = '-';
                        changed = true;
                    }
                    position += 3 + length;
                }
                case 3, 4, 9, 10, 11, 12, 17, 18 -> position += 5;
                case 5, 6 -> {
                    position += 9;
                    index++;
                }
                case 7, 8, 16, 19, 20 -> position += 3;
                case 15 -> position += 4;
                default -> throw new IllegalStateException("Unknown constant pool tag " + tag);
            }
        }
        return changed;
    }

    private static int u2(byte[] bytes, int position) {
        return (bytes[position] & 0xFF) << 8 | bytes[position + 1] & 0xFF;
    }
}
