/*
 * Geometry helpers for image display: vector arithmetic on Point2D, point-to-segment distance,
 * segment intersection tests, affine matrix inversion, and building the view transform that
 * centers, zooms and orients an image inside a display rectangle. Static methods keep no state.
 * Instance methods write into caller-supplied output objects and reuse private scratch fields:
 * points, a transform, an orientation, and a cached sine and cosine. So one instance must not
 * serve overlapping calls, and a returned scratch object stays valid only until the next call that
 * uses it. The view transforms compose, in order, translate to the display center, a uniform
 * scale, the orientation, then translate from the image center.
 */
package com.ge.med.terra.jami;

import com.ge.med.terra.jami.capable.CTransformCapable;
import com.ge.med.terra.jami.render.XpImageRenderAttributes;

import java.awt.HeadlessException;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

/*
 * Geometry utilities.
 */
public class XpGeomUtils
{
    
    // inverse of the affine matrix
    public final boolean calcInverse(AffineTransform t1, AffineTransform t2) 
    {
        // Inverts t1 into t2 by the adjugate formula; getMatrix fills buff1 as {m00, m10, m01,
        // m11, m02, m12}, so a to d are the linear part in column order and e, f the translation.
        t1.getMatrix(buff1);
        double a = buff1[0];
        double b = buff1[1];
        double c = buff1[2];
        double d = buff1[3];
        double e = buff1[4];
        double f = buff1[5];
        double det = a*d-c*b;
        // A near-singular matrix, with det inside (-epsilon, epsilon), has no usable inverse, so
        // the method returns false and leaves t2 untouched.
        if ( det < epsilon && det > -epsilon ) return false;
        double det_inv = 1/det;
        // Example: t1 = scale 2 with translation (10, 0) gives det 4, so t2 gets scale 0.5 and x
        // translation (0*0 - 2*10)/4 = -5, and x = 0.5*x' - 5 undoes x' = 2*x + 10.
        t2.setTransform( d*det_inv, -b*det_inv,
                        -c*det_inv, a*det_inv,
                        (c*f-d*e)*det_inv, (b*e-a*f)*det_inv);
        return true;
    }
    
    /**
     * Turns two mouse positions into a drag displacement expressed in coordSys and writes it into
     * dragVector.
     */
    public final void calcDragVector(Point currPoint, Point prevPoint, byte coordSys, CTransformCapable tc, CPoint dragVector)
    {
    	if (coordSys == 1)
    	{
    		// Display coordinates are used directly from the events.
    		dragVector.setPoint(currPoint, prevPoint);
    	}
    	else
    	{
	    	// Calculate drag vector
	    	tmpPoint.setPoint( (double)prevPoint.x, (double)prevPoint.y, 0.0, (byte) 1 );
	        // Outside system 1, both event points are mapped through tc into coordSys before
	        // subtracting, so the vector is in the same units as the location being dragged.
	        tc.transform(tmpPoint, _cp0, coordSys );

	        tmpPoint.setPoint( (double)currPoint.x, (double)currPoint.y, 0.0, (byte) 1 );
	        tc.transform(tmpPoint, _cp1, coordSys );
	        
	        // _cp1 minus _cp0 gives current minus previous; dragVector receives a copy of the
	        // result held in the scratch point.
	        _cp1.subtract(_cp0);
	        dragVector.setPoint(_cp1);
    	}
    }
    
    public final void rotate(Point2D pt, double theta, double centerX, double centerY, Point2D retPt)
    {
        // Sine and cosine are recomputed only when theta differs from the last call's angle; the
        // initial cache (sin 0, cos 1) already matches theta 0.
        if (theta != prevAngle)
        {
            sinangle = Math.sin(theta);
            cosangle = Math.cos(theta);
            prevAngle = theta;
        }
        double x = pt.getX()-centerX;
        double y = pt.getY()-centerY;

        // Rotates the offset from the center by theta and adds the center back. Example: pt (1,
        // 0), theta PI/2 and center (0, 0) give about (0, 1).
        double dx = cosangle*x - sinangle*y + centerX;
        double dy = sinangle*x + cosangle*y + centerY;
        retPt.setLocation(dx, dy);
    }
    
