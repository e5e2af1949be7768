package com.ge.med.terra.tap.util.dicom;

import com.archimed.dicom.DicomObject;
import com.ge.med.terra.tap.Tap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.logging.Level;

/**
 * Input stream over a data set written as a DICOM file (preamble, file meta information and
 * data set) in the given transfer syntax; a null transfer syntax keeps the data set's own.
 */
public class WrapperStream extends ByteArrayInputStream {

    public WrapperStream(DicomObject obj, String tsuid) {
        super(encode(obj, tsuid));
    }

    private static byte[] encode(DicomObject obj, String tsuid) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            obj.write(out, true, tsuid);
        } catch (Exception e) {
            Tap.log.log(Level.WARNING, "Unable to write data set: ", e);
            throw new IllegalStateException("Unable to write data set", e);
        }
        return out.toByteArray();
    }
}
