/*
 * Adapts a style-driven annotation engine (ApStyle) to the JAMI annotation model. The constructor
 * wires a DICOM value accessor and a text drawer into the style, resets it, turns every group on,
 * and indexes the style's segments and group tree. loadDicomTags must run before drawAnnotation,
 * which otherwise returns without drawing. Painting sets the font and bounds on the drawer and
 * then asks the style to paint; the style calls back into AnnotationDrawer.draw for each text
 * piece. The drawer batches pieces on one quadrant line into LineDrawBuffer, which measures,
 * places and draws them and records their boxes, so insideAnnotation and getTooltip can map a
 * screen point to a key and its text. Parsed group trees and config class names live in static
 * maps keyed by style class and are shared by all instances.
 */
package com.ge.med.terra.jami.annotation;

import com.ge.med.StdAnno.ApAppearance;
import com.ge.med.StdAnno.ApDicomAccessor;
import com.ge.med.StdAnno.ApDicomElement;
import com.ge.med.StdAnno.ApGroup;
import com.ge.med.StdAnno.ApLocation;
import com.ge.med.StdAnno.ApSeg;
import com.ge.med.StdAnno.ApStyle;
import com.ge.med.StdAnno.ApTextDrawer;
import com.ge.med.StdAnno.CTApStyle;
import com.ge.med.StdAnno.MRApStyle;
import com.ge.med.StdAnno.PETApStyle;
import com.ge.med.StdAnno.SCApStyle;
import com.ge.med.terra.jami.XpDicomElement;
import com.ge.med.terra.jami.XpDicomObject;
import com.ge.med.terra.jami.XpLog;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.Rectangle2D;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * APD annotation implementation class.
 */
public class XpApdAnnotation extends XpAnnotationModel {
   private static final int MAX_LINES = 64;
   private static final int LINE_OFFSET = MAX_LINES >> 1;
   /**
    * Maps an ApStyle class to its parsed APDAnnotationGroups, so each style class has its group
    * tree parsed once and every instance of that class shares the result.
    */
   private static Map groupMap = new HashMap();

   static {
      XpLog.logger().fine("JAMI APD: Configured with 10 languages.");
   }

   private ApStyle _apStyle = null;
   private ApDicomAccessor _accesor = null;
   private AnnotationDrawer _ad = null;
   /**
    * Index passed to the style when fetching tooltip text; setLanguage limits it to 0-9.
    */
   private int language = 3;

   /**
    * insideAnnotation reports hits only when both flags are true. drawAnnotation keeps apdEnabled
    * current, setting it false when the last view was 100 pixels or smaller in either dimension.
    */
   private boolean doToolTip = true;
   private boolean apdEnabled = true;

   // debugging controls
   private boolean debug = false;

   private APDAnnotationGroups groups = null;
   /**
    * Both arrays are indexed by annotation key: segnames holds the segment name and segnumber
    * holds its group number, with -1 marking an unused slot. Keys must lie in 0..127, or
    * buildSegments throws ArrayIndexOutOfBoundsException.
    */
   private String[] segnames = new String[128];
   private int[] segnumber = new int[128];
   /**
    * Flat list of segment names in quadrant/line/segment order, built on the first call to
    * getAnnotationSegments.
    */
   private ArrayList segments = null;

   /**
    * Construction.
    */
   public XpApdAnnotation(XpDicomObject dcmObj, ApStyle apStyle) {
      super(dcmObj);
      _apStyle = apStyle;
      _accesor = new StdDicomAccesor();
      // The accessor is installed before reset and painting, so every tag value the style reads
      // comes from this annotation's DICOM object.
      _apStyle.setValueAccessor(_accesor);
      _ad = createAnnotationDrawer();
      _apStyle.setTextDrawer(_ad);

      // The reset runs after the drawer is attached. Priority 0 is a starting value;
      // setGraphicBounds replaces it on each paint with the policy's priority for the view size.
      _apStyle.reset();
      _apStyle.setAllGroupsOn();
      _apStyle.setCurrentPriority(0);

      Class styleClass = _apStyle.getClass();

      // The lookup uses the exact style class, so a subclass that was never registered gets a null
      // config.
      setAnnotationConfig(getAnnotationConfig(styleClass));

      // variables used to support new JAMI Annotation API
      groups = (APDAnnotationGroups) groupMap.get(styleClass);
      // The first instance of a style class parses and caches the group tree; later instances
      // reuse the cached object.
      if (groups == null) {
         groups = new APDAnnotationGroups();

         parseGroups(_apStyle, groups);
         groupMap.put(styleClass, groups);
      }

      // build annotation segement list
      buildSegments();
   }

   /**
    * Resolve Ap constants with JAMI constants.
    */
   private static int apd2jamiSize(int apdSize) {
      // Sizes 0, 2 and 3 map to themselves, and every other value, including 1, becomes 1. For
      // example, 5 maps to 1.
      int size = 1;

      switch (apdSize) {
         case 2:
            size = 2;

            break;

         case 3:
            size = 3;

            break;

         case 0:
            size = 0;

            break;
      }

      return size;
   }

   /**
    * Resolve Ap constants with JAMI constants.
    */
   private static int apd2jamiStyle(int apdStyle) {
      // Only style 1 is kept; every other value becomes 0 (normal).
      int style = 0;

      switch (apdStyle) {
         case 1:
            style = 1;

            break;

         default:

            // normal.
            break;
      }

      return style;
   }

   /**
    * AnnotationDrawer.
    */
   protected AnnotationDrawer createAnnotationDrawer() {
      // Subclasses can override this to supply another drawer; the constructor calls it before the
      // style is reset.
      return new AnnotationDrawer(this);
   }

   /**
    * Dianostics.
    */
   public void setTestRendering(boolean test) {
      // The new drawer starts with an empty tooltip list and no active map, so a map set earlier
      // through ACTIVE_ANNOT_MAP no longer applies. The style is reset after the drawer is
      // attached.
      if (test) {
         _ad = new DebugAnnotationDrawer(this);
      } else {
         _ad = new AnnotationDrawer(this);
      }

      _apStyle.setTextDrawer(_ad);
      _apStyle.reset();
   }

   // Annotation Model methods

   /**
    * getAnnotationKey
    */
   public int getAnnotationKey(String annotationName) {
      // Scans the key slots in order and returns the first key whose name equals annotationName,
      // or -1 if none matches. Unused slots hold null and are skipped.
      int annotationKey = -1;

      for (int i = 0; i < segnames.length; i++) {
         String segment = segnames[i];
         if (segment != null && segment.equals(annotationName)) {
            annotationKey = i;

            break;
         }
      }

      return annotationKey;
   }