    public static double dot_product(Point2D v1, Point2D v2)
    {
        return v1.getX()*v2.getX() + v1.getY()*v2.getY();
    }
    
    public static double norm(Point2D v)
    {
        return Math.sqrt( dot_product(v,v) );
    }
    
    public static double distance(Point2D p1, Point2D p2)
    {
        double dx = p1.getX() - p2.getX();
        double dy = p1.getY() - p2.getY();
        return Math.sqrt(dx*dx + dy*dy);
    }
    
    public static void add(Point2D v1, Point2D v2, Point2D result)
    {
        result.setLocation(v1.getX()+v2.getX(), v1.getY()+v2.getY());
    }
    
    public static void sub(Point2D v1, Point2D v2, Point2D result)
    {
        result.setLocation(v1.getX()-v2.getX(), v1.getY()-v2.getY());
    }
    
    public static double angle(Point2D v1, Point2D v2)
    {
        // Returns the unsigned angle between the vectors in [0, PI] radians; if either vector has
        // zero length, the product of norms is 0 and the result is 0.
        double dot_product = dot_product(v1,v2);
        double product_of_norms = norm(v1)*norm(v2);
        if ( product_of_norms != 0 )
        {
            double cos_theta = dot_product/product_of_norms;
            // Rounding can push the ratio just past ±1 for parallel vectors, where Math.acos would
            // return NaN, so it is clamped first.
            cos_theta = Math.max(-1.0, Math.min(1.0, cos_theta));
            return Math.acos(cos_theta);
        }
        return 0;
    }
    
    public static void multiplyByScalar(double scalar, Point2D v)
    {
        v.setLocation(v.getX()*scalar, v.getY()*scalar);
    }
    
    public double distPointToSegment(Point2D point, Point2D p0, Point2D p1)
    {
    // vector from p0 to p1
    t1.setLocation( p1.getX()-p0.getX(), p1.getY()-p0.getY() );
    // vector from p0 to point
    t2.setLocation( point.getX()-p0.getX(), point.getY()-p0.getY() );
    
    // t is the projection of point onto the segment direction, scaled by the squared length: t <=
    // 0 means p0 is closest, t >= |p1 - p0|^2 means p1, otherwise the foot of the perpendicular. A
    // zero-length segment gives t = 0 and the distance to p0.
    double t = dot_product(t1, t2);
    if ( t <= 0 )
    {
        return distance(point, p0);
    }
    
    double vdotv = dot_product(t1, t1);
    
    if ( vdotv <= t )
    {
        return distance(point, p1);
    }
    
    // Scales the scratch t1 in place and builds the foot in t3. Example: p0 (0,0), p1 (10,0),
    // point (4,3) give t = 40, vdotv = 100, foot (4,0) and distance 3.
    multiplyByScalar(t/vdotv,t1);
    add(p0,t1,t3);
    return distance(point, t3);
    }
    
    /**
     * 2D cross product.
     * If the return value is 0.0, the two vectors are parallel.
     */
    public double perp(Point2D a, Point2D b) 
    {
        // Positive when b turns counter-clockwise from a in y-up axes; the magnitude is the area
        // of the parallelogram they span.
        return ( a.getX()*b.getY() - a.getY()*b.getX() );
    }

