package com.ge.med.terra.tap.dm.sessionFile;

import static org.junit.Assert.*;

import com.ge.med.terra.tap.dm.DMElement;
import com.ge.med.terra.tap.dm.DMImage;
import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.tap.dm.DMQuery;
import com.ge.med.terra.tap.dm.DMSession;
import com.ge.med.terra.tap.dm.DMTag;
import com.ge.med.terra.tap.dm.peer.DMiComposite;
import com.ge.med.terra.tap.util.dicom.UidGenerator;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.After;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testutil.TestDicom;

public class fileSessionTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private com.sun.net.httpserver.HttpServer server;

    @After
    public void stopServer() {
        if (server != null)
            server.stop(0);
    }

    /** A composite of f whose pixels are read over HTTP, from a server on this machine serving the temporary folder. */
    private DMiComposite overHttp(File f) throws IOException {
        if (server == null) {
            server = com.sun.net.httpserver.HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            server.createContext("/", x -> {
                byte[] b = Files.readAllBytes(new File(tmp.getRoot(), x.getRequestURI().getPath()).toPath());
                x.sendResponseHeaders(200, b.length);
                x.getResponseBody().write(b);
                x.close();
            });
            server.start();
        }
        String url = "http://localhost:" + server.getAddress().getPort() + f.getPath().substring(tmp.getRoot().getPath().length());
        return new fileComposite(f) {
            public String getFilePath() {
                return url;
            }
        };
    }

    /** Where the pixel data element of a file written here starts. */
    private static int pixelData(byte[] file) {
        return new String(file, java.nio.charset.StandardCharsets.ISO_8859_1).lastIndexOf("\u00e0\u007f\u0010\u0000OB");
    }

    /** Writes dc to f with encapsulated pixel data: empty offset table, one fragment, sequence delimiter. */
    private static File encapsulated(com.ge.med.terra.tap.util.dicom.DicomComposite dc, byte[] j, File f) throws Exception {
        FileOutputStream out = new FileOutputStream(f);
        dc.write(out, true);
        int n = (j.length + 1) & ~1;
        ByteBuffer bb = ByteBuffer.allocate(36 + n).order(ByteOrder.LITTLE_ENDIAN);
        bb.putShort((short) 0x7fe0).putShort((short) 0x10).put((byte) 'O').put((byte) 'B').putShort((short) 0).putInt(-1);
        bb.putShort((short) 0xfffe).putShort((short) 0xe000).putInt(0);
        bb.putShort((short) 0xfffe).putShort((short) 0xe000).putInt(n).put(j);
        bb.position(28 + n);
        bb.putShort((short) 0xfffe).putShort((short) 0xe0dd).putInt(0);
        out.write(bb.array());
        out.close();
        return f;
    }

    /** A baseline JPEG of src. */
    private static byte[] jpeg(BufferedImage src) throws IOException {
        java.io.ByteArrayOutputStream jpg = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(src, "jpeg", jpg);
        return jpg.toByteArray();
    }

    /** Writes dc to f, its pixel data compressed by the DICOM toolkit's JPEG lossless encoder. */
    private static File lossless(com.ge.med.terra.tap.util.dicom.DicomComposite dc, File f) throws Exception {
        com.archimed.dicom.DicomObject lossless = new com.archimed.dicom.DicomObject();
        lossless.read(dc.getInputStream(true));
        new com.archimed.dicom.codec.Compression(lossless).compress(com.archimed.dicom.codec.Compression.JPEG_LOSSLESS);
        FileOutputStream out = new FileOutputStream(f);
        lossless.write(out, true);
        out.close();
        return f;
    }

    private DMSession twoSeries() throws Exception {
        File dir = tmp.getRoot();
        String study = UidGenerator.newInstanceUID();
        TestDicom.writeSeries(dir, study, 1, "CT", 4, 3, 3, TestDicom.EXPLICIT_LE);
        TestDicom.writeSeries(new File(dir, "sub"), study, 2, "CT", 5, 6, 2, TestDicom.IMPLICIT_LE);
        FileOutputStream out = new FileOutputStream(new File(dir, "notes.txt"));
        out.write("not an image".getBytes());
        out.close();
        return new DMSession("file", dir.getPath(), null);
    }

    @Test
    public void listsTheSeriesAndGivesPixelsAndTagsOfEachImage() throws Exception {
        DMSession session = twoSeries();
        assertEquals(1, session.getChildren().length);
        assertEquals(1, session.getRelated("study").length);
        DMObject[] series = session.getRelated("series");
        assertEquals(2, series.length);
        int[][] size = { { 4, 3, 3 }, { 5, 6, 2 } };
        for (int s = 0; s < 2; s++) {
            assertEquals("series", series[s].getType());
            assertEquals("" + (s + 1), series[s].getValue(0x0020, 0x0011));
            DMImage[] images = series[s].getImages(null);
            assertEquals(size[s][2], images.length);
            for (int i = 0; i < images.length; i++) {
                assertEquals(size[s][0], ((Integer) images[i].getValue(0x0028, 0x0010)).intValue());
                assertEquals(size[s][1], images[i].getWidth());
                assertEquals("" + (i + 1), images[i].getValue(0x0020, 0x0013));
                BufferedImage bi = images[i].getPixelData();
                assertEquals(size[s][1], bi.getWidth());
                assertEquals(size[s][0], bi.getHeight());
                assertEquals(TestDicom.pixel(i, 3, 2), bi.getRaster().getSample(2, 3, 0));
            }
        }
    }

    @Test
    public void navigatesBetweenLevelsAndFiltersByQuery() throws Exception {
        DMSession session = twoSeries();
        DMObject second = session.getRelated("series")[1];
        DMObject[] study = second.getRelated("Study");
        assertEquals(1, study.length);
        assertEquals(2, study[0].getRelated("series").length);
        assertEquals(5, study[0].getRelated("image").length);
        assertEquals("Test^Patient", second.getRelated("patient")[0].getValue(0x0010, 0x0010));

        DMObject[] seriesTwo = session.getRelated("series", new DMQuery(0x0020, 0x0011, "2"));
        assertEquals(1, seriesTwo.length);
        assertEquals(second, seriesTwo[0]);

        DMObject image = second.getRelated("image")[0];
        String path = image.getComposites()[0].getFilePath();
        assertTrue(path.endsWith("CT2_001.dcm"));
        assertEquals(path, session.getDMObject(path, "image").getComposites()[0].getFilePath());
    }

    @Test
    public void writesValuesIntoTheFiles() throws Exception {
        DMSession session = twoSeries();
        DMObject series = session.getRelated("series")[0];
        DMElement desc = new DMElement(0x0008, 0x103E);
        desc.value = "Changed";
        series.setValues(new DMElement[] { desc });
        DMSession again = new DMSession("file", tmp.getRoot().getPath(), null);
        assertEquals("Changed", again.getRelated("series")[0].getValue(0x0008, 0x103E));
        assertEquals("Series 2", again.getRelated("series")[1].getValue(0x0008, 0x103E));
        assertEquals(3, again.getRelated("series")[0].getImages(new DMTag[0]).length);
    }

    @Test
    public void installedFilesReachEverySessionOnTheFolder() throws Exception {
        File dir = tmp.newFolder("rt");
        File[] src = TestDicom.writeSeries(tmp.newFolder("src"), "MR", 2, 2, 2);
        DMSession listening = new DMSession(new String[] { "file", dir.getPath() });
        final java.util.List<Object> heard = new java.util.ArrayList<Object>();
        listening.addDMEventListener(1, new com.ge.med.terra.tap.dm.DMEventListener() {
            public void actionPerformed(com.ge.med.terra.tap.dm.DMEvent e) {
                heard.add(e.getSource());
            }
        });
        DMSession installing = new DMSession(new String[] { "file", dir.getPath() });
        installing.install(new java.io.FileInputStream(src[0]));
        installing.installFiles(new File[] { src[1] }, true);
        assertEquals(2, heard.size());
        assertEquals(2, listening.getRelated("image").length);
        assertEquals(2, installing.getRelated("image").length);
        assertEquals(2, listening.getComposite((String) heard.get(1)).getPixelData()[0].getHeight());
        String uid = (String) listening.getRelated("image")[0].getValue(0x0008, 0x0018);
        assertEquals(uid, listening.getComposite(uid).getValue(0x0008, 0x0018));
    }

    @Test
    public void aSeriesWhoseFilesAreGoneLeavesTheImageLoaderRunning() throws Exception {
        DMObject series = twoSeries().getRelated("series")[1];
        File[] gone = new File(tmp.getRoot(), "sub").listFiles();
        for (int i = 0; i < gone.length; i++)
            gone[i].delete();
        try {
            series.getImages(null);
            fail("no error");
        } catch (RuntimeException e) {
        }
        assertFalse(fileImageManager.getInstance().isPause());
    }

    /** An 8x6 image of 8-bit MONOCHROME2 samples, without pixel data, in the given transfer syntax. */
    private static com.ge.med.terra.tap.util.dicom.DicomComposite eightBySixGrey(String transferSyntax) {
        com.ge.med.terra.tap.util.dicom.DicomComposite dc = new com.ge.med.terra.tap.util.dicom.DicomComposite();
        dc.setValue(2, 0x10, transferSyntax);
        dc.setValue(8, 0x18, UidGenerator.newInstanceUID());
        dc.setValue(0x20, 0xD, UidGenerator.newInstanceUID());
        dc.setValue(0x20, 0xE, UidGenerator.newInstanceUID());
        dc.setValue(0x28, 4, "MONOCHROME2");
        dc.setValue(0x28, 0x10, Integer.valueOf(6));
        dc.setValue(0x28, 0x11, Integer.valueOf(8));
        dc.setValue(0x28, 0x100, Integer.valueOf(8));
        return dc;
    }

    @Test
    public void decodesJpegBaselineImages() throws Exception {
        BufferedImage src = new BufferedImage(8, 6, BufferedImage.TYPE_BYTE_GRAY);
        for (int y = 0; y < 6; y++)
            for (int x = 0; x < 8; x++)
                src.getRaster().setSample(x, y, 0, y < 3 ? 40 : 200);
        encapsulated(eightBySixGrey("1.2.840.10008.1.2.4.50"), jpeg(src), tmp.newFile("jpeg.dcm"));

        DMImage[] images = new DMSession("file", tmp.getRoot().getPath(), null).getRelated("series")[0].getImages(null);
        assertEquals(1, images.length);
        BufferedImage bi = images[0].getPixelData();
        assertEquals(8, bi.getWidth());
        assertEquals(40, bi.getRaster().getSample(1, 1, 0), 4);
        assertEquals(200, bi.getRaster().getSample(1, 5, 0), 4);
    }

    @Test
    public void decodesJpegLosslessImages() throws Exception {
        com.ge.med.terra.tap.util.dicom.DicomComposite dc = eightBySixGrey(TestDicom.EXPLICIT_LE);
        byte[] px = new byte[48];
        for (int i = 0; i < px.length; i++)
            px[i] = (byte) (i * 37);
        dc.setValue(0x7FE0, 0x10, px);
        lossless(dc, tmp.newFile("lossless.dcm"));

        BufferedImage bi = new DMSession("file", tmp.getRoot().getPath(), null).getRelated("series")[0]
                .getImages(null)[0].getPixelData();
        for (int i = 0; i < px.length; i++)
            assertEquals(px[i] & 0xff, bi.getRaster().getSample(i % 8, i / 8, 0));
    }

    @Test
    public void readsEachFrameOfACompressedImageOverHttp() throws Exception {
        com.ge.med.terra.tap.util.dicom.DicomComposite dc = eightBySixGrey(TestDicom.EXPLICIT_LE);
        dc.setValue(0x28, 8, "2");
        dc.setValue(0x28, 0x100, Integer.valueOf(16));
        ByteBuffer px = ByteBuffer.allocate(192).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 96; i++)
            px.putShort((short) (1000 + 300 * i));
        dc.setValue(0x7FE0, 0x10, px.array());
        File f = lossless(dc, tmp.newFile("frames.dcm"));
        for (int pass = 0; pass < 2; pass++) {
            if (pass == 1) {
                // the same frames with a basic offset table
                byte[] b = Files.readAllBytes(f.toPath());
                ByteBuffer in = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
                int table = pixelData(b) + 12, second = table + 16 + in.getInt(table + 12);
                ByteBuffer out = ByteBuffer.allocate(b.length + 8).order(ByteOrder.LITTLE_ENDIAN);
                out.put(b, 0, table + 4).putInt(8).putInt(0).putInt(second - table - 8).put(b, table + 8, b.length - table - 8);
                Files.write(f.toPath(), out.array());
            }
            BufferedImage bi = fileImage.getImages(overHttp(f), null)[1].getPixelData();
            for (int i = 0; i < 48; i++)
                assertEquals(1000 + 300 * (48 + i), bi.getRaster().getSample(i % 8, i / 8, 0));
        }
    }

    @Test
    public void readsJpegColourImagesFromFilesAndOverHttp() throws Exception {
        BufferedImage src = new BufferedImage(8, 6, BufferedImage.TYPE_3BYTE_BGR);
        for (int y = 0; y < 6; y++)
            for (int x = 0; x < 8; x++)
                src.setRGB(x, y, 0xc86400);
        com.ge.med.terra.tap.util.dicom.DicomComposite dc = eightBySixGrey("1.2.840.10008.1.2.4.50");
        dc.setValue(0x28, 2, Integer.valueOf(3));
        dc.setValue(0x28, 4, "RGB");
        File f = encapsulated(dc, jpeg(src), tmp.newFile("rgb.dcm"));
        for (DMiComposite c : new DMiComposite[] { new fileComposite(f), overHttp(f) }) {
            java.awt.image.Raster r = fileImage.getImages(c, null)[0].getPixelData().getRaster();
            assertEquals(200, r.getSample(4, 3, 0), 3);
            assertEquals(100, r.getSample(4, 3, 1), 3);
            assertEquals(0, r.getSample(4, 3, 2), 3);
        }
    }

    @Test(timeout = 20000)
    public void aDamagedImageFailsInsteadOfWaitingForever() throws Exception {
        File damaged = encapsulated(eightBySixGrey("1.2.840.10008.1.2.4.50"),
                jpeg(new BufferedImage(8, 6, BufferedImage.TYPE_BYTE_GRAY)), tmp.newFile("damaged.dcm"));
        byte[] b = Files.readAllBytes(damaged.toPath());
        b[pixelData(b) + 12] = 0; // no item tag where the offset table starts
        Files.write(damaged.toPath(), b);
        File cut = TestDicom.writeSeries(tmp.newFolder("cut"), "CT", 4, 4, 1)[0];
        b = Files.readAllBytes(cut.toPath());
        Files.write(cut.toPath(), java.util.Arrays.copyOf(b, b.length - 4));
        for (DMiComposite c : new DMiComposite[] { new fileComposite(damaged), overHttp(cut) }) {
            try {
                fileImage.getImages(c, null)[0].getPixelData();
                fail("no error");
            } catch (RuntimeException e) {
            }
        }
    }

    @Test
    public void readsEightBitPixelsOfAnImplicitLittleEndianFileInOrder() throws Exception {
        com.ge.med.terra.tap.util.dicom.DicomComposite dc = eightBySixGrey(TestDicom.IMPLICIT_LE);
        dc.setValue(0x28, 0x103, Integer.valueOf(0));
        byte[] px = new byte[48];
        for (int i = 0; i < px.length; i++)
            px[i] = (byte) (i * 5);
        dc.setValue(0x7FE0, 0x10, px);
        File f = TestDicom.write(dc, tmp.newFile("eight.dcm"));

        BufferedImage bi = new DMSession("file", tmp.getRoot().getPath(), null).getComposite(f.getPath())
                .getPixelData()[0];
        for (int i = 0; i < px.length; i++)
            assertEquals(px[i] & 0xff, bi.getRaster().getSample(i % 8, i / 8, 0));
    }

    @Test
    public void anUnknownSessionTypeGivesAnEmptySession() {
        DMSession session = new DMSession("no.such.SessionType", tmp.getRoot().getPath(), null);
        assertEquals(0, session.getChildren().length);
        assertEquals(0, session.getRelated("series").length);
        assertEquals(0, new DMSession().getNumberOfComposites());
    }
}