   /**
    * getAnnotationSegmentItems
    */
   public String[] getAnnotationSegmentItems(int segmentNumber) {
      // Collects, in key order, the names of every slot whose group number equals segmentNumber.
      // Passing -1 yields an empty array, because unused slots fail the first test.
      ArrayList alist = new ArrayList();

      for (int i = 0; i < segnumber.length; i++) {
         if (segnumber[i] != -1 && segnumber[i] == segmentNumber) {
            alist.add(segnames[i]);
         }
      }
      String[] sArray = new String[alist.size()];
      // toArray returns Object[], so the elements are copied into a String[] sized to the list.
      System.arraycopy(alist.toArray(), 0, sArray, 0, alist.size());

      return sArray;
   }

   /**
    * getSegmentName
    */
   public String getSegmentName(int index) {
      // Returns null for a key the style never assigned. An index outside 0..127 throws.
      return segnames[index];
   }

   /**
    * updatePriority
    */
   private void updatePriority(int priority) {
      // The style's setter is called only when the priority actually changes.
      if (_apStyle.getCurrentPriority() != priority) {
         _apStyle.setCurrentPriority(priority);
      }
   }

   /**
    * Build a segment list to support methods "getAnnotationKey",
    * "getAnnotationSegmentItems", and "getSegmentName".
    */
   protected void buildSegments() {

      // set segnumber array to all -1, -1 segment number
      // means the segname is invalid
      for (int i = 0; i < 128; i++) {
         // Every slot is cleared first, so keys from a previous build that the style no longer
         // uses read as unused.
         segnumber[i] = -1;
      }

      // populate segment list
      int numQuads = _apStyle.getNumQuads();
      // Walks quadrants, then lines from start to last inclusive, then the segments on each line.
      // If two segments share a key, the later one's name and group number win.
      for (int nq = 0; nq < numQuads; nq++) {
         int firstLine = _apStyle.getStartLine(nq);
         int lastLine = _apStyle.getLastLine(nq);

         for (int nl = firstLine; nl <= lastLine; nl++) {
            int numsegs = _apStyle.getNumSegments(nq, nl);

            for (int ns = 0; ns < numsegs; ns++) {
               ApSeg seg = _apStyle.getSegAt(nq, nl, ns);

               if (seg != null) {
                  segnames[seg.annotationKey] = seg.name;
                  segnumber[seg.annotationKey] = seg.groupNumber;
               }
            }
         }
      }
   }

   /**
    * get the APD annotation segment list
    */
   public String[] getAnnotationSegments() {
      // The list is built once and cached, so later changes to the style's layout are not
      // reflected. Null segments are stored as "" so positions still match the layout order.
      if (segments == null) {
         segments = new ArrayList();
         int numQuads = _apStyle.getNumQuads();

         for (int nq = 0; nq < numQuads; nq++) {
            int firstLine = _apStyle.getStartLine(nq);
            int lastLine = _apStyle.getLastLine(nq);

            for (int nl = firstLine; nl <= lastLine; nl++) {
               int numsegs = _apStyle.getNumSegments(nq, nl);
               for (int ns = 0; ns < numsegs; ns++) {
                  ApSeg seg = _apStyle.getSegAt(nq, nl, ns);
                  if (seg == null) // validate seg
                     segments.add("");
                  else
                     segments.add(seg.name);
               }
            }
         }
      }
      // Each call returns a new array copied from the cached list.
      String[] sArray = new String[segments.size()];
      for (int i = 0; i < sArray.length; i++) {
         sArray[i] = (String) segments.get(i);
      }

      return sArray;
   }

   /**
    * parseGroups from APD API
    *
    * @param as
    * @param apdAnnotationgroups
    */
   private static void parseGroups(ApStyle as,
         APDAnnotationGroups apdAnnotationgroups) {
      // Visits every top-level group through the style's first/next pair and hands each one to
      // parseChildren, which fills containers, leaves and leaf numbers.
      for (ApGroup apgroup = as.getFirstGroup(); apgroup != null;
            apgroup = as.getNextGroup()) {
         parseChildren(apgroup, apdAnnotationgroups);
      }
   }

   /**
    * returns the APD style of this annotation
    *
    * @return ApStyle
    */
   public final ApStyle getApStyle() {
      return _apStyle;
   }

   /**
    * parseChildren
    *
    * @param apgroup
    * @param apdAnnotationgroups
    */
   private static void parseChildren(ApGroup apgroup,
         APDAnnotationGroups apdAnnotationgroups) {
      // A group with children is recorded once as a container, and the method recurses into each
      // child. A childless group is recorded once as a leaf, and its group number is stored under
      // its name. The contains checks keep a group reached twice from being listed twice.
      ApGroup apgroup1 = apgroup.getFirstChildGroup();

      if (apgroup1 != null) {
         if (!apdAnnotationgroups.groupContainers.contains(apgroup)) {
            apdAnnotationgroups.groupContainers.add(apgroup);
         }
         for (; apgroup1 != null; apgroup1 = apgroup.getNextChildGroup())
            parseChildren(apgroup1, apdAnnotationgroups);
      } else {

         if (!apdAnnotationgroups.groupLeaves.contains(apgroup)) {
            apdAnnotationgroups.groupLeaves.add(apgroup);
            apdAnnotationgroups.groupNumberMap.put(apgroup.getGroupName(),
                  new Integer(apgroup.getGroupNumber()));
         }
      }
   }

   /**
    * getChildGroups
    *
    * @param apgroup
    * @param list
    */
   private static void getChildGroups(ApGroup apgroup, List list) {
      // Depth-first, pre-order collection of every descendant name below apgroup; the group itself
      // is not included. A child with a null name is left out, but its own children are still
      // visited.
      for (ApGroup apgroup1 = apgroup.getFirstChildGroup(); apgroup1 != null;
            apgroup1 = apgroup.getNextChildGroup()) {
         String name = apgroup1.getGroupName();
         if (name != null) {
            list.add(name);
         }
         getChildGroups(apgroup1, list);
      }
   }

