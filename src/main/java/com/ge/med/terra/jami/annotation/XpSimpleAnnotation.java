/*
 * Paints DICOM header values and the current window settings as text in the four corners of an
 * image view, and records the box of each painted line so that a pointer position can be mapped
 * back to a tooltip. loadDicomTags reads the header elements from the annotated object once and
 * prepares the formatted dates and the window display style. The inner config object copies window
 * width and level, image operations and slice size from the view component. drawAnnotation then
 * paints from these fields and fills rects, which insideAnnotation and getTooltip read. The same
 * int constants index header, rects and desc, so every index must stay below 25, and header
 * indices below 21.
 */
package com.ge.med.terra.jami.annotation;

import com.ge.med.terra.jami.XpAnnotationVc;
import com.ge.med.terra.jami.XpDicomElement;
import com.ge.med.terra.jami.XpDicomObject;
import com.ge.med.terra.jami.XpImage;
import com.ge.med.terra.jami.XpSlice;
import com.ge.med.terra.jami.capable.FrameOwner;
import com.ge.med.terra.jami.filter.XpImageOp;
import com.ge.med.terra.jami.render.XpImageRenderAttributes;
import com.ge.med.terra.jami.render.XpImageRenderAttributesOwner;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javax.swing.JComponent;

/**
 * Simple annotation class.
 */
public class XpSimpleAnnotation extends XpAnnotationModel {
  // Decimal format string
  private static final DecimalFormat df = new DecimalFormat("##0.00");
  
  /**
   * LEVEL_MINIMAL makes drawAnnotation paint only the window line, the same result as a view
   * smaller than 200 by 180.
   */
  public static final int LEVEL_ALL = 0;
  public static final int LEVEL_MINIMAL = 1;
  
  // Annotations
  public static final int STUDY_DATE = 0;
  public static final int ACQUISITION_DATE = 1;
  public static final int STUDY_TIME = 2;
  public static final int ACQUISITION_TIME = 3;
  public static final int MODALITY = 4;
  public static final int MANUFACTURER = 5;
  public static final int INSTITUTION = 6;
  public static final int STATION_NAME = 7;
  public static final int STUDY_DESC = 8;
  public static final int MANUFACTURER_MOD = 9;

  public static final int PATIENT = 10;
  public static final int PATIENT_ID = 11;
  public static final int BIRTH_DATE = 12;
  public static final int SEX = 13;
  public static final int AGE = 14;
  public static final int WEIGHT = 15;

  public static final int EXAM = 16;
  public static final int SERIES = 17;
  public static final int IMAGE = 18;
  public static final int ROWS = 19;
  public static final int COLUMNS = 20;
  /**
   * Indices 21 to 24 have no DICOM element; they only key the rects and desc slots for lines built
   * from view state.
   */
  public static final int WWWL_KEY = 21;
  public static final int MULTI_OP_KEY = 22;
  public static final int IMAGE_DIM_KEY = 23;
  public static final int SINGLE_OP_KEY = 24;

