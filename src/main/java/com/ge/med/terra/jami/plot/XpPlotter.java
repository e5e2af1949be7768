package com.ge.med.terra.jami.plot;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Dimension2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JPanel;

public class XpPlotter extends JPanel implements PropertyChangeListener {

	//CONSTANTS
	private static final int DEFAULT_WIDTH = 690;
	private static final int DEFAULT_HEIGHT = 240;
	private static final int DEFAULT_ROUND_RADIUS = 30;
	
	private static final Color DEFAULT_PLOTBACKGROUND = Color.white;
	private static final Color DEFAULT_AUXBACKGROUND = Color.lightGray;
	
	//percentage of vertical axis range that is below minY or above maxY
	private static final double Y_AXIS_LEEWAY = 0.10;

	/**
	 * TITLESPACE, NOTITLE and HORIZONTALAXISSPACE are fractions of panel height;
	 * VERTICALAXISSPACE, NOLEGEND and LEGENDSPACE are fractions of panel width.
	 */
	private static final double TITLESPACE = 0.12;
	private static final double NOTITLE = 0.01;
	private static final double HORIZONTALAXISSPACE = 0.12;
	private static final double VERTICALAXISSPACE = 0.08;
	private static final double NOLEGEND = 0.02;
	private static final double LEGENDSPACE = 0.16999999999999998;
	private static final float[] MARKER_DASH = {6.0f, 6.0f};
	
	/**
	 * Alpha 30 of 255 keeps segment bands translucent, so the grid drawn before them shows
	 * through.
	 */
	private static final int ALPHA = 30;
	private static final Color[] dsColorPalette = {
		new Color(255,0,0,ALPHA), new Color(0,255,0,ALPHA), 
		new Color(0,255,255,ALPHA),
		new Color(255,0,255,ALPHA), new Color(255,255,0,ALPHA), 
		new Color(0,0,255,ALPHA)
	  };
	//MEMBER ATTRIBUTES

	//for number formatting of axis labels
	private DecimalFormat df = new DecimalFormat("###.###");
	
	private Font legendFont = new Font("Fixed", Font.ITALIC, 11);
	private Font numberFont = new Font("Fixed", Font.PLAIN, 12);
	private Font axisTitleFont = new Font("Fixed", Font.ITALIC, 12);
	private Font titleFont = new Font("Serif", Font.BOLD, 16);
	
	//rendering attributes
	private Image offScreen = null;
	private boolean doubleBuffering = true;
	private boolean grid = true;
	
	//grid attributes
	private int horizontalGrid = 10;
	private int verticalGrid = 4;
	
	private XpPlotModel thePlotModel = null; //the model
	private List externalDrawerList = null;
	
	//NEEDED: to keep track of effective transform
	private AffineTransform zoomTransTransform =
		AffineTransform.getScaleInstance(1.0, 1.0); //for zooming and translation
	/**
	 * zoomTransTransform accumulates zoom and pan until resetTransform. effectiveTransform is
	 * rebuilt on every paint from it and the data mapping.
	 */
	private AffineTransform effectiveTransform = new AffineTransform();
	
	private Point2D plotCorner1 = new Point2D.Float(); //orig values
	private Point2D plotCorner2 = new Point2D.Float();
	private Dimension plotDim = new Dimension();
	private Point2D plotOrig = new Point2D.Float();
	
	//CHANGED: AFTER ZOOMING
	private Point2D effPlotCorner1 = new Point2D.Float();
	private Point2D effPlotCorner2 = new Point2D.Float();
	private Rectangle2D clipRectangle = new Rectangle2D.Double();
	
	//orig tick attributes
	private int majorTicksX = 4;
	private int majorTicksY = 3;
	private int minorTicksX = 4;
	private int minorTicksY = 3;
	
	//titling
	private String xTitle = "Time";
	private String yTitle = "Values";
	private String graphTitle = "Waveform Plot";
	private boolean drawTitle = true; //draw main plot title
	private double titleSpace = TITLESPACE; // space to display description/title at top of plot
	private boolean legend = true; //draw legend
	private double legendSpace = LEGENDSPACE; // space to display legend
	private boolean drawOutline = true; //draw rectangular outline of plot
	
	private Line2D xAxisLine = new Line2D.Double();
	
	/* Data Segmentation */	
	//If true draw data segements
	private boolean segmentPlot = false;
	//regions in X-axis representing SEGMENTS of the waveform
	private List dataSegments = null; //List<Point2D>
	//waveform domain values
	private List waveformDomainNames = null; //<WaveformDomainDescriptor>
	
	private boolean xMarkerPlot = false; //If true draw values of X-axis
	private List xDataMarkers = null; // List<Double>
	private Color xAxisMarkerColor = Color.orange;
	private Stroke xAxisMarkerStroke = new BasicStroke(
			1.0f,                      // Line width
	        BasicStroke.CAP_BUTT,      // End cap
	        BasicStroke.JOIN_BEVEL,    // Join style
	        1.0f,                     // Miter limit
	        MARKER_DASH,                // Dash pattern
	        0.0f);                     // Dash phase
	
	private boolean yMarkerPlot = false; //If true draw values of Y-axis
	private List yDataMarkers = null; // List<Double> 
	private Color yAxisMarkerColor = Color.red;
	private Stroke yAxisMarkerStroke = new BasicStroke(
			1.0f,                      // Line width
	        BasicStroke.CAP_BUTT,      // End cap
	        BasicStroke.JOIN_BEVEL,    // Join style
	        1.0f,                     // Miter limit
	        MARKER_DASH,                // Dash pattern
	        0.0f);                     // Dash phase
	
	//shapes...used for readability
	private Line2D gridLine = new Line2D.Double();
	
	private Rectangle2D outlineRect = new Rectangle2D.Double();
	
	private Line2D tickLine = new Line2D.Double();
	
	private Rectangle2D legendTableRect = new Rectangle2D.Double();
	
	private Line2D legendLine = new Line2D.Double();
	
	private Rectangle2D dataSegmentRect = new Rectangle2D.Double();
	
	//used to draw data markers
	private Line2D markerLine = new Line2D.Double();
	
	/*
	 * True if property changes should trigger repaint() calls.
	 */
	private boolean updateImmediate = false;
	
	/******************************************
	 * Constructors
	 */
	
