/*
 * Draws a measurement grid over an image viewport: two axes crossing at the viewport centre,
 * evenly spaced grid lines, short tick marks along both axes, and a numeric label beside each grid
 * line. Unless a drag is in progress, each paintShape call runs initPaint, which reads image size,
 * viewport size, pixel dimensions and render attributes from the port and builds an
 * image-to-display transform. From that transform it derives display spacings and a subdivision
 * factor, has initLines allocate the point and label arrays, and fills them. While the optional
 * move handle is dragged, anchorDragged shifts every stored point by the mouse delta in place, and
 * mousedrag keeps paintShape from recomputing the layout until anchorReleased clears it.
 */
package com.ge.med.terra.jami;

import com.ge.med.terra.jami.capable.Replicable;
import com.ge.med.terra.jami.render.XpImageRenderAttributes;
import com.ge.med.terra.jami.roi.XpRoiHandleContainer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.text.DecimalFormat;

public class XpImageGrid extends XpRoiHandleContainer implements Replicable {
    /**
     * Grid line spacing in the same unit as the frame's pixel dimensions; initPaint divides it by
     * the pixel size to get image pixels.
     */
    private double _gridSpacing;
    private double _tickSpacing;
    /**
     * Full length of one tick mark; initPaint converts half of it, so a tick reaches that far on
     * each side of its axis.
     */
    private double _tickLength;
    private boolean _gridLinesON;
    /**
     * Only the exact value "DOTTED" makes drawLine switch stroke; any other value, including null,
     * leaves the Graphics2D's current stroke in use.
     */
    private String _lineStyle;
    /**
     * The four counters are fill positions into the arrays below and are reset to zero by
     * initLines; the point counters advance by two per segment, the text counter by one per label,
     * the axis counter by one per axis.
     */
    private int _numberOfTickLines;
    private int _numberOfPolyLines;
    private int _numberOfAxis;
    private int _numberOfTexts;
    private double _centerX;
    private double _centerY;
    private int _rectWidth;
    private int _rectHeight;
    /**
     * Display pixels per image pixel measured along x, set in initPaint; the field zoom holds the
     * grid subdivision factor derived from it.
     */
    private double _zoom;
    private double _pixelSizeX;
    private double _pixelSizeY;
    private int _xTextOffset;
    private int _yTextOffset;
    /**
     * imgDispTrans maps image coordinates to display coordinates and dispImgTras is its inverse;
     * they alias transform and _tempTrans, which initPaint overwrites on every layout.
     */
    private CTransform imgDispTrans;
    private CTransform dispImgTras;
    private XpSingularPort vp;
    /**
     * Flat arrays of segment endpoints: entries 2k and 2k+1 form one segment.
     */
    private CPoint[] _polyLine;
    private CPoint[] _axis;
    private CPoint[] _text;
    private CPoint[] _tickLine;
    /**
     * Label strings parallel to _text, one string per label position.
     */
    private String[] _textValue;
    private CPoint centerImagePoint;
    private CPoint oneImageTick;
    private CPoint oneImageGrid;
    private CPoint imageTickDelta;
    private CPoint centerPoint;
    private CPoint oneTick;
    private CPoint oneGrid;
    private CPoint tickDelta;
    private CPoint p1;
    private CPoint p2;
    private CPoint p3;
    private CPoint p4;
    private Color col;
    private static final DecimalFormat df;
    /**
     * True between a drag and the release; while set, paintShape keeps the shifted points instead
     * of rebuilding them.
     */
    private boolean mousedrag;
    private static final String DOTTEDLINE = "DOTTED";
    CPoint disp;
    CPoint imp;
    XpHandle moveHandle;
    private boolean selected;
    double cmWidth;
    double cmHeight;
    int nbOfCmW;
    int nbOfCmH;
    double zoom;
    double cmWidth_o;
    double cmHeight_o;
    double cmTHeight;
    double cmTWidth;
    double tickDeltaX;
    double tickDeltaY;
    int nbOfCmTH;
    int nbOfCmTW;
    double height_2;
    double width_2;
    boolean showHandle;
    /**
     * Dash of 2 units drawn and 1 unit skipped, repeated; the stroke is 1 pixel wide with butt
     * caps and miter joins.
     */
    float[] dashPattern;
    BasicStroke dottedStrk;
    private XpGeomUtils gu;
    private CTransform transform;
    private CTransform _tempTrans;
    private Rectangle viewport;
    private AffineTransform tx;
    XpSingularPort colneVp;
    XpImageRenderAttributes orgattr;
    /**
     * Viewport and image sizes used until initPaint reads real values from a port.
     */
    int vp_w, vp_h;
    int w,h;

