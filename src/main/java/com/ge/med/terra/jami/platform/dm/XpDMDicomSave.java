package com.ge.med.terra.jami.platform.dm;

import com.ge.med.terra.tap.dm.DMException;
import com.ge.med.terra.tap.util.dicom.DicomComposite;
import com.ge.med.terra.tap.util.dicom.UidGenerator;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Like a Knitting Needle, a memory of pixels will pass through.
 * THIS IS A QUICK AND DIRTY CLASS FOR TESTING DM I/O
 * 
*/
public class XpDMDicomSave {

    // --- only static methods
    private XpDMDicomSave() {

    }

    /**
     * This method will return an DICOM object containing the image passed.
     * @param dcmName String name of the base DICOM file
     * @param img BufferdImage to insert into the Dicom object
     * @return InputStream object, or null if the image dimensions do not match the base file
     */
    public static InputStream replacePixels(String dcmName, BufferedImage img) {
        InputStream inStream = null;
        String imgFile = dcmName; // base image

        System.out.println("Reading: " + imgFile);

        try {
            // --- Read the file into DicomComposite
            DicomComposite dcmComp = new DicomComposite();
            FileInputStream fis = new FileInputStream(imgFile);
            try {
                dcmComp.read(fis);
            } finally {
                fis.close();
            }

            // (0028,0010) holds the rows and (0028,0011) the columns, so iObj is the height and
            // jObj the width.
            Object iObj = dcmComp.getValue(0x0028, 0x0010);
            Object jObj = dcmComp.getValue(0x0028, 0x0011);

            // The tag values are converted through their text form. A non-numeric value throws
            // NumberFormatException, which is not caught here.
            int cols = Integer.parseInt("" + jObj);
            int rows = Integer.parseInt("" + iObj);

            // A size mismatch returns null without touching anything, so callers must check the
            // result before using it.
            if (cols != img.getWidth() || rows != img.getHeight()) {
                return null;
            }

            // --- Make up a new instance UID
            dcmComp.setValue(0x0008, 0x0018, UidGenerator.newInstanceUID());
            // The description, patient name, manufacturer and institution are replaced with fixed
            // values.
            dcmComp.setValue(0x0008, 0x103e, "JAMI PATTERN IMAGE");

            // --- Make up new patient info
            dcmComp.setValue(0x0010, 0x0010, "JAMI Patient");
            dcmComp.setValue(0x0008, 0x0070, "GEMS JAMI");
            dcmComp.setValue(0x0008, 0x0080, "Fake Hospital");

            // --- Add the image pixels
            DataBuffer db = img.getRaster().getDataBuffer();

            if (db instanceof DataBufferUShort) {

                short[] sData = ((DataBufferUShort) db).getData();
                byte[] bData = new byte[sData.length * 2];

                // Each short is split into a big-endian byte pair, high byte first. For example,
                // 0xABCD gives bData[2i] = 0xAB and bData[2i+1] = 0xCD. The 0xFF00 mask drops the
                // sign-extended bits, so up stays in 0..255.
                for (int i = 0; i < sData.length; i++) {
                    short s = sData[i];
                    int mask = 0xFF00;
                    int up = (mask & s) >> 8;
                    mask = 0xFF;
                    int down = mask & s;
                    bData[i * 2 + 1] = (byte) down;
                    bData[i * 2] = (byte) up;
                }

                dcmComp.setValue(0x7FE0, 0x0010, bData);

            } else if (db instanceof DataBufferShort) {

                // Signed shorts are split the same way as unsigned ones: high byte first.
                short[] sData = ((DataBufferShort) db).getData();
                byte[] bData = new byte[sData.length * 2];

                for (int i = 0; i < sData.length; i++) {
                    short s = sData[i];
                    int mask = 0xFF00;
                    int up = (mask & s) >> 8;
                    mask = 0xFF;
                    int down = mask & s;
                    bData[i * 2 + 1] = (byte) down;
                    bData[i * 2] = (byte) up;
                }

                dcmComp.setValue(0x7FE0, 0x0010, bData);

            } else if (db instanceof DataBufferByte) {

                // Bytes need no reordering and are set directly. For any other buffer type, the
                // base file's pixel data stays in place.
                byte[] bData = ((DataBufferByte) db).getData();
                dcmComp.setValue(0x7FE0, 0x0010, bData);

            }

            System.out.println("r=" + iObj + "  c=" + jObj);

            // On IOException or DMException the error is logged and null is returned.
            inStream = dcmComp.getInputStream();

        } catch (IOException ioEx) {
            System.err.println("IOException: " + ioEx.getMessage());
            ioEx.printStackTrace();
        } catch (DMException dmEx) {
            System.err.println("DMException: " + dmEx.getMessage());
            dmEx.printStackTrace();
        }
        return inStream;
    }

    /**
     * This method will take an inputStream and will save it to
     * to a file.
     * @param dcmInputStream input stream usually an image
     * @param fileName name of the destination file
     */
    public static void saveInputStream(InputStream dcmInputStream, String fileName) {
        FileOutputStream fos = null;
        InputStream in = dcmInputStream;
        try {
            // Data is copied in 256-byte chunks until read returns -1. A read of 0 bytes just
            // loops again.
            byte[] buff = new byte[256];
            int b = -1;
            fos = new FileOutputStream(fileName);
            do {
                b = in.read(buff);
                if (b > 0) {
                    fos.write(buff, 0, b);
                }
            } while (b != -1);
        } catch (IOException ioEx) {
            System.err.println("IOEXCEPTION: " + ioEx.getMessage());
            ioEx.printStackTrace();
        } finally {
            // Both streams are closed here even after a failure, so the caller's input stream
            // cannot be reused afterwards.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ioEx) {
                    ioEx.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ioEx) {
                    ioEx.printStackTrace();
                }
            }
        }
    }

    public static void main(String[] s) {
        if (s.length < 1) {
            System.out.println("USAGE: XpDMDicomSave <dcmName>");
            return;
        }
        String fileName = s[0];
        // --- create local BufferedImage
        BufferedImage bi = new BufferedImage(512, 512, BufferedImage.TYPE_USHORT_GRAY);
        Graphics2D g2d = (Graphics2D) bi.getGraphics();
        Color c = Color.yellow;
        g2d.setColor(c);
        Shape rect = new Rectangle2D.Double(50, 50, 100, 100);
        g2d.fill(rect);
        InputStream dcmStream = replacePixels(fileName, bi);
        if (dcmStream == null) {
            System.err.println("Could not build the DICOM image from " + fileName);
            return;
        }
        saveInputStream(dcmStream,
            System.getProperty("XpDMDicomSave.output", "/gspnet/developer/jdoe/DUMP/pattern.dcm"));
    }
}
