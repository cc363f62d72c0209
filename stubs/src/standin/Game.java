/*
 * Stand-in for the game (not Minecraft), packed by Mojang into the client jar. It prints and
 * writes to standin-game.txt in its working folder what it was started with.
 */
package standin;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

public class Game {
    public static void main(String[] args) throws Exception {
        List<String> lines = Arrays.asList(
                "arguments: " + String.join(" ", args),
                "jvm arguments: " + String.join(" ", ManagementFactory.getRuntimeMXBean().getInputArguments()),
                "max memory: " + Runtime.getRuntime().maxMemory() / (1024 * 1024) + " MB",
                "java.library.path: " + System.getProperty("java.library.path"),
                "class path: " + System.getProperty("java.class.path"));
        for (String line : lines) System.out.println("[игра-заглушка] " + line);
        Files.write(new File("standin-game.txt").toPath(), lines, StandardCharsets.UTF_8);
    }
}
