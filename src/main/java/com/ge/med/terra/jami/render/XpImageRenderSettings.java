/*
 * Collects render settings that apply to lists of frames, one list per kind: ROIs, user
 * annotations, window width/level, zoom, pan, inverse video and color overlay. Each add method
 * checks that every array is non-null and the same length as frames, then stores the arrays by
 * reference as one setting entry. Input that fails the check is dropped without an error. A list
 * is created on its first add or get, while the count methods report 0 for a list that was never
 * created, without creating it.
 */
package com.ge.med.terra.jami.render;

import com.ge.med.terra.jami.RoiActor;
import com.ge.med.terra.jami.XpUserAnnotationModel;

import java.util.ArrayList;
import java.util.List;

// render settings
public class XpImageRenderSettings
{

   /**
    * Initial capacity of each list when it is first created.
    */
   private static final int   LIST_SIZE = 4;

   // List of ROIs
   private List               roiList         = null;                   // List of RoiSetting
   /**
    * Like roiList, each of these lists stays null until its first add or get.
    */
   private List               annoList        = null;                   // List of UserAnnoSetting
   private List               wwwlList        = null;
   private List               zoomList        = null;
   private List               panList         = null;
   private List               ivList          = null;
   private List               cOverlayList    = null;
   
   
   /////////////////////////////////////
   //
   // Main methods
   //
   /////////////////////////////////////
   public final void addRoiSetting( int[] frames, RoiActor[] rois )
   {
      // Example: frames of length 3 with rois of length 2 fail the check, so nothing is added.
      boolean doit = ((frames != null) && (rois != null) && (frames.length == rois.length));
      if( doit )
      {
         RoiSetting setting = new RoiSetting();
         // The caller's arrays are kept as they are, so later changes to them are seen through the
         // stored setting.
         setting.frames = frames;
         setting.rois = rois;
         rois().add( setting );
      }
   }
   public final void addUserAnnoSetting( int[] frames, XpUserAnnotationModel[] uams )
   {
      boolean doit = ((frames != null) && (uams != null) && (frames.length == uams.length));
      if( doit )
      {
         UserAnnoSetting setting = new UserAnnoSetting();
         setting.frames = frames;
         setting.uams = uams;
         userAnnos().add( setting );
      }
   }
   public final void addWWWLSetting( int[] frames, double[] ww, double[] wl )
   {
      // Both parallel arrays must match the frames length; index i of ww and wl belongs to
      // frames[i].
      boolean doit = ((frames != null) && (ww != null) && (wl != null) 
                    && (frames.length == ww.length) && (frames.length == wl.length)
                    );
      if( doit )
      {
         WWWLSetting setting = new WWWLSetting();
         setting.frames = frames;
         setting.ww = ww;
         setting.wl = wl;
         wwwl().add( setting );
      }
   }
   public final void addZoomSetting( int[] frames, double[] zoom )
   {
      // Requires one zoom value per frame.
      boolean doit = ((frames != null) && (zoom != null) && (frames.length == zoom.length));
      if( doit )
      {
         ZoomSetting setting = new ZoomSetting();
         setting.frames = frames;
         setting.zoom = zoom;
         zooms().add( setting );
      }
   }
   public final void addPanSetting( int[] frames, double[] panX, double[] panY )
   {
      // Requires one panX and one panY value per frame.
      boolean doit = ((frames != null) && (panX != null) && (panY != null) 
                       && (frames.length == panX.length) && (frames.length == panY.length)
                       );
      if( doit )
      {
         PanSetting setting = new PanSetting();
         setting.frames = frames;
         setting.panX   = panX;
         setting.panY   = panY;
         pans().add( setting );
      }
   }   
   public final void addInverseVideoSetting( int[] frames, boolean[] iv )
   {
      // Requires one inverse-video flag per frame.
      boolean doit = ((frames != null) && (iv != null) && (frames.length == iv.length));
      if( doit )
      {
         IVSetting setting = new IVSetting();
         setting.frames = frames;
         setting.iv = iv;
         iv().add( setting );
      }
   }   
   public final void addColorOverlaySetting( int[] frames, XpColorOverlay[] coverlay )
   {
      // Requires one overlay entry per frame; the entries themselves may be null.
      boolean doit = ((frames != null) && (coverlay != null) && (frames.length == coverlay.length));
      if( doit )
      {
         COverlaySetting setting = new COverlaySetting();
         setting.frames   = frames;
         setting.coverlay = coverlay;
         cOverlay().add( setting );
      }
   }

   
   /////////////////////////////////////
   //
   // Lookup methods
   //
   /////////////////////////////////////
   public final int getNumRoiSettings()
   {
      // Checks for null directly so that counting never creates the list.
      return roiList == null ? 0 : roiList.size();
   }

