package com.ge.med.terra.jami;

import static org.junit.Assert.assertEquals;

import java.util.Properties;

import org.junit.Test;

public class ResourceMonitorTest {

    @Test
    public void virtualSizeAboveTwoGigabytesIsWhole() {
        Properties p = new Properties();
        p.setProperty(ResourceMonitor.Measurement.VmSize, "3145728 kB");
        ResourceMonitor.Measurement m = new ResourceMonitor().new Measurement(p);
        assertEquals(3L * 1024 * 1024 * 1024, m.getIntegerProperty(ResourceMonitor.Measurement.VmSize));
    }
}
