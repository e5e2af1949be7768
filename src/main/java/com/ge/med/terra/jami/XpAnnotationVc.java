/*
 * Paints an XpAnnotationModel as a Swing component and forwards mouse input over individual
 * annotation segments to listeners registered by segment name. setAnnotationModel and the listener
 * registration methods only set dirty flags; paintComponent then loads the model's tags and
 * rebuilds the key-indexed listener tables before drawing. Swing's hit test through contains(x, y)
 * finds the annotation key under the pointer, updates the tooltip text and stores the key in
 * annotationKey. ActiveAnnotationDispatcher reads annotationKey to choose which registered
 * listener gets each mouse event. When the jami.annotation.swingtooltips property is "false", the
 * static AnnotationToolTipManager shows timed popups in place of Swing's tooltips.
 */
package com.ge.med.terra.jami;

import com.ge.med.idc.PaintStatCapable;
import com.ge.med.terra.jami.annotation.XpAnnotationConfig;
import com.ge.med.terra.jami.annotation.XpAnnotationModel;
import com.ge.med.terra.jami.annotation.XpAnnotationPolicy;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 JAMI extension to display an annotation model onscreen.

 @see XpAnnotationModel
 */
public class XpAnnotationVc extends XpVisualComponent implements PaintStatCapable
{

   // Maximum number of active annotation slots.
   public final static int MAX_ACTIVE_ANNOTATIONS = 128;

   //------------------------------------------------------------------------
   // FIELDS
   //------------------------------------------------------------------------

   private XpAnnotationModel     xpa = null;
   /**
    * Kept so that loadAnnotation can apply the colour to a model attached after setForeground was
    * called.
    */
   private java.awt.Color annotationColor = null;
   private boolean annotTooltip = true;
   private ActiveAnnotationDispatcher aad = new ActiveAnnotationDispatcher();
   /**
    * While true, the dispatcher is registered as mouse and motion listener; configActiveAnnotation
    * keeps the registration in step with this flag.
    */
   private boolean aaDispatch = true;
   /**
    * Key of the annotation found under the pointer by the last contains call, or -1 when there was
    * none; the dispatcher reads it. It starts at -999, which every dispatcher bounds check
    * rejects.
    */
   private int annotationKey = -999;
   private long totalPaintTime = 0L;
   private long paintCount = 0L;
   /**
    * Static, so one setting applies to every instance; it is read once when the class loads.
    */
   private static boolean swingTooltips = true;
   /**
    * Set by setAnnotationModel and cleared by paintComponent after loadAnnotation, so tags are
    * loaded once per model at the next paint.
    */
   private boolean loadDirty = true;
   private boolean eventEnable = true;
   /**
    * Registrations are stored by segment name and can only be turned into keys through the model,
    * so the key tables are rebuilt at the next paint while this flag is set.
    */
   private boolean dirtyActive = false;

   private ActiveAnnotationSettings aas = new ActiveAnnotationSettings();
   /**
    * Last point given to contains and its result; a repeated query for the same point returns
    * curr_contains without asking the model again.
    */
   private int curr_x = -1;
   private int curr_y = -1;
   private boolean curr_contains = false;



   static
   {
      String temp_tooltip_str = XpPropertiesManager.getProperty("jami.annotation.swingtooltips", "true");
      swingTooltips = true;

      // The comparison ignores case, so "FALSE" also turns Swing tooltips off; any other value,
      // including a misspelling, leaves them on.
      if(temp_tooltip_str.toLowerCase().equals("false")) 
      {
         swingTooltips = false;
      }

      XpLog.logger().config("JAMI Annotation, using Swing tooltips: " + swingTooltips);
   }


   //------------------------------------------------------------------------
   // CONSTRUCTORS
   //------------------------------------------------------------------------

