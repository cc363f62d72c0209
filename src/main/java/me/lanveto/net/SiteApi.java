/*
 * Client for the server's website, all requests built on one base address with a trailing slash
 * removed. serverStatus and manifest read JSON with GET, login posts a form, and sync makes a game
 * folder match a manifest by hashing local files, downloading from the site's /pack/ path and
 * deleting unlisted jars in mods. Ports and player counts go through number, so a missing or
 * malformed value becomes 0 rather than an error.
 */
package me.lanveto.net;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.lanveto.game.Installer;

/** Сайт сервера: статус, вход по логину с сайта и сборка модов. */
public class SiteApi {
    private final String site;

    public SiteApi(String site) {
        this.site = site.endsWith("/") ? site.substring(0, site.length() - 1) : site;
    }

    /**
     * Filled from the login reply; host is empty and port 0 when the reply carries neither.
     */
    public static class Account {
        public String nick;
        public String uuid;
        public String characterName;
        public String host;
        public int port;
    }

    /**
     * The manifest reply: server address plus each file to keep, as a path relative to the game
     * folder with its expected SHA-1.
     */
    public static class Pack {
        public String host;
        public int port;
        public List<PackFile> files = new ArrayList<>();
    }

    public static class PackFile {
        public String path;
        public String sha1;
    }

    /** {1, игроков} когда сервер работает, иначе {0, 0}. Никогда не бросает. */
    public int[] serverStatus() {
        try {
            Map<String, Object> status = Json.object(Http.get(site + "/api/status"));
            // Only a JSON true counts as online; a missing field, false or the string "true" all
            // give {0, 0}.
            if (!Boolean.TRUE.equals(status.get("online"))) return new int[] {0, 0};
            // players goes through str and then number, so 3 gives {1, 3} and a missing count
            // gives {1, 0}.
            return new int[] {1, number(Json.str(status, "players"))};
        } catch (Exception error) {
            // Any failure, such as no connection, a non-2xx status or broken JSON, reads as
            // offline.
            return new int[] {0, 0};
        }
    }

    /** Вход; неверный пароль — ошибка с текстом сайта. */
    public Account login(String login, String password) throws IOException {
        // connect only sets timeouts and leaves the status check to this method, so a 4xx reply's
        // error body can still be read for the site's message.
        HttpURLConnection connection = Http.connect(site + "/api/login");
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        // Both values are URL-encoded, so an & or = inside a password cannot split the form.
        String body = "login=" + URLEncoder.encode(login, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes("UTF-8"));
        }
        int code = connection.getResponseCode();
        // Below 400 the body is on the input stream, otherwise on the error stream, which can be
        // null when no body came; text then stays empty.
        InputStream stream = code < 400 ? connection.getInputStream() : connection.getErrorStream();
        String text = "";
        if (stream != null) {
            try (InputStream in = stream) {
                text = Http.text(in);
            }
        }
        // A reply such as 401 with {"error": "..."} throws that text; without JSON or an error
        // field the message is the status code.
        if (code / 100 != 2) {
            String error = "";
            try {
                error = Json.str(Json.object(text), "error");
            } catch (IOException notJson) {
                // сайт ответил не JSON — скажем код
            }
            throw new IOException(error.isEmpty() ? "сайт ответил " + code : error);
        }
        Map<String, Object> json = Json.object(text);
        Account account = new Account();
        account.nick = Json.str(json, "nick");
        account.uuid = Json.str(json, "uuid");
        account.characterName = Json.str(json, "character");
        account.host = Json.str(json, "host");
        // port arrives as a JSON number, which str turns into text and number back into an int;
        // absent gives 0.
        account.port = number(Json.str(json, "port"));
        return account;
    }

    /** Список файлов сборки и адрес сервера. */
    @SuppressWarnings("unchecked")
    public Pack manifest() throws IOException {
        Map<String, Object> json = Json.object(Http.get(site + "/api/pack"));
        Pack pack = new Pack();
        pack.host = Json.str(json, "host");
        pack.port = number(Json.str(json, "port"));
        Object files = json.get("files");
        // A missing or non-array files field leaves the list empty; entries that are not objects
        // are skipped.
        if (files instanceof List) {
            for (Object entry : (List<?>) files) {
                if (!(entry instanceof Map)) continue;
                PackFile file = new PackFile();
                file.path = Json.str((Map<String, Object>) entry, "path");
                file.sha1 = Json.str((Map<String, Object>) entry, "sha1");
                pack.files.add(file);
            }
        }
        return pack;
    }

    /** Докачивает недостающее и изменённое, убирает из mods то, чего нет в сборке. */
    public void sync(Pack pack, File gameDir, Installer.Watcher watcher) throws IOException {
        // Every manifest path is collected so the mods clean-up below can tell listed jars from
        // leftovers.
        Set<String> listed = new HashSet<>();
        int done = 0;
        for (PackFile file : pack.files) {
            listed.add(file.path);
            File target = new File(gameDir, file.path);
            // A file is fetched when it is missing or its hash differs from the manifest, compared
            // without regard to case.
            if (!target.isFile() || !file.sha1.equalsIgnoreCase(Http.sha1(target))) {
                watcher.stage("Качаю " + file.path);
                // The same relative path names both the download URL under /pack/ and the target
                // under gameDir.
                Http.download(site + "/pack/" + file.path, target, null);
            }
            // Percent counts files, not bytes: with 4 files it reports 25, 50, 75, 100, and the
            // pre-increment makes the last file report 100.
            watcher.percent(++done * 100 / pack.files.size());
        }
        // null when mods does not exist or is not a folder, so there is nothing to clean.
        File[] mods = new File(gameDir, "mods").listFiles();
        if (mods == null) return;
        for (File mod : mods) {
            // Only top-level files in mods are checked, against the manifest path "mods/" plus the
            // name; subfolders and everything outside mods are left alone.
            if (mod.isFile() && !listed.contains("mods/" + mod.getName()) && !mod.delete()) {
                System.out.println("не удалился лишний мод " + mod);
            }
        }
    }

    private static int number(String text) {
        try {
            // Empty text gives 0 without an exception; so does text that is not a plain int, such
            // as "25565.0" or a value beyond int range.
            return text.isEmpty() ? 0 : Integer.parseInt(text);
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }
}
