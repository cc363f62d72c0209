/*
 * Brings the shared game folder to a launchable Minecraft 1.16.5 with Forge and returns a Plan
 * that describes how to start it. install runs the steps in a fixed order: vanilla version JSON,
 * client jar, vanilla libraries and natives, asset objects, then Forge, whose JSON exists only
 * after Forge's own installer has run. Files already on disk are reused. The client jar and
 * vanilla libraries are also fetched again when their known SHA-1 differs. Progress goes to an
 * optional Watcher, and every failure reaches the caller as an IOException.
 */
package me.lanveto.game;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import me.lanveto.Config;
import me.lanveto.net.Http;
import me.lanveto.net.Json;

/**
 * Приводит папку .brigston к запускаемому виду: ваниль 1.16.5 + Forge.
 *
 * Качает клиент, библиотеки, звуки и текстуры, а Forge ставит его собственным установщиком.
 * Уже скачанные файлы повторно не качаются.
 */
public class Installer {

    public static final String MINECRAFT = "1.16.5";
    public static final String FORGE = "36.2.39";
    /**
     * Gives "1.16.5-forge-36.2.39", the folder and JSON name that forgeJson looks for under
     * versions.
     */
    public static final String FORGE_VERSION = MINECRAFT + "-forge-" + FORGE;

    private static final String MANIFEST = "https://launchermeta.mojang.com/mc/game/version_manifest_v2.json";
    private static final String RESOURCES = "https://resources.download.minecraft.net/";
    private static final String FORGE_MAVEN = "https://maven.minecraftforge.net/net/minecraftforge/forge/";

    private final File home = Config.HOME;
    private final File versions = new File(home, "versions");
    private final File libraries = new File(home, "libraries");
    private final File assets = new File(home, "assets");
    /**
     * Native jars from every library are unpacked flat into this single per-version folder.
     */
    private final File natives = new File(home, "natives/" + MINECRAFT);
    /**
     * May be null. stage and percent then do nothing.
     */
    private final Watcher watcher;

    public Installer(Watcher watcher) {
        this.watcher = watcher;
    }

    private void stage(String name) {
        if (watcher != null) watcher.stage(name);
    }

    private void percent(int value) {
        if (watcher != null) watcher.percent(value);
    }

    /** Всё, что нужно для запуска игры. */
    public static class Plan {
        /**
         * Taken from Forge's JSON, not the vanilla one.
         */
        public String mainClass;
        public String assetIndex;
        public File natives;
        public File gameDir;
        public File assetsDir;
        /**
         * Order: Forge libraries first, then vanilla libraries, with the client jar last.
         */
        public List<File> classpath;
        /**
         * Vanilla entries come first, then Forge's. Only plain string entries are kept, and any
         * ${...} placeholders are left unreplaced.
         */
        public List<String> jvmArgs;
        public List<String> gameArgs;
    }

    /**
     * percent receives 0–100, or -1 while the Forge installer runs. During asset downloads both
     * methods are called from pool threads, possibly at the same time.
     */
    public interface Watcher {
        void stage(String name);
        void percent(int value);
    }

    /** Доводит папку до рабочего состояния и отдаёт описание запуска. */
    public Plan install() throws IOException {
        // The vanilla JSON is read first because the client, library and asset steps all take
        // their URLs and hashes from it.
        Map<String, Object> vanilla = vanillaJson();

        stage("Проверяю клиент Minecraft");
        File client = clientJar(vanilla);

        stage("Проверяю библиотеки");
        List<File> libraries = libraries(vanilla);

        stage("Проверяю ресурсы игры");
        String assetIndex = assets(vanilla);

        stage("Проверяю Forge");
        Map<String, Object> forge = forgeJson();
        // Inserted at index 0 so that Forge's libraries come before the vanilla ones on the
        // classpath.
        libraries.addAll(0, libraryFiles(forge));

        Plan plan = new Plan();
        plan.mainClass = Json.str(forge, "mainClass");
        plan.assetIndex = assetIndex;
        plan.natives = this.natives;
        plan.gameDir = new File(home, "game");
        plan.assetsDir = assets;
        plan.classpath = new ArrayList<>(libraries);
        plan.classpath.add(client);
        plan.jvmArgs = arguments(vanilla, "jvm");
        // Forge's arguments are appended after the vanilla ones, not merged.
        plan.jvmArgs.addAll(arguments(forge, "jvm"));
        plan.gameArgs = arguments(vanilla, "game");
        plan.gameArgs.addAll(arguments(forge, "game"));

        // Unlike Config, a failure to create the folder here stops the install.
        if (!plan.gameDir.exists() && !plan.gameDir.mkdirs()) {
            throw new IOException("не создалась папка игры");
        }
        // Ends at 100 so a bar left at an intermediate value or at -1 from the Forge step is shown
        // as finished.
        percent(100);
        return plan;
    }

