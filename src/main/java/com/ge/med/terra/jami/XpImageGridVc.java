package com.ge.med.terra.jami;

import com.ge.med.terra.jami.capable.Replicable;
import com.ge.med.terra.jami.render.XpImageRenderAttributes;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;

/**
 * Grid component that can be attached to any XpSingularPort component. The grid will conform to the
 * common aspect ratio (isotropic units).
 * 
 */
public class XpImageGridVc extends XpVisualComponent implements XpAnchorable, Replicable {
	private XpHandleVc moveHandle = new XpHandleVc(this, 0);

	/** size of the grid lines */
	private double _gridSpacing = 50;

	/** spacing between ticks */
	private double _tickSpacing = 10;

	/** length of the tick marks */
	private double _tickLength = 5;

	/** true if grid lines are to be drawn */
	private boolean _gridLinesON = true;

	/** SOLID or DOTTED */
	private String _lineStyle = null;

	/** number of lines for the tic marks displayed along the horizontal and vertical axis */
	private int _numberOfTickLines = 0;

	/** number of lines for the grid */
	private int _numberOfPolyLines = 0;

	/** number of X and Y axis */
	private int _numberOfAxis = 0;

	/** number of lables to be displayed for tick marks along the horizontal and vertical axis */
	private int _numberOfTexts = 0;

	/** x origin position */
	private int _centerX = 0;

	/** y origin position */
	private int _centerY = 0;

	/** width of the image component */
	private int _rectWidth = 0;

	/** height of the image component */
	private int _rectHeight = 0;

	/** zoom factor */
	private double _zoom = 0.;

	/** x component of pixel size */
	private double _pixelSizeX = 0.;

	/** y component of pixel size */
	private double _pixelSizeY = 0.;

	private int _xTextOffset = 0;

	private int _yTextOffset = 0;

	private CTransform imgDispTrans = null;

	private CTransform dispImgTras = null;

	private XpSingularPort vp = null;

	/** Stores the coordinates of the grid lines for rendering */
	private CPoint _polyLine[] = null;

	/** Stores the x and y axis lines coordinates */
	private CPoint _axis[] = null;

	/** Stores the text label coordinates */
	private CPoint _text[] = null;

	/** Stores the coordinates of the tick lines */
	private CPoint _tickLine[] = null;

	/** Stores the string values for text label */
	private String[] _textValue = null;

	/** use datafield concept to avoid constant object creation */
	private CPoint centerImagePoint = new CPoint((byte) 0), oneImageTick = new CPoint((byte) 0);

	private CPoint oneImageGrid = new CPoint((byte) 0), imageTickDelta = new CPoint((byte) 0);

	private CPoint centerPoint = new CPoint((byte) 1), oneTick = new CPoint((byte) 1);

	private CPoint oneGrid = new CPoint((byte) 1), tickDelta = new CPoint((byte) 1);

	private CPoint p1 = new CPoint((byte) 1), p2 = new CPoint((byte) 1), p3 = new CPoint((byte) 1),
			p4 = new CPoint((byte) 1);

	private int nhorizontal = 0;

	private Color col = Color.WHITE;

	private static final DecimalFormat df = new DecimalFormat("0.0");

	private boolean mousedrag = false;

	private static final String DOTTEDLINE = "DOTTED";

	float dashPattern[] = { 2, 1, 2, 1 };