    /**
     * A null port is allowed: initPaint then finds the port through the component's parent chain.
     */
    public XpImageGrid(final XpSingularPort vp) {
        this._gridSpacing = 50.0;
        this._tickSpacing = 10.0;
        this._tickLength = 5.0;
        this._gridLinesON = true;
        this._lineStyle = null;
        this._numberOfTickLines = 0;
        this._numberOfPolyLines = 0;
        this._numberOfAxis = 0;
        this._numberOfTexts = 0;
        this._centerX = 0.0;
        this._centerY = 0.0;
        this._rectWidth = 0;
        this._rectHeight = 0;
        this._zoom = 0.0;
        this._pixelSizeX = 0.0;
        this._pixelSizeY = 0.0;
        this._xTextOffset = 0;
        this._yTextOffset = 0;
        this.imgDispTrans = null;
        this.dispImgTras = null;
        this.vp = null;
        this._polyLine = null;
        this._axis = null;
        this._text = null;
        this._tickLine = null;
        this._textValue = null;
        this.centerImagePoint = new CPoint((byte) 0);
        this.oneImageTick = new CPoint((byte) 0);
        this.oneImageGrid = new CPoint((byte) 0);
        this.imageTickDelta = new CPoint((byte) 0);
        this.centerPoint = new CPoint((byte) 1);
        this.oneTick = new CPoint((byte) 1);
        this.oneGrid = new CPoint((byte) 1);
        this.tickDelta = new CPoint((byte) 1);
        this.p1 = new CPoint((byte) 1);
        this.p2 = new CPoint((byte) 1);
        this.p3 = new CPoint((byte) 1);
        this.p4 = new CPoint((byte) 1);
        this.col = Color.WHITE;
        this.mousedrag = false;
        this.disp = new CPoint((byte) 1);
        this.imp = new CPoint((byte) 0);
        this.moveHandle = null;
        this.selected = true;
        this.showHandle = false;
        this.dashPattern = new float[] { 2.0f, 1.0f, 2.0f, 1.0f };
        this.dottedStrk = new BasicStroke(1.0f, 0, 0, 10.0f, this.dashPattern, 0.0f);
        this.gu = new XpGeomUtils();
        this.transform = new CTransform();
        this._tempTrans = new CTransform();
        this.viewport = new Rectangle();
        this.tx = new AffineTransform();
        this.colneVp = null;
        this.orgattr = null;
        this.vp_w = 512;
        this.vp_h = 512;
        this.w=256;
        this.h=256;
        // The line style starts as "DOTTED", so grid, axes and ticks are dashed unless
        // setLineStyle changes it.
        this._lineStyle = "DOTTED";
        this.vp = vp;
    }
    
    /**
     * The copy is built with a null port, so it always locates its port through the component tree
     * when painted.
     */
    public Object clone() {
        final XpImageGrid grid = new XpImageGrid(null);
        this.copyObject(grid);
        return grid;
    }
    
