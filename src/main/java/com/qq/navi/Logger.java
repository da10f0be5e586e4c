/*
 * Sends every log message, with or without a throwable, to one j4log logger named Navi at info
 * level.
 */
package com.qq.navi;

public abstract class Logger {

    private static final com.qq.jutil.j4log.Logger LOGGER = com.qq.jutil.j4log.Logger.getLogger("Navi");

    public static void log(String msg) {
        LOGGER.info(msg);
    }

    public static void log(String msg, Throwable t) {
        LOGGER.info(msg, t);
    }
}
