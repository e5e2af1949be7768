package com.ge.med.terra.jami.platform.dm;

import com.ge.med.idc.XjTagValue;
import com.ge.med.idc.XjVolumeInfo;
import com.ge.med.jnu.JnVector3d;
import com.ge.med.terra.jami.JVolume;
import com.ge.med.terra.jami.j3d.T3DViewport;
import com.ge.med.terra.tap.dm.DMException;
import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.tap.dm.DMSession;
import com.ge.med.terra.tap.dm.DMVolume;
import com.ge.med.terra.tap.util.dicom.DicomComposite;
import com.ge.med.terra.tap.util.dicom.UidGenerator;

import java.awt.Dimension;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

/**
 * This class is specialized to handle volume creation. DMObject Form.
 * 
*/
public class DmVolumeCreator extends DmImageCreator {

    private String fileName = "";
    private int framesAdded = 0;
    private int pixelDataLen = 0;
    private XjVolumeInfo vol = null;
    private String newSeriesUid = null;
    private String examUid = null;
    /**
     * The buffer is sized once, by the pixel type of the first frame, and reused for every later
     * frame. All frames should therefore share that array type.
     */
    private byte[] cacheFrame = null; // Used to eliminate creation again and again in addFrame(...)

    public DmVolumeCreator(XjVolumeInfo vol, XjTagValue[] overrideTags, String destFileDir) {
        this(vol, overrideTags, false, destFileDir);
    }

    public DmVolumeCreator(XjVolumeInfo vol, XjTagValue[] overrideTags, boolean newExamUid, String destFileDir) {
        super(vol, overrideTags);

        this.fileName = destFileDir;
        this.vol = vol;

        // Generate a new uid for the series
        newSeriesUid = UidGenerator.newInstanceUID();

        // Use a new exam uid if requested, otherwise keep the hierarchy's original one
        if (newExamUid == true) {
            examUid = UidGenerator.newInstanceUID();
        } else {
            // Concatenating with "" turns a missing study UID into the text "null".
            examUid = vol.getValue(0x20, 0x0d) + "";
        }

    }

    private void initTags(DicomComposite comp, int zIndex) {

        // run the base class first
        setValues(comp, getTags());

        // also need to handle image position, as zCenter will be dynamic per image
        int[] dim = vol.getVolumeDimensions(null);
        double[] r0 = vol.getRASOfOrigin(null);
        double[] xDir = vol.getXDirectionRAS(null);
        double[] yDir = vol.getYDirectionRAS(null);
        double[] zDir = vol.getZDirectionRAS(null);

        double xCenter, yCenter, zCenter;
        double[] r = new double[3];
        // The slice position is r = r0 + zIndex * zDir. For example, r0 = (0,0,10), zDir =
        // (0,0,2.5) and zIndex 4 give (0,0,20).
        JnVector3d.scaleAdd(r0, zDir, zIndex, r);
        // X and Y are negated and Z kept, which turns the volume's RAS position into DICOM patient
        // coordinates, where X and Y point the other way.
        xCenter = -r[0];
        yCenter = -r[1];
        zCenter = r[2];
        String ipp = xCenter + "\\" + yCenter + "\\" + zCenter;
        comp.setValue(0x20, 0x32, ipp); // tag for position (vector)

        // now fix the sop instance uid
        comp.setValue(0x08, 0x18, UidGenerator.newInstanceUID());

        // also need to fix the exam and series uid
        // TODO: get the uid's stored for a series by level - donut, volume, etc.
        comp.setValue(0x20, 0x0d, examUid);
        // Every frame shares the series UID made in the constructor, so all files form one series,
        // while each file gets its own SOP instance UID.
        comp.setValue(0x20, 0x0e, newSeriesUid);

        // set the series description
        comp.setValue(0x08, 0x103e, "GEHC volume");
        comp.setValue(0x20, 0x11, getSeriesNo(vol));

        // update the date and time of image
        comp.setDateValue(0x08, 0x12, getCreationDate());
        comp.setTimeValue(0x08, 0x13, getCreationDate());

        // now fix the encoding type
        comp.setValue(2, 0x10, "1.2.840.10008.1.2.1");

        comp.setValue(0x28, 0x08, new Integer(1));

        // fix the image spacing - should be by volume attributes
        double spacing = JnVector3d.length(zDir);
        // The slice spacing is the length of the z step vector. For example, (0,0,2.5) gives
        // "2.5".
        comp.setValue(0x18, 0x50, spacing + "");

        // fix the pixeldata value for this frame
        int pixelSize = (vol.getBitsPerVoxel() + 7) / 8;
        // This is the byte length of one slice. For example, 512 x 512 at 16 bits gives 512 * 512
        // * 2 = 524288.
        pixelDataLen = dim[0] * dim[1] * pixelSize;
        comp.setValue(0x7fe0, 0x0, new Long(pixelDataLen));

        // Override any tags
        XjTagValue tags[] = getOverrides();
        // Overrides are applied last, so they win over every computed tag. A tag that fails is
        // reported and skipped, and the rest are still applied.
        if (tags != null) {
            for (int j = 0; j < tags.length; j++) {
                XjTagValue xjt = tags[j];
                try {
                    comp.setValue(xjt.group, xjt.element, xjt.value);
                } catch (DMException de) {
                    System.err.println("ERROR: Setting user tag (" + Integer.toHexString(xjt.group) + ","
                            + Integer.toHexString(xjt.element) + ") : " + xjt.value);
                    System.err.println("       " + de.getMessage());
                }
            }
        }
    }

