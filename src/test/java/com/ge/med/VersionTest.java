/*
 * Checks the version string, build date and dependency text reported by the version classes of the
 * idc, StdAnno, jami and tap packages against fixed expected values. The idc build date is
 * compared as milliseconds parsed with a date pattern, and the jami build date as plain text.
 */
package com.ge.med;

import static org.junit.Assert.*;

import java.text.SimpleDateFormat;

import org.junit.Test;

public class VersionTest {

  @Test
  public void versionClassesReadTheirProperties() throws Exception {
    assertEquals("IDC_1.0", com.ge.med.idc.version.getVersion().getVersionString());
    assertEquals(new SimpleDateFormat("yyyyMMdd HH:mmss Z").parse("20261217 12:0000 +0000").getTime(),
        com.ge.med.idc.version.getVersion().getBuildDate());
    assertEquals("APD_1.0", com.ge.med.StdAnno.version.getVersion().getVersionString());
    assertEquals("JAMI_1.0", com.ge.med.terra.jami.version.getVersion().getVersionString());
    assertEquals("20261217", com.ge.med.terra.jami.version.getVersion().getBuildDate());
    assertTrue(com.ge.med.terra.jami.version.getVersion().getDependency().contains("jami.version=JAMI_1.0"));
    assertEquals("TAP_1.0", new com.ge.med.terra.tap.version().getVersionString());
  }
}
