/*
 * Writes a volume as one multi-frame DICOM file. The constructor fills a DicomComposite from the
 * seed's tags, new UIDs, the volume geometry and, last, the caller's overrides. The first addFrame
 * writes that header with one frame as pixel data, then patches the pixel data length on disk to
 * cover the whole volume; each later addFrame appends one more frame. Callers must add exactly
 * dims[2] frames in order and then call close, which closes the append stream and checks the
 * count.
 */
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
import com.ge.med.terra.tap.util.dicom.dicomParser;
import com.ge.med.terra.tap.util.dicom.tagValue;

import java.awt.Dimension;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.swing.JFrame;

public class DmMultiFrameCreator extends DmImageCreator 
{
    /**
     * Holds every header value, but it is written only during the first addFrame, so all tags must
     * be set before that call.
     */
    private DicomComposite dcmComp = new DicomComposite();
    private String fileName = "";
    private int[] dims = null;
    private double[] ulc = null;
    private double[] xdir = null;
    private double[] ydir = null;
    private double[] zdir = null;

    /**
     * Decides whether addFrame writes the header file or appends to it, and close compares it with
     * dims[2].
     */
    private int framesAdded = 0;
    /**
     * Byte count of the full volume's pixels, written into the file in place of the single frame's
     * length.
     */
    private int pixelDataLen = 0;

    /**
     * One frame of bytes, reused for every frame; bbuff wraps it, in little-endian order for short
     * data.
     */
    private byte[] cacheFrame = null;
    private ByteBuffer bbuff = null;
    private FileOutputStream appendStream = null;

    public DmMultiFrameCreator(XjVolumeInfo seed, XjTagValue[] overrides, String dicomFile)
    {
        this(seed, overrides, false, dicomFile);
    }
    
    public DmMultiFrameCreator(XjVolumeInfo seed, XjTagValue[] overrides, boolean newSeries, String dicomFile)
    {
        super(seed, overrides);
        init(getTags(), overrides, seed, newSeries, dicomFile);
    }

    private void init(XjTagValue[] tagsToFill, XjTagValue[] overrides,
        XjVolumeInfo volumeInfo, boolean newSeries, String dicomFile)
    {
        // The seed tags go in first so that the UIDs, geometry values and overrides set below
        // replace them.
        setValues(dcmComp, tagsToFill);
        this.fileName = dicomFile;

        dims = volumeInfo.getVolumeDimensions(null);
        ulc = volumeInfo.getRASOfOrigin(null);
        xdir = volumeInfo.getXDirectionRAS(null);
        ydir = volumeInfo.getYDirectionRAS(null);
        zdir = volumeInfo.getZDirectionRAS(null);

        // A new instance UID and a new series UID are always made; a new study UID only when
        // newSeries is true, otherwise the seed's study is kept.
        dcmComp.setValue(0x0008, 0x0018, UidGenerator.newInstanceUID());
        if (newSeries)
        {
            dcmComp.setValue(0x0020, 0x000d, UidGenerator.newInstanceUID());
        }
        dcmComp.setValue(0x0020, 0x000e, UidGenerator.newInstanceUID());

        dcmComp.setValue(0x0008, 0x103e, "GEHC Multiframe volume");

        // Derived from the seed's series number, so "5" becomes 200005.
        dcmComp.setValue(0x0020, 0x0011, getSeriesNo(volumeInfo)); 
        dcmComp.setDateValue(0x0008, 0x0012, getCreationDate());
        dcmComp.setTimeValue(0x0008, 0x0013, getCreationDate());

        // stream in little endian
        dcmComp.setValue(0x0002, 0x0010, "1.2.840.10008.1.2.1");

        // The number of frames is the volume's z dimension.
        dcmComp.setValue(0x0028, 0x0008, new Integer(dims[2]));

        
        // slice thickness is the length of the z direction
        double sliceThickness = JnVector3d.length(zdir);
        dcmComp.setValue(0x0018, 0x0050, "" + sliceThickness);

        // Rounded up to whole bytes, so 16 bits gives 2 bytes and 12 bits gives 2.
        int bytesPerVoxel = (volumeInfo.getBitsPerVoxel()+7)/8;

        // For 512 by 512 by 100 voxels of 16 bits, this is 512*512*100*2 = 52428800 bytes.
        pixelDataLen = dims[0]*dims[1]*dims[2]*bytesPerVoxel;

        // The group length element of the pixel data group carries the full pixel byte count.
        dcmComp.setValue(0x7fe0, 0x0000, new Long(pixelDataLen));

        //stuff in user updates here
        if (overrides != null) {
            // Overrides are set last so they win over every computed value above; a tag the
            // composite rejects is reported on stderr and skipped.
            for (int t=0; t<overrides.length; t++) {
                XjTagValue tv = overrides[t];
                
                try {
                    dcmComp.setValue(tv.group, tv.element, (Object)tv.value);
                }
                catch(DMException dme) {
                    System.err.println("ERROR: Setting user tag (" + Integer.toHexString(tv.group) + ","
                                       + Integer.toHexString(tv.element) + ") : " + tv.value);
                    System.err.println("       " + dme.getMessage());
                }
            }
        }
    }

    public int getNumberOfFrames() {
        return dims[2];
    }

