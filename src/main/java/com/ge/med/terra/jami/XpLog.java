package com.ge.med.terra.jami;

import java.util.logging.Logger;

/**
 * XpLog gives access to the logger of the JAMI packages.
 */
public class XpLog {

    private static final Logger log = Logger.getLogger("com.ge.med.terra.jami");

    private XpLog() { }

    /**
     * Returns the JAMI logger.
     */
    public static Logger logger() {
        return log;
    }

    public static void warning(String msg) {
        log.warning(msg);
    }

    public static void config(String msg) {
        log.config(msg);
    }
}
