/*
 * Holds one shared logger named com.jalrenex.faw; logException logs an exception's text and stack
 * trace at WARNING.
 */
package com.jalrenex.faw.common;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogManager {
    private static final Logger logger= Logger.getLogger("com.jalrenex.faw");

    public static void logException(Exception e){
        logger.log(Level.WARNING, e.toString(), e);
    }
}