   /**
    Create a viewer that is not associated with an annotation model.
    */
   public XpAnnotationVc()
   {
      super();

      // Request the focus when the view is pressed.
      addMouseListener(new java.awt.event.MouseListener()
                       {
                          public void mouseClicked(java.awt.event.MouseEvent mouseEvent) {}
                          public void mouseEntered(java.awt.event.MouseEvent mouseEvent) {}
                          public void mouseExited(java.awt.event.MouseEvent mouseEvent) {}
                          public void mouseReleased(java.awt.event.MouseEvent mouseEvent) {}

                          public void mousePressed(java.awt.event.MouseEvent mouseEvent)
                          {
                             ((javax.swing.JComponent) mouseEvent.getSource()).requestFocus();
                          }
                       }
                      );

      // aaDispatch starts true, so a new viewer always has the dispatcher attached.
      configActiveAnnotation();
   }

   //------------------------------------------------------------------------

   /**
    Create an annotation viewer for the given annotation model.
    @param xpa annotation to display
    */
   public XpAnnotationVc(XpAnnotationModel xpa)
   {
      this();
      // Only marks the model dirty; its tags are loaded during the first paint.
      setAnnotationModel(xpa);
   }

   //------------------------------------------------------------------------
   // METHODS
   //------------------------------------------------------------------------
   public final void setEventEnable(boolean enable)
   {
      eventEnable = enable;
   }

   //------------------------------------------------------------------------

   public final boolean isEventEnable()
   {
      return eventEnable;
   }

   //------------------------------------------------------------------------

   public final void setActiveAnnotation(boolean aaDispatch)
   {
      this.aaDispatch = aaDispatch;
      configActiveAnnotation();
   }

   //------------------------------------------------------------------------

   public final boolean isActiveAnnotation()
   {
      return(aaDispatch);
   }

   //------------------------------------------------------------------------

   protected final void configActiveAnnotation()
   {
      if(aaDispatch)
      {
         // Removing before adding means repeated calls never register the dispatcher twice, which
         // would deliver each event to segment listeners twice.
         removeMouseListener(aad);
         removeMouseMotionListener(aad);
         addMouseListener(aad);
         addMouseMotionListener(aad);
      }
      else
      {
         removeMouseListener(aad);
         removeMouseMotionListener(aad);
      }
   }

   //------------------------------------------------------------------------

   /**
    Returns the underlying annotation model.
    @return active annotation model or null if none.
    */
   public final XpAnnotationModel getAnnotationModel()
   {
      return(xpa);
   }

   //------------------------------------------------------------------------

   /**
     Updates the tooltip for the annotation under the given point.
   */
   public final boolean contains(int x, int y)
   {
      // Swing calls contains for hit testing, so the value returned here decides whether this
      // component counts as being under the pointer; with events disabled it never does.
      if(!eventEnable)
      {
         return(false);
      }

      if((curr_x == x) && (curr_y == y)) return curr_contains;

      curr_x = x;
      curr_y = y;
      curr_contains = false;

      // With the custom tooltips, any new pointer position stops both timers and hides the current
      // popup before the new point is tested.
      if(!swingTooltips) AnnotationToolTipManager.newmousePosition(x, y);

      // A local copy keeps the same model for the whole method even if setAnnotationModel replaces
      // the field meanwhile.
      XpAnnotationModel xpa_current = xpa;

      if(xpa_current == null)
      {
         return(false);
      }

      int key = xpa_current.insideAnnotation(x, y);
      // A negative key means no annotation is under the point; annotationKey becomes -1 so the
      // dispatcher forwards nothing.
      if(key < 0)
      {
         annotationKey = -1;
         return(false);
      }

      if(isAnnotationTooltip())
      {
         // Tooltip text is replaced only when the key changes. A tooltip registered for that
         // segment wins over the model's own; keys of 128 or more skip the table and always use
         // the model's text.
         if(annotationKey != key)
         {
            String tip = (key < aas.tooltips.length) ? aas.tooltips[key] : null;
            if(tip == null)
            {
               tip = xpa_current.getTooltip(key);
            }
            setToolTipText(tip);
         }
         annotationKey = key;

         // With Swing tooltips, every annotation claims the point so that Swing's tooltip manager
         // gets events over all of them.
         if(swingTooltips)
         {
            curr_contains = true;
            return(true);
         }

         // On the custom path, only segments with a registered listener claim the point. For any
         // other segment the manager's timer is started to show the popup, because Swing treats
         // the component as absent there.
         boolean contain = aas.isActiveAnnotation(annotationKey);

         if((!contain) && (annotationKey != -1))
         {
            AnnotationToolTipManager.start(this, annotationKey, getToolTipText(), x, y);
         }

         curr_contains = contain;
         return(contain);
      }
      
      // With tooltips off, the key is cleared as well, so segment listeners receive no events
      // while annotation tooltips are disabled.
      annotationKey = -1;

      return(false);
   }

