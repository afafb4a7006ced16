/*
 * Turns the .pak entries of an archive into device content in two ways: buildObb copies every pak
 * not already in the main or patch OBB into stored zip parts named
 * contentN.<package>.<version>.obb, and unpack extracts paks into a Content/Paks tree while
 * keeping a binary index of the entries it has seen. verify rechecks files in that tree against a
 * tab-separated CRC, size and path index, and ready writes a fingerprint marker. Each output is
 * written under a temporary suffix and then renamed by place, so data reaches a final name only
 * after it has been fully written.
 */
package com.quadelix.client;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Builds the client-side full-content split from the APK and verifies pack
 * files in local app storage.
 */
public final class ContentSetup {
    public static final String LEGEND_SKINS_PACK = "legend-skins.obb";
    public static final String LEGEND_SKINS_READY = "legend-skins.ready";
    /**
     * Largest payload per OBB part: 1,800 MiB, or 1,887,436,800 bytes. A pak that would push the
     * running total past this starts a new part, so 1,700 MiB used plus a 200 MiB pak opens a new
     * file. It also keeps part offsets within the 4-byte fields that StoredZip writes. A single
     * pak bigger than the limit still goes into a part of its own.
     */
    private static final long MAX_PART = 1_800L * 1_048_576L;

    /**
     * Receives done and total counts; unpack and verify call it on every entry and require it to
     * be non-null, while buildObb accepts null.
     */
    public interface Progress { void update(int done, int total); }

    /**
     * Tries a plain rename first. If that fails, deletes an existing target and renames once more,
     * so a stale final file can be replaced; any other failure raises IOException.
     */
    private static void place(File source, File target) throws IOException {
        if (source.renameTo(target)) return;
        if (target.isFile() && !target.delete()) throw new IOException("Cannot replace content file");
        if (!source.renameTo(target)) throw new IOException("Cannot place content file");
    }

    /**
     * The pattern admits only a file name of letters, digits, underscore, dot or dash directly
     * under Content/Paks ending in .pak. The canonical-path check then requires the resolved file
     * to lie strictly inside contentRoot, even when a directory along the way is a link.
     */
    private static File destination(File contentRoot, String name) throws IOException {
        if (!name.matches("Content/Paks/[A-Za-z0-9_.-]+\\.pak")) throw new IOException("Unexpected content path: " + name);
        File result = new File(contentRoot, name);
        if (!result.getCanonicalPath().startsWith(contentRoot.getCanonicalPath() + File.separator)) {
            throw new IOException("Invalid content path");
        }
        return result;
    }

