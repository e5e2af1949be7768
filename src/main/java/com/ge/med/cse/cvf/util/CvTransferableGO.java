/*
 * Holds ROI actors and user annotation models for copy and paste through a clipboard. setContents
 * sorts the given objects into two typed arrays, and getTransferData returns the array that
 * matches the requested flavor. A single shared instance is reused, so each successful setContents
 * replaces what was held before.
 */
package com.ge.med.cse.cvf.util;

import com.ge.med.terra.jami.RoiActor;
import com.ge.med.terra.jami.XpUserAnnotationModel;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Utility class to facilitate copy and paste of ROI and User annotation.
 * Drag N Drop is not supported; the solution implemented uses
 * an intermediate clipboard.
 */
public class CvTransferableGO implements Transferable {
  // flavors for GO
  public static final DataFlavor roiFlavor = new DataFlavor(RoiActor.class, "RoiActor");

  public static final DataFlavor uaFlavor = new DataFlavor(XpUserAnnotationModel.class,
      "XpUserAnnotationModel");

  /**
   * Order in which flavors are offered to the clipboard.
   */
  public static final DataFlavor[] supported = { roiFlavor, uaFlavor };

  private RoiActor[] roiObjects;

  private XpUserAnnotationModel[] uaObjects;

  protected ArrayList<RoiActor> roiList = new ArrayList<RoiActor>();

  protected ArrayList<XpUserAnnotationModel> uaList = new ArrayList<XpUserAnnotationModel>();

  /**
   * Private so that getInstance is the only way to obtain an instance.
   */
  private CvTransferableGO() {
  }

  // singleton
  private static CvTransferableGO instance = null;

  /**
   * Created on the first call and returned unchanged afterwards.
   */
  public static CvTransferableGO getInstance() {
    if (instance == null) {
      instance = new CvTransferableGO();
    }
    return instance;
  }

  /**
   * Objects of other types are skipped. If none match, the lists are already cleared when the
   * exception is thrown, while the arrays from the previous call stay as they were.
   */
  public Transferable setContents(Object go[]) {
    if (go == null || go.length == 0) {
      throw new IllegalArgumentException("Null or Zero length transferable");
    }

    // clear previously buffered items
    roiList.clear();
    uaList.clear();

    // add all the transferable objects
    for (int i = 0; i < go.length; i++) {
      if (go[i] instanceof RoiActor) {
        roiList.add((RoiActor) go[i]);
      } else if (go[i] instanceof XpUserAnnotationModel) {
        uaList.add((XpUserAnnotationModel) go[i]);
      }
    }

    // nothing to transfer
    if (roiList.size() == 0 && uaList.size() == 0) {
      throw new UnsupportedOperationException("No ROI or user annotation found for transfer");
    }

    roiObjects = new RoiActor[roiList.size()];
    // toArray fills the presized array and returns it.
    roiObjects = (RoiActor[]) roiList.toArray(roiObjects);

    uaObjects = new XpUserAnnotationModel[uaList.size()];
    uaObjects = (XpUserAnnotationModel[]) uaList.toArray(uaObjects);

    return this;
  }

  public DataFlavor[] getTransferDataFlavors() {
    return supported;
  }

  public boolean isDataFlavorSupported(DataFlavor flavor) {
    return roiFlavor.equals(flavor) || uaFlavor.equals(flavor);
  }

  /**
   * Returns the arrays from the last successful setContents, which are null before any such call.
   */
  public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
    if (!isDataFlavorSupported(flavor)) {
      throw new UnsupportedFlavorException(flavor);
    }
    if (roiFlavor.equals(flavor)) {
      return roiObjects;
    } else if (uaFlavor.equals(flavor)) {
      return uaObjects;
    } else {
      return null;
    }
  }
}
