package com.ge.med.terra.jami;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager2;

/** 
 * This layout calculates the size and places an object at the edge of the screen relative to whetever was in that edge
 * before of the erge of the window.

 */
public class XpOnPortLayoutManager implements LayoutManager2
	{

	public final static String	SOUTH	= "South";

	public final static String	NORTH	= "North";

	public final static String	EAST	= "East";

	public final static String	WEST	= "West";

	/**
	 * Row order is fixed: 0 North, 1 South, 2 East, 3 West. layoutContainer relies on this,
	 * treating i < 2 as a horizontal row and using i == 1 and i == 2 as the bottom and right
	 * edges.
	 */
	private String[]			dir		= new String[] { NORTH, SOUTH, EAST, WEST };

	Component[][]				ctl		= new Component[4][0];

	/**
	 * This is rewritten during layout to a side column's width plus edgePad, so the North and
	 * South margins follow the East/West width.
	 */
	int							HedgePad = 5;
	
	int							edgePad = 5;
	
	int							pad		= 10;

	/* (non-Javadoc)
	 * @see java.awt.LayoutManager2#addLayoutComponent(java.awt.Component, java.lang.Object)
	 */
	public void addLayoutComponent(Component comp, Object constraints) {
		// A null or unknown name matches no edge, so that component is kept out of every row and
		// is never laid out.
		if ((constraints == null) || (constraints instanceof String)) {
		    addLayoutComponent((String) constraints, comp);
		} else {
		    throw new IllegalArgumentException(
			"cannot add to layout: constraint must be a string (or null)");
		}
	}

	/* (non-Javadoc)
	 * @see java.awt.LayoutManager2#maximumLayoutSize(java.awt.Container)
	 */
	public Dimension maximumLayoutSize(Container target) {
		// Maximum, preferred and minimum sizes all return the container's own minimum, not a size
		// computed from the children.
		return target.getMinimumSize();
	}

	/* (non-Javadoc)
	 * @see java.awt.LayoutManager2#getLayoutAlignmentX(java.awt.Container)
	 */
	public float getLayoutAlignmentX(Container target) {
		return 0.5f;
	}

	/* (non-Javadoc)
	 * @see java.awt.LayoutManager2#getLayoutAlignmentY(java.awt.Container)
	 */
	public float getLayoutAlignmentY(Container target) {
		return 0.5f;
	}

	/* (non-Javadoc)
	 * @see java.awt.LayoutManager2#invalidateLayout(java.awt.Container)
	 */
	public void invalidateLayout(Container target) {
	}

	/* (non-Javadoc)
	 * @see java.awt.LayoutManager2#getConstraints(java.awt.Component)
	 */
	public Object getConstraints(Component comp) {
		for (int i = 0; i < ctl.length; i++) {
			for (int j = 0; j < ctl[i].length; j++) {
				// Matches by identity and returns the first edge holding the component.
				if (comp == ctl[i][j]) { return dir[i]; }
			}
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see java.awt.LayoutManager#addLayoutComponent(java.lang.String, java.awt.Component)
	 */
	public void addLayoutComponent(String name, Component comp) {
		for (int i = 0; i < ctl.length; i++) {
			if (dir[i].equals(name)) {
				int len = ctl[i].length;
				Component[] tmp = new Component[len + 1];
				System.arraycopy(ctl[i], 0, tmp, 0, len); // Create a new array for this direction with one more entry to hold the component
				ctl[i] = tmp;
				ctl[i][len] = comp; //add the component to the new array location at the end of the direction
			}
		}
	}

	/* (non-Javadoc)
	 * @see java.awt.LayoutManager#removeLayoutComponent(java.awt.Component)
	 */
	public void removeLayoutComponent(Component comp) {
		for (int i = 0; i < ctl.length; i++) {
			for (int j = 0; j < ctl[i].length; j++) {
				if (comp == ctl[i][j]) {
					for (int k = 0; k < ctl[i].length - 1; k++) {
						if (k >= j) {
							ctl[i][k] = ctl[i][k + 1];
						}
					}
					int len = ctl[i].length;
					Component[] tmp = new Component[len - 1];
					System.arraycopy(ctl[i], 0, tmp, 0, len - 1);
					ctl[i] = tmp;
					break;
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see java.awt.LayoutManager#preferredLayoutSize(java.awt.Container)
	 */
	public Dimension preferredLayoutSize(Container target) {
		return target.getMinimumSize();
	}

	/* (non-Javadoc)
	 * @see java.awt.LayoutManager#minimumLayoutSize(java.awt.Container)
	 */
	public Dimension minimumLayoutSize(Container target) {
		return target.isMinimumSizeSet() ? target.getMinimumSize() : target.getSize();
	}

	/* (non-Javadoc)
	 * @see java.awt.LayoutManager#layoutContainer(java.awt.Container)
	 */
	public void layoutContainer(Container target) {
		HedgePad = edgePad;
		// Runs West, East, South, North. The side passes run first so they can widen HedgePad
		// before the top and bottom rows measure their free width.
		for (int i = 3; i >= 0; i--) {
			Dimension s     = null;

			Dimension senew = target.getSize();
			boolean play  = false;
			int count = ctl[i].length;

			if ((senew.getWidth() <= 0) || (senew.getHeight() <= 0)) {
				return; // Nothing to do on empty panels
			}

			//check the aspect ratio of the figures on the side and if they are too wide
			//make them narrower to fit the panel.
			if (i < 2) //North or South
			{
				while (!play) {
					s = getAvgPerferedSize(ctl[i]);
					// A row needs count * (w + pad) - pad pixels. For example, 3 items 100 wide
					// with pad 10 need 320; shrinking starts when that exceeds the width less both
					// margins.
					if ((senew.width - (HedgePad * 2)) < ((count * (s.width + pad)) - pad)) {
						int edge = 0;
						if (!(count == 0)) {
							// This is the widest item that still fits. For example, width 300,
							// HedgePad 5, pad 10 and 3 items give (290 + 10) / 3 - 10 = 90.
							edge = (((senew.width - (HedgePad * 2)) + pad) / count) - pad;
						} else {
							play = true;
						}
						
						if (getMaxMinSize(ctl[i]).width < edge) {
							// Height is scaled to keep the average aspect ratio. For example, a
							// 100x50 average shrunk to width 90 becomes 90x45.
							s.height = (edge * s.height) / s.width;
							s.width  = edge;
							play   = true;
						}
					} else {
						play = true;
					}
					if (!play) {
						// If the shrunk size is rejected, one fewer item is tried. The items left
						// over are hidden below.
						count--;
					}
				}
			} else {
				s    = getAvgPerferedSize(ctl[i]);
				if ((senew.height - (edgePad * 2)) < ((count * (s.height + pad)) - pad)) {
					// An empty side never reaches this division. With count 0 the right side is
					// -pad, and the earlier positive-height check keeps the left side larger.
					int edge = (((senew.height - (edgePad * 2)) + pad) / count) - pad;
					if (getMaxMinSize(ctl[i]).height < edge) {
						s.width  = (edge * s.width) / s.height;
						s.height = edge;
						play   = true;
					}
				} else {
					play = true;
				}
				if (!play) {
					// Unlike the top and bottom rows, a side column is not retried, so at most one
					// item is dropped here.
					count--;
				}
				HedgePad = Math.max(HedgePad, s.width + edgePad);
			}

			//calculate the x & y position again taking into account any shrink that might have
			//been done. As with the size calculation East&West positions change along with the size Width of the
			//side but South's don't as it only depends on the height of the element
			int   x = edgePad, y = edgePad;
			if (i < 2) {
				// Centres the row. For example, width 300 and three 90-wide items give x = (300 -
				// 290) / 2 = 5.
				x = ((target.getWidth() - ((count * (s.width + pad)) - pad)) / 2);
			} else {
				y = ((target.getHeight() - ((count * (s.height + pad)) - pad)) / 2);
			}

			if (i == 1) {
				y = target.getHeight() - s.height - edgePad;
			}
			if (i == 2) {
				x = target.getWidth() - s.width - edgePad;
			}

			if (i < 2) {
				for (int j = 0; j < count; j++) {
					ctl[i][j].setLocation(x, y);
					ctl[i][j].setSize(s);
					ctl[i][j].setVisible(true);
					//Perform the step along to get the next x position
					x += (s.width + pad);
				}
			} else {
				for (int j = 0; j < count; j++) {
					ctl[i][j].setLocation(x, y);
					ctl[i][j].setSize(s);
					ctl[i][j].setVisible(true);
					//Perform the step along to get the next y position
					y += (s.height + pad);
				}
			}

			//Now we hide any extra items that exceed the bounds of the panel.
			for (int j = count; j < ctl[i].length; j++) {
				// Items beyond count get zero size and are hidden, so they do not stay at an
				// earlier position.
				ctl[i][j].setLocation(0, 0);
				ctl[i][j].setSize(0, 0);
				ctl[i][j].setVisible(false);
			}
		} //Outer loop
	} //method layoutContainer

	/**
	 * Get the largest minimum size of all the components in a list
	 * @param cpts The components list
	 * @return the dimension holding the largest minimum width and height
	 */
	private Dimension getMaxMinSize(Component[] cpts) {
		int h = 0, w = 0;
		for (int i = 0; i < cpts.length; i++) {
			Dimension cdim = cpts[i].getMinimumSize();
			if (h < cdim.height) {
				h = cdim.height;
			}
			if (w < cdim.width) {
				w = cdim.width;
			}
		}
		return new Dimension(w, h);
	}

	/**
	 * Calculates the average preferred size of the components.
	 * @param cpts The components to get the average preferred size for
	 * @return the average preferred size, or an empty dimension if there are no components.
	 */
	private Dimension getAvgPerferedSize(Component[] cpts) {

		if (cpts.length == 0) {
			return new Dimension(0, 0);
		} else {

			int tth0 = 0, tw = 0;
			for (int i = 0; i < cpts.length; i++) {
				Dimension d = cpts[i].getPreferredSize();
				tth0 += d.height;
				tw += d.width;
			}
			// Integer division truncates. For example, widths 10 and 11 average to 10.
			return new Dimension((tw / cpts.length), (tth0 / cpts.length));
		}
	}

} //end XpOnPortLayoutManager
