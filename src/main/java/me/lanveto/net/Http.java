/*
 * Wraps HttpURLConnection for three jobs: reading a body as UTF-8 text, streaming a body into a
 * file through a temporary .part file, and hashing a file to lowercase hex SHA-1. Every request
 * goes through connect for its timeouts, and get and download go through open, which turns any
 * status outside 200–299 into an IOException before a body is read. connect and text are also used
 * directly by SiteApi for its POST and its error bodies.
 */
package me.lanveto.net;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Простые запросы по HTTP: текст, файлы и их sha1. Прокси и сертификаты — как настроена Java. */
public final class Http {

    private Http() {}

    /** Сколько скачано из скольких; total равен -1, когда размер неизвестен. */
    public interface Progress {
        /**
         * Called after every buffer written, with the running byte count; total comes from
         * Content-Length.
         */
        void update(long done, long total);
    }

    public static String get(String url) throws IOException {
        HttpURLConnection connection = open(url);
        try (InputStream stream = connection.getInputStream()) {
            return text(stream);
        }
    }

    /** Качает во временный файл рядом и переименовывает его, только когда всё пришло. */
    public static void download(String url, File file, Progress progress) throws IOException {
        HttpURLConnection connection = open(url);
        File dir = file.getAbsoluteFile().getParentFile();
        // mkdirs also returns false when the folder exists by the time it runs, so isDirectory is
        // checked once more before giving up.
        if (!dir.exists() && !dir.mkdirs() && !dir.isDirectory()) {
            throw new IOException("не создалась папка " + dir);
        }
        // The temporary file sits in the target's own folder, so the later move stays on one file
        // system; its name starts with the target's name and ends in .part.
        File part = File.createTempFile(file.getName(), ".part", dir);
        try {
            // -1 when the server sends no Content-Length, which Progress passes on as an unknown
            // total.
            long total = connection.getContentLengthLong();
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16 * 1024];
                int read;
                // read returns -1 at end of stream; a blocking stream does not return 0 for a
                // non-empty buffer, so the loop ends only at the end.
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                    done += read;
                    if (progress != null) progress.update(done, total);
                }
            }
            // Reached only after the whole stream was copied and closed; REPLACE_EXISTING lets a
            // fresh copy overwrite an old or damaged file of the same name.
            Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move the .part is gone, so this only cleans up after a failure; a
            // failed delete is printed rather than thrown, so it cannot hide the original
            // exception.
            if (part.exists() && !part.delete()) System.out.println("не удалился " + part);
        }
    }

    public static String sha1(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = in.read(buffer)) > 0) digest.update(buffer, 0, read);
            StringBuilder hex = new StringBuilder();
            // Two lowercase hex digits per byte, so the 20-byte digest becomes a 40-character
            // string, which SiteApi compares with equalsIgnoreCase.
            for (byte b : digest.digest()) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException error) {
            // Every Java platform is required to provide SHA-1, so this wrap only satisfies the
            // checked exception.
            throw new IOException("нет SHA-1", error);
        }
    }

    static HttpURLConnection connect(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // 15 seconds to connect and 30 seconds between reads; a stalled transfer throws
        // SocketTimeoutException instead of hanging.
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(30_000);
        return connection;
    }

    /** Открывает запрос; ответ не из 2xx — ошибка с кодом и адресом. */
    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = connect(url);
        // getResponseCode sends the request and waits for the status line; 404 gives 404 / 100 =
        // 4, which fails the 2xx check.
        int code = connection.getResponseCode();
        if (code / 100 != 2) {
            connection.disconnect();
            throw new IOException("сервер ответил " + code + ": " + url);
        }
        return connection;
    }

    static String text(InputStream stream) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = stream.read(buffer)) > 0) bytes.write(buffer, 0, read);
        // Bytes are gathered first and decoded once, so a multibyte character split across two
        // buffers still decodes correctly.
        return new String(bytes.toByteArray(), "UTF-8");
    }
}
