/*
 * Implements an abstract region of interest that holds a RoiShapeModel, draws the subclass's draw
 * shape on a visual component, moves it with button-1 drags kept inside the image or a domain
 * rectangle, and computes statistics for the model shape over the current image. All statistics
 * work goes through a RoiStatistics object. It is built lazily by a per-instance creator, or else
 * by the class-wide creator chosen at class load from the property jami.roistatistics.creator. A
 * dirty flag, set when the model or label changes, makes getRoiStatLabel, getPixelStatistics and
 * calcHistogram recompute before they answer. paintShape must run before the display/image
 * conversions and getDisplayBitmap can do anything, because render and syncVc cache the
 * component's transforms, size and graphics transform. Listeners all receive one shared XpRoiEvent
 * whose hint mask is reset before each notification.
 */
package com.ge.med.terra.jami.roi;

import com.ge.med.jnu.statistics.JnHistogram;
import com.ge.med.terra.jami.CPoint;
import com.ge.med.terra.jami.CTransform;
import com.ge.med.terra.jami.XpAppContext;
import com.ge.med.terra.jami.XpGeomUtils;
import com.ge.med.terra.jami.XpHandle;
import com.ge.med.terra.jami.XpImage;
import com.ge.med.terra.jami.XpImageRoiVc;
import com.ge.med.terra.jami.XpLog;
import com.ge.med.terra.jami.XpPixelStatistics;
import com.ge.med.terra.jami.XpPropertiesManager;
import com.ge.med.terra.jami.XpVisualComponent;
import com.ge.med.terra.jami.capable.GraphicEditable;
import com.ge.med.terra.jami.capable.InfoLabelReporter;
import com.ge.med.terra.jami.capable.Replicable;
import com.ge.med.terra.jami.remote.XpRemoteMedicalImage;
import com.ge.med.terra.jami.render.remote.RemoteRoiStatistics;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * An extension of <code>XpRoiHandleContainer</code> which provides
 * statistical calculations over the ROI.
 */