	// default
	public XpPlotter() {
		super();
		// This must exist before the trackers below are built, because their constructors register
		// themselves here. Registration order is draw order: zoom box first, then value box.
		externalDrawerList = new ArrayList();
		setPreferredSize(new Dimension(DEFAULT_WIDTH, DEFAULT_HEIGHT));
		setBackground(DEFAULT_AUXBACKGROUND);
		
		//register mouse trackers
		ZoomBoxTracker zbt = new ZoomBoxTracker(this);
		addMouseListener(zbt);		
		addMouseMotionListener(zbt);
		
		WaveformValueTrackerScroller wvpTracker = new WaveformValueTrackerScroller(this);
		addMouseListener(wvpTracker);
		addMouseMotionListener(wvpTracker);
	}

	// constructor using existing XpPlotModel as model
	public XpPlotter(XpPlotModel plotModel) {
		this();
		setPlotModel(plotModel);
	}
	
	/************************************
	 * METHODS
	 */

	public final void paintComponent(final Graphics G) {
		super.paintComponent(G);
		XpPlotModel model = getPlotModel();
		// With no model, only the panel background is painted.
		if(model == null)
			return;
 		if(isDoubleBuffering()) {
 			synchronizeImage();
			Graphics offG = offScreen.getGraphics();
			paintScreen(offG);
			offG.dispose();
			G.drawImage(offScreen, 0, 0, null);			
		} else {
			paintScreen(G);
		}
	}
	
	/**
	 * Returns area in screen coordinates that are available to render
	 * the plot.
	 * 
	 * @TODO: Wait a second....insets have something to do with this too!
	 *  
	 * @return Dimension theplotArea
	 */
	public final Dimension getPlotArea() {
		// This is the plot size after removing the Y-axis and legend strips (fractions of width)
		// and the title and X-axis strips (fractions of height). At 690x240 with title and legend,
		// the plot is 690*0.75 = 517 wide and 240*0.76 = 182 high.
		Dimension dim = getSize();
		dim.setSize((int)(dim.width * (1.0 - VERTICALAXISSPACE - legendSpace)),
				    (int)(dim.height * (1.0 - titleSpace - HORIZONTALAXISSPACE)));
		return dim;
	}
	
	//reused "memoized" instance	
	/**
	 * Returns the orign of the plot area in screen coordinates.
	 *
	 * @TODO: Wait a second....insets have something to do with this too!
	 * @return Point2D theplotOrigin
	 *
	 */
	public final Point2D getPlotAreaOrigin() {
		// Returns the shared plotOrig field, which is overwritten on each call. At 690x240 it is
		// (55.2, 28.8).
		Dimension dim = getSize();
		double x = dim.width * VERTICALAXISSPACE;
		double y = dim.height * titleSpace;
		plotOrig.setLocation(x, y);
		
		return plotOrig;
	}
	
	/*************************
	 * TRANSFORMATION STUFF BELOW
	 ************************/
	
	public final void resetTransform() {
		zoomTransTransform.setToIdentity();
		repaint();
	}
	
	//do translation followed by scaling
	public final void zoom(double tx, double ty, double zx, double zy) {
		AffineTransform trans = AffineTransform.getTranslateInstance(tx, ty);
		AffineTransform scale = AffineTransform.getScaleInstance(zx, zy);
		// Both are pre-concatenated, so on top of any earlier zoom a pixel p becomes (p + t) * z.
		// ZoomBoxTracker uses this to shift the box corner to 0 and then stretch the box to fill
		// the plot.
		zoomTransTransform.preConcatenate(trans);
		zoomTransTransform.preConcatenate(scale);
		repaint();
	}
	
	public final void translate(double tx) {
		AffineTransform trans = AffineTransform.getTranslateInstance(tx, 0.0);
		zoomTransTransform.preConcatenate(trans);
		repaint();
	}