    // --- Minecraft ---------------------------------------------------------

    @SuppressWarnings("unchecked")
    private Map<String, Object> vanillaJson() throws IOException {
        // A cached copy is used when present, so the manifest is fetched only on the first run.
        File json = new File(versions, MINECRAFT + "/" + MINECRAFT + ".json");
        if (!json.isFile()) {
            stage("Спрашиваю Mojang про " + MINECRAFT);
            Map<String, Object> manifest = Json.object(Http.get(MANIFEST));
            String url = null;
            Object versions = manifest.get("versions");
            if (versions instanceof List) {
                // Takes the url of the first manifest entry whose id is "1.16.5". Entries that are
                // not objects are skipped.
                for (Object entry : (List<?>) versions) {
                    if (!(entry instanceof Map)) continue;
                    Map<String, Object> version = (Map<String, Object>) entry;
                    if (MINECRAFT.equals(Json.str(version, "id"))) {
                        url = Json.str(version, "url");
                        break;
                    }
                }
            }
            if (url == null) throw new IOException("Mojang не отдал версию " + MINECRAFT);
            // Saved before parsing, so later runs read it from disk.
            write(json, Http.get(url));
        }
        return Json.object(read(json));
    }

    private File clientJar(Map<String, Object> vanilla) throws IOException {
        File jar = new File(versions, MINECRAFT + "/" + MINECRAFT + ".jar");
        Map<String, Object> downloads = child(vanilla, "downloads");
        Map<String, Object> client = child(downloads, "client");
        String sha1 = Json.str(client, "sha1");
        // Downloads when the jar is missing, or when a SHA-1 is given and differs in any
        // case-insensitive way. An empty SHA-1 trusts an existing jar.
        if (!jar.isFile() || (!sha1.isEmpty() && !sha1.equalsIgnoreCase(Http.sha1(jar)))) {
            stage("Качаю клиент Minecraft");
            downloadWithBar(Json.str(client, "url"), jar);
        }
        return jar;
    }

    private List<File> libraries(Map<String, Object> vanilla) throws IOException {
        List<Map<String, Object>> libs = list(vanilla, "libraries");
        List<File> classpath = new ArrayList<>();
        int done = 0;
        for (Map<String, Object> library : libs) {
            done++;
            // Counts every library, including ones the rules skip, before it is processed. With 40
            // libraries the 10th reports 10*100/40 = 25.
            percent(done * 100 / Math.max(1, libs.size()));
            if (!allowed(library)) continue;

            Map<String, Object> downloads = child(library, "downloads");
            Map<String, Object> artifact = child(downloads, "artifact");
            // A library without an artifact adds nothing to the classpath but can still supply
            // natives below.
            if (!artifact.isEmpty()) {
                File file = new File(this.libraries, Json.str(artifact, "path"));
                ensure(file, Json.str(artifact, "url"), Json.str(artifact, "sha1"));
                classpath.add(file);
            }

            Map<String, Object> classifiers = child(downloads, "classifiers");
            String classifier = nativeKey(library);
            // Native jars never go on the classpath. They are only unpacked into the natives
            // folder.
            if (!classifier.isEmpty() && classifiers.containsKey(classifier)) {
                Map<String, Object> natives = child(classifiers, classifier);
                File file = new File(this.libraries, Json.str(natives, "path"));
                ensure(file, Json.str(natives, "url"), Json.str(natives, "sha1"));
                unpack(file);
            }
        }
        return classpath;
    }