    /**
     * imageOffset indexes the source array in elements, not bytes, and each call copies frameSize
     * elements from there.
     */
    public void addFrame(Object imageUbyte, int imageOffset) throws IOException {
        //copy the image data into the body

        int frameSize = dims[0] * dims[1];

        // short[] data gets VR OW and two bytes per voxel, written little-endian; byte[] data gets
        // VR OB and one byte per voxel.
        if (framesAdded == 0) {
            // write the whole file
            if (imageUbyte instanceof short[]) {
                // set pixel Data to VR "OW"
                dcmComp.setVR(0x7fe0, 0x0010, (short)0x4f57);

                cacheFrame = new byte[frameSize*2];

                bbuff = ByteBuffer.wrap(cacheFrame);
                bbuff.order(ByteOrder.LITTLE_ENDIAN);
                bbuff.asShortBuffer().put((short[])imageUbyte, imageOffset, frameSize);
            }
            else if (imageUbyte instanceof byte[]) {
                // set pixel Data to VR "OB"
                dcmComp.setVR(0x7fe0, 0x0010, (short)0x4f42);

                cacheFrame = new byte[frameSize];

                bbuff = ByteBuffer.wrap(cacheFrame);
                bbuff.put((byte[])imageUbyte, imageOffset, frameSize);
            }

            //stuff the underlying bytes
            dcmComp.setValue(0x7fe0, 0x0010, (Object)cacheFrame);

            // The header is written with only the first frame as pixel data, so the file's pixel
            // data length field holds one frame's size until it is patched below.
            FileOutputStream fOS = null;
            // Closed even if write throws.
            fOS = new FileOutputStream(fileName);

            try {
                dcmComp.write(fOS, true);
            }
            finally {
                fOS.close();
            }

            // after the header is written out we have to patch up the 
            // length of the pixelData element

            dicomParser dp = new dicomParser(fileName);

            // tagValue needed to get the offset so it can be fixed up
            tagValue tmp = new tagValue(0x7fe0, 0x0010);

            // the pixel data must not be read in again
            tmp.fillValue = false;
            // The new file is reparsed only to find the byte offset of the pixel data element.
            dp.fill(new tagValue[] {tmp});

            dp.clearFile();            

            RandomAccessFile rft = new RandomAccessFile(fileName, "rw");
            try {
            // Skipping 8 bytes passes the tag, the VR and the two reserved bytes of an explicit-VR
            // OB/OW element to reach its 4-byte length, which is overwritten in the element's byte
            // order.
            rft.seek(tmp.fileOffset+8);
            byte[] myLongBA = new byte[4]; // one int
            ByteBuffer bb = ByteBuffer.wrap(myLongBA);
            bb.order((tmp.isLittleEndian())?ByteOrder.LITTLE_ENDIAN:ByteOrder.BIG_ENDIAN);
            bb.putInt(pixelDataLen);
            rft.write(myLongBA);
            }
            finally {
                rft.close();
            }
        }
        else {
            // write out the buffer from the correct offset in the input array
            bbuff.rewind();

            // this copy from the imageUbyte is the wastefull bit.
            if (imageUbyte instanceof short[]) {
                // After the rewind, each frame overwrites cacheFrame from its start; the short
                // view writes little-endian because it inherits bbuff's order.
                bbuff.asShortBuffer().put((short[])imageUbyte, imageOffset, frameSize);
            }
            else if (imageUbyte instanceof byte[]) {
                // Without the rewind, this relative put would begin where the first frame's put
                // ended and would not fit in the buffer.
                bbuff.put((byte[])imageUbyte, imageOffset, frameSize);
            }

            // The append stream is opened once, in append mode after the header and first frame,
            // and stays open until close.
            if (appendStream == null) {
                appendStream = new FileOutputStream(fileName, true);
            }

            // The whole buffer is appended each time, so every frame adds exactly one frame's
            // worth of bytes.
            appendStream.write(cacheFrame, 0, cacheFrame.length);
        }

        framesAdded++;
    }

    public void close() throws IOException {
        if (appendStream != null) {
            appendStream.close();
        }

        // The stream is closed before the check, so a wrong frame count leaves the file already
        // written and only reports the mismatch.
        if (framesAdded != dims[2]) {
            throw new IOException("Number of frames in multiframe object not equal to published value: " + framesAdded + " " + dims[2]);
        }
    }    
    
    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        // args[0] is the source path and args[1] the output file; only the first series is
        // converted, and it gets a new study UID.
        DMSession source = new DMSession(new String[] {"file", args[0]});
        DMObject[] series = source.getRelated("series");

        DMVolume frontVol = DMVolume.buildVolume("DMObjectVolume", new Object[] {series[0]});
        String dicomFile = args[1];

        DmMultiFrameCreator creator = new DmMultiFrameCreator(frontVol, null, true, dicomFile);

        JVolume.LinearShort linearVolume = new JVolume.LinearShort(frontVol);

        try {
            for (int iz = 0; iz < linearVolume.dz; iz++) {
                // Each frame starts PAD elements into the linear volume, plus iz whole slices of
                // dx*dy elements.
                creator.addFrame(linearVolume.volume, linearVolume.PAD + iz*linearVolume.dx*linearVolume.dy);
            }

            creator.close();

            System.err.println("%%% Wrote multiframe: " + dicomFile);
        }
        catch(IOException ioe) {
            // A write failure is printed, and the code below still tries to open the output file.
            ioe.printStackTrace();
        }

        // now stick it in a 3d canvas
        source = new DMSession(new String[] {"file", dicomFile});
        // Reopens the written file as a session and shows its first series as a volume render in a
        // 3D viewport.
        series = source.getRelated("series");

        frontVol = DMVolume.buildVolume("DMObjectVolume", new Object[] {series[0]});


        JFrame frame = new JFrame("multiframe");
        T3DViewport viewport = new T3DViewport();
        viewport.setVolume(frontVol);
        viewport.setRenderStyle("VOLUME");

        frame.setContentPane(viewport);

        viewport.setPreferredSize(new Dimension(512, 512));
        frame.pack();
        frame.setVisible(true);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    }
}