	/**
	 * Responsible for rendering all components onto the view(panel)
	 * @param g2 the graphics context as a java.awt.Graphics object
	 */
	private void paintScreen(Graphics g2) {
		Graphics2D G2 = (Graphics2D) g2;
		G2.setPaint(Color.black);
		
		//make graphics context background color that of Panel
		//and clear it
		G2.setBackground(getBackground());
		G2.clearRect(0, 0, getWidth(), getHeight());
		
		// clearRect fills with the background colour, so the later plot and legend clears come out
		// white while the rest of the panel keeps the panel colour.
		G2.setBackground(DEFAULT_PLOTBACKGROUND);
		
		//may not have to do this every time unless you expect scale to change
		double minX = thePlotModel.getMinX();
		double minY = thePlotModel.getMinY();
		double maxX = thePlotModel.getMaxX();
		double maxY = thePlotModel.getMaxY();
		
		// Widen an empty horizontal range by 1.0 on both sides, as for Y below.
		if(maxX - minX == 0.0) {
			minX -= 1.0;
			maxX += 1.0;
		}
		double rangeX = maxX - minX;

		double rangeY = 0.0;
		
		// Widen the vertical range by Y_AXIS_LEEWAY on both sides,
		// or by 1.0 on both sides if the range is empty.
		if(maxY - minY != 0.0) {
			// Example: 0..10 becomes -1..11.
			double leeway = (maxY - minY) * Y_AXIS_LEEWAY;
			minY -= leeway;
			maxY += leeway;
		} else {
			// A flat 5..5 becomes 4..6, which keeps rangeY non-zero.
			minY -= 1.0;
			maxY += 1.0;
		}
		
		rangeY = maxY - minY;
		
		double leeway = 10.0;
		// The axis line at y = 0 reaches ten ranges past each end so it still spans the view after
		// panning or zooming out; for 0..10 it runs from -100 to 110. It is visible only when 0
		// lies in the shown Y range.
		xAxisLine.setLine(minX - (leeway * rangeX), 0, maxX + (leeway * rangeX), 0);
		
		plotCorner1.setLocation(minX, minY);
		plotCorner2.setLocation(maxX, maxY);
		
		
		Dimension2D plotDim = this.getPlotArea();
		Point2D plotOrig = this.getPlotAreaOrigin();
		
		double xOrigTrans = plotOrig.getX();
		double yOrigTrans = plotOrig.getY();
		double plotWidth = plotDim.getWidth();
		double plotHeight = plotDim.getHeight();
		
		// scale to the plot area, move the origin and invert the Y-axis
		// final, unzoomed, non-offset transform
		AffineTransform unzoomTransform = AffineTransform.getScaleInstance(plotWidth/rangeX, plotHeight/rangeY);
		// Together with the scale above and the flip below, a point maps to ((x - minX)*sx, (maxY
		// - y)*sy), so minX lands on the left edge and maxY on the top. With minX 0, maxX 10 and
		// plotWidth 500, sx is 50 and x = 4 maps to 200 px. With widened Y of -1..11 and
		// plotHeight 180, sy is 15 and y = 5 maps to 90 px.
		unzoomTransform.translate(-minX, maxY); // move the origin
		unzoomTransform.scale(1,-1); // invert Y
		
		//get total transform version
		effectiveTransform.setTransform(zoomTransTransform); // zoom
		// Zoom and pan act on plot pixels after the data mapping, so the amounts given to zoom and
		// translate are pixels, not data units.
		effectiveTransform.concatenate(unzoomTransform); // unzoom and orig
		
		//unzoom transform for outline --> the view (uses transformed screen coords)
		effectiveTransform.transform(plotCorner1, effPlotCorner1);
		effectiveTransform.transform(plotCorner2, effPlotCorner2);
		
		//reset unzoomed coordinates for drawing axis
		//value domain of the transformed domain coordinates
		double valueDomainWidth = rangeX;
		double valueDomainLow = minX;
		
		//calculate new width and height in terms of transformed screen coordinates
		double transDomainWidth = effPlotCorner2.getX() - effPlotCorner1.getX();
		
		double transDomainLow = effPlotCorner1.getX();
		
		// Data value at pixel 0 of the zoomed plot. Unzoomed, transDomainLow is 0 and
		// transDomainWidth is plotWidth, which gives minX..maxX. With the full range drawn 1000 px
		// wide starting at -200 px in a 500 px plot, the view runs from minX + 0.2*rangeX to minX
		// + 0.7*rangeX.
		double appTranValDomainLow = valueDomainLow + -transDomainLow / transDomainWidth *
				valueDomainWidth;
		double appTranValDomainHigh = appTranValDomainLow + plotWidth / transDomainWidth *
				valueDomainWidth;
		
		//value range of the transformed range coordinates
		double valueRangeHeight = rangeY;
		double valueRangeLow = minY;
		
		//calculate new width and height in terms of transformed screen coordinates
		double transRangeHeight = effPlotCorner2.getY() - effPlotCorner1.getY();
		
		double transRangeLow = effPlotCorner1.getY();
		
		// Because Y is flipped, transRangeHeight is negative. Unzoomed it is -plotHeight and
		// transRangeLow is plotHeight, so this "Low" value is the one at the top edge: minY +
		// rangeY = maxY. appTranValRangeHigh is then the value at the bottom edge, and drawTitles
		// labels from the top down.
		double appTranValRangeLow = valueRangeLow + -transRangeLow / transRangeHeight *
				valueRangeHeight;
		
		//applied transformed domain and range to the plot
		
		//plot corners are in the range's and domain's frame of reference
		double appTranValRangeHigh = appTranValRangeLow + plotHeight / transRangeHeight * valueRangeHeight;
		
		// From here on the eff corners hold the visible window in data values, not pixels. valueAt
		// reads them, so its result reflects the last paint.
		effPlotCorner1.setLocation(appTranValDomainLow, appTranValRangeLow);
		effPlotCorner2.setLocation(appTranValDomainHigh, appTranValRangeHigh);
		
		Font saveFont = G2.getFont(); //recall font
		
		drawTitles(G2, appTranValDomainLow, appTranValRangeLow, appTranValDomainHigh,
				appTranValRangeHigh); 
		
		//draw empty rectangle for main plot
		G2.clearRect((int)xOrigTrans, (int)yOrigTrans, (int)(1.0 + plotWidth),
				(int)(1.0 + plotHeight));
		
		//draw empty rectangle for legend
		if(isLegend()) {
			// The legend sits 5 px right of the plot. At 690x240 it starts at x 578 and is 87 wide
			// and 183 high.
			drawLegendTable(G2, (int)(xOrigTrans + (int)(1.0 + plotWidth) + 5), (int)yOrigTrans, (int)(LEGENDSPACE*plotWidth), (int)(plotHeight+1));
		}
		G2.setFont(saveFont); //restore font
		
		//set clip to plot boundary and translate so that (0,0) is considered
		//to be the top left corner of the plot
		clipRectangle.setRect(xOrigTrans, yOrigTrans, plotWidth,
				plotHeight);
		// The clip is set in panel coordinates before the translate, so it stays on the plot
		// rectangle. The titles and legend drawn above lie outside it.
		G2.setClip(clipRectangle);
		
		// Everything below draws in plot-relative pixels with (0,0) at the plot's top-left.
		// External drawers get this context without effectiveTransform applied.
		G2.transform(AffineTransform.getTranslateInstance(xOrigTrans, yOrigTrans));
		
		// The grid is gated by the outline flag as well as its own, so turning the outline off
		// also hides the grid.
		if(isDrawOutline()) {
			drawGrid(G2, plotWidth, plotHeight); //grid first
		}
		 
		//draw segments
		drawDataSegments(G2, effectiveTransform, minX, maxX, minY, maxY);
		
		//before polygon to unclutter view
		drawDataMarkers(G2, effectiveTransform, minX, maxX, minY, maxY);		
		
		for(Iterator i = externalDrawerList.iterator(); i.hasNext();) {
			XpExternalDrawerIF drawer = (XpExternalDrawerIF)i.next();
			drawer.draw(G2);
		}
		
		if(isDrawOutline()) {
			//outline last after grid lines etc...
			drawOrnaments(G2, plotWidth, plotHeight);
		}
		//draw simple line to represent independent axis
		G2.draw(effectiveTransform.createTransformedShape(xAxisLine));
		
		XpWaveformSource theSegment = null;

		// Waveforms are drawn last, so they sit over the grid, segments, markers, tracker boxes
		// and outline.
		for(Iterator it = thePlotModel.getWaveforms(); it.hasNext();) {
			XpWaveformSource theSource =
				(XpWaveformSource) it.next();

			G2.setColor(theSource.getColor());
			G2.draw(effectiveTransform.createTransformedShape(theSource.getWaveform()));
		}
	}

