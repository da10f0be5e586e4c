/*
 * Stand-in for the outside j4log logging library, which no package registry serves: only the
 * members this project calls, each writing one line with the logger's name to standard error.
 */
package com.qq.jutil.j4log;

public class Logger {

    private final String name;

    private Logger(String name) {
        this.name = name;
    }

    public static Logger getLogger(String name) {
        return new Logger(name);
    }

    public void info(String msg) {
        System.err.println(name + "|INFO|" + msg);
    }

    public void info(String msg, Throwable t) {
        info(msg);
        if (t != null) {
            t.printStackTrace();
        }
    }
}
