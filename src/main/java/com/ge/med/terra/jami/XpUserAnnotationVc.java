package com.ge.med.terra.jami;

import com.ge.med.idc.Selectable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JTextArea;
import javax.swing.border.Border;
import javax.swing.event.MouseInputListener;
import javax.swing.text.Caret;

/**
* Draws a user annotation on the canvas.
*
**/
@SuppressWarnings("serial") public class XpUserAnnotationVc extends XpVisualComponent
                                           implements MouseInputListener, XpSelectableOwner
{
   public static final int CARET_POLICY_LASTPOS = 800;
   public static final int CARET_POLICY_AT_END = 801;

   /**
    * Text area that never paints its own background and can switch to a black shadow look.
    * paintChildren uses this to draw an offset copy under the real text.
    */
   private class UAnnoTextArea extends JTextArea
   {
      boolean  doit = false;
      boolean  shadow = false;

      public UAnnoTextArea( String s ) 
      {
         super( s );
      }

      @Override public boolean isOpaque()
      {
         return false;
      }

      public void setShadowed( boolean start )
      {
         shadow = start;
      }

      /**
       * While shadowed, the text is drawn in black whatever color is set on the area.
       */
      @Override public Color getForeground()
      {
         if( shadow )
            return Color.black;
         else
            return super.getForeground();
      }

      /**
       * In shadow mode a black line border replaces the real one. This happens only when the model
       * shows a border and a border is set; otherwise the normal border, possibly null, is kept.
       */
      @Override public Border getBorder()
      {
         Border border = super.getBorder();
         if( shadow )
         {
            if( _uam.isShowBorder() )
            {
               if( border != null )
                  return blackBorder;
            }
         }
         return border;
      }

      @Override public int getRowHeight()
      {
         return super.getRowHeight();
      }
   }

   /**
    * Places every child at the text anchor in display coordinates, and resizes children only when
    * the model asks for auto-resize.
    */
   private class UserAnnotationLayout implements LayoutManager, Serializable 
   {
      private CPoint    dpy_anchor = new CPoint( (byte) 1 );

      public UserAnnotationLayout()
      {
      }

      public void addLayoutComponent(String name, Component comp) 
      {
         XpLog.logger().info( "Add Layout Component   : " + name + "  Component=" + comp.getClass() );
      }

      public void removeLayoutComponent(Component comp) 
      {
         XpLog.logger().info( "Remove Layout Component: " + comp.getClass() );
      }

      /**
       * Sizes come from the grandparent, so the annotation reports the size of the container it
       * sits in.
       */
      public Dimension preferredLayoutSize(Container parent) 
      {
         return parent.getParent().getPreferredSize();
      }

      public Dimension minimumLayoutSize(Container parent) 
      {
         return parent.getParent().getMinimumSize();
      }

      public void layoutContainer(Container parent) 
      {
         Component comp[] = parent.getComponents();
         int n = comp.length;

         // Each component is placed at the user annotation anchor,
         // transformed to the display coordinate space.
         XpUserAnnotationVc cp = (XpUserAnnotationVc) parent;
         XpUserAnnotationModel vc = cp.getUserAnnotationModel();
         CPoint anchor = vc.getTextAnchor();

         // Transform the anchor to the viewport coordinate space
         XpUserAnnotationVc.this.transform( anchor, dpy_anchor, (byte) 1 );
         
         for (int i=0 ; i < n ; i++) 
         {
            // dpy_anchor is reused on every layout pass, and its fractional part is truncated.
            comp[i].setLocation( (int) dpy_anchor.x, (int) dpy_anchor.y );

            Dimension pref = comp[i].getPreferredSize();
            Dimension min =  comp[i].getMinimumSize();

            int pref_wide = pref.width;
            int pref_tall = pref.height;

            // Each size is the larger of preferred and minimum in each direction; e.g. preferred
            // 5x30 with minimum 10x18 gives 10x30.
            if( min != null )
            {
               if( pref_wide < min.width )  pref_wide = min.width;
               if( pref_tall < min.height ) pref_tall = min.height;
            }

            // Without auto-resize, the size set by resizeTextArea or by a resize drag is kept.
            if( _uam != null )
            if( _uam.isAutoResize() )
            {
               comp[i].setSize( pref_wide, pref_tall  );
            }
         }
      }
   }
   
   // Border used when the text area is drawn as a shadow.
   private static Border blackBorder = BorderFactory.createLineBorder( Color.black );

   private static final Cursor PRESELECT_CURSOR = new Cursor( Cursor.HAND_CURSOR );

   // class variables that have to do with which part of the
   // xpuserannotation the mouse is inside
   private static final int INSIDE_NONE   = 0;
   private static final int INSIDE_MOVE   = 1;
   private static final int INSIDE_TARGET = 2;
   private static final int INSIDE_RESIZE = 3;
   private static final int INSIDE_LINE = 4;
   
	static private int TARGET_WIDTH = 10;
	static private int TARGET_HEIGHT = 10;
	
   /**
    * Shared counter for component names; each new instance takes the next number, starting at
    * 1000.
    */
   private static int uavc_id = 1000; 

   /**
    * Built in the static block after the target size properties are read, so both shapes use the
    * configured size.
    */
   private static Shape CIRCLE_SHAPE = null;

   private static Rectangle2D resizeRect = null;
   private static Color handleColor = Color.red;
   /**
    * Shared by all instances; setTextMinimumSize changes this same object.
    */
   private static Dimension minSize = new Dimension(10,18);  // width,height
   private static int caretPolicy = CARET_POLICY_LASTPOS;

   private static boolean dohighlight = true;
   
   private Font defaultFont = null;
   
   private UAnnoTextArea _textArea = new UAnnoTextArea( " " );

   // The Layout manager for the text area
   private UserAnnotationLayout  _ual = null;
   
   // data structure used to refresh instance variables of this visual component
   private XpUserAnnotationModel  _uam = null;

   private CPoint         tmpPoint1 = new CPoint();
   private CPoint         tmpPoint2 = new CPoint();
   private CPoint         dispAnchorPt = new CPoint( (byte) 1 );
   private CPoint         dispTargetPt = new CPoint( (byte) 1 );
   private CPoint         dispMidAnchorPt = new CPoint( (byte) 1 );
   /**
    * Drag displacement from calcDragVector, in the coordinate system of the point being moved.
    */
   private CPoint         _dragV = new CPoint();   // for vector translation
   private CPoint         _cp0 = new CPoint();
   private CPoint         _cp1 = new CPoint();
   private CPoint         imgTarget = new CPoint( (byte) 0 );

   private int            _insideCode = INSIDE_NONE;
   private int            dragCode = INSIDE_NONE;

   private Point          pMouse = null;
   private Point          initMouse = null;
   private Dimension      initTxtBoxDim = new Dimension();
   private Point          tbPoint = new Point( 0,0 );   // textbox point

   private Caret          caret = null;
   private int            caretPosition = 0;
   /**
    * True while the annotation is deselected and its caret state is saved. paintChildren uses it
    * to act only once per change of selection.
    */
   private boolean        editMute = false;
   
   /**
    * Holds CIRCLE_SHAPE as set by the static block; contains tests target hits against it even
    * when an arrow is drawn.
    */
   private Shape          pointerShape = CIRCLE_SHAPE;
   private AffineTransform at = new AffineTransform();
   private Selectable[]   sel = new Selectable[1];

   private static final Point2D  ARROW_TIP1 = new Point2D.Double( 4, 5 );
   private static final Point2D  ARROW_TIP2 = new Point2D.Double( -4, 5 );

   private Point2D  tempPt1 = new Point2D.Double();

   private Rectangle2D domain = null;  // if null, don't use it, else only display in the domain.

   private CPoint         temp = new CPoint( (byte) 0 );
   private CPoint         anchorpt = new CPoint();
   private CPoint         tmpptMA  = new CPoint();
   private CPoint         tmpptMT  = new CPoint();
   private CPoint         targetpt = new CPoint();

//-------------------------------------------------------------------------------
   /**
   * Creates the visual component for the given user annotation model.
   *
   **/
   public XpUserAnnotationVc( XpUserAnnotationModel  vc )
   {
      setName( "XpUserAnnotationVc_" + uavc_id );
      uavc_id++;

      defaultFont = _textArea.getFont();
      
      _textArea.setMinimumSize( minSize );
      _textArea.addMouseListener( this );
      
      if( !dohighlight )
      {
         _textArea.setHighlighter( null );
      }
      
      _textArea.setCaretColor( vc.getSelectedColor() );
      _textArea.setForeground( vc.getSelectedColor() );
      // Alpha 0 gives a fully transparent background, so what lies below shows through the text
      // box.
      _textArea.setBackground( new Color(0, true) );
      _textArea.setBorder( vc.getSelectedBorder() );
      _textArea.setEditable( true );      // These are a special case. They should always be
                                          // editable. Control them by setting the UA model
                                          // not editable. Doing so makes the entire box uneditable.
      _textArea.setWrapStyleWord( true ); //to start a new line at word boundary when soft wrapping

      // we need a handle on this component
      setUserAnnotationModel( vc );

      // The layout is set and the text area added only after the model is attached, because
      // layoutContainer reads the anchor from the model.
      _ual = new UserAnnotationLayout();
      setLayout( _ual );
      add( _textArea );
      _textArea.setOpaque( false );

      addMouseListener( this );
      addMouseMotionListener( this );
   }

   /**
    * Undoes addListeners: each model listener is removed from both this component and the text
    * area.
    */
   private void removeListeners( XpUserAnnotationModel vc )
   {
      List mList = vc.getMouseListeners();
      List mmList = vc.getMouseMotionListeners();
      List kList = vc.getKeyListeners();
      List fList = vc.getFocusListeners();

      for( int j=0; j<mList.size(); j++ )
      {
         MouseListener mlist = (MouseListener) mList.get( j );
         removeMouseListener( mlist );
         _textArea.removeMouseListener( mlist );
      }

      for( int j=0; j<mmList.size(); j++ )
      {
         MouseMotionListener matList = (MouseMotionListener) mmList.get( j );
         removeMouseMotionListener( matList );
         _textArea.removeMouseMotionListener( matList );
      }

      for( int j=0; j<kList.size(); j++ )
      {
         KeyListener kList1 = (KeyListener) kList.get( j );
         removeKeyListener( kList1 );
         _textArea.removeKeyListener( kList1 );
      }

      for( int j=0; j<fList.size(); j++ )
      {
         FocusListener fList1 = (FocusListener) fList.get( j );
         removeFocusListener( fList1 );
         _textArea.removeFocusListener( fList1 );
      }
   }

   /**
    * Each model listener is registered on both this component and the text area, so it gets events
    * from whichever of the two the pointer or focus is on.
    */
   private void addListeners( XpUserAnnotationModel vc )
   {
      List mList = vc.getMouseListeners();
      List mmList = vc.getMouseMotionListeners();
      List kList = vc.getKeyListeners();
      List fList = vc.getFocusListeners();

      // Add the model's InputListeners to respective input listners of this class.
      for( int j=0; j<mList.size(); j++ )
      {
         MouseListener mlist = (MouseListener) mList.get( j );
         addMouseListener( mlist );
         _textArea.addMouseListener( mlist );
      }

      for( int j=0; j<mmList.size(); j++ )
      {
         MouseMotionListener mmlist = (MouseMotionListener) mmList.get( j );
         addMouseMotionListener( mmlist );
         _textArea.addMouseMotionListener( mmlist );
      }

      for( int j=0; j<kList.size(); j++ )
      {
         KeyListener klist = (KeyListener) kList.get( j );
         addKeyListener( klist );
         _textArea.addKeyListener( klist );
      }

      for( int j=0; j<fList.size(); j++ )
      {
         FocusListener flist = (FocusListener) fList.get( j );
         addFocusListener( flist );
         _textArea.addFocusListener( flist );
      }
   }

   /**
   * Sets the user annotation model shown by this component.
   *
   **/
   public void setUserAnnotationModel( XpUserAnnotationModel vc )
   {
      // Setting the same model again only refreshes text and size and re-links the model;
      // listeners are not added twice.
      if( vc == _uam )
      {
         updateText( vc );
         _uam.setUserAnnotationVc( this );
         return;
      }

      // Before switching, the current box size and text are written back to the outgoing model, so
      // edits made in the text area are kept there.
      if( _uam != null )
      {
         Dimension d = _textArea.getSize();
         _uam.setHeight( d.getHeight() );
         _uam.setWidth(  d.getWidth() );
         _uam.setText(  _textArea.getText() );
      }

      // The old model's listeners are removed and its back-link cleared before the new model is
      // attached.
      if( _uam != null )
      {
         removeListeners( _uam );
         _uam.setUserAnnotationVc( null );
      }

      _uam = vc;
      addListeners( _uam );
      _uam.setUserAnnotationVc( this );

      // Text also gets updated.
      _textArea.setText( vc.getText() );

      _textArea.setLocation( 0, 0 );
      // The font is reset to the default; paintChildren switches it to the model font, if the
      // model has one, on the next paint.
      _textArea.setFont( defaultFont );
      resizeTextArea( _uam.getWidth(), _uam.getHeight() );
   }

   /**
   * Refreshes the text area from the given model.
   *
   **/
   protected void updateText( XpUserAnnotationModel vc )
   {
      // A null model leaves the text area as it is.
      if( vc != null )
      {
      // Text also gets updated.
      _textArea.setText( vc.getText() );

      _textArea.setLocation( 0, 0 );
      _textArea.setFont( defaultFont );
      // The size comes from the current model, not from vc.
      resizeTextArea( _uam.getWidth(), _uam.getHeight() );
      }
   }

   public JTextArea  getTextArea()
   {
      return( _textArea );
   }
   public int getTextAreaRowHeight()
	{
		return( _textArea.getRowHeight() );
	}

   // for the get
   public XpUserAnnotationModel  getUserAnnotationModel()
   {
      return( _uam );
   }

   /**
   * Resizes the text area to the input size.
   *
   **/
   private void resizeTextArea( Dimension dim )
   {
      _textArea.setSize( dim );
   }

   /**
   * Resizes the text area to the input size.
   *
   **/
   private void resizeTextArea( double w, double h  )
   {
      Dimension d = new Dimension( (int)w, (int)h );
      resizeTextArea( d );
   }

   /**
   * Draws a line from (x1,y1) to (x2,y2). Also draws a 
   * circle or an arrow at the end point (x2,y2).
   *
   **/
   private void line( Graphics2D g2, int x1, int y1, int x2, int y2 )
   {
      double  dx, dy;
      int cir_x = TARGET_WIDTH/2;
      int cir_y = TARGET_HEIGHT/2;

      g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
      
      // This should be a shadow. (Draws two lines, sort of bold)
      g2.setColor( Color.black );
      // Shadow: two black lines, one pixel to the right and one pixel down, drawn first so the
      // colored line lies on top.
      g2.drawLine( x1+1, y1, x2+1, y2 );
      g2.drawLine( x1, y1+1, x2, y2+1 );

      if( _uam.isSelected() )
      {
         g2.setColor( _uam.getSelectedColor() );
      }
      else
      {
         g2.setColor( _uam.getUnselectedColor() );
      }

      // Draw the line between x1,y1 and x2,y2
      g2.drawLine( x1, y1, x2, y2 );

      // Now draw a circle around (x2,y2). (This is the target point).
      // The following centers the circle.
      if( _uam.getPointerShape() == 0 )   // circle
      {
         // Offsetting by half the target size centers the circle on (x2,y2); with a 10x10 target
         // the circle spans x2-5 to x2+5.
         dx = x2 - cir_x;
         dy = y2 - cir_y;
         g2.translate( dx, dy );
         g2.fill( CIRCLE_SHAPE );
         g2.translate( -dx, -dy );
      }
      else   // draw arrow.
      {
         // With (dx, dy) as arguments, the angle is measured from the +y axis. Rotating a tip
         // vector by -angle maps its y component onto the line direction, so subtracting it from
         // (x2,y2) gives a barb 5 pixels back along the line and 4 pixels to the side.
         double angle = Math.atan2( x2-x1,y2-y1 );
         Color oldcolor = g2.getColor();

         // A black copy one pixel right and down is drawn first, as the shadow of the arrow head.
         g2.translate( 1, 1 );
         // Draw a black arrow.
         g2.setColor( Color.BLACK );

         at.setToIdentity();
         at.rotate( -angle );
         at.transform( ARROW_TIP1, tempPt1 );
         g2.drawLine( x2,y2,(int)(x2-tempPt1.getX()),(int)(y2-tempPt1.getY()) );
         at.transform( ARROW_TIP2, tempPt1 );
         g2.drawLine( x2,y2,(int)(x2-tempPt1.getX()),(int)(y2-tempPt1.getY()) );

         g2.translate( -1, -1 );
         // Draw a color arrow.
         g2.setColor( oldcolor );

         at.setToIdentity();
         at.rotate( -angle );
         at.transform( ARROW_TIP1, tempPt1 );
         g2.drawLine( x2,y2,(int)(x2-tempPt1.getX()),(int)(y2-tempPt1.getY()) );
         at.transform( ARROW_TIP2, tempPt1 );
         g2.drawLine( x2,y2,(int)(x2-tempPt1.getX()),(int)(y2-tempPt1.getY()) );
      }
   }
   
   /**
    * Syncs the text area's font and editing state with the model,
    * then paints the children, with a shadow if enabled.
    * 
    * The UserAnnotation text box is made editable and not editable
    * as needed; its caret is saved on deselection and restored on selection.
    */
   @Override public final void paintChildren( Graphics g )
   {
      // Font references are compared, not their contents; a model without a font keeps the text
      // area's current font.
      Font currFont = _textArea.getFont();
      Font xpFont = _uam.getFont();
      
      if( xpFont != null )
      {
         if( currFont != xpFont )
            _textArea.setFont( xpFont );
      }
      
      if( _uam.isSelected() )
      {
         // editMute set means the annotation was deselected at the last paint. Editability is
         // taken back from the model and the saved caret is restored.
         if( editMute )
         {
            // Just come out of a deselected state. Set the model.
            boolean editable = _uam.isEditable();
            
            _textArea.setEditable( editable );
            
            if( caret != null )
            {
               _textArea.setCaret( caret );
               // The text may have changed while deselected, so the saved position is used only if
               // it still fits the text. Any policy other than CARET_POLICY_LASTPOS puts the caret
               // at the end.
               if( caretPosition >= 0  &&  caretPosition <= _textArea.getText().length() )
               {
                  if( caretPolicy == CARET_POLICY_LASTPOS )
                  {
                     _textArea.setCaretPosition( caretPosition );
                  }
                  else
                  {
                     _textArea.setCaretPosition( _textArea.getText().length() );
                  }
               }
            }
            editMute = false;
         }
         
         _uam.configUserAnnotation();
      }
      else
      {
         // On the first paint after deselection, the caret and its position are saved once.
         if( !editMute )
         {
            // Save the state of the text area so we can replace
            // it when it gets selected again.
            caret = _textArea.getCaret();
            caretPosition = _textArea.getCaretPosition();
            editMute = true;
         }
         _uam.configUserAnnotation();
      }

      // Now paint the shadow if we are supposed to
      if( XpAppContext.isShadowed() )
      {
         // The children are painted twice: first one pixel right and down in shadow mode, then
         // normally on top. The shadow flag is cleared before the second pass so it shows the real
         // colors and border.
         _textArea.setShadowed( true );
         g.translate( 1, 1 );
         super.paintChildren( g );
         g.translate( -1, -1 );
         _textArea.setShadowed( false );
      }

      super.paintChildren( g );
   }

   /**
    * Paints the handles and the pointer line, then re-aligns the text box with the anchor and
    * copies the text back to the model. Nothing is drawn if the anchor's coordinate system has no
    * transform to the display.
    */
   @Override public final void paintComponent( Graphics g )
   {
      int              cir_x, cir_y;
      double           dx, dy;
      CTransform       ct;
      
      // We have to re-transform these points.
      CPoint               anchor = _uam.getTextAnchor();
      ct = getTransform( anchor.csystem, (byte) 1 );

      if( ct != null )
      {
         cir_x = TARGET_WIDTH/2;
         cir_y = TARGET_HEIGHT/2;
         
         boolean  hs = _uam.isSelected();
         Graphics2D  g2d = (Graphics2D)g;

         // Transform the anchor point to the viewport.
         ct.transform( anchor, dispAnchorPt );
         
         int tbw = _textArea.getWidth();
         int meX = tbw / 2;
         int tbh = _textArea.getHeight();
         int meY = tbh / 2;

         _textArea.setMinimumSize( minSize );

         // Handles are drawn only while selected. The move handle is centered on the anchor, which
         // is the top-left of the box; the resize handle is centered on the box's bottom-right
         // corner.
         if( hs )
         {
            // The center of the target handle is aligned with the anchor point.
            // We subtract off half the width of the TARGET to aligh the center point with
            // the anchor points
            g2d.setColor( handleColor );
            Shape s = _uam.getMoveHandleShape( TARGET_WIDTH, TARGET_HEIGHT );
            dx = dispAnchorPt.x - cir_x;
            dy = dispAnchorPt.y - cir_y;
            g2d.translate( dx, dy );
            if( _uam.isMoveHandleFilled() )
               g2d.fill( s );
            else
               g2d.draw( s );
            g2d.translate( -dx, -dy );
            if( _uam.isResize() )
            {
               s = _uam.getResizeHandleShape( TARGET_WIDTH, TARGET_HEIGHT );
               g2d.translate( dx+tbw, dy+tbh );
               if( _uam.isResizeHandleFilled() )
                  g2d.fill( s ); 
               else
                  g2d.draw( s );
               g2d.translate( -(dx+tbw), -(dy+tbh) );
            }
         }

         // Now draw the line from the anchor to the target point.
         // Transform the target point to the view port first.
         ct = getTransform( _uam.getTarget().csystem, (byte) 1 ); // SCREEN
         // If the target system has no transform, dispTargetPt keeps its value from the previous
         // paint.
         if( ct != null )
         {
            imgTarget.setPoint( _uam.getTarget() );
            ct.transform( imgTarget, dispTargetPt );
         }
         
         // True when the target lies within the text box; in that case no line is drawn.
         boolean inside = validateTargetMovement( dispTargetPt );

         // Starts with the bottom-middle point of the box; the checks below replace it with
         // whichever edge midpoint (top, left, right) is nearest the target. Squared distances are
         // compared, so no square root is needed. Example: box at (100,100) of 80x40 and target
         // (300,120) give 26000 for bottom and top, 40000 for left and 14400 for right (180,120),
         // so the line starts at the right edge.
         dispMidAnchorPt.setLocation( dispAnchorPt.x+meX,
                                      dispAnchorPt.y+tbh,
                                      0  );

         // Now draw the line if the textbox isn't overlaying the target point.
         if( _uam.isShowTarget() )
         {
            if( !inside )
            {
               double dist = dispMidAnchorPt.sqDistance( dispTargetPt );
               tmpPoint2.setLocation( dispAnchorPt.x+meX, dispAnchorPt.y,  0 );
               double mindist = tmpPoint2.sqDistance( dispTargetPt );
   
               if( mindist < dist )
               {
                  dist = mindist;
                  dispMidAnchorPt.setLocation( tmpPoint2.x, tmpPoint2.y,  tmpPoint2.z );
               }
   
               tmpPoint2.setLocation( dispAnchorPt.x, dispAnchorPt.y+meY,  0 );
               mindist = tmpPoint2.sqDistance( dispTargetPt );
               if( mindist < dist )
               {
                  dist = mindist;
                  dispMidAnchorPt.setLocation( tmpPoint2.x, tmpPoint2.y,  tmpPoint2.z );
               }
               
               tmpPoint2.setLocation( dispAnchorPt.x+tbw, dispAnchorPt.y+meY,  0 );
               mindist = tmpPoint2.sqDistance( dispTargetPt );
               if( mindist < dist )
               {
                  dist = mindist;
                  dispMidAnchorPt.setLocation( tmpPoint2.x, tmpPoint2.y,  tmpPoint2.z );
               }
   
               // Draw the line.
               line( g2d, (int)dispMidAnchorPt.x, (int)dispMidAnchorPt.y, 
                          (int)dispTargetPt.x,    (int)dispTargetPt.y );
            }
         }

         // Correct any difference between the text box location and the anchor point.
         _textArea.getLocation( tbPoint );

         // The box is moved only when its position differs from the truncated anchor, so an
         // unchanged anchor causes no relocation.
         int cfX = (int)dispAnchorPt.x;
         int cfY = (int)dispAnchorPt.y;
         
         if( tbPoint.x != cfX || tbPoint.y != cfY )
         {
            _textArea.setLocation( cfX, cfY );
         }
         
         if( _uam != null )
         {
            // The model text is refreshed from the text area on every paint.
            _uam.setText( _textArea.getText() );
         }
      }
   }

   /**
    * Hit test against the box at its painted position; points on the edges count as inside.
    */
   private boolean insideTextBox( double x, double y )
   {
      int tbw = _textArea.getWidth();
      int tbh = _textArea.getHeight();
      double heX = dispAnchorPt.x;
      double heY = dispAnchorPt.y;
      
      if( x >= heX  &&  x <= heX+tbw &&
          y >= heY  &&  y <= heY+tbh )
         return( true );
      else
         return( false );
   }

  /**
    Is the input point in this user annotation?

    @param x The x screen coord.
    @param y The y screen coord.
    @return True if inside, false if not.
   */
   @Override  public boolean contains( int x, int y ) 
   {
      if( _textArea.contains( (int)(x-dispAnchorPt.x), (int)(y-dispAnchorPt.y) ) )
      {
         // A hit on the text area returns before _insideCode is updated, so the previous code is
         // kept.
         return( true );
      }

      /*
         Else look at the handles.
         The user annotation consists of a line, a circle at the end of a line, and a rectangular 
         box for moving the anchor. If the mouse is over any of these things, we consider this to be 
         a selection of this user annotation.
      */
      double posX, posY;
		double cir_x = TARGET_WIDTH/2;
		double cir_y = TARGET_HEIGHT/2;
      
      // Is the mouse inside the move box?
      posX = x - dispAnchorPt.x + cir_x;
      posY = y - dispAnchorPt.y + cir_y;

      if( resizeRect.contains( posX, posY ) )
      {
         _insideCode = INSIDE_MOVE;
         return( true );
      }

      if( _uam.isResize() )
      {
         int tbw = _textArea.getWidth();
         int tbh = _textArea.getHeight();
         // Same test, against the bottom-right corner of the box.
         posX = x - (dispAnchorPt.x+tbw) + cir_x;
         posY = y - (dispAnchorPt.y+tbh) + cir_y;
         if( resizeRect.contains( posX, posY ) )
         {
            _insideCode = INSIDE_RESIZE;
            return( true );
         }
      }
      
      if( _uam.isShowTarget() )
      {
         // Target hits use pointerShape, which is the circle, whatever pointer shape is drawn.
         posX = x - dispTargetPt.x + cir_x;
         posY = y - dispTargetPt.y + cir_y;

         if( pointerShape.contains( posX, posY ) )
         {
            // Are we on or near the target point which is an circle with center(dpx,dpy)?
            _insideCode = INSIDE_TARGET;
            return( true );
         }
         else if( containsCoord( x, y, dispMidAnchorPt, dispTargetPt ) )
         {
            // Are we on or near the line that extends from the anchor point to the target point?
            _insideCode = INSIDE_LINE;
            return( true );
         }
      }

      _insideCode = INSIDE_NONE;

      return( false );
   }
   
   /**
    * Line hit test: the two diagonals of a square of plus or minus 4 pixels around (x,y) are
    * tested against the segment from u0 to u1. Example: for (100,50) the diagonals run
    * (96,46)-(104,54) and (96,54)-(104,46).
    */
   private boolean containsCoord( int x, int y, CPoint u0, CPoint u1 )
	{
		int  s, sl;
		
		sl = 4;
		
		s = x - sl;
		int lx1 = s;
		s = x + sl;
		int lx2 = s;
		
		s = y - sl;
		int ly1 = s;
		s = y + sl;
		int ly2 = s;
		
		boolean inter = intersects( lx1, ly1, lx2, ly2,
								(int)u0.x, (int)u0.y, (int)u1.x, (int)u1.y );
		if( inter )
			return( true );
		
		inter = intersects( lx1, ly2, lx2, ly1,
								(int)u0.x, (int)u0.y, (int)u1.x, (int)u1.y );
		if( inter )
			return( true );
		else
			return( false );
	}
	
	//Return true if the line from (x1,y1) to (x2,y2) intersects 
	//the line between (x3,y3) and (x4,y4)
	private boolean intersects( int x1, int y1, int x2, int y2,
							int x3, int y3, int x4, int y4 )
	{
		//first line
		int x21 = x4-x3;
		int y13 = y1-y3;
		int y43 = y4-y3;
		int x13 = x1-x3;
		
		//line2
		int x43 = x2-x1;
		int y21 = y2-y1;
		
		// d is the cross product of the two direction vectors; zero means the lines are parallel.
		int d = y43 * x43 - x21 * y21;
		int n1 = x21*y13  - y43 * x13;
		int n2 = x43 * y13 - y21 * x13;
		
		if( d == 0 && (n1 == 0 || n2 == 0) )
			return( true );		//coincides or parallel
		else
		{
			if( d == 0 )
				return( false );		//parallel
			else
			{
				// u and v are the positions of the crossing along each segment, as fractions of
				// its length. Both within [0,1] means the crossing lies on both segments.
				double u = (double)n1/d;
				double v = (double)n2/d;
				
				if( u>=0 && u<=1 && v>=0 && v<=1 )
					return( true );		//crosses
				else
					return( false );		//no cross
			}
		}
	}

   /**
   * Records the state at the start of a drag and forwards
   * the press to the selection manager.
   *
   **/
   public void mousePressed( MouseEvent e )
   {
      if( e.getSource() == _textArea )
         _textArea.requestFocus();

      // A non-editable model ignores presses, so pMouse stays null and later drags do nothing.
      if( !_uam.isEditable() )
         return;

      // Snapshot of anchor, target and box size at the press. Drags update these copies, and
      // resizing measures from initMouse rather than from the last event.
      pMouse = initMouse = e.getPoint();
      anchorpt.setPoint( _uam.getTextAnchor() );
      targetpt.setPoint( _uam.getTarget() );
      initTxtBoxDim.setSize( _textArea.getWidth(), _textArea.getHeight() );

      dragCode = _insideCode;

      // ------------forward event to SelectionManager----------------
      MouseEvent aMouseEvent = new MouseEvent( this, e.getID(), System.currentTimeMillis(), e.getModifiers(), 
               e.getX(), e.getY(), e.getClickCount(), false );

      // The event is re-created with this component as source and the current time, and the popup
      // trigger is always false.
      XpAppContext.instance().getSelectionManager().mousePressed( aMouseEvent );
   }

   public void mouseClicked( MouseEvent e )
   {
   }

   public void mouseExited( MouseEvent e )
   {
      if( !_uam.isEditable() )
         return;

      setCursor( Cursor.getDefaultCursor() );
   }

   public void mouseEntered( MouseEvent e )
   {
      if( !_uam.isEditable() )
         return;

      // Cursor priority is resize handle, then move handle, then selection cursor, then the hand
      // cursor. Each model-wide cursor is used only when set.
      if( _insideCode == INSIDE_RESIZE && 
          XpUserAnnotationModel.getResizeHandleCursor() != null )
         setCursor( XpUserAnnotationModel.getResizeHandleCursor() );
      else if( _insideCode == INSIDE_MOVE &&
          XpUserAnnotationModel.getMoveHandleCursor() != null )
         setCursor( XpUserAnnotationModel.getMoveHandleCursor() );
      else if( XpUserAnnotationModel.getSelectionCursor() != null )
         setCursor( XpUserAnnotationModel.getSelectionCursor() );
      else
         setCursor( PRESELECT_CURSOR );
   }

   public void mouseReleased( MouseEvent e )
   {
      // Drag state is cleared on every release, editable or not.
      _insideCode = INSIDE_NONE;
      dragCode = INSIDE_NONE;
      initMouse = pMouse = null;
   }

   /**
    * Returns true if the given display point lies inside the text box.
    */
   public boolean validateTargetMovement( CPoint dlmt )
   {
      boolean change = false;
      if( insideTextBox( (double)dlmt.x, (double)dlmt.y ) )
      {
         change = true;
      }

      return change;
   }
   
   /**
    * Fills bounds with the area where the annotation may be placed, in viewport pixels. This is
    * the parent from 0 to width-1 and height-1, or the domain corners transformed from system 0.
    * With fullDomain the box size is taken off the far edges so the whole box stays inside; e.g.
    * parent 800x600 and box 100x40 give x 0 to 699 and y 0 to 559.
    */
   private void getDomain( Rectangle2D bounds, boolean fullDomain )
   {
      int pwide = getParent().getWidth();
      int ptall = getParent().getHeight();
      int tbw = _textArea.getWidth();
      int tbh = _textArea.getHeight();
      
      //First get the domain within which we can move this
      double minx = 0.0;
      double miny = 0.0;
      double maxx = pwide - 1;
      double maxy = ptall - 1;
      if( domain != null )
      {
          CPoint p = new CPoint( domain.getMinX(), domain.getMinY(),
                        0.0, (byte) 0 );
          transform( p, (byte) 1 ); 
          minx = p.x;
          miny = p.y;
          p.setPoint( domain.getMaxX(), domain.getMaxY(),
                        0.0, (byte) 0 );
          transform( p, (byte) 1 ); 
          maxx = p.x;
          maxy = p.y; 
      }
        
        if( fullDomain )
        {
            maxx = maxx - tbw;
            maxy = maxy - tbh;
        }
        bounds.setFrame( minx, miny, maxx-minx, maxy-miny );
   }
   
   /**
    * True only if the anchor lies in the domain reduced by the box size and the target lies in the
    * full domain.
    */
   private boolean userAnnotationInDomain( CPoint anchor, CPoint target )
   {
        Rectangle2D   bounds  = new Rectangle2D.Double();
        getDomain( bounds, true );
        
        Rectangle2D  tbounds  = new Rectangle2D.Double();
        getDomain( tbounds, false );
        
        // Now reset position
        temp.csystem = 1;
        CTransform ct = getTransform( anchor.csystem, (byte) 1 );
        ct.transform( anchor, temp );

        if( temp.x < bounds.getMinX() ||
            temp.x > bounds.getMaxX() ||
            temp.y < bounds.getMinY() ||
            temp.y > bounds.getMaxY() )
         return( false );

        ct = getTransform( target.csystem, (byte) 1 );
        ct.transform( target, temp );
        if( temp.x < tbounds.getMinX() ||
            temp.x > tbounds.getMaxX() ||
            temp.y < tbounds.getMinY() ||
            temp.y > tbounds.getMaxY() )
         return( false );

        return( true );
   }
   
   private void clipToDomain( CPoint input, CPoint tmp, byte csystem, boolean fullDomain )
   {
        Rectangle2D   bounds  = new Rectangle2D.Double();
        getDomain( bounds, fullDomain );
        
        // Now reset position
        temp.csystem = 1;
        CTransform ct = getTransform( input.csystem, (byte) 1 );
        ct.transform( input, temp );

        if( temp.x < bounds.getMinX() ) temp.x = bounds.getMinX();
        if( temp.x > bounds.getMaxX() ) temp.x = bounds.getMaxX();
        if( temp.y < bounds.getMinY() ) temp.y = bounds.getMinY();
        if( temp.y > bounds.getMaxY() ) temp.y = bounds.getMaxY();
      
        ct = getTransform( (byte) 1, csystem );
        tmp.csystem = csystem;
        ct.transform( temp, tmp );
   }
   
   /**
    * For the viewport system _dragV is subtracted, for other systems it is added. calcDragVector
    * yields new minus previous in the non-viewport branch.
    */
   private void translateAnchor( Point npt, Point mpt )
   {
        calcDragVector( npt, mpt, _uam.getTextAnchor().csystem );
        if( anchorpt.csystem == 1 )
        {
          anchorpt.subtract( _dragV );
        }
        else
        {
          anchorpt.add( _dragV );
        }
   }
   
   /**
    * anchorpt keeps the unclamped sum of the moves, while the model receives the clamped copy.
    * Once the pointer has pushed past the domain edge, it has to come back the same distance
    * before the box moves again.
    */
   private void moveAnchor( Point npt, Point mpt )
   {
     translateAnchor( npt, mpt );
     clipToDomain( anchorpt, tmpptMA, anchorpt.csystem, true );
     _uam.setTextAnchor( tmpptMA );
   }

   /**
    * Anchor and target move together. The model is updated only if both stay in the domain, though
    * anchorpt and targetpt keep the move either way.
    */
   private void moveArrowLine( Point npt, Point mpt )
   {
     translateAnchor( npt, mpt );

     calcDragVector( npt, mpt, _uam.getTarget().csystem );
     if( targetpt.csystem == 1 )
        targetpt.subtract( _dragV );
     else
        targetpt.add( _dragV );

     if( userAnnotationInDomain( anchorpt, targetpt ) )
     {
        _uam.setTextAnchor( anchorpt );
        _uam.setTarget( targetpt );
     }
   }

   /**
    * Moves the target to the given screen point, clipped to the domain,
    * unless the point lies inside the text box.
    */
   private void moveTarget( Point npt )
   {
      // Dropping the target onto the text box is ignored, and the target keeps its last position.
      if( !insideTextBox( npt.x, npt.y ) )
      {
        CTransform ct = getTransform( (byte) 1, targetpt.csystem );
        tmpptMT.setPoint( npt.x, npt.y, 0.0, (byte) 1 );
        // targetpt receives the pointer position in its own system; the model gets the clamped
        // value.
        ct.transform( tmpptMT, targetpt  );
        clipToDomain( targetpt, tmpptMT, targetpt.csystem, false );
        _uam.setTarget( tmpptMT );
      }
   }
   
   /**
   * As the mouse is dragged around, we move the anchor, the
   * arrow line or the target point, or resize the text box,
   * depending on where the drag started. Positions are kept
   * in the domain.
   **/

   public void mouseDragged( MouseEvent e )
   {
      Point npt = e.getPoint();         // x,y in new point coordinates
      int nptX = (int) npt.getX();
      int nptY = (int) npt.getY();

      int npX = (int) npt.getX();
      int npY = (int) npt.getY();

      npt.setLocation( npX, npY );

      if( domain == null && npX != nptX && npY != nptY )
         return;

      // If not editable just return.
      if( !_uam.isEditable() )
         return;

      if( pMouse != null )
      {
         // Only left or right button drags are handled.
         boolean button1 = false;
         boolean button2 = false;
         int modifiers = e.getModifiers();
         int button1Mask = InputEvent.BUTTON1_MASK;
         int button2Mask = InputEvent.BUTTON3_MASK;

         //convert to button masks
         if( (modifiers & button1Mask) != 0) button1 = true;
         if( (modifiers & button2Mask) != 0) button2 = true;

         if( button1 || button2 )
         {
            // dragCode was fixed at press time, so the drag mode does not change when the pointer
            // leaves the handle.
            switch( dragCode )
            {
               case INSIDE_MOVE:
                  // We need to move this whole assembly. We
                  // drag it in the domain of the viewport.
                  moveAnchor( npt, pMouse );
                  repaint();
                  break;

               case INSIDE_TARGET:
                  // Drag the target point.
                  moveTarget( npt );
                  repaint();
                  break;

               case INSIDE_RESIZE:
               {
                  // resize the text area.
                  double rx2 = npt.getX() - initMouse.getX();
                  double ry2 = npt.getY() - initMouse.getY();

                  rx2 = rx2 + initTxtBoxDim.getWidth();
                  ry2 = ry2 + initTxtBoxDim.getHeight();

                  if( rx2 < minSize.width ) rx2 = minSize.width;
                  if( ry2 < minSize.height ) ry2 = minSize.height;

                  // Keep the lower right corner of the text box inside the domain.
                  Rectangle2D   bounds  = new Rectangle2D.Double();
                  getDomain( bounds, false );
                  double lrx2 = _textArea.getX() + rx2;
                  double lry2 = _textArea.getY() + ry2;
                  // The size is then shrunk or grown so the bottom-right corner stays within the
                  // domain. This runs after the minimum check, so it has the last word.
                  if( lrx2 > bounds.getMaxX() )
                     rx2 = rx2 - (lrx2 - bounds.getMaxX());
                  else if( lrx2 < bounds.getMinX() )
                     rx2 = rx2 + (bounds.getMinX() - lrx2);

                  if( lry2 > bounds.getMaxY() )
                     ry2 = ry2 - (lry2 - bounds.getMaxY());
                  else if( lry2 < bounds.getMinY() )
                     ry2 = ry2 + (bounds.getMinY() - lry2);

                  resizeTextArea( rx2, ry2 );

                  // The model keeps the new size, which setUserAnnotationModel and updateText use
                  // to size the box.
                  _uam.setWidth( rx2 );
                  _uam.setHeight( ry2 );

                  repaint();
               }
                  break;

               case INSIDE_LINE:
                  // We need to move this whole assembly. We
                  // drag it in the domain of the viewport.
                  moveArrowLine( npt, pMouse );
                  repaint();
                  break;
            }
         }
      }

      // Updated after the move, so each move uses the displacement since the previous drag event.
      pMouse = npt;
   }
   
   public void mouseMoved( MouseEvent e )
   {
   }

   public final String getText()
   {
      return( _uam.getText() );
   }
   
	public CPoint getTextAnchor()
	{
		return( _uam.getTextAnchor() );
	}
	
	public void setTextAnchor( CPoint ta )
	{
		_uam.setTextAnchor( ta );
	}
	
	public CPoint getTarget()
	{
		return( _uam.getTarget() );
	}
	
	public void setTarget( CPoint t )
	{
		_uam.setTarget( t );
	}

   /**
    * If set, then the user annotation is only moved within the domain.
    * A null resets.
    */
   public void setDomain( Rectangle2D dom )
   {
      // A clone is stored, so later changes to dom do not affect the domain. getDomain returns the
      // stored object itself.
      domain = null;
      if( dom != null )
         domain = (Rectangle2D) dom.clone();
   }
   public Rectangle2D getDomain()
   {
      return( domain );
   }

   /**
    * Calculates the difference vector between two viewport points.
    * Unless cSystem is the viewport system, both points are first
    * transformed to the coordinate system cSystem.
    */
   private void calcDragVector( Point q, Point p, byte cSystem )
   {
      // In the viewport system the two points are used as they are. Otherwise both are transformed
      // first, and the vector is the new point minus the previous point.
      if( cSystem == 1 )
      {
         _dragV.setPoint( q, p );
      }
      else
      {
         tmpPoint1.setPoint( p.x, p.y, 0.0, (byte) 1 );
         transform( tmpPoint1, _cp0, cSystem );
         tmpPoint1.setPoint( q.x, q.y, 0.0, (byte) 1 );
         transform( tmpPoint1, _cp1, cSystem );
         _cp1.subtract( _cp0 );
         _dragV.setPoint( _cp1 );
      }
   }

   public final Selectable[] getSelectable()
   {
      // The same one-element array is returned each time, refilled with the current model.
      sel[0] = _uam;
      return( sel );
   }
   
   public static void setHandleColor( Color c )
   {
      handleColor = c;
   }
   public static Color getHandleColor()
   {
      return( handleColor );
   }
   
   /**
    * Changes the shared minimum used by every instance.
    */
   public static void setTextMinimumSize( Dimension  d )
   {
      minSize.setSize( d );
   }
   public static Dimension getTextMinimumSize()
   {
      return( minSize );
   }
   
   /**
    * Any value other than CARET_POLICY_LASTPOS puts the caret at the end on reselection.
    */
   public static void setCaretPolicy( int policy )
   {
      caretPolicy = policy;
   }
   public static int getCaretPolicy()
   {
      return( caretPolicy );
   }
   
   static
   {
      String          prop;
      int[]           vals;
      
      // Properties are read once, at class load. Only "FALSE", in any case, turns highlighting
      // off, and it affects every instance.
      if( "FALSE".equalsIgnoreCase( XpPropertiesManager.getProperty( "jami.userannot.highlighting" ) ) )
         dohighlight = false;
         
      if( (prop = XpPropertiesManager.getProperty( "jami.userannot.target.dimensions" )) != null )
      {
         vals = XpPropertiesManager.parseIntList( prop, ", " );
         // At least two integers are required, width then height; otherwise the 10x10 default
         // stays.
         if( vals != null  &&  vals.length >= 2 )
         {
            TARGET_WIDTH = vals[0];
            TARGET_HEIGHT = vals[1];
         }
      }
    
      CIRCLE_SHAPE = new Ellipse2D.Double( 0, 0, TARGET_WIDTH, TARGET_HEIGHT );
      // The hit area for the move and resize handles is 2 pixels wider and taller than the drawn
      // handle.
      resizeRect = new Rectangle2D.Double( 0, 0, TARGET_WIDTH+2, TARGET_HEIGHT+2 );
   }
}
