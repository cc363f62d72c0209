/*
 * Builds the game command from an Installer.Plan and launches it. The classpath string and a table
 * of values are filled into the plan's JVM and game argument templates, and the java binary of the
 * running JVM then starts the plan's main class. start returns as soon as the process is spawned
 * and does not wait for or watch the game.
 */
package me.lanveto.game;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.lanveto.Main;

/** Запускает игру по описанию из Installer. */
public class Runner {
    private final Installer.Plan plan;

    public Runner(Installer.Plan plan) {
        this.plan = plan;
    }

    public void start(String nick, String uuid, int memoryMb, String host, int port) throws IOException {
        StringBuilder classpath = new StringBuilder();
        for (File file : plan.classpath) {
            // The separator goes only between entries, so files a and b give a,
            // File.pathSeparator, b with nothing at either end.
            if (classpath.length() > 0) classpath.append(File.pathSeparator);
            classpath.append(file.getAbsolutePath());
        }
        // Keys are the names the plan's templates use inside ${...}; a template naming a key not
        // put here stays literal.
        Map<String, String> values = new HashMap<>();
        values.put("natives_directory", plan.natives.getAbsolutePath());
        values.put("launcher_name", "brigston");
        values.put("launcher_version", Main.VERSION);
        values.put("classpath", classpath.toString());
        values.put("auth_player_name", nick);
        values.put("version_name", Installer.FORGE_VERSION);
        values.put("game_directory", plan.gameDir.getAbsolutePath());
        values.put("assets_root", plan.assetsDir.getAbsolutePath());
        values.put("assets_index_name", plan.assetIndex);
        values.put("auth_uuid", uuid);
        values.put("auth_access_token", "0");
        values.put("user_type", "legacy");
        values.put("version_type", "release");

        List<String> command = new ArrayList<>();
        // Uses the java under java.home of the launcher's own JVM, so the game runs on the same
        // Java as the launcher.
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.add("-Xmx" + memoryMb + "M");
        // The order matters to the java command: JVM options first, then the main class, then game
        // arguments; anything after the main class goes to the game.
        for (String arg : plan.jvmArgs) command.add(fill(arg, values));
        command.add(plan.mainClass);
        for (String arg : plan.gameArgs) command.add(fill(arg, values));
        // An empty host adds no server flags; otherwise they come last, so host localhost and port
        // 25566 end the command with --server localhost --port 25566.
        if (!host.isEmpty()) {
            command.add("--server");
            command.add(host);
            command.add("--port");
            command.add(String.valueOf(port));
        }
        ProcessBuilder builder = new ProcessBuilder(command);
        // The game's own folder becomes the working directory of the process.
        builder.directory(plan.gameDir);
        // Вывод игры идёт прямо в консоль: лаунчер закроется раньше игры.
        builder.inheritIO();
        builder.start();
    }

    /** Подставляет ${имя} из values; незнакомые имена остаются как есть. */
    private static String fill(String arg, Map<String, String> values) {
        // One plain replace per entry over the whole string, so
        // -Djava.library.path=${natives_directory} becomes that flag with the absolute natives
        // path.
        for (Map.Entry<String, String> value : values.entrySet()) {
            arg = arg.replace("${" + value.getKey() + "}", value.getValue());
        }
        return arg;
    }
}
