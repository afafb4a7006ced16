/*
 * JUnit checks of ContentSetup's four steps on files in a temporary folder. buildObb copies paks
 * from an APK into a content OBB, unpack extracts a content archive while keeping an index, verify
 * compares the files against CRC and size rows, and ready writes the marker. The zip helper builds
 * every input archive; ZipOutputStream deflates entries by default, and the last buildObb case
 * relies on that.
 */
package com.quadelix.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ContentSetupTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Progress is not checked here, so the callback ignores its counts.
     */
    private final ContentSetup.Progress progress = (done, total) -> {};

    /** A zip of name, text pairs; a name ending in "/" is a folder. */
    private File zip(String name, String... entries) throws IOException {
        File file = new File(folder.getRoot(), name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            // Entries come in name, text pairs, so an odd count would fail at entries[i + 1]; a
            // folder entry is given "" and gets no bytes.
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    @Test public void buildObbWritesOnlyThePaksTheObbsLack() throws Exception {
        File obbs = folder.newFolder("obb");
        File apk = zip("game.apk", "assets/AClient/Content/Paks/a.pak", "aaa", "assets/AClient/Content/Paks/b.pak", "bbbb",
                "classes.dex", "dex");
        // The existing OBB already holds a.pak, with other bytes, so the count of 1 shows that
        // only b.pak is missing from the OBBs and gets written.
        Files.move(zip("main.obb", "AClient/Content/Paks/a.pak", "old").toPath(), new File(obbs, "main.pkg.5.obb").toPath());
        assertEquals(1, ContentSetup.buildObb(apk, obbs, "pkg", "5", progress));
        // The new OBB's entry path drops the APK's leading "assets/".
        try (ZipFile content = new ZipFile(new File(obbs, "content0.pkg.5.obb"))) {
            assertEquals(1, content.size());
            assertArrayEquals("bbbb".getBytes(), content.getInputStream(content.getEntry("AClient/Content/Paks/b.pak")).readAllBytes());
        }
        // The OBB is written through a .part file that must be gone once it is complete.
        assertFalse(new File(obbs, "content0.pkg.5.obb.part").exists());
        try {
            // The helper deflates this pak, and the error names only the pak's file name.
            ContentSetup.buildObb(zip("empty.apk", "Paks/e.pak", ""), obbs, "pkg", "5", progress);
            fail();
        } catch (IOException expected) {
            assertEquals("Archive entry is not stored: e.pak", expected.getMessage());
        }
    }

    @Test public void unpackSkipsUnchangedPaksAndRefusesOtherPaths() throws Exception {
        File root = new File(folder.getRoot(), "tree"), index = new File(folder.getRoot(), "index");
        // The two folder entries do not count, so two paks give 2.
        File archive = zip("content.zip", "Content/", "", "Content/Paks/", "", "Content/Paks/a.pak", "aaa", "Content/Paks/b.pak", "bb");
        assertEquals(2, ContentSetup.unpack(archive, root, index, progress));
        assertEquals("aaa", Files.readString(new File(root, "Content/Paks/a.pak").toPath()));
        // The same archive again writes nothing, because the index already records both paks as
        // unpacked.
        assertEquals(0, ContentSetup.unpack(archive, root, index, progress));
        archive = zip("content.zip", "Content/Paks/a.pak", "changed", "Content/Paks/b.pak", "bb");
        // Only a.pak's bytes changed, so only one pak is rewritten.
        assertEquals(1, ContentSetup.unpack(archive, root, index, progress));
        assertEquals("changed", Files.readString(new File(root, "Content/Paks/a.pak").toPath()));
        try {
            // A path that leaves Content/ through ".." is refused before anything is written.
            ContentSetup.unpack(zip("bad.zip", "Content/../x.pak", "x"), root, index, progress);
            fail();
        } catch (IOException expected) {
            assertEquals("Unexpected content path: Content/../x.pak", expected.getMessage());
        }
    }

    @Test public void verifyChecksEachPakAgainstTheIndex() throws Exception {
        File root = folder.newFolder("tree");
        File pak = new File(root, "Content/Paks/a.pak");
        pak.getParentFile().mkdirs();
        Files.writeString(pak.toPath(), "aaa");
        CRC32 crc = new CRC32();
        crc.update("aaa".getBytes());
        // An index row is the CRC-32 in decimal, a tab, the size, a tab, the path and a newline;
        // "aaa" gives a size of 3.
        String row = crc.getValue() + "\t3\tContent/Paks/a.pak\n";
        assertTrue(ContentSetup.verify(root, new ByteArrayInputStream(row.getBytes()), progress));
        // "aab" keeps the size at 3, so only the CRC can catch the change.
        Files.writeString(pak.toPath(), "aab");
        assertFalse(ContentSetup.verify(root, new ByteArrayInputStream(row.getBytes()), progress));
        try {
            // A row without its CRC column is rejected as a malformed index, not as a mismatch.
            ContentSetup.verify(root, new ByteArrayInputStream("3\tContent/Paks/a.pak\n".getBytes()), progress);
            fail();
        } catch (IOException expected) {
            assertEquals("Invalid content index", expected.getMessage());
        }
    }

    /**
     * The marker holds the digest plus a newline and is staged through a .part file that must not
     * remain.
     */
    @Test public void readyWritesTheWholeMarker() throws Exception {
        File marker = new File(folder.getRoot(), "content.ready");
        ContentSetup.ready(marker, "abc123");
        assertEquals("abc123\n", Files.readString(marker.toPath()));
        assertFalse(new File(marker.getPath() + ".part").exists());
    }
}