    /**
     * Needs a completed initPaint on this grid first, because the point and label arrays start
     * null and their lengths are read here; each point is cloned so moving the copy leaves this
     * grid's points unchanged.
     */
    protected void copyObject(final Object o) {
        final XpImageGrid grid = (XpImageGrid)o;
        final int length = this._polyLine.length;
        final CPoint[] polyLine = new CPoint[length];
        for (int i = 0; i < length; ++i) {
            polyLine[i] = new CPoint((byte) 0);
            polyLine[i] = (CPoint)this._polyLine[i].clone();
        }
        grid._polyLine = polyLine;
        final int length2 = this._axis.length;
        final CPoint[] axis = new CPoint[length2];
        for (int j = 0; j < length2; ++j) {
            axis[j] = new CPoint((byte) 0);
            axis[j] = (CPoint)this._axis[j].clone();
        }
        grid._axis = axis;
        final int length3 = this._text.length;
        final CPoint[] text = new CPoint[length3];
        for (int k = 0; k < length3; ++k) {
            text[k] = new CPoint((byte) 0);
            text[k] = (CPoint)this._text[k].clone();
        }
        grid._text = text;
        final int length4 = this._textValue.length;
        final String[] textValue = new String[length4];
        for (int l = 0; l < length4; ++l) {
            // Each label is rebuilt as its own String instance.
            textValue[l] = new String(this._textValue[l].toString());
        }
        grid._textValue = textValue;
        grid.centerImagePoint = (CPoint)this.centerImagePoint.clone();
        grid.oneImageTick = (CPoint)this.oneImageTick.clone();
        grid.oneImageGrid = (CPoint)this.oneImageGrid.clone();
        grid.imageTickDelta = (CPoint)this.imageTickDelta.clone();
        grid.centerPoint = (CPoint)this.centerPoint.clone();
        grid.oneTick = (CPoint)this.oneTick.clone();
        grid.oneGrid = (CPoint)this.oneGrid.clone();
        grid.tickDelta = (CPoint)this.tickDelta.clone();
        grid.p1 = (CPoint)this.p1.clone();
        grid.p2 = (CPoint)this.p2.clone();
        grid.p3 = (CPoint)this.p3.clone();
        grid.p4 = (CPoint)this.p4.clone();
        grid.viewport = (Rectangle)this.viewport.clone();
        grid._gridSpacing = this._gridSpacing;
        grid._tickSpacing = this._tickSpacing;
        grid._tickLength = this._tickLength;
        grid._gridLinesON = this._gridLinesON;
        grid._lineStyle = this._lineStyle;
    }
    
    /**
     * Same defaults as the single-argument constructor; when showHandle is true a hollow move
     * handle is also added.
     */
    public XpImageGrid(final XpSingularPort vp, final boolean showHandle) {
        this._gridSpacing = 50.0;
        this._tickSpacing = 10.0;
        this._tickLength = 5.0;
        this._gridLinesON = true;
        this._lineStyle = null;
        this._numberOfTickLines = 0;
        this._numberOfPolyLines = 0;
        this._numberOfAxis = 0;
        this._numberOfTexts = 0;
        this._centerX = 0.0;
        this._centerY = 0.0;
        this._rectWidth = 0;
        this._rectHeight = 0;
        this._zoom = 0.0;
        this._pixelSizeX = 0.0;
        this._pixelSizeY = 0.0;
        this._xTextOffset = 0;
        this._yTextOffset = 0;
        this.imgDispTrans = null;
        this.dispImgTras = null;
        this.vp = null;
        this._polyLine = null;
        this._axis = null;
        this._text = null;
        this._tickLine = null;
        this._textValue = null;
        this.centerImagePoint = new CPoint((byte) 0);
        this.oneImageTick = new CPoint((byte) 0);
        this.oneImageGrid = new CPoint((byte) 0);
        this.imageTickDelta = new CPoint((byte) 0);
        this.centerPoint = new CPoint((byte) 1);
        this.oneTick = new CPoint((byte) 1);
        this.oneGrid = new CPoint((byte) 1);
        this.tickDelta = new CPoint((byte) 1);
        this.p1 = new CPoint((byte) 1);
        this.p2 = new CPoint((byte) 1);
        this.p3 = new CPoint((byte) 1);
        this.p4 = new CPoint((byte) 1);
        this.col = Color.WHITE;
        this.mousedrag = false;
        this.disp = new CPoint((byte) 1);
        this.imp = new CPoint((byte) 0);
        this.moveHandle = null;
        this.selected = true;
        this.showHandle = false;
        this.dashPattern = new float[] { 2.0f, 1.0f, 2.0f, 1.0f };
        this.dottedStrk = new BasicStroke(1.0f, 0, 0, 10.0f, this.dashPattern, 0.0f);
        this.gu = new XpGeomUtils();
        this.transform = new CTransform();
        this._tempTrans = new CTransform();
        this.viewport = new Rectangle();
        this.tx = new AffineTransform();
        this.colneVp = null;
        this.orgattr = null;
        this.vp_w = 512;
        this.vp_h = 512;
        this.w=256;
        this.h=256;
        this.showHandle = showHandle;
        this._lineStyle = "DOTTED";
        this.vp = vp;
        if (this.showHandle) {
            // setAnchorPoint later reaches this handle with get(0), so it has to stay the first
            // child of this container.
            this.moveHandle = new XpHandle(this, 0, 16);
            this.moveHandle.setFilled(false);
            this.add(this.moveHandle);
        }
    }
    
