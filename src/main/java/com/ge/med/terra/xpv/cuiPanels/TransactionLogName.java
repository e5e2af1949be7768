package com.ge.med.terra.xpv.cuiPanels;

import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;
import java.util.logging.XMLFormatter;

/**
 * TransactionLogName marks a string as a transaction id by prefacing it
 * with "TID=", so it can be passed as a log record parameter.
 */

public class TransactionLogName {

    /**
     * Constructor
     * @param operationName String to prefix with the "TID=" transaction
     * id prefix, unless it already contains it.
     */
    public TransactionLogName( String operationName ) {
        // The prefix is searched anywhere, not just at the start, so "xTID=1" is kept unchanged. A
        // null name throws NullPointerException.
        if (operationName.indexOf(PREFIX) < 0)
            operationName = PREFIX + operationName;
        name = operationName;
    }

    /**
     * Returns the transaction name including the "TID=" prefix.
     */
    public String toString() {
        return name;
    }
    private String name;
    private static final String PREFIX = "TID=";
    
    /**
     * Shows the object passed as the {0} log parameter; its toString() provides the "TID=" text.
     */
    public static void main( String [] args ) {
        Logger logger = Logger.getLogger("com.ge");
        logger.addHandler(new StreamHandler(System.err,new XMLFormatter()));
        TransactionLogName name = new TransactionLogName("TestOperation");
        logger.log(Level.INFO, "{0} begin", name);
        logger.log(Level.INFO, "{0} end", name);
    }
}