   //------------------------------------------------------------------------

   private final void loadAnnotation()
   {
      XpAnnotationModel xpa_current = xpa;
      if(xpa_current != null)
      {
         xpa_current.loadDicomTags();
         if(annotationColor != null)
         {
            // Applies a colour set on the viewer before this model was attached.
            xpa_current.setForeground(annotationColor);
         }
      }
   }

   //------------------------------------------------------------------------

   public final void setAnnotationModel(XpAnnotationModel xpa)
   {
      this.xpa = xpa;
      loadDirty = true;
   }

   //------------------------------------------------------------------------

   public static void setAnnotationPolicy(XpAnnotationPolicy xp)
   {
      XpAnnotationModel.setAnnotationPolicy(xp);
   }

   //------------------------------------------------------------------------

   public void setForeground(java.awt.Color fg)
   {
      super.setForeground(fg);
      annotationColor = fg;
      XpAnnotationModel xpa_current = xpa;
      if(xpa_current != null)
      {
         xpa_current.setForeground(fg);
      }
   }

   //------------------------------------------------------------------------

   public void setMargin(int margin)
   {
      // Without a model the margin is dropped; it is not stored, so a model set later does not
      // receive it.
      XpAnnotationModel xpa_current = xpa;
      if(xpa_current != null)
      {
         xpa_current.setMargin(margin);
      }
   }

   //------------------------------------------------------------------------

   public final long getPaintCount()
   {
      // Together with getTotalPaintTime this gives the mean paint time; for example, 500 ms over
      // 50 paints is 10 ms each.
      return(paintCount);
   }

   //------------------------------------------------------------------------

   public final long getTotalPaintTime()
   {
      return(totalPaintTime);
   }

   //------------------------------------------------------------------------

   public void paintComponent(java.awt.Graphics g)
   {
      // Measured in whole milliseconds, so fast paints may add 0; paints without a model are still
      // counted.
      long startTime = System.currentTimeMillis();

      XpAnnotationModel xpa_current = xpa;
      if(xpa_current != null)
      {
         // The tables are rebuilt here because reload resolves segment names to keys through the
         // current model, which is known to be non-null only inside this branch.
         if(dirtyActive)
         {
            aas.reload();
            dirtyActive = false;
         }

         if(loadDirty)
         {
            loadAnnotation();
            loadDirty = false;
         }

         XpAnnotationConfig config = xpa_current.getAnnotationConfig();

         if(config != null)
         {
            // The parent is cast to JComponent, so a config present while the parent is another
            // container type throws ClassCastException.
            config.configAnnotation(this, (javax.swing.JComponent) getParent());
         }

         java.awt.Rectangle bounds = getBounds();

         // The model receives the actItems array itself, which reload refills in place, so it sees
         // which keys have listeners.
         xpa_current.setProperty("ACTIVE_ANNOT_MAP", aas.actItems);
         xpa_current.drawAnnotation(g, bounds);
      }

      long endTime = System.currentTimeMillis() - startTime;

      totalPaintTime += endTime;
      paintCount++;
   }

   //------------------------------------------------------------------------

   public boolean isAnnotationTooltip()
   {
      return(annotTooltip);
   }

   //------------------------------------------------------------------------

   public void setAnnotationTooltip(boolean useTooltips)
   {
      annotTooltip = useTooltips;
      if(!useTooltips)
      {
         // Turning tooltips back on does not restore text; the next contains call that finds a
         // different key sets it again.
         setToolTipText("");
      }
   }

   //------------------------------------------------------------------------

