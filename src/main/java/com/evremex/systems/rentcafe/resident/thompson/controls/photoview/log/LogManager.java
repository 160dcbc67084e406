/*
 * Holds one shared Logger, starting as a LoggerDefault; setLogger replaces it for every later
 * getLogger call.
 */
package com.evremex.systems.rentcafe.resident.thompson.controls.photoview.log;

public final class LogManager {

    private static Logger logger = new LoggerDefault();

    public static void setLogger(Logger logger) {
        LogManager.logger = logger;
    }

    public static Logger getLogger() {
        return logger;
    }

}