    /** Checks pack size and CRC32 only. */
    public static boolean verify(File contentRoot, InputStream index, Progress progress) throws IOException {
        // Reads the whole index first, skipping blank lines, so the total passed to progress is
        // known before any file is hashed.
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(index, "UTF-8"))) {
            for (String line; (line = reader.readLine()) != null;) if (!line.isEmpty()) lines.add(line);
        }
        if (lines.isEmpty()) throw new IOException("Empty content index");
        int done = 0;
        boolean ok = true;
        for (String row : lines) {
            // Each row is CRC, size and relative path separated by tabs, for example
            // "305419896\t1048576\tContent/Paks/a.pak". The -1 limit keeps trailing empty fields,
            // so a row with an empty path still has three fields and is rejected by destination
            // instead of being miscounted.
            String[] f = row.split("\\t", -1);
            if (f.length != 3) throw new IOException("Invalid content index");
            File output = destination(contentRoot, f[2]);
            long size, crc;
            try {
                size = Long.parseLong(f[1]);
                crc = Long.parseLong(f[0]);
            } catch (NumberFormatException e) {
                throw new IOException("Invalid content index", e);
            }
            // A missing, wrong-sized or wrong-CRC file only clears ok. Every row is still checked
            // and reported, and malformed rows alone abort with an exception.
            if (!output.isFile() || output.length() != size || crc(output) != crc) ok = false;
            progress.update(++done, lines.size());
        }
        return ok;
    }

    public static void ready(File file, String fingerprint) throws IOException {
        // The fingerprint plus a newline goes to a .part sibling and is synced to disk before the
        // rename.
        File part = new File(file.getPath() + ".part");
        try (FileOutputStream out = new FileOutputStream(part)) {
            out.write((fingerprint + "\n").getBytes("UTF-8"));
            out.getFD().sync();
        }
        place(part, file);
    }

    /**
     * Hashes in 1 MiB chunks. getValue lies in 0 to 2^32-1, the same range as the CRCs parsed from
     * the index and reported by ZipEntry.
     */
    private static long crc(File file) throws IOException {
        CRC32 crc = new CRC32();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[1 << 20];
            for (int read; (read = in.read(buffer)) != -1;) crc.update(buffer, 0, read);
        }
        return crc.getValue();
    }

    /**
     * Strips the trailing .part from the name, so content0.pkg.7.obb.part becomes
     * content0.pkg.7.obb in the same directory; null means no part was opened.
     */
    private static void finish(File part, File directory) throws IOException {
        if (part == null) return;
        String name = part.getName();
        place(part, new File(directory, name.substring(0, name.length() - ".part".length())));
    }

    /**
     * Creates contentN.obb archives from the APK paks not already present in the
     * main or patch OBB and returns the number of paks written.
     */
    public static int buildObb(File apk, File directory, String packageName, String versionCode, Progress progress) throws IOException {
        return buildObb(apk, directory, packageName, versionCode, progress,
                new File[]{new File(directory, "main." + packageName + "." + versionCode + ".obb"),
                new File(directory, "patch." + packageName + "." + versionCode + ".obb")});
    }

    static int buildObb(File apk, File directory, String packageName, String versionCode, Progress progress,
                        File[] inputObbs) throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Cannot open the OBB folder");
        Set<String> overrides = new HashSet<>();
        // Collects only bare file names of paks under AClient/Content/Paks in each existing input
        // OBB. An APK pak with the same file name is skipped, whatever folder it sits in.
        for (File candidate : inputObbs) if (candidate != null && candidate.isFile()) {
            try (ZipFile source = new ZipFile(candidate)) {
                Enumeration<? extends ZipEntry> names = source.entries();
                while (names.hasMoreElements()) {
                    String name = names.nextElement().getName();
                    if (name.startsWith("AClient/Content/Paks/") && name.endsWith(".pak")) {
                        overrides.add(name.substring(name.lastIndexOf('/') + 1));
                    }
                }
            }
        }
        // First pass over the APK: sums the uncompressed sizes of the paks that will be copied, to
        // check free space before anything is written.
        long required = 0;
        try (ZipFile source = new ZipFile(apk)) {
            Enumeration<? extends ZipEntry> items = source.entries();
            while (items.hasMoreElements()) {
                ZipEntry entry = items.nextElement();
                String name = entry.getName().substring(entry.getName().lastIndexOf('/') + 1);
                if (!entry.isDirectory() && name.endsWith(".pak") && !overrides.contains(name)) required += entry.getSize();
            }
        }
        long available = directory.getUsableSpace();
        // A usable-space value of 0 skips the check. The message shifts by 20 to give whole MiB.
        if (available > 0 && required > available) {
            throw new IOException("Not enough free space for full content: needs " + (required >> 20)
                    + " MB, " + (available >> 20) + " MB free");
        }

        int built = 0, written = 0, total, scanned = 0;
        StoredZip current = null;
        long used = 0;
        File currentFile = null;
        try (ZipFile source = new ZipFile(apk)) {
            total = source.size();
            Enumeration<? extends ZipEntry> entries = source.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                scanned++;
                String name = entry.getName();
                String filename = name.substring(name.lastIndexOf('/') + 1);
                if (entry.isDirectory() || !filename.endsWith(".pak") || overrides.contains(filename)) continue;
                long size = entry.getSize();
                // ZipEntry reports -1 for an unknown size or CRC, and StoredZip must write both
                // before the data, so such entries, and empty paks, abort the build.
                if (size <= 0 || entry.getCrc() < 0) throw new IOException("Archive entry is not stored: " + filename);
                // Opens a new part for the first pak and whenever adding this pak would exceed
                // MAX_PART. The previous part is closed and renamed first, and built becomes the
                // next N in the file name.
                if (current == null || used + size > MAX_PART) {
                    if (current != null) { current.close(); finish(currentFile, directory); current = null; }
                    currentFile = new File(directory, "content" + built + "." + packageName + "." + versionCode + ".obb.part");
                    // A leftover .part from an earlier failed run is removed so the new part
                    // starts empty.
                    if (currentFile.isFile() && !currentFile.delete()) throw new IOException("Cannot replace " + currentFile.getName());
                    current = new StoredZip(currentFile);
                    used = 0;
                    built++;
                }
                try (InputStream input = source.getInputStream(entry)) {
                    current.put("AClient/Content/Paks/" + filename, entry.getCrc(), size, input);
                }
                used += size;
                written++;
                // scanned counts every APK entry, skipped ones included, so progress moves against
                // source.size() and is reported only on each 16th entry.
                if (progress != null && scanned % 16 == 0) progress.update(scanned, total);
            }
            // The last part's normal close, so a failure to write its end records escapes here.
            if (current != null) { current.close(); current = null; }
        } finally {
            // Closes a part left open by a failure. The rename below runs only when no exception
            // escaped, so a failed build leaves only .part files.
            if (current != null) {
                try {
                    current.close();
                } catch (IOException ignored) {}
            }
        }
        // Renames the last part only; earlier parts were renamed as they filled. Nothing is
        // renamed when no pak was copied.
        finish(currentFile, directory);
        return written;
    }

    /** Extracts the content paks from the archive into the content tree and returns the number written. */
    public static int unpack(File apk, File contentRoot, File index, Progress progress) throws IOException {
        if (!contentRoot.isDirectory() && !contentRoot.mkdirs()) throw new IOException("Cannot create content folder");
        // Loads the earlier index of name, size and CRC records. A record cut short at end of file
        // fails with EOFException before it is stored, so only whole records survive.
        Map<String, String> known = new HashMap<>();
        if (index.isFile()) {
            try (DataInputStream in = new DataInputStream(new FileInputStream(index))) {
                for (;;) known.put(in.readUTF(), in.readLong() + ":" + in.readLong());
            } catch (EOFException ignored) {}
        }
        // Rewrites the index from the map, dropping duplicates and any truncated tail, before new
        // records are appended below.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(index))) {
            for (Map.Entry<String, String> item : known.entrySet()) {
                String[] value = item.getValue().split(":");
                out.writeUTF(item.getKey());
                out.writeLong(Long.parseLong(value[0]));
                out.writeLong(Long.parseLong(value[1]));
            }
        }
        int installed = 0, done = 0;
        try (ZipFile source = new ZipFile(apk);
             DataOutputStream newIndex = new DataOutputStream(new FileOutputStream(index, true))) {
            Enumeration<? extends ZipEntry> entries = source.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                if (entry.isDirectory()) {
                    // Only the two content folders may appear as directory entries; every file
                    // entry must pass destination, so any non-pak file aborts the unpack.
                    if (!name.equals("Content/") && !name.equals("Content/Paks/")) throw new IOException("Unexpected content directory");
                    continue;
                }
                File output = destination(contentRoot, name);
                if (!output.getParentFile().isDirectory() && !output.getParentFile().mkdirs()) throw new IOException("Cannot create content folder");
                String signature = entry.getSize() + ":" + entry.getCrc();
                // An output that already matches the entry's size and CRC is left alone and not
                // counted as installed.
                if (!(output.isFile() && output.length() == entry.getSize() && crc(output) == entry.getCrc())) {
                    File part = new File(output.getPath() + ".revival-part");
                    // Asks InstallIO.requireSpace for the entry size less whatever the
                    // .revival-part file already holds, never less than zero.
                    InstallIO.requireSpace(output.getParentFile(), Math.max(0, entry.getSize() - part.length()));
                    CRC32 crc = new CRC32();
                    try (InputStream in = source.getInputStream(entry);
                         FileOutputStream out = new FileOutputStream(part)) {
                        byte[] buffer = new byte[1 << 20];
                        long size = 0;
                        for (int read; (read = in.read(buffer)) != -1;) {
                            out.write(buffer, 0, read);
                            crc.update(buffer, 0, read);
                            size += read;
                        }
                        out.getFD().sync();
                        // The copy is synced before the size and CRC are compared, and a mismatch
                        // throws before place, so the final name is never given bad data.
                        if (size != entry.getSize() || crc.getValue() != entry.getCrc()) throw new IOException("Content checksum failed");
                    }
                    place(part, output);
                    installed++;
                }
                // Appends a record only when the size and CRC differ from the loaded index,
                // flushing each so records survive if a later entry fails.
                if (!signature.equals(known.get(name))) { newIndex.writeUTF(name); newIndex.writeLong(entry.getSize()); newIndex.writeLong(entry.getCrc()); newIndex.flush(); }
                progress.update(++done, source.size());
            }
        }
        return installed;
    }

    /**
     * Writes a zip with stored, uncompressed entries to a RandomAccessFile. put appends local
     * headers and data while buffering central-directory records, and close must run last to write
     * the central directory and end record.
     */
    private static final class StoredZip implements Closeable {
        private static final int DOS_DATE = 0x5821;
        private final RandomAccessFile out;
        private final ByteArrayOutputStream central = new ByteArrayOutputStream();
        private final ByteArrayOutputStream local = new ByteArrayOutputStream();
        private long offset;
        private int count;

        StoredZip(File file) throws IOException {
            out = new RandomAccessFile(file, "rw");
            out.setLength(0);
        }

        /**
         * Writes the low bytes of value, least significant first, as zip fields require; larger
         * values are truncated to the field width.
         */
        private static void writeLe(ByteArrayOutputStream stream, long value, int bytes) {
            for (int i = 0; i < bytes; i++) stream.write((int) ((value >>> (8 * i)) & 0xff));
        }

        void put(String path, long crc, long size, InputStream input) throws IOException {
            byte[] name = path.getBytes("UTF-8");
            local.reset();
            // Local header: signature, version 20, flags 0, then method 0 for stored, time 0 and
            // the fixed date.
            writeLe(local, 0x04034B50, 4); writeLe(local, 20, 2); writeLe(local, 0, 2);
            writeLe(local, 0, 2); writeLe(local, 0, 2); writeLe(local, DOS_DATE, 2);
            // Stored data means compressed and uncompressed sizes are both the entry size.
            writeLe(local, crc, 4); writeLe(local, size, 4); writeLe(local, size, 4);
            writeLe(local, name.length, 2); writeLe(local, 0, 2); local.write(name);
            out.seek(offset); out.write(local.toByteArray());
            byte[] buffer = new byte[1 << 20];
            long total = 0;
            for (int read; (read = input.read(buffer)) != -1;) { out.write(buffer, 0, read); total += read; }
            // A stream shorter or longer than the declared size would break every later offset and
            // the recorded sizes, so it aborts.
            if (total != size) throw new IOException("Short read for " + path);
            writeLe(central, 0x02014B50, 4); writeLe(central, 20, 2); writeLe(central, 20, 2);
            writeLe(central, 0, 2); writeLe(central, 0, 2); writeLe(central, 0, 2); writeLe(central, DOS_DATE, 2);
            writeLe(central, crc, 4); writeLe(central, size, 4); writeLe(central, size, 4);
            writeLe(central, name.length, 2); writeLe(central, 0, 2); writeLe(central, 0, 2);
            // Disk 0, internal and external attributes 0, then this entry's local-header offset.
            writeLe(central, 0, 2); writeLe(central, 0, 2); writeLe(central, 0, 4); writeLe(central, offset, 4);
            central.write(name);
            // The local header is 30 fixed bytes plus the name, so a 26-byte name with 1000 bytes
            // of data moves the offset from 0 to 1056.
            offset += 30 + name.length + size;
            count++;
        }

        @Override public void close() throws IOException {
            try {
                // The central directory starts right after the last entry's data, which is where
                // offset points.
                long centralOffset = offset;
                byte[] records = central.toByteArray();
                out.seek(centralOffset);
                out.write(records);
                ByteArrayOutputStream end = new ByteArrayOutputStream();
                // End record: signature, both disk numbers 0, entry counts on this disk and in
                // total, directory size and offset, and an empty comment.
                writeLe(end, 0x06054B50, 4); writeLe(end, 0, 2); writeLe(end, 0, 2);
                writeLe(end, count, 2); writeLe(end, count, 2); writeLe(end, records.length, 4);
                writeLe(end, centralOffset, 4); writeLe(end, 0, 2); out.write(end.toByteArray());
            } finally { out.close(); }
        }
    }
}