    /**
      Return all of the annotation segment names in the associated model.

      @return the segment names or null if there is no model.
    */
    public String[] getAnnotationSegments() {
         String[] ret = null;
         if (xpa != null) ret = xpa.getAnnotationSegments();
         return ret;
    }

   //------------------------------------------------------------------------

   /**
    Registers a mouse listener and an optional tooltip for an active region of the annotation.
    If the MouseInputListener is null, the active annotation is disabled.
    If the tooltip is null, the tooltip of the annotation model is used.
    */
   public void setActiveAnnotationListener(String segment, javax.swing.event.MouseInputListener activeListener, String tooltip)
   {

      if(segment != null)
      {
         // A null segment is ignored. A null listener is still stored; reload then marks that key
         // inactive but keeps its tooltip.
         aas.put(segment, activeListener, tooltip);
         dirtyActive = true;
      }
      return;
   }

   //------------------------------------------------------------------------
   /**
    Registers a mouse listener for an active region of the annotation, without a tooltip.
    */
   public void setActiveAnnotationListener(String segment, javax.swing.event.MouseInputListener activeListener)
   {

      setActiveAnnotationListener(segment, activeListener, null);

      return;
   }

   //------------------------------------------------------------------------

   public void clearActiveAnnotationListener(String segment)
   {
      // The change is seen by the dispatcher only after the next paint rebuilds the tables.
      aas.remove(segment);
      dirtyActive = true;
      return;
   }

   //------------------------------------------------------------------------

   public void clearActiveAnnotationListeners()
   {
      aas.clear();
      dirtyActive = true;
      return;
   }

   //------------------------------------------------------------------------

   private static class AnnotationToolTipManager
   {
      /**
       * All state is static, so at most one custom popup exists across all viewers and activeAVC
       * is the last viewer that called start. Both delays are read from the shared ToolTipManager
       * when the class loads; start re-reads the initial delay on each call, but the dismiss delay
       * is not read again.
       */
      private static int INITIAL_DELAY = javax.swing.ToolTipManager.sharedInstance().getInitialDelay();
      private static int DISMISS_DELAY = javax.swing.ToolTipManager.sharedInstance().getDismissDelay();
      private static javax.swing.Popup tipWindow = null;
      private static javax.swing.JToolTip tip = null;
      private static XpAnnotationVc activeAVC = null;
      private static final int VIEWPAD = 1;
      private static javax.swing.Timer timer = new javax.swing.Timer(INITIAL_DELAY, new TTDrawer());
      private static javax.swing.Timer timererase = new javax.swing.Timer(DISMISS_DELAY, new TTEraser());
      private static boolean showtooltip = false;
      private static int text_x = 0;
      private static int text_y = 0;
      private static String text = "";
      private static int key = -1;
      private static int drawnKey = -1;

      static
      {
         // Both timers fire once per start: one opens the popup after the initial delay, the other
         // closes it after the dismiss delay.
         timer.setRepeats(false);
         timererase.setRepeats(false);
      }


      public static void newmousePosition(int x, int y)
      {
         stop();
         eraseit();
      }

      //-----------------------------------------------------------------------

      public static void start(XpAnnotationVc cmp, int kid, String txt, int x, int y)
      {
         activeAVC = cmp;
         text = txt;
         text_x = x;
         text_y = y;

         // Pick up the current shared initial delay.
         int time = javax.swing.ToolTipManager.sharedInstance().getInitialDelay();
         timer.setInitialDelay(time);
         timer.setDelay(time);

         key = kid;
         // With null or empty text the timer is not started, so nothing is shown.
         if((text != null) && (text.length() > 0))
         {
            timer.start();
         }
      }

      //-----------------------------------------------------------------------

      public static void eraseit()
      {
         if(tipWindow != null)
         {
            tipWindow.hide();
         }
         tipWindow = null;
      }

      //-----------------------------------------------------------------------

