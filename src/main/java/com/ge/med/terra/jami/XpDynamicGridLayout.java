package com.ge.med.terra.jami;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.io.Serializable;

/**
 * 
 * Layout similar to GridLayout, but supports a dynamic set of components.
 * The number of rows and columns are determined by caller or it is set at run time. 
 */

public class XpDynamicGridLayout implements LayoutManager, Serializable
{

  private int rows = 1;

  private int cols = 1;

  
  private static final int PREFERRED_SIZE = 0;

  private static final int MINIMUM_SIZE = 1;

  private boolean squareComponents = false;
  
  /**
   * Counts below 1 are raised to 1, so the per-cell division in layoutContainer never divides by
   * zero.
   */
  public XpDynamicGridLayout(int r, int c)

  {
    rows = r;
    cols = c;

    if (rows < 1)
    {
      rows = 1;
    }

    if (cols < 1)
    {
      cols = 1;
    }
    
    
  }

  /**
   * @see LayoutManager#addLayoutComponent
   */
  public void addLayoutComponent(String text, Component comp)

  {
    // Placement follows component order in the container; the constraint string is only logged.
    XpLog.logger().info("Add Layout Component   : " + text + "  Component=" + comp.getClass());
  }

  /**
   * @see LayoutManager#removeLayoutComponent
   */
  public void removeLayoutComponent(Component comp)
  {
    XpLog.logger().info("Remove Layout Component: " + comp.getClass());
  }

  /**
   * Returns the real estate dimension of the container, excluding 
   * the Insets.
   */
  private Dimension getEffectiveDimension(Container parent)
  {
    Insets insets = parent.getInsets();
    Dimension parentSize = parent.getSize();

    return new Dimension((int)(parentSize.getWidth()) - insets.left - insets.right, (int)(parentSize.getHeight()) -
      insets.top - insets.bottom);
  }

  /**
   * Get the size required for the frame based on a specific
   * relationship to its contained components.
   * 
   * @param size_type PREFERRED_SIZE to consider the components' preferred size, MINIMUM_SIZE to consider
   * the components' minimum size, otherwise the components' current size.
   */
  private Dimension getLayoutSize(Container parent, int size_type)

  {
    // Width is the widest row's summed widths and height is the sum of each row's tallest
    // component. Widths 10,20 over 30 and heights 5,8 over 6 give 30 x 14 before insets.
    Insets insets = parent.getInsets();
    Component[] c = parent.getComponents();

    int ncomponents = c.length;
    int component = 0;
    int sumWidth = 0;
    int sumHeight = 0;
    int maxHeight = 0;
    int maxWidth = 0;

    /* Add all components' sizes in each row and column.
     */

    for (int rowScan = 0; rowScan < rows; rowScan++)
    {
      maxHeight = 0;
      sumWidth = 0;

      for (int colScan = 0; colScan < cols; colScan++)
      {
        if (component < ncomponents)
        {
          int height;
          int width;

          Dimension dim = null;

          switch (size_type)
          {
            case PREFERRED_SIZE :
              dim = c[component].getPreferredSize();
              break;
            case MINIMUM_SIZE :
              dim = c[component].getMinimumSize();
              break;
            default :
              dim = c[component].getSize();
              break;
          }

          height = (int)dim.getHeight();
          width = (int)dim.getWidth();

          if (height > maxHeight)
          {
            maxHeight = height;

          }

          sumWidth += width;
        }

        // The index advances even past the last component, so empty cells keep later rows aligned
        // to the grid.
        component++;
      }

      sumHeight += maxHeight;

      if (sumWidth > maxWidth)
      {
        maxWidth = sumWidth;
      }
    }

    /* Add in the inset. */

    sumWidth = maxWidth + (insets.left + insets.right);
    sumHeight = sumHeight + (insets.bottom + insets.top);

    return new Dimension(sumWidth, sumHeight);
  }

  /**
   * @see LayoutManager#preferredLayoutSize
   */
  public Dimension preferredLayoutSize(Container parent)

  {
    return getLayoutSize(parent, PREFERRED_SIZE);
  }

  /**
   * @see LayoutManager#minimumLayoutSize
   */
  public Dimension minimumLayoutSize(Container parent)

  {
    return getLayoutSize(parent, MINIMUM_SIZE);
  }

  /**
   * @see LayoutManager#layoutContainer
   */
  public void layoutContainer(java.awt.Container parent)
  {
    Insets insets = parent.getInsets();

    Dimension parentSize = getEffectiveDimension(parent);
    
    Component[] c = parent.getComponents();

    int componentCount = c.length;
    int component = 0;

    
    // Adding 1 before truncating rounds up one pixel: a width of 299 over 3 columns gives 100, and
    // 298 gives 99.
    int ws = (int)((parentSize.getWidth()+1.0)/cols);
    int hs = (int)((parentSize.getHeight()+1.0)/rows);
    
    int xd = 0;
    int yd = 0;
    
    
    // To force square components the width and height must be the same.
    // In that case, we make both the smaller dimensions if the screen is not square, then
    // determine the displacement due to the excess size (shift the components towards the center of the
    // device appropriately).    
    
    if (squareComponents) {
      // Example: a 600 x 200 area with 2 columns and 1 row gives ws 300 and hs 201, so ws becomes
      // 201 and xd = (600 - 402) / 2 = 99.
      if (ws>hs) {
        ws = hs;
        xd = (int)((parentSize.getWidth()-(cols*ws))*0.5);
      } else {
        hs = ws;
        yd = (int)((parentSize.getHeight()-(rows*hs))*0.5);
      }
    }

    // The centering offsets are added on top of the insets.
    int y = insets.top+yd;

    /* Scan the rows and columns allocating screen real estate. */

    for (int rowScan = 0; rowScan < rows; rowScan++)
    {
      int x = insets.left+xd;

      for (int colScan = 0; colScan < cols; colScan++)
      {
        // Components beyond rows * cols are never moved or resized and keep their previous bounds.
        if (component < componentCount)
        {
          c[component].setLocation(x, y);
          c[component].setSize(ws,hs);
        }

        component++;
        
        x += ws;
        
      }

      y +=hs;
    }
  }

  /**
   * Get number of columns.
   * @return number of columns.
   */
  public int getColumns()
  {
    return cols;
  }

  /**
   * Get number of rows.
   * @return number of rows.
   */
  public int getRows()
  {
    return rows;
  }

  /**
   * Set number of columns.
   * @param col number of columns.
   */
  public void setColumns(int col)
  {
    // Values below 1 are ignored and the current count stays.
    if (col < 1)
    {
      return;
    }

    cols = col;

  }

  /**
   * Set number of rows.
   * @param r number of rows.
   */
  public void setRows(int r)
  {
    if (r < 1)
    {
      return;
    }

    rows = r;

  }

  /**
   * Return whether or not layout forces square component sizes.
   */
  public final boolean isSquareComponents()
  {
    return squareComponents;
  }

  /**
   * Set whether or not layout forces square components.
   * If true, each components will be squared off within the parent container.
   * @param squareComponents the squareComponents to set
   */
  public final void setSquareComponents(boolean squareComponents)
  {
    // Only layoutContainer uses this; the preferred and minimum sizes do not account for squaring.
    this.squareComponents = squareComponents;
  }
  
}
