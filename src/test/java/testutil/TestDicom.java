package testutil;

import com.ge.med.terra.tap.util.dicom.DicomComposite;
import com.ge.med.terra.tap.util.dicom.UidGenerator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes small DICOM series for tests, through the project's own writer (DicomComposite).
 * Images are 16-bit MONOCHROME2, axial (orientation 1\0\0\0\1\0), pixel spacing 0.5 between
 * rows and 0.8 between columns (unless given), frame of reference UID = study UID + ".1", slice s at position (-100, -120, 10 + 2s) with thickness 2,
 * pixel (r, c) of slice s = {@link #pixel(int, int, int)} (unless given).
 */
public final class TestDicom {

    public static final String EXPLICIT_LE = "1.2.840.10008.1.2.1";
    public static final String IMPLICIT_LE = "1.2.840.10008.1.2";

    private TestDicom() {
    }

    /** The values of a series: the value written at (row, col) of a slice. */
    public interface Pixels {
        short pixel(int slice, int row, int col);
    }

    /** The value written at (row, col) of the given slice. */
    public static short pixel(int slice, int row, int col) {
        return (short) (slice * 1000 + row * 10 + col);
    }

    /**
     * One series of a new study, patient "Test^Patient" (ID TP001), series number 1, explicit VR
     * little endian. Returns the files written (dir/MODALITY1_001.dcm, ...).
     */
    public static File[] writeSeries(File dir, String modality, int rows, int cols, int slices)
            throws IOException {
        return writeSeries(dir, UidGenerator.newInstanceUID(), 1, modality, rows, cols, slices,
                EXPLICIT_LE);
    }

    /**
     * As {@link #writeSeries(File, String, int, int, int)}, with the given pixel spacing
     * (between rows, between columns).
     */
    public static File[] writeSeries(File dir, String modality, int rows, int cols, int slices,
            double rowSpacing, double colSpacing) throws IOException {
        return writeSeries(dir, UidGenerator.newInstanceUID(), 1, modality, rows, cols, slices,
                EXPLICIT_LE, rowSpacing + "\\" + colSpacing, TestDicom::pixel, null);
    }

    /**
     * As {@link #writeSeries(File, String, int, int, int)}, pixel spacing 1\1, with the given
     * values and rescale slope 1, intercept the given one.
     */
    public static File[] writeSeries(File dir, String modality, int rows, int cols, int slices,
            Pixels pixels, int intercept) throws IOException {
        return writeSeries(dir, UidGenerator.newInstanceUID(), 1, modality, rows, cols, slices,
                EXPLICIT_LE, "1\\1", pixels, "" + intercept);
    }

    /**
     * One series of the given study (several calls with one study UID give one study of
     * several series, with one frame of reference UID, the study UID + ".1"). Files are named
     * MODALITY&lt;seriesNumber&gt;_&lt;instance&gt;.dcm.
     */
    public static File[] writeSeries(File dir, String studyUid, int seriesNumber, String modality,
            int rows, int cols, int slices, String transferSyntax) throws IOException {
        return writeSeries(dir, studyUid, seriesNumber, modality, rows, cols, slices,
                transferSyntax, "0.5\\0.8", TestDicom::pixel, null);
    }

    private static File[] writeSeries(File dir, String studyUid, int seriesNumber,
            String modality, int rows, int cols, int slices, String transferSyntax,
            String pixelSpacing, Pixels pixels, String intercept) throws IOException {
        dir.mkdirs();
        String seriesUid = UidGenerator.newInstanceUID();
        File[] files = new File[slices];
        for (int s = 0; s < slices; s++) {
            DicomComposite dc = new DicomComposite();
            dc.setValue(0x0002, 0x0010, transferSyntax);
            dc.setValue(0x0008, 0x0008, "ORIGINAL\\PRIMARY\\AXIAL");
            dc.setValue(0x0008, 0x0016, "MR".equals(modality) ? "1.2.840.10008.5.1.4.1.1.4"
                    : "1.2.840.10008.5.1.4.1.1.2");
            dc.setValue(0x0008, 0x0018, UidGenerator.newInstanceUID());
            dc.setValue(0x0008, 0x0020, "20260101");
            dc.setValue(0x0008, 0x0030, "120000");
            dc.setValue(0x0008, 0x0060, modality);
            dc.setValue(0x0008, 0x103E, "Series " + seriesNumber);
            dc.setValue(0x0010, 0x0010, "Test^Patient");
            dc.setValue(0x0010, 0x0020, "TP001");
            dc.setValue(0x0018, 0x0050, "2");
            dc.setValue(0x0020, 0x000D, studyUid);
            dc.setValue(0x0020, 0x000E, seriesUid);
            dc.setValue(0x0020, 0x0010, "1");
            dc.setValue(0x0020, 0x0011, "" + seriesNumber);
            dc.setValue(0x0020, 0x0013, "" + (s + 1));
            dc.setValue(0x0020, 0x0032, "-100\\-120\\" + (10 + 2 * s));
            dc.setValue(0x0020, 0x0037, "1\\0\\0\\0\\1\\0");
            dc.setValue(0x0020, 0x0052, studyUid + ".1");
            dc.setValue(0x0028, 0x0002, Integer.valueOf(1));
            dc.setValue(0x0028, 0x0004, "MONOCHROME2");
            dc.setValue(0x0028, 0x0010, Integer.valueOf(rows));
            dc.setValue(0x0028, 0x0011, Integer.valueOf(cols));
            dc.setValue(0x0028, 0x0030, pixelSpacing);
            dc.setValue(0x0028, 0x0100, Integer.valueOf(16));
            dc.setValue(0x0028, 0x0101, Integer.valueOf(16));
            dc.setValue(0x0028, 0x0102, Integer.valueOf(15));
            dc.setValue(0x0028, 0x0103, Integer.valueOf(0));
            dc.setValue(0x0028, 0x1050, "500");
            dc.setValue(0x0028, 0x1051, "1000");
            if (intercept != null) {
                dc.setValue(0x0028, 0x1052, intercept);
                dc.setValue(0x0028, 0x1053, "1");
            }
            short[] px = new short[rows * cols];
            for (int r = 0; r < rows; r++)
                for (int c = 0; c < cols; c++)
                    px[r * cols + c] = pixels.pixel(s, r, c);
            dc.setValue(0x7FE0, 0x0010, px);
            files[s] = write(dc, new File(dir, String.format("%s%d_%03d.dcm", modality, seriesNumber, s + 1)));
        }
        return files;
    }

    /** Writes the data set, with its file meta information, to f; returns f. */
    public static File write(DicomComposite dc, File f) throws IOException {
        OutputStream out = new FileOutputStream(f);
        try {
            dc.write(out, true);
        } finally {
            out.close();
        }
        return f;
    }
}
