package com.quanoria.logger;

/**
 * Takes log messages; type is the level, params are the objects the message is about.
 */
public interface ILogger {

    /**
     * cause is null when no exception goes with the message.
     */
    public void log(int type, String msg, Throwable cause, Object... params);

}