    private List<File> libraryFiles(Map<String, Object> forge) throws IOException {
        List<File> files = new ArrayList<>();
        for (Map<String, Object> library : list(forge, "libraries")) {
            if (!allowed(library)) continue;
            Map<String, Object> downloads = child(library, "downloads");
            Map<String, Object> artifact = child(downloads, "artifact");
            String path = Json.str(artifact, "path");
            // When Forge gives no path, one is derived from the Maven coordinates in "name".
            if (path.isEmpty()) path = mavenPath(Json.str(library, "name"));
            File file = new File(this.libraries, path);
            // An existing file is taken as it is, without a hash check.
            if (file.isFile()) {
                files.add(file);
                continue;
            }
            String url = Json.str(artifact, "url");
            // A missing file with no URL is left off the classpath.
            if (!url.isEmpty()) {
                ensure(file, url, Json.str(artifact, "sha1"));
                files.add(file);
            }
        }
        return files;
    }

    /** Переводит maven-координаты (net.x:name:version:classifier) в путь к файлу. */
    private static String mavenPath(String name) {
        // Example: "net.x:lib:1.0:win" gives net/x/lib/1.0/lib-1.0-win.jar. Without a fourth part
        // the "-win" is omitted.
        String[] parts = name.split(":");
        // Fewer than three parts give an empty path.
        if (parts.length < 3) return "";
        String classifier = parts.length > 3 ? "-" + parts[3] : "";
        return parts[0].replace('.', '/') + "/" + parts[1] + "/" + parts[2]
                + "/" + parts[1] + "-" + parts[2] + classifier + ".jar";
    }

    private void ensure(File file, String url, String sha1) throws IOException {
        // Returns when the file exists and either no SHA-1 is given or the SHA-1 matches, ignoring
        // case.
        if (file.isFile() && (sha1.isEmpty() || sha1.equalsIgnoreCase(Http.sha1(file)))) return;
        // With no URL it does nothing, so a missing file stays missing without an error.
        if (url.isEmpty()) return;
        Http.download(url, file, null);
    }