   /**
    * getAnnotationGroups
    */
   public String[] getAnnotationGroups() {
      // Returns null rather than an empty array when no container groups exist.
      int size = groups.groupContainers.size();
      String[] sArray = null;
      if (size > 0) {
         sArray = new String[size];
         for (int i = 0; i < size; i++) {

            // Get an array of all the group names.
            sArray[i] = ((ApGroup) groups.groupContainers.get(i)).getGroupName();
         }
      }

      return sArray;
   }

   /**
    * getAnnotationItems
    */
   public String[] getAnnotationItems() {
      // Returns null when there are no leaf groups. Entries appear in the order parseChildren
      // first met each leaf.
      int size = groups.groupLeaves.size();
      String[] sArray = null;
      if (size > 0) {
         sArray = new String[size];
         for (int i = 0; i < size; i++) {
            sArray[i] = ((ApGroup) groups.groupLeaves.get(i)).getGroupName();
         }
      }

      return sArray;
   }

   /**
    * setAnnotationGroup Turns all APD Annotation Groups off, then sets the
    * state of the named group.
    */
   public void setAnnotationGroup(String groupName, boolean state) {
      // The choice is exclusive: every group is switched off first. An unknown name therefore
      // leaves all groups off; for example, setAnnotationGroup("x", true) with no group "x" hides
      // everything.
      _apStyle.setAllGroupsOff();

      ApGroup g = _apStyle.getGroup(groupName);

      if (g != null) {
         g.setGroupState(state);
      }
   }

   /**
    * getAnnotationItems
    */
   public String[] getAnnotationItems(String groupName) {
      String[] sArray = null;
      // A cached list is used if one exists for the name. Otherwise the named group's descendants
      // are walked on every call and not stored. The method returns null when there are no items.
      List list = (List) groups.groupMap.get(groupName);

      if (list == null) {
         ApGroup apgroup = _apStyle.getGroup(groupName);
         list = new ArrayList();
         if (apgroup != null) {
            getChildGroups(apgroup, list);
         }
      }

      int size = list.size();

      if (size > 0) {
         sArray = new String[size];
         for (int i = 0; i < size; i++) {
            sArray[i] = (String) list.get(i);
         }
      }

      return sArray;
   }

   /**
    * queryAnnotationItems functions as both a query and an Array Query.
    */
   public void queryAnnotationItems(String[] items, boolean[] states) {
      // Only the first min(items, states) entries are filled. Names with no matching group report
      // false.
      int length = Math.min(states.length, items.length);

      for (int i = 0; i < length; i++) {
         ApGroup g = _apStyle.getGroup(items[i]);
         boolean state = false;

         if (g != null) {
            state = g.getGroupState();
         }

         states[i] = state;
      }
   }

   /**
    * queryAnnotationItem
    */
   public boolean queryAnnotationItem(String item) {
      // Unknown names report false rather than throwing.
      ApGroup g = _apStyle.getGroup(item);
      boolean state = false;

      if (g != null) {
         state = g.getGroupState();
      }

      return state;
   }

   /**
    * setAnnotationItems
    */
   public void setAnnotationItems(String[] items, boolean state) {
      // Unlike setAnnotationGroup, other groups are left as they are. Names with no matching group
      // are skipped.
      for (int i = 0; i < items.length; i++) {
         ApGroup g = _apStyle.getGroup(items[i]);

         if (g != null) {
            g.setGroupState(state);
         }
      }
   }

   public int queryAnnoGroupNumber(String groupName) {
      // Only leaf groups are in this map, so container names and unknown names both return -1.
      Integer num = (Integer) groups.groupNumberMap.get(groupName);
      if (num != null) {
         return num.intValue();
      }
      // not found:
      return -1;
   }

   // Annotation Config Methods
   private static Map configMap = new HashMap();

   static {
      // Built-in style classes map to nested config class names, which are loaded by reflection
      // only when an annotation of that style is constructed.
      configMap.put(CTApStyle.class,
            "com.ge.med.terra.jami.annotation.XpMRCTApdAnnotationConfig$CT");
      configMap.put(SCApStyle.class,
            "com.ge.med.terra.jami.annotation.XpMRCTApdAnnotationConfig$CTScout");
      configMap.put(MRApStyle.class,
            "com.ge.med.terra.jami.annotation.XpMRCTApdAnnotationConfig$MR");
      configMap.put(PETApStyle.class,
            "com.ge.med.terra.jami.annotation.XpMRCTApdAnnotationConfig$PETFull");

   }

   /**
    * registerAnnotationConfig
    */
   public static boolean registerAnnotationConfig(Class clazz, String config) {
      // Only ApStyle subtypes are accepted, and a later registration for the same class replaces
      // the earlier one. The change affects only annotations constructed afterwards.
      boolean complete = false;

      if (ApStyle.class.isAssignableFrom(clazz)) {
         configMap.put(clazz, config);
         complete = true;
      }

      return complete;
   }

   /**
    * getAnnotationConfig
    */
   protected XpAnnotationConfig getAnnotationConfig(Class clazz) {
      XpAnnotationConfig config = null;
      // Looked up by exact class. Returns null when nothing is registered, and no config is
      // created.
      String sConfig = (String) configMap.get(clazz);

      if (sConfig != null) {
         config = createAnnotationConfig(sConfig);
      }

      return config;
   }

   /**
    * createAnnotationConfig
    */
   private static XpAnnotationConfig createAnnotationConfig(String className) {
      // A missing class logs a warning and yields null. Constructor failures are printed and also
      // yield null, so callers must accept a null config.
      XpAnnotationConfig config = null;
      Class clazz = null;

      try {
         clazz = Class.forName(className);
      } catch (ClassNotFoundException e) {
         XpLog.logger().warning(
               "XpAnnotationConfig class not found : " + className);
      }

      if (clazz != null) {
         try {
            // Passing null as the varargs parameter list requests the public no-argument
            // constructor, which the config class must provide.
            Constructor con = clazz.getConstructor(null);

            if (con != null) {
               config = (XpAnnotationConfig) con.newInstance(null);
            }
         } catch (NoSuchMethodException e) {
            e.printStackTrace();
         } catch (InvocationTargetException e) {
            e.printStackTrace();
         } catch (IllegalAccessException e) {
            e.printStackTrace();
         } catch (InstantiationException e) {
            e.printStackTrace();
         }
      } else {
         XpLog.logger().warning(
               "XpAnnotationConfig does not exist: " + className);
      }

      return config;
   }

