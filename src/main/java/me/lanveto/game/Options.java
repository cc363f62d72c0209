/*
 * Points the game's options.txt at one server resource pack: apply rewrites each resourcePacks
 * line, or appends one when none exists, and writes every other line back unchanged and in order.
 * An empty pack name leaves the file untouched.
 */
package me.lanveto.game;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Настройки игры в options.txt: включает пакет ресурсов сервера, остальные строки не трогает. */
public class Options {
    private final File file;

    public Options(File gameDir) {
        this.file = new File(gameDir, "options.txt");
    }

    public void apply(String resourcePack) throws IOException {
        // Returns before any read, so an empty name neither creates nor rewrites the file.
        if (resourcePack.isEmpty()) return;
        String line = "resourcePacks:[\"vanilla\",\"file/" + resourcePack + "\"]";
        // A missing file starts as an empty list, so the written file holds only the new line.
        List<String> lines = file.isFile() ? Files.readAllLines(file.toPath(), StandardCharsets.UTF_8) : new ArrayList<>();
        boolean found = false;
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).startsWith("resourcePacks:")) {
                lines.set(i, line);
                found = true;
            }
        }
        if (!found) lines.add(line);
        Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
    }
}