    /**
     * Reads geometry from the port given at construction, or, when there is none or it shows no
     * image, from the component's great-grandparent; if that ancestor is null the values from the
     * previous call or the defaults are kept.
     */
    public void initPaint(final XpVisualComponent xpVisualComponent) {
        if (this.vp == null || this.vp.getMedicalImageVc().getImageVc().getImage() == null) {
            if (xpVisualComponent.getParent().getParent().getParent() != null) {
                this.colneVp = (XpSingularPort)xpVisualComponent.getParent().getParent().getParent();
                this.orgattr = this.colneVp.getImageRenderAttributes();
                this.colneVp.getBounds(this.viewport);
                this.w = this.colneVp.getMedicalImageVc().getImageVc().getImage().getWidth();
	        	this.h = this.colneVp.getMedicalImageVc().getImageVc().getImage().getHeight();
	        	this.vp_w = this.colneVp.getMedicalImageVc().getWidth();
	        	this.vp_h = this.colneVp.getMedicalImageVc().getHeight();
                this._pixelSizeX = this.colneVp.getMedicalImageVc().getImageVc().getFrame().getPixelDimensionX();
                this._pixelSizeY = this.colneVp.getMedicalImageVc().getImageVc().getFrame().getPixelDimensionY();
            }
        }
        else {
            this.orgattr = this.vp.getImageRenderAttributes();
            this.vp.getBounds(this.viewport);
            this.w = this.vp.getMedicalImageVc().getImageVc().getImage().getWidth();
	        this.h = this.vp.getMedicalImageVc().getImageVc().getImage().getHeight();
	        this.vp_w = this.vp.getMedicalImageVc().getWidth();
	        this.vp_h = this.vp.getMedicalImageVc().getHeight();
            this._pixelSizeX = this.vp.getMedicalImageVc().getImageVc().getFrame().getPixelDimensionX();
            this._pixelSizeY = this.vp.getMedicalImageVc().getImageVc().getFrame().getPixelDimensionY();
        }
        // The orientation is set on the new attributes object, not on orgattr, so the port's own
        // attributes keep their orientation.
        final XpImageRenderAttributes imageRenderAttributes = new XpImageRenderAttributes(this.orgattr);
        imageRenderAttributes.setImageOrientation(new XpImageOrientation());
        // tx receives the computed transform and is then loaded into transform.
        this.gu.calcAffineTransform(this.viewport, imageRenderAttributes, w, h, 0.0, true, this._pixelSizeX, this._pixelSizeY, this.tx);
        this.transform.load(this.tx);
        this._rectWidth = vp_w;
        this._rectHeight = vp_h;
        // _rectWidth is an int, so the halving is integer division before widening; a width of 511
        // gives a centre of 255.0.
        this._centerX = this._rectWidth / 2;
        this._centerY = this._rectHeight / 2;
        this._yTextOffset = 0;
        this._xTextOffset = 0;
        this.imgDispTrans = this.transform;
        this.transform.inverse(this._tempTrans);
        this.dispImgTras = this._tempTrans;
        // Each sample point is a distance in image pixels (spacing divided by pixel size) measured
        // from the image origin; mapping it and subtracting the mapped origin below removes the
        // translation and leaves a display length.
        this.centerImagePoint.setLocation(0.0, 0.0, 0.0);
        this.imgDispTrans.transform(this.centerImagePoint, this.centerPoint);
        this.oneImageTick.setLocation(this._tickSpacing / this._pixelSizeX, this._tickSpacing / this._pixelSizeY, 0.0);
        this.imgDispTrans.transform(this.oneImageTick, this.oneTick);
        this.oneImageGrid.setLocation(this._gridSpacing / this._pixelSizeX, this._gridSpacing / this._pixelSizeY, 0.0);
        this.imgDispTrans.transform(this.oneImageGrid, this.oneGrid);
        this.imageTickDelta.setLocation(this._tickLength / 2.0 / this._pixelSizeX, this._tickLength / 2.0 / this._pixelSizeY, 0.0);
        this.imgDispTrans.transform(this.imageTickDelta, this.tickDelta);
        // Absolute values keep the lengths positive even when the transform flips an axis.
        this.cmWidth_o = Math.abs(this.oneGrid.x - this.centerPoint.x);
        this.cmHeight_o = Math.abs(this.oneGrid.y - this.centerPoint.y);
        this.cmTHeight = Math.abs(this.oneTick.y - this.centerPoint.y);
        this.cmTWidth = Math.abs(this.oneTick.x - this.centerPoint.x);
        this.tickDeltaX = Math.abs(this.tickDelta.x - this.centerPoint.x);
        this.tickDeltaY = Math.abs(this.tickDelta.y - this.centerPoint.y);
        // derive the grid subdivision factor from the display scale
        this._zoom = this.cmWidth_o / this.oneImageGrid.x;
        // Example: _zoom 0.5 gives floor(2 / 0.5) + 1 = 5, so zoom is 0.2 and lines are drawn five
        // times farther apart; _zoom 1.0 gives floor(0.25) + 1 = 1; _zoom 8.0 gives 3, splitting
        // each spacing into thirds.
        if (this._zoom + 0.01 < 1.0) {
            this.zoom = 1.0 / (Math.floor(2.0 / this._zoom) + 1.0);
        }
        else {
            this.zoom = Math.floor(this._zoom / 4.0) + 1.0;
        }
        // Dividing by zoom turns the base display spacing into the drawn spacing; the counts below
        // are how many such spacings fit across the viewport.
        this.cmWidth = this.cmWidth_o / this.zoom;
        this.nbOfCmW = (int)Math.floor(this._rectWidth / this.cmWidth);
        this.cmHeight = this.cmHeight_o / this.zoom;
        this.nbOfCmH = (int)Math.floor(this._rectHeight / this.cmHeight);
        // Tick spacings are not divided by zoom, so tick density follows only the display scale.
        this.nbOfCmTH = (int)Math.floor(this._rectHeight / this.cmTHeight);
        this.nbOfCmTW = (int)Math.floor(this._rectWidth / this.cmTWidth);
        this.height_2 = this._rectHeight / 2.0;
        this.width_2 = this._rectWidth / 2.0;
        // Arrays must be sized before the loops below, which fill them through the counters.
        this.initLines(this.nbOfCmW, this.nbOfCmH, this.nbOfCmTW, this.nbOfCmTH);
        double x = this._centerX;
        double y = this._centerY - this.height_2;
        double x2 = this._centerX;
        double y2 = this._centerY + this.height_2;
        this.p1.setLocation(x, y, 0.0);
        this.p2.setLocation(x2, y2, 0.0);
        // The axes use p1 to p4 themselves, replacing the points initLines allocated, so later
        // in-place shifts move p1 to p4.
        this._axis[0] = this.p1;
        this._axis[1] = this.p2;
        ++this._numberOfAxis;
        double x3 = this._centerX - this.width_2;
        double y3 = this._centerY;
        double x4 = this._centerX + this.width_2;
        double y4 = this._centerY;
        this.p3.setLocation(x3, y3, 0.0);
        this.p4.setLocation(x4, y4, 0.0);
        this._axis[2] = this.p3;
        this._axis[3] = this.p4;
        ++this._numberOfAxis;
        // Each pass adds one vertical line right of the centre and one left of it, both spanning
        // the full height; with nbOfCmW 7 the loop runs three times and stores 12 points and 6
        // labels.
        for (int i = 1; i <= (int)Math.floor(this.nbOfCmW / 2.0); ++i) {
            double x5 = this._centerX + i * this.cmWidth;
            double y5 = this._centerY + this.height_2;
            final double n = this._centerX - i * this.cmWidth;
            final double n2 = this._centerY - this.height_2;
            this._polyLine[this._numberOfPolyLines].setLocation(x5, n2, 0.0);
            this._polyLine[this._numberOfPolyLines+1].setLocation(x5, y5, 0.0);
            this._numberOfPolyLines += 2;
            // Label value is the distance in spacing units divided by 10 and by zoom; with spacing
            // 50 and zoom 1 the first line reads "5.0", with zoom 0.2 it reads "25.0".
            final double n3 = this._gridSpacing * i / (10.0 * this.zoom);
            this._textValue[this._numberOfTexts] = XpImageGrid.df.format(n3);
            this._text[this._numberOfTexts].setLocation(this.doubleToint(x5) + this._xTextOffset, this.doubleToint(this._centerY) - this._yTextOffset, 0.0);
            ++this._numberOfTexts;

            this._polyLine[this._numberOfPolyLines].setLocation(n, n2, 0.0);
            this._polyLine[this._numberOfPolyLines+1].setLocation(n, y5, 0.0);
            this._numberOfPolyLines += 2;
            // Lines left of the centre get negative labels.
            final double n4 = this._gridSpacing * i / (-10.0 * this.zoom);
            this._textValue[this._numberOfTexts] = XpImageGrid.df.format(n4);
            this._text[this._numberOfTexts].setLocation(this.doubleToint(n) + this._xTextOffset, this.doubleToint(this._centerY) - this._yTextOffset, 0.0);
            ++this._numberOfTexts;
        }
        // Each pass adds one full-width horizontal line below the centre and one above it.
        for (int j = 1; j <= (int)Math.floor(this.nbOfCmH / 2.0); ++j) {
            double x6 = this._centerX - this.width_2;
            double y6 = this._centerY + j * this.cmHeight;
            final double n5 = this._centerX + this.width_2;
            final double n6 = this._centerY - j * this.cmHeight;
            this._polyLine[this._numberOfPolyLines].setLocation(x6, y6, 0.0);
            this._polyLine[this._numberOfPolyLines+1].setLocation(n5, y6, 0.0);
            this._numberOfPolyLines += 2;
            // Display y grows downward, so lines below the centre (larger y) get negative labels
            // and lines above get positive ones.
            final double n7 = this._gridSpacing * j / (-10.0 * this.zoom);
            this._textValue[this._numberOfTexts] = XpImageGrid.df.format(n7);
            this._text[this._numberOfTexts].setLocation(this.doubleToint(this._centerX) + this._xTextOffset, this.doubleToint(y6) - this._yTextOffset, 0.0);
            ++this._numberOfTexts;
            this._polyLine[this._numberOfPolyLines].setLocation(x6, n6, 0.0);
            this._polyLine[this._numberOfPolyLines+1].setLocation(n5, n6, 0.0);
            this._numberOfPolyLines += 2;
            final double n8 = this._gridSpacing * j / (10.0 * this.zoom);
            this._textValue[this._numberOfTexts] = XpImageGrid.df.format(n8);
            this._text[this._numberOfTexts].setLocation(this.doubleToint(this._centerX) + this._xTextOffset, this.doubleToint(n6) - this._yTextOffset, 0.0);
            ++this._numberOfTexts;
        }
        // Horizontal ticks of width 2 * tickDeltaX, centred on the vertical axis, at every tick
        // spacing above and below the centre.
        for (int k = 1; k <= (int)Math.floor(this.nbOfCmTH / 2.0); ++k) {
            double x7 = this._centerX - this.tickDeltaX;
            double y7 = this._centerY + k * this.cmTHeight;
            final double n9 = this._centerX + this.tickDeltaX;
            final double n10 = this._centerY - k * this.cmTHeight;
            this._tickLine[this._numberOfTickLines].setLocation(x7, y7, 0.0);
            this._tickLine[this._numberOfTickLines+1].setLocation(n9, y7, 0.0);
            this._numberOfTickLines += 2;
            this._tickLine[this._numberOfTickLines].setLocation(x7, n10, 0.0);
            this._tickLine[this._numberOfTickLines+1].setLocation(n9, n10, 0.0);
            this._numberOfTickLines += 2;
        }
        // Vertical ticks of height 2 * tickDeltaY, centred on the horizontal axis, at every tick
        // spacing left and right of the centre.
        for (int l = 1; l <= (int)Math.floor(this.nbOfCmTW / 2.0); ++l) {
            double x8 = this._centerX + l * this.cmTWidth;
            double y8 = this._centerY - this.tickDeltaY;
            final double n11 = this._centerX - l * this.cmTWidth;
            final double n12 = this._centerY + this.tickDeltaY;
            this._tickLine[this._numberOfTickLines].setLocation(x8, y8, 0.0);
            this._tickLine[this._numberOfTickLines+1].setLocation(x8, n12, 0.0);
            this._numberOfTickLines += 2;
            this._tickLine[this._numberOfTickLines].setLocation(n11, y8, 0.0);
            this._tickLine[this._numberOfTickLines+1].setLocation(n11, n12, 0.0);
            this._numberOfTickLines += 2;
        }
    }
    