    /*
     * Intersects two segments. Returns the number of intersection points (0, 1 or 2);
     * for an overlapping collinear interval both end points are stored.
     */
    public int intersect2DSegments( Line2D L1, Line2D L2, Point2D intersection_pt1, Point2D intersection_pt2 ) 
    {
        // t4 and t5 are cleared because the collinear branch reads t4 and the result branches
        // build into t5; t1 and t2 are the direction vectors u and v, and t3 is the offset w from
        // L2's start to L1's start.
        t4.setLocation( 0, 0 );
        t5.setLocation( 0, 0 );
        t1.setLocation( (L1.getX2()-L1.getX1()), (L1.getY2()-L1.getY1()));
        t2.setLocation( (L2.getX2()-L2.getX1()), (L2.getY2()-L2.getY1()));
        
        t3.setLocation(L1.getX1() - L2.getX1(), L1.getY1() - L2.getY1() );
        // D = perp(u, v) is zero when the directions are parallel or when either segment has zero
        // length.
        double D = perp( t1, t2 );
		
        // test if they are parallel (includes either being a point)
        if (Math.abs(D) < SMALL_NUM)
        {        // S1 and S2 are parallel
		// Parallel but not collinear when w is not parallel to u or to v; these tests compare
		// exactly with 0.0, unlike the SMALL_NUM test on D.
		if ( (perp( t1, t3 )!=0.0) || (perp(t2, t3)!=0.0) )
                {
		    return 0;
		}
		// segments are collinear -- check for overlap
		// determine if both segments are points
		double du = dot_product(t1, t1);
		double dv = dot_product(t2, t2);
		if (du==0 && dv==0)  // both segments are points
		{     
			// Both segments are points, so they meet only if the two start points have identical
			// coordinates under Point2D.equals.
			if (!((L1.getP1()).equals(L2.getP1())))      // they are distinct 
			{         
				return 0;
			}    
			intersection_pt1.setLocation(L1.getP1()); 
                        // they are the same point
			
			return 1;
		}
		if (du==0)   
		{                                  // L1 is a single point
			// inSegment checks only the coordinate range, which suffices here because the
			// collinearity test has already put the point on L2's line.
			if (inSegment(  L1.getP1(), L2 ) == 0)    
                        // but is it in L2
			{    
                            return 0;
			}    
			intersection_pt1.setLocation(L1.getP1()); 
                        // yes, so they intersect
			return 1;
			
		}
		if (dv==0)     
		{                                  // L2 is a single point
			if (inSegment( L2.getP1(), L1 ) == 0)    
                        // but is it in L1
			{    
				return 0;
			}    
			intersection_pt1.setLocation( L2.getP1() ); 
                        // yes, so they intersect
			return 1;   
		}                           
            // they are collinear segments - get overlap (or not)
		// get endpoints of the segment sum (all 4 will be collinear)
		
                t4.setLocation( (L1.getX2()-L2.getX1() ), L1.getY2()-L2.getY1() );
		
		// These locals shadow the scratch fields t0 and t1 and hold the parameters along L2 (0 at
		// its start, 1 at its end) of L1's start (w) and of L1's end (t4); the x component is
		// divided whenever v has a non-zero x, otherwise y.
		double	t0, t1;					
		if (t2.getX() != 0)     
		{         
                    t0 = t3.getX() / t2.getX();        
                    t1 = t4.getX() / t2.getX();     
		}    
		else 
                {         
                    t0 = t3.getY() / t2.getY();         
                    t1 = t4.getY() / t2.getY();     
		}    
		// Sorting makes [t0, t1] the range L1 covers on L2, whichever way L1 points.
		if (t0>t1)     
                {                    
                    // must have t0 smaller than t1         
                    double tmp = t0; t0 = t1; t1 = tmp;     
                }     
                // No overlap when that range lies wholly past L2's end or before its start;
                // otherwise it is clipped to [0, 1].
                if (t0>1 || t1<0)     
                {         
                    return 0;                  
                    // NO overlap     
                }     
                t0 = t0<0? 0 : t0;               
			// clip to min 0     
		t1 = t1>1? 1 : t1;               
		// clip to max 1
                if (t0==t1) 
                {		             
                    // intersection is a point     
                    t5.setLocation( t2 );
                    // The segments touch at one point, which is L2's start plus t0 times v.
                    multiplyByScalar( t0, t5 );
                    add( t5, L2.getP1(), intersection_pt1 );
                    return 1; 
                }     
                // overlap on an interval     
                t5.setLocation( t2 );
                // Example: L2 (0,0)-(10,0) and L1 (5,0)-(15,0) give t0 0.5 and t1 1.5, clipped to
                // 1, so the results are (5,0) and (10,0) and 2 is returned.
                multiplyByScalar( t0, t5 );
                add( L2.getP1(), t5, intersection_pt1 );
                t5.setLocation( t2 );
                multiplyByScalar( t1, t5 );
                add( L2.getP1(), t5, intersection_pt2 );
                return 2;
        }
                
        // the segments are not parallel
        if ( perp(t2, t3)/D < 0.0 || perp(t2,t3)/D > 1.0 )
        {
            return 0;
            // no intersect with L1
        }
        if ( perp(t1, t3)/D < 0.0 || perp(t1,t3)/D > 1.0 )
        {
            return 0; 
            // no intersect with L2
        }

        // perp(v, w)/D is the crossing parameter along L1 and perp(u, w)/D the one along L2; both
        // passed the [0, 1] checks, so the point is L1's start plus the first parameter times u.
        // Example: L1 (0,0)-(2,2), L2 (0,2)-(2,0) give D = -8, both parameters 0.5, and (1,1).
        t5.setLocation( t1 );
        multiplyByScalar( perp(t2, t3)/D, t5 );
        add( t5, L1.getP1(), intersection_pt1 );
        return 1;
    }
    