public abstract class XpStatisticsRoi extends XpRoiHandleContainer
	implements Comparable, GraphicEditable, Serializable, InfoLabelReporter, Replicable, PropertyChangeListener {
    /*
     * INSTALLED ROI STATISTICS CREATOR.
     */
    private static RoiStatisticsCreator rsc = null;

    /**
     * The default creator of the RoiStatistics object
     */
    public static class DefaultRoiStatisticsCreator implements RoiStatisticsCreator{
	/**
	 * Returns RemoteRoiStatistics only for remote medical images and JamiRoiStatistics for every
	 * other image, including null, since instanceof is false for null.
	 */
	public RoiStatistics createRoiStatistics(XpImage img) {
	    if( img instanceof XpRemoteMedicalImage) {
		return new RemoteRoiStatistics();
	    }
	    return new JamiRoiStatistics();
	}
    }

    static {
	// Runs once at class load. An unknown class name falls back to the default creator. If the
	// class cannot be instantiated, the helper returns null and rsc is left null.
	rsc = roiStatisticsCreator(
		     XpPropertiesManager.getProperty(
			"jami.roistatistics.creator",
			"com.ge.med.terra.jami.roi.XpStatisticsRoi$DefaultRoiStatisticsCreator"));
    }

    /**
     * Replaces the creator for every instance. An instance that already built rStats keeps it
     * until setImage or setInstanceRoiStatisticsCreator clears it.
     */
    public static void setRoiStatisticsCreator( RoiStatisticsCreator creator) {
	rsc = creator;
    }
    
    public RoiStatisticsCreator getRoiStatisticsCreator() {
	return rsc;
    }

    /**
     * When non-null, this creator takes precedence over the class-wide one in getRoiStatistics. It
     * is transient, so it is null after deserialization.
     */
    private transient RoiStatisticsCreator instance_rsc = null;

    public void setInstanceRoiStatisticsCreator( RoiStatisticsCreator creator) {
	instance_rsc = creator;
	rStats = null; // force to create a new RoiStatistics
    }

    /**
     * The image that statistics are computed on. It is transient, so it stays null after
     * deserialization until setImage is called again.
     */
    private transient XpImage theImage = null;

    /**
     * The RoiStatistics object to perform the stats calculations
     */
    private transient RoiStatistics rStats = null;

    /**
     * For geometric operations.
     */
    private transient XpGeomUtils gu = new XpGeomUtils();

    /**
     * The image location of the previous mouse event.
     */
    private CPoint img_ptPrev = new CPoint((byte) 0);

    /**
     * The image location of the most recent mouse event.
     */
    private CPoint img_pt = new CPoint((byte) 0);

    /**
     * The drag vector between MouseMotion events
     */
    private CPoint dragV = new CPoint((byte) 0);

    /**
     * Temporary image space point.
     */
    private CPoint tempImgPt = new CPoint((byte) 0);

    /**
     * Temporary display space point.
     */
    private CPoint disp_pt = new CPoint((byte) 1);

    /**
     * Two point objects to use for calculations.
     *
     */
    private transient Point2D tmpPoint1 = new Point2D.Double();
    private transient Point2D tmpPoint2 = new Point2D.Double();

    /**
     * Transformation object used for rotations.
     */
    private AffineTransform at = new AffineTransform();

    /**
     * Transformation for conversion between image space and display space.
     */
    private CTransform imgToDisplay = null;

    /**
     * Transformation for conversion between display space and image space.
     */
    private CTransform displayToImg = null;

    /**
     * Stores the location of this object's corresponding VisualComponent,
     * on the screen in pixels.
     */
    private Point screenLocation = new Point();
    /**
     * Filled in place by syncVc, and getComponentBounds returns this same instance, so callers
     * holding it see later updates.
     */
    private Rectangle componentBounds = new Rectangle();

    /**
     * The bounds of the object.
     */
    private transient Point2D[] boundPoint = new Point2D[4];


    /**
     * The full bounds of the dragged object.
     */
    private transient Rectangle2D accumRect = new Rectangle2D.Double();

    /**
     * Top-left corner of the ROI's last accepted position during a drag. roiDragged advances each
     * axis only when the moved bounds fit, and the applied drag vector is the change in this
     * point.
     */
    private transient Point2D effRectPt = new Point2D.Double();

    /**
     *	A debug flag.
     */
    private boolean graphicDebug = false;

    /**
     * A debug frame, upon which the bitmap
     * can be displayed.
     */
    private transient JFrame debugFrame = null;

    /**
     * Debug - display bit Image
     */
    private boolean initDebug = false;

    /**
     * Set while button 1 is held down on the ROI
     */
    private boolean dragPress = false;

    /**
     * Stores the pixel statistics.
     */
    private transient XpPixelStatistics pixelStatistics = null;
    /**
     * True when the statistics and stat label must be recomputed. setRoiLabel, updateModel and
     * subclasses through setDirtyStatistics set it; only calcStatistics clears it.
     */
    private boolean dirtyStatistics = true;

    /**
     * A label object for the ROI.
     */
    private String roiLabel = null;
    /**
     * Marks the label as explicitly set, which stops syncVc from resetting it to the shape id when
     * called with a null component.
     */
    private boolean customLabel = false;

    /**
     * A String to hold Roi statistics info
     */
    private String roiStatLabel = "";
    /**
     * When false, getRoiStatLabel returns the stored label without recomputing, so a label given
     * through setRoiStatLabel survives reads; an explicit calcStatistics still overwrites it.
     */
    private boolean autoStatLabel = true;

    /**
     * To clip or not to clip
     */
    private boolean clipRoi = true;


    /**
     * To hold client-defined properties
     */
    private Map properties = new HashMap();

    /**
     * The listeners notified of ROI events.
     */
    private List roiListener = new ArrayList();

    /**
     * The event that all listeners will see
     */
    private XpRoiEvent roiEvent = new XpRoiEvent(this);

    /**
     * Display dimension, used for the display bitmap
     */
    private int displayWidth = 0;
    /**
     * Both sizes are captured from the component in render. getDisplayBitmap returns the cached
     * image, possibly null, until both are positive.
     */
    private int displayHeight = 0;

    /**
     * Show stats.
     */
    private static boolean showStatistics = true;

    /**
     * Turn on/off calculations of pixel statistics.
     *
     */
    private boolean calcPixStats = true;

    /**
     * For styling.
     */
    private Color color = null;

    /**
     * ROI Shape Model
     */
    private RoiShapeModel rsModel = null;

    /**
     * The first Graphics font seen in drawRoiId is latched here and used for every later label, so
     * later font changes on the Graphics do not affect the label.
     */
    private transient Font roiLabelFont = null;
    /**
     * Display-space box of the last drawn label, used by containsROI when dragging by the label.
     * It is null until a label has been drawn.
     */
    private transient Rectangle2D roiLabelBounds = null;

    /**
     * When true, containsROI also accepts points inside the last drawn label box.
     */
    private boolean dragByRoiLabel = false;

    /**
     * Creates a StatisticsRoi from a Shape.
     */
    public XpStatisticsRoi(Shape shape) {
	init(new RoiShapeModel(shape));
    }

    public XpStatisticsRoi( RoiShapeModel rsModel) {
	init(rsModel);
    }

    /**
     * Registers this object as a property listener on the model, allocates the four bound points,
     * and sets the default label to the shape id. The label is assigned directly, so customLabel
     * stays false.
     */
    private final void init( RoiShapeModel model) {
	setRoiShapeModel(model);
	
	for (int i=0; i < boundPoint.length; i++)
	    boundPoint[i] = new Point2D.Double();

	roiLabel = "" + rsModel.getShapeId();
    }

    /**
     * Get the <code>RoiStatistics</code> object
     * used to calculate image statistics based on the current image
     * @return RoiStatistics The RoiStatistics object
     */
    public RoiStatistics getRoiStatistics() {
	// The statistics object is built only when it is absent and an image is set, so this returns
	// null while no image is set. The instance creator wins over the class-wide one.
	if( rStats == null && theImage != null) {
	    if ( instance_rsc != null) {
		rStats = instance_rsc.createRoiStatistics( theImage);
	    } else {
		rStats = getRoiStatisticsCreator().createRoiStatistics( theImage);
	    }
	    // Binds the new statistics object to the image it was created for; setImage drops it so
	    // that a later image gets a matching object.
	    rStats.setImage( theImage);
	}
	return rStats;
    } 

    public final Shape getModelShape(){
	return rsModel.getShape();
    }

    public Object clone() {
	return null;
    }

    /**
     * Copies each bound point as a fresh clone, copies the debug flag, labels, clip and stats
     * flags, and color, and copies the angle through the target's model. This method does not copy
     * the shape model, image, listeners or client properties.
     */
    protected void copyObject(Object obj) {
	super.copyObject(obj);

	XpStatisticsRoi gsr = (XpStatisticsRoi)obj;

	if (boundPoint != null) {
	    gsr.boundPoint = new Point2D[boundPoint.length];
	    for (int i=0; i < boundPoint.length; i++)
		gsr.boundPoint[i] = (Point2D)boundPoint[i].clone();
	}

	gsr.graphicDebug = graphicDebug;

	gsr.roiLabel = roiLabel;

	gsr.roiStatLabel = roiStatLabel;

	gsr.clipRoi = clipRoi;

	gsr.calcPixStats = calcPixStats;

	gsr.color = color;

	gsr.setAngle(getAngle());
    }

    /**
     * Marks the label as custom and the statistics as dirty, so the next getRoiStatLabel rebuilds
     * its text with the new name.
     */
    public void setRoiLabel(String roiLabel) {
	this.roiLabel = roiLabel;
	customLabel = true;
	dirtyStatistics = true;
    }

    public final String getRoiLabel() {
	return roiLabel;
    }

    public final int getRoiId(){
	return rsModel.getShapeId(); 
    }

    public final void setToolTipText( String text) {
	rsModel.setToolTipText( text);
    }

    public final String getToolTipText() {
	return rsModel.getToolTipText();
    }

    /**
     * The default ignores stats and reports getLength with two decimals. For example, label "3"
     * with length 7.5 gives "3: distance 7.50 mm", and with no image the length reads "0.00".
     */
    public String createRoiStatLabel(XpPixelStatistics stats) {
	double len = getLength();
	String lbl = getRoiLabel() +
	    ": distance " +
	    df.format( len) +
	    " mm";

	return lbl;
    }

    /**
     * Recomputes only when automatic labelling is on and something changed since the last
     * calcStatistics.
     */
    public String getRoiStatLabel() {
	if (autoStatLabel && dirtyStatistics)
	    syncStatistics();
	return roiStatLabel;
    }

    /**
     *  Interface to satisfy InfoLabelReporter
     */
    public final String getInfoLabel() {
	return getRoiStatLabel();
    }

    public final void setRoiStatLabel(String roiStatLabel) {
	this.roiStatLabel = roiStatLabel;
    }

    public final void setAutoStatLabel(boolean autoStatLabel) {
	this.autoStatLabel = autoStatLabel;
    }

    public final boolean isAutoStatLabel() {
	return autoStatLabel;
    }

    public Rectangle2D getBounds2D(){
	return rsModel.getBounds2D();
    }

    public final boolean isClipRoi() {
	return clipRoi;
    }

    public final void setClipRoi(boolean clipRoi) {
	this.clipRoi = clipRoi;
    }

    /**
     * Returns the actual shape to be drawn.
     * For a XpStatisticsRoi, this is the shape defined by the subclass.
     */
    public abstract Shape getDrawShape();

    /**
     * Public entry to syncModel for callers outside the class hierarchy.
     */
    public final void sync(){
	syncModel();
    }

    /**
     * Call when the model changes without its BoundingBox also changing.
     */
    protected final void syncModel(){
	// Lets the model refresh itself and then lets subclasses reposition handles. It does not mark
	// the statistics dirty, unlike updateModel.
	rsModel.syncModel();
	updateHandles();
    }

    protected final void setDirtyStatistics(boolean state) {
	dirtyStatistics = state;
    }

    /**
     * Call when the model or its BoundingBox changes.
     */
    private  void updateModel(){
	// Reached from propertyChange on ROI_SHAPE_MODEL events. The flag is set first so that
	// listeners reacting to the ROI_MODEL event read fresh statistics.
	dirtyStatistics = true;
	updateHandles();
	firePropertyChange( "ROI_MODEL", this);
    }

    /**
     * With no image, pixelStatistics keeps its previous value (null at first), but the label is
     * still rebuilt and the dirty flag cleared either way.
     */
    public void calcStatistics() {
	if (theImage != null) {
	    pixelStatistics = getRoiStatistics().getPixelStatistics( getModelShape(), getAngle());
	}
	roiStatLabel = createRoiStatLabel(pixelStatistics);

	dirtyStatistics = false;
    }

    protected void syncStatistics() {
	calcStatistics();
    }

    /**
     * Delegates to the statistics object for the model shape and angle, and returns 0.0 while no
     * image is set.
     */
    public double getLength() {
	if( theImage != null) {
	    return getRoiStatistics().getLength( getModelShape(), getAngle());
	}
	return 0.0;
    }

    public double getArea() {
	if( theImage != null) {
	    return getRoiStatistics().getArea( getModelShape(), getAngle());
	}
	return 0.0;
    }

    /**
     * Lazily recomputes through syncStatistics, so subclasses overriding syncStatistics control
     * what is returned here.
     */
    public XpPixelStatistics getPixelStatistics() {
	if (dirtyStatistics)
	    syncStatistics();
	return pixelStatistics;
    }

    /**
     * Brings the statistics up to date first, then asks the statistics object to fill the
     * histogram. Returns null when no image is set.
     */
    public JnHistogram calcHistogram( JnHistogram histogram) {
	if (dirtyStatistics)
	    syncStatistics();
	    
	if (theImage != null) {
	    return getRoiStatistics().calcHistogram( getModelShape(), getAngle(), histogram);
	}

	return null;
    }

    /**
     *	Draws the Shape.
     */
    protected void render(XpVisualComponent vc, Graphics2D g2){
	// The incoming color is saved so the Graphics is handed back with the color it arrived with.
	Color prevColor = g2.getColor();

	// Cached for getDisplayBitmap, which sizes its bitmap to the last rendered component.
	displayWidth = vc.getWidth();
	displayHeight = vc.getHeight();

	Shape s = getDrawShape();

	/*
	 * Only draw shadow if desired.
	 */
	if(XpAppContext.isShadowed()){
	    // The shadow is the same outline in black, drawn one pixel right and down before the main
	    // stroke; the translation is undone so the main stroke is not offset.
	    g2.setColor(Color.black);
	    g2.translate(1,1);
	    g2.draw(s);
	    g2.translate(-1,-1);
	}

	/*
	 * Draw the object.
	 */
	if (color != null)
	    g2.setColor(color);
	else {
	    // An explicit color always wins. Otherwise the selected color is used only when the model
	    // is both selected and editable.
	    if(rsModel.isSelected() && rsModel.isEditable())
		g2.setColor(XpAppContext.getSelectedColor());
	    else
		g2.setColor(XpAppContext.getUnSelectedColor());
	}

	// Records the transform in effect for the draw, so getDisplayBitmap can fill the shape at the
	// same display position.
	display_tx.setTransform(g2.getTransform());
	g2.draw( s);

	g2.setColor(prevColor);

	/*
	 * Debuggin'
	 */
	if (graphicDebug) {
	    // The debug frame is opened once per enabling of graphicDebug; after that it is only
	    // repainted.
	    if( !initDebug) {
		initDebug = true;
		displayBitImage("Roi");		
	    }
	    if (debugFrame != null)
		debugFrame.repaint();
	}
    }

    /**
     * syncVc must run before render, so the cached transforms, tooltip and screen location match
     * this component.
     */
    public final void paintShape(XpVisualComponent vc, Graphics2D g2){
	syncVc(vc);
	render(vc, g2);
    }

    /**
     * Uses the centre of the model's unrotated bounds; for example, bounds at (10,20) with width
     * 40 and height 60 give (30,50).
     */
    public void getCenter(Point2D pt) {
	Rectangle2D br = rsModel.getBounds2D();
	pt.setLocation(br.getX() + br.getWidth()/2., br.getY() + br.getHeight()/2.);
    }

    /**
     * Checks the label box in display coordinates first, then tests the image-space point against
     * the model's axis-aligned bounds rather than the draw shape. A point inside the box but
     * outside the drawn outline therefore still counts.
     */
    public boolean containsROI(XpVisualComponent vc, int x, int y) {
	if (vc != null) {

	    if (isDragByRoiLabel()) {
		Rectangle2D rlb = getRoiLabelBounds();
		if( rlb != null && rlb.contains(x, y)) {
		    return true;
		}
	    }

	    /*
	     * Convert the display coordinates to image coordinates.
	     * Use the untransformed bounds to check for containment.
	     */
	    disp_pt.x = x;
	    disp_pt.y = y;
	    vc.transform(disp_pt, img_pt, (byte) 0);

	    return getBounds2D().contains(img_pt.x, img_pt.y);
	}
	else
	    return false;
    }

    /**
     * The screen location is read only while the component is showing, because AWT's
     * getLocationOnScreen throws otherwise. In the null branch, setRoiLabel also sets customLabel,
     * so the label is reset to the id at most once.
     */
    private void syncVc(XpVisualComponent vc){
	XpImageRoiVc vcx = (XpImageRoiVc)vc;

	if(vcx != null){
	    vcx.setToolTipText(rsModel.getToolTipText());
	    displayToImg = vcx.getTransform((byte) 1, (byte) 0);
	    imgToDisplay = vcx.getTransform((byte) 0, (byte) 1);
	    if( vcx.isShowing()) {
		screenLocation = vcx.getLocationOnScreen();
	    }
	    vcx.getBounds( componentBounds);
	}
	else if (!customLabel)
	    setRoiLabel("" + getRoiId());
    }

    public final void addRoiEventListener(XpRoiEventListener l){
	roiListener.add(l);
    }

    public final void removeRoiEventListener(XpRoiEventListener l){
	roiListener.remove(l);
    }

    /**
     * Requires an image to be set; both sizes come from its current slice.
     */
    public final int getImageWidth(){
	return getImage().getSlice().width;
    }

    public final int getImageHeight(){
	return getImage().getSlice().height;
    }

    /**
     * Clamps each axis into the domain, or else the image, keeping the upper edge exclusive. For
     * example, with width 512 and no domain, x=600 becomes 511 and x=-3 becomes 0. When clipping
     * is off, pt is left untouched.
     */
    protected final void clipPoint(double x, double y, Point2D pt){
	if (clipRoi) {
	    double ullx = 0, ully = 0, lrlx = getImageWidth(), lrly = getImageHeight();
	    if (domain != null) {
		ullx = domain.getX();
		ully = domain.getY();
		lrlx = ullx + domain.getWidth();
		lrly = ully + domain.getHeight();
	    }	    
	    if (x < ullx) x = ullx;
	    if (x >= lrlx) x = lrlx - 1;
	    if (y < ully) y = ully;
	    if (y >= lrly) y = lrly - 1;
	    pt.setLocation(x, y);
	}
    }

    protected final void clipPoint(Point2D pt){
	clipPoint(pt.getX(), pt.getY(), pt);
    }

    /**
     * The Graphics transform captured during the last render; getDisplayBitmap replays it.
     */
    private AffineTransform display_tx = new AffineTransform();
    private BufferedImage display_bitimg = null;

    /**
     * Fills the draw shape into a binary bitmap of the display's size.
     */
    public BufferedImage getDisplayBitmap() {
	// The bitmap is reallocated only when the display size changed. It stays null until render has
	// recorded a positive size.
	if( displayWidth > 0 && displayHeight > 0) {
	    if ( display_bitimg == null ||
	     display_bitimg.getWidth() != displayWidth ||
	     display_bitimg.getHeight() != displayHeight)
	    {
		display_bitimg = new BufferedImage( displayWidth, displayHeight, BufferedImage.TYPE_BYTE_BINARY);
	    }

	    // The reused bitmap still holds the previous fill, so it is zeroed before the shape is
	    // drawn.
	    Arrays.fill(((DataBufferByte)display_bitimg.getRaster().getDataBuffer()).getData(), (byte)0);
	    Graphics2D g2 = (Graphics2D)display_bitimg.getGraphics();
	    g2.transform( display_tx);
	    g2.fill( getDrawShape());
	    g2.dispose();
	}
	return display_bitimg;
    }

    /**
     * Needs an image, since getRoiStatistics returns null without one; the pixels come from the
     * model shape at the current angle.
     */
    public final BufferedImage getBitmap(){
	return getRoiStatistics().getPixels( getModelShape(), getAngle());
    }

    /**
     * Dropping rStats lets the next call build a statistics object that suits the new image, for
     * example a remote one. syncModel then refreshes the model and handles before listeners hear
     * of the change.
     */
    public void setImage(XpImage img) {
	theImage = img;
	rStats = null;  // force to create a new RoiStatistics

	syncModel();

	if(roiListener != null && roiEvent != null){
	    roiEvent.setHintMask(4);
	    
	    // Listeners are iterated over an array snapshot, so a listener may add or remove listeners
	    // during imageChanged.
	    Object []l = roiListener.toArray();
	    if(l != null){
		for(int i=0; i<l.length; i++){
		    XpRoiEventListener li = (XpRoiEventListener)l[i];
		    if(li != null)
			li.imageChanged(roiEvent);
		}
	    }
	}
    }

    public final boolean isCalcPixelStats() {
	return calcPixStats;
    }

    protected final void setCalcPixelStats(boolean calcPixStats) {
	this.calcPixStats = calcPixStats;
    }

    public final XpImage getImage(){
	return theImage;
    }

    /*
     * DRAW OTHER STUFF
     */
    protected void drawRoiId(XpVisualComponent vc, Graphics2D g2, XpHandle h) {
	/*
	 * Draw ROI ID
	 */
	h.getDisplayLocation( vc, tmpPoint1);
	// The label color defaults to the handle's foreground. It is replaced by the static selected
	// or unselected id color when that color is set.
	Color c = h.getForeground();
	if (isSelected()) {
	    if (selRoiIdColor != null)
		c = selRoiIdColor;
	} else {
	    if (unselRoiIdColor != null)
		c = unselRoiIdColor;
	}
	// Places the label baseline 7 pixels right of and 5 pixels above the handle's display
	// location.
	double x = tmpPoint1.getX() + 7. ;
	double y = tmpPoint1.getY() - 5.;
	g2.setColor( c);
	drawRoiId(g2, x, y);
    }

    public void setDragByRoiLabel(boolean dragRoiId) {
	this.dragByRoiLabel = dragRoiId;
    }

    public boolean isDragByRoiLabel() {
	return dragByRoiLabel;
    }

    protected Rectangle2D getRoiLabelBounds() {
	return roiLabelBounds;
    }

    /**
     * Falls back to the numeric id when the label is null, and restores the caller's font before
     * returning.
     */
    protected void drawRoiId(Graphics2D g2, double x, double y) {
	float fx = (float)x;
	float fy = (float)y;
	String roiId = getRoiLabel();
	if (roiId == null) {
	    roiId = "" + getRoiId();
	}
	Font f = g2.getFont();
	if (roiLabelFont != null) {
	    g2.setFont(roiLabelFont);
	} else {
	    roiLabelFont = f;
	}
	g2.drawString(roiId, fx, fy);	

	/*
	 * Update the bounds rectangle for the label.
	 */
	roiLabelBounds = roiLabelFont.getStringBounds(roiId, g2.getFontRenderContext());
	// getStringBounds is relative to the baseline origin and its y is usually negative (the
	// ascent). Adding the draw point moves the box into display coordinates, extending above fy.
	roiLabelBounds.setRect( fx + roiLabelBounds.getX(), 
		fy + roiLabelBounds.getY(),
		roiLabelBounds.getWidth(),
		roiLabelBounds.getHeight());
	g2.setFont(f);
    }

    public final void setSelected(boolean b){
	rsModel.setSelected(b);
    }

    public final boolean isSelected(){
	return rsModel.isSelected();
    }

    public final double getAngle(){
	return rsModel.getAngle();
    }

    public final void setAngle(double rads){
	rsModel.setAngle(rads);
    }

    /*
     * XpRoiHandleListener Interface which allows for syncing statistics.
     * Overridden by subclasses that need to do something before notifing
     * other listeners of the event.
     * If so, they must be sure to call the appropriate super.xxx(e) method.
     */
    public void anchorDragged(MouseEvent e, CPoint pt, Object anchor){
	// The listener count is read once before the loop, so listeners added during notification are
	// not called for this event.
	int cnt = roiListener.size();
	roiEvent.setHintMask(7);
	for(int i=0; i < cnt; i++)
	    ((XpRoiEventListener)roiListener.get(i)).roiDragged(roiEvent);
    }

    public void anchorPressed(MouseEvent e, Object anchor){
	int cnt = roiListener.size();
	roiEvent.setHintMask(0);
	for(int i=0; i < cnt; i++)
	    ((XpRoiEventListener)roiListener.get(i)).roiPressed(roiEvent);
    }

    public void anchorReleased(MouseEvent e, Object anchor){
	int cnt = roiListener.size();
	roiEvent.setHintMask(0);
	for(int i=0; i < cnt; i++)
	    ((XpRoiEventListener)roiListener.get(i)).roiReleased(roiEvent);
    }

    /**
     * Update the GraphicHandle locations.
     * This allows subclasses to update their handle locations no matter which
     * coordinate system is used when changes are made.
     */
    protected void updateHandles(){
    }

    /**
     * Converts display coords to image coords, accounting for rotation.
     */
    protected final void getImagePoint(double x, double y, Point2D pt){
	disp_pt.x = x;
	disp_pt.y = y;

	// Before paintShape has cached a transform, pt is left unchanged.
	if( displayToImg != null) {

	    displayToImg.transform(disp_pt, tempImgPt);
	    getCenter(tmpPoint1);
	    double cx = tmpPoint1.getX();
	    double cy = tmpPoint1.getY();
	    at.setToIdentity();
	    // Rotates by +angle about the centre, the reverse of getDisplayPoint's -angle. For
	    // example, with angle π/2 and centre (0,0), (1,0) maps to (0,1).
	    at.rotate(getAngle(), cx, cy);
	    tmpPoint1.setLocation(tempImgPt.x, tempImgPt.y);
	    at.transform(tmpPoint1, tmpPoint2);
	    pt.setLocation(tmpPoint2);

	}

    }

    protected final void getImagePoint(Point2D gPt, Point2D iPt){
	getImagePoint(gPt.getX(), gPt.getY(), iPt);
    }

    protected final void imageToDisplay( CPoint img, CPoint disp) {
	if( imgToDisplay != null) {
	    imgToDisplay.transform( img, disp);
	}
    }

    protected final void displayToImage( CPoint disp, CPoint img) {
	if( displayToImg != null) {
	    displayToImg.transform( disp, img);
	}
    }

    public final Rectangle getComponentBounds() {
	return componentBounds;
    }

    /**
     * Converts an image coord point to a display coord point
     */
    protected final void getDisplayPoint(double x, double y, Point2D pt) {
	// De-rotates the image point by -angle about the centre, then maps it to display space. pt is
	// set only when a transform has been cached.
	getCenter(tmpPoint1);
	double cx = tmpPoint1.getX();
	double cy = tmpPoint1.getY();
	double angle = getAngle();
	
	at.setToIdentity();
	at.rotate(-angle, cx, cy);
	tmpPoint1.setLocation( x, y);
	at.transform(tmpPoint1, tmpPoint2);
	tempImgPt.x = tmpPoint2.getX(); 
	tempImgPt.y = tmpPoint2.getY();
	// tempImgPt is shared with getImagePoint and may still hold a z value from an earlier
	// transform.
	tempImgPt.z = 0.0;

	if( imgToDisplay != null) {
	    imgToDisplay.transform( tempImgPt, disp_pt);
	    pt.setLocation(disp_pt.x, disp_pt.y);
	}
    }

    protected final void getDisplayPoint(Point2D iPt, Point2D gPt) {
	getDisplayPoint( 
	    iPt.getX(), 
	    iPt.getY(),
	    gPt);
    }

    /**
     * Gives a de-rotated version of the point relative to the center.
     */
    protected void getRotatedPoint(double x, double y, Point2D pt){
	// Rotates by the negative of the ROI angle about the bounds centre, delegating the math to
	// XpGeomUtils.
	getCenter(tmpPoint1);
	double cx = tmpPoint1.getX();
	double cy = tmpPoint1.getY();

	getRotatedPoint(x, y, -getAngle(), cx, cy, pt);
    }

    /**
     * De-rotates the point about the center and moves the handle there.
     */
    protected final void getRotatedPoint(double x, double y, XpHandle hdl){
	// The centre is copied into locals before tmpPoint1 is reused as the output point.
	getCenter(tmpPoint1);
	double cx = tmpPoint1.getX();
	double cy = tmpPoint1.getY();

	getRotatedPoint(x, y, -getAngle(), cx, cy, tmpPoint1);
	hdl.setLocation(tmpPoint1.getX(), tmpPoint1.getY());
    }

    protected final void getRotatedPoint(double x, double y, double angle,
				   double cx, double cy, Point2D pt){
    	gu.getRotatedPoint(x, y, angle, cx, cy, pt);
    }

    /**
     * Hook for subclasses to move the shape. roiDragged calls it only with a non-zero image-space
     * vector that is already limited to the allowed bounds.
     */
    protected void dragMouse( CPoint v) {
    }

    private Rectangle2D domain = null;

    /**
     * Stores a copy, so later changes to r do not move the limits. A null argument makes clipping
     * and dragging fall back to the image size.
     */
    public void setDomain( Rectangle2D r) {
	domain = null;
	if( r != null) {
            domain = (Rectangle2D)r.clone();
	}
    }

    public Rectangle2D getDomain() {
	return domain;
    }

    public void roiClicked(MouseEvent e) {
    }

    /**
     * Seeds accumRect and effRectPt from the current bounds and img_ptPrev from the press point;
     * roiDragged measures every move against these. The cursor is saved only when the ROI is
     * editable.
     */
    public void roiPressed(MouseEvent e){
	XpImageRoiVc vc = (XpImageRoiVc)e.getSource();
	int maskin = e.getModifiers();
	Point pt = e.getPoint();

	/*
	 * BUTTON1 is used for the "drag" operation.
	 */
	if((maskin & MouseEvent.BUTTON1_MASK) != 0){
	    if( vc != null && rsModel.isEditable()) {
		prevCursor = vc.getCursor();
		vc.setCursor( PRESELECT_CURSOR);
	    }
	    dragPress = true;
	}

	/*
	 * Store the subject's last successful definition for containment of its points.
	 */
	Rectangle2D sr = getBounds2D();
	accumRect.setFrame(sr.getX(), sr.getY(), sr.getWidth(), sr.getHeight());
	effRectPt.setLocation( sr.getX(), sr.getY());

	/*
	 * Use the untransformed point for a reference.
	 */
	disp_pt.setLocation(pt.x, pt.y, 0.);

	if( vc != null) {
	    vc.transform( disp_pt, img_ptPrev, (byte) 0);
	}

	notifyPressed();
    }


    //
    //	Notify listeners of Pressed event.
    //
    protected void notifyPressed() {
	int cnt = roiListener.size();
	roiEvent.setHintMask(0);
	for(int i=0; i < cnt; i++) {
	    ((XpRoiEventListener)roiListener.get(i)).roiPressed(roiEvent);
	}
    }

    //
    //	Notify listeners of Released event.
    //
    protected void notifyReleased() {
	int cnt = roiListener.size();
	roiEvent.setHintMask(0);
	for(int i=0; i < cnt; i++) {
	    ((XpRoiEventListener)roiListener.get(i)).roiReleased(roiEvent);
	}
    }

    /**
     * Restores the cursor saved on press, or the default when none was saved. Clearing dragPress
     * lets roiEntered and roiExited change the cursor again.
     */
    public void roiReleased(MouseEvent e){

	XpImageRoiVc vc = (XpImageRoiVc)e.getSource();
	int maskin = e.getModifiers() & MouseEvent.BUTTON1_MASK;

	if(vc != null)
	    if( prevCursor != null) {
	       vc.setCursor( prevCursor);
	    } else {
		vc.setCursor(Cursor.getDefaultCursor());
	    }

	dragPress = false;

	notifyReleased();
    }

    private Cursor prevCursor = null;
    private Cursor old_cursor = null;

    private static final Cursor SELECTION_CURSOR = new Cursor( Cursor.CROSSHAIR_CURSOR);

    private static final Cursor PRESELECT_CURSOR = new Cursor( Cursor.HAND_CURSOR);

    /**
     * Saves the current cursor and shows the preselect cursor.
     */
    public void roiEntered( MouseEvent e) {
	XpImageRoiVc vc = (XpImageRoiVc)e.getSource();
	if( ! dragPress && vc != null && rsModel.isEditable()) {
	    old_cursor = vc.getCursor();
	    vc.setCursor( PRESELECT_CURSOR);
	}
    }

    /**
     * Restores the saved cursor.
     */
    public void roiExited( MouseEvent e) {
	XpImageRoiVc vc = (XpImageRoiVc)e.getSource();
	if( ! dragPress && vc != null) {
	    vc.setCursor( old_cursor != null ? old_cursor : Cursor.getDefaultCursor());
	    old_cursor = null;
       }
    }

    /**
     * Unselected ROIs ignore drags entirely, and no drag notification is sent for them.
     */
    public void roiDragged(MouseEvent e){
        if ( ! isSelected()) {
	    return;
	}

	XpImageRoiVc vc = (XpImageRoiVc)e.getSource();
	int maskin = e.getModifiers();
	Point pt = e.getPoint();

	if((maskin & MouseEvent.BUTTON1_MASK) != 0){
	    XpImage img = getImage();
	    if( img != null) {
		int iw = img.getSlice().width;
		int ih = img.getSlice().height;

		double ullx = 0, ully = 0, lrlx = iw, lrly = ih;
		if (domain != null) {
		    ullx = domain.getX();
		    ully = domain.getY();
		    lrlx = ullx + domain.getWidth();
		    lrly = ully + domain.getHeight();
		}

		disp_pt.setLocation(pt.x, pt.y, 0.);

		vc.transform( disp_pt, img_pt, (byte) 0);
	    
		double x = accumRect.getX();
		double y = accumRect.getY();
		double w = accumRect.getWidth();
		double h = accumRect.getHeight();

		dragV.setPoint(img_ptPrev, img_pt);

		/*
		 * If subject fits inside the image or domain bounds,
		 * translate the object anywhere it fits.
		 * Otherwise, only let it move in the direction it still fits.
		 */
		accumRect.setFrame(x + dragV.x, y + dragV.y, w, h);
		// accumRect keeps the unconstrained position, so rejected moves still accumulate. With
		// width 512, x=400 and w=100, a +20 drag gives crxw=520 and is refused; dragging back by
		// -20 returns to 400, which fits, so the shape stays put until the pointer comes back.
		double crx = accumRect.getX();
		double cry = accumRect.getY();
		double crxw = crx+w;
		double cryh = cry+h;

		double effx = effRectPt.getX();
		double effy = effRectPt.getY();
		if (isClipRoi()) {
		    if( crx >= ullx && crx < lrlx &&
			crxw >= ullx && crxw < lrlx )
		    {
			effRectPt.setLocation( crx, effRectPt.getY());
		    }

		    if( cry >= ully && cry < lrly &&
			cryh >= ully && cryh < lrly )
		    {
			effRectPt.setLocation( effRectPt.getX(), cry);
		    }
		}
		else {
		    effRectPt.setLocation( crx, cry);
		}

		// The vector passed on is the accepted move only, which is zero on an axis whose move was
		// refused.
		dragV.x = effRectPt.getX() - effx;
		dragV.y = effRectPt.getY() - effy;

		if (dragV.x != 0 || dragV.y != 0) {
		   dragMouse( dragV);
		   vc.repaint();
		}
		// The previous point advances on every event, because accumRect already carries any
		// refused offset.
		img_ptPrev.setPoint(img_pt);
	    }
	}

	// Listeners are notified on every drag of a selected ROI, even when no button-1 move happened.
	notifyDragged();
    }

    protected void notifyDragged() {
	int cnt = roiListener.size();
	roiEvent.setHintMask(4);
	for(int i=0; i < cnt; i++) {
	    ((XpRoiEventListener)roiListener.get(i)).roiDragged(roiEvent);
	}
    }

    public final boolean isGraphicDebug() {
	return graphicDebug;
    }

    /**
     * Disabling hides the frame and resets initDebug, so re-enabling reopens the same frame on the
     * next render.
     */
    public final void setGraphicDebug(boolean graphicDebug) {
	this.graphicDebug = graphicDebug;
	if (!this.graphicDebug) {
	    if (debugFrame != null)
		debugFrame.setVisible(false);
	    initDebug = false;
	}
    }

    /**
     * Draws the bitmap unscaled with nearest-neighbour interpolation, so individual mask pixels
     * stay sharp.
     */
    private class ImgPanel extends JPanel {
	private BufferedImage img = null;
	private AffineTransform at = null;
	public ImgPanel( BufferedImage img) {
	    this.img = img;
	    at = new AffineTransform();
	}
	public void paintComponent(Graphics g) {
	    Graphics2D g2 = (Graphics2D)g;
	    g2.setRenderingHint( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
	    g2.setRenderingHint( RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);

	    g2.drawImage( this.img, this.at, null);
	}
    }

    /**
     * The frame is built once from the pixels fetched at that moment, and the panel keeps that
     * image object. It needs an image set, and does nothing when pixel statistics are turned off.
     */
    public void displayBitImage(String title) {
	if( !calcPixStats) {
	    return;
	}
	if (debugFrame == null)	{
	    debugFrame = new JFrame(title);

	    BufferedImage img = getRoiStatistics().getPixels( getModelShape(), getAngle());
	    int sw = img.getWidth();
	    int sh = img.getHeight();
	    JPanel jPanel1 = new ImgPanel(img);
	    Dimension d = new Dimension( sw, sh);
	    jPanel1.setBackground( Color.white);
	    jPanel1.setMinimumSize(d);
	    jPanel1.setPreferredSize(d);

	    debugFrame.getContentPane().add(jPanel1, "Center");
	    debugFrame.pack();
	}
	debugFrame.setVisible(true);
    }

    public final Point getLocationOnScreen() {
	return screenLocation;
    }

    /**
     * Orders ROIs by id ascending; for example, ids 2 and 5 give -1. Anything that is not a
     * XpStatisticsRoi, including null, makes this object compare as greater.
     */
    public final int compareTo(Object b) {
	if (b instanceof XpStatisticsRoi) {
	    XpStatisticsRoi gsrb = (XpStatisticsRoi)b;
	    if (gsrb.getRoiId() > getRoiId())
		return -1;
	    else if (gsrb.getRoiId() < getRoiId())
		return 1;
	    return 0;
	}
	return 1;
    }

    /**
     * Gives at least one integer digit and exactly two decimals, so 0.5 prints as "0.50"; df0
     * prints whole numbers only.
     */
    private static final DecimalFormat df = new DecimalFormat("###0.00");
    private static final DecimalFormat df0 = new DecimalFormat("###0");

    protected final String statFormat(double d) {
	return df.format(d);
    }
    protected final String statFormat0(double d) {
	return df0.format(d);
    }

    public final void setEditable(boolean editable) { 
	rsModel.setEditable(editable);
    }

    public final boolean isEditable() { 
	return rsModel.isEditable();
    }

    public final Color getColor(){
	return color;
    }

    public final void setColor( Color color){
	this.color = color;
    }

    /**
     * Static, so the setting is shared by every ROI. It is not read anywhere in this class.
     */
    public static boolean isShowStatistics() {
	return showStatistics;
    }

    public static void setShowStatistics( boolean show) {
	showStatistics = show;
    }

    /*
     * PropertyChangeListener Interface
     *
     */
    public void propertyChange(PropertyChangeEvent pce) {
	if( pce.getPropertyName().equals( "ROI_SHAPE_MODEL")) {
	    updateModel();
	} else if( pce.getSource() instanceof RoiShapeModel) {
	    firePropertyChange(pce.getPropertyName(),pce.getNewValue());
	}
    }

    private void writeObject(ObjectOutputStream oos) throws IOException {
	try {
	    // The display bitmap is a cache that cannot be serialized; getDisplayBitmap rebuilds it.
	    display_bitimg = null;
	    oos.defaultWriteObject();
	}
	catch(IOException e) {
	    // The IOException is printed and rethrown.
	    e.printStackTrace();
	    throw e;
	}
    }

    /**
     * Recreates the transient helper objects after deserialization.
     */
    private void readObject(ObjectInputStream ois) throws IOException {
	// Transient helpers are recreated. The image, statistics object, instance creator, label font
	// and label bounds stay null until they are set or drawn again.
	try {
	    ois.defaultReadObject();
	    tmpPoint1 = new Point2D.Double();
	    tmpPoint2 = new Point2D.Double();
	    boundPoint = new Point2D[4];
	    for (int i=0; i < boundPoint.length; i++)
		boundPoint[i] = new Point2D.Double();
	    gu = new XpGeomUtils();
	    accumRect = new Rectangle2D.Double();
	    effRectPt = new Point2D.Double();
	}
	catch(java.lang.ClassNotFoundException e) {
	    e.printStackTrace();
	    // Wraps the missing-class error in an IOException that keeps it as the cause.
	    throw new IOException(e.toString(), e);
	}
	catch(IOException e) {
	    e.printStackTrace();
	    throw e;
	}
    }


    /**
     * Registers for three property names, each of which reaches propertyChange.
     */
    protected void setRoiShapeModel(RoiShapeModel rsModel) {
	this.rsModel = rsModel;
	this.rsModel.addPropertyChangeListener( "ROI_SHAPE_MODEL", this);
	this.rsModel.addPropertyChangeListener( "COMPONENT_SELECTED", this);
	this.rsModel.addPropertyChangeListener( "COMPONENT_UNSELECTED", this);
    }

    /**
     * The named class needs a public no-argument constructor. Reflection failures are printed and
     * make this return null, while an unknown name falls back to the default creator.
     */
    private static RoiStatisticsCreator roiStatisticsCreator( String clsName) {
	Class cls = null;
	RoiStatisticsCreator psc = null;
	Object o = null;
	try {
	    cls = Class.forName( clsName);
	    XpLog.logger().config( "Using ROI Statistics Creator = " + clsName);
	}
	catch(ClassNotFoundException cnfe) {
	    cls = XpStatisticsRoi.DefaultRoiStatisticsCreator.class;
	    XpLog.logger().severe( "RoiStatisticsCreator class not found : " + clsName);
	    XpLog.logger().severe( "Will use default creator             : " + cls);
	}

	if( cls != null) {
	    try {
		Constructor ctor = cls.getConstructor( new Class[0]);
		if( ctor != null) {
		    psc = (RoiStatisticsCreator)ctor.newInstance( new Object[0]);
		}
	    }
	    catch( NoSuchMethodException nsme ) {
		nsme.printStackTrace();
	    }
	    catch( InvocationTargetException ite) {
		ite.printStackTrace();
	    }
	    catch( IllegalAccessException iae) {
		iae.printStackTrace();
	    }
	    catch( InstantiationException ie) {
		ie.printStackTrace();
	    }
	}
	else {
	    XpLog.logger().severe( "This should not happen !!!  No RoiStatisticsCreator !!!");
	}
	return psc;
    }

    /*
     *	set/get generic properties
     */
    public void setClientProperty( String name, Object prop) {
	properties.put( name, prop);
    }

    public Object getClientProperty( String name) {
	return properties.get( name);
    }

    public Object removeClientProperty( String name) {
	return properties.remove( name);
    }

    /**
     * Prints only when there are properties, in the HashMap's unspecified iteration order.
     */
    public void printClientProperties() {
	if (properties.size() > 0) {
	    System.out.println("------------------------------");
	    System.out.println("Roi: " + getRoiLabel());
	    System.out.println("------------------------------");
	    int cnt = 0;
	    Set entrySet = properties.entrySet();
	    Iterator it = entrySet.iterator();
	    while( it.hasNext()) {
		Map.Entry me = (Map.Entry)it.next();
		System.out.println(" [" + cnt + "] " + me.getKey() + " --- " + me.getValue());
		cnt++;
	    }
	}
    }

    /**
     * Static, so shared by every ROI. Null means the label keeps the handle's foreground color.
     */
    private static Color selRoiIdColor = null;
    private static Color unselRoiIdColor = null;

    public static void setSelectedRoiIdColor( Color c) {
	selRoiIdColor = c;
    }

    public static Color getSelectedRoiIdColor() {
	return selRoiIdColor;
    }

    public static void setUnselectedRoiIdColor( Color c) {
	unselRoiIdColor = c;
    }

    public static Color getUnselectedRoiIdColor() {
	return unselRoiIdColor;
    }
}