    /**
     * n and n2 are the grid line counts across width and height, n3 and n4 the tick counts; each
     * is rounded down to even because the loops in initPaint add lines in pairs around the centre.
     */
    public void initLines(final int n, final int n2, final int n3, final int n4) {
        this._polyLine = null;
        this._text = null;
        this._axis = null;
        this._tickLine = null;
        this._numberOfPolyLines = 0;
        this._numberOfTickLines = 0;
        this._numberOfTexts = 0;
        this._numberOfAxis = 0;
        // Example: n 7 and n2 5 give (6 + 4 + 2) * 2 = 24 points, while initPaint fills 4 * 3 + 4
        // * 2 = 20 of them, leaving two spare segments at the end.
        this._polyLine = new CPoint[((int)(Math.floor(n / 2.0) * 2.0) + (int)(Math.floor(n2 / 2.0) * 2.0) + 2) * 2];
        for (int i = 0; i < this._polyLine.length; ++i) {
            this._polyLine[i] = new CPoint((byte) 0);
        }
        this._axis = new CPoint[4];
        for (int j = 0; j < this._axis.length; ++j) {
            this._axis[j] = new CPoint((byte) 0);
        }
        // Same count as segments; the two spare entries keep empty strings, so drawing them shows
        // nothing.
        this._text = new CPoint[(int)(Math.floor(n / 2.0) * 2.0) + (int)(Math.floor(n2 / 2.0) * 2.0) + 2];
        this._textValue = new String[(int)(Math.floor(n / 2.0) * 2.0) + (int)(Math.floor(n2 / 2.0) * 2.0) + 2];
        for (int k = 0; k < this._text.length; ++k) {
            this._text[k] = new CPoint((byte) 0);
            // Every slot gets a non-null string so copyObject and drawString never meet null
            // labels.
            this._textValue[k] = new String();
        }
        this._tickLine = new CPoint[((int)(Math.floor(n3 / 2.0) * 2.0) + (int)(Math.floor(n4 / 2.0) * 2.0) + 2) * 2];
        for (int l = 0; l < this._tickLine.length; ++l) {
            this._tickLine[l] = new CPoint((byte) 0);
        }
    }
    
