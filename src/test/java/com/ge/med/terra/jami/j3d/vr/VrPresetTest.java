/*
 * Reads volume-rendering presets from a bundled file and from the XML a Preset writes, and expects
 * an IOException from missing or malformed streams.
 */
package com.ge.med.terra.jami.j3d.vr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;

public class VrPresetTest {
    @Test
    public void presetFilesReadAsTheirXmlForm() throws Exception {
        VrPreset pet = new VrPreset(VrApp.class.getResourceAsStream("presets/ABDOMEN/pet.vrp"));
        assertEquals("PT", pet.modality);
        Preset p = new Preset();
        p.opacity = new double[][] { { 0, 0 }, { 1000, 1 } };
        VrPreset back = new VrPreset(new ByteArrayInputStream(p.getXMLelement().getBytes()));
        assertArrayEquals(p.fillOpacity(), back.opacity, 1e-12);
        // table entries (every 16) are linear between the points and constant beyond them
        assertEquals(0.512, back.getOpacity(512), 1e-12);
        // 5000 lies beyond the last point at 1000, so the opacity stays at 1. 512 lies between the
        // points and gives 512 / 1000 = 0.512.
        assertEquals(1.0, back.getOpacity(5000), 1e-12);
    }

    @Test
    public void missingOrBadPresetStreamsFail() {
        // A null stream and a start attribute that is not a number must each throw.
        for (java.io.InputStream is : new java.io.InputStream[] { null,
                new ByteArrayInputStream("<VRPresets start=\"x\"/>".getBytes()) }) {
            try {
                new VrPreset(is);
                fail();
            } catch (IOException expected) {
            }
        }
    }
}
