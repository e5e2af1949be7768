package com.ge.med.cse.cvf.util;

import com.ge.med.cse.cvf.cpanels.XPDisplayPrefsUtils;
import com.ge.med.idc.Selectable;
import com.ge.med.terra.jami.RoiActor;
import com.ge.med.terra.jami.XpComponentSave;
import com.ge.med.terra.jami.XpDicomElement;
import com.ge.med.terra.jami.XpDicomObject;
import com.ge.med.terra.jami.XpFrameVisualizer;
import com.ge.med.terra.jami.XpGeomUtils;
import com.ge.med.terra.jami.XpImage;
import com.ge.med.terra.jami.XpImageRoiVc;
import com.ge.med.terra.jami.XpMedicalImage;
import com.ge.med.terra.jami.XpSingularPort;
import com.ge.med.terra.jami.capable.ROICapable;
import com.ge.med.terra.jami.capable.UserAnnoCapable;
import com.ge.med.terra.jami.filter.XpImageOp;
import com.ge.med.terra.jami.image.XpImageData;
import com.ge.med.terra.jami.render.XpImageRenderAttributes;
import com.ge.med.terra.jami.render.XpJPipeline;
import com.ge.med.terra.jami.roi.XpImageMatte;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.RenderedImage;
import java.util.Arrays;
import java.util.List;

public class ScreenSave {
    private static final short BG_VAL = 0;

    private int width = 0;
    private int height = 0;

    private XpComponentSave cs = new XpComponentSave();