  // DateFormat for getting user defined date/time display
  private FontRenderContext frc = null;
  /**
   * Each instance holds its own formatters and calendar, and getDate changes that calendar's
   * fields on every call.
   */
  private DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
  private DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM);
  private Calendar calendar = new GregorianCalendar();

  // The actual formatted date/time
  private String acq_date = "";
  private String study_date = "";
  private String acq_time = "";
  private String study_time = "";
  /**
   * True paints "W = .. L = ..", false paints "Min = .. Max = ..". loadDicomTags sets it to false
   * only for modality "PT".
   */
  private boolean wwwlStyle = true;
  
  // The DicomElements
  private XpDicomElement[] header = null;

  // Current window width and level
  private double currWW = 0.0;
  private double currWL = 0.0;
  
  // Image width and height
  private int imgWidth = 0;
  private int imgHeight = 0;
  
  /**
   * List of XpImageOp taken from the render attributes; while it is null, no filter line is
   * painted.
   */
  private List currOperations = null;
  
  private int level = LEVEL_ALL;
  
  private AnnotationTipItem[] ati = new AnnotationTipItem[25];
  /**
   * Screen box of the text last painted for each index, or null if that index was never painted.
   * Entries are not reset between paints.
   */
  private Rectangle2D rects[] = new Rectangle2D[25];
  /**
   * Static, so one array of tooltip texts is shared by every instance and filled by the first
   * constructor.
   */
  private static String[] desc = null;
  private static int num = 0;
  
  /**
   * Constructor.
   * <p>
   * @param obj XpDicomObject to annotate
   * @param showLevel minimal or all annotation
   */
  public XpSimpleAnnotation(XpDicomObject obj, int showLevel) {
    // The level is set after this(obj) so that it overrides the default LEVEL_ALL.
    this(obj);
    level = showLevel;
  }

  /**
   * Constructor.
   * <p>
   * @param obj XpDicomObject to annotate
   */
  public XpSimpleAnnotation(XpDicomObject obj) {
    super(obj);
    
    if (desc == null) {
      desc = new String[25];
      loadDescriptions();
    }
    
    // The config is an inner class, so configAnnotation writes the window, operation and size
    // fields of this instance.
    setAnnotationConfig(new SimpleAnnotationConfig());
  }

  /**
   * Expects date text of the form YYYYMMDD and time text of the form HHMMSS. Only the first six
   * time characters are read, so fractional seconds are ignored. Shorter text throws
   * StringIndexOutOfBoundsException and non-digits throw NumberFormatException, and formatDateTime
   * catches both.
   */
  private Date getDate(String date, String time) {
    int year = Integer.parseInt(date.substring(0, 4));
    int month = Integer.parseInt(date.substring(4, 6));
    int day = Integer.parseInt(date.substring(6, 8));
    
    int hour = Integer.parseInt(time.substring(0, 2));
    int minute = Integer.parseInt(time.substring(2, 4));
    int second = Integer.parseInt(time.substring(4, 6));
    
    // Calendar months are zero-based, hence month-1. A default GregorianCalendar is lenient, so a
    // value out of range, such as month 13, rolls over instead of throwing.
    calendar.set(year, (month-1), day, hour, minute, second);
    
    return calendar.getTime();
  }
  
  private void formatDateTime() {
    // Concatenating with "" turns a null value into the text "null", which getDate then fails to
    // parse.
    String acq_date_str = header[ACQUISITION_DATE].value + "";
    String acq_time_str = header[ACQUISITION_TIME].value + "";
    String study_date_str = header[STUDY_DATE].value + "";
    String study_time_str = header[STUDY_TIME].value + "";
    
    // A single try covers both dates, so a failure on the acquisition pair skips the study pair,
    // and all four fields fall back to the raw strings.
    try {
      // Creat a Date object
      Date acq_date_date = getDate(acq_date_str, acq_time_str);

      // Format them
      acq_date = dateFormat.format(acq_date_date) + "";
      acq_time = timeFormat.format(acq_date_date) + "";

      Date study_date_date = getDate(study_date_str, study_time_str);
      study_date = dateFormat.format(study_date_date) + "";
      study_time = timeFormat.format(study_date_date) + "";
    }
    catch (Exception e) {
      acq_date = acq_date_str;
      acq_time = acq_time_str;
      study_date = study_date_str;
      study_time = study_time_str;
    }
  }
  
  private void loadDescriptions() {
    desc[PATIENT] = "Patient name";
    desc[SERIES] = "Series";
    desc[IMAGE] = "Image number";
    desc[MANUFACTURER] = "Manufacturer";
    desc[INSTITUTION] = "Hospital name";
    desc[MODALITY] = "Modality";
    desc[PATIENT_ID] = "Patient id";
    desc[BIRTH_DATE] = "Patient birth date";
    desc[SEX] = "Sex";
    desc[AGE] = "Age";
    desc[WEIGHT] = "Weight";
    desc[ROWS] = "Image rows";
    desc[COLUMNS] = "Image columns";
    desc[STUDY_DATE] = "Study date";
    desc[ACQUISITION_DATE] = "Acquisition date";
    desc[EXAM] = "Exam Id";
    desc[ACQUISITION_TIME] = "Acquisition time";
    desc[STUDY_TIME] = "Study time";
    desc[STUDY_DESC] = "Study Description";
    desc[STATION_NAME] = "Station name";
    desc[MANUFACTURER_MOD] = "Manufacturer model";
    desc[WWWL_KEY] = "Window width/Window Level";
    desc[MULTI_OP_KEY] = "Multi-image operation";
    desc[IMAGE_DIM_KEY] = "Image dimensions (row X col)";
    desc[SINGLE_OP_KEY] = "Filters";
  }
  
  /**
   * Works only on the first call; once header is set, later calls change nothing. Indices 0 to 20
   * are filled, matching the array length of 21.
   */
  public void loadDicomTags() {
    if (header == null) {
      // Tags to annotation
      header = new XpDicomElement[21];
      header[STUDY_DATE] = new XpDicomElement(0x08, 0x20);  // STUDY_DATE
      header[ACQUISITION_DATE] = new XpDicomElement(0x08, 0x22); // ACQUISITION_DATE
      header[STUDY_TIME] = new XpDicomElement(0x08, 0x30); // STUDY_TIME
      header[ACQUISITION_TIME] = new XpDicomElement(0x08, 0x32); // ACQUISITION_TIME
      header[MODALITY] = new XpDicomElement(0x08, 0x60); // MODALITY
      header[MANUFACTURER] = new XpDicomElement(0x08, 0x70); // MANUFACTURER
      header[INSTITUTION] = new XpDicomElement(0x08, 0x80); // INSTITUTION
      header[STATION_NAME] = new XpDicomElement(0x08, 0x1010); // STATION_NAME
      header[STUDY_DESC] = new XpDicomElement(0x08, 0x1030); // STUDY_DESC
      header[MANUFACTURER_MOD] = new XpDicomElement(0x08, 0x1090); // MANUFACTURER_MOD
      header[PATIENT] = new XpDicomElement(0x10, 0x10);  // PATIENT
      header[PATIENT_ID] = new XpDicomElement(0x10, 0x20); // PATIENT_ID
      header[BIRTH_DATE] = new XpDicomElement(0x10, 0x30); // BIRTH_DATE
      header[SEX] = new XpDicomElement(0x10, 0x40); // SEX
      header[AGE] = new XpDicomElement(0x10, 0x1010); // AGE
      header[WEIGHT] = new XpDicomElement(0x10, 0x1030); // WEIGHT
      header[EXAM] = new XpDicomElement(0x20, 0x10); // EXAM
      header[SERIES] = new XpDicomElement(0x20, 0x11); // SERIES
      header[IMAGE] = new XpDicomElement(0x20, 0x13); // IMAGE
      header[ROWS] = new XpDicomElement(0x28, 0x10); // ROWS
      header[COLUMNS] = new XpDicomElement(0x28, 0x11); // COLUMNS
    
      // Get the initial values
      getDicomObject().getValues(header);
    
      // This must follow getValues, because formatDateTime reads the values that call filled in.
      formatDateTime();
      
      String modality = (header[MODALITY].value + "");
      if (modality.equals("PT")) {
        wwwlStyle = false;
      }

    }
  }
  
  /**
   * Paints the value left-aligned at the rect's x plus the margin and returns its height, so
   * callers can stack lines. A null value paints nothing, returns 0 and leaves the old box in
   * rects.
   */
  private int drawLine(int index, Graphics2D g, Rectangle rect, Object val, int start_y) {
    if(val == null) {
      return 0;
    }
    
    final int startX = (int)rect.getX() + getMargin();
    final int advance = 0;
    
    String s1 = val.toString();
    Font f = g.getFont();
    FontRenderContext frc = g.getFontRenderContext();
    Rectangle2D r2d = f.getStringBounds(s1, frc);
    line(g, s1, startX, start_y);
    Rectangle2D rc = rects[index];
    if (rc == null) {
      rc = rects[index] = new Rectangle2D.Double();
    }

    double h = r2d.getHeight();
    // The stored box spans the string height above start_y, so start_y is taken as the bottom of
    // the text.
    rc.setRect(startX, start_y - h, r2d.getWidth(), h);
    
    return (int)r2d.getHeight() + advance;
  }
  
  /**
   * Right-aligns the text 2 pixels in from the rect's width, measured from x = 0. For example, a
   * width of 512 and a string width of 100 give startX = 410. The return value and the null case
   * match drawLine.
   */
  private int drawRJLine(int index, Graphics2D g, Rectangle rect, Object val, int start_y) {
    if(val == null) {
      return 0;
    }
    
    final int endx = (int)rect.getWidth();
    
    FontRenderContext frc = g.getFontRenderContext();
    String s1 = "";
    s1 = val.toString();
    Rectangle2D r2d = g.getFont().getStringBounds(s1, frc);
    int startX = (int) (endx - r2d.getWidth() - 2.0);
    line(g, s1, startX, start_y);
    Rectangle2D rc = rects[index];
    if (rc == null) {
      rc = rects[index] = new Rectangle2D.Double();
    }
    
    double h = r2d.getHeight();
    rc.setRect(startX, start_y - h, r2d.getWidth(), h);
    
    return (int)r2d.getHeight();
  }
  
  public void drawAnnotation(Graphics graphics, Rectangle rect) {
    boolean all = true;
    final int width = (int)rect.getWidth();
    final int height = (int)rect.getHeight();
    
    // A view narrower than 200 or shorter than 180 keeps only the window line.
    if (width < 200 || height < 180) {
      all = false;
    }
    if (level == LEVEL_MINIMAL) {
      all = false;
    }
    Graphics2D g = (Graphics2D)graphics;
    
    final int h = (int) rect.getHeight();
    final int w = (int)rect.getWidth();
    final int bottom = h - getMargin();

    Font oldF = graphics.getFont();
    // If no policy is set, the font already in the graphics is used. Either way, the original font
    // is restored at the end.
    XpAnnotationPolicy pol = XpAnnotationModel.getAnnotationPolicy();
    
    if (pol != null) {
      graphics.setFont(pol.getAnnotationFont(width, height));
    }
    
    // Top left corner.
    final int gap = 15;
    int y_pos = (int)rect.getY() + getMargin() + gap;
    
    // Header: Patient name
    int h2;
    if (all) {
      if (header != null) {
        // Values without a prefix may be null and are then skipped with no gap. Prefixed lines are
        // never null, so a missing value prints as, for example, "Ex: null".
        int dy = drawLine(PATIENT, g, rect, header[PATIENT].value, y_pos);
        y_pos += dy;
        
        dy = drawLine(EXAM, g, rect, "Ex: " + header[EXAM].value, y_pos);
        y_pos += dy;
        
        // Header: Series
        dy = drawLine(SERIES, g, rect, "Se: " + header[SERIES].value, y_pos);
        y_pos += dy;
        
        // Header: Image
        dy = drawLine(IMAGE, g, rect, "Im: " + getImageIdDesc(), y_pos);
        y_pos += dy;
        
        // age
        dy = drawLine(AGE, g, rect, header[AGE].value, y_pos);
        y_pos += dy;
        
        // sex
        dy = drawLine(SEX, g, rect, header[SEX].value, y_pos);
        y_pos += dy;
        
        // Birth date
        dy = drawLine(BIRTH_DATE, g, rect, header[BIRTH_DATE].value, y_pos);
        y_pos += dy;
        
        // weight
        dy = drawLine(WEIGHT, g, rect, header[WEIGHT].value, y_pos);
        y_pos += dy;
        
        
        // Acq Time
        dy = drawLine(ACQUISITION_TIME, g, rect, acq_time, bottom - 0);
        // After this line, y_pos is the acquisition time line's height above the bottom, which is
        // where the study time line goes.
        y_pos =  bottom -0 - dy;  // adjust y_pos to be in bottom right again for next
        
        // Study Time
        dy = drawLine(STUDY_TIME, g, rect, study_time, y_pos);
        y_pos -= dy;
        
        // aqc_date = "created date" since they will be the same in created images
        dy = drawLine(ACQUISITION_DATE, g, rect, acq_date, y_pos);
        y_pos -= dy;
        
        // Study Date
        dy = drawLine(STUDY_DATE, g, rect, study_date, y_pos);
        y_pos -= dy;
        
        // institution
        dy = drawLine(INSTITUTION, g, rect, header[INSTITUTION].value, y_pos);
        y_pos -= dy;
      }
    }
    
    // Heading
    y_pos = (int)rect.getY() + getMargin() + gap;

    if (all) {
      if (header != null) {
        // manufacturer
        int dy = drawRJLine(MANUFACTURER, g, rect, header[MANUFACTURER].value, y_pos);
        y_pos += dy;
        
        // modality
        dy = drawRJLine(MODALITY, g, rect, header[MODALITY].value, y_pos);
        y_pos += dy;
        
        // manufacturer model
        dy = drawRJLine(MANUFACTURER_MOD, g, rect, header[MANUFACTURER_MOD].value, y_pos);
        y_pos += dy;
        
        // station name
        dy = drawRJLine(STATION_NAME, g, rect, header[STATION_NAME].value, y_pos);
        y_pos += dy;
        
        // right study desc
        dy = drawRJLine(STUDY_DESC, g, rect, header[STUDY_DESC].value, y_pos);
        y_pos += dy;
      }
    }
    
    // h2 is always 0, so the y_pos - h2 offsets below have no effect.
    h2 = 0;
    // Bottom right corner, lines stacked upwards
    y_pos = h - getMargin();
    int dy;
    
    if (wwwlStyle) {
      dy = drawRJLine(WWWL_KEY, g, rect, "W = " + df.format(currWW) + "  L = " + df.format(currWL),
          y_pos - h2);
      y_pos -= dy;
    }
    else {
      // The window is turned into a value range, for example WW 400 and WL 40 give "Min = -160.00
      // Max = 240.00".
      double delta = currWW * 0.5;
      double lower = currWL - delta;
      double upper = currWL + delta;
      dy = drawRJLine(WWWL_KEY, g, rect, "Min = " + df.format(lower) + " Max = " + df.format(upper),
          y_pos - h2);
      y_pos -= dy;
    }
    
    if (all) {
      dy = drawRJLine(IMAGE_DIM_KEY, g, rect, imgWidth + " x " + imgHeight, y_pos - h2);
      y_pos -= dy;
      
      // Joins operation names with commas, for example "A,B". An empty list still paints an empty
      // line.
      if(currOperations != null) {
        int numOp = currOperations.size();
        String op ="";
        boolean start=true;
        for(int i=0;i<numOp;i++) {
          XpImageOp xpio = (XpImageOp)(currOperations.get(i));
          if(start) {
            op = xpio.getImageOpName();
          }
          else {
            op += ","+xpio.getImageOpName();
          }
          start = false;
        }
        dy = drawRJLine(SINGLE_OP_KEY, g, rect, op, y_pos - h2);
        y_pos -= dy;
      }
    }
    
    graphics.setFont(oldF);
  }  
  
  /**
   * Returns the image number as text, read from the header that loadDicomTags filled.
   */
  public final String getImageIdDesc() {
    return header[IMAGE].value + "";
  }
  
  /**
   * Returns the lowest index whose stored box contains the point, so the smaller index wins where
   * boxes overlap. Returns -1 if no box contains it.
   */
  public int insideAnnotation(int x, int y) {
    int percent = 25;
    Rectangle2D rc = null;
    
    for (int i=0; i<percent; i++) {
      rc = rects[i];
      if (rc != null) {
        if (rc.contains(x, y)) {
          return i;
        }
      }
    }
    
    return -1;
  }
  
  /**
   * Any index from insideAnnotation maps to a desc entry, and all 25 are filled. The value -1 or
   * any other out-of-range index gives the generic text.
   */
  public String getTooltip(int idx) {
    if (idx >= 0 && idx < 25) {
      return desc[idx];
    }
    else {
      return "Simple Annotation";
    }
  }
  
  /**
   * Simple Annotation Configuration.
   */
  private class SimpleAnnotationConfig implements XpAnnotationConfig {
    /**
     * The view component must be both an XpImageRenderAttributesOwner and a FrameOwner, or a cast
     * throws. If there is no frame or slice, the previous image size is kept.
     */
    public final void configAnnotation(XpAnnotationVc annotation, JComponent vc) {
      XpImageRenderAttributesOwner owner = (XpImageRenderAttributesOwner) vc;
      XpImageRenderAttributes rend_att = owner.getImageRenderAttributes();
      
      currWW = rend_att.getWindowWidth();
      currWL = rend_att.getWindowLevel();
      currOperations = rend_att.getImageOperations();
      
      XpImage image = ((FrameOwner)vc).getFrame();
      if (image != null) {
        XpSlice slice = image.getSlice();
        if (slice != null) {
          imgWidth = slice.width;
          imgHeight = slice.height;
        }
      }
    }
  }
  
  private static class AnnotationTipItem {
    public Rectangle2D r = new Rectangle2D.Double();
  }
}