   // Static Methods
   /**
    * Factory method.
    */
   public static ApStyle createApStyle(String s) {
      // Any lookup or construction failure results in a logged warning and a null return. A loaded
      // class that is not an ApStyle raises ClassCastException, which is not caught here.
      ApStyle style = null;

      try {
         Class clazz = Class.forName(s);

         if (clazz != null) {
            try {
               Constructor con = clazz.getConstructor(null);

               if (con != null) {
                  style = (ApStyle) con.newInstance(null);
               }
            } catch (NoSuchMethodException e) {
               e.printStackTrace();
            } catch (InvocationTargetException e) {
               e.printStackTrace();
            } catch (IllegalAccessException e) {
               e.printStackTrace();
            } catch (InstantiationException e) {
               e.printStackTrace();
            }
         }
      } catch (IllegalArgumentException e) {

      } catch (SecurityException e) {

      } catch (ClassNotFoundException e) {

      }

      if (style == null) {
         XpLog.logger().warning("Error loading ApStyle " + s);
      }

      return style;
   }

   /**
    * Load image DICOM tags.
    */
   public void loadDicomTags() {
      // Each tag string holds two comma-separated decimal integers, group then element; for
      // example, "16,32" becomes group 16 and element 32. A malformed entry throws
      // NumberFormatException before anything is loaded.
      String[] dicomTags = _apStyle.getDicomTags();
      int count = dicomTags.length;
      XpDicomElement[] elem = new XpDicomElement[count];

      for (int i = 0; i < count; i++) {
         StringTokenizer tok = new StringTokenizer(dicomTags[i], ",");
         int group = Integer.parseInt(tok.nextToken());
         int index = Integer.parseInt(tok.nextToken());
         elem[i] = new XpDicomElement(group, index);
      }

      // Load all the dicom tags from the DICOM object.
      getDicomObject().getValues(elem);

      // This flag gates drawAnnotation, which draws nothing until it is set.
      setTagsLoaded(true);
   }

   /**
    * Get the number of languages supported.
    */
   public final int getNumLanguages() {
      // Fixed at 10, which bounds setLanguage and matches the count logged when the class loads.
      return 10;
   }

   /**
    * Set the currently selected language. If the language is outside of the known range (0-9 inclusive) then the
    * language is not set (user should call getLanguage after set to confirm).
    */
   public final void setLanguage(int lang) {
      // Out-of-range values are ignored silently. For example, setLanguage(10) leaves the current
      // language unchanged.
      if (lang >= 0 && lang < getNumLanguages()) {
         this.language = lang;
      }
   }

   /**
    * Get the current language.
    */
   public final int getLanguage() {
      return this.language;
   }

   /**
    * Check to see if any annotation exists at the specified location.
    */
   public int insideAnnotation(int x, int y) {
      // Returns -1 when tooltips are off or the last draw was skipped for a small view. Otherwise
      // it returns the key of the visible item under the point.
      int key = -1;

      if (apdEnabled && doToolTip) {
         key = _ad.insideAnnotation(x, y);
      }

      return key;
   }

   /**
    * Return any tool-tip text for the specified key.
    */
   public String getTooltip(int key) {
      // Uses the current language index. A null from the style becomes "", so callers never
      // receive null.
      String tltip = _apStyle.getTooltip(language, key);

      if (tltip != null) {
         return tltip;
      }

      return "";
   }

   /**
    * Sets a runtime variable on the APD style.
    * 
    * @param key
    * @param value
    */
   public final void setProperty(String key, String value) {
      // Each overload forwards the pair unchanged to the style's runtime-variable table.
      _apStyle.setRTVar(key, value);
   }

   /**
    * Sets a runtime variable on the APD style.
    * 
    * @param key
    * @param value
    */
   public final void setProperty(String key, double value) {
      _apStyle.setRTVar(key, value);
   }

   /**
    * Sets a runtime variable on the APD style.
    * 
    * @param key
    * @param value
    */
   public final void setProperty(String key, long value) {
      _apStyle.setRTVar(key, value);
   }

   /**
    * Sets a runtime variable on the APD style.
    * 
    * @param key
    * @param value
    */
   public final void setProperty(String key, int value) {
      _apStyle.setRTVar(key, value);
   }

   /**
    * Sets a runtime variable on the APD style.
    * 
    * @param key
    * @param value
    */
   public final void setProperty(String key, boolean value) {
      _apStyle.setRTVar(key, value);
   }

   /**
    * setProperty
    * 
    * @param key
    * @param value
    */
   public void setProperty(String key, Object value) {
      // Only ACTIVE_ANNOT_MAP is recognised, and other keys are ignored. Its value must be a
      // boolean[] indexed by annotation key; any other type throws ClassCastException. The map is
      // stored on the current drawer only.
      if (key.equals("ACTIVE_ANNOT_MAP")) {
         _ad.setActiveAnnotationMap((boolean[]) value);
      }
   }

   /**
    * Draw the annotation to the provided graphics.
    */
   public void drawAnnotation(Graphics g, Rectangle bounds) {

      // Without loaded tags nothing is drawn, and apdEnabled keeps its previous value.
      if (!isTagsLoaded()) {
         return;
      }

      // Views of 100 pixels or less in either dimension draw nothing and turn off hit testing. For
      // example, a 120x90 view is skipped.
      int w = (int) bounds.getWidth();
      int h = (int) bounds.getHeight();

      // check to see if it is too small. then don't draw anything
      if (w > 100 && h > 100) {
         // fetch the font from the jami set annotation Policy.
         g.setFont(getAnnotationPolicyManager().getAnnotationFont(w, h));

         // The graphics, bounds, font context and priority must be set before painting, because
         // the style calls back into the drawer during paintAnnotation.
         _ad.setGraphicBounds(g, bounds);

         _apStyle.paintAnnotation();

         apdEnabled = true;
      }
      // too small. indicate that APD won't draw.
      else {
         apdEnabled = false;
      }
   }

   /**
    * Get JAMI annotation policy manager.
    */
   private static XpAnnotationPolicyManager apm = null;

   /**
    * If the global policy already implements the manager interface, it is used and cached.
    * Otherwise it is wrapped once, and that wrapper, holding the policy seen when it was made, is
    * kept in the static field for every later call and every instance.
    */
   private static XpAnnotationPolicyManager getAnnotationPolicyManager() {
      XpAnnotationPolicy policy = XpAnnotationModel.getAnnotationPolicy();

      if (policy instanceof XpAnnotationPolicyManager) {
         apm = (XpAnnotationPolicyManager) policy;
      } else {
         if (apm == null) {
            apm = new AnnotationPolicyManager(policy);
         }
      }

      return apm;
   }

