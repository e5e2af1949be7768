package com.ge.med.terra.tap;

import java.io.InputStream;
import java.util.Properties;

/**
 * The TAP version, read from version.properties beside this class.
 */
public class version {

    private String versionNo = "TAP_XXXXXXXX";
    private String buildDate = "19700101";

    public version() {
        try {
            Properties prop = new Properties();
            InputStream in = getClass().getResourceAsStream("version.properties");
            prop.load(in);
            in.close();
            versionNo = prop.getProperty("tap.version", versionNo);
            buildDate = prop.getProperty("tap.build.date", buildDate);
        } catch (Exception e) {
            // keep the defaults when the file can't be read
        }
    }

    public String getVersionString() {
        return versionNo;
    }

    /**
     * The build date as yyyyMMdd.
     */
    public String getBuildDate() {
        return buildDate;
    }
}
