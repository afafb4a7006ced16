package com.quadelix.launcher;

/** The one form of a release server address, so that base + "/" + name joins with one slash. */
public final class ServerAddress {
    private ServerAddress() {}

    public static String normalize(String address) {
        String base = address.trim();
        if (!base.contains("://")) base = "https://" + base;
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        return base;
    }
}
