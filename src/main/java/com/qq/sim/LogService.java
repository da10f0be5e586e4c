/*
 * Joins the fields in order with '|', showing null elements as "null" and turning a null array
 * into an empty message, then logs the line with the throwable at info level.
 */
package com.qq.sim;

import com.qq.jutil.j4log.Logger;

/**
 * Records a failure with its fields joined by '|'.
 */
public class LogService {

    private static final Logger LOGGER = Logger.getLogger("LogService");

    public static void record(Throwable t, Object[] fields) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; fields != null && i < fields.length; i++) {
            if (i > 0) {
                sb.append('|');
            }
            sb.append(fields[i]);
        }
        LOGGER.info(sb.toString(), t);
    }
}
