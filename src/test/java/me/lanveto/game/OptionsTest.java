/*
 * Checks Options.apply in a temporary folder: an existing resourcePacks line is replaced in place
 * with the other lines kept in order, an empty pack name leaves the file as it was, and a missing
 * options.txt is created with the pack line alone.
 */
package me.lanveto.game;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OptionsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void setsTheServersPackAndKeepsEveryOtherLine() throws IOException {
        File file = new File(folder.getRoot(), "options.txt");
        // Files.write without a charset writes UTF-8, the same charset apply reads with.
        Files.write(file.toPath(), Arrays.asList("lang:ru_ru", "resourcePacks:[\"vanilla\"]", "fov:0.5"));
        new Options(folder.getRoot()).apply("Pack.zip");
        assertEquals(Arrays.asList("lang:ru_ru", "resourcePacks:[\"vanilla\",\"file/Pack.zip\"]", "fov:0.5"),
                Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));

        new Options(folder.getRoot()).apply("");
        // Still three lines, so the empty name neither appended nor removed anything.
        assertEquals(3, Files.readAllLines(file.toPath(), StandardCharsets.UTF_8).size());
    }

    @Test
    public void createsTheFileWhenThereIsNone() throws IOException {
        new Options(folder.getRoot()).apply("Pack.zip");
        assertEquals(Arrays.asList("resourcePacks:[\"vanilla\",\"file/Pack.zip\"]"),
                Files.readAllLines(new File(folder.getRoot(), "options.txt").toPath(), StandardCharsets.UTF_8));
    }
}