    /**
     * Assumes P is already collinear with S and tests only that P's x lies between the end points'
     * x values, or y for a vertical segment, in either end-point order; returns 1 inside or on an
     * end, 0 otherwise.
     */
    public static int inSegment(Point2D P, Line2D S) 
    {
        if (S.getX1() != S.getX2())    
        { 
            // S is not vertical
		if (S.getX1() <= P.getX() && P.getX() <= S.getX2())         
                {    
                    return 1;
		}
		if (S.getX1() >= P.getX() && P.getX() >= S.getX2())         
                {    
                    return 1;   
		}
	}
	else 
        {
            // S is vertical, so test y  coordinate
		if (S.getY1() <= P.getY() && P.getY() <= S.getY2())         
                {   
                    return 1;
		}               
		if (S.getY1() >= P.getY() && P.getY() >= S.getY2())         
                {   
                    return 1;
		}
        }
	return 0;
    }
    
    
    /**
     * Reports a hit when the segment from p to p2 crosses or touches either diagonal of the square
     * of half-side radius centered on (x, y). Coordinates are truncated to int, and a segment
     * lying wholly inside one of the four triangles the diagonals cut the square into touches
     * neither diagonal and is not reported.
     */
    public static boolean containsCoord(int x, int y, Point2D p, Point2D p2, int radius)
    {
        int x1 = x-radius;
        int x2 = x+radius;
        int y1 = y-radius;
        int y2 = y+radius;

        boolean collision=false;
        // test the segment against both diagonals of the square around (x, y)
        if( intersects(x1,y1,x2,y2,(int)p.getX(),(int)p.getY(),(int)p2.getX(),(int)p2.getY()))
            collision=true;
        else if( intersects(x1,y2,x2,y1,(int)p.getX(),(int)p.getY(),(int)p2.getX(),(int)p2.getY()))
            collision=true;  
        return collision;
    }