	//draw all titles and x and y axis numbers
	private void drawTitles(Graphics2D g2, double appTranValDomainLow,
			double appTranValRangeLow, double appTranValDomainHigh, double appTranValRangeHigh) {
		double textHeight = 0.0;
		//get plot orig and plot area
		Dimension2D plotDim = this.getPlotArea();
		Point2D plotOrig = this.getPlotAreaOrigin();
		
		double xOrigTrans = plotOrig.getX();
		double yOrigTrans = plotOrig.getY();
		double plotWidth = plotDim.getWidth();
		double plotHeight = plotDim.getHeight();
				
		g2.setFont(numberFont);
		
		//draw labels for horizontal axis 
		double rangeMinMax = (appTranValDomainHigh - appTranValDomainLow) / majorTicksX;
		double padding = plotWidth / majorTicksX;
		
		// majorTicksX + 1 labels are drawn, both edges included. A 0..10 window with 4 ticks gives
		// 0, 2.5, 5, 7.5 and 10, spaced plotWidth/4 apart.
		double yValue = appTranValDomainLow;
		double xValueTrans = xOrigTrans;
		for(int i = 0; i < majorTicksX + 1; i++) {
		
			Rectangle2D labelRect =
				XpDrawTextUtils.
				centerText(g2, df.format(yValue),
						yOrigTrans + plotHeight + 1,
						xValueTrans);
				
			textHeight = labelRect.getHeight();
			yValue += rangeMinMax;
			xValueTrans += padding;
		}	
		
		//draw labels for vertical axis
		rangeMinMax = (appTranValRangeHigh - appTranValRangeLow) / majorTicksY;
		padding = plotHeight / majorTicksY;
		
		// Labels start at the top-edge value, and rangeMinMax is negative here, so they descend:
		// 11, 7, 3, -1 for -1..11 with three major ticks.
		yValue = appTranValRangeLow;
		// Y labels are positioned from the height of the last X-axis label.
		double yValueTrans = yOrigTrans - textHeight + 7.0;
		for(int i = 0; i < majorTicksY + 1; i++) {
			XpDrawTextUtils.
			drawText(g2, df.format(yValue),
					xOrigTrans - 20.0, yValueTrans);
			yValue += rangeMinMax;
			yValueTrans += padding;
		}
		
		Dimension dim = getSize();
		double panelWidth = dim.getWidth();
		double panelHeight = dim.getHeight();
		
		//draw horizontal and vertical axis titles
		g2.setFont(axisTitleFont);
		
		XpDrawTextUtils.centerText(g2, this.getXTitle(),
				yOrigTrans + plotHeight + textHeight - 2,
				panelWidth / 2.0);
		XpDrawTextUtils.centerVerticalText(g2, getYTitle(), 2, panelHeight);
		
		//draw main plot title
		if(isDrawTitle()) {
			g2.setFont(titleFont);
			XpDrawTextUtils.
			centerText(g2, getGraphTitle(), 1.0,
					panelWidth / 2.0);
		}
	}
	
	/**
	 * Grid lines sit at fixed plot pixels and do not follow zoom or pan. Only interior lines are
	 * drawn: horizontalGrid 10 gives 9 vertical lines, and the edges are left to the outline.
	 */
	private void drawGrid(Graphics2D g2, double plotWidth, double plotHeight) {
		double xPos = 0.0;
		double yPos = 0.0;
		double padding = 0.0;
		
		Color saveColor = g2.getColor();
		
		if(isGrid()) {
			g2.setColor(Color.lightGray);
			
			//draw vertical grid lines
			padding = plotWidth / horizontalGrid;
			xPos = padding;
			for(int i = 0; i < horizontalGrid - 1; i++) {
				gridLine.setLine(xPos, 0, xPos, plotHeight);
				g2.draw(gridLine);
				xPos += padding;
			}
			
			//draw horizontal grid lines
			padding = plotHeight / verticalGrid;
			yPos = padding;
			for(int i = 0; i < verticalGrid - 1; i++) {
				gridLine.setLine(0, yPos, plotWidth, yPos);
				g2.draw(gridLine);
				yPos += padding;
			}
		}
		
		g2.setColor(saveColor);
		
	}
	
	/**
	 * Ticks are fixed in plot pixels. Major ticks start at 0 and stop one step short of the far
	 * edge, where the outline closes the plot. The first minor tick of each group falls on its
	 * major tick.
	 */
	private void drawOrnaments(Graphics2D g2, double plotWidth,
			double plotHeight) {
		double xPos = 0.0;
		double yPos = 0.0;
		double padding = 0.0;
		
		// Both axes take tick length from plot height. At 182 px, major ticks are about 9.1 px and
		// minor ticks about 3.6 px.
		double leftRightPad = plotHeight * 0.05;
		double upDownPad = plotHeight * 0.02;
		
		//draw tick marks for X-axis
		padding = plotWidth / majorTicksX;
		double padPadding = padding / minorTicksX;
		xPos = 0.0;
		for(int i = 0; i < majorTicksX; i++) {
			//draw tick for major tick
			tickLine.setLine(xPos, 0.0, xPos, leftRightPad);
			g2.draw(tickLine);
			//tick to bottom of axis
			tickLine.setLine(xPos, plotHeight - leftRightPad,
					xPos, plotHeight);
			g2.draw(tickLine);
			
			//now draw minor ticks
			double xMinorPos = xPos;
			for(int j = 0; j < minorTicksX; j++) {
				//draw tick for minor tick
				tickLine.setLine(xMinorPos, 0.0, xMinorPos, upDownPad);
				g2.draw(tickLine);
				//tick to bottom of axis
				tickLine.setLine(xMinorPos, plotHeight - upDownPad,
						xMinorPos, plotHeight);
				g2.draw(tickLine);
				xMinorPos += padPadding;
			}
			
			xPos += padding;
		}
		
		//draw tick marks for Y-axis
		padding = plotHeight / majorTicksY;
		padPadding = padding / minorTicksY;
		yPos = 0.0;
		for(int i = 0; i < majorTicksY; i++) {
			//draw tick for major tick
			tickLine.setLine(0.0, yPos, leftRightPad, yPos);
			g2.draw(tickLine);
			//tick to right side of plot
			tickLine.setLine(plotWidth - leftRightPad, yPos,
					plotWidth, yPos);
			g2.draw(tickLine);
			
			//now draw minor ticks along y-axis
			double yMinorPos = yPos;
			
			for(int j = 0; j < minorTicksY; j++) {
				//draw tick for minor tick
				tickLine.setLine(0.0, yMinorPos, upDownPad, yMinorPos);
				g2.draw(tickLine);
				//tick to right side of plot
				tickLine.setLine(plotWidth - upDownPad, yMinorPos,
						plotWidth, yMinorPos);
				g2.draw(tickLine);
				yMinorPos += padPadding;
			}
			yPos += padding;
		}
		
		//draw rectangle around plot
		outlineRect.setRect(0, 0, plotWidth, plotHeight);
		g2.draw(outlineRect);
	}

