package com.ge.med.terra.jami.roi.j3d;

import com.ge.med.terra.jami.RoiActor;
import com.ge.med.terra.jami.XpImage;
import com.ge.med.terra.jami.XpSlice;
import com.ge.med.terra.jami.j3d.T3DViewport;

import java.awt.image.RenderedImage;

/**
 * The image a ROI placed on a T3DViewport is measured on: the image the viewport currently
 * shows. The reference slice is the view plane when the ROI was placed (given, or taken from the
 * viewport).
 */
public class T3DStatImage implements Roi3DStatImage {
	private T3DViewport viewport;
	private XpSlice referenceSlice;

	public T3DStatImage(T3DViewport viewport, RoiActor roi) {
		this(viewport, roi, null);
	}

	public T3DStatImage(T3DViewport viewport, RoiActor roi, XpSlice referenceSlice) {
		this.viewport = viewport;
		if (referenceSlice == null && frame() != null && frame().getSlice() != null)
			referenceSlice = (XpSlice) frame().getSlice().clone();
		this.referenceSlice = referenceSlice;
	}

	private XpImage frame() {
		return viewport.getFrame();
	}

	public XpSlice getReferenceSlice() {
		return referenceSlice;
	}

	public RenderedImage getPixelData() {
		return frame().getPixelData();
	}

	public double getPixelDimensionX() {
		return frame().getPixelDimensionX();
	}

	public double getPixelDimensionY() {
		return frame().getPixelDimensionY();
	}

	public XpSlice getSlice() {
		return frame().getSlice();
	}

	public double getDefaultWindowWidth() {
		return frame().getDefaultWindowWidth();
	}

	public double getDefaultWindowLevel() {
		return frame().getDefaultWindowLevel();
	}

	public double getRescaleIntercept() {
		return frame().getRescaleIntercept();
	}

	public double getRescaleSlope() {
		return frame().getRescaleSlope();
	}

	public double getAzimuth() {
		return frame().getAzimuth();
	}
}