   /**
    * internal class for storing APD Annotation group lists and maps
    */
   private static class APDAnnotationGroups {
      /**
       * groupContainers holds groups that have children, groupLeaves holds childless groups, and
       * groupNumberMap maps each leaf's name to its group number.
       */
      public List groupContainers = new ArrayList();
      public List groupLeaves = new ArrayList();
      public Map groupMap = new HashMap();
      public Map groupNumberMap = new HashMap();
   }

   /**
    * DICOM value accessor backed by this annotation's DICOM object.
    */
   private class StdDicomAccesor implements ApDicomAccessor {
      /**
       * One element and one result object are reused on every call, so each returned
       * ApDicomElement is overwritten by the next lookup.
       */
      private XpDicomElement de = new XpDicomElement();
      private ApDicomElement val = new ApDicomElement();

      public ApDicomElement getValue(int group, int element, int tagIdx,
            int type) {
         Object o = null;
         double f = 0f;

         de.group = group;
         de.element = element;

         // A return of 1 from getValue is treated as no value: the result is marked unvalued and
         // its fields are reset to zero values.
         if (getDicomObject().getValue(de) == 1) {
            val.isValued = false;
            val.apdString = "0";
            val.apdFloat = 0f;
            val.apdInteger = 0;

         } else {
            o = de.value;

            // For a multi-valued tag, tagIdx selects the entry. An index outside the array yields
            // a fixed placeholder string instead of throwing.
            if (o instanceof Object[]) {
               Object[] objVal = (Object[]) o;

               if (tagIdx >= 0 && tagIdx < objVal.length) {
                  o = objVal[tagIdx];
               } else {
                  o = "XXXX";
               }
            }

            if (o instanceof String) {
               val.isValued = true;

               String str = (String) o;

               try {
                  // Type 0 parses and truncates to an int (for example, "12.7" gives 12), type 1
                  // parses a double, and any other type keeps the raw string. Fields the chosen
                  // branch does not touch keep the previous call's values.
                  switch (type) {
                     case 0:
                        f = Double.parseDouble(str);
                        val.apdInteger = (int) f;

                        if (debug)
                           System.out.println("DicomAccesor: Integer   - " + f);

                        break;

                     case 1:
                        f = Double.parseDouble(str);
                        val.apdFloat = f;

                        if (debug)
                           System.out.println("DicomAccesor: Float     - " + f);

                        break;

                     default:
                        val.apdString = (String) o;

                        if (debug)
                           System.out.println("DicomAccesor: String    - " + o);

                        break;
                  }
               } catch (NumberFormatException e) {
                  // A parse failure clears all three fields but leaves isValued true.
                  val.apdFloat = 0f;
                  val.apdInteger = 0;
                  val.apdString = "";
               }
            } else if (o instanceof Integer) {
               // Numeric values are stored directly, and each branch sets only one field. Long
               // values are narrowed with intValue.
               val.isValued = true;
               Integer lVal = (Integer) o;

               if (debug)
                  System.out.println("DicomAccesor: Integer   - " + lVal);

               val.apdInteger = lVal.intValue();
            } else if (o instanceof Double) {
               val.isValued = true;
               Double d = (Double) o;

               if (debug)
                  System.out.println("DicomAccesor: Float     - " + d);

               val.apdFloat = d.floatValue();
            } else if (o instanceof Float) {
               val.isValued = true;
               Float d = (Float) o;

               if (debug)
                  System.out.println("DicomAccesor: Float     - " + d);

               val.apdFloat = d.floatValue();
            } else if (o instanceof Long) {
               val.isValued = true;
               Long l = (Long) o;

               if (debug)
                  System.out.println("DicomAccesor: Integer   - " + l);

               val.apdInteger = l.intValue();
            } else {
               // Any other value type, including null, is marked unvalued and given a placeholder
               // string.
               val.isValued = false;
               val.apdString = "XXXXXXXXXXX";
            }
         }

         return val;
      }
   } // end StdDicomAccesor

   /**
    * Receives text pieces from the style between open and close. Consecutive pieces with the same
    * quadrant, line and font are gathered in LineDrawBuffer and drawn as one chunk when any of
    * those change or when close runs. It also keeps the hit boxes used for tooltips.
    */
   protected static class AnnotationDrawer implements ApTextDrawer {
      private XpApdAnnotation apdAnnot = null;
      /**
       * Indexed by annotation key. When null, every piece is drawn as inactive.
       */
      private boolean[] actAnnotMap = null;
      private Graphics2D g = null;
      private Rectangle viewport = new Rectangle();
      private FontRenderContext frc = null;
      private StringBuffer outputBuffer = new StringBuffer();
      private LineDrawBuffer ldBuffer = null;
      /**
       * toFlush means the buffer holds text not yet drawn. flushIt requests that the buffer be
       * drawn before the next piece is added.
       */
      private boolean flushIt = false;
      private boolean toFlush = false;
      /**
       * Copies of the last piece's location and appearance. A chunk is always drawn with these,
       * because it is flushed only when the next piece differs.
       */
      private ApLocation prevLocation = new ApLocation();
      private ApAppearance prevAppearance = new ApAppearance();
      /**
       * One map per quadrant, going from line number to key to AnnotationItem. Quadrant numbers
       * must be below 10.
       */
      private Map[] locationMap = new Map[10];

      // Collection of all annotation items seen so far. The visible flag marks
      // the items drawn in the current pass; it is cleared on "open" and set
      // again during the draw phase.
      private List annotList = new ArrayList(75);

      public AnnotationDrawer(XpApdAnnotation apdAnnotation) {
         apdAnnot = apdAnnotation;
         ldBuffer = new LineDrawBuffer(apdAnnot, this);
      }

      // ApTextDrawer
      public void open() {
         // Starts a paint pass. Items not redrawn in this pass stay in the list but remain
         // invisible, so hit testing ignores them.
         flushIt = false;
         outputBuffer.setLength(0);

         toFlush = false;

         int len = annotList.size();

         for (int i = 0; i < len; i++) {
            AnnotationItem item = (AnnotationItem) annotList.get(i);

            if (item != null) {
               item.visible = false;
            }
         }
      }

      public void close() {
         // Draws the final pending chunk. Without this call, the last line of a pass would never
         // be drawn.
         if (toFlush) {
            ldBuffer.drawIt(g, viewport, prevLocation, prevAppearance);
            ldBuffer.reset();

            flushIt = true;
            toFlush = false;
         }
      }

