package com.meltatra.xslui.dbtrans;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The translation table of a handler, read from its ".xlatepath" file
 * (properties format).
 */
public class DbTranslation {

    /**
     * Loads the translation table.
     * @param file the table, in properties format
     * @exception DbTransException if the file can't be read
     */
    public DbTranslation(File file) throws DbTransException {
        // Any IOException, a missing file included, becomes a DbTransException that names the
        // file.
        try {
            InputStream in = new FileInputStream(file);
            try {
                _table.load(in);
            } finally {
                in.close();
            }
        } catch (IOException ioe) {
            throw new DbTransException("DbTranslation: can't read " +
                                       file + " : " + ioe.getMessage());
        }
    }

    private Properties _table = new Properties();
}
