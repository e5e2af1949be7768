package com.ge.med.idc;

import java.awt.image.RenderedImage;

/**
 * The XjImage interface allows defines methods for working with DICOM images and image-like entities.
 * 
 */

public interface XjImage extends XjDicomObject {
    /**
     * Get the image content as a RenderedImage so users can display from java lvl. A kitchen sink approach to
     * image data. RenderedImage is used because it provides a universal accesor window into image data.
     *
     * @return The current image data.
     */
    public RenderedImage getImageData();

    /**
     * Get the width of an XjImage. The image might be coming from a stream, so this is a possible point of
     * blocking. When the read is performed, the entire header for the current image in the series will be complete
     * after this can be expected to have returned.
     *
     * @return width in pixels of this image
     */
    public int getWidth();

    /**
     * Get the height of an XjImage. The image might be coming from a stream, so this is a possible point of
     * blocking. When the read is performed, the entire header for the current image in the series will be complete
     * after this can be expected to have returned.
     *
     * @return height in pixels of this image
     */
    public int getHeight();

    /**
     * Get the FilePath associated with the image. When this string is received, it is assumed that someone will have
     * to parse it in the future to establish the exact meaning of what is contained in it.
     *
     * @return Absolute file path to where the data was last found.
     */
    public String getFilePath();

    /**
     * Get the pixel offset if (when) the image exists in memory as byte data. This allows one to locate where in an
     * open file the pixel data was placed.
     *
     * @return offset of the image in the buffer
     */
    public long getPixelOffset();
}
