/*
 * Implements a polyline or polygon ROI whose vertices are mutable Point2D objects in image
 * coordinates, with one XpHandle child per vertex in matching index order. Every edit to the
 * vertices is followed by a rebuild of the paths. generateModelPolygon redraws the model path,
 * which is the superclass's own model shape, and refills approxPts, a thinned vertex list used for
 * hit testing. generateDrawPolygon redraws the model path together with a display-space path, the
 * bounding box and the label anchor. The nested creator builds line, angle or free polylines from
 * mouse presses, drags and releases. Custom serialization writes the vertices and rebuilds handles
 * and paths on read.
 */
package com.ge.med.terra.jami.roi;

import com.ge.med.idc.ComponentCreator;
import com.ge.med.terra.jami.CPoint;
import com.ge.med.terra.jami.GSPSGraphic;
import com.ge.med.terra.jami.RoiActor;
import com.ge.med.terra.jami.XpGeomUtils;
import com.ge.med.terra.jami.XpHandle;
import com.ge.med.terra.jami.XpHandleVc;
import com.ge.med.terra.jami.XpImage;
import com.ge.med.terra.jami.XpPixelStatistics;
import com.ge.med.terra.jami.XpPropertiesManager;
import com.ge.med.terra.jami.XpRoiComponentCreator;
import com.ge.med.terra.jami.XpVisualComponent;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class XpPolygonRoi extends XpStatisticsRoi implements Cloneable, Serializable {



	/**
	 * Set by init to the superclass's model shape, so resetting and redrawing this path changes
	 * the ROI's model in place.
	 */
	private transient GeneralPath polygon = null;
	private transient GeneralPath drawPolygon = new GeneralPath();
	private transient List points = new ArrayList();
	/**
	 * Scratch positions used by translate, one per vertex, so that a move is checked for every
	 * point before any point changes.
	 */
	private transient List txpoints = new ArrayList();
	private transient Point2D tmpPoint1 = new Point2D.Double();
	private transient Point2D tmpPoint2 = new Point2D.Double();
	private transient Point2D containsTemp = new Point2D.Double();
	private transient Point2D clipPt = new Point2D.Double();
	/**
	 * Holds references to the same Point2D objects as points, so moving a vertex moves its entry
	 * too; only generateModelPolygon changes which vertices are included.
	 */
	private transient List approxPts = new ArrayList();
	/**
	 * Image-space bounding box, written only by generateDrawPolygon and read by containsROI; it
	 * stays at zero until the first draw-path rebuild.
	 */
	private double minX = 0;
	private double maxX = 0;
	private double minY = 0;
	private double maxY = 0;
	private transient Point2D accumPoint = new Point2D.Double();
	private transient Point2D firstPtOffset = new Point2D.Double();
	private boolean closed = false;
	private boolean idealMetrics = true;
	private boolean doHandles = true;
	/**
	 * Tolerance passed to XpGeomUtils.containsCoord when hit-testing edges; the static block below
	 * may replace it.
	 */
	private static int LINE_SENSITIVITY = 4;
	private static final String DEG_SYMBOL = new String(new char[]{'\u00B0'});
	/**
	 * Margin added on every side of the bounding box so that clicks just outside an edge still
	 * reach the per-segment test.
	 */
	private static final double SCOOTCH = 2.5;

	static {
		// A missing property, or a value of zero or less, keeps the default of 4.
		String value = XpPropertiesManager.getProperty("jami.roi.polygon.linesensitivity");
		int lineSensitivity = LINE_SENSITIVITY;
		if (value != null) {
			lineSensitivity = Integer.parseInt(value);
			if (lineSensitivity <= 0) {
				lineSensitivity = LINE_SENSITIVITY;
			}
		}
		LINE_SENSITIVITY = lineSensitivity;
	}

	public XpPolygonRoi(final Point2D[] pts) {
		super(new GeneralPath());
		init(pts, false, true);
	}

	public XpPolygonRoi(final Point2D[] pts, final boolean calcPixelStats) {
		super(new GeneralPath());
		init(pts, calcPixelStats, true);
	}

	public XpPolygonRoi(final Point2D[] pts, final boolean calcPixelStats, final boolean doHandles) {
		super(new GeneralPath());
		init(pts, calcPixelStats, doHandles);
	}

	/**
	 * The handle index i matches the vertex index i; updateHandles and the anchor callbacks depend
	 * on this. With null or empty pts, no vertices or handles are made and no path is built.
	 */
	private void init(final Point2D[] pts, final boolean calcPixelStats, final boolean doHandles) {
		this.polygon = (GeneralPath) getModelShape();
		setCalcPixelStats(calcPixelStats);
		this.doHandles = doHandles;
		if(pts != null && pts.length > 0) {
			for(int i=0;i<pts.length;i++) {
				points.add(pts[i]);
				txpoints.add(new Point2D.Double());
				XpHandle h = new XpHandle(this, i, 16);
				h.setFilled(false);
				add(h);
			}
			generateModelPolygon();
		}
	}

	/**
	 * Each vertex is cloned, so dragging the copy never moves the original's points.
	 */
	public Object clone() {
		final int len = points.size();
		Point2D[] pts = new Point2D[len];
		for (int i=0; i< len; i++) {
			pts[i] = (Point2D) ((Point2D) points.get(i)).clone();
		}
		XpPolygonRoi newObject = new XpPolygonRoi(pts);
		copyObject(newObject);
		return newObject;
	}

	protected void copyObject(final Object newObject) {
		XpPolygonRoi object = (XpPolygonRoi) newObject;
		super.copyObject(newObject);
		object.closed = this.closed;
		object.idealMetrics = this.idealMetrics;
		object.doHandles = this.doHandles;
	}

	/**
	 * Both paths and the bounding box are rebuilt on every call, so the returned path always
	 * matches the current vertices.
	 */
	public final Shape getDrawShape() {
		generateDrawPolygon();
		return this.drawPolygon;
	}

	public double getLineAngle() {
		return getLineAngle(0);
	}

	/**
	 * With three or more points, returns the angle at vertex i+1 between the vectors to its
	 * neighbours. With exactly two points, atan2(|dx|, |dy|) measures from the vertical axis and
	 * lies between 0 and π/2; for example, (0,0)→(3,3) gives π/4, which is 45°. Every other case
	 * returns 0.
	 */
	public double getLineAngle(int i) {
		int len = points.size();
		if(i+2 < len) {
			Point2D pt1 = (Point2D) points.get(i);
			Point2D pt2 = (Point2D) points.get(i+1);
			Point2D pt3 = (Point2D) points.get(i+2);
			XpGeomUtils.sub(pt1, pt2, tmpPoint1);
			XpGeomUtils.sub(pt3, pt2, tmpPoint2);
			return XpGeomUtils.angle(tmpPoint1, tmpPoint2);
		} else if(len == 2) {
			Point2D pt1 = (Point2D) points.get(0);
			Point2D pt2 = (Point2D) points.get(1);
			double dx = Math.abs(pt2.getX() - pt1.getX());
			double dy = Math.abs(pt2.getY() - pt1.getY());
			return Math.atan2(dx, dy);
		} else {
			return 0;
		}
	}

	/**
	 * The point count picks the text: two points give distance and angle, three give only the
	 * angle at the middle vertex, and more than three give the total path length. Fewer than two
	 * points give just the label prefix. The pixstat argument is not read.
	 */
	public final String createRoiStatLabel(XpPixelStatistics pixstat) {
		double angle = Math.toDegrees(getLineAngle());
		double dist = getLength();
		final int len = points.size();
		String buf = getRoiLabel() + ": ";
		if(len == 2) {
			buf += ("distance " + statFormat0(dist) + " mm");
			buf += (", angle " + statFormat(angle)) + DEG_SYMBOL;
		} else if(len == 3) {
			buf += ("angle " + statFormat(angle)) + DEG_SYMBOL;
		} else if(len > 3) {
			buf += ("distance " + statFormat0(dist) + " mm");
		}
		return buf;
	}

	public final void render(XpVisualComponent vc, Graphics2D g2d) {
		super.render(vc, g2d);
		g2d.setColor(XpHandleVc.getHandleColor());
		// firstPtOffset comes from the most recent generateDrawPolygon call.
		drawRoiId(g2d, firstPtOffset.getX(), firstPtOffset.getY());
	}

	public final void addPoint(Point2D pt) {
		// The caller's object itself is stored and is later mutated by drags and translation.
		points.add(pt);
		txpoints.add(new Point2D.Double());
		// Taken before the add, so the new handle's index equals the new point's index when
		// handles and points are equal in number.
		int index = getNumHandles();
		XpHandle h = new XpHandle(this, index, 16);
		h.setFilled(false);
		add(h);
		generateModelPolygon();
		syncModel();
	}

	public Point2D getPoint(int id) {
		return (Point2D) points.get(id);
	}

	public void setPoint(int id, Point2D pt) {
		Point2D folp = (Point2D) points.get(id);
		// The coordinates are copied into the stored instance, so any list or handle holding that
		// object sees the change.
		folp.setLocation(pt);
		syncModel();
	}

	public final int getNumPoints() {
		return points.size();
	}

	private final void generateModelPolygon() {
		final int len = points.size();
		polygon.reset();
		approxPts.clear();
		if (len > 0) {
			Point2D prevPt = (Point2D) points.get(0);
			Point2D prevTxPt = prevPt;
			float px = (float) prevPt.getX();
			float py = (float) prevPt.getY();
			approxPts.add(prevPt);
			polygon.moveTo(px, py);
			for (int i = 1; i < len; i++) {
				Point2D pt = (Point2D) points.get(i);
				float ax = (float) pt.getX();
				float ay = (float) pt.getY();
				polygon.lineTo(ax, ay);
				double dsq = pt.distanceSq(prevTxPt);
				// Lists under 100 points keep every vertex for hit testing. From 100 points on, a
				// vertex is kept only if its squared distance from the last kept one exceeds 6.
				// For points spaced 1 apart, the squared distances run 1, 4, 9, so every third
				// point is kept.
				if (dsq > 6 || len < 100) {
					approxPts.add(pt);
					prevTxPt = pt;
				}
			}
			// A path is closed only when the ROI is flagged closed and has at least three points;
			// two closed points stay a single segment.
			if(closed && len > 2) {
				Point2D pt = (Point2D) points.get(0);
				float ax = (float) pt.getX();
				float ay = (float) pt.getY();
				polygon.lineTo(ax, ay);
				polygon.closePath();
			}
		}
	}

	/**
	 * Builds the model path and the display path in step, and records the image-space extents that
	 * containsROI uses. It leaves approxPts as it is.
	 */
	private final void generateDrawPolygon() {
		final int len = points.size();
		polygon.reset();
		drawPolygon.reset();
		if (len > 0) {
			Point2D prevPt = (Point2D) points.get(0);
			float px = (float) prevPt.getX();
			float py = (float) prevPt.getY();
			getDisplayPoint(prevPt, tmpPoint1);
			float ax = (float) tmpPoint1.getX();
			float ay = (float) tmpPoint1.getY();
			polygon.moveTo(px, py);
			drawPolygon.moveTo(ax, ay);
			// The ROI id label is anchored 4 to the right of and 2 above the first vertex on
			// screen.
			firstPtOffset.setLocation(ax + 4, ay - 2);
			minX = maxX = px;
			minY = maxY = py;
			for (int i = 1; i < len; i++) {
				prevPt = (Point2D) points.get(i);
				px = (float) prevPt.getX();
				py = (float) prevPt.getY();
				getDisplayPoint(prevPt, tmpPoint1);
				ax = (float) tmpPoint1.getX();
				ay = (float) tmpPoint1.getY();
				polygon.lineTo(px, py);
				drawPolygon.lineTo(ax, ay);
				if(px < minX) minX = px;
                if(px > maxX) maxX = px;
                if(py < minY) minY = py;
                if(py > maxY) maxY = py;
			}
			
			if(closed && len > 2) {
				prevPt = (Point2D) points.get(0);				
				px =  (float) prevPt.getX();
				py = (float) prevPt.getY();
				polygon.lineTo(px, py);
				polygon.closePath();
				
				this.drawPolygon.closePath();
			}
				
		}
	}

	public void anchorPressed(MouseEvent me, Object h) {
		XpHandle handle = (XpHandle) h;
		final int id = handle.getAnchorPointIndex();
		Point2D dpt = (Point2D) points.get(id);
		// Seeds the running position that anchorDragged adds each drag delta to, so anchorPressed
		// must come first for the same handle.
		accumPoint.setLocation(dpt);
		super.anchorPressed(me, h);
	}

	public void anchorDragged(MouseEvent me, CPoint pt, Object h) {
		XpHandle handle = (XpHandle) h;
		final int id = handle.getAnchorPointIndex();
		Point2D origin = (Point2D) points.get(id);
		accumPoint.setLocation(accumPoint.getX() + pt.x, accumPoint.getY() + pt.y);
		double tx = accumPoint.getX();
		double ty = accumPoint.getY();
		clipPoint(tx, ty, clipPt);
		// The vertex moves only when clipping leaves the running position unchanged. Outside the
		// clip area the vertex stays put while accumulation goes on, so dragging back inside picks
		// up again from the true pointer track.
		if(tx == clipPt.getX() && ty == clipPt.getY()) {
			origin.setLocation(clipPt);
		}
		generateModelPolygon();
		syncModel();
		super.anchorDragged(me, pt, h);
	}

	public boolean containsROI(XpVisualComponent vc, final int x, final int y) {
		// check for roiLabel
		if(this.isDragByRoiLabel()) {
			Rectangle2D lb = this.getRoiLabelBounds();
			if(lb != null) {
				if(lb.contains(x,y)) {
					return(true);
				}
			}
		}
		// Screen coordinates are mapped to image space, because the bounding box and approxPts are
		// both in image units.
		getImagePoint(x, y, containsTemp);
		double tx = containsTemp.getX();
		double ty = containsTemp.getY();
		if(tx > minX - SCOOTCH && tx < maxX + SCOOTCH 
				&& ty > minY - SCOOTCH && ty < maxY + SCOOTCH) {
			Point2D pt1 = (Point2D) approxPts.get(0);
			Point2D pt2 = pt1;
			Point2D tmpPt = null;
			int len = approxPts.size();
			for (int i = 1; i < len; i++, pt1 = tmpPt) {
				tmpPt = (Point2D) approxPts.get(i);
				pt2 = tmpPt;
				// Only the edges are tested, with coordinates truncated to int, so a click inside
				// a closed polygon but away from its edges does not count as a hit.
				if (XpGeomUtils.containsCoord((int) tx, (int) ty, pt1, pt2, LINE_SENSITIVITY)) {
					return(true);
				}
			}
			// For a closed ROI, the segment from the last kept vertex back to the first one is
			// tested as well.
			if(closed) {
				pt2 = (Point2D) approxPts.get(0);
				pt1 = (Point2D) approxPts.get(approxPts.size()-1);
				if (XpGeomUtils.containsCoord((int) tx, (int) ty, pt1, pt2, LINE_SENSITIVITY)) {
					return(true);
				}
			}
		}
		return false;
	}

	/**
	 * Id 0 gives a one-segment creator, which makes a two-point line; any other id gives null.
	 */
	public static ComponentCreator getLineComponentCreator(int id) {
		if(id == 0) {
			return new PolygonComponentCreator(1);
		}
		return null;
	}

	/**
	 * Two segments means three points, which matches the three-point angle case in
	 * createRoiStatLabel.
	 */
	public static ComponentCreator getAngleComponentCreator(int id) {
		if(id == 0) {
			return new PolygonComponentCreator(2);
		}
		return null;
	}

	public static ComponentCreator getComponentCreator(int id) {
		if(id == 0) {
			return new PolygonComponentCreator();
		}
		return null;
	}

	private static class PolygonComponentCreator extends XpRoiComponentCreator {
		private XpPolygonRoi pm = null;
		/**
		 * -1 means no limit on segments; segments counts the segments placed so far.
		 */
		private int nSegments = -1;
		private int segments = 0;
		public PolygonComponentCreator(int nsegs) {
			nSegments = nsegs;
		}

		public PolygonComponentCreator() {
		}

		public RoiActor getRoiActor(double x, double y) {
			// Starts with two points one unit apart, so the ROI is a single segment whose second
			// end follows the drag.
			Point2D[] pts = {new Point2D.Double(x-1,y), new Point2D.Double(x, y)};
			pm = new XpPolygonRoi(pts);
			segments = 1;
			return pm;
		}

		public void mouseDragged(MouseEvent me) {
			XpVisualComponent vc = (XpVisualComponent)me.getSource();
			int mod = me.getModifiers();
			int isBtn1 = (mod & InputEvent.BUTTON1_MASK);
			int isBtn2 = (mod & InputEvent.BUTTON2_MASK);
			int sx = me.getX();  int sy = me.getY();
			if(isBtn1 != 0 && pm != null) {
				int len = pm.getNumPoints();
				// Rubber-banding: only the last vertex follows the cursor until the next press
				// fixes it.
				Point2D dpt = pm.getPoint(len-1);
				CPoint pp = getImgPt(vc, sx, sy);
				dpt.setLocation(pp.x, pp.y);
				pm.generateDrawPolygon();
				pm.syncModel();
				vc.repaint();
			}
		}

		public void mouseClicked(MouseEvent me) {
		}

		public void mousePressed(MouseEvent me) {
			XpVisualComponent vc = (XpVisualComponent)me.getSource();
			int mod = me.getModifiers();
			int isBtn1 = (mod & InputEvent.BUTTON1_MASK);
			int isBtn2 = (mod & InputEvent.BUTTON2_MASK);
			int sx = me.getX();  int sy = me.getY();
			if(isBtn1 != 0) {
				if(pm == null) {
					dropRoi(me);
				} else if(nSegments == -1 || segments < nSegments) {
					CPoint pp = getImgPt(vc, sx, sy);
					int ax = (int)pp.x; int ay = (int)pp.y;					
					pm.addPoint(new Point2D.Double(ax,ay));
					segments++;
					pm.setSelected(true);
				}
				vc.repaint();
			}
		}

		public void mouseReleased(MouseEvent me) {
			XpVisualComponent vc = (XpVisualComponent)me.getSource();
			int mod = me.getModifiers();
			int isBtn1 = (mod & InputEvent.BUTTON1_MASK);
			int isBtn2 = (mod & InputEvent.BUTTON2_MASK);
			int sx = me.getX();  int sy = me.getY();
			if(pm != null) {
				pm.generateDrawPolygon();
				vc.repaint();
				// Finishes when the event lacks button 1, or when the limit is reached. A line
				// creator starts at segments 1 = nSegments, so its first release ends it; an
				// unlimited creator never matches -1 and ends only on a release without button 1.
				// In perpetual mode the state is cleared and the next press drops a new ROI.
				if(isBtn1 == 0 || (isBtn1 != 0 && segments == nSegments)) {
					if(!isPerpetual()) {
						shutdown(getComponentCapable(vc));
					} else {
						pm = null;
						segments = 0;
					}
				}
			}	
		}
	}

	/**
	 * Two passes: every clipped target is staged in txpoints first, then all are committed. For a
	 * clip ROI, any point that would be clipped cancels the whole move, so the shape is kept.
	 * Otherwise each point takes its own clipped position, even if that bends the shape.
	 */
	private void translate(double dx, double dy) {
		int len = points.size();
		boolean ok = true;
		for(int i=0;i<len;i++) {
			Point2D pt1 = (Point2D) points.get(i);
			Point2D txPt = (Point2D) txpoints.get(i);
			double tx = pt1.getX() + dx;
			double ty = pt1.getY() + dy;
			clipPoint(tx, ty, clipPt);
			double tx1 = clipPt.getX();
			double ty1 = clipPt.getY();
			if((tx != tx1 || ty != ty1) && isClipRoi()) {
				ok = false;
				break;
			}
			txPt.setLocation(tx1, ty1);			
		}
		if(ok) {
			for(int i=0;i<len;i++) {
				Point2D pt1 = (Point2D) points.get(i);
				Point2D txPt = (Point2D) txpoints.get(i);
				pt1.setLocation(txPt);
			}
			generateDrawPolygon();
		}
	}

	public final void dragMouse(CPoint pt) {
		translate(pt.x, pt.y);
		// The model is synced even when translate rejected the move.
		syncModel();
	}

	protected void updateHandles() {
		final int len = points.size();
		for(int i=0;i<len;i++) {
			// Assumes child i is the handle of vertex i, as set up by init and addPoint.
			XpHandle handle = (XpHandle) get(i);
			handle.setLocation((Point2D) points.get(i));
		}
	}

	public final boolean isClosed() {
		return closed;
	}

	public final void setClosed(boolean closed) {
		this.closed = closed;
		// Closing turns pixel statistics on; opening leaves the setting as it was.
		if(closed)
			setCalcPixelStats(true);
	}

	public GSPSGraphic gspsDescription() {
		int len = points.size();
		Point2D[] pts = new Point2D[len];
		for(int i=0;i<len;i++) {
			Point2D src = (Point2D) points.get(i);
			pts[i] = new Point2D.Double(src.getX(), src.getY());
		}
		// Copies the vertices and always reports a polyline, whether or not the ROI is closed.
		return new XpRoiHandleContainer.GraphicDescriptor("POLYLINE", pts);
	}

	public void setIdealMetrics(boolean idealMetrics) {
		this.idealMetrics = idealMetrics;
	}

	public boolean isIdealMetrics() {
		return idealMetrics;
	}

	/**
	 * Sums the segment lengths after scaling by the pixel dimensions, with no closing segment even
	 * when closed. For example, (0,0)→(3,4) at 0.5 per pixel gives dx 1.5 and dy 2, so the length
	 * is 2.5. Without an image the result is 0.
	 */
	public double getLength() {
		if(!idealMetrics) {
			return super.getLength();
		}
		XpImage image = getImage();
		final int len = points.size();
		double length = 0;
		if(image != null) {
			double xps = 1;
			double yps = 1;
			xps = image.getPixelDimensionX();
			yps = image.getPixelDimensionY();
			for(int i=1;i<len;i++) {
				Point2D pt2 = (Point2D) points.get(i);
				Point2D pt1 = (Point2D) points.get(i-1);
				double x1 = pt2.getX() * xps;
				double y1 = pt2.getY() * yps;
				double x2 = pt1.getX() * xps;
				double y2 = pt1.getY() * yps;
				double dx = x1 - x2;
				double dy = y1 - y2;
				length += Math.sqrt((dx * dx) + (dy * dy));
			}
		}
		return length;
	}

	private void writeObject(ObjectOutputStream s) throws IOException {
		// Non-transient fields, including the bounding box and the flags, go first. Then the point
		// count and x,y pairs, then the approxPts count and pairs; readObject reads them in that
		// same order.
		s.defaultWriteObject();
		if(points != null && points.size() > 0) {
			s.writeInt(points.size());
			for(int i=0;i<points.size();i++) {
				s.writeDouble(((Point2D)points.get(i)).getX());
				s.writeDouble(((Point2D)points.get(i)).getY());
			}
		} else {
			// readObject always expects the point count
			s.writeInt(0);
		}
		s.writeInt(approxPts.size());
		for(int i=0;i<approxPts.size();i++) {
			s.writeDouble(((Point2D)approxPts.get(i)).getX());
			s.writeDouble(((Point2D)approxPts.get(i)).getY());
		}
	}

	private void readObject(ObjectInputStream s) throws IOException {
		try {
			s.defaultReadObject();
			int numPts = s.readInt();
			ArrayList points = new ArrayList();
			ArrayList txpoints = new ArrayList();
			List approxPts = new ArrayList();
			Point2D[] pts = new Point2D[numPts];
			for(int i=0;i<numPts;i++) {
				double x = s.readDouble();
				double y = s.readDouble();
				pts[i] = new Point2D.Double(x,y);
			}
			int numApprox = s.readInt();
			for(int i=0;i<numApprox;i++) {
				double x = s.readDouble();
				double y = s.readDouble();
				Point2D pt = new Point2D.Double(x,y);
				approxPts.add(pt);
			}
			this.points = points;
			this.txpoints = txpoints;
			this.approxPts = approxPts;
			// Transient fields come back null because field initializers do not run during
			// deserialization, so every scratch object is rebuilt here.
			this.drawPolygon = new GeneralPath();	
			this.tmpPoint1 = new Point2D.Double();
			this.tmpPoint2 = new Point2D.Double();
			this.containsTemp = new Point2D.Double();
			this.clipPt = new Point2D.Double();
			this.accumPoint = new Point2D.Double();
			this.firstPtOffset = new Point2D.Double();

			setRoiShapeModel(new RoiShapeModel(new GeneralPath()));
			// init re-creates the handles and, if there is any point, the model path. Through
			// generateModelPolygon it also refills approxPts from the points, replacing the list
			// just read. It forces pixel statistics and handles on, whatever doHandles held when
			// read.
			init(pts, true, true);
		} catch (java.lang.ClassNotFoundException e) {
			throw new IOException(e.toString(), e);
		}		
	}
}
