package com.meltatra.xslui.dbtrans;

/**
 * Thrown when a translation table can't be loaded.
 */
public class DbTransException extends Exception {

    /**
     * Carries a message only; DbTranslation folds the IOException text into it.
     */
    public DbTransException(String message) {
        super(message);
    }
}
