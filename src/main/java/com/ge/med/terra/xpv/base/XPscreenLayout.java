package com.ge.med.terra.xpv.base;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.UIManager;

/**
 * This Layout defines the layout of a XPscreen.
 * <p>
 * The <tt>XPscreenLayout</tt> can be defined with a layout-string like
 * <tt>"[0,0,5000,5000][5000,0,5000,5000]"</tt>.  With the help of this
 * string a Container is divided into a number of Rectangles. Into these
 * rectangles other components can be drawn. There are  some standard
 * layouts predefined, e.g.:
 * <ul>
 * <li>1 times 1 Layout</li>
 * <li>1 times 2 Layout</li>
 * <li>2 times 1 Layout</li>
 * <li>2 times 2 Layout</li>
 * <li>1-3 Layout</li>
 * <li>3-1 Layout</li>
 * </ul>
 */
public class XPscreenLayout implements Icon,
                                       LayoutManager {
   /**
    * The number of ports in this layout.
    */
   private int noOfPorts;

   /**
    * The dimension of the ports in a fractional scale of 10000
    */
   private Rectangle[] portDim;

   private String layout;


   // some predefined layouts
   //                                                    x,y, w, h
   public static final String _1X1LAYOUT = "[0,0,10000,10000]";
   public static final String _2X2LAYOUT = "[0,0,5000,5000][5000,0,5000,5000][0,5000,5000,5000][5000,5000,5000,5000]";
   /**
    * The 1-3 and 3-1 layouts leave one-unit gaps between ports (6666 to 6667, 3333 to 3334).
    * deriveNeighbor accepts exactly this gap when it looks for adjacent ports.
    */
   public static final String _13LAYOUT  = "[0,0,6666,9999][6667,0,3333,3333][6667,3334,3333,3333][6667,6667,3333,3333]";
   public static final String _31LAYOUT  = "[3334,0,6666,9999][0,0,3333,3333][0,3334,3333,3333][0,6667,3333,3333]";

   public static final String _1X2LAYOUT = "[0,0,10000,5000][0,5000,10000,5000]";
   public static final String _1X3LAYOUT = "[0,0,10000,3333][0,3333,10000,3333][0,6666,10000,3333]";
   public static final String _2X1LAYOUT = "[0,0,5000,10000][5000,0,5000,10000]";
   public static final String _2X3LAYOUT = "[0,0,5000,3333][0,3333,5000,3333][0,6666,5000,3333][5000,0,5000,3333][5000,3333,5000,3333][5000,6666,5000,3333]";
   public static final String _3X1LAYOUT = "[0,0,3333,10000][3333,0,3333,10000][6666,0,3333,10000]";
   public static final String _3X2LAYOUT = "[0,0,3333,5000][3333,0,3333,5000][6666,0,3333,5000][0,5000,3333,5000][3333,5000,3333,5000][6666,5000,3333,5000]";
   public static final String _3X3LAYOUT = "[0,0,3333,3333][3333,0,3333,3333][6666,0,3333,3333][0,3333,3333,3333][3333,3333,3333,3333][6666,3333,3333,3333][0,6666,3333,3333][3333,6666,3333,3333][6666,6666,3333,3333]";

   // the fractional scale of the port dimensions
   public static final int SCALE = 10000;

   // defining the horizontal and vertical gap
   private int hgap_ = 0;
   private int vgap_ = 0;

   // defining the Icon (for screen selection)
   final int iconSize = 16;

   // the string defining the layout
   private String layoutString_;


   // static strings for derive operation -------------------------------------
   public static final String SPLIT_HORIZONTAL = "split_horizontal";
   public static final String SPLIT_VERTICAL   = "split_vertical";
   public static final String MERGE_UP         = "merge_up";
   public static final String MERGE_DOWN       = "merge_down";
   public static final String MERGE_LEFT       = "merge_left";
   public static final String MERGE_RIGHT      = "merge_right";
   // -------------------------------------------------------------------------


   // set by the constructor
   String layoutName_ = layoutString_;


////////////////////////////////////////////////////////////////////////////////
   /**
    * Creates a 1x1 layout with no horizontal and vertical gap.
    */
   protected XPscreenLayout () {
      this( 0, 0 );
   }


   /**
    * Creates a XPscreenLayout with the given horizontal and
    * vertical gap.
    *
    * @param hgap the horizontal gap.
    * @param vgap the vertical gap.
    */
   protected XPscreenLayout ( int hgap,
                              int vgap ) {
      this( hgap, vgap, _1X1LAYOUT );
   }


   /**
    * Creates a XPscreenLayout with the specified layout String.
    *
    * @param layoutString   the string defining the layout.
    */
   public XPscreenLayout ( String layoutString ) {
      this( 0, 0, layoutString );
   }


   /**
    * Creates a XPscreenLayout with the specified layout string.
    *
    * @param hgap           the horizontal gap.
    * @param vgap           the vertical gap.
    * @param layoutString   the string defining the layout.
    */
   protected XPscreenLayout ( int hgap,
                              int vgap,
                              String layoutString ) {
      hgap_ = hgap;
      vgap_ = vgap;

      // Brackets and commas are all delimiters, so only the order of the numbers matters: every
      // four consecutive integers form one port as x, y, width, height on the 0..SCALE scale.
      // Spaces are not delimiters, and parseInt then fails with NumberFormatException.
      StringTokenizer st = new StringTokenizer( layoutString, ",][" );
      int i = 0;
      // The port count is the token count divided by four, rounded down. A count that is not a
      // multiple of four makes a later nextToken call throw NoSuchElementException. An empty
      // string yields zero ports.
      portDim = new Rectangle[st.countTokens() / 4];

      while (st.hasMoreElements()) {
         int x = Integer.parseInt( st.nextToken() );
         int y = Integer.parseInt( st.nextToken() );
         int w = Integer.parseInt( st.nextToken() );
         int h = Integer.parseInt( st.nextToken() );

         portDim[i++] = new Rectangle( x, y, w, h );
      }
      noOfPorts = i;

      layoutString_ = layoutString;
      setLayoutName( layoutString );
   }


   /**
    * Return a 1x1 Layout
    */
   public static final XPscreenLayout layout1x1() {
      return new XPscreenLayout( _1X1LAYOUT );
   }


   /**
    * Return a 2x2 Layout
    */
   public static final XPscreenLayout layout2x2() {
      return new XPscreenLayout( _2X2LAYOUT );
   }


   /**
    * Return a 1x2 Layout
    */
   public static final XPscreenLayout layout1x2() {
      return new XPscreenLayout( _1X2LAYOUT );
   }


   /**
    * Return a 1x3 Layout
    */
   public static final XPscreenLayout layout1x3() {
      return new XPscreenLayout( _1X3LAYOUT );
   }


   /**
    * Return a 1-3 Layout
    */
   public static final XPscreenLayout layout13() {
      return new XPscreenLayout( _13LAYOUT );
   }


   /**
    * Return a 3-1 Layout
    */
   public static final XPscreenLayout layout31() {
      return new XPscreenLayout( _31LAYOUT );
   }


   /**
    * Return a 2x1 Layout
    */
   public static final XPscreenLayout layout2x1() {
      return new XPscreenLayout( _2X1LAYOUT );
   }


   /**
    * Return a 2x3 Layout
    */
   public static final XPscreenLayout layout2x3() {
      return new XPscreenLayout( _2X3LAYOUT );
   }


   public static final XPscreenLayout layout3x1() {
      return new XPscreenLayout( _3X1LAYOUT );
   }


   public static final XPscreenLayout layout3x2() {
      return new XPscreenLayout( _3X2LAYOUT );
   }


   public static final XPscreenLayout layout3x3() {
      return new XPscreenLayout( _3X3LAYOUT );
   }


   public int getNoOfPorts () {
      return noOfPorts;
   }

   /**
    * Paint the rectangle as an icon
    */
   public void paintIcon ( int w,
                           int h,
                           Graphics g,
                           int x0,
                           int y0 ) {
      g.setColor( Color.black );
      g.fillRect( x0, y0, w, h );
      g.setColor( Color.white );
      for (int i = 0; i < portDim.length; i++) {
         // This uses the same proportional mapping as layoutContainer, applied to a w by h box.
         // For the 16-pixel icon, a port at x = 5000 starts 8 pixels in.
         g.drawRect( x0 + ( portDim[i].x * w / 10000 ),
                     y0 + ( portDim[i].y * h / 10000 ),
                     ( portDim[i].width * w / 10000 ),
                     ( portDim[i].height * h / 10000 ) );
      }
   }


   /**
    * Paint the special rectangle as an icon
    */
   public void paintIcon ( int w,
                           int h,
                           Graphics g,
                           int x0,
                           int y0,
                           int special ) {
      g.setColor( Color.black );
      g.fillRect( x0, y0, w, h );
      for (int i = 0; i < portDim.length; i++) {
         // Only the port at index special is filled, in the look-and-feel colour "P9". An index
         // outside the ports highlights none.
         if ( i == special ) {
            g.setColor( UIManager.getColor( "P9" ) );
            g.fillRect( x0 + ( portDim[i].x * w / 10000 ),
                        y0 + ( portDim[i].y * h / 10000 ),
                        ( portDim[i].width * w / 10000 ),
                        ( portDim[i].height * h / 10000 ) );
         }
         else {
            g.setColor( Color.white );
            g.drawRect( x0 + ( portDim[i].x * w / 10000 ),
                        y0 + ( portDim[i].y * h / 10000 ),
                        ( portDim[i].width * w / 10000 ),
                        ( portDim[i].height * h / 10000 ) );
         }
      }
   }


   /**
    * @return the icon width
    */
   public int getIconWidth () {
      // The icon is a fixed 16 by 16 square whatever the number of ports.
      return iconSize;
   }


   /**
    * @return the icon height
    */
   public int getIconHeight () {
      return iconSize;
   }


   /**
    * Paints the calling XPscreenLayout as an icon
    */
   public void paintIcon ( Component c,
                           Graphics g,
                           int x,
                           int y ) {
      // The component argument is not used.
      paintIcon( iconSize, iconSize, g, x, y );
   }


////////////////////////////////////////////////////////////////////////////////
// Here the LayoutManager interface is implemented and the rest is fundamental.
////////////////////////////////////////////////////////////////////////////////
   public Dimension preferredLayoutSize ( Container c ) {
      // Fixed size regardless of the components or the layout string.
      return new Dimension( 1024, 1024 );
   }


   public Dimension minimumLayoutSize ( Container c ) {
      return new Dimension( 0, 0 );
   }


   /**
    * Constraint names are ignored; which port a component fills depends only on its index in the
    * container.
    */
   public void addLayoutComponent ( String name,
                                    Component comp ) {
   }


   public void removeLayoutComponent ( Component comp ) {
   }


   public void layoutContainer ( Container target ) {
      synchronized ( target.getTreeLock() ) { // synchronise with the updating of the container
         Dimension size;
         Component c[];
         size = target.getSize();

         Insets insets = target.getInsets();
         size.width -= ( insets.left + insets.right );
         size.height -= ( insets.top + insets.bottom );
         Component comp = null;

         c = target.getComponents();
         // set the bounds for all components according to layout-string
         for (int ii = 0; ii < c.length; ii++) {
            // Components beyond the port count are hidden rather than removed, and become visible
            // again once a layout with enough ports is applied. Ports without a component stay
            // empty.
            c[ii].setVisible( ii < portDim.length );
            if ( ii < portDim.length ) {
               // Component ii takes port ii, scaled to the area inside the insets. Integer
               // division rounds down: with 1000 pixels, x = 6667 gives 666 and width 3333 gives
               // 333, which leaves the last pixel column uncovered.
               c[ii].setBounds( new Rectangle( insets.left + portDim[ii].x * size.width / SCALE,
                                               insets.top + portDim[ii].y * size.height / SCALE,
                                               portDim[ii].width * size.width / SCALE,
                                               portDim[ii].height * size.height / SCALE )
               );
            }
         }
      } // synchronised

   }


   /**
    * Returns the string representation of this XPscreenLayout object.
    * This method is intended to be used only for debugging purposes,
    * and the content and format of the returned string may vary between
    * implementations. The returned string may be empty but may not be
    * <code>null</code>.
    *
    * @return a string representation of this XPscreenLayout.
    */
   @Override
   public String toString () {
      return getLayoutName( layoutString_ );
   }


   /**
    * Returns the layout String.
    */
   public String getLayout () {
      return getLayoutString();
   }


   /**
    * Returns the name of the giving Layout.
    */
   public static String getLayoutName ( String layout ) {
      // Matching is by exact text, so only these six strings get a short name. The predefined 1x3,
      // 2x3, 3x1, 3x2 and 3x3 strings report "Custom", as does any string that differs in spacing
      // or port order.
      if ( "[0,0,10000,10000]".equals( layout ) ) {
         return "1x1";
      }
      else if ( "[0,0,10000,5000][0,5000,10000,5000]".equals( layout ) ) {
         return "1x2";
      }
      else if ( "[0,0,5000,10000][5000,0,5000,10000]".equals( layout ) ) {
         return "2x1";
      }
      else if ( "[0,0,5000,5000][5000,0,5000,5000][0,5000,5000,5000][5000,5000,5000,5000]".equals( layout ) ) {
         return "2x2";
      }
      else if ( "[0,0,6666,9999][6667,0,3333,3333][6667,3334,3333,3333][6667,6667,3333,3333]".equals( layout ) ) {
         return "1-3";
      }
      else if ( "[3334,0,6666,9999][0,0,3333,3333][0,3334,3333,3333][0,6667,3333,3333]".equals( layout ) ) {
         return "3-1";
      }
      else {
         return "Custom";
      }
   }


   /**
    * Returns the layout String.
    */
   public String getLayoutString () {
      return layoutString_;
   }


////////////////////////////////////////////////////////////////////////////////
// Here the functional part starts
////////////////////////////////////////////////////////////////////////////////

   /**
    * Derives a new XPsreenLayout object by applying a transition on this
    * XPscreenLayout object based on its layout-string. The transitions are
    * done by merging or splitting the given port.
    *
    * @param mode specifies which transition should be applied.  Possible modes are:
    * <ul>
    * <li><em>split_vertical:</em>      whereby the selected port is split vertically, and a new layout is derived; the original port is assigned the top half, and a new port is created for the bottom half</li>
    * <li><em>split_horizontal:</em>    whereby the selected port is split horizontally, and a new layout is derived; the original port is assigned the left half, and a new port is created for the right half</li>
    * <li><em>merge_left:</em>          whereby a new layout is derived by merging the selected port to its left neighbor</li>
    * <li><em>merge_right:</em>         whereby a new layout is derived by merging the selected port to its right neighbor</li>
    * <li><em>merge_up:</em>           whereby a new layout is derived by merging the selected port to its upper neighbor</li>
    * <li><em>merge_down:</em>         whereby a new layout is derived by merging the selected port to its lower neighbor</li>
    * </ul>
    * @param portNo the port which is involved in the transition.
    * @return the derived layout, or <code>null</code> if the transition is not possible
    */
   public XPscreenLayout derive ( String mode,
                                  int portNo ) {
      // An unknown or null mode matches no branch in deriveNeighbor, so the list comes back empty
      // and the result is null.
      Vector v = deriveNeighbor( mode, portNo );

      if ( v.size() == 0 ) {
         return null;
      }

      if ( !SPLIT_HORIZONTAL.equals( mode ) && !SPLIT_VERTICAL.equals( mode ) ) {
         // MERGE LR, MERGE UP DOWN: only the first neighbor is merged
         StringBuffer formula = new StringBuffer();
         // Only the first listed neighbour becomes the merged rectangle, at its own place in the
         // port order. The selected port and every other listed neighbour are left out, so the
         // result has fewer ports and later ports move down an index. Because layoutContainer
         // gives component i port i, this changes which component shows where.
         int neighbor = (Integer) v.get( 0 );

         for (int i = 0; i < noOfPorts; i++) {
            if ( i == neighbor ) {
               if ( SPLIT_HORIZONTAL.equals( mode ) ) {
                  formula.append( "[" + portDim[i].x + "," + portDim[i].y + "," + ( portDim[i].width / 2 ) + "," + portDim[i].height + "]" + "[" + ( portDim[i].x + portDim[i].width / 2 ) + "," + portDim[i].y + "," + ( portDim[i].width - portDim[i].width / 2 ) + "," + portDim[i].height + "]" );
               }
               else if ( SPLIT_VERTICAL.equals( mode ) ) {
                  formula.append( "[" + portDim[i].x + "," + portDim[i].y + "," + portDim[i].width + "," + ( portDim[i].height / 2 ) + "]" + "[" + portDim[i].x + "," + ( portDim[i].y + portDim[i].height / 2 ) + "," + portDim[i].width + "," + ( portDim[i].height - portDim[i].height / 2 ) + "]" );
               }
               else if ( MERGE_LEFT.equals( mode ) ) {
                  // The merged rectangle starts at the neighbour's left edge and the selected
                  // port's top, and widens to the selected port's right edge. In the 2x2 layout,
                  // port 1 merged left with [0,0,5000,5000] gives [0,0,10000,5000].
                  formula.append( "[" + portDim[i].x + "," + portDim[portNo].y + "," + ( portDim[portNo].x - portDim[i].x + portDim[portNo].width ) + "," + portDim[portNo].height + "]" );
               }
               else if ( MERGE_RIGHT.equals( mode ) ) {
                  // The merged rectangle keeps the selected port's corner and widens to the
                  // neighbour's right edge: [0,0,5000,10000] with [5000,0,5000,10000] gives
                  // [0,0,10000,10000].
                  formula.append( "[" + portDim[portNo].x + "," + portDim[portNo].y + "," +
                                  ( portDim[i].width + portDim[i].x - portDim[portNo].x ) + "," +
                                  portDim[portNo].height + "]" );
               }
               else if ( MERGE_UP.equals( mode ) ) {
                  // The height is the plain sum, so a one-unit gap between the two ports is not
                  // added. In the 1-3 layout, [6667,3334,3333,3333] merged up with
                  // [6667,0,3333,3333] gives [6667,0,3333,6666].
                  formula.append( "[" + portDim[portNo].x + "," + portDim[i].y + "," + portDim[portNo].width + "," + ( portDim[i].height + portDim[portNo].height ) + "]" );
               }
               else if ( MERGE_DOWN.equals( mode ) ) {
                  // The merged rectangle keeps the selected port's corner and width, with the two
                  // heights summed.
                  formula.append( "[" + portDim[portNo].x + "," + portDim[portNo].y + "," + portDim[portNo].width + "," + ( portDim[i].height + portDim[portNo].height ) + "]" );
               }
            }
            else {
               if ( i != portNo && !v.contains( new Integer( i ) ) ) {
                  formula.append( "[" + portDim[i].x + "," + portDim[i].y + "," + portDim[i].width + "," + portDim[i].height + "]" );
               }

            }
         }

         return new XPscreenLayout( hgap_, vgap_, formula.toString() );
      }
      else {
         // SPLIT HORIZONTAL, SPLIT VERTICAL
         StringBuffer formula = new StringBuffer();

         for (int i = 0; i < noOfPorts; i++) {
            if ( portNo != i ) {
               formula.append( "[" + portDim[i].x + "," + portDim[i].y + "," + portDim[i].width + "," + portDim[i].height + "]" );
            }
            else {
               if ( SPLIT_HORIZONTAL.equals( mode ) ) {
                  // The first half gets width / 2 and the second half the remainder, so odd sizes
                  // still add up: 3333 splits into 1666 at x and 1667 at x + 1666. The new port
                  // follows the split one directly, which shifts later port indices by one.
                  formula.append( "[" + portDim[i].x + "," + portDim[i].y + "," + ( portDim[i].width / 2 ) + "," + portDim[i].height + "]" + "[" + ( portDim[i].x + portDim[i].width / 2 ) + "," + portDim[i].y + "," + ( portDim[i].width - portDim[i].width / 2 ) + "," + portDim[i].height + "]" );
                  }
               else if ( SPLIT_VERTICAL.equals( mode ) ) {

                  formula.append( "[" + portDim[i].x + "," + portDim[i].y + "," + portDim[i].width + "," + ( portDim[i].height / 2 ) + "]" + "[" + portDim[i].x + "," + ( portDim[i].y + portDim[i].height / 2 ) + "," + portDim[i].width + "," + ( portDim[i].height - portDim[i].height / 2 ) + "]" );
                  }

            }
         }

         return new XPscreenLayout( hgap_, vgap_, formula.toString() );
      }
   }


   /**
    * Identifies the neighboring ports of a certain port into a given
    * direction (left, right, up or down). <br><br>
    *
    * @param mode the transition for which the neighbors are selected.
    * <ul>
    * <li><em>split_vertical:</em>            no selection; only the port itself is added</li>
    * <li><em>split_horizontal:</em>           idem</li>
    * <li><em>merge_left:</em>          ports whose right border coincides with the left border of port portNo and which lie within its vertical range</li>
    * <li><em>merge_right:</em>         ports whose left border coincides with the right border of port portNo and which lie within its vertical range</li>
    * <li><em>merge_up:</em>            ports whose lower border coincides with the upper border of port portNo and which lie within its horizontal range</li>
    * <li><em>merge_down:</em>          ports whose upper border coincides with the lower border of port portNo and which lie within its horizontal range</li>
    * </ul>
    * @param portNo the port whose neighbors are selected.
    *
    * @return vector consisting indices of matching other ports; empty if the
    *         neighbors do not exactly cover the side of the port
    * @throws IllegalArgumentException if portNo is out of range
    */
   public final Vector deriveNeighbor ( String mode,
                                        int portNo ) {
      // The range is checked before the mode, so an out-of-range port throws even for a split.
      if ( ( portNo < 0 ) || ( portNo >= noOfPorts ) ) {
         throw new IllegalArgumentException( "portNo must be between 0 and " + ( noOfPorts - 1 ) + ": " + portNo );
      }

      Vector vector = new Vector();
      if ( SPLIT_HORIZONTAL.equals( mode ) || SPLIT_VERTICAL.equals( mode ) ) {
         // For splits the list holds only the port itself; derive only checks that the list is
         // non-empty.
         vector.add( new Integer( portNo ) );
         return vector;
      }

      System.out.println( "XPscreenLayout.deriveNeighbor()" + portDim[portNo] );
      // A port at coordinate 0 has nothing above or to its left. The bottom and right borders
      // count as reached at SCALE - 1 = 9999, because the predefined thirds end at 6666 + 3333
      // rather than 10000.
      if ( ( portDim[portNo].y == 0 ) && MERGE_UP.equals( mode ) ) {
         System.err.println( "nothing on top to merge" );
         return vector;
      }
      else if ( portDim[portNo].x == 0 && MERGE_LEFT.equals( mode ) ) {
         System.err.println( "nothing at left to merge" );
         return vector;
      }
      else if ( ( portDim[portNo].y + portDim[portNo].height ) >= ( SCALE - 1 ) &&
                MERGE_DOWN.equals( mode ) ) {
         System.err.println( "nothing below to merge" );
         return vector;
      }
      else if ( ( portDim[portNo].x + portDim[portNo].width ) >= ( SCALE - 1 ) &&
                MERGE_RIGHT.equals( mode ) ) {
         System.err.println( "nothing at right to merge" );
         return vector;
      }

      for (int iii = 0; iii < noOfPorts; iii++) {

         if ( portNo == iii ) {
            continue; // skip the port itself
         }
         if ( MERGE_LEFT.equals( mode ) ) {
            System.err.println( "iiiii = " + iii + ":" + portDim[iii] );
            System.err.println( "portno = " + portNo + ":" + portDim[portNo] );
         }
         // A left neighbour must lie within the port's vertical range, and its right edge must
         // meet the port's left edge exactly or one unit short. The one-unit gap matches layouts
         // such as 3-1, where the left column ends at 0 + 3333 and the big port starts at 3334.
         if ( ( MERGE_LEFT.equals( mode )
                && portDim[iii].y >= portDim[portNo].y
                && ( portDim[iii].y + portDim[iii].height ) <= ( portDim[portNo].y + portDim[portNo].height )
                && ( ( portDim[iii].x + portDim[iii].width == portDim[portNo].x ) ||
                     ( ( portDim[iii].x + portDim[iii].width + 1 ) == portDim[portNo].x ) ) ) // tollerance
              ) {
            vector.add( new Integer( iii ) );
         }
         else if ( ( MERGE_RIGHT.equals( mode )
                     && portDim[iii].y >= portDim[portNo].y
                     && ( portDim[iii].y + portDim[iii].height ) <= ( portDim[portNo].y + portDim[portNo].height )
                     &&
                     ( ( ( portDim[portNo].x + portDim[portNo].width ) == portDim[iii].x ) ||
                       ( ( portDim[portNo].x + portDim[portNo].width + 1 ) == portDim[iii].x ) ) ) // tollerance
                   ) {
            vector.add( new Integer( iii ) );
         }
         else if ( ( MERGE_UP.equals( mode )
                     && portDim[iii].x >= portDim[portNo].x
                     && ( portDim[iii].x + portDim[iii].width ) <= ( portDim[portNo].x + portDim[portNo].width )
                     &&
                     ( ( portDim[iii].y + portDim[iii].height ) == portDim[portNo].y ||
                       ( portDim[iii].y + portDim[iii].height + 1 ) == portDim[portNo].y ) ) //tollerance
                 ) {
            vector.add( new Integer( iii ) );
         }
         else if ( ( MERGE_DOWN.equals( mode )
                     && portDim[iii].x >= portDim[portNo].x
                     && ( portDim[iii].x + portDim[iii].width ) <= ( portDim[portNo].x + portDim[portNo].width )
                     &&
                     ( ( portDim[portNo].y + portDim[portNo].height ) == portDim[iii].y ||
                       ( portDim[portNo].y + portDim[portNo].height + 1 ) == portDim[iii].y ) ) //tollerance
                 ) {
            vector.add( new Integer( iii ) );
         }
      } // for i

      if ( vector.size() == 0 ) {
         System.err.println( "nothing found for " + mode );
         return vector;
      }

      // Left and right merges keep the list only if all neighbours share one width and their
      // heights add up to exactly the port's height, so that port and neighbours together form one
      // rectangle. Example: a right half [5000,0,5000,10000] with two stacked left ports of width
      // 5000 and heights 5000 + 5000 passes.
      if ( MERGE_LEFT.equals( mode ) || MERGE_RIGHT.equals( mode ) ) { // drop the vector if not fully complies
         int sum = portDim[( (Integer) vector.get( 0 ) ).intValue()].height; // should not exceed the SCALE
         int sl  = portDim[( (Integer) vector.get( 0 ) ).intValue()].width;

         for (int iii = 1; iii < vector.size(); iii++) {
            if ( sl != portDim[( (Integer) vector.get( iii ) ).intValue()].width ) {
               vector.clear();
               break;
            }
            sum += portDim[( (Integer) vector.get( iii ) ).intValue()].height;
         }

         if ( vector.size() > 0 && sum != portDim[portNo].height ) {
            vector.clear();
         }
      }
      else if ( MERGE_UP.equals( mode ) || MERGE_DOWN.equals( mode ) ) { // drop the vector if not fully complies
         // For up and down merges the roles swap. "sum" holds the first neighbour's height, which
         // every other neighbour must equal, and "sl" accumulates widths that must add up to the
         // port's width.
         int sum = portDim[( (Integer) vector.get( 0 ) ).intValue()].height; // should not exceed the SCALE
         int sl  = portDim[( (Integer) vector.get( 0 ) ).intValue()].width;

         for (int iii = 1; iii < vector.size(); iii++) {
            if ( sum != portDim[( (Integer) vector.get( iii ) ).intValue()].height ) {
               vector.clear();
               break;
            }
            sl += portDim[( (Integer) vector.get( iii ) ).intValue()].width;
         }

         if ( vector.size() > 0 && sl != portDim[portNo].width ) {
            vector.clear();
         }
      }

      return vector;
   }


   //Get name
   public final String getLayoutName () {
      return layoutName_;
   }


   //Set name
   public final void setLayoutName ( String layoutName ) {
      layoutName_ = layoutName;
   }
}
