/*
 * Keeps launcher settings in a Properties file under HOME. The constructor loads the file once,
 * set changes only memory, and save writes everything back. Typed getters go through get, which
 * trims values and falls back to a default when a key is missing or blank. Failures to create the
 * folder, read or write are printed, not thrown, so a Config object is always usable, at worst
 * with defaults.
 */
package me.lanveto;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Properties;

/** Настройки лаунчера лежат рядом с файлами игры — в .brigston/launcher.properties. */
public class Config {
    /**
     * Uses the APPDATA environment variable when it is set and the user's home directory
     * otherwise, so without APPDATA the folder is ~/.brigston.
     */
    public static final File HOME = new File(
            System.getenv("APPDATA") == null ? System.getProperty("user.home") : System.getenv("APPDATA"),
            ".brigston");

    private final File file = new File(HOME, "launcher.properties");
    private final Properties properties = new Properties();

    public Config() {
        // A failed mkdirs is only reported here. A later save then fails and is reported in the
        // same way.
        if (!HOME.exists() && !HOME.mkdirs()) {
            System.out.println("не создалась папка " + HOME);
        }
        if (file.exists()) {
            try (InputStreamReader reader = new InputStreamReader(new FileInputStream(file), "UTF-8")) {
                properties.load(reader);
            } catch (IOException error) {
                System.out.println("не прочитал настройки: " + error.getMessage());
            }
        }
    }

    public String site()              { return get("site", "https://portal.example"); }
    public String login()             { return get("login", ""); }
    public int memory() {
        try {
            return Integer.parseInt(get("memory", "4096"));
        } catch (NumberFormatException ignored) {
            // Any text that is not a whole number, for example "4g", gives 4096.
            return 4096; // если в файле попалось не число — берём обычный размер памяти
        }
    }
    public boolean remember()         { return Boolean.parseBoolean(get("remember", "true")); }

    public String get(String key, String def) {
        String value = properties.getProperty(key);
        // A blank value such as "   " counts as missing, so get("memory", "4096") returns "4096"
        // for it. Stored values always come back trimmed.
        return value == null || value.trim().isEmpty() ? def : value.trim();
    }

    public void set(String key, String value) {
        // Null is stored as an empty string, which get then reads back as the caller's default.
        properties.setProperty(key, value == null ? "" : value);
    }

    public void save() {
        // Rewrites the whole file from the in-memory properties, so edits made to the file by hand
        // after loading are overwritten.
        try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
            properties.store(writer, "Настройки лаунчера");
        } catch (IOException error) {
            System.out.println("не сохранил настройки: " + error.getMessage());
        }
    }
}
