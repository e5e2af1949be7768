package com.ge.med.terra.jami;

import com.ge.med.terra.jami.image.XpFileMedicalImage;

import java.util.HashSet;
import java.util.Set;

/**
 * <P><B>Title:</B> XpFileImageProvider</P>
 * <P><B>Description:</B> Provide a set of medical image object sourced by disk files.</P>
 */
public class XpFileImageProvider implements XpMedicalImageProvider
{
  /**
   * getImages returns this array itself, so callers share it.
   */
  private XpMedicalImage[] imgs = null;

  /**
   * A HashSet keeps one entry per listener, so registering the same listener twice has no extra
   * effect.
   */
  private Set _listeners = new HashSet();

  /**
   * Create a file image provider containing the sources specified.
   */
  public XpFileImageProvider(String[] sources)
  {
    // One image per source, in the same order; an empty array gives a provider with no images.
    int ns = sources.length;

    imgs = new XpMedicalImage[ns];

    for (int i = 0; i < ns; i++)
    {
      imgs[i] = new XpFileMedicalImage(sources[i]);
    }
  }

  public XpMedicalImage[] getImages()
  {
    return imgs;
  }

  /**
   * Register an image list listener.
   */
  public void addMedicalImageListListener(XpMedicalImageListListener l)
  {
    _listeners.add(l);
  }

  /**
   * Unregister an image list listener.
   */
  public void removeMedicalImageListListener(XpMedicalImageListListener l)
  {
    _listeners.remove(l);
  }

}