    public static boolean intersects(int x1, int y1, 
                int x2, int y2,int x3, int y3,int x4, int y4)
    {        
        // t = tTop/tBot is the crossing parameter along (x1,y1)-(x2,y2) and s = nTop/nBot the one
        // along (x3,y3)-(x4,y4); both must lie in [0, 1]. The products are int arithmetic, so
        // large coordinate differences can overflow before the division.
        int nTop = (y2-y1)*(x3-x1) - (y3-y1)*(x2-x1);
        int nBot = (x2-x1)*(y4-y3) - (x4-x3)*(y2-y1);
        int tTop = (x3-x1)*(y4-y3) - (y3-y1)*(x4-x3) ;
        int tBot = nBot;

       // nBot zero means parallel; a zero numerator as well means the lines coincide. Each empty
       // if-branch keeps collinear false when both end points of the first segment lie strictly
       // left of, right of, above or below both end points of the second; any other arrangement
       // counts as an intersection.
       if(nBot==0 && (nTop==0 || tTop==0) ) 
       {
           // treat as collinear unless one segment lies entirely beside the other
           boolean collinear=false;
           if ((x1 < x3) && (x1 < x4) && (x2 < x3) && (x2 < x4)); // first segment is left of the second
           else
            if ((x1 > x3) && (x1 > x4) && (x2 > x3) && (x2 > x4)); // first segment is right of the second
            else
            if ((y1 < y3) && (y1 < y4) && (y2 < y3) && (y2 < y4)); // first segment is above the second
            else
            if ((y1 > y3) && (y1 > y4) && (y2 > y3) && (y2 > y4)); // first segment is below the second
            else
            collinear=true;

            return collinear;	// lines are collinear
        }
        if (nBot == 0)
        {
            return false; // Parallel
        }
        double s = (double)nTop/nBot;
        if(s<0 || s>1)
        {
            return false; // Line doesn't fall in range.
        }

        double t = (double)tTop/tBot;
        if(t<0 || t>1)
         {
            return false; 
         }
        
        return true;  // lines intersect
    }
    
    public XpImageOrientation getEffectiveRotation( double rotationAngle)
    {
        // Returns the shared ior field, cleared and rotated by an angle given in degrees, so the
        // result is overwritten by the next call here or in calcDisplayedAreaTransform.
        ior.clear();
        double rotInRadians = Math.toRadians(rotationAngle);
        ior.rotate(rotInRadians);
        return ior;
    }
    
    public static final XpImageOrientation getDisplayOrientation(double rotationAngle,
            XpImageOrientation intrinsicOrientation, XpImageOrientation displayOrientation )
    {
        // A non-zero angle builds a rotation in displayOrientation and then applies the intrinsic
        // orientation to it; zero just copies the intrinsic orientation. The caller's object is
        // filled and returned, so nothing is allocated.
        if ( rotationAngle != 0 )
        {
            displayOrientation.clear();
            double rotInRadians = Math.toRadians(rotationAngle);
            displayOrientation.rotate(rotInRadians);
            displayOrientation.apply(intrinsicOrientation);
        }
        else
        {
            displayOrientation.set(intrinsicOrientation);
        }
        return displayOrientation;
    }
    
    /**
     * This method calculates the affine transform from the upper left, upper right, and lower right
     * coordinates as well as the numrows and numcols.
     * viewHeight and viewWidth are not used.
     */
    public final void calcAffineTransform(Point2D xPos, Point2D xXPos, Point2D yPos, int numRows,
            int numCols, int viewHeight, int viewWidth, AffineTransform vtOut) 
    {
        // The result maps (row, column) to position: the first matrix column is the per-row step
        // from xPos toward xXPos, the second the per-column step left toward yPos after numRows
        // row steps, and the translation is xPos. Example: xPos (0,0), xXPos (10,0), yPos (10,20),
        // 10 rows and 20 columns give row step (1,0) and column step (0,1). A zero count divides
        // by zero and yields infinite or NaN entries.
        double xStartPos = xPos.getX() + 0;
        double yStartPos = xPos.getY() + 0;
        
        // step per row
        double rowStepX = (xXPos.getX() + 0 - xStartPos)/numRows;
        double rowStepY = (xXPos.getY() + 0 - yStartPos)/numRows;
        
        // step per column
        double colStepX = (yPos.getX() + 0 - xStartPos - rowStepX*numRows)/numCols;
        double colStepY = (yPos.getY() + 0 - yStartPos - rowStepY*numRows)/numCols;
                
        vtOut.setTransform( rowStepX, rowStepY,
                            colStepX, colStepY, 
                            xStartPos, yStartPos );
    }
    