      public static void showit()
      {
         if(tipWindow != null)
         {
            tipWindow.hide();
         }

         javax.swing.JComponent cmp = activeAVC;
         if(cmp == null)
         {
            return;
         }
         // The popup is not reopened for the key stored in drawnKey, which holds the last key
         // shown. Any previous popup has already been hidden above.
         if(key == drawnKey)
         {
            return;
         }

         java.awt.Point pt = cmp.getLocationOnScreen();

         // The pointer position is relative to the component, so the component's screen origin is
         // added. The popup is then raised by its own height plus VIEWPAD. Example: origin
         // (100,200), pointer (30,40), tip height 20 gives (130, 240-21 = 219).
         int place_x = pt.x + text_x;
         int place_y = pt.y + text_y;

         tip = cmp.createToolTip();
         tip.setTipText(text);
         java.awt.Dimension sz = tip.getPreferredSize();

         place_y -= sz.height + VIEWPAD;
         tipWindow = javax.swing.PopupFactory.getSharedInstance().getPopup(cmp, tip, place_x, place_y);
         tipWindow.show();

         drawnKey = key;
         timererase.start();
      }

      //-----------------------------------------------------------------------

      public static void stop()
      {
         timer.stop();
         timererase.stop();
         showtooltip = false;
      }

      //-----------------------------------------------------------------------

      private static class TTDrawer implements java.awt.event.ActionListener
      {
         public void actionPerformed(java.awt.event.ActionEvent evt)
         {
            showtooltip = true;
            showit();
         }
      }

      //-----------------------------------------------------------------------

      private static class TTEraser implements java.awt.event.ActionListener
      {
         public void actionPerformed(java.awt.event.ActionEvent evt)
         {
            showtooltip = false;
            eraseit();
         }
      }

   }

   //------------------------------------------------------------------------

   private class ActiveAnnotationDispatcher implements javax.swing.event.MouseInputListener
   {
      /**
       * mouseAAKey holds the key present at press time, so drag and release go to the listener
       * that got the press even if the pointer leaves that segment. motionAAKey holds the segment
       * last reported as entered.
       */
      private int mouseAAKey = -1, motionAAKey = -1;

      public final void mouseClicked(java.awt.event.MouseEvent evt)
      {
         // annotationKey may be -1, -999 or beyond the table, so every lookup is bounds-checked
         // before indexing.
         if((annotationKey >= 0) && (annotationKey < aas.activeAnno.length))
         {
            javax.swing.event.MouseInputListener mil = aas.activeAnno[annotationKey];
            if(mil != null) mil.mouseClicked(evt);
         }
      }

      public final void mousePressed(java.awt.event.MouseEvent evt)
      {
         mouseAAKey = annotationKey;
         if((mouseAAKey >= 0) && (mouseAAKey < aas.activeAnno.length))
         {
            javax.swing.event.MouseInputListener mil = aas.activeAnno[mouseAAKey];
            if(mil != null) mil.mousePressed(evt);
         }
      }

      public final void mouseReleased(java.awt.event.MouseEvent evt)
      {
         if((mouseAAKey >= 0) && (mouseAAKey < aas.activeAnno.length))
         {
            javax.swing.event.MouseInputListener mil = aas.activeAnno[mouseAAKey];
            if(mil != null) mil.mouseReleased(evt);
         }
         // Cleared so that later drags without a press reach no listener.
         mouseAAKey = -1;
      }

      public final void mouseEntered(java.awt.event.MouseEvent evt)
      {
         motionAAKey = annotationKey;
         if((motionAAKey >= 0) && (motionAAKey < aas.activeAnno.length))
         {
            javax.swing.event.MouseInputListener mil = aas.activeAnno[motionAAKey];
            if(mil != null) mil.mouseEntered(evt);
         }
      }

      public final void mouseExited(java.awt.event.MouseEvent evt)
      {
         if((motionAAKey >= 0) && (motionAAKey < aas.activeAnno.length))
         {
            javax.swing.event.MouseInputListener mil = aas.activeAnno[motionAAKey];
            if(mil != null) mil.mouseExited(evt);
         }
         motionAAKey = -1;
      }

