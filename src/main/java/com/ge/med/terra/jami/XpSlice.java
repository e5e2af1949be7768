package com.ge.med.terra.jami;

import com.ge.med.idc.XjDicomObject;
import com.ge.med.idc.XjSlice;
import com.ge.med.idc.XjTagValue;

import java.awt.geom.Point2D;
import java.awt.image.RenderedImage;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class XpSlice implements XjSlice
{
    // public member variables
    public CPoint       ul          = new CPoint((byte) 2);
    public CPoint       ur          = new CPoint((byte) 2);
    public CPoint       br          = new CPoint((byte) 2);
    public CPoint       bl          = new CPoint((byte) 2);
    public CPoint       I           = new CPoint((byte) 2);
    public CPoint       J           = new CPoint((byte) 2);
    public CPoint       N           = new CPoint((byte) 2);

    /**
     * imageToRas maps image (column, row) coordinates into patient space; setCorners rebuilds it
     * and writes its inverse into rasToImage.
     */
    public CTransform   imageToRas  = new CTransform();
    public CTransform   rasToImage  = new CTransform();

    /**
     * World length of one pixel step along I (X) and along J (Y).
     */
    public double       pixelSizeX  = 0.;
    public double       pixelSizeY  = 0.;

    public int          width       = 0;
    public int          height      = 0;
    
    
    // private variables
    private static final int ULHC	= 0;
    /**
     * Slot indexes into dcm, matching the order of tags built in the private constructor.
     */
    private static final int URBRHC	= 1;
    private static final int ROWS	= 2;
    private static final int COLUMNS	= 3;
    private static final int PIXELSPACING	= 4;
    
	/**
	 * Request array filled by getValues in loadMedicalImage; only constructors chaining to the
	 * private one create it, so it stays null after XpSlice(XjDicomObject).
	 */
	private XpDicomElement[] dcm = null;
    
    // helper variables
    private CPoint 		OA = new CPoint();
    /**
     * Scratch vectors overwritten by getIntersection and getIntersectionWithInfinite, so two
     * threads must not run those on the same slice at once.
     */
    private CPoint 		OB = new CPoint();
    private CPoint 		OC = new CPoint();
    private CPoint 		OD = new CPoint();

    // constructor
    private XpSlice()
    {
		// Requests DICOM Image Position (Patient), Image Orientation (Patient), Rows, Columns and
		// Pixel Spacing, in the slot order of the index constants.
		dcm			= new XpDicomElement[5];
		dcm[ULHC] = new XpDicomElement(0x0020, 0x0032);
        dcm[URBRHC] = new XpDicomElement(0x0020, 0x0037);
        dcm[ROWS] = new XpDicomElement(0x0028, 0x0010);
        dcm[COLUMNS] = new XpDicomElement(0x0028, 0x0011);
        dcm[PIXELSPACING] = new XpDicomElement(0x0028, 0x0030);        
        pixelSizeY = 1.;
        pixelSizeX = 1.;
    }

    public XpSlice(CPoint ul, CPoint ur, CPoint br)
    {
    	// Width and height of 2 make the pixel size divisors equal to 1, so the sizes equal the
    	// ul-to-bl and ul-to-ur distances.
    	this(ul,ur,br,2,2);
    }
    
    public XpSlice(CPoint ul, CPoint ur, CPoint br, int width, int height)
    {
    	this();
    	
        // Provisional bottom-left corner; setCorners recomputes bl, and the pixel sizes derived
        // below are recomputed there as well.
        bl = new CPoint(ur,br);
        bl.add(ul);
        
        this.width = width; this.height = height;
        
        // this is how we will calcualte pixel sizes
        // they may need adjustment in initSlice(...) if
        // PIXELSPACING is specified
        // watch out for divide by 0
        double dltX = ul.x - bl.x;
        double dltY = ul.y - bl.y;
        double dltZ = ul.z - bl.z;
        pixelSizeY = Math.sqrt( dltX * dltX + dltY * dltY + dltZ * dltZ) / (height - 1);

        dltX = ul.x - ur.x;
        dltY = ul.y - ur.y;
        dltZ = ul.z - ur.z;
        pixelSizeX = Math.sqrt( dltX * dltX + dltY * dltY + dltZ * dltZ) / (width - 1);
        
        // width and height are already set, which the pixel size division inside setCorners needs.
        setCorners(new CPoint(ul), new CPoint(ur), new CPoint(br));
    }

    public XpSlice(XpDicomObject im)
    {
    	this();
    	// Runs after this() so dcm exists when getValues fills it.
    	loadMedicalImage(im);
    }
    
    public XpSlice(int width, int height)
    {
    	this();
    	makeDefaultSlice(width,height,0.);
    }
    
    public XpSlice( XjDicomObject im )
    {
    	// Does not chain to the private constructor, so dcm stays null; loadXjImage builds its own
    	// tag array and resets pixel sizes itself.
    	loadXjImage(im);
    }
    
    private void makeDefaultSlice(int width, int height, double position)
    {
    	// setCorners derives 511 / (width - 1) for its matrix before the fields are set to 1.0;
    	// for width and height 512 the two agree at 1.
    	double canonicalSize = 511;
    	this.width 		= width;
    	this.height 	= height;
    	setCorners(new CPoint(0.,0.,position,(byte) 2), new CPoint(canonicalSize,0.,position,(byte) 2), new CPoint(canonicalSize,canonicalSize,position,(byte) 2));
    	pixelSizeX		= 1.0;
    	pixelSizeY		= 1.0;
    }
    
    // public methods

    public void loadMedicalImage(XpDicomObject im)
    {
    	double 	pixXd = 0., pixYd = 0.;

		double[]  ip 		= null;
		double[]  io		= null;
		double[]  ps		= null;
		
		XpDicomElement imX = null;
		XpDicomElement imY = null;
		XpDicomElement psi = null;
		
		// a non-zero result falls back to default geometry
		if (0 != im.getValues(dcm))
		{
			// new Integer("" + value) turns a null value into the text "null", which fails to
			// parse and lands in the catch, leaving both counts 0.
			try {
				Integer colI 	= new Integer(""+dcm[COLUMNS].value);
				Integer rowI 	= new Integer(""+dcm[ROWS].value);
				pixXd			= colI.intValue();
				pixYd			= rowI.intValue();
			}
			catch (NumberFormatException x)
			{
				pixXd = pixYd = 0.;
				XpLog.logger().fine("Row/Column Info broken: cols="+dcm[COLUMNS].value+" rows="+dcm[ROWS].value);
			}
			
			// Counts are taken from the rendered image only when one is missing and pixel data
			// exists; otherwise width or height may end as 0.
			if ((pixXd == 0 || pixYd == 0) && (im instanceof XpImage) && ((XpImage)im).getPixelData() != null)
			{
				RenderedImage rai = ((XpImage)im).getPixelData();
				pixXd = (double) rai.getWidth();
				pixYd = (double) rai.getHeight();
			}
			
			width 	= (int) pixXd;
			height	= (int) pixYd;
			
			// Default geometry: unit spacing, origin at zero, rows along x and columns along y of
			// the DICOM frame.
			ps		= new double[]{1.,1.};
			io		= new double[]{0.,0.,0.};
			ip		= new double[]{1.,0.,0.,0.,1.,0.};
		}
		else
		{
			// Success path: values are read straight from the filled dcm slots.
			imX		= dcm[ULHC];
			imY		= dcm[URBRHC];
			psi 	= dcm[PIXELSPACING];
			
			io		= imX.getDoubleArrayValue();
			ip		= imY.getDoubleArrayValue();
			
			width 	= dcm[COLUMNS].getIntValue();
			height	= dcm[ROWS].getIntValue();
			
			ps 	= psi.getDoubleArrayValue();
			
			pixXd	= (double) dcm[COLUMNS].getIntValue();
			pixYd	= (double) dcm[ROWS].getIntValue();
		}

        // p is the origin, q the six orientation cosines, r the spacing with row spacing first, as
        // initSlice expects.
        double[] p = io;
        double[] q = ip;
        
        double[] r = ps;
        
		initSlice(p, q, r);
    }

    /**
     * Builds ul, ur and br from origin p, orientation q and spacing r, then hands them to
     * setCorners.
     */
    private void initSlice(double[] p, double[] q, double[] r)
    {
        CPoint P, Q, R;

        // Needs three origin values and six orientation values; null or shorter arrays, such as a
        // failed parse in loadXjImage, fall back to an axis-aligned slice at the origin.
        if (p != null && p.length >= 3 && q != null && q.length >= 6)
        {
            // x and y are negated on the origin and both directions, the sign difference between
            // DICOM patient coordinates (x toward left, y toward posterior) and RAS.
            P = new CPoint(p,(byte) 2);
            P.x *= -1.;
            P.y *= -1.;
            
            Q = new CPoint(q,(byte) 2);
            Q.x *= -1.;
            Q.y *= -1.;
            double q2[] = new double[3];
            // The last three cosines give the column direction R; the first three, via Q, give the
            // row direction.
            System.arraycopy(q, 3, q2, 0, 3);
            R = new CPoint(q2,(byte) 2);
            R.x *= -1.;
            R.y *= -1.;
        }
        else
        {
            // default values
            P = new CPoint();
            Q = new CPoint(1., 0., 0., (byte) 2);
            R = new CPoint(0., 1., 0., (byte) 2);
        }

        // A spacing with fewer than two values is treated as 1 x 1.
        if (r == null || r.length < 2)
        {
            // initial values for apecific configurations 
            // of the way to store slice data
            r = new double[2];
            r[1] = r[0] = 1.;
        }

        // Make the slice
        int ex = width - 1;
        int ey = height - 1;
        
        // compute the other 2 points
        CPoint Q2 = new CPoint(Q);
        Q2.multiplyBy(r[1]*ex);
        Q2.add(P);
        
        // br = ur + R * r[0] * ey; with R = (0, -1, 0) and height 256 the example gives br =
        // (-408.8, -127.5, 0).
        CPoint R2 = new CPoint(R);
        R2.multiplyBy(r[0]*ey);
        R2.add(Q2);

        pixelSizeX = r[1];
        pixelSizeY = r[0];
        
        // In the example setCorners derives pixelSizeX = 408.8 / 511 = 0.8, matching r[1].
        setCorners(P, Q2, R2);
        
        // Spacing from the data replaces the corner-derived sizes only when both values are
        // positive; otherwise the sizes from setCorners stay.
        if (r[0] > 0. && r[1] > 0.)
        {
            pixelSizeX = r[1];
            pixelSizeY = r[0];
        }
    }    
    
	/**
	 * Tags x with the DICOM group and element getValues should fill.
	 */
	private void setXjTag(XjTagValue x, int g, int t) {
		x.group = g;
		x.element = t;
	}
	
	/**
	 * Splits the text on space, comma, backslash, tab or newline, so 0.5\0.5 gives {0.5, 0.5}; a
	 * null value or any non-numeric token yields null, which initSlice treats as missing, and a
	 * value that is not a String fails the cast.
	 */
	private double[] getDoubleArrayValue(XjTagValue x)
	{
		//Direction & Origin conversion
		String s = (String)x.value;
		
		if (s!=null)
		{
			//Tokenize it
			ArrayList<String> tokens = new ArrayList<String>();
			
			StringTokenizer tok = new StringTokenizer(s," ,\\\t\n");
			
			while (tok.hasMoreTokens())
			{
				tokens.add( tok.nextToken());
			}
	
			double rd[] = new double[tokens.size()];
			
			for (int i=0; i < tokens.size(); i++)
			{
				double t=0;
				try {
					t = Double.parseDouble( (String) tokens.get(i));
				} catch( NumberFormatException nex )
				{
					return null;
				}
				
				rd[i] = t;
			} 
			
			return rd;
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * An Integer is returned as is, a String is parsed; null, any other type or unparsable text
	 * gives 0.
	 */
	private int getIntValue(XjTagValue x)
	{
		int res = 0;
		
		if (x.value instanceof Integer)
		{
			return ((Integer) x.value).intValue();
		}
		else
		if (x.value instanceof String)
		{
			try {
				res = Integer.parseInt(( (String) x.value));
			} catch (NumberFormatException nfe)
			{
				res = 0;
			}
		}
		
		return res;
	}

	/**
	 * Same flow as loadMedicalImage for an XjDicomObject, except that here a positive getValues
	 * result selects the read path and anything else the default geometry.
	 */
	public void loadXjImage(XjDicomObject im) {
		double 	pixXd = 0., pixYd = 0.;

		double[]  ip 		= null;
		double[]  io		= null;
		double[]  ps		= null;
		
		XjTagValue pix = null;
		XjTagValue imX = null;
		XjTagValue imY = null;
		XjTagValue psi = null;
		
		//init a tagValue array
		XjTagValue[] x = new XjTagValue[5];
		
		// getValues needs allocated holders, each tagged below with the group and element to read.
		for (int i=0; i < x.length; i++)
		{
			x[i] = new XjTagValue();
		}
		
		// Position, orientation, rows, columns and spacing, in the same order as the dcm slots.
		setXjTag( x[0], 0x0020, 0x0032);
		setXjTag( x[1], 0x0020, 0x0037);
		setXjTag( x[2], 0x0028, 0x0010);
		setXjTag( x[3], 0x0028, 0x0011);
		setXjTag( x[4], 0x0028, 0x0030);
		
        // Reset here because this path can run without the private constructor.
        pixelSizeY = 1.;
        pixelSizeX = 1.;
        

//all elements must have been found and decoded
		if (0 < im.getValues(x))
		{
//direction & origin conversion
			psi = x[4];
			imX = x[0];
			imY = x[1];
			
			// Either array comes back null on bad text, and initSlice then uses the default
			// orientation; an unparsed spacing likewise becomes 1 x 1.
			io = getDoubleArrayValue(imX);
			ip = getDoubleArrayValue(imY);			
			
			pix = x[3];
			pixXd = getIntValue(pix);
			
			pix = x[2];
			pixYd = getIntValue(pix);
			
			width	= (int) pixXd;
			height	= (int) pixYd;
			
			ps		= getDoubleArrayValue(psi);
		}
		else
		{	
			try {
				Integer colI 	= new Integer(""+x[3].value);
				Integer rowI 	= new Integer(""+x[2].value);
				pixXd			= colI.intValue();
				pixYd			= rowI.intValue();
			}
			catch (NumberFormatException xn)
			{
				pixXd = pixYd = 0.;
				XpLog.logger().fine("Row/Column Info broken: cols="+x[3].value+" rows="+x[2].value);
			}
			
			if ((pixXd == 0 || pixYd == 0) && (im instanceof XpImage))
			{
				RenderedImage rai = ((XpImage)im).getPixelData();
				pixXd = (double) rai.getWidth();
				pixYd = (double) rai.getHeight();
			}

			width	= (int) pixXd;
			height	= (int) pixYd;

			ps		= new double[]{1.,1.};
			io		= new double[]{0.,0.,0.};
			ip		= new double[]{1.,0.,0.,0.,1.,0.};
		}

		double[] p = io;
        double[] q = ip;
        
        double[] r = ps;
        
		initSlice(p, q, r);
	}
    
    
    /**
     * Rebuilds a slice from the current corners and size, then copies the pixel sizes, which the
     * constructor would otherwise recompute from the corners.
     */
    @Override
    public Object clone()
    {
        XpSlice slice;

        slice = new XpSlice(ul, ur, br, width, height);

        slice.pixelSizeX = pixelSizeX;
        slice.pixelSizeY = pixelSizeY;
        
        return slice;
    }

    /**
     * Returns the live field, not a copy; it changes whenever setCorners runs.
     */
    public final CTransform getImageToRasTransform()
    {
        return imageToRas;
    }
    
    public final CTransform getRasToImageTransform()
    {
        return rasToImage;
    }

    /**
     * Stores three corners, completes bl and rebuilds I, J, N, the pixel sizes and both
     * transforms; points whose csystem is 4 get x and y negated on the way in, others are stored
     * via set.
     */
    public final void setCorners(CPoint ul, CPoint ur, CPoint br)
    {
        // corners
        if(ul.csystem == 4)
            this.ul.set(-ul.x, -ul.y, ul.z);
        else
            this.ul.set(ul);
        
        if(ur.csystem == 4)
            this.ur.set(-ur.x, -ur.y, ur.z);
        else
            this.ur.set(ur);
        
        if(br.csystem == 4)
            this.br.set(-br.x, -br.y, br.z);
        else
            this.br.set(br);

        // Parameters now refer to the stored fields so the steps below use the possibly negated
        // values.
        ul = this.ul; ur = this.ur; br = this.br;

        // bottom left
        bl.sub(br,ur);
        bl.add(ul);

        // I, J, N
        I.sub(ur,ul);
        J.sub(br,ur);

        // Normalising divides by the edge length, so coincident corners give a zero length and
        // non-finite directions.
        double nI = I.magnitude();
        I.multiplyBy(1. / nI);
        
        double nJ = J.magnitude();
        J.multiplyBy(1. / nJ);
                
        I.cross(J, N);
        
        // get pixel sizes
        double dltX = ul.x - bl.x;
        double dltY = ul.y - bl.y;
        double dltZ = ul.z - bl.z;
        // Size is edge length over pixel steps: a 408.8 edge over width 512 gives 0.8, and a width
        // or height of 1 makes the divisor 0.
        pixelSizeY = Math.sqrt( dltX * dltX + dltY * dltY + dltZ * dltZ) / (height - 1);

        dltX = ul.x - ur.x;
        dltY = ul.y - ur.y;
        dltZ = ul.z - ur.z;
        pixelSizeX = Math.sqrt( dltX * dltX + dltY * dltY + dltZ * dltZ) / (width - 1);
        
        // Elements are filled as a row-major 4x4: columns 0, 1 and 2 hold one pixel step along I,
        // one along J and the normal, column 3 the translation; loadIdentity supplies the bottom
        // row.
        imageToRas.loadIdentity();
        double[] et = imageToRas.getElements();
        
        et[0] = I.x * pixelSizeX; et[4] = I.y * pixelSizeX; et[8] = I.z * pixelSizeX;
        et[1] = J.x * pixelSizeY; et[5] = J.y * pixelSizeY; et[9] = J.z * pixelSizeY;
        et[2] = N.x; et[6] = N.y; et[10] = N.z;
        
        // The offset places ul at image (0.5, 0.5): with unit pixels, I = (1,0,0) and J = (0,1,0),
        // image (0,0) maps to ul - (0.5, 0.5, 0).
        double hsX = pixelSizeX * 0.5;
        double hsY = pixelSizeY * 0.5;
        et[3] = ul.x - I.x * hsX - J.x * hsY; 
        et[7] = ul.y - I.y * hsX - J.y * hsY; 
        et[11] = ul.z - I.z * hsX - J.z * hsY;
        
        // Refreshed last so rasToImage matches the matrix just built.
        imageToRas.inverse(rasToImage);
    }

    /**
     * Corner getters return the live fields; changing them directly skips setCorners and leaves I,
     * J, N and the transforms stale.
     */
    public final CPoint getUpperLeft()
    {
        return ul;
    }
    
    public final CPoint getUpperRight()
    {
        return ur;
    }
    
    public final CPoint getBottomRight()
    {
        return br;
    }
    
    public final CPoint getBottomLeft()
    {
        return bl;
    }

    /**
     * Writes into the caller's point, setting csystem to 2 and the mean of the four corners.
     */
    public final void getSliceCenter(CPoint center)
    {
        center.csystem = 2;
        center.x = (ul.x + ur.x + br.x + bl.x) / 4.;
        center.y = (ul.y + ur.y + br.y + bl.y) / 4.;
        center.z = (ul.z + ur.z + br.z + bl.z) / 4.;
    }
    
    /**
     * Full extent of width pixels, one spacing more than the ul-to-ur distance: 512 pixels at 0.8
     * give 409.6.
     */
    public final double getSliceDimensionX()
    {
        return pixelSizeX * width;
    }

    public final double getSliceDimensionY()
    {
        return pixelSizeY * height;
    }

    public final boolean isInsideSlice(CPoint p)
    {
        CPoint P = new CPoint(ul,p);

        // determine if P is in this slice
        double k = N.dot(P);
        // Points farther than 0.01 along N from the plane are rejected.
        if(k < -0.01 || k > 0.01)
            return false;

        // determine if P is in rectangle
        double kX = I.dot(P) / pixelSizeX;
        double kY = J.dot(P) / pixelSizeY;
        
        if(kX > width || kX < 0.0 || kY > height || kY < 0.0)
            return false;

        return true;
    }

    /**
     * Maps through rasToImage and keeps only x and y, dropping the offset along N.
     */
    public final Point2D transformToSlice(CPoint p)
    {
        CPoint pOut = new CPoint((byte) 0);
        rasToImage.transform(p, pOut);
        double x = pOut.x;
        double y = pOut.y;
        return (Point2D)new Point2D.Double(x, y);
    }
    
    /**
     * The array's runtime type may be Point2D.Double[], which accepts these values because
     * transformToSlice always creates Point2D.Double.
     */
    private final void segment(CPoint A, CPoint B, Point2D[] pts)
    {
       	pts[0] = transformToSlice(A);
       	pts[1] = transformToSlice(B);
    }
    
	private final Point2D[] segment(CPoint A, CPoint B) {
		Point2D.Double[] pts = new Point2D.Double[2];
		segment(A,B,pts);
		return (Point2D[])pts;
	}

    private final Point2D[] solve2InsideConfiguration(XpSlice s, double da,
			double db, double dc, double dd) {
		Point2D.Double[] pts = new Point2D.Double[2];
		solve2InsideConfiguration(s, da, db, dc, dd, pts);
		return (Point2D[]) pts;
	}

    /**
     * Handles exactly two corners of s on this plane: each of the six corner pairs maps to its own
     * segment, and dd is never read since with two zeros among four its case is implied; the BL
     * and BR branch is reached only when dc and dd are the zeros.
     */
    private final void solve2InsideConfiguration(XpSlice s, double da,
			double db, double dc, double dd, Point2D[] pt) {
        CPoint A, B;
        
        if(da == 0.0)
        {
            A = s.getUpperLeft();

            if(db == 0.0)
            {
                B = s.getUpperRight();
            }
            else
            {
                if(dc == 0.0)
                    B = s.getBottomLeft();
                else
                    B = s.getBottomRight();
            }
        }
        else
        {
            if(db == 0.0)
            {
                A = s.getUpperRight();
                
                if(dc == 0.0)
                    B = s.getBottomLeft();
                else
                    B = s.getBottomRight();
            }
            else
            {
                A = s.getBottomLeft();
                B = s.getBottomRight();
            }
            
        }
        
        segment(A, B, pt);
    }
    
    private Point2D[] solve2x2Configuration(XpSlice s, double da, 
                double db, double dc, double dd)
    {
    	Point2D.Double[] pts = new Point2D.Double[2];
    	solve2x2Configuration(s, da, db, dc, dd, pts);
    	return (Point2D[]) pts;
    }
    
    /**
     * If UL and UR share a side the plane crosses the left and right edges, if UL and BL share a
     * side it crosses the top and bottom edges; otherwise the positives sit on a diagonal and both
     * ends are one default point.
     */
    private void solve2x2Configuration(XpSlice s, double da, 
            double db, double dc, double dd, Point2D[] pt)
    {
        CPoint A, B;

        if(da >= 0.0 && db >= 0.0 || da < 0.0 && db <= 0.0)
        {
            A = pointIntersection(s.getUpperLeft(), s.getBottomLeft());
            B = pointIntersection(s.getUpperRight(), s.getBottomRight());
        }
        else
        {
            if(da >= 0.0 && dc >= 0.0 || da < 0.0 && dc <= 0.0)
            {
                A = pointIntersection(s.getUpperLeft(), s.getUpperRight());
                B = pointIntersection(s.getBottomLeft(), s.getBottomRight());
            }
            else
            {
                A = B = new CPoint();
            }
        }
        
        segment(A,B, pt);
    	
    }

    /**
     * Finds the corner alone on its side, the only positive one when k is 1 or the only strictly
     * negative one when k is 3, and crosses its two adjacent edges; e.g. da = 2, db = -1, dc = -3,
     * dd = -4 gives k = 1, so edges UL-UR and UL-BL; BR is the fallback when no earlier case
     * matches.
     */
    private Point2D[] solve3x1Configuration(XpSlice s, double da, 
                double db, double dc, double dd)
    {
    	Point2D.Double[] pts = new Point2D.Double[2];
        CPoint A, B;
        int k = 0;
        
        if(da > 0.0) k++;
        if(db > 0.0) k++;
        if(dc > 0.0) k++;
        if(dd > 0.0) k++;
        
        if((k==1 && da > 0) || (k==3 && da < 0))
        {
            A = pointIntersection(s.getUpperLeft(), s.getUpperRight());
            B = pointIntersection(s.getUpperLeft(), s.getBottomLeft());
        }
        else
        if((k==1 && db > 0) || (k==3 && db < 0))
        {
            A = pointIntersection(s.getUpperRight(), s.getBottomRight());
            B = pointIntersection(s.getUpperRight(), s.getUpperLeft());
        }
        else
        if((k==1 && dc > 0) || (k==3 && dc < 0))
        {
            A = pointIntersection(s.getBottomLeft(), s.getUpperLeft());
            B = pointIntersection(s.getBottomLeft(), s.getBottomRight());
        }
        else
        {
            A = pointIntersection(s.getBottomRight(), s.getUpperRight());
            B = pointIntersection(s.getBottomRight(), s.getBottomLeft());
        }
    
    	segment(A,B,pts);
    	
    	return (Point2D[]) pts;
    }
	
	/**
	 * Same choice as the array-returning overload, writing into pt.
	 */
	private void solve3x1Configuration(XpSlice s, double da, 
            double db, double dc, double dd, Point2D[] pt)
    {
        CPoint A, B;
        int k = 0;
        
        if(da > 0.0) k++;
        if(db > 0.0) k++;
        if(dc > 0.0) k++;
        if(dd > 0.0) k++;
        
        if((k==1 && da > 0) || (k==3 && da < 0))
        {
            A = pointIntersection(s.getUpperLeft(), s.getUpperRight());
            B = pointIntersection(s.getUpperLeft(), s.getBottomLeft());
        }
        else
        if((k==1 && db > 0) || (k==3 && db < 0))
        {
            A = pointIntersection(s.getUpperRight(), s.getBottomRight());
            B = pointIntersection(s.getUpperRight(), s.getUpperLeft());
        }
        else
        if((k==1 && dc > 0) || (k==3 && dc < 0))
        {
            A = pointIntersection(s.getBottomLeft(), s.getUpperLeft());
            B = pointIntersection(s.getBottomLeft(), s.getBottomRight());
        }
        else
        {
            A = pointIntersection(s.getBottomRight(), s.getUpperRight());
            B = pointIntersection(s.getBottomRight(), s.getBottomLeft());
        }
    
    	segment(A,B,pt);
    	
    }

    /**
     * Classifies the corners of s by signed distance from this plane, measured from ul along N:
     * exactly two zeros means an edge of s lies in the plane, two positives a cut through opposite
     * edges, one or three positives a cut-off corner, and zero or four positives, including all
     * four corners on the plane, a degenerate pair; results are in this slice's image coordinates.
     */
    public final void getIntersection(XpSlice s, Point2D[] pts)
    {
    	OA.setPoint(ul, s.getUpperLeft());
    	OB.setPoint(ul, s.getUpperRight());
    	OC.setPoint(ul, s.getBottomLeft());
    	OD.setPoint(ul, s.getBottomRight());

    	double da = N.dot(OA);
    	double db = N.dot(OB);
    	double dc = N.dot(OC);
    	double dd = N.dot(OD);
        
        int positive = 0;
        int zeros = 0;
        
        if(da > 0.0) positive++;
        if(db > 0.0) positive++;
        if(dc > 0.0) positive++;
        if(dd > 0.0) positive++;
        
        if(da == 0.0) zeros++;
        if(db == 0.0) zeros++;
        if(dc == 0.0) zeros++;
        if(dd == 0.0) zeros++;
        
        if(zeros == 2)
        {
        	solve2InsideConfiguration(s, da, db, dc, dd, pts);
        }
        else if(positive == 2)
        {
        	solve2x2Configuration(s, da, db, dc, dd, pts);
        }
        else if(positive == 1 || positive == 3)
        {
        	solve3x1Configuration(s, da, db, dc, dd, pts);
        }
	    // no intersection
        else 
        {
            CPoint p = new CPoint((byte) 2);
            segment(p, p, pts);
        }
    }

    public final Point2D[] getIntersection(XpSlice s)
    {
		Point2D.Double[] pts = new Point2D.Double[2];
		getIntersection(s, pts);
		return (Point2D[])pts;
    }

	/**
	 * 
	 * @param N : the normal to the plane
	 * @param P : the signed distance of XA to the plane
	 * @param XA : the first point
	 * @param XB : the second point
	 * @param list : the list to add the crossing point between XA and XB to
	 */
	private static void compute_crossing(CPoint N, double P, CPoint XA, CPoint XB, ArrayList list)
	{
		CPoint What = new CPoint( XA,XB);
		
		double whatZ	= N.dot(What);
		
		// A zero dot product means the edge runs parallel to the plane and adds no point.
		if (whatZ != 0. )
		{
			// df is the fraction along the edge where the distance reaches 0: P = -2 and a change
			// of 8 give df = 0.25; only 0 <= df < 1 is kept, so a crossing exactly at XB is left
			// to the next edge.
			double df		= -P/whatZ;
			
			if (df >= 0. && df < 1.)
			{
				CPoint Result = new CPoint(What);
				Result.multiplyBy(df);
				Result.add(XA);
				list.add(Result);
			}
			
		}
	}    
    /**
     * 
     * @param s
     * @return intersection of 2 planes assumed to be infinite sheets
     */
    public final Point2D[] getIntersectionWithInfinite(XpSlice s)
    {
    	// Roles are swapped from getIntersection: this slice's corners are measured against s's
    	// plane through s.ul along s.N, s's extent is ignored, and the result is in this slice's
    	// image coordinates.
    	OA.setPoint(s.ul, ul);
    	OB.setPoint(s.ul, ur);
    	OC.setPoint(s.ul, bl);
    	OD.setPoint(s.ul, br);
    	
    	double da = s.N.dot(OA);
    	double db = s.N.dot(OB);
    	double dc = s.N.dot(OC);
    	double dd = s.N.dot(OD);
        
        ArrayList list = new ArrayList();

        // Edges are walked ul-ur, ur-br, br-bl, bl-ul; a crossing is computed only on a strict
        // sign change, so corners exactly on the plane add no point.
        if ( da * db < 0. )
        {
        	compute_crossing(s.N, da, ul, ur, list);
        }
        
        if ( db * dd < 0. )
        {
        	compute_crossing(s.N, db, ur, br, list);
        }

        if ( dd * dc < 0. )
        {
        	compute_crossing(s.N, dd, br, bl, list);
        }
        
        if ( dc * da < 0. )
        {
        	compute_crossing(s.N, dc, bl, ul, list);
        }
        
        // The first two crossings form the segment; with fewer, both ends are the same default
        // point.
        if ( list.size() > 1 )
        	return segment((CPoint)list.get(0),(CPoint)list.get(1));
        else
        {
	        CPoint p = new CPoint((byte) 2);
	        return segment(p, p);
        }
    }
    
    // private methods
    //---------------------------------------------------
    CPoint pointIntersection(CPoint A, CPoint B)
    {
        // Intersects segment A-B with this plane: da and db are the signed distances of its ends,
        // l the change in distance along AB.
        CPoint OA = new CPoint(ul,A);
        CPoint OB = new CPoint(ul,B);
        CPoint AB = new CPoint(A,B);

        double da = N.dot(OA);
        double db = N.dot(OB);
        double l = N.dot(AB);
        
        // Sign flags count 0 as positive, but exact zeros are returned as endpoints before the
        // flags are compared.
        int sda = da >= 0.0 ? 1 : 0;
        int sdb = db >= 0.0 ? 1 : 0;

        if(l == 0.0)
        {
            // plane and line are parallel
            if(da == 0.0)
            {
                // line is in plane
                return A;
            }
            else
            {
                // plane and line cannot intersect
                return new CPoint(0.,0.,0.,A.csystem);
            }
        }
        else
        {
            // line and plane intersect somewhere

            // check for endpoint intersection
            if(da == 0.0)
                return A;
            else if(db == 0.0)
                return B;
            else
            if(sda == sdb)
            {
                // no line intersection plane
                return new CPoint(0.,0.,0.,A.csystem);
            }
            
            // line intersects plane
            double d = (-1. * (da / l));
            
            // d = -da / l is the fraction of AB to the crossing, e.g. da = 3 and l = -4 give 0.75.
            AB.multiplyBy(d);
            AB.add(A);
            
            // return intersection point
            return AB;
        }
    }
    
    /**
     * Signed distance from the plane through ul, positive on the side N points to, and a true
     * length only when N has unit length.
     */
    public final double getPointToSliceDistance(CPoint p)
    {
        return (N.dot(p) - N.dot(ul));
    }
    
	@Override
	public String toString()
	{
		return "Slice(" +ul+","+ur+","+br+")"+width+"x"+height+" PixDim("+pixelSizeX+","+pixelSizeY+")";
	}
	
	@Override
	public double[] getNormalRAS(double[] m) {
		// Fills the caller's array, which needs at least three slots, or a new one when null; the
		// other array getters below follow the same pattern.
		if(m == null)
		{
			m = new double[3];
		}
		
		m[0] = N.x;
		m[1] = N.y;
		m[2] = N.z;
		
		return m;
	}

	@Override
	public double[] getRASOfOrigin(double[] p) {
		if(p == null)
		{
			p = new double[3];
		}
		
		// The reported origin is ul, the corner imageToRas places at image (0.5, 0.5).
		p[0] = this.ul.x;
		p[1] = this.ul.y;
		p[2] = this.ul.z;
		
		return p;
	}

	@Override
	public int getSliceColumns() {
		return this.width;
	}

	@Override
	public int getSliceRows() {
		return this.height;
	}

	@Override
	public double[] getXDirectionRAS(double[] x) {
		if(x == null)
		{
			x = new double[3];
		}
		
		
		// Scaled by pixel size so the vector is one column step, equal to the first column of
		// imageToRas.
		x[0] = I.x * pixelSizeX;
		x[1] = I.y * pixelSizeX;
		x[2] = I.z * pixelSizeX;
	
		
		return x;
	}

	@Override
	public double[] getYDirectionRAS(double[] y) {
		if(y == null)
		{
			y = new double[3];
		}
		
		// One row step, matching the second column of imageToRas.
		y[0] = J.x * pixelSizeY;
		y[1] = J.y * pixelSizeY;
		y[2] = J.z * pixelSizeY;
	
		
		return y;
	}
}