    /**
     * Colour is set before any drawing, so grid, axes, ticks and labels all use col, which turns
     * cyan while the handle is pressed.
     */
    public void paintShape(final XpVisualComponent xpVisualComponent, final Graphics2D graphics2D) {
        final Graphics2D graphics2D2 = graphics2D;
        graphics2D2.setColor(this.col);
        if (!this.mousedrag) {
            this.initPaint(xpVisualComponent);
        }
        if (this._gridLinesON) {
            // Grid lines are skipped when turned off; axes, ticks and labels are drawn regardless.
            for (int i = 0; i < this._polyLine.length; i += 2) {
                this.drawLine(graphics2D2, this._polyLine[i], this._polyLine[i + 1], 0);
            }
        }
        for (int j = 0; j <= this._axis.length - 2; j += 2) {
            this.drawLine(graphics2D2, this._axis[j], this._axis[j + 1], 0);
        }
        // The bound length - 2 leaves out the final pair of tick points; anchorDragged uses the
        // same bound, so the points it moves match the ones drawn here.
        for (int k = 0; k < this._tickLine.length - 2; k += 2) {
            this.drawLine(graphics2D2, this._tickLine[k], this._tickLine[k + 1], 0);
        }
        for (int l = 0; l < this._text.length; ++l) {
            // Coordinates are truncated toward zero when cast to int.
            graphics2D.drawString(this._textValue[l], (int)this._text[l].x, (int)this._text[l].y);
        }
        // The handle is only positioned here, after initPaint has refreshed dispImgTras.
        if (this.showHandle) {
            this.setAnchorPoint();
        }
    }
    