      /**
       * Return the key associated with the item at the specified x/y screen position. If no item exists at the position
       * -1 is returned.
       */
      public int insideAnnotation(int px, int py) {
         // The first visible item that contains the point wins, and all edges are inclusive. For
         // example, an item at x=10 with w=40 matches px from 10 to 50.
         int len = annotList.size();

         for (int i = 0; i < len; i++) {
            AnnotationItem item = (AnnotationItem) annotList.get(i);

            if (item != null && item.visible) {
               int right = item.x + item.w;
               int bottom = item.y + item.h;

               if ((px >= item.x) && (py >= item.y) && (px <= right)
                     && (py <= bottom)) {
                  return item.key;
               }
            }
         }

         return -1;
      }

      /**
       * Set then annotation rendering bounds.
       */
      public final void setGraphicBounds(Graphics g, Rectangle bounds) {
         // The Graphics passed in must be a Graphics2D, or the cast throws.
         this.g = (Graphics2D) g;
         viewport.setBounds(bounds);

         int w = (int) bounds.getWidth();
         int h = (int) bounds.getHeight();

         // Line heights are cleared on each paint, so vertical offsets are rebuilt from the text
         // measured in this pass.
         ldBuffer.resetLineHeights();

         frc = this.g.getFontRenderContext();

         int priorityLevel = 1;

         XpAnnotationPolicy policy = XpAnnotationModel.getAnnotationPolicy();

         if (policy != null) {
            // The priority comes from the policy for the view size, defaulting to 1 when there is
            // no policy.
            priorityLevel = policy.getAnnotationPriority(w, h);
         }

         apdAnnot.updatePriority(priorityLevel);
      }

      public void updateTooltipDB(ApLocation loc, int key, int px, int py,
            int w, int h) {
         // An item is identified by quadrant, line and key. Redrawing the same key on the same
         // line reuses its item, so annotList does not grow on each repaint.
         int q = loc.quadrant;
         int l = loc.line;
         Map db1 = (Map) locationMap[q];

         if (db1 == null) {
            db1 = new HashMap(32);
            locationMap[q] = db1;
         }

         Integer line = new Integer(l);
         Integer skey = new Integer(key); // encapuslate key (not string
         // name)
         Map db2 = (Map) db1.get(line);
         AnnotationItem item = null;

         if (db2 == null) {
            db2 = new HashMap();
            item = new AnnotationItem();

            // set to annotation name (not key number)
            String skeyName = apdAnnot.getSegmentName(key);
            // The item is labelled with the segment name for the key, or "" when the key has no
            // name.
            item.name = (skeyName != null) ? skeyName : "";
            item.key = key;
            db2.put(skey, item);
            db1.put(line, db2);
            annotList.add(item);
         } else {
            item = (AnnotationItem) db2.get(skey);

            if (item == null) {
               item = new AnnotationItem();
               item.key = key;

               // set to annotation name (not key number)
               String skeyName = apdAnnot.getSegmentName(key);
               item.name = (skeyName != null) ? skeyName : "";
               db2.put(skey, item);
               annotList.add(item);
            }
         }

         // The box is refreshed and marked visible for the current pass.
         item.w = w;
         item.h = h;
         item.x = px;
         item.y = py;
         item.visible = true;
      }

      public void setActiveAnnotationMap(boolean[] theMap) {
         actAnnotMap = theMap;
      }

      public void draw(StringBuffer str, ApLocation loc, ApAppearance appear,
            int key) {
         long methodStart = System.currentTimeMillis();
         boolean fontDiff = false;

         // A change in font size or style starts a new chunk, because a chunk is measured and
         // drawn with a single font.
         if ((prevAppearance.fontSize != appear.fontSize)
               || (prevAppearance.fontStyle != appear.fontStyle)) {
            fontDiff = true;
         }

         if ((prevLocation.quadrant != loc.quadrant)
               || (prevLocation.line != loc.line) || fontDiff) {
            if (toFlush) { // if we have a valid string
               flushIt = true;
            }
         }

         if (flushIt) {
            ldBuffer.drawIt(g, viewport, prevLocation, prevAppearance);
            flushIt = false;
            toFlush = false;

            ldBuffer.reset();
         }

         if (str != null) {
            String stext = str.toString();
            // Pieces that are empty or whitespace-only are not buffered, but they still update the
            // previous location and appearance below.
            boolean hasText = (stext.trim().length() > 0) ? true : false;

            if (hasText) {
               boolean isActive = false;

               if (actAnnotMap != null) {
                  // When a map is set, the key must be within its length, or this line throws.
                  isActive = actAnnotMap[key];
               }

               ldBuffer.addString(stext, viewport, appear.fontSize,
                     appear.fontStyle, key, frc, isActive);

               toFlush = true;
            }
         }

         // deep-copy.
         prevLocation.quadrant = loc.quadrant;
         prevLocation.line = loc.line;
         // Copying field by field keeps the saved state independent of the caller's objects. The
         // next flush positions and styles the buffered chunk from these copies.
         prevAppearance.color = appear.color;
         prevAppearance.direction = appear.direction;
         prevAppearance.fontSize = appear.fontSize;
         prevAppearance.fontStyle = appear.fontStyle;
      }
   }

   /**
    * Annotation drawer used for diagnostics.
    */
   private static class DebugAnnotationDrawer extends AnnotationDrawer {
      /**
       * nwline and swline start at -99, so the first line seen in each quadrant toggles its flag.
       * Starting from true, the first line becomes small (size 0) and the next becomes large (size
       * 2).
       */
      private boolean nwlarge = true;
      private int nwline = -99;
      private boolean swlarge = true;
      private int swline = -99;

      public DebugAnnotationDrawer(XpApdAnnotation apdAnnotation) {
         super(apdAnnotation);
      }

      // super class override
      public void draw(StringBuffer str, ApLocation loc, ApAppearance appear,
            int key) {
         // A copy is made so the caller's appearance is never modified.
         ApAppearance tempAppear = new ApAppearance(appear.fontSize,
               appear.fontStyle, appear.direction, appear.color);

         if (loc.quadrant == 3) {
            if (loc.line != nwline) {
               nwlarge = !nwlarge;
               nwline = loc.line;
            }

            if (nwlarge) {
               tempAppear.fontSize = 2;
            } else {
               tempAppear.fontSize = 0;
            }
         } else if (loc.quadrant == 5) {
            if (loc.line != swline) {
               swlarge = !swlarge;
               swline = loc.line;
            }

            if (swlarge) {
               tempAppear.fontSize = 2;
               tempAppear.fontStyle = 1;
            } else {
               tempAppear.fontSize = 0;
            }
         } else if ((loc.quadrant == 1) && (loc.line == 0)) {
            tempAppear.fontSize = 3;
         }

         super.draw(str, loc, tempAppear, key);
      }
   }