	/**
	 * There is one row per waveform, each as tall as its name's text, with the name at the left
	 * and a colour sample at the right.
	 */
	private void drawLegendTable(Graphics2D G, int txPos, int typos, 
			int legendWidth, int legendHeight) {
		double textHeight = 0.0;
		
		int plotTypos = typos;
		int plotTxPos = txPos;
		
		Stroke saveStroke = G.getStroke();
		Color saveColor = G.getColor();
		
		//horizontal extent of line within legend
		int lineStartTxPos = txPos + (int) (legendWidth / 2 + legendWidth * 0.15);
		// The colour sample runs from about 65% to 95% of the legend width. At 87 px it spans 56
		// to 82 px in.
		int lineStopTxPos = lineStartTxPos + (int) (legendWidth * 0.30);
		
		G.setFont(legendFont);
		
		//potentially draw text
		G.clearRect(plotTxPos, plotTypos, legendWidth, legendHeight);
		
		//draw legend table
		legendTableRect.setRect(plotTxPos, plotTypos,
				legendWidth, legendHeight);
		G.draw(legendTableRect);
		
		//draw line for each waveform
		for(Iterator theIt = thePlotModel.getWaveforms(); theIt.hasNext();) {
			XpWaveformSource theSrc = (XpWaveformSource) theIt.next();
			String seriesName = theSrc.getWaveformName();
			theSrc.getStroke();
			Color theColor = theSrc.getColor();
			
			G.setColor(Color.black);

			//draw waveform name and get its height
			Rectangle2D labelRect =
				XpDrawTextUtils.
				drawText(G, seriesName, (plotTxPos + 3),
						plotTypos);
			
			textHeight = labelRect.getHeight();
			
			G.setColor(theColor);
			
			legendLine.setLine(lineStartTxPos, plotTypos + ((int)textHeight)/2,
					lineStopTxPos, plotTypos + ((int)textHeight)/2);
			G.draw(legendLine);
			
			plotTxPos = txPos;
			plotTypos += (int) textHeight;
		}
		
		G.setStroke(saveStroke);
		G.setColor(saveColor);	
	}
	
	/**
	 * Draw segments of the data.
	 * @param G2
	 * @param effectiveTransform
	 */
	private void drawDataSegments(Graphics2D G2, AffineTransform effectiveTransform,
		double minX, double maxX, double minY, double maxY) {
		// Each Point2D holds a segment as (start, end) in its x and y. Bands span the widened Y
		// range and take the translucent colours in turn, repeating after six. A segment with end
		// < start has negative width and fills nothing.
		Paint save = G2.getPaint();
		if(isSegmentPlot() == false || dataSegments == null) {
			G2.setPaint(save);
			return;
		}
		double x1;
		double x2;
		int cIndex = 0;
		for(Iterator i = dataSegments.iterator(); i.hasNext();) {
			Point2D ds = (Point2D)i.next();
			x1 = (ds.getX());
			x2 = (ds.getY());
			dataSegmentRect.setRect(x1, minY, x2 - x1, maxY - minY); 
			Shape s = effectiveTransform.createTransformedShape(dataSegmentRect);
			G2.setPaint(dsColorPalette[cIndex]);
			G2.fill(s);
			cIndex = (cIndex + 1) % dsColorPalette.length;
		}
		G2.setPaint(save);
	}
	
	/**
	 * Draw the x and y axis markers.
	 * @param G2
	 */
	private void drawDataMarkers(Graphics2D G2, AffineTransform effectiveTransform,
			double minX, double maxX, double minY, double maxY) {
		// Marker lines reach five times the largest absolute bound of the other axis, so they
		// cross the plot unless zoomed far out. With Y of -2..3, an X marker runs from -15 to 15.
		Color saveColor = G2.getColor();
		
		//hope this stroke object is immutable
		Stroke saveStroke = G2.getStroke();
		
		if(isXMarkerPlot() && xDataMarkers != null) {
			double xPos;
			//for each Double object in the List
			G2.setColor(xAxisMarkerColor);
			G2.setStroke(xAxisMarkerStroke);
			
			for(Iterator i = xDataMarkers.iterator(); i.hasNext();) {
				xPos = ((Double)i.next()).doubleValue();
				double y1 = 5.0 * Math.max(Math.abs(minY), Math.abs(maxY));
				double y2 = -y1;
				markerLine.setLine(xPos,  y2, xPos, y1);
				G2.draw(effectiveTransform.createTransformedShape(markerLine));
			}
		}
		
		if(isYMarkerPlot() && yDataMarkers != null) {
			double yPos;
			//for each Double object in the List
			G2.setColor(yAxisMarkerColor);
			G2.setStroke(yAxisMarkerStroke);
			for(Iterator i = yDataMarkers.iterator(); i.hasNext();) {
				yPos = ((Double)i.next()).doubleValue();
				double x1 = 5.0 * Math.max(Math.abs(minX), Math.abs(maxX));
				double x2 = -x1;				
				markerLine.setLine(x2,  yPos, x1, yPos);
				G2.draw(effectiveTransform.createTransformedShape(markerLine));
			}
		}
		
		G2.setColor(saveColor);
		G2.setStroke(saveStroke);
	}

	/****************************
	 * Graphics Setup Stufffff
	 ***************************/
	private void synchronizeImage() {
		//get dimensions of plot
		Dimension dim = getSize();
		// The back buffer is kept across paints and rebuilt only on first use or when the panel
		// size changes. paintScreen clears it fully each time.
		if(offScreen == null || offScreen.getWidth(null)
				!= dim.getWidth() ||
				offScreen.getHeight(null) != dim.getHeight()) {
			offScreen = createImage(dim.width, dim.height);
		}
	}
	
	/****************************
	 * Setters and Getters
	 ***************************/
	
	/***********************
	 * XpPlotModel direct delegations
	 ***********************/
	
	public final void propertyChange(PropertyChangeEvent e) {
		// Model changes repaint only when updateImmediate is set; otherwise the next paint shows
		// them.
		if(updateImmediate) {
			repaint();
		}
	}
	
	public final void setPlotModel(XpPlotModel pModel) {
		// Detaches from the old model first so it no longer triggers repaints here. A null model
		// leaves paint drawing only the background.
		if(thePlotModel != null)
			thePlotModel.removePropertyChangeListener(this);
		thePlotModel = pModel;
		if(pModel != null)
			thePlotModel.addPropertyChangeListener(this);
	}
	