      public final void mouseDragged(java.awt.event.MouseEvent evt)
      {
         if((mouseAAKey >= 0) && (mouseAAKey < aas.activeAnno.length))
         {
            javax.swing.event.MouseInputListener mil = aas.activeAnno[mouseAAKey];
            if(mil != null) mil.mouseDragged(evt);
         }
      }

      public final void mouseMoved(java.awt.event.MouseEvent evt)
      {
         // Moving between segments raises the matching exit and enter calls. Example: motionAAKey
         // 3 and annotationKey 5 send mouseExited to listener 3 and mouseEntered to listener 5,
         // then mouseMoved to listener 5.
         if(motionAAKey != annotationKey)
         {
            if((motionAAKey >= 0) && (motionAAKey < aas.activeAnno.length))
            {
               javax.swing.event.MouseInputListener mil = aas.activeAnno[motionAAKey];
               if(mil != null) mil.mouseExited(evt);
            }
            motionAAKey = annotationKey;

            if((motionAAKey >= 0) && (motionAAKey < aas.activeAnno.length))
            {
               javax.swing.event.MouseInputListener mil = aas.activeAnno[motionAAKey];
               if(mil != null) mil.mouseEntered(evt);
            }
         }

         if((motionAAKey >= 0) && (mouseAAKey < aas.activeAnno.length))
         {
            javax.swing.event.MouseInputListener mil = aas.activeAnno[motionAAKey];
            if(mil != null) mil.mouseMoved(evt);
         }
      }
   }

   
   //------------------------------------------------------------------------
   
   private class ActiveAnnotationSettings
   {
      /**
       * Indexed by annotation key; keys of MAX_ACTIVE_ANNOTATIONS or more cannot hold a listener,
       * tooltip or active flag.
       */
      public boolean actItems[] = new boolean[XpAnnotationVc.MAX_ACTIVE_ANNOTATIONS];
      public String tooltips[] = new String[XpAnnotationVc.MAX_ACTIVE_ANNOTATIONS];
      public javax.swing.event.MouseInputListener activeAnno[] = new javax.swing.event.MouseInputListener[XpAnnotationVc.MAX_ACTIVE_ANNOTATIONS];
      /**
       * Maps a segment name to a two-element array of listener and tooltip; putting a segment
       * again replaces its entry.
       */
      private Map aaListeners = new HashMap();
      
      public void put(String segment, javax.swing.event.MouseInputListener listen, String tip)
      {
         Object vals[] = new Object[2];  vals[0]=listen;   vals[1]=tip;
         aaListeners.put(segment, vals);
      }
      
      //------------------------------------------------------------------------  
      
      public void reload()
      {
         // Every slot is cleared first, so segments removed from the map lose their listener, flag
         // and tooltip.
         for (int i=0;i<activeAnno.length;i++)
         {
            activeAnno[i] = null;
            actItems[i] = false;
            tooltips[i] = null;
         }
         
         Set aaSet = aaListeners.entrySet();
         Iterator it = aaSet.iterator();
         while (it.hasNext())
         {
            Map.Entry me = (Map.Entry) it.next();
            String segment = (String) me.getKey();
            Object vals[] = (Object[])me.getValue();
            
            javax.swing.event.MouseInputListener listen = (javax.swing.event.MouseInputListener)vals[0];
            String tip = (String) vals[1];
            // Segments the model does not resolve to a key in range are skipped, so their
            // registration has no effect until a model maps them.
            int key = xpa.getAnnotationKey(segment);
            if((key >= 0) && (key < activeAnno.length))
            {
               activeAnno[key] = listen;
               actItems[key] =  (listen != null);
               tooltips[key] = tip;
            }
         }
         
      }
      //------------------------------------------------------------------------  
      
      public final boolean isActiveAnnotation(int key) {
         return ((key >= 0) && (key < actItems.length)) ? actItems[key] : false;
      }         
      
      //------------------------------------------------------------------------  
      
      public void remove(String segment)
      {
         // Only the map changes; the key tables keep the old listener until reload runs.
         aaListeners.remove(segment);
      }
      
      //------------------------------------------------------------------------  
      
      public void clear()
      {
         aaListeners.clear();
      }
   }
}
