package com.quanoria.uv;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class UrlInfoTest {

    @Test
    void urlsParseIntoTheirPartsAndPrintBack() {
        final UrlInfo url = UrlInfo.parseUrl("rtsp://user:secret@example.org:8554/live/inst/a/b?x=1", 554);
        assertEquals("rtsp", url.protocol);
        assertEquals("user", url.username);
        assertEquals("secret", url.password);
        assertEquals("example.org", url.host);
        assertEquals(8554, url.port);
        assertEquals("live", url.app);
        assertEquals("inst", url.instance);
        assertEquals("/a/b", url.scope);
        assertEquals("x=1", url.parameters);
        assertEquals("live/inst/a/b?x=1", url.getApp());
        assertEquals("rtsp://user:secret@example.org:8554/live/inst/a/b?x=1", url.toString());

        final UrlInfo ipv6 = UrlInfo.parseUrl("rtsp://[::1]/test", 554);
        assertEquals("[::1]", ipv6.host);
        assertEquals(554, ipv6.port);
        assertEquals("test", ipv6.app);
        assertEquals("rtsp://[::1]:554/test", ipv6.toString());

        assertThrows(IllegalArgumentException.class, () -> UrlInfo.parseUrl("no-colon-here", 554));
    }
}