   /**
    * LineDrawBuffer
    */
   private static class LineDrawBuffer {
      /**
       * A chunk holds at most 16 pieces. A 17th addString before reset throws
       * ArrayIndexOutOfBoundsException.
       */
      private final int BUFF_LEN = 16;
      private AnnotationDrawer ad = null;
      private XpApdAnnotation apdAnnot = null;

      /**
       * Nine rows, one for each quadrant 0-8 handled by mapLocation, each with MAX_LINES line
       * slots.
       */
      private int[][] line_heights = new int[9][MAX_LINES];
      private int lenDB = 0;
      private Point p = new Point();
      private String[] strings = new String[BUFF_LEN];
      private boolean[] active = new boolean[BUFF_LEN];
      private Point[] pts = new Point[BUFF_LEN];
      private double[] width = new double[BUFF_LEN];
      private double[] height = new double[BUFF_LEN];
      private int[] annotKey = new int[BUFF_LEN];
      private double twidth = 0.0;
      private double theight = 0.0;
      /**
       * Height of the most recent size-1 measurement. It fills line slots with no recorded height,
       * and it stays 0 until size-1 text has been measured.
       */
      private int NORMALSIZE_LINEHEIGHT = 0;

      public LineDrawBuffer(XpApdAnnotation theApdAnnot,
            AnnotationDrawer theDrawer) {
         apdAnnot = theApdAnnot;
         ad = theDrawer;

         for (int i = 0; i < pts.length; i++) {
            pts[i] = new Point();
         }
      }

      public final void addString(String str, Rectangle bounds, int size,
            int style, int key, FontRenderContext frc, boolean isActive) {
         // Stores the piece and its measured box, and adds its width to the chunk's running total.
         strings[lenDB] = str;

         Rectangle2D sbounds = getStringBounds(str, bounds, size, style, frc);
         double w = sbounds.getWidth();
         double h = sbounds.getHeight();

         width[lenDB] = w;
         height[lenDB] = h;
         annotKey[lenDB] = key;
         active[lenDB] = isActive;
         twidth += w;
         // The chunk height is taken from the last piece added.
         theight = h; // for all line-elements, same height is assumed
         lenDB++;
      }

      private Rectangle2D getStringBounds(String str, Rectangle bounds,
            int size, int style, FontRenderContext frc) {
         Rectangle2D sbounds;
         int len = str.length();

         XpAnnotationPolicyManager apm = XpApdAnnotation
               .getAnnotationPolicyManager();
         int jsize = XpApdAnnotation.apd2jamiSize(size);
         int jstyle = XpApdAnnotation.apd2jamiStyle(style);
         // Fonts come from the policy manager. The wrapper used for plain policies ignores size
         // and style and returns the base font for the view.
         Font font = apm.getAnnotationFont(bounds.width, bounds.height, jsize,
               jstyle);

         sbounds = font.getStringBounds(str, frc);

         // When the string bounds are under 5 pixels tall, the glyph vector's logical bounds are
         // used instead.
         if (sbounds.getHeight() < 5) {
            GlyphVector gv = font.createGlyphVector(frc, str);
            sbounds = gv.getLogicalBounds();
         }

         // save "normal" size height measurement
         // use it for e.g., size 3 text
         if (size == 1) {
            NORMALSIZE_LINEHEIGHT = (int) sbounds.getHeight();
         }

         return sbounds;
      }

      private int calcPixelLineOffset(int q, int line, int height) {
         line_heights[q][LINE_OFFSET + line] = height;
         // total heights for all lines
         int offset = 0;

         // for negative line number, sum up all heights in the lines from 0 to the
         // line number.
         int x = Math.abs(line);

         if (line < 0) {
            for (int i = 0; i < x; i++) {
               int h = line_heights[q][LINE_OFFSET - i];

               if (h == 0) {
                  h = line_heights[q][LINE_OFFSET - i] = NORMALSIZE_LINEHEIGHT;
               }

               offset -= h;
            }
         } else {
            // line is positive
            for (int i = 0; i < x; i++) {
               int h = line_heights[q][LINE_OFFSET + i];

               if (h == 0) {// no prior (size-specific) instance of a line
                  // this (larger-size) line is rendered in normal font size
                  // (this is a heuristic)
                  h = line_heights[q][LINE_OFFSET + i] = NORMALSIZE_LINEHEIGHT;
               }

               offset += h;
            }
         }

         return offset;
      }

      private void mapLocation(ApLocation loc, Rectangle bounds,
            int stringWidth, int stringHeight, Point p) {
         int q = loc.quadrant;
         int lineOffset = calcPixelLineOffset(q, loc.line, stringHeight);

         // Quadrants outside 0-8 fall back to the margin and y=20.
         int x = apdAnnot.getMargin();
         int y = 20;
         double viewWidth = bounds.getWidth();
         double viewHeight = bounds.getHeight();

         int midX = (int) (viewWidth * 0.5);
         int midY = (int) (viewHeight * 0.5);

         switch (q) {
            case 3:
               x = apdAnnot.getMargin();
               y = lineOffset + stringHeight;

               break;

            case 2:
               // Centred quadrants subtract half the chunk width. Quadrant 8 instead starts at the
               // midpoint.
               x = midX - (stringWidth >> 1);
               y = lineOffset + stringHeight;

               break;

            case 1:
               // Right-aligned text keeps 3 pixels of padding from the right edge.
               x = (int) (viewWidth - 3 - stringWidth);
               y = lineOffset + stringHeight;

               break;

            case 0:
               x = (int) (viewWidth - 3 - stringWidth);
               y = midY + lineOffset;

               break;

            case 7:
               x = (int) (viewWidth - 3 - stringWidth);
               y = (int) (viewHeight + lineOffset - 4); // 4 pixes above bottom row
               break;

            case 6:
               x = midX - (stringWidth >> 1);
               y = (int) (viewHeight + lineOffset - 4);

               break;

            case 5:
               x = apdAnnot.getMargin();
               y = (int) (viewHeight + lineOffset - 4); // 4 pixes above bottom row
               break;

            case 4:
               x = apdAnnot.getMargin();
               y = midY + lineOffset;

               break;

            case 8:
               x = midX;
               y = midY + lineOffset;

               break;
         }

         p.x = x;
         p.y = y;
      }

