// Stand-in for the unavailable outside library com.glide.util: only the members this project calls.
package com.glide.util;

import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Static logging through the java.util.logging logger named "glide". The logger passes every
 * level and starts with its own console handler at INFO, which a program may replace.
 */
public final class Log {

    private static final Logger LOGGER = Logger.getLogger("glide");

    static {
        LOGGER.setLevel(Level.ALL);
        LOGGER.setUseParentHandlers(false);
        ConsoleHandler handler = new ConsoleHandler();
        handler.setFormatter(new DefaultLogFormatter());
        LOGGER.addHandler(handler);
    }

    private Log() {
    }

    public static void debug(String msg) {
        LOGGER.log(Level.FINE, msg);
    }

    public static void info(String msg) {
        LOGGER.log(Level.INFO, msg);
    }

    public static void warn(String msg) {
        LOGGER.log(Level.WARNING, msg);
    }

    public static void error(String msg) {
        LOGGER.log(Level.SEVERE, msg);
    }

    public static void error(String msg, Throwable t) {
        LOGGER.log(Level.SEVERE, msg, t);
    }

    public static void error(Throwable t) {
        LOGGER.log(Level.SEVERE, String.valueOf(t), t);
    }
}
