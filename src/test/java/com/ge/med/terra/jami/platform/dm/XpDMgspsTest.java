/*
 * Tests two parts of XpDMgsps. XpDMgsps.main is run on a "file" session of two series and its
 * output, captured from System.out, must list them under one study. A CPI holding one polyline in
 * DISPLAY units is turned into a GSPS with getGSPS and read back with getCPI, and its graphic
 * units must come back unchanged.
 */
package com.ge.med.terra.jami.platform.dm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ge.med.terra.jami.XpCPI;
import com.ge.med.terra.tap.util.dicom.UidGenerator;

import java.awt.geom.Point2D;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testutil.TestDicom;

public class XpDMgspsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void mainListsTheStudiesAndSeriesOfASession() throws Exception {
        File dir = tmp.newFolder("session");
        String study = UidGenerator.newInstanceUID();
        // Both series share one study UID, with series numbers 1 and 2 and 3 and 2 images, so the
        // listing must report one study.
        TestDicom.writeSeries(dir, study, 1, "MR", 8, 8, 3, TestDicom.EXPLICIT_LE);
        TestDicom.writeSeries(dir, study, 2, "MR", 8, 8, 2, TestDicom.EXPLICIT_LE);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream saved = System.out;
        // Output is captured through a PrintStream that flushes automatically, and System.out is
        // restored in finally even if main throws.
        System.setOut(new PrintStream(bytes, true));
        try {
            XpDMgsps.main(new String[] { "file", dir.getPath() });
        } finally {
            System.setOut(saved);
        }
        String out = bytes.toString();
        assertTrue(out, out.contains("Found 1 study"));
        // The session does not fix the order of the series, so each image count may appear at
        // either series index.
        assertTrue(out, out.contains("study/series: 0/0   [3 images]") || out.contains("study/series: 0/1   [3 images]"));
        assertTrue(out, out.contains("study/series: 0/0   [2 images]") || out.contains("study/series: 0/1   [2 images]"));
    }

    @Test
    public void displayGraphicUnitsSurviveAWriteAndARead() throws Exception {
        File dir = tmp.newFolder("image");
        TestDicom.writeSeries(dir, "MR", 8, 8, 1);
        XpCPI cpi = new XpCPI();
        XpCPI.GraphicAnnotation anno = new XpCPI.GraphicAnnotation(new XpCPI.GraphicLayer("layer"));
        XpCPI.GraphicObject go = new XpCPI.GraphicObject();
        // The object also has a POLYLINE type and two points inside the 0 to 1 range.
        go.graphicUnits = 3; // DISPLAY
        go.graphicType = XpCPI.POLYLINE;
        go.graphicData.add(new Point2D.Double(0.25, 0.25));
        go.graphicData.add(new Point2D.Double(0.75, 0.5));
        anno.graphicSequence.add(go);
        cpi.getGraphicAnnotation().add(anno);

        // The GSPS is built for the images of the folder, then getCPI reads it into a new XpCPI,
        // so the value checked below has passed through the written form.
        XpCPI read = XpDMgsps.getCPI(new XpDMgsps(new XpDMSessionProvider(dir.getPath()).getImages(), cpi, null).getGSPS());
        anno = (XpCPI.GraphicAnnotation) read.getGraphicAnnotation().get(0);
        assertEquals(3, ((XpCPI.GraphicObject) anno.graphicSequence.get(0)).graphicUnits);
    }
}
