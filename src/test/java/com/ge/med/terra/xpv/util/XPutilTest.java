/*
 * Checks that loading the application properties, with XPVCONFIG naming a file that does not
 * exist, creates that file and fills it with the defaults read from the given stream.
 */
package com.ge.med.terra.xpv.util;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XPutilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A config file that does not exist yet is written as a copy of the defaults. */
    @Test
    public void missingConfigFileGetsTheDefaults() throws Exception {
        File config = new File(tmp.getRoot(), "xpv.properties");
        // setProperty returns the earlier value, and the finally block restores it (or clears the
        // property when there was none), so later tests do not see the temporary path.
        String old = System.setProperty("XPVCONFIG", config.getPath());
        try {
            XPutil.loadXPVAppProperties(new ByteArrayInputStream("ControlAreas=a.B\n".getBytes("ISO-8859-1")));
        } finally {
            if (old == null) System.clearProperty("XPVCONFIG"); else System.setProperty("XPVCONFIG", old);
        }
        // The file is read back with Properties.load, so it has to be in properties format.
        Properties written = new Properties();
        FileInputStream in = new FileInputStream(config);
        try {
            written.load(in);
        } finally {
            in.close();
        }
        assertEquals("a.B", written.getProperty("ControlAreas"));
    }
}