    /** Распаковывает нативные библиотеки в общую папку natives. */
    private void unpack(File jar) throws IOException {
        if (!natives.exists() && !natives.mkdirs()) throw new IOException("не создалась папка natives");
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(jar))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                String name = entry.getName();
                // Skips directories, signature files under META-INF, and names containing "..".
                if (entry.isDirectory() || name.startsWith("META-INF") || name.contains("..")) continue;
                // Only the base name is kept, so all entries land flat in natives, and same-named
                // files from different jars overwrite each other.
                File out = new File(natives, new File(name).getName());
                // A file of equal size counts as current. getSize is -1 when the zip does not
                // record a size, so such entries are always rewritten.
                if (out.isFile() && out.length() == entry.getSize()) continue;
                try (OutputStream stream = new FileOutputStream(out)) {
                    byte[] buffer = new byte[16 * 1024];
                    int read;
                    while ((read = zip.read(buffer)) > 0) stream.write(buffer, 0, read);
                }
            }
        }
    }

    // --- Звуки и текстуры --------------------------------------------------

    @SuppressWarnings("unchecked")
    private String assets(Map<String, Object> vanilla) throws IOException {
        // The index is fetched only when its file is missing. An existing one is never checked
        // again.
        Map<String, Object> indexRef = child(vanilla, "assetIndex");
        String id = Json.str(indexRef, "id");
        File index = new File(assets, "indexes/" + id + ".json");
        if (!index.isFile()) Http.download(Json.str(indexRef, "url"), index, null);

        Map<String, Object> objects = child(Json.object(read(index)), "objects");
        // Copied into a list so the total is known before any worker starts.
        final List<Object> entries = new ArrayList<>(objects.values());
        final AtomicInteger done = new AtomicInteger();
        final AtomicReference<IOException> failure = new AtomicReference<>();
        final int total = entries.size();

        // Eight threads each fetch one object into objects/<first two hash characters>/<hash>, the
        // same layout as the server. For example, hash "abcdef" goes to objects/ab/abcdef.
        ExecutorService pool = Executors.newFixedThreadPool(8);
        for (Object entry : entries) {
            if (!(entry instanceof Map)) {
                // Entries that are not objects count as done at once, so the counter can still
                // reach total.
                done.incrementAndGet();
                continue;
            }
            final Map<String, Object> asset = (Map<String, Object>) entry;
            pool.submit(() -> {
                String hash = Json.str(asset, "hash");
                if (hash.length() < 2) return;
                File file = new File(assets, "objects/" + hash.substring(0, 2) + "/" + hash);
                try {
                    // An existing object file is not hash-checked.
                    if (!file.isFile()) {
                        Http.download(RESOURCES + hash.substring(0, 2) + "/" + hash, file, null);
                    }
                } catch (IOException error) {
                    // Only the first error is kept. Later ones are dropped, and the other
                    // downloads keep running.
                    failure.compareAndSet(null, error);
                } finally {
                    // Counted in finally, so failed downloads also advance progress.
                    int now = done.incrementAndGet();
                    // Reports every 25th completion. With 3400 objects, the 850th gives
                    // 850*100/3400 = 25.
                    if (now % 25 == 0) {
                        percent(now * 100 / Math.max(1, total));
                        stage("Проверяю ресурсы игры — " + now + " из " + total);
                    }
                }
            });
        }
        // No new tasks are accepted, but queued ones still run.
        pool.shutdown();
        try {
            // All assets share a single 30-minute limit. On timeout, shutdownNow interrupts the
            // downloads still running.
            if (!pool.awaitTermination(30, TimeUnit.MINUTES)) {
                pool.shutdownNow();
                throw new IOException("ресурсы игры не скачались за 30 минут");
            }
        } catch (InterruptedException error) {
            // Restores the interrupt flag before turning the interrupt into an IOException.
            Thread.currentThread().interrupt();
            throw new IOException("установка прервана");
        }
        // Thrown only after every task has finished, so the other objects are already on disk.
        if (failure.get() != null) throw failure.get();
        return id;
    }

    // --- Forge -------------------------------------------------------------

    private Map<String, Object> forgeJson() throws IOException {
        // This JSON's presence is taken to mean Forge is installed, so the installer runs only
        // when it is missing.
        File json = new File(versions, FORGE_VERSION + "/" + FORGE_VERSION + ".json");
        if (!json.isFile()) {
            runForgeInstaller();
        }
        // Checked again because a zero exit code alone does not prove the JSON was written.
        if (!json.isFile()) {
            throw new IOException("Forge не поставился: нет " + json.getName());
        }
        return Json.object(read(json));
    }

    private void runForgeInstaller() throws IOException {
        String name = "forge-" + MINECRAFT + "-" + FORGE + "-installer.jar";
        // Kept in cache, so the installer jar is downloaded only once.
        File installer = new File(home, "cache/" + name);
        if (!installer.isFile()) {
            stage("Качаю установщик Forge");
            downloadWithBar(FORGE_MAVEN + MINECRAFT + "-" + FORGE + "/" + name, installer);
        }

        // Установщику нужен launcher_profiles.json — заводим пустой.
        File profiles = new File(home, "launcher_profiles.json");
        // Written only when absent, so an existing profiles file is left untouched.
        if (!profiles.isFile()) write(profiles, "{\"profiles\":{},\"selectedProfile\":\"\",\"clientToken\":\"\"}");

        stage("Ставлю Forge — это разово и небыстро");
        // -1 replaces a percentage, because the installer's progress is not known here.
        percent(-1);
        // Runs the installer on the same Java runtime as the launcher.
        String java = new File(System.getProperty("java.home"), "bin/java").getPath();
        // Points the installer's client install at the launcher folder, where forgeJson then looks
        // for the version JSON.
        ProcessBuilder builder = new ProcessBuilder(java, "-jar", installer.getAbsolutePath(),
                "--installClient", home.getAbsolutePath());
        builder.directory(home);
        // Merges stderr into stdout so one stream holds all the output.
        builder.redirectErrorStream(true);
        Process process = builder.start();

        StringBuilder log = new StringBuilder();
        // The output is read to the end before waitFor, so the child cannot stall on a full output
        // pipe.
        try (Reader reader = new InputStreamReader(process.getInputStream(), "UTF-8")) {
            char[] buffer = new char[4096];
            int read;
            while ((read = reader.read(buffer)) > 0) log.append(buffer, 0, read);
        }
        int code;
        try {
            code = process.waitFor();
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
            throw new IOException("установка Forge прервана");
        }
        if (code != 0) {
            // Only the last 600 characters go into the message, to keep the error short.
            String tail = log.length() > 600 ? log.substring(log.length() - 600) : log.toString();
            throw new IOException("установщик Forge вернул ошибку:\n" + tail);
        }
    }

    // --- Общее -------------------------------------------------------------

    @SuppressWarnings("unchecked")
    private List<String> arguments(Map<String, Object> version, String kind) {
        // Returns a new mutable list so install can append Forge's entries. A missing or malformed
        // section gives an empty list.
        List<String> result = new ArrayList<>();
        Object arguments = version.get("arguments");
        if (!(arguments instanceof Map)) return result;
        Object items = ((Map<String, Object>) arguments).get(kind);
        if (!(items instanceof List)) return result;
        for (Object item : (List<?>) items) {
            // Object entries, which carry rules, are dropped, so rule-conditioned arguments are
            // never passed.
            if (item instanceof String) result.add((String) item);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> child(Map<String, Object> parent, String key) {
        // A null parent, a missing key or a non-object value gives a fresh empty map, so chained
        // child calls never return null. That map is not attached to the parent.
        Object value = parent == null ? null : parent.get(key);
        return value instanceof Map ? (Map<String, Object>) value : new LinkedHashMap<>();
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Map<String, Object> parent, String key) {
        List<Map<String, Object>> result = new ArrayList<>();
        Object value = parent.get(key);
        if (value instanceof List) {
            for (Object item : (List<?>) value) {
                if (item instanceof Map) result.add((Map<String, Object>) item);
            }
        }
        return result;
    }

    /** Разбирает правила: без правил всё нужно, есть правила — только под windows/allow. */
    @SuppressWarnings("unchecked")
    private static boolean allowed(Map<String, Object> entry) {
        // With no rules, or an empty list, the entry is always allowed.
        Object rules = entry.get("rules");
        if (!(rules instanceof List) || ((List<?>) rules).isEmpty()) return true;
        boolean allow = false;
        for (Object rule : (List<?>) rules) {
            if (!(rule instanceof Map)) continue;
            Map<String, Object> value = (Map<String, Object>) rule;
            String os = Json.str(child(value, "os"), "name");
            boolean match = os.isEmpty() || "windows".equals(os);
            // The last matching rule wins. For example, [allow (no os), disallow osx] allows the
            // entry, while [allow osx] alone leaves it disallowed.
            if (match) allow = "allow".equals(Json.str(value, "action"));
        }
        return allow;
    }

    private static String nativeKey(Map<String, Object> library) {
        // Example: "natives-windows-${arch}" with os.arch "amd64" becomes "natives-windows-64". No
        // windows key gives an empty key, and no natives are fetched.
        return Json.str(child(library, "natives"), "windows")
                .replace("${arch}", System.getProperty("os.arch").contains("64") ? "64" : "32");
    }

    private void downloadWithBar(String url, File file) throws IOException {
        Http.download(url, file, (done, total) -> {
            // Progress is reported only when the total size is known.
            if (total > 0) percent((int) (done * 100 / total));
        });
    }

    /**
     * Reads the whole file as UTF-8 into one string.
     */
    private static String read(File file) throws IOException {
        StringBuilder builder = new StringBuilder();
        try (Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8")) {
            char[] buffer = new char[8192];
            int read;
            while ((read = reader.read(buffer)) > 0) builder.append(buffer, 0, read);
        }
        return builder.toString();
    }

    private static void write(File file, String content) throws IOException {
        // Creates missing parent folders, then overwrites the file.
        File dir = file.getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            throw new IOException("не создалась папка " + dir);
        }
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
            writer.write(content);
        }
    }
}