    /**
     * Rounds half up: 2.5 gives 3, -2.5 gives -2, 2.4 gives 2.
     */
    private int doubleToint(final double n) {
        return (int)Math.floor(n + 0.5);
    }
    
    public void setLineStyle(final String lineStyle) {
        this._lineStyle = lineStyle;
    }
    
    public void setGridLinesON(final boolean b) {
        this._gridLinesON = b;
    }
    
    public void setGridSpacing(final double gridSpacing) {
        this._gridSpacing = gridSpacing;
    }
    
    public void setTickSpacing(final double tickSpacing) {
        this._tickSpacing = tickSpacing;
    }
    
    public void setTickLength(final double tickLength) {
        this._tickLength = tickLength;
    }
    
    /**
     * n is added to every coordinate as a pixel offset; all calls here pass 0. Once set, the
     * dotted stroke stays on the Graphics2D for later drawing.
     */
    public void drawLine(final Graphics2D graphics2D, final CPoint cPoint, final CPoint cPoint2, final int n) {
        if ("DOTTED".equals(this._lineStyle)) {
            graphics2D.setStroke(this.dottedStrk);
        }

        graphics2D.drawLine(n + (int)cPoint.x, n + (int)cPoint.y, n + (int)cPoint2.x, n + (int)cPoint2.y);
    }
    
