/*
 * Stand-in for Mojang's and Forge's download servers (not the real ones). The launcher names them
 * in fixed https addresses, so the JVM is pointed here with -Dhttps.proxyHost=localhost
 * -Dhttps.proxyPort=8443 and trusts stubs/standin.p12. This answers CONNECT, speaks TLS with that
 * self-signed certificate and serves what it generates at start, with real sha1s: the version
 * manifest, 1.16.5.json, the asset index and objects, the client jar (holding Game), the
 * libraries and the Forge installer jar (holding ForgeInstaller).
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class Mojang {
    static final String META = "launchermeta.mojang.com";
    static final String RESOURCES = "resources.download.minecraft.net";
    static final String FORGE = "maven.minecraftforge.net";

    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final AtomicInteger served = new AtomicInteger();
    private final ServerSocket server;
    private final SSLSocketFactory tls;

    public static void main(String[] args) throws Exception {
        Mojang mojang = new Mojang(args.length > 0 ? Integer.parseInt(args[0]) : 8443, new File("stubs/standin.p12"));
        System.out.println("заглушка Mojang и Forge: прокси localhost:" + mojang.port());
    }

    /** Generates the files and starts answering on the port (0 for any free one). */
    public Mojang(int port, File keystore) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            store.load(in, "standin".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "standin".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        tls = context.getSocketFactory();
        generate();
        server = new ServerSocket(port, 50, InetAddress.getByName("localhost"));
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> serve(socket), "mojang-conn").start();
                } catch (IOException closed) {
                    return;
                }
            }
        }, "mojang");
        accept.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    /** How many files it has sent since it started. */
    public int served() {
        return served.get();
    }

    public void stop() throws IOException {
        server.close();
    }

    private void serve(Socket socket) {
        try (Socket plain = socket) {
            String[] connect = line(plain.getInputStream()).split(" ");
            while (!line(plain.getInputStream()).isEmpty()) { /* headers */ }
            String host = connect[1].split(":")[0];
            plain.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            SSLSocket secure = (SSLSocket) tls.createSocket(plain, host, 443, false);
            secure.setUseClientMode(false);
            InputStream in = secure.getInputStream();
            String[] request = line(in).split(" ");
            while (!line(in).isEmpty()) { /* headers */ }
            byte[] body = files.get(host + request[1]);
            OutputStream out = secure.getOutputStream();
            String head = body == null ? "HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n"
                    : "HTTP/1.1 200 OK\r\nContent-Length: " + body.length + "\r\n";
            out.write((head + "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            if (body != null) {
                out.write(body);
                served.incrementAndGet();
            }
            out.flush();
            secure.close();
        } catch (IOException error) {
            System.out.println("заглушка Mojang: " + error);
        }
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            if (c != '\r') line.append((char) c);
        }
        return line.toString();
    }

    // --- what it serves --------------------------------------------------

    private void generate() throws Exception {
        // Asset objects: small files addressed by their sha1, and the index naming them.
        Map<String, Object> objects = new LinkedHashMap<>();
        for (int i = 1; i <= 40; i++) {
            byte[] data = ("звук " + i).getBytes(StandardCharsets.UTF_8);
            String hash = Site.sha1(data);
            objects.put("minecraft/sounds/standin/sound" + i + ".ogg", map("hash", hash, "size", data.length));
            files.put(RESOURCES + "/" + hash.substring(0, 2) + "/" + hash, data);
        }
        Map<String, Object> assetIndex = put(META, "/v1/packages/%s/1.16.json",
                Site.json(map("objects", objects)).getBytes(StandardCharsets.UTF_8));
        assetIndex.put("id", "1.16");

        List<Object> libraries = new ArrayList<>();
        libraries.add(map("name", "com.mojang:brigadier:1.0.17",
                "downloads", map("artifact", library(META, "com/mojang/brigadier/1.0.17/brigadier-1.0.17.jar"))));
        Map<String, Object> lwjgl = map("artifact", library(META, "org/lwjgl/lwjgl/3.2.2/lwjgl-3.2.2.jar"),
                "classifiers", map("natives-windows", library(META, "org/lwjgl/lwjgl/3.2.2/lwjgl-3.2.2-natives-windows.jar",
                        "META-INF/MANIFEST.MF", "lwjgl.dll", "lwjgl_opengl.dll")));
        libraries.add(map("name", "org.lwjgl:lwjgl:3.2.2", "downloads", lwjgl,
                "natives", map("windows", "natives-windows")));
        libraries.add(map("name", "ca.weblite:java-objc-bridge:1.0.0",
                "downloads", map("artifact", library(META, "ca/weblite/java-objc-bridge/1.0.0/java-objc-bridge-1.0.0.jar")),
                "rules", Arrays.asList(map("action", "allow", "os", map("name", "osx")))));

        Map<String, Object> arguments = map(
                "game", Arrays.asList("--username", "${auth_player_name}", "--version", "${version_name}",
                        "--gameDir", "${game_directory}", "--assetsDir", "${assets_root}",
                        "--assetIndex", "${assets_index_name}", "--uuid", "${auth_uuid}",
                        "--accessToken", "${auth_access_token}", "--userType", "${user_type}",
                        "--versionType", "${version_type}",
                        map("rules", Arrays.asList(map("action", "allow", "features", map("is_demo_user", true))),
                                "value", "--demo")),
                "jvm", Arrays.asList(
                        map("rules", Arrays.asList(map("action", "allow", "os", map("name", "osx"))),
                                "value", Arrays.asList("-XstartOnFirstThread")),
                        "-Djava.library.path=${natives_directory}", "-Dminecraft.launcher.brand=${launcher_name}",
                        "-Dminecraft.launcher.version=${launcher_version}", "-cp", "${classpath}"));
        Map<String, Object> version = map("id", "1.16.5", "type", "release",
                "mainClass", "net.minecraft.client.main.Main", "arguments", arguments,
                "assetIndex", assetIndex, "assets", "1.16",
                "downloads", map("client", put(META, "/v1/objects/%s/client.jar", jar(Game.class))),
                "libraries", libraries);
        Map<String, Object> versionRef = put(META, "/v1/packages/%s/1.16.5.json",
                Site.json(version).getBytes(StandardCharsets.UTF_8));
        versionRef.put("id", "1.16.5");
        versionRef.put("type", "release");
        files.put(META + "/mc/game/version_manifest_v2.json", Site.json(map(
                "latest", map("release", "1.16.5", "snapshot", "1.16.5"),
                "versions", Arrays.asList(map("id", "1.17", "type", "release", "url", "https://" + META + "/v1/packages/0/1.17.json"),
                        versionRef))).getBytes(StandardCharsets.UTF_8));

        // Forge: one library from its maven, one that only its installer writes (packed under maven/).
        Map<String, Object> forge = map("id", "1.16.5-forge-36.2.39", "inheritsFrom", "1.16.5",
                "mainClass", Game.class.getName(),
                "arguments", map("game", Arrays.asList("--launchTarget", "fmlclient", "--fml.forgeVersion", "36.2.39",
                        "--fml.mcVersion", "1.16.5", "--fml.forgeGroup", "net.minecraftforge",
                        "--fml.mcpVersion", "20210115.111550"), "jvm", new ArrayList<>()),
                "libraries", Arrays.asList(
                        map("name", "cpw.mods:modlauncher:8.0.9",
                                "downloads", map("artifact", library(FORGE, "cpw/mods/modlauncher/8.0.9/modlauncher-8.0.9.jar"))),
                        map("name", "net.minecraftforge:forge:1.16.5-36.2.39:client")));
        files.put(FORGE + "/net/minecraftforge/forge/1.16.5-36.2.39/forge-1.16.5-36.2.39-installer.jar",
                installer(Site.json(forge)));
    }

    /** A library jar at its maven path on the host, holding the named files; returns its download entry. */
    private Map<String, Object> library(String host, String path, String... names) throws Exception {
        String prefix = host.equals(META) ? "/libraries/" : "/";
        Map<String, Object> artifact = put(host, prefix + path,
                jar(names.length > 0 ? names : new String[] {path.substring(path.lastIndexOf('/') + 1) + ".txt"}));
        artifact.put("path", path);
        return artifact;
    }

    /** Serves the data at the path (%s takes its sha1) and returns its url, sha1 and size. */
    private Map<String, Object> put(String host, String path, byte[] data) throws Exception {
        String sha1 = Site.sha1(data);
        path = String.format(path, sha1);
        files.put(host + path, data);
        return map("url", "https://" + host + path, "sha1", sha1, "size", data.length);
    }

    private static byte[] jar(String... names) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream jar = new JarOutputStream(bytes)) {
            for (String name : names) entry(jar, name, ("stand-in " + name).getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    /** A runnable jar holding the class and its main-class entry. */
    private static byte[] jar(Class<?> main, String... extra) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream jar = new JarOutputStream(bytes)) {
            entry(jar, "META-INF/MANIFEST.MF", ("Manifest-Version: 1.0\r\nMain-Class: " + main.getName() + "\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            String name = main.getName().replace('.', '/') + ".class";
            try (InputStream in = main.getClassLoader().getResourceAsStream(name)) {
                entry(jar, name, Site.bytes(in));
            }
            for (int i = 0; i < extra.length; i += 2) {
                entry(jar, extra[i], extra[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    private static byte[] installer(String versionJson) throws IOException {
        return jar(ForgeInstaller.class, "version.json", versionJson,
                "maven/net/minecraftforge/forge/1.16.5-36.2.39/forge-1.16.5-36.2.39-client.jar", "stand-in forge client");
    }

    private static void entry(JarOutputStream jar, String name, byte[] data) throws IOException {
        ZipEntry entry = new ZipEntry(name);
        entry.setTime(0);
        jar.putNextEntry(entry);
        jar.write(data);
        jar.closeEntry();
    }

    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }
}
