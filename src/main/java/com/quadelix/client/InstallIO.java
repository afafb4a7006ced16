package com.quadelix.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Download and file helpers shared by the launcher's Installer and by ContentSetup. */
public final class InstallIO {
    private InstallIO() {}

    /** Lack of space: a download stops at once instead of retrying. */
    public static final class StorageException extends IOException {
        StorageException(String message) { super(message); }
    }

    /** The file's SHA-256 as lower-case hex. */
    public static String sha256(File file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[1 << 20];
            for (int read; (read = in.read(buffer)) != -1;) digest.update(buffer, 0, read);
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /** getUsableSpace gives 0 when the size cannot be read or the folder is not made yet; that passes. */
    public static void requireSpace(File directory, long bytes) throws StorageException {
        long available = directory.getUsableSpace();
        if (available > 0 && bytes > available) {
            throw new StorageException("Not enough free space: needs " + (bytes >> 20) + " MB, "
                    + (available >> 20) + " MB free in " + directory);
        }
    }

    /** Removes a download so that the next fetch starts from byte 0. */
    public static void removeDownload(File file) throws IOException {
        if (file.exists() && !file.delete()) throw new IOException("Cannot remove " + file);
    }

    /** Appends to a partial download or starts it over; its bytes are on disk once it is closed. */
    public static final class DownloadOutput extends FileOutputStream {
        public DownloadOutput(File file, boolean append) throws IOException { super(file, append); }

        @Override public void close() throws IOException {
            try {
                getFD().sync();
            } finally {
                super.close();
            }
        }
    }
}