    /**
     * cPoint carries the drag delta in display coordinates; every stored point and the centre are
     * moved by it in place rather than rebuilt, and mousedrag stops the next paint from
     * overwriting them.
     */
    public void anchorDragged(final MouseEvent mouseEvent, final CPoint cPoint, final Object o) {
        this.mousedrag = true;
        this._centerX += cPoint.x;
        this._centerY += cPoint.y;
        final double x = cPoint.x;
        final double y = cPoint.y;
        // The event source is assumed to be the visual component that has to repaint to show the
        // moved grid.
        final XpVisualComponent xpVisualComponent = (XpVisualComponent)mouseEvent.getSource();
        for (int i = 0; i < this._polyLine.length; i += 2) {
            final double n = this._polyLine[i].point2D().getX() + x;
            final double n2 = this._polyLine[i].point2D().getY() + y;
            this._polyLine[i].set(n, n2, 0.0);
            final double n3 = this._polyLine[i + 1].point2D().getX() + x;
            final double n4 = this._polyLine[i + 1].point2D().getY() + y;
            this._polyLine[i + 1].set(n3, n4, 0.0);
        }
        for (int j = 0; j <= this._axis.length - 2; j += 2) {
            final double n5 = this._axis[j].point2D().getX() + x;
            final double n6 = this._axis[j].point2D().getY() + y;
            this._axis[j].set(n5, n6, 0.0);
            final double n7 = this._axis[j + 1].point2D().getX() + x;
            final double n8 = this._axis[j + 1].point2D().getY() + y;
            this._axis[j + 1].set(n7, n8, 0.0);
        }
        // Stops before the last pair, the same range paintShape draws.
        for (int k = 0; k < this._tickLine.length - 2; k += 2) {
            final double n9 = this._tickLine[k].point2D().getX() + x;
            final double n10 = this._tickLine[k].point2D().getY() + y;
            this._tickLine[k].set(n9, n10, 0.0);
            final double n11 = this._tickLine[k + 1].point2D().getX() + x;
            final double n12 = this._tickLine[k + 1].point2D().getY() + y;
            this._tickLine[k + 1].set(n11, n12, 0.0);
        }
        for (int l = 0; l < this._text.length; ++l) {
            final double n13 = this._text[l].point2D().getX() + x;
            final double n14 = this._text[l].point2D().getY() + y;
            this._text[l].set(n13, n14, 0.0);
        }
        // Repainting calls paintShape, which skips initPaint because mousedrag is now true.
        xpVisualComponent.repaint();
    }
    
    public void anchorPressed(final MouseEvent mouseEvent, final Object o) {
        this.setColor(Color.cyan);
    }
    
    public void anchorReleased(final MouseEvent mouseEvent, final Object o) {
        // Clearing the flag lets the next paint rebuild the layout through initPaint.
        this.mousedrag = false;
        this.setColor(Color.white);
    }
    
    public void setColor(final Color col) {
        this.col = col;
    }
    
    /**
     * Needs dispImgTras from a prior initPaint; the display-space centre, including any drag
     * offset, is mapped back to image coordinates because the handle is placed in image space.
     */
    public void setAnchorPoint() {
        this.disp.setLocation(this._centerX, this._centerY, 0.0);
        this.dispImgTras.transform(this.disp, this.imp);
        this.get(0).setLocation(this.imp.x, this.imp.y);
    }
    
    public void setSelected(final boolean selected) {
        this.selected = selected;
    }
    
    public boolean isSelected() {
        return this.selected;
    }
    
    static {
        // One fixed decimal with DecimalFormat's default half-even rounding: 5 becomes "5.0", 1.25
        // becomes "1.2", -2.5 stays "-2.5".
        df = new DecimalFormat("0.0");
    }
}