    /**
     * All renders and output images use this width and height.
     */
    public ScreenSave(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Returns false when the port has no render attributes. A single channel with no colormap and
     * no overlay counts as monochrome, and so do the colormaps g1, g2 and g3, matched ignoring
     * case. Any other case is color.
     */
    public boolean isColorImage(XpSingularPort vp) {
        XpImage img = vp.getFrame();
        RenderedImage rimg = img.getPixelData();
        int[] cc = rimg.getColorModel().getComponentSize();

        XpImageRenderAttributes ira = vp.getImageRenderAttributes();
        if (ira == null)
            return false;

        int nChannels = cc.length;
        System.out.println("ScreenSave.isColorImage() CChanel" + nChannels + "   Colormap=" + ira.getColormap()
                + "   overlay" + ira.getColorOverlay());
        if ((nChannels == 1) && (ira.getColormap() == null) && (ira.getColorOverlay() == null)) {
            return false;
        } else if ((ira.getColormap() != null) && ("g1".equalsIgnoreCase(ira.getColormap().toString())
                || "g2".equalsIgnoreCase(ira.getColormap().toString())
                || "g3".equalsIgnoreCase(ira.getColormap().toString()))) {
            return false;
        } else {
            return true;
        }
    }

    public BufferedImage generate(XpSingularPort vp) {
        // now get the image from the given port
        // simply take a screen shot of port like rendering of offscreen
        String annonGenerator = CvPropertiesManager.getProperty("cvf.annotation.generator",
                "com.ge.med.cse.cvf.annotation.XpApdAnnotationGenerator");
        // Annotations, selections and rendering changes below apply to this clone only, so the
        // displayed port keeps its state.
        XpSingularPort clonevp = (XpSingularPort) vp.clone(); // clone a vp, to not mess up the real one
        XpImage img = vp.getFrame();
        img.getPixelData();
        BufferedImage imgout = null;
        XpImageRenderAttributes ira = vp.getImageRenderAttributes();

        String[] annot = null;
        // Screen-save images are saved without annotations.
        if ("SSAVE".equals(DicomUtils.getImageType((XpMedicalImage) vp.getFrame(), false))) { // no anno for SSAVE
            clonevp.setAnnotationVisible(false);
        } else {
            annot = vp.getAnnotationItems();
            if (annot != null) {
                boolean[] state = new boolean[annot.length];
                vp.queryAnnotationItems(annot, state);
                // Copies each annotation item's visibility one at a time from the real port.
                for (int i = 0; i < annot.length; i++)
                    clonevp.setAnnotationItems(new String[] { annot[i] }, state[i]);
            }
            // the following code is for Large Font Screen Save
            String mod = getModality(clonevp);
            int largefontmask = XPDisplayPrefsUtils.getScreenLargeFontAnnotationLevel();
            if (largefontmask != 0) {
                XpFrameVisualizer fv = null;
                // Large-font keys come from the real port, not the clone.
                fv = (XpFrameVisualizer) vp; // bypass the cloned one
                int[] annotkey = XPDisplayPrefsUtils.getLargeFontAnnotationKeys(fv, mod, largefontmask);
                try {
                    // The generator class name comes from a property with a default; if loading
                    // fails, the trace is printed and large-font annotation is still applied.
                    clonevp.setAnnotationGenerator(Class.forName(annonGenerator, true, (getClass().getClassLoader())),
                            null);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
                XPDisplayPrefsUtils.setLargeFontAnnotation(clonevp, annotkey);
            } // end of large font generation
        }

        // take selection off on roi
        if (clonevp instanceof ROICapable) {
            // Selections are cleared so selection highlights do not appear in the saved image.
            List rois = ((ROICapable) clonevp).getRois();
            for (int i = 0; i < rois.size(); i++) {
                Object ra = rois.get(i);
                if ((ra instanceof Selectable) && ((Selectable) ra).isSelected()) {
                    ((Selectable) ra).setSelected(false);
                }
            }
        }
        // take selection off on userAnno
        if (clonevp instanceof UserAnnoCapable) {
            List uas = ((UserAnnoCapable) clonevp).getUserAnnos();
            for (int i = 0; i < uas.size(); i++) {
                Object ua = uas.get(i);
                if ((ua instanceof Selectable) && ((Selectable) ua).isSelected()) {
                    ((Selectable) ua).setSelected(false);
                }
            }
        }

        boolean isLuminance = true;

        // Monochrome images of more than 8 bits are rebuilt from raw pixels into a 16-bit gray
        // image; other images are taken straight from the offscreen render.
        if (!isColorImage(vp) && img.getPixelData().getColorModel().getComponentSize()[0] > 8) { // monochrome
            cs.renderOffscreen(clonevp, width, height, 0);

            AffineTransform at = clonevp.getMedicalImageVc().getImageVc().getAffineTransform();

            imgout = renderLuminance(img, ira, at, width, height);

            // take the image layer
            short[] imglayer = ((DataBufferUShort) imgout.getRaster().getDataBuffer()).getData();
            // now matte the imglayer
            matteImgLayer(clonevp.getMedicalImageVc(), imglayer, width, height);

            // now render the background layer
            clonevp.setAnnotationItems(new String[] { "Windowing" }, false); // no win/level text

            // The same overlay is rendered twice, over black and over white, so shadows can be
            // told from graphics by comparing the two layers.
            clonevp.getMedicalImageVc().getImageVc().disableImageRendering(Color.black);
            BufferedImage overlay0 = cs.renderOffscreen(clonevp, width, height, 1); // gx

            clonevp.getMedicalImageVc().getImageVc().disableImageRendering(Color.white);
            BufferedImage overlay1 = cs.renderOffscreen(clonevp, width, height, 1); // gx

            BufferedImage annotation = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics g = annotation.getGraphics();
            // now cut a annotation holes (punch holes)
            clonevp.getMedicalImageVc().getAnnotationVc().paint(g);

            //takes the layers
            short[] gxlayer = ((DataBufferUShort) overlay0.getRaster().getDataBuffer()).getData(); //gx
            short[] gxshadowlayer = ((DataBufferUShort) overlay1.getRaster().getDataBuffer()).getData(); // gx
            int[] annotlayer = ((DataBufferInt) annotation.getRaster().getDataBuffer()).getData();
            // combine the graphics layer, the shadow holes and the annotation into the image layer
            for (int i = 0; i < imglayer.length; i++) {
                int pixval = gxlayer[i] & 0xffff; //ushort(unsigned short) used for overlay(gx) layer
                int shadow_pixval = gxshadowlayer[i] & 0xffff;
                //no alias
                double w = pixval / 65536.0;
                // Graphics map into 0..0x7FFF; full 65535 gives 65535/65536*0x8000, truncated to
                // 0x7FFF.
                if (pixval > 0) {
                    imglayer[i] = (short) (w * 0x08000);
                }

                // now punch the holes for shadow text where the shadow layer is dark
                if (shadow_pixval < 5) {
                    imglayer[i] = (short) 0x8000;
                }
                //now overlay the annotation
                int v = annotlayer[i] & 0xffff; // low 16 bits of the annotation pixel
                if (v > 0) {
                    imglayer[i] = (short) 0x7FFF;
                }
            }
        } else {
            clonevp.setAnnotationItems(new String[] { "Windowing" }, false); // no win/level text
            imgout = cs.renderOffscreen(clonevp, width, height, 0);
            isLuminance = false;
        }

        // add subports if any
        Container container = (Container) ((vp.getMedicalImageVc())).getComponent(0);
        Component[] children = container.getComponents();
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                if (children[i] instanceof XpSingularPort) {
                    XpSingularPort subport = (XpSingularPort) children[i];
                    Rectangle r = subport.getBounds();
                    // Shifts the subport by the size difference between the clone and the real
                    // port.
                    int rx = (int) (r.getX() + (clonevp.getWidth() - vp.getWidth()));
                    int ry = (int) (r.getY() + (clonevp.getHeight() - vp.getHeight()));
                    r.setLocation(rx, ry);
                    // draw subport onto original imgout, if it's luminance work in short directly
                    if (isLuminance) {
                        double min, max;
                        min = ira.getWindowMin();
                        max = ira.getWindowMax();

                        BufferedImage subimg = new BufferedImage(r.width, r.height, BufferedImage.TYPE_USHORT_GRAY);
                        Graphics2D g2 = (Graphics2D) subimg.getGraphics();
                        subport.paint(g2);

                        short[] subdata = null;
                        // now impose it
                        short[] data = ((DataBufferUShort) imgout.getRaster().getDataBuffer()).getData(); // save_gray
                        subdata = ((DataBufferUShort) subimg.getRaster().getDataBuffer()).getData();

                        double minv, maxv;
                        minv = 0;
                        maxv = 65535.0;
                        int subval = 0;
                        for (int y = 0; y < r.height; y++) {
                            // The shifted rectangle must lie inside imgout, or the index runs past
                            // data.
                            int yyoffset = (r.y + y) * imgout.getWidth();
                            for (int x = 0; x < r.width; x++) {
                                int xx = (r.x + x);
                                subval = (int) subdata[y * r.width + x] & 0xffff;
                                // need remap the subdata into destination window/level
                                double ww = max - min;
                                double subww = maxv - minv;
                                // Stretches the full 0..65535 subport range onto the main window;
                                // with min 0 and max 1000, 32768 becomes 500.
                                subval = (short) ((((subval - minv) / subww) * ww) + min);
                                data[yyoffset + xx] = (short) subval;
                            }
                        }
                    } else {
                        // Color subports are rendered from a clone with the same annotation state
                        // as the main port, then drawn as an image.
                        XpSingularPort clonesubvp = (XpSingularPort) subport.clone();
                        if (annot != null) {
                            boolean[] state = new boolean[annot.length];
                            vp.queryAnnotationItems(annot, state);
                            for (int j = 0; j < annot.length; j++)
                                clonesubvp.setAnnotationItems(new String[] { annot[j] }, state[j]);
                        }
                        BufferedImage subimg = cs.renderOffscreen(clonesubvp, r.width, r.height, 0);
                        Graphics2D g2 = (Graphics2D) imgout.getGraphics();
                        g2.drawImage(subimg, r.x, r.y, null);
                        CvUtils.dispose(clonesubvp);
                    }
                }
            }
        }
        CvUtils.dispose(clonevp);
        return imgout;
    }