    public final void calcAffineTransform(final Rectangle dispArea, final XpImageRenderAttributes rea, 
            final int width, final int height, final double rotationAngle, final boolean pixelAspectRatioOn, 
            final double adjMmPerPixelX, final double adjMmPerPixelY, AffineTransform vtOut)
    {
        // Passes the screen-derived DOTS_PER_MM and feeds the adjusted millimetre-per-pixel values
        // in as imageWidth and imageHeight.
        calcAffineTransform(dispArea, rea, width, height, rotationAngle, pixelAspectRatioOn, DOTS_PER_MM, 
            adjMmPerPixelX, adjMmPerPixelY, vtOut);
    }
    
    public final void calcAffineTransform(final Rectangle dispArea, final XpImageRenderAttributes rea, 
            final int width, final int height, final double rotationAngle, final boolean pixelAspectRatioOn, 
            final double imgDotsPerMillimeter, final double imageWidth, final double imageHeight, AffineTransform vtOut)
    {
        final int imgHeight = height;
        final int imgWidth = width;
        final double viewWidth = dispArea.getWidth();
        final double viewHeight = dispArea.getHeight();
        
        double xScaleFactor = 1.0;
        double yScaleFactor = 1.0;
         
        // Zoom is the base scale; both factors stay 1 unless a presentation size mode below
        // changes them.
        double scale = rea.getZoom();

        // Get orientation in effect                                                
        XpImageOrientation ior = rea.getImageOrientation();
    
        // Adjust orientation for rotation.
        if (rotationAngle != 0.0) 
        {
            // getEffectiveRotation returns the shared ior field; the stored orientation is applied
            // to it, and it then stands in for the orientation for the rest of this computation.
            XpImageOrientation tmp = getEffectiveRotation(rotationAngle);
            tmp.apply(ior);
            ior = tmp;
        }
        
        vtOut.setToIdentity();
        final int pszMode = rea.getPresentationSizeMode();
        // In mode 100 with pixel aspect ratio on, each axis is stretched toward the view. Example:
        // a 400x300 view and a 200x200 image give factors 2 and 1.5.
        final boolean doScnResApprox = pixelAspectRatioOn && pszMode == 100;
        if ( doScnResApprox && imgWidth > 0 && imgHeight > 0 )
        {
            xScaleFactor = viewWidth/imgWidth;
            yScaleFactor = viewHeight/imgHeight;
        }
        // Mode 101 ignores zoom and sets each factor to the given size times dots per millimetre;
        // for example, 0.5 at 96 dpi (about 3.78 dots/mm) gives about 1.89.
        if ( pszMode == 101 )
        {
            scale = 1.0;
            xScaleFactor = ((double)imageWidth/(1.0/imgDotsPerMillimeter));
            yScaleFactor = ((double)imageHeight/(1.0/imgDotsPerMillimeter));
        }
        double xAdjustedScale = scale*xScaleFactor;
        double yAdjustedScale = scale*yScaleFactor;
        
        // The smaller adjusted scale is used for both axes, so the image keeps its aspect ratio
        // and fits the tighter dimension; the 400x300 example at zoom 1 gets 1.5.
        if (xAdjustedScale < yAdjustedScale)
        {
            scale = xAdjustedScale;
        }
        else
        {
            scale = yAdjustedScale;
        }
         
        // Applied to image points from the last call to the first: the image center (width/2,
        // height/2) moves to the origin, the orientation and then the scale are applied, and the
        // result moves to the center of dispArea. So the image center always lands at the display
        // center.
        vtOut.translate(dispArea.x + 0.5*dispArea.width, dispArea.y + 0.5*dispArea.height);
        vtOut.scale(scale, scale);
        vtOut.concatenate(ior.getTransform());
        vtOut.translate( -0.5 * (double)width, -0.5 * (double)height);
    }
    
