/*
 * Tests Installer against a local HTTPS server that the JVM reaches through its https proxy
 * settings. installOnce wipes Config.HOME and runs one full install whose Plan and stage names all
 * tests then share. The first test checks the laid-out files, the second expects a repeat install
 * to make no requests, and the third corrupts the client jar and expects exactly one request. The
 * server's served() count is what those request checks compare before and after.
 */
package me.lanveto.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import me.lanveto.Config;
import me.lanveto.net.Http;
import me.lanveto.net.Json;
import standin.Mojang;

public class InstallerTest {
    static Mojang mojang;
    /**
     * Plan from the single install in installOnce; every test reads it and none replaces it.
     */
    private static Installer.Plan first;
    /**
     * Stage names from that first install only; the later installs pass a null watcher.
     */
    private static final List<String> stages = new ArrayList<>();

    /** Starts the stand-in of Mojang's and Forge's servers and points the JVM's https proxy at it. */
    static Mojang startMojang() throws Exception {
        // Port 0 asks for any free port, which port() then reports for the proxy setting.
        Mojang server = new Mojang(0, new File("stubs/standin.p12"));
        // These properties route every later https URL opened in this JVM through the local
        // server, PlayTest's included.
        System.setProperty("https.proxyHost", "localhost");
        System.setProperty("https.proxyPort", String.valueOf(server.port()));
        return server;
    }

    static void delete(File file) {
        File[] children = file.listFiles();
        // Children go first because File.delete fails on a non-empty folder; results are ignored,
        // so a leftover file does not stop the run.
        if (children != null) for (File child : children) delete(child);
        file.delete();
    }

    @BeforeClass
    public static void installOnce() throws Exception {
        mojang = startMojang();
        // An empty home forces the first install to download everything.
        delete(Config.HOME);
        Config.HOME.mkdirs();
        first = new Installer(new Installer.Watcher() {
            public void stage(String name) { stages.add(name); }
            public void percent(int value) { }
        }).install();
    }

    @AfterClass
    public static void stop() throws IOException {
        mojang.stop();
    }

    @Test
    public void firstInstallLaysOutVanillaAndForge() {
        assertTrue(stages.contains("Качаю установщик Forge"));
        assertEquals("standin.Game", first.mainClass);
        assertEquals("1.16", first.assetIndex);
        List<String> names = new ArrayList<>();
        for (File file : first.classpath) {
            assertTrue(file + " missing", file.isFile());
            names.add(file.getName());
        }
        // Checks order as well as names: the client jar comes last, which
        // damagedClientJarIsFetchedAgain relies on.
        assertEquals(Arrays.asList("modlauncher-8.0.9.jar", "forge-1.16.5-36.2.39-client.jar",
                "brigadier-1.0.17.jar", "lwjgl-3.2.2.jar", "1.16.5.jar"), names);
        assertTrue(new File(first.natives, "lwjgl.dll").isFile());
        // Only the library itself is expected in natives, not the jar's manifest.
        assertFalse(new File(first.natives, "MANIFEST.MF").exists());
        assertEquals(40, countFiles(new File(first.assetsDir, "objects")));
        assertTrue(first.gameDir.isDirectory());
        assertTrue(first.jvmArgs.contains("${classpath}"));
        assertEquals("--username", first.gameArgs.get(0));
        assertTrue(first.gameArgs.indexOf("--launchTarget") > first.gameArgs.indexOf("--versionType"));
    }

    @Test
    public void secondInstallDownloadsNothing() throws IOException {
        int before = mojang.served();
        Installer.Plan again = new Installer(null).install();
        // A second install over finished files must make no requests at all.
        assertEquals(0, mojang.served() - before);
        // List equality, so the same files in the same order.
        assertEquals(first.classpath, again.classpath);
    }

    @Test
    public void damagedClientJarIsFetchedAgain() throws IOException {
        // The last classpath entry, 1.16.5.jar by the first test's check.
        File client = first.classpath.get(first.classpath.size() - 1);
        Files.write(client.toPath(), "broken".getBytes(StandardCharsets.UTF_8));
        int before = mojang.served();
        new Installer(null).install();
        // Exactly one request, for the damaged jar only, so every other file was checked and kept.
        assertEquals(1, mojang.served() - before);
        Map<String, Object> version = Json.object(new String(Files.readAllBytes(
                new File(Config.HOME, "versions/1.16.5/1.16.5.json").toPath()), StandardCharsets.UTF_8));
        @SuppressWarnings("unchecked")
        Map<String, Object> downloads = (Map<String, Object>) version.get("downloads");
        @SuppressWarnings("unchecked")
        Map<String, Object> jar = (Map<String, Object>) downloads.get("client");
        // The repaired jar must hash to the sha1 listed under downloads.client in the saved
        // version JSON.
        assertEquals(Json.str(jar, "sha1"), Http.sha1(client));
    }

    private static int countFiles(File dir) {
        int count = 0;
        // Recurses into folders and counts only non-folder entries, so 40 means 40 files at any
        // depth.
        for (File file : dir.listFiles()) count += file.isDirectory() ? countFiles(file) : 1;
        return count;
    }
}
