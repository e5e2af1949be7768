/*
 * Checks ResourceMonitor measurement parsing on a built property set and on the live process. The
 * live test reads the minor fault count straight from /proc/self/stat before and after taking a
 * measurement. The monitor's value must lie between those two readings.
 */
package com.ge.med.terra.jami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import org.junit.Test;

public class ResourceMonitorTest {

    @Test
    public void virtualSizeAboveTwoGigabytesIsWhole() {
        Properties p = new Properties();
        // 3145728 kB is 3 GiB, more bytes than an int can hold.
        p.setProperty(ResourceMonitor.Measurement.VmSize, "3145728 kB");
        ResourceMonitor.Measurement m = new ResourceMonitor().new Measurement(p);
        // Measurement is an inner class, so it is created through an outer ResourceMonitor
        // instance.
        assertEquals(3L * 1024 * 1024 * 1024, m.getIntegerProperty(ResourceMonitor.Measurement.VmSize));
    }

    /** Field 10 of /proc/self/stat, the minor fault count. */
    private static long minorFaults() throws Exception {
        String stat = new String(Files.readAllBytes(Paths.get("/proc/self/stat")));
        // Splits after the last ')' because the command name in parentheses may contain spaces.
        // After ") " the state is index 0, so index 7 is field 10.
        return Long.parseLong(stat.substring(stat.lastIndexOf(')') + 2).split(" ")[7]);
    }

    @Test
    public void minorFaultsAreACountNotATime() throws Exception {
        long before = minorFaults();
        long faults = new ResourceMonitor().getCurrentMeasurement().getIntegerProperty(ResourceMonitor.Measurement.MinFLT);
        // Fault counts only grow, so a count must fall between the two readings taken around the
        // measurement.
        assertTrue(before + " <= " + faults, faults >= before && faults <= minorFaults());
    }
}
