/*
 * Checks that ServerAddress.normalize trims spaces, adds https only when no scheme is typed,
 * strips every trailing slash, and leaves an address with a path unchanged.
 */
package com.quadelix.launcher;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ServerAddressTest {
    @Test public void normalizesTypedAddresses() {
        assertEquals("https://127.0.0.1:8080", ServerAddress.normalize(" 127.0.0.1:8080/ "));
        assertEquals("http://127.0.0.1:8080", ServerAddress.normalize("http://127.0.0.1:8080//"));
        assertEquals("https://launcher-server.example/bundle", ServerAddress.normalize("https://launcher-server.example/bundle"));
    }
}