    /**
     * imglayer must hold width*height pixels, the same size as each matte layer.
     */
    private void matteImgLayer(Container c, short[] imglayer, int width, int height) {
        int BGVAL = 0xffff;

        Component[] children = c.getComponents();
        for (int i = 0; i < children.length; i++) {
            if (children[i] instanceof XpImageRoiVc) {
                XpImageRoiVc roivc = (XpImageRoiVc) children[i];
                RoiActor ra = roivc.getRoiActor();
                if (ra instanceof XpImageMatte) {
                    // create an image
                    BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_USHORT_GRAY); // gx
                    short[] mattelayer = ((DataBufferUShort) img.getRaster().getDataBuffer()).getData();

                    // Starts all white so anything the matte does not paint is left as background.
                    Arrays.fill(mattelayer, (short) 0xffff);
                    // paint into the img
                    Graphics g = img.getGraphics();
                    roivc.paint(g);

                    // now transform the mattelayer
                    for (int k = 0; k < mattelayer.length; k++) {
                        int pixval = mattelayer[k] & 0xffff;
                        // Bright pixels are forced to full white so only dark matte areas change
                        // the image.
                        if (pixval > 0x1000) { //(bright part)
                            mattelayer[k] = (short) 0xffff;
                        }
                    }
                    // now matte the img
                    for (int k = 0; k < imglayer.length; k++) {
                        int pixval = mattelayer[k] & 0xffff;
                        // Each pixel below 0xffff is replaced by a value scaled into 0..0x7FFF;
                        // 0x0800 gives 1024.
                        if (pixval < BGVAL) {
                            double w = pixval / ((double) BGVAL);
                            imglayer[k] = (short) (w * 0x08000);
                        }
                    }
                }
            } else if (children[i] instanceof Container) {
                // Searches nested containers for mattes; each matte found is applied on top of the
                // previous one.
                matteImgLayer((Container) children[i], imglayer, width, height);
            }
        }
    }

    // DICOM bits stored and pixel representation elements
    private XpDicomElement dobj = new XpDicomElement(0x0028, 0x0101);
    private XpDicomElement dobjPixRep = new XpDicomElement(0x0028, 0x0103);

    private BufferedImage renderLuminance(XpImage srcimg, XpImageRenderAttributes ira, AffineTransform at, int vpWidth,
            int vpHeight) {

        RenderedImage srcImage = srcimg.getPixelData();
        double rescaleSlope = srcimg.getRescaleSlope();
        double rescaleIntercept = srcimg.getRescaleIntercept();

        BufferedImage destImage = null;

        short[] shortoutput = null;
        int w = srcImage.getWidth();
        int h = srcImage.getHeight();

        // Gets the transforms needed for mapping
        AffineTransform inverse = new AffineTransform();
        double[] itx = new double[6];
        double[] tx = new double[6];

        // Determines pixel packing and size from image
        int[] cc = srcImage.getColorModel().getComponentSize();
        int pixelRepresentation = 1;
        int img_bpp = cc[0];
        if (srcimg instanceof XpDicomObject) {
            // A return of 0 means the element was read; its value replaces the default of 1.
            int retval = ((XpDicomObject) srcimg).getValue(dobjPixRep);
            if (retval == 0) {
                pixelRepresentation = Integer.parseInt("" + dobjPixRep.value);
            }
        }
        if (srcimg instanceof XpDicomObject) {
            int retval = ((XpDicomObject) srcimg).getValue(dobj);
            // Bits stored, when present, overrides the color model's component size as the mask
            // width for the resampling below.
            if (retval == 0) {
                img_bpp = Integer.parseInt("" + dobj.value);
            }
        }
        XpGeomUtils gu = new XpGeomUtils();

        XpJPipeline.RowBuffer rbuffer = new XpJPipeline.RowBuffer(vpWidth, vpHeight); // Only used for boxfilter
        // tx maps image coordinates to screen space, itx is its inverse

        gu.calcInverse(at, inverse);
        inverse.getMatrix(itx);
        at.getMatrix(tx);

        // Image operations run before resampling; a null result makes this method return null.
        srcImage = doImageOperations(srcImage, ira.getImageOperations());
        if (srcImage == null) {
            return null;
        }

        DataBuffer db = XpImageData.getDataBuffer(srcImage);
        int dataOffset = db.getOffset(); // Gets offset of start of pixel data
        db.getSize();

        if (cc[0] > 8) {
            short[] in = null;
            if (db instanceof DataBufferUShort) {
                in = ((DataBufferUShort) db).getData();
            } else {
                in = ((DataBufferShort) db).getData();
            }

            destImage = new BufferedImage(vpWidth, vpHeight, BufferedImage.TYPE_USHORT_GRAY);
            shortoutput = ((DataBufferUShort) destImage.getRaster().getDataBuffer()).getData();

            // 1. check whether the x vector of the inverse transform points at zero degrees
            // 2. if so, check whether the y vector also points into the positive quadrant
            // 3. if both pass, use the upright interpolation, otherwise use the box filter

            // check x axis
            double dx = itx[0] * 1.0 + itx[2] * 0.0;
            double dy = itx[1] * 1.0 + itx[3] * 0.0;
            double angle, deg;
            int ideg;

            // acos of the normalized x component gives an angle between 0 and 180 degrees, so ideg
            // is at most 1800000 and the modulo test is true only for ideg 0.
            angle = Math.acos(((dx * 1.0 + dy * 0.0) / Math.sqrt(dx * dx + dy * dy)));
            deg = Math.toDegrees(angle) * 10000.0; // retain 4 decimal
            // Truncation means any angle below 0.0001 degrees counts as zero.
            ideg = (int) deg;

            boolean uprightFlag = false; // flag for taking upright box filter(center fast)
            boolean zeroFlag = (ideg % 3600000) == 0; // check if ideg is zero
            if (zeroFlag == true) {
                // now check y axis
                dx = itx[0] * 1.0 + itx[2] * 1.0;
                dy = itx[1] * 1.0 + itx[3] * 1.0;
                if ((dx > 0.0) && (dy > 0.0)) {
                    uprightFlag = true;
                }
            }

            if (uprightFlag == true) {
                // for upright case (pan and scale only)
                XpJPipeline.doBilinearShortToShortUpright(tx, itx, in, dataOffset, w, h, pixelRepresentation, img_bpp,
                        shortoutput, vpWidth, vpHeight, (short) 0);
            } else {// rolled cases
                XpJPipeline.doBilinearShortToShortBox(tx, itx, in, dataOffset, w, h, pixelRepresentation, img_bpp,
                        shortoutput, vpWidth, vpHeight, rbuffer, (short) 0);
            }
        }
        if (shortoutput != null) {
            // For grayscale (monochrome) images, this applies the inverse-video setting within the window
            double ww = ira.getWindowWidth() / rescaleSlope;
            double wl = (ira.getWindowLevel() - rescaleIntercept) / rescaleSlope;
            double min = wl - ww * 0.5;
            double max = wl + ww * 0.5;
            if (ira.isVideoInverted()) { // Inverts so that higher data values map to lower out values
                for (int i = 0; i < shortoutput.length; i++) {
                    // Maps a value v to max + min - v, mirroring it inside the window; with min
                    // 864 and max 1264, 900 becomes 1228 and 1264 becomes 864.
                    shortoutput[i] = (short) (max - ((int) shortoutput[i] - min));
                }
            }
        }

        return destImage;
    }

    private RenderedImage doImageOperations(RenderedImage inputImage, List opList) {

        // Temporary images for support image operations with opList.size()>1
        BufferedImage opImg1 = null;
        BufferedImage opImg2 = null;
        int opListLen = opList.size();
        if (opListLen > 0) {
            opImg1 = XpImageData.createCompatibleBufferedImage(inputImage); // will be reuse
            if (opListLen > 1) {
                opImg2 = XpImageData.createCompatibleBufferedImage(inputImage); // will be reuse
            }
            RenderedImage input = inputImage;
            RenderedImage output = opImg1;
            RenderedImage result = input;
            // Ping-pongs between two scratch images: the first op reads the source and writes
            // opImg1, later ops swap input and output. A null op is skipped and result keeps the
            // last written image.
            for (int i = 0; i < opListLen; i++) {
                XpImageOp iop = (XpImageOp) opList.get(i);
                if (iop != null) {
                    iop.execute(input, output);
                    result = output;
                    if (input == inputImage) {
                        input = opImg1;
                        output = opImg2;
                    } else { // Swap - use output image for next operation
                        RenderedImage tmp = input;
                        input = output;
                        output = tmp;
                    }
                }
            }
            return result;
        }
        // An empty list returns the source unchanged and allocates nothing.
        return inputImage;
    }

    public String getModality(XpSingularPort vp) {
        String modality = null;

        // Returns null modality when the port has no frame.
        XpMedicalImage img = (XpMedicalImage) vp.getFrame();
        if (img != null) {
            modality = DicomUtils.getModality(img);
        }

        return modality;
    }

}
