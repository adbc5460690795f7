package com.quanoria.logger.support;

import com.quanoria.logger.ILogger;

import java.util.Arrays;

/**
 * Factory of the plain loggers.
 */
public final class Loggers {

    /**
     * One shared instance with no state, so every caller gets the same object.
     */
    static private final ILogger NULL_LOGGER = new ILogger() {

        public void log(final int type, final String msg, final Throwable cause, final Object... params) {
        }

    };

    /**
     * @return a logger that drops every message.
     */
    static public ILogger createNullLogger() {
        return NULL_LOGGER;
    }

    /**
     * @return a logger that prints the messages of the given level and below to standard output.
     */
    static public ILogger createSoLogger(final int level, final String name) {
        return new ILogger() {

            public void log(final int type, final String msg, final Throwable cause, final Object... params) {
                // Lower types are the more severe ones here: level 2 prints types 0, 1 and 2.
                if (type > level) {
                    return;
                }
                // Params are shown only when some are given. A null params array throws
                // NullPointerException.
                System.out.println(name + " [" + type + "] " + msg + (params.length == 0 ? "" : " " + Arrays.toString(params)));
                if (cause != null) {
                    cause.printStackTrace(System.out);
                }
            }

        };
    }

    private Loggers() {
    }

}
