/*
 * Runs the whole play chain against local servers: log in, install, fetch the manifest, sync the
 * pack, set options, then start the game process. The test expects the started program to write
 * what it received into standin-game.txt in the game folder, polls for that file and checks the
 * arguments, the heap flag and the library path. Both servers are stopped in finally even when a
 * step throws.
 */
package me.lanveto.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import me.lanveto.net.SiteApi;
import standin.Mojang;
import standin.Site;

/** The play chain as Window.work joins it: login, install, pack sync, options, start. */
public class PlayTest {
    @Test
    public void rightLoginEndsInTheGameStartedWithTheAccountAndServer() throws Exception {
        HttpServer site = Site.start(0, new File("stubs"));
        Mojang mojang = InstallerTest.startMojang();
        try {
            Installer.Watcher watcher = new Installer.Watcher() {
                public void stage(String name) { }
                public void percent(int value) { }
            };
            // No trailing slash here; SiteApi accepts either form.
            SiteApi api = new SiteApi("http://localhost:" + site.getAddress().getPort());
            SiteApi.Account account = api.login("alex", "alex123");
            Installer.Plan plan = new Installer(watcher).install();
            SiteApi.Pack pack = api.manifest();
            api.sync(pack, plan.gameDir, watcher);
            new Options(plan.gameDir).apply("BrigstonPack.zip");
            File record = new File(plan.gameDir, "standin-game.txt");
            // Removes any record from an earlier run, so the wait below sees only this start.
            record.delete();
            new Runner(plan).start(account.nick, account.uuid, 3072, account.host, account.port);

            // Waits up to 200 × 100 ms = 20 s for the file, then 200 ms more so all its lines can
            // be written.
            for (int i = 0; i < 200 && !record.isFile(); i++) Thread.sleep(100);
            Thread.sleep(200);
            List<String> lines = Files.readAllLines(record.toPath(), StandardCharsets.UTF_8);
            // The first line is expected to hold the game arguments joined by spaces, the second
            // the JVM arguments, the fourth the library path property.
            String args = lines.get(0);
            assertTrue(args, args.contains("--username Alex --version 1.16.5-forge-36.2.39"));
            assertTrue(args, args.contains("--uuid " + account.uuid));
            assertTrue(args, args.contains("--assetIndex 1.16"));
            // Server flags come last because Runner appends them after the game arguments; host
            // and port come from alex's account.
            assertTrue(args, args.endsWith("--server localhost --port 25566"));
            assertTrue(lines.get(1), lines.get(1).contains("-Xmx3072M"));
            assertTrue(lines.get(1), lines.get(1).contains("-Djava.library.path=" + plan.natives.getAbsolutePath()));
            assertEquals("java.library.path: " + plan.natives.getAbsolutePath(), lines.get(3));
            // A mod jar that can only be here because sync fetched it from the pack.
            assertTrue(new File(plan.gameDir, "mods/brigston-maps-1.2.jar").isFile());
        } finally {
            site.stop(0);
            mojang.stop();
        }
    }
}
