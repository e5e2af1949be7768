package com.ge.med.terra.jami.plot;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
  * Provides static methods useful for drawing
  * text on a <code>Graphics2D</code> object.
  * <p/>
  * These methods take advantage of the 
  * <code>getStringBounds()</code> method of a <code>Font</code>
  * object to (hopefully) consistently position text with respect
  * to a given coordinate.
  */
public final class XpDrawTextUtils {

	/**
	  * Draws the given text at <code>(x, y)</code> so the upper-left
	  * corner of the text is at the given point.
      
      * @param g		the <code>Graphics2D</code> that we will be drawing into
	  * @param str	the text we are drawing
	  * @param x	the absolute <code>x</code> upper-left coordinate of where we want to draw
	  * @param y	the absolute <code>y</code> upper-left coordiante of where we want to draw
	  * @return		the bounding box for the text, where the offsets are relative to <code>(x, y)</code>
	  */
	public static Rectangle2D drawText(Graphics2D g, String str, double x, double y) {
		FontRenderContext ctx = g.getFontRenderContext();
		Font f = g.getFont();
		// The bounds are relative to the baseline, so getY() is usually negative (the ascent).
		// Subtracting it lowers the baseline so that the top of the text lands on y.
		Rectangle2D r = f.getStringBounds(str, ctx);
		double ty = r.getY();		// add '- ty' to get upper left
		double tx = r.getX();		
        // For example, y=10 with bounds y=-12 puts the baseline at 22.
        g.drawString(str, (float)(x - tx), (float)(y - ty));
		return r;
	}

	/**
	  * Draws the given text at <code>(x, y)</code>, but adjusts x
	  * so the text is centered around <code>x</code>.  
	  * @param g	the <code>Graphics2D</code> that we will be drawing into
	  * @param str	the text we are drawing
	  * @param y	the absolute <code>y</code> upper coordiante of where we want to draw
	  * @param x	the <code>x</code> coordinate we want centered
	  * @return		the bounding box for the text, where the offsets are relative to <code>(x, y)</code>
	  */
	public static Rectangle2D centerText(Graphics2D g, String str, double y, double x) {
		FontRenderContext ctx = g.getFontRenderContext();
		Font f = g.getFont();
		Rectangle2D r = f.getStringBounds(str, ctx);
		// The text is shifted left by half its width: width 40 centred on x=100 starts at 80.
		x -= r.getWidth()/2.0;
		double ty= r.getY();		// add '- ty' to get upper left
		double tx= r.getX();
        g.drawString(str, (float)(x - tx), (float)(y - ty));
		return r;
	}

	/**
	  * Draws the given text vertically at <code>x</code>, with the text
	  * centered within <code>yRange</code>.  Currently the text is
	  * rotated counter clockwise so that it reads bottom to top.
	  * @param g	the <code>Graphics2D</code> that we will be drawing into
	  * @param str	the text we are drawing
	  * @param x	the absolute <code>x</code> lower-left coordiante of where we want to draw
	  * @param yRange	the number of pixels in the <code>y</code> direction
	  * @return		the bounding box for the text, where the offsets are relative to <code>(x, y)</code>
	  */
	public static Rectangle2D centerVerticalText(Graphics2D g, String str, double x, double yRange) {
		FontRenderContext ctx = g.getFontRenderContext();
		Font f = g.getFont();
		Rectangle2D r = f.getStringBounds(str, ctx);
		// y is the bottom end of the text before rotation. With yRange 200 and text width 60,
		// y=130, and the rotated text spans 70..130.
		double y = ((yRange/2.0) + (r.getWidth()/2.0));
		// Rotating about (x, y) keeps that anchor fixed while the text turns to read bottom to
		// top.
		AffineTransform transf = AffineTransform.getRotateInstance((-Math.PI/2.0),x,y);
		AffineTransform oldT = g.getTransform();
		double ty = r.getY();		// add - ty to get upper left
		double tx = r.getX();
		g.transform(transf);
        g.drawString(str, (float)(x - tx), (float)(y - ty));
		// The caller's transform is restored so later drawing is not rotated. The returned bounds
		// are unrotated.
		g.setTransform(oldT);			//reset the transform
		return r;
	}

}