    public final void calcDisplayedAreaTransform(final Rectangle dispArea, final XpImageRenderAttributes rea, 
            final int width, final int height, final boolean pixelAspectRatioOn, AffineTransform vtOut)
    {
        final int imgHeight = height;
        final int imgWidth = width;
        final double viewWidth = dispArea.getWidth();
        final double viewHeight = dispArea.getHeight();
        
        double xScaleFactor = 1.0;
        double yScaleFactor = 1.0;
        
        double scale = rea.getZoom();

        // Copy the orientation in effect, then reset it.
        ior.set(rea.getImageOrientation());
        // Same layout as calcAffineTransform but without rotation or presentation modes: the
        // stored orientation is copied into ior and reset, and pixelAspectRatioOn alone enables
        // the per-axis fit.
        ior.reset();
    
        vtOut.setToIdentity();
        if ( pixelAspectRatioOn && imgWidth > 0 && imgHeight > 0)
        {
            xScaleFactor = viewWidth/imgWidth;
            yScaleFactor = viewHeight/imgHeight;
        }
        double xAdjustedScale = scale*xScaleFactor;
        double yAdjustedScale = scale*yScaleFactor;
         
        if (xAdjustedScale < yAdjustedScale)
        {
            scale = xAdjustedScale;
        }
        else
        {
            scale = yAdjustedScale;
        }

        vtOut.translate(dispArea.x + 0.5*dispArea.width, dispArea.y + 0.5*dispArea.height);
        vtOut.scale(scale, scale);
        vtOut.concatenate(ior.getTransform());
        vtOut.translate( -0.5 * (double)width, -0.5 * (double)height);
    }
    
    // angle is in radians
    public final void getRotatedPoint(double x, double y, double angle, double xx, double yy, Point2D retPt)
    {
        // Unlike rotate, this rebuilds the scratch transform on each call as a rotation by angle
        // about (xx, yy) and maps (x, y) through it; temp and t6 are used by no other method.
        temp.setToIdentity();
        temp.rotate(angle, xx, yy);
        t6.setLocation(x, y);
        temp.transform(t6, retPt);
    }
    
    /**
     * Allows using the value 0 to mean [almost] zero!
     */
    private static final double epsilon = 0.00001;  // AKA zeroDistance / zeroLength
    private static final double SMALL_NUM = 0.00000001; // anything that avoids division overflow

    private double[] buff1 = new double[6];
    private double[] buff2 = new double[6];

    /** millimeters per inch. */
    public static double MM_PER_INCH = 25.4;
    private static double DOTS_PER_MM;

    static
    {
        // Use the screen resolution if available, otherwise 72 dpi.
        DOTS_PER_MM = 72 / MM_PER_INCH; // default.
        // getScreenResolution throws HeadlessException when there is no display, and a
        // non-positive result is rejected, so DOTS_PER_MM falls back to 72 dpi, about 2.83 dots
        // per millimetre.
        try 
        {
            DOTS_PER_MM = Toolkit.getDefaultToolkit().getScreenResolution() / MM_PER_INCH;
            if (DOTS_PER_MM <= 0.0)
            {
                DOTS_PER_MM = 72 / MM_PER_INCH; // default.
            }
        }
        catch(HeadlessException he)
        {
            // keep the default
        }
    }

    /**
     * Scratch objects reused across calls: _cp0, _cp1 and tmpPoint by calcDragVector; t1 to t5 by
     * distPointToSegment and intersect2DSegments; temp and t6 by getRotatedPoint; ior by the
     * orientation and view-transform methods.
     */
    private CPoint _cp0 = new CPoint();
    private CPoint _cp1 = new CPoint();
    private CPoint tmpPoint = new CPoint();
    private Point2D t1 = new Point2D.Double();
    private Point2D t2 = new Point2D.Double();
    private Point2D t3 = new Point2D.Double();
    private Point2D t4 = new Point2D.Double();
    private Point2D t5 = new Point2D.Double();
    private Point2D t6 = new Point2D.Double();
    private AffineTransform temp = new AffineTransform();
    private XpImageOrientation ior = new XpImageOrientation();
    
    /**
     * Cache for rotate holding the sine and cosine of prevAngle, starting consistent with an angle
     * of 0.
     */
    private double sinangle = 0.0;
    private double cosangle = 1.0;
    private double prevAngle = 0.0;
}
