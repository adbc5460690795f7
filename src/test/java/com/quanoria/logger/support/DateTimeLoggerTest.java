package com.quanoria.logger.support;

import static org.junit.jupiter.api.Assertions.*;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

class DateTimeLoggerTest {

    @Test
    void theMessageGetsTheDateAndTheRestPassesUnchanged() {
        final List<Object[]> logged = new ArrayList<Object[]>();
        final DateTimeLogger logger = new DateTimeLogger(new SimpleDateFormat("yyyy-MM-dd"),
                (type, msg, cause, params) -> logged.add(new Object[] { type, msg, cause, params }));
        final Exception cause = new Exception();
        logger.log(3, "message", cause, "a", 1);

        final Object[] entry = logged.get(0);
        assertEquals(3, entry[0]);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + " message", entry[1]);
        assertSame(cause, entry[2]);
        assertArrayEquals(new Object[] { "a", 1 }, (Object[]) entry[3]);
    }
}