    public int getNumberOfFrames() {
        return vol.getVolumeDimensions(null)[2];
    }

    // ---- Add a 2D image frame to the volume
    public void addFrame(Object px, int offset) throws IOException {
        DicomComposite comp = new DicomComposite();

        // Initialise length
        int[] dim = vol.getVolumeDimensions(null);
        int frameLen = dim[0] * dim[1];

        // Create the file for storage
        String fName = fileName + framesAdded + ".dcm";

        // make proper tags
        initTags(comp, framesAdded);

        // Handle pixel data - 2D
        if (px instanceof short[]) {
            // The two ASCII letters of the VR are packed into one int, 'O' in the high byte and
            // 'W' in the low byte.
            comp.setVR(0x7fe0, 0x10, (short) 'O' << 8 | (short) 'W'); // opposite byte order

            // Create a cache frame only once
            if (cacheFrame == null) {
                cacheFrame = new byte[frameLen * 2];
            }

            ByteBuffer bBuf = ByteBuffer.wrap(cacheFrame);
            // Little endian matches the transfer syntax written in initTags.
            bBuf.order(ByteOrder.LITTLE_ENDIAN);
            ShortBuffer sBuf = bBuf.asShortBuffer();
            sBuf.put((short[]) px, offset, frameLen);

        } else if (px instanceof byte[]) {
            comp.setVR(0x7fe0, 0x10, (short) 'O' << 8 | (short) 'B'); // same byte order

            // Create a cache frame only once
            if (cacheFrame == null) {
                cacheFrame = new byte[frameLen];
            }

            ByteBuffer bBuf = ByteBuffer.wrap(cacheFrame);
            bBuf.put((byte[]) px, offset, frameLen);
        }
        // The same array is handed over for every frame. It is written out below before the next
        // call overwrites it.
        comp.setValue(0x7fe0, 0x10, cacheFrame);

        FileOutputStream fos = new FileOutputStream(fName);
        try {
            comp.write(fos, true);
        } finally {
            fos.close();
        }
        // The counter only advances after the file has been written, so a failed write does not
        // shift later frame numbers.
        framesAdded++;
    }

    public static void main(String[] args) {
        // args: srcSession, destSession, destSeriesId
        DMSession mySession = new DMSession(new String[] { "file", args[0] });
        DMObject series = (mySession.getRelated("series"))[0];
        DMVolume vol = DMVolume.buildVolume("DMObjectVolume", new Object[] { series });

        // Instantiate creator object
        String destInput = args[1];

        DmVolumeCreator vWrite = new DmVolumeCreator(vol, null, true, destInput + File.separator + args[2]);

        JVolume.LinearShort vLink = new JVolume.LinearShort(vol);
        try {
            for (int k = 0; k < vLink.dz; k++) {
                // Each slice starts after the padding plus k whole slices. For example, with dx =
                // dy = 512, k = 2 starts at PAD + 524288.
                vWrite.addFrame(vLink.volume, vLink.PAD + k * vLink.dx * vLink.dy);
            }
            System.err.println("%%% Wrote volume: " + destInput);
        } catch (IOException ioex) {
            ioex.printStackTrace();
        }

        // Open the newly created volume and view it!
        mySession = new DMSession(new String[] { "file", destInput });
        series = (mySession.getRelated("series"))[0];
        vol = DMVolume.buildVolume("DMObjectVolume", new Object[] { series });

        JFrame f = new JFrame("DmVolume");
        T3DViewport box = new T3DViewport();
        box.setVolume(vol);
        box.setRenderStyle("VOLUME");
        f.setContentPane(box);
        box.setPreferredSize(new Dimension(512, 512));
        f.pack();
        f.setVisible(true);
        // Closing the viewer window ends the JVM.
        f.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
    }

}
