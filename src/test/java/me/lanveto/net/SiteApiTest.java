/*
 * Tests SiteApi against a local HTTP site served from the stubs folder and started once for the
 * class; the status test starts its own copy, so stopping it leaves the others running. The login
 * test checks account fields and the site's error text. The sync test prepares a game folder with
 * a stale mod, an extra mod and a save file, then syncs twice to see what is fetched, kept and
 * removed.
 */
package me.lanveto.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import me.lanveto.game.Installer;
import standin.Site;

public class SiteApiTest {
    private static HttpServer site;
    private static SiteApi api;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void start() throws IOException {
        site = Site.start(0, new File("stubs"));
        // With a trailing slash here and none in the status test, both forms of base address are
        // exercised.
        api = new SiteApi("http://localhost:" + site.getAddress().getPort() + "/");
    }

    @AfterClass
    public static void stop() {
        site.stop(0);
    }

    @Test
    public void loginGivesTheAccountOrTheSitesError() throws IOException {
        SiteApi.Account steve = api.login("steve", "steve123");
        assertEquals("Steve", steve.nick);
        // The expected uuid is the name-based UUID of "OfflinePlayer:" plus the nick, computed
        // here with UUID.nameUUIDFromBytes.
        assertEquals(UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes(StandardCharsets.UTF_8)).toString(), steve.uuid);
        assertEquals("Стив Брайтон", steve.characterName);
        // steve's reply carries no server, so SiteApi's defaults give an empty host and port 0.
        assertEquals("", steve.host);
        assertEquals(0, steve.port);

        SiteApi.Account alex = api.login("alex", "alex123");
        assertEquals("localhost", alex.host);
        assertEquals(25566, alex.port);

        try {
            api.login("steve", "wrong");
            fail("wrong password accepted");
        } catch (IOException error) {
            // The message is the site's own error text, not a status code.
            assertEquals("Неверный логин или пароль", error.getMessage());
        }
    }

    @Test
    public void statusCountsPlayersAndSaysOffWhenTheSiteIsDown() throws IOException {
        // A separate site, because logins change its player count and it gets stopped at the end.
        HttpServer own = Site.start(0, new File("stubs"));
        SiteApi ownApi = new SiteApi("http://localhost:" + own.getAddress().getPort());
        assertArrayEquals(new int[] {1, 0}, ownApi.serverStatus());
        ownApi.login("alex", "alex123");
        // Two logins of the same account are expected to raise the count to 1, not 2.
        ownApi.login("alex", "alex123");
        assertArrayEquals(new int[] {1, 1}, ownApi.serverStatus());
        own.stop(0);
        // With the site stopped the request fails, which serverStatus reports as {0, 0}.
        assertArrayEquals(new int[] {0, 0}, ownApi.serverStatus());
    }

    @Test
    public void syncFetchesMissingAndChangedFilesAndDropsUnlistedMods() throws IOException {
        File game = folder.getRoot();
        File changed = new File(game, "mods/brigston-core-1.0.jar");
        File extra = new File(game, "mods/old-mod.jar");
        File kept = new File(game, "saves/world.dat");
        // All three start with the text old, so any of them that is listed fails the hash check.
        for (File file : new File[] {changed, extra, kept}) {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), "old".getBytes(StandardCharsets.UTF_8));
        }
        List<String> stages = new ArrayList<>();
        SiteApi.Pack pack = api.manifest();
        assertEquals("localhost", pack.host);
        assertEquals(25565, pack.port);
        // Four listed files, which the stage count below depends on.
        assertEquals(4, pack.files.size());

        Installer.Watcher watcher = new Installer.Watcher() {
            public void stage(String name) { stages.add(name); }
            public void percent(int value) { }
        };
        api.sync(pack, game, watcher);
        for (SiteApi.PackFile file : pack.files) {
            // Every listed file must now hash to its manifest sha1 and match, byte for byte, its
            // copy under stubs/pack.
            assertEquals(file.path, file.sha1, Http.sha1(new File(game, file.path)));
            assertArrayEquals(Files.readAllBytes(new File("stubs/pack", file.path).toPath()),
                    Files.readAllBytes(new File(game, file.path).toPath()));
        }
        assertFalse(extra.exists());
        // Files outside mods stay untouched even though the manifest does not list them.
        assertEquals("old", new String(Files.readAllBytes(kept.toPath()), StandardCharsets.UTF_8));
        // Four stages means every listed file was downloaded, the changed jar and the missing ones
        // alike.
        assertEquals(4, stages.size());

        stages.clear();
        api.sync(pack, game, watcher);
        // With every hash matching, the second sync reports no stage, so nothing was downloaded.
        assertEquals("nothing fetched the second time", 0, stages.size());
    }
}
