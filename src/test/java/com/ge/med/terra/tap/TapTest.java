/*
 * Reloads Tap while tap.log.level holds an unrecognised level and checks that getProperties still
 * returns a value.
 */
package com.ge.med.terra.tap;

import static org.junit.Assert.*;

import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Test;

public class TapTest {

    @Test
    public void aMisspelledLogLevelLeavesTapUsable() throws Exception {
        URL classes = Tap.class.getProtectionDomain().getCodeSource().getLocation();
        System.setProperty("tap.log.level", "FNE");
        // The platform loader cannot see the Tap already loaded from the class path, so forName
        // with initialize set to true runs its static setup again under the bad property.
        try (URLClassLoader fresh = new URLClassLoader(new URL[] { classes }, ClassLoader.getPlatformClassLoader())) {
            Class<?> tap = Class.forName(Tap.class.getName(), true, fresh);
            assertNotNull(tap.getMethod("getProperties").invoke(null));
        } finally {
            System.clearProperty("tap.log.level");
        }
    }
}