      public final void drawIt(Graphics2D g, Rectangle bounds, ApLocation loc,
            ApAppearance appear) {
         int siz = lenDB;

         // An empty buffer draws nothing and leaves the tooltip boxes untouched.
         if (siz <= 0) {
            return;
         }

         int lineHeight = 1;
         int wsum = 0;
         boolean isActive = false;
         String stotal = "";
         Color c = Color.white;

         try {
            // The appearance colour string is parsed with Color.decode. An unparsable value keeps
            // white.
            c = Color.decode(appear.color);
         } catch (NumberFormatException e) {
            // keep the default white
         }

         // For horizontal text, the whole chunk is positioned by its total width, so right and
         // centre alignment apply to the chunk as a unit. The pieces are then laid out left to
         // right.
         if (appear.direction == 0) { // normal line
            int ldbWidth = (int) twidth;
            int ldbHeight = (int) theight;
            mapLocation(loc, bounds, ldbWidth, ldbHeight, p);

            int xofs = 0;

            for (int i = 0; i < siz; i++) {
               int w = (int) width[i];
               isActive = active[i];

               // Size-1 text uses the font already set on the Graphics in drawAnnotation. Other
               // sizes fetch a font for the view.
               if (appear.fontSize == 1) {
                  apdAnnot.line(g, strings[i], p.x + xofs, p.y, isActive, c);
               } else {
                  XpAnnotationPolicyManager apm = XpApdAnnotation
                        .getAnnotationPolicyManager();
                  int jsize = XpApdAnnotation.apd2jamiSize(appear.fontSize);
                  int jstyle = XpApdAnnotation.apd2jamiStyle(appear.fontStyle);
                  Font f = apm.getAnnotationFont(bounds.width, bounds.height,
                        jsize, jstyle);
                  apdAnnot.line(g, strings[i], p.x + xofs, p.y, isActive, f, c);
               }

               xofs += w;
            }

            // update tooltip database: minus one-line height
            int x = p.x;
            // In top rows the vertical position was shifted down by the chunk height, so each hit
            // box starts one chunk height above it. The boxes are laid out side by side using each
            // piece's width.
            int y = p.y - ldbHeight;

            for (int i = 0; i < siz; i++) {
               int h = (int) height[i];
               int w = (int) width[i];
               ad.updateTooltipDB(loc, annotKey[i], x, y, w, h);
               x += w;
            }

            return;
         }

         // vertical line.
         for (int i = 0; i < siz; i++) {
            // For vertical text, the pieces are joined and stacked one character per row. Each
            // piece's height becomes chars × lineHeight and its width the average per character;
            // for example, "AB" 20 pixels wide at lineHeight 12 gives height 24 and width 10.
            // Pieces are never empty, because draw buffers only text with visible characters.
            isActive = active[i];
            int w = (int) width[i];
            lineHeight = (int) height[i];
            wsum += w;

            String s = strings[i];
            stotal = stotal + s;
            int len = s.length();
            height[i] = len * lineHeight;
            width[i] = width[i] / len;
         }

         // textHeight counts characters. lineHeight and isActive come from the last piece and
         // apply to the whole column.
         int textHeight = stotal.length();
         int avgTextWidth = (int) ((double) wsum / (double) textHeight);
         mapLocation(loc, bounds, avgTextWidth, textHeight * lineHeight, p);

         // Unlike horizontal text, the Graphics font is reused only when the size is 1 and the
         // style is also 0.
         if (appear.fontSize == 1
               && appear.fontStyle == 0) {
            apdAnnot.lineVertical(g, stotal, p.x, p.y, lineHeight, isActive, c);
         } else {
            XpAnnotationPolicyManager apm = XpApdAnnotation
                  .getAnnotationPolicyManager();

            int jsize = XpApdAnnotation.apd2jamiSize(appear.fontSize);
            int jstyle = XpApdAnnotation.apd2jamiStyle(appear.fontStyle);
            Font f = apm.getAnnotationFont(bounds.width, bounds.height, jsize,
                  jstyle);
            apdAnnot.lineVertical(g, stotal, p.x, p.y, lineHeight, isActive, f,
                  c);
         }

         // update tooltip database
         int x = p.x;
         // The hit boxes are stacked downward from one line above the placed point, each as tall
         // as its piece.
         int y = p.y - lineHeight;

         for (int i = 0; i < siz; i++) {
            int h = (int) height[i];
            int w = (int) width[i];
            ad.updateTooltipDB(loc, annotKey[i], x, y, w, h);
            y += h;
         }
      }

      public final void reset() {
         // Clears only the pending chunk. Line heights persist until resetLineHeights at the next
         // paint, so later lines in a pass can use them.
         lenDB = 0;
         theight = 0.0;
         twidth = 0.0;
      }

      public final void resetLineHeights() {
         for (int i = 0; i < line_heights.length; i++) {
            for (int j = 0; j < line_heights[i].length; j++) {
               line_heights[i][j] = 0;
            }
         }
      }
   }

   /**
    * internal class for customized AnnotationPolicy
    */
   private static class AnnotationPolicyManager
         implements XpAnnotationPolicyManager {
      /**
       * Wraps a plain policy. Requested size and style are ignored, and every font request returns
       * the policy's font for the view size.
       */
      private XpAnnotationPolicy ap = null;

      public AnnotationPolicyManager(XpAnnotationPolicy ap) {
         this.ap = ap;
      }

      public Font getAnnotationFont(int width, int height, int size, int style) {
         return ap.getAnnotationFont(width, height);
      }

      public Font getAnnotationFont(int width, int height) {
         return ap.getAnnotationFont(width, height);
      }

      public int getAnnotationPriority(int width, int height) {
         return ap.getAnnotationPriority(width, height);
      }
   }

   /**
    * AnnotationItem
    */
   private static class AnnotationItem {
      /**
       * A hit box in view pixels for one annotation key, kept across passes and reused whenever
       * the key is redrawn on the same quadrant line.
       */
      public int key;
      public String name = "";
      public int x;
      public int y;
      public int w;
      public int h;
      public boolean visible = false; // set when the item is drawn, cleared on
      // open.

      public AnnotationItem() {
      }
   }
}