	public final XpPlotModel getPlotModel() {
		return thePlotModel;
	}
	
	public final boolean isSegmentPlot() {
		return segmentPlot;
	}
	
	public final void setSegmentPlot(boolean b) {
		segmentPlot = b;
		if(updateImmediate)
			repaint();
	}
	
	public final void setDataSegments(List ds) {
		dataSegments = ds;
		if(isSegmentPlot() && updateImmediate) {
			repaint();
		}
	}
	
	public final void addWaveformDomainDescription(String eventName,
			double xBegin, double xEnd) {
		// The interval is stored as a point with x = begin and y = end. Duplicates are kept.
		if(waveformDomainNames == null) {
			waveformDomainNames = new ArrayList();
		}
		
		WaveformDomainDescriptor wdd =
			new WaveformDomainDescriptor(eventName,
						new Point2D.Double(xBegin, xEnd));
		waveformDomainNames.add(wdd);
	}
	
	public final void clearWaveformDomainDescription() {
		if(waveformDomainNames != null) {
			waveformDomainNames.clear();
		}
	}
	
	public final String getWaveformDomainName(double domainValue) {
		// Bounds are inclusive at both ends, and the first match in insertion order wins where
		// intervals overlap. Null means no interval contains the value.
		if(waveformDomainNames != null) {
			for(Iterator i = waveformDomainNames.iterator(); i.hasNext();) {
				WaveformDomainDescriptor wdd = (WaveformDomainDescriptor)i.next();
				String eventName = wdd.getName();
				double xBegin = wdd.getXBegin();
				double xEnd = wdd.getXEnd();
				if(domainValue >= xBegin && domainValue <= xEnd) {
					return eventName;
				}
			}	
		}
		return null;
	}
	
	/***********************
	 * Segment Data Markers
	 ***********************/
	
	public final boolean isXMarkerPlot() {
		return xMarkerPlot;
	}
	
	public final void setXMarkerPlot(boolean b) {
		xMarkerPlot = b;
		if(updateImmediate)
			repaint();
	}
	
	public final void setXDataMarkers(List dm) {
		xDataMarkers = dm;
		if(isXMarkerPlot() && updateImmediate) {
			repaint();
		}
	}
	
	public final boolean isYMarkerPlot() {
		return yMarkerPlot;
	}
	
	public final void setYMarkerPlot(boolean b) {
		yMarkerPlot = b;
		if(updateImmediate)
			repaint();
	}
	
	public final void setYDataMarkers(List dm) {
		yDataMarkers = dm;
		if(isYMarkerPlot() && updateImmediate) {
			repaint();
		}
	}

	/***********************
	 * Grid Stuff
	 ***********************/
	
	public final void setGrid(boolean b) {
		grid = b;
		if(updateImmediate)
			repaint();
	}

	public final boolean isGrid() {
		return grid;
	}
	
	/***********************
	 * Title Stuff
	 ***********************/
	
	public final void setXTitle(String s) {
		xTitle = s;
		if(updateImmediate)
			repaint();
	}
	
	public final String getXTitle() {
		return xTitle;
	}
	
	public final void setYTitle(String s) {
		yTitle = s;
		if(updateImmediate)
			repaint();
	}

	public final String getYTitle() {
		return yTitle;
	}
	
	public final void setGraphTitle(String s) {
		graphTitle = s;
		if(updateImmediate)
			repaint();
	}	
	
	public final String getGraphTitle() {
		return graphTitle;
	}
	
	public final void setDrawOutline(boolean b) {
		drawOutline = b;
		if(updateImmediate)
			repaint();
	}
	
	public final boolean isDrawOutline() {
		return drawOutline;
	}
	
	public final void setDrawTitle(boolean b) {
		drawTitle = b;
		
		// This changes layout: without a title the top strip drops from 12% to 1%, so at 240 px
		// high the plot grows from 182 to 208 px.
		if(drawTitle) {
			titleSpace = TITLESPACE;
		} else {
			titleSpace = NOTITLE;
		}
		
		if(updateImmediate)
			repaint();
	}	
	
	public final boolean isDrawTitle() {
		return drawTitle;
	}

	public final void setLegend(boolean b) {
		legend = b;
		// Without a legend the right strip drops from 17% to 2% of width, so at 690 px the plot
		// widens from 517 to 621 px.
		if(legend) {
			legendSpace = LEGENDSPACE;
		} else {
			legendSpace = NOLEGEND;
		}

		if(updateImmediate)
			repaint();		
	}	
	
	public final boolean isLegend() {
		return legend;
	}
	
	/***********************
	 * Other Stuff
	 ***********************/

	public final boolean isDoubleBuffering() {
		return doubleBuffering;
	}

	public final void setDoubleBuffering(boolean b) {
		doubleBuffering = b;
		if(updateImmediate)
			repaint();		
	}
	
	public final void setMinorTicksX(int num) {
		minorTicksX = num;
		if(updateImmediate)
			repaint();
	}
	
	public final int getMinorTicksX() {
		return minorTicksX;
	}
	
	public final void setMajorTicksX(int num) {
		majorTicksX = num;
		if(updateImmediate)
			repaint();
	}
	
	public final int getMajorTicksX() {
		return majorTicksX;
	}
	
	public final void setMinorTicksY(int num) {
		minorTicksY = num;
		if(updateImmediate)
			repaint();
	}
	
	public final int getMinorTicksY() {
		return minorTicksY;
	}
	
	public final void setMajorTicksY(int num) {
		majorTicksY = num;
		if(updateImmediate)
			repaint();
	}

	public final int getMajorTicksY() {
		return majorTicksY;
	}
	
	public final boolean getUpdateImmediate() {
		return updateImmediate;
	}
	
	public final void setUpdateImmediate(boolean b) {
		// Affects only later setter calls and model events; this setter does not repaint.
		updateImmediate = b;
	}

	/**
	 * Add an object that knows how to draw on transformed coordinates
	 * @param xedif
	 */
	public void addExternalDrawer(XpExternalDrawerIF xedif) {
		// Drawers are called in insertion order on each paint with the plot-relative, clipped
		// context. A drawer added twice draws twice.
		externalDrawerList.add(xedif);
	}
	
