/*
 * Runs DefaultSystem.main on a file session over a folder holding one CT series and checks the
 * lines it prints to standard error. Entry 0 is expected to show the patient name and entry 2 the
 * series label.
 */
package com.ge.med.terra.tap.dm.peerutils;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testutil.TestDicom;

public class DefaultSystemTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void mainPrintsTheSelectionOfTheSession() throws Exception {
        File dir = tmp.newFolder("session");
        TestDicom.writeSeries(dir, "CT", 4, 4, 2);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream saved = System.err;
        // Error output is captured with autoflush and restored in finally.
        System.setErr(new PrintStream(bytes, true));
        try {
            DefaultSystem.main(new String[] { "file", dir.getPath() });
        } finally {
            System.setErr(saved);
        }
        String out = bytes.toString();
        assertTrue(out, out.contains("dmos[0]===Test^Patient"));
        assertTrue(out, out.contains("dmos[2]===Se: 1"));
    }
}
