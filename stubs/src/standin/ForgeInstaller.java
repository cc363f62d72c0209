/*
 * Stand-in for the Forge installer (not the real one), packed by Mojang into the installer jar
 * that it serves. Run as `java -jar <installer> --installClient <home>`, it needs
 * <home>/launcher_profiles.json, writes versions/1.16.5-forge-36.2.39/1.16.5-forge-36.2.39.json
 * from its own version.json, and unpacks its maven/ folder into <home>/libraries.
 */
package standin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ForgeInstaller {
    public static void main(String[] args) throws Exception {
        if (args.length < 2 || !args[0].equals("--installClient")) {
            System.out.println("usage: --installClient <minecraft folder>");
            System.exit(2);
        }
        File home = new File(args[1]);
        if (!new File(home, "launcher_profiles.json").isFile()) {
            System.out.println("There is no minecraft launcher profile in " + home + ", run the launcher first");
            System.exit(1);
        }
        String id = "1.16.5-forge-36.2.39";
        File self = new File(ForgeInstaller.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        try (ZipFile jar = new ZipFile(self)) {
            Enumeration<? extends ZipEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File out = entry.getName().equals("version.json") ? new File(home, "versions/" + id + "/" + id + ".json")
                        : entry.getName().startsWith("maven/") ? new File(home, "libraries/" + entry.getName().substring(6))
                        : null;
                if (out == null || entry.isDirectory()) continue;
                System.out.println("Extracting " + out);
                copy(jar.getInputStream(entry), out);
            }
        }
        System.out.println("Successfully installed client profile " + id);
    }

    private static void copy(InputStream in, File file) throws IOException {
        if (!file.getParentFile().isDirectory() && !file.getParentFile().mkdirs()) throw new IOException("mkdirs " + file);
        try (InputStream from = in; OutputStream to = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = from.read(buffer)) > 0) to.write(buffer, 0, n);
        }
    }
}