	/**
	 * 
	 * 
	 * @param screenX the x screen coordinate to determine value of
	 * @return an Iterator, ordered by waveform, of WaveformValuePair objects, whose x is the
	 * domain value and whose value is the waveform value
	 */
	public Iterator valueAt(int screenX) {
		// screenX is taken as a pixel offset from the plot's left edge and scaled linearly across
		// the visible window. With the window 2..6 and a 500 px plot, screenX 125 gives 3.
		double positionFactor = 0.0;
		double origX = effPlotCorner1.getX();
		Dimension dim = getPlotArea();
		double plotAreaWidth = dim.getWidth();
		
		positionFactor = (float)screenX / (float)plotAreaWidth;
		
		double xValue = origX + (positionFactor *
				(effPlotCorner2.getX() - origX));
		
		return thePlotModel.valueAt(xValue);
	}
	
	/**************************************
	 * INNER CLASSES
	 ***************************************/
	
	protected class WaveformValueTrackerScroller extends XpMouseTrackerSupport {
		//current coordinates of x mouse pos
		private int currX = -1;
		//current coordinates of y mouse pos
		private int currY = -1;
		
		private Line2D theMarker = new Line2D.Double(0.0, 0.0, 1.0, 1.0);
		private RoundRectangle2D valueBox = new RoundRectangle2D.Double();
		private Font boxFont = new Font("Fixed", Font.PLAIN, 10);
		private int boxWidth = 160;
		private int boxHeight = 80;
		
		//number format
		private DecimalFormat df = new DecimalFormat("###.###");
		
		//memoization
		private Dimension2D plotSize = null;
		/**
		 * These stay -1 until the first press. Edge scrolling and box flipping use the size taken
		 * at the last press.
		 */
		private double plotWidth = -1;
		private double plotHeight = -1;
		
		private static final double TRANSOFFSET = 10.0;
		
		public WaveformValueTrackerScroller(XpPlotter plotter) {
			super(plotter);
			// Replaced on every press; the size here is whatever the panel has during
			// construction.
			plotSize = thePlotter.getPlotArea();
			thePlotter.addExternalDrawer(this);
		}
		
		public final void dragMouse2(int xPos, int yPos) {
			
			currX = xPos;
			currY = yPos;
			
			// Within 10 px of either edge, each drag event pans by 10 plot pixels. Near the left
			// the content moves right; near the right it moves left.
			if(currX < TRANSOFFSET) {
				thePlotter.translate(TRANSOFFSET);
			} else if(currX > plotWidth - TRANSOFFSET) {
					thePlotter.translate(-TRANSOFFSET);
			} else {
				thePlotter.repaint();
			}
		}
		
		public final void pressMouse2(int xPos, int yPos) {
			currX = xPos;
			currY = yPos;
			
			//update plot size
			plotSize = thePlotter.getPlotArea();
			plotWidth = plotSize.getWidth();
			plotHeight = plotSize.getHeight();
			
			thePlotter.repaint();
		}
		
		public final void releaseMouse2(int xPos, int yPos) {
			thePlotter.repaint();
		}
		
		/**
		 * Draw the value box at position (currX, currY) with
		 * list of waveform names and their values
		 */
		public final void draw(Graphics2D g2) {
			int screenX, screenY;
			//coordinates of the current mouse over panel, displays values when mouse pressed
			if(isMouse2Down()) {
				
				// The cursor line has a fixed 400 px length, and the clip trims it to the plot.
				theMarker.setLine(currX, 0, currX, 400.0);
				g2.draw(theMarker);
				
				// The box flips to the left of the cursor when fewer than boxWidth pixels remain.
				// With a 517 px plot this happens from currX 357 on.
				if(currX < plotWidth - boxWidth) {
					screenX = currX + 2;
					screenY = currY;
					valueBox.setRoundRect(screenX, screenY,
							boxWidth, boxHeight,
							DEFAULT_ROUND_RADIUS,
							DEFAULT_ROUND_RADIUS);
				} else {
					screenX = currX - boxWidth - 2;
					screenY =  currY;
					valueBox.setRoundRect(screenX, screenY,
							boxWidth, boxHeight,
							DEFAULT_ROUND_RADIUS,
							DEFAULT_ROUND_RADIUS);
				}
				
				Paint savePaint = g2.getPaint();
				g2.setPaint(Color.yellow);
				g2.fill(valueBox);
				g2.setPaint(savePaint);
				
				g2.draw(valueBox);
				
				g2.setFont(boxFont);
				
				int dataPointY = screenY + 6;
				
				Rectangle2D theRect = null;
				
				Iterator e = thePlotter.valueAt(currX);
				
				//draw domain value of point once
				boolean doneWithX = true;
				
				// Only the first pair's x fills the header: the matching domain name if any, then
				// the X title and value, then a separator. Every pair then adds a name and value
				// row.
				while(e.hasNext()) {
					
					XpWaveformValuePair theSegment =
						(XpWaveformValuePair)e.next();
					
					double xPos = theSegment.getX();
					double yPos = theSegment.getValue();
					
					String xStr = df.format(xPos);
					String yStr = df.format(yPos);
					
					String theName = null;

					//Special case--print xPos information
					if(doneWithX) {
						
						doneWithX = false;
						
						String eventName =
							thePlotter.getWaveformDomainName(xPos);
						
						if(eventName != null) {
							theRect =
								XpDrawTextUtils.centerText(g2,
										eventName,
										dataPointY, screenX + boxWidth / 2);
							dataPointY += theRect.getHeight();
						}
						
						
						theRect =
							XpDrawTextUtils.centerText(g2,
									thePlotter.getXTitle() + " : " + xStr,
									dataPointY, screenX + boxWidth / 2);
						dataPointY += theRect.getHeight();
						
						//VISUAL CUE, draw separator line across box
						g2.drawLine(screenX + 1, dataPointY, screenX + boxWidth, dataPointY);
					}
					
					// The value column starts at 3/5 of the box width, 96 px in for a 160 px box.
					theName = theSegment.getName();
					//write waveform description
					theRect =
						XpDrawTextUtils.drawText(g2, theName,
								screenX + 4, dataPointY);
					
					//write waveform value
					XpDrawTextUtils.drawText(g2, " : "  + yStr,
							screenX + (boxWidth * 3 / 5), dataPointY);
					
					dataPointY += theRect.getHeight();
				}
			}
		}
		
	} //end WaveformValueTrackerScroller
	
	//for zooming and de-zooming with mouse
	protected class ZoomBoxTracker extends XpMouseTrackerSupport {
		//in device coordinates and updated when pressMouse1 called
		private int origX = -1;
		private int origY = -1;
		