   public final int getNumUserAnnoSettings()
   {
      return annoList == null ? 0 : annoList.size();
   }

   public final int getNumWWWLSettings()
   {
      return wwwlList == null ? 0 : wwwlList.size();
   }
   
   public final int getNumZoomSettings() 
   {
      return zoomList == null ? 0 : zoomList.size();
   }

   public final int getNumPanSettings() 
   {
      return panList == null ? 0 : panList.size();
   }
   
   public final int getNumIVSettings() 
   {
      return ivList == null ? 0 : ivList.size();
   }

   public final int getNumOverlaySettings() 
   {
      return cOverlayList == null ? 0 : cOverlayList.size();
   }
   
   public final RoiSetting getRoiSetting( int ii )
   {
      // Going through rois() means an index into a never-filled list throws
      // IndexOutOfBoundsException rather than NullPointerException.
      return (RoiSetting) rois().get( ii );
   }

   public final UserAnnoSetting getUserAnnoSetting( int ii )
   {
      return (UserAnnoSetting) userAnnos().get( ii );
   }

   public final WWWLSetting getWWWLSetting( int ii )
   {
      return (WWWLSetting) wwwl().get( ii );
   }

   public final ZoomSetting getZoomSetting( int ii )
   {
      return (ZoomSetting) zooms().get( ii );
   }

   public final PanSetting getPanSetting( int ii )
   {
      return (PanSetting) pans().get( ii );
   }
   
   public final IVSetting getIVSetting( int ii )
   {
      return (IVSetting) iv().get( ii );
   }

   public final COverlaySetting getCOverlaySetting( int ii )
   {
      return (COverlaySetting) cOverlay().get( ii );
   }
   
   /////////////////////////////////////
   //
   // Internal methods
   //
   /////////////////////////////////////

   private List rois()
   {
      // Lazy creation: the list is built only when first needed.
      if( roiList == null )
         roiList = new ArrayList( LIST_SIZE );
      return roiList;
   }

   private List userAnnos()
   {
      if( annoList == null )
         annoList = new ArrayList( LIST_SIZE );
      return annoList;
   }

   private List wwwl()
   {
      if( wwwlList == null )
         wwwlList = new ArrayList( LIST_SIZE );
      return wwwlList;
   }

   private List zooms()
   {
      if( zoomList == null )
         zoomList = new ArrayList( LIST_SIZE );
      return zoomList;
   }

   private List pans()
   {
      if( panList == null )
         panList = new ArrayList( LIST_SIZE );
      return panList;
   }

   private List iv()
   {
      if( ivList == null )
         ivList = new ArrayList( LIST_SIZE );
      return ivList;
   }

   private List cOverlay()
   {
      if( cOverlayList == null )
         cOverlayList = new ArrayList( LIST_SIZE );
      return cOverlayList;
   }
   /////////////////////////////////////
   //
   // Static helper class
   //
   /////////////////////////////////////

   public static class Frames
   {
      /**
       * Each subclass keeps its arrays parallel to this one, so entry i of them applies to
       * frames[i].
       */
      public int[] frames = null;
   };

   public static final class RoiSetting extends Frames
   {
      public RoiActor[] rois = null;
   };

   public static final class UserAnnoSetting extends Frames
   {
      public XpUserAnnotationModel[] uams = null;
   };

   public static final class WWWLSetting extends Frames
   {
      /**
       * Window width for each frame, paired with wl by index.
       */
      public double[] ww = null;
      public double[] wl = null;
   };

   public static final class ZoomSetting extends Frames
   {
      public double[] zoom = null;
   };

   public static final class PanSetting extends Frames
   {
      /**
       * panX and panY hold the horizontal and vertical pan for the matching frame.
       */
      public double[] panX = null;
      public double[] panY = null;
   }

   public static class IVSetting extends Frames
   {
      public boolean[] iv = null;
   };

   public static class COverlaySetting extends Frames
   {
      public XpColorOverlay[] coverlay = null;
   };

}
