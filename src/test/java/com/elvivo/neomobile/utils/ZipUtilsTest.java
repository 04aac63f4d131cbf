/*
 * Checks that unzipping skips entries whose names would place them outside the target folder, both
 * with the plain call and with the overload that takes a lambda, while entries inside are still
 * written.
 */
package com.elvivo.neomobile.utils;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipUtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void entriesThatWouldLandOutsideTheTargetAreSkipped() throws Exception {
        File zip = folder.newFile("assets.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Two names climb out with ..: one to the root folder, and one to target2, a sibling
            // that shares the prefix target, so checking only the path string's start would not
            // catch it.
            for (String name : new String[] { "../evil.txt", "../target2/evil.txt", "www/index.html" }) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes());
            }
        }
        File target = new File(folder.getRoot(), "target");

        ZipUtils.unzip(zip, target);
        ZipUtils.unzip(zip, target, () -> true);

        assertTrue(new File(target, "www/index.html").isFile());
        assertFalse(new File(folder.getRoot(), "evil.txt").exists());
        // Neither the file above the target nor the target2 sibling was created.
        assertFalse(new File(folder.getRoot(), "target2").exists());
    }
}