	/** Stroke used for dotted grid and axis lines */
	BasicStroke dottedStrk = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f,
			dashPattern, 0f);

	private XpGeomUtils gu = new XpGeomUtils();

	private CTransform transform = new CTransform();

	private CTransform _tempTrans = new CTransform();

	private Rectangle viewport = new Rectangle();

	private AffineTransform tx = new AffineTransform();

	/**
	 * The port supplies the render attributes, bounds and image size that initPaint reads on every
	 * paint.
	 */
	public XpImageGridVc(XpSingularPort vp) {
		super();

		// set default line style to dotted
		_lineStyle = DOTTEDLINE;

		this.vp = vp;

		moveHandle.setFilled(false);
		add(moveHandle);
	} // Constructor

	public XpImageGridVc() {
		super();

		// set default line style to dotted
		_lineStyle = DOTTEDLINE;
		moveHandle.setFilled(false);
		add(moveHandle);
	} // Constructor

	/**
	 * Copies state field by field. Both transforms are cloned without a null check, so this needs
	 * initPaint to have run at least once.
	 */
	public Object clone() {
		XpImageGridVc vp1 = new XpImageGridVc(vp);

		vp1.moveHandle.setFilled( moveHandle.isFilled() );
		vp1._gridLinesON = _gridLinesON;
		vp1._gridSpacing = _gridSpacing;
		vp1._tickSpacing = _tickSpacing;
		vp1._tickLength = _tickLength;
		vp1._lineStyle = _lineStyle;
		vp1._numberOfTickLines = _numberOfTickLines;
		vp1._numberOfPolyLines = _numberOfPolyLines;
		vp1._numberOfAxis = _numberOfAxis;
		vp1._numberOfTexts = _numberOfTexts;
		vp1._centerX = _centerX;
		vp1._centerY = _centerY;
		vp1._rectWidth = _rectWidth;
		vp1._rectHeight = _rectHeight;
		vp1._zoom = _zoom;
		vp1._pixelSizeX = _pixelSizeX;
		vp1._pixelSizeY = _pixelSizeY;
		vp1._xTextOffset = _xTextOffset;
		vp1._yTextOffset = _yTextOffset;
		vp1.centerImagePoint.setPoint(centerImagePoint);
		vp1.oneImageTick.setPoint(oneImageTick);
		vp1.oneImageGrid.setPoint(oneImageGrid);
		vp1.imageTickDelta.setPoint(imageTickDelta);

		vp1.centerPoint.setPoint(centerPoint);
		vp1.oneTick.setPoint(oneTick);
		vp1.oneGrid.setPoint(oneGrid);
		vp1.tickDelta.setPoint(tickDelta);

		vp1.p1.setPoint(p1);
		vp1.p2.setPoint(p2);
		vp1.p3.setPoint(p3);
		vp1.p4.setPoint(p4);
		vp1.mousedrag = mousedrag;
		// deep clone
		if (_polyLine != null) {
			vp1._polyLine = new CPoint[_polyLine.length];
			for (int n = 0; n < _polyLine.length; ++n) {
				vp1._polyLine[n] = new CPoint(_polyLine[n]);
			}
		}
		if (_axis != null) {
			vp1._axis = new CPoint[_axis.length];
			for (int n = 0; n < _axis.length; ++n) {
				vp1._axis[n] = new CPoint(_axis[n]);
			}
		}

		if (_text != null) {
			vp1._text = new CPoint[_text.length];
			for (int n = 0; n < _text.length; ++n) {
				vp1._text[n] = new CPoint(_text[n]);
			}
		}
		if (_tickLine != null) {
			vp1._tickLine = new CPoint[_tickLine.length];
			for (int n = 0; n < _tickLine.length; ++n) {
				vp1._tickLine[n] = new CPoint(_tickLine[n]);
			}
		}
		if (_textValue != null) {
			vp1._textValue = new String[_textValue.length];
			for (int n = 0; n < _textValue.length; ++n) {
				vp1._textValue[n] = _textValue[n];
			}
		}

		vp1.dispImgTras = (CTransform) this.dispImgTras.clone();
		vp1.imgDispTrans = (CTransform) this.imgDispTrans.clone();

		return vp1;
	} // clone

	/**
	 * Rebuilds all grid geometry from the current size, port and pixel spacing; paintComponent
	 * calls it on every paint.
	 */
	public void initPaint() {

		int compwidth = this.getWidth();

		int compheight = this.getHeight();

		_rectWidth = compwidth;
		_rectHeight = compheight;

		XpImageRenderAttributes ira = vp.getImageRenderAttributes();
		// Works on a copy with a fresh orientation, so the port's own attributes are left
		// unchanged.
		XpImageRenderAttributes atts = new XpImageRenderAttributes(ira);

		atts.setImageOrientation(new XpImageOrientation());

		// get the parent frame
		Container parent = this.getParent();

		// get pixel size of parent frame if it has a frame
		if (parent instanceof XpImage2DVc) {
			// get pixel dimensions from parent
			XpImage2DVc xp = (XpImage2DVc) parent;

			// Spacings are divided by these pixel dimensions to get image pixels: a grid spacing
			// of 50 with a pixel size of 0.5 maps to 100 image pixels.
			_pixelSizeX = xp.getFrame().getPixelDimensionX();
			_pixelSizeY = xp.getFrame().getPixelDimensionY();

		} else {
			_pixelSizeX = _pixelSizeY = 1.;
		}

		vp.getBounds(viewport);
        int mw = vp.getMedicalImageVc().getImageVc().getImage().getWidth();
        int mh = vp.getMedicalImageVc().getImageVc().getImage().getHeight();
        gu.calcAffineTransform(viewport, atts, mw, mh, 0., true, _pixelSizeX, _pixelSizeY, tx);
        transform.load(tx);

		// After any drag the center keeps the dragged position instead of snapping back to the
		// middle.
		if (!mousedrag) {
			_centerX = _rectWidth / 2;
			_centerY = _rectHeight / 2;
		}

		_xTextOffset = 0;

		_yTextOffset = 0;

		// Both transforms alias reused fields, so their contents change on the next initPaint.
		imgDispTrans = transform;

		transform.inverse(_tempTrans);
		dispImgTras = _tempTrans;

		// transform logical points to display points
		// start from the center
		centerImagePoint.setLocation(0, 0, 0);
		imgDispTrans.transform(centerImagePoint, centerPoint);

		// one tick spacing off the center point
		oneImageTick.setLocation(_tickSpacing / (_pixelSizeX), _tickSpacing / (_pixelSizeY), 0);
		imgDispTrans.transform(oneImageTick, oneTick);

		// one grid spacing off the center point
		oneImageGrid.setLocation(_gridSpacing / (_pixelSizeX), _gridSpacing / (_pixelSizeY), 0);
		imgDispTrans.transform(oneImageGrid, oneGrid);

		// half a tick length off the center point
		imageTickDelta.setLocation(_tickLength / 2 / (_pixelSizeX), _tickLength / 2 / (_pixelSizeY), 0);
		imgDispTrans.transform(imageTickDelta, tickDelta);

		// Distances are taken from the mapped origin, so any translation in the transform cancels
		// out and only the scale remains.
		double gridImageHalfDeltaX = Math.abs(oneGrid.x - centerPoint.x);
		double gridImageHalfDeltaY = Math.abs(oneGrid.y - centerPoint.y);
		double tickImageHalfDeltaY = Math.abs(oneTick.y - centerPoint.y);
		double tickImageHalfDeltaX = Math.abs(oneTick.x - centerPoint.x);
		double tickHalfDeltaX = Math.abs(tickDelta.x - centerPoint.x);
		double tickHalfDeltaY = Math.abs(tickDelta.y - centerPoint.y);

		// Display pixels per image pixel along x. For example, an image offset of 100 that maps to
		// 200 display pixels gives a zoom of 2.
		_zoom = gridImageHalfDeltaX / (oneImageGrid.x);

		double numberOfImageUnitSteps = 1.;

		// determine number of zoomed section units along the distance of the
		// grid spacing
		if (_zoom + 0.01 < 1.0) {
			numberOfImageUnitSteps = 1 / (Math.floor(2 / _zoom) + 1);
		} else {
			numberOfImageUnitSteps = Math.floor(_zoom / 4) + 1;
		}

		// width steps for one grid unit step in x direction
		double widthSteps = gridImageHalfDeltaX / (numberOfImageUnitSteps);
		// Counts how many steps fit across the component. It is 0 when one step is wider than the
		// component, and then no vertical grid lines are made.
		int nummWidthSteps = (int) Math.floor(_rectWidth / widthSteps);

		// height steps for one grid unit step
		double heightSteps = gridImageHalfDeltaY / (numberOfImageUnitSteps);
		int nummHeightSteps = (int) Math.floor(_rectHeight / heightSteps);

		// nummber of tick step along the v-axis and the h-axis
		int nummTichHeightSteps = (int) Math.floor(_rectHeight / tickImageHalfDeltaY);
		int nummTichWidthSteps = (int) Math.floor(_rectWidth / tickImageHalfDeltaX);

		// Arrays must be sized and the counters reset before the loops below fill them by index.
		initLines(nummWidthSteps, nummHeightSteps, nummTichWidthSteps, nummTichHeightSteps);

		double halfHeight = _rectHeight / 2.0;
		double halfWidth = _rectWidth / 2.0;

		double x = _centerX;
		double y = _centerY - halfHeight;
		double w = _centerX;
		double h = _centerY + halfHeight;

		p1.setLocation(x, y, 0);
		p2.setLocation(w, h, 0);
		// These slots now refer to the p1..p4 fields rather than the points initLines allocated.
		_axis[0] = p1;
		_axis[1] = p2;
		_numberOfAxis++;

		x = _centerX - halfWidth;
		y = _centerY;
		w = _centerX + halfWidth;
		h = _centerY;

		p3.setLocation(x, y, 0);
		p4.setLocation(w, h, 0);
		_axis[2] = p3;
		_axis[3] = p4;
		_numberOfAxis++;

		nhorizontal = 0;
		// iterate to set as points for horizontal axis grid lines and labels
		for (int jj = 1; jj <= (int) Math.floor(nummWidthSteps / 2.0); ++jj) {
			x = _centerX + (jj * widthSteps);
			y = _centerY - halfHeight;
			w = _centerX + (jj * widthSteps);
			h = _centerY + halfHeight;

			_polyLine[_numberOfPolyLines].setLocation(x, y, 0);
			_polyLine[_numberOfPolyLines + 1].setLocation(w, h, 0);
			_numberOfPolyLines += 2;
			// Label value in grid units. Spacing 50, jj 1 and step 1 give "5.0"; left-hand labels
			// get the negative value.
			double val = ((_gridSpacing * jj) / (10 * numberOfImageUnitSteps));

			_textValue[_numberOfTexts] = df.format(val);

			_text[_numberOfTexts++].setLocation(doubleToint(x) + _xTextOffset, doubleToint(_centerY) - _yTextOffset, 0);
			x = _centerX - (jj * widthSteps);
			y = _centerY - halfHeight;
			w = _centerX - (jj * widthSteps);
			h = _centerY + halfHeight;

			_polyLine[_numberOfPolyLines].setLocation(x, y, 0);
			_polyLine[_numberOfPolyLines + 1].setLocation(w, h, 0);
			_numberOfPolyLines += 2;
			double val1 = ((_gridSpacing * jj) / (-10 * numberOfImageUnitSteps));
			_textValue[_numberOfTexts] = df.format(val1);
			_text[_numberOfTexts++].setLocation(doubleToint(x) + _xTextOffset, doubleToint(_centerY) - _yTextOffset, 0);
			// Horizontal-axis labels occupy the first nhorizontal slots of _text; paintComponent
			// offsets them differently from the vertical ones.
			nhorizontal += 2;
		}

		// iterate to set as points for vertical axis grid lines and labels
		for (int jj = 1; jj <= (int) Math.floor(nummHeightSteps / 2.0); ++jj) {
			x = _centerX - halfWidth;
			y = _centerY + (jj * heightSteps);
			w = _centerX + halfWidth;
			h = _centerY + (jj * heightSteps);
			_polyLine[_numberOfPolyLines].setLocation(x, y, 0);
			_polyLine[_numberOfPolyLines + 1].setLocation(w, h, 0);
			_numberOfPolyLines += 2;
			// Screen y grows downward, so labels below the center are negative and those above are
			// positive.
			double val = ((_gridSpacing * jj) / (-10 * numberOfImageUnitSteps));
			_textValue[_numberOfTexts] = df.format(val);
			_text[_numberOfTexts++].setLocation(doubleToint(_centerX) + _xTextOffset, doubleToint(y) - _yTextOffset, 0);

			x = _centerX - halfWidth;
			y = _centerY - (jj * heightSteps);
			w = _centerX + halfWidth;
			h = _centerY - (jj * heightSteps);
			_polyLine[_numberOfPolyLines].setLocation(x, y, 0);
			_polyLine[_numberOfPolyLines + 1].setLocation(w, h, 0);
			_numberOfPolyLines += 2;
			double val2 = ((_gridSpacing * jj) / (10 * numberOfImageUnitSteps));
			_textValue[_numberOfTexts] = df.format(val2);
			_text[_numberOfTexts++].setLocation(doubleToint(_centerX) + _xTextOffset, doubleToint(y) - _yTextOffset, 0);
		}

		// drawing the ticks
		for (int i = 1; i <= (int) Math.floor(nummTichHeightSteps / 2.0); ++i) {
			x = _centerX - tickHalfDeltaX;
			y = _centerY + (i * tickImageHalfDeltaY);
			w = _centerX + tickHalfDeltaX;
			h = _centerY + (i * tickImageHalfDeltaY);
			_tickLine[_numberOfTickLines].setLocation(x, y, 0);
			_tickLine[_numberOfTickLines + 1].setLocation(w, h, 0);
			_numberOfTickLines += 2;
			x = _centerX - tickHalfDeltaX;
			y = _centerY - (i * tickImageHalfDeltaY);
			w = _centerX + tickHalfDeltaX;
			h = _centerY - (i * tickImageHalfDeltaY);
			_tickLine[_numberOfTickLines].setLocation(x, y, 0);
			_tickLine[_numberOfTickLines + 1].setLocation(w, h, 0);
			_numberOfTickLines += 2;
		}

		// Here x and w hold y coordinates and h holds the x coordinate. setLocation(h, x)
		// therefore gives short vertical ticks along the horizontal axis; y is not read.
		for (int i = 1; i <= (int) Math.floor(nummTichWidthSteps / 2.0); ++i) {
			x = _centerY - tickHalfDeltaY;
			y = _centerX + (i * tickImageHalfDeltaX);
			w = _centerY + tickHalfDeltaY;
			h = _centerX + (i * tickImageHalfDeltaX);
			_tickLine[_numberOfTickLines].setLocation(h, x, 0);
			_tickLine[_numberOfTickLines + 1].setLocation(h, w, 0);
			_numberOfTickLines += 2;

			x = _centerY - tickHalfDeltaY;
			y = _centerX - (i * tickImageHalfDeltaX);
			w = _centerY + tickHalfDeltaY;
			h = _centerX - (i * tickImageHalfDeltaX);
			_tickLine[_numberOfTickLines].setLocation(h, x, 0);
			_tickLine[_numberOfTickLines + 1].setLocation(h, w, 0);
			_numberOfTickLines += 2;
		}

	} // initPaint

	/**
	 * Each step count is rounded down to even. Grid lines use two points per line, two lines per
	 * step and both directions, plus 4 extra slots. For example, numHx 7 gives 3 steps, 6 lines
	 * and 12 points.
	 */
	public void initLines(int numHx, int numHy, int numVx, int numVy) {

		_polyLine = null;
		_text = null;
		_axis = null;
		_tickLine = null;

		_numberOfPolyLines = 0;
		_numberOfTickLines = 0;
		_numberOfTexts = 0;
		_numberOfAxis = 0;

		_polyLine = new CPoint[(2 * (int) (Math.floor(numHx / 2.0) * 2)) + (2 * (int) (Math.floor(numHy / 2.0) * 2))
				+ 4];

		for (int i = 0; i < _polyLine.length; ++i) {
			// Points are preallocated so initPaint can fill them in place; slots past the counters
			// keep their initial values.
			_polyLine[i] = new CPoint((byte) 0);
		}

		_axis = new CPoint[4];

		for (int i = 0; i < _axis.length; ++i) {
			_axis[i] = new CPoint((byte) 0);
		}

		_text = new CPoint[(int) (Math.floor(numHx / 2.0) * 2) + (int) (Math.floor(numHy / 2.0) * 2) + 2];

		// Must match _text in length, because both are indexed by the same counter.
		_textValue = new String[(int) (Math.floor(numHx / 2.0) * 2) + (int) (Math.floor(numHy / 2.0) * 2) + 2];

		for (int i = 0; i < _text.length; ++i) {
			_text[i] = new CPoint((byte) 0);
			_textValue[i] = new String();
		}

		_tickLine = new CPoint[(2 * (int) (Math.floor(numVx / 2.0) * 2)) + (2 * (int) (Math.floor(numVy / 2.0) * 2))
				+ 4];

		for (int i = 0; i < _tickLine.length; ++i) {
			_tickLine[i] = new CPoint((byte) 0);
		}

	} // initLines

	public void paintComponent(Graphics g) {
		Graphics2D g2d = (Graphics2D) g;
		g2d.setColor(col);

		initPaint();

		if (_gridLinesON) {
			// Points are consumed in pairs, so the array length must stay even.
			for (int i = 0; i < _polyLine.length; i += 2) {
				drawLine(g2d, _polyLine[i], _polyLine[i + 1], 0);
			}
		}

		for (int i = 0; i <= _axis.length - 2; i += 2) {
			drawLine(g2d, _axis[i], _axis[i + 1], 0);
		}

		for (int j = 0; j < _tickLine.length - 2; j += 2) {
			drawLine(g2d, _tickLine[j], _tickLine[j + 1], 0);
		}

		for (int i = 0; i < _text.length; ++i) {
			String  valueStr = _textValue[i];
			FontRenderContext frc = g2d.getFontRenderContext();
			Rectangle2D r2d = g2d.getFont().getStringBounds(valueStr, frc);
			int xo = 0;
			int yo = 0;
			// Horizontal-axis labels are centered on their line and raised one text height.
			// Vertical-axis labels are shifted right by 0.6 of their width and down by 0.3 of
			// their height.
			if (i < nhorizontal) {
				xo = (int) (r2d.getWidth() * 0.5);
				yo = (int) (r2d.getHeight() );
			} else {
				xo = (int) (-r2d.getWidth() * 0.6);
				yo = (int) (-r2d.getHeight() * 0.3);
			}
			g.drawString (valueStr, (int)_text[i].x - xo, (int)_text[i].y - yo);

		}

		// The handle is moved after every paint so it follows the current center.
		setAnchorPoint();

	} // paintComponent

	/**
	 * Rounds half up: 2.5 gives 3 and -0.5 gives 0.
	 */
	private int doubleToint (double xd) {
		return  ((int) Math.floor(xd + 0.5));
	}

	/**
	 * set the line style of grid lines and axis
	 * 
	 * @param style   String specifying either solid or dotted line style
	 * 
	 */
	public void setLineStyle(String style) {
		this._lineStyle = style;
	} // setLineStyle

	/**
	 * draw grid lines
	 * 
	 * @param onOff   Boolean true if the grid lines are to be displayed
	 * 
	 */
	public void setGridLinesON(boolean onOff) {
		_gridLinesON = onOff;
	} // setGridLinesON

	/**
	 * set the size of the grid lines
	 * 
	 * @param spacing    double value specifying grid size
	 * 
	 */
	public void setGridSpacing(double spacing) {
		_gridSpacing = spacing;
	}

	/**
	 * set tick lines size
	 * 
	 * @param spacing    double value specifying the tick size
	 * 
	 */
	public void setTickSpacing(double spacing) {
		_tickSpacing = spacing;
	} // setTickSpacing

	/**
	 * set tick length
	 * 
	 * @param tickLength    double value specifying tick length
	 * 
	 */
	public void setTickLength(double tickLength) {
		_tickLength = tickLength;
	} // setTickLength

	/**
	 * The stroke is only replaced for the dotted style; any other style draws with whatever stroke
	 * g2d already has. The last argument is added to every coordinate, and all callers pass 0.
	 * Coordinates are truncated toward zero by the int casts.
	 */
	public void drawLine(Graphics2D g2d, CPoint p1, CPoint p2, int junk) {

		if (DOTTEDLINE.equals(_lineStyle)) {
			g2d.setStroke(dottedStrk);
		}

		g2d.drawLine(junk + (int) p1.x, junk + (int) p1.y, junk + (int) p2.x, junk + (int) p2.y);

	} // drawLine

	/**
	 * p is taken as a display-space offset. Compound assignment to the int center drops the
	 * fractional part, so a move of 0.7 adds 0.
	 */
	public void anchorDragged(MouseEvent me, CPoint p, Object obj) {
		mousedrag = true;
		double dx = p.x;
		double dy = p.y;

		_centerX += dx;
		_centerY += dy;

		repaint();
	} // anchorDragged

	/**
	 * The grid is drawn cyan while the handle is held and white again on release.
	 */
	public void anchorPressed(MouseEvent me, Object obj) {
		this.setColor(java.awt.Color.cyan);

		this.repaint();
	} // anchorPressed

	public void anchorReleased(MouseEvent me, Object obj) {
		this.setColor(java.awt.Color.white);

		this.repaint();
	} // anchorReleased

	public void setColor(java.awt.Color clr) {
		col = clr;
	} // setColor

	public void setAnchorPoint() {
		// Maps the center from the coordinate kind of centerPoint to that of centerImagePoint.
		// This allocates two new points on every paint.
		dispImgTras = this.getTransform((byte) 1, (byte) 0);
		CPoint fromP = new CPoint((byte) 1);
		CPoint toP = new CPoint((byte) 0);
		fromP.setLocation(_centerX, _centerY, 0);
		dispImgTras.transform(fromP, toP);

		 moveHandle.setLocation(toP.x, toP.y);
	}
} // XpImageGridVc