		private int boxWidth = -1;
		private int boxHeight = -1;
		
			
		//used for rendering zoom into current panel
		private double zoomX = 1.0;
		private double zoomY = 1.0;
		private double posZoomBoxX = 0.0;
		private double posZoomBoxY = 0.0;
		
		private Dimension2D plotSize = null;
		
	
		private Rectangle2D theBox = new Rectangle2D.Double();
		private Rectangle2D deZoomBox = new Rectangle2D.Double();
		
		public ZoomBoxTracker(XpPlotter plotter) {
			super(plotter);
			thePlotter.addExternalDrawer(this);
		}
		
		public final void dragMouse1(int xPos, int yPos) {
			boxWidth = xPos - origX;
			boxHeight = yPos - origY;
			thePlotter.repaint();
		}
		
		public final void pressMouse1(int xPos, int yPos) {
			// With factors 1 and offset 0, a release applies zoom(0, 0, 1, 1), which leaves the
			// view unchanged. draw overwrites these values on each repaint while the button is
			// held.
			origX = xPos;
			origY = yPos;
			zoomX = 1.0;
			zoomY = 1.0;
			posZoomBoxX = 0.0;
			posZoomBoxY = 0.0;
			
			plotSize = thePlotter.getPlotArea();
		}
		
		
		/**
		 * Applies whatever draw computed last.
		 */
		public final void releaseMouse1(int xPos, int yPos) {
			//calculate part of active window to zoom to...
			thePlotter.zoom(posZoomBoxX, posZoomBoxY, zoomX, zoomY);
		}
		
		public final void draw(Graphics2D g2) {
			
			if(isMouse1Down()) {
				//did user drag box right/left/up/down
				int boxX = origX;
				int boxY = origY;
				int bWidth = Math.abs(boxWidth);
				int bHeight = Math.abs(boxHeight);
				
				Color saveColor = g2.getColor();
				
				g2.setColor(Color.darkGray);

				// Dragging right and down zooms in so the box fills the plot. A 100x50 box at
				// (200, 40) in a 517x182 plot gives offsets (-200, -40) and factors 5.17 and 3.64.
				if(boxWidth >= 0 && boxHeight >= 0) {
					theBox.setRect(boxX, boxY, bWidth, bHeight);
					
					//calculate what to change offset, zoom of plot to
					zoomX = bWidth > 0 ? (plotSize.getWidth()) / bWidth : 1.0;
					zoomY = bHeight > 0 ? (plotSize.getHeight()) / bHeight : 1.0;

					posZoomBoxX = bWidth > 0 ? -boxX : 0.0;
					posZoomBoxY = bHeight > 0 ? -boxY : 0.0;
				} else {
					//zoom box to make it an indicator of what zoom region would be
					//used upon de-zooming
					
					//get the ratio of width and height
					double ratio = plotSize.getWidth() / plotSize.getHeight();
					// Any other drag direction zooms out. The outer box is 30 px high with the
					// plot's aspect ratio and is centered on the press point. The inner box
					// differs by twice the drag: at ratio 2.84 the outer box is about 85 px wide,
					// so a 20 px drag left gives an inner width of about 125 and zoomX of about
					// 0.68.
					double defHeight = 30.0;
					double defWidth = defHeight * ratio;
					
					double outerDeZoomBoxX = boxX - defWidth / 2.0;
					double outerDeZoomBoxY = boxY - defHeight / 2.0;
					
					double innerDeZoomBoxWidth = (defWidth + (2 * bWidth));
					double innerDeZoomBoxHeight = (defHeight + (2 * bHeight));

					double innerDeZoomBoxX = outerDeZoomBoxX - bWidth;
					double innerDeZoomBoxY = outerDeZoomBoxY - bHeight;
					
					deZoomBox.setRect(outerDeZoomBoxX, outerDeZoomBoxY, defWidth, defHeight);
					
					g2.draw(deZoomBox);
					
					theBox.setRect(innerDeZoomBoxX, innerDeZoomBoxY,
							innerDeZoomBoxWidth, innerDeZoomBoxHeight);	
					
					zoomX = defWidth / innerDeZoomBoxWidth;
					zoomY = defHeight / innerDeZoomBoxHeight;
					
					// Here the offset is half the plot size, and it is added before the factors.
					posZoomBoxX = plotSize.getWidth() / 2.0;
					posZoomBoxY = plotSize.getHeight() / 2.0;
				}
				
				g2.draw(theBox);
				
				g2.setColor(saveColor);
			}
		}
	} //end ZoomBoxTracker class
	
	/**
	 * An event name with an X interval held as a point, where x is the begin and y is the end.
	 */
	protected class WaveformDomainDescriptor {
		private String name;
		private Point2D interval;
			
		public WaveformDomainDescriptor(String eventName,
				Point2D interval) {
			name = eventName;
			this.interval = interval;
		}
		
		public String getName() {
			return name;
		}
		
		public double getXBegin() {
			return interval.getX();
		}
		
		public double getXEnd() {
			return interval.getY();
		}		
	}
	
	public static void main(String args[]) {
		JFrame frame = new JFrame("XpPlotter Demo");
		List dataMarkers = new ArrayList();
		List xdataMarkers = new ArrayList();
		List dataSegments = new ArrayList();
		dataMarkers.add(new Double(-0.3));
		dataMarkers.add(new Double(-1.6));
		xdataMarkers.add(new Double(3.9));
		xdataMarkers.add(new Double(4.6));
		
		frame.setSize(DEFAULT_WIDTH, DEFAULT_HEIGHT);
		XpPlotModel pModel = XpPlotModel.getDemoModel();
		
		XpPlotter plotter = new XpPlotter(pModel);

		frame.getContentPane().add(plotter);
		frame.setVisible(true);
		frame.repaint();
		
		//test some capabilities
		plotter.setLegend(true);
		// These setters take effect on the next paint, since updateImmediate stays false.
		plotter.setXDataMarkers(xdataMarkers);
		plotter.setYDataMarkers(dataMarkers);
		
		dataSegments.add(new Point2D.Double(0.0, 1.0));
		dataSegments.add(new Point2D.Double(3.0, 5.0));
		plotter.setDataSegments(dataSegments);
		
		plotter.addWaveformDomainDescription("Pulse 1",
				0.0, 1.0);
		plotter.addWaveformDomainDescription("Pulse 2",
				3.0, 5.0);
		
		plotter.setXMarkerPlot(true);
		plotter.setYMarkerPlot(true);
		plotter.setSegmentPlot(true);
	}
}
