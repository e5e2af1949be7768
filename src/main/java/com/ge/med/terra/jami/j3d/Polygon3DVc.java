/*
 * Turns mouse input over a 3D view into an editable polygon of RAS points, and paints that polygon
 * back over the view. doDraw starts drawing. In continuous mode each button-1 drag event adds a
 * point until release; in click mode each button-1 click adds one and a button-3 click ends
 * drawing. When not drawing, a press on a visible grid marker grabs that point and dragging moves
 * it. Mouse positions are unprojected with the engine's camera or depth capability, and painting
 * projects the points back. Every polygon change reaches the screen through stateChanged, which
 * repaints.
 */
package com.ge.med.terra.jami.j3d;

import com.ge.med.idc.T3DCapable;
import com.ge.med.idc.T3DDepthCapable;
import com.ge.med.jnu.geom.GeomUtils;
import com.ge.med.terra.jami.CPoint;
import com.ge.med.terra.jami.Polygon3D;
import com.ge.med.terra.jami.XpVisualComponent;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MouseInputListener;

/*

   Used for user defined polygons. This can be displayed in many different
   ways. This Visual Component understands Polygon3D.

*/

public class Polygon3DVc extends XpVisualComponent
			 implements MouseInputListener, ChangeListener
{

  private final Polygon3D myPolygon;
  private final T3DCapable myEngine;
  private final Properties myProperties;

  private static final int ACTION_NONE = 0;
  private static final int ACTION_DRAW = 1;
  private static final int ACTION_DRAG_GRID = 2;

  /**
   * Interaction state: NONE until doDraw or a press on a grid marker, DRAW while points are being
   * added, DRAG_GRID while a grabbed point follows the mouse; contains also reads it.
   */
  private int myAction = ACTION_NONE;

  public static final int DRAW_CONTINOUS = 0;
  public static final int DRAW_CLICK_GRIDS = 1;

  /**
   * Only read while myAction is ACTION_DRAW; a value other than the two constants matches neither
   * mode, so no points are added.
   */
  private int myDrawMode = DRAW_CONTINOUS;

  private boolean myCaretMarkerVisible = true;
  private boolean myCaretLineVisible = true;
  /**
   * Its getCaretPoint receives the mouse position and the polygon's current points, and its result
   * replaces the raw mouse position wherever a point is added, moved or tracked as the caret.
   */
  private CaretDriver myCaretDriver = new CaretDriver();
  /**
   * Drag and release events are tested against the button of the most recent press, not against
   * the event's own button.
   */
  private int myLastButtonPressed = 0;

  private CPoint myGrabbedGrid = null;
  /**
   * Screen end of the rubber band, set only by mouseMoved in click mode and cleared when drawing
   * ends; paintComponent draws the caret line and marker only while it is non-null.
   */
  private Point myCaretPoint = null;

  public Polygon3DVc(Polygon3D myPolygon, T3DCapable myEngine)
  {
    this( myPolygon, myEngine, null );
  }

  public Polygon3DVc(Polygon3D myPolygon, T3DCapable myEngine, Properties aProperties)
  {
    this.myPolygon = myPolygon;
    this.myEngine = myEngine;
    // A null Properties gets the defaults: open shape, red line, visible cyan 10 by 10 grid
    // markers.
    this.myProperties = (aProperties == null) ? new Properties() : aProperties;

    // Every polygon change, including those made here, comes back through stateChanged and so
    // triggers a repaint.
    myPolygon.addChangeListener( this );

    addMouseListener( this );
    addMouseMotionListener( this );
  }//endConstructor.


  public Polygon3D getPolygon3D()
  {
    return myPolygon;
  }
  
  public Properties getProperties()
  {
    return myProperties;
  }


  /** tells the component to expect a new polygon. */
  public void doDraw()
  {
    myAction = ACTION_DRAW;
  }


  /** selects a draw mode.
    * @param aDrawMode is DRAW_CONTINOUS or DRAW_CLICK_GRIDS.
    */
  public void setDrawMode(int aDrawMode)
  {
    myDrawMode = aDrawMode;
  }
  
    
  public void setCaretMarkerVisibility(boolean visible)
  {
    myCaretMarkerVisible = visible;
  }

  public void setCaretLineVisibility(boolean visible)
  {
    myCaretLineVisible = visible;
  }

  public void setCaretDriver(CaretDriver aCaretDriver)
  {
    myCaretDriver = aCaretDriver;
  }




  //==MouseListener
  public void mouseClicked(MouseEvent evt)
  {
    // Clicks add points only in click mode; in continuous mode points come from mouseDragged
    // instead.
    if ( myAction == ACTION_DRAW && myDrawMode == DRAW_CLICK_GRIDS )
    {
      switch( evt.getButton() )
      {
        case MouseEvent.BUTTON1:

          Point aPoint = myCaretDriver.getCaretPoint(evt.getPoint(), myPolygon.getPoints());
          int width = evt.getComponent().getWidth();
          int height = evt.getComponent().getHeight();

          CPoint aRASPoint = computeRASPoint(aPoint.x, aPoint.y, width, height);
          // A null result means the depth capability found no coordinate at that position, and
          // nothing is added.
          if ( aRASPoint != null )
          {
            myPolygon.addPoint( aRASPoint );
          }
        break;
        // Button 3 ends drawing and clears the caret so the rubber band disappears; the polygon
        // keeps all its points.
        case MouseEvent.BUTTON3: //EXIT DRAW MODE.
          myCaretPoint = null;
          myAction = ACTION_NONE;
	  repaint();
	break;
      }//endswtich;
    }//endif.
  }//endMethod;

  public void mousePressed(MouseEvent evt)
  {
    myLastButtonPressed = evt.getButton();

    // Grabbing starts only when idle, so a press during drawing never picks up an existing point.
    if ( myAction == ACTION_NONE )
    {
      myGrabbedGrid = grabGrid( evt.getX(), evt.getY() );

      if( myGrabbedGrid != null )
      {
        myAction = ACTION_DRAG_GRID;
      }//endnedif.
    }//endif.
  }//endMethod;

  public void mouseReleased(MouseEvent evt)
  {
    // A release after a button-1 press ends a continuous stroke, and after a grid drag it lets the
    // point go; in click mode drawing stays active until a button-3 click.
    if ( myLastButtonPressed == MouseEvent.BUTTON1 && myAction == ACTION_DRAW && myDrawMode == DRAW_CONTINOUS )
    {
      myAction = ACTION_NONE;
    }
    else
    if ( myAction == ACTION_DRAG_GRID )
    {
      myGrabbedGrid = null;
      myAction = ACTION_NONE;
    }
  }//ednmethod;


  public void mouseEntered(MouseEvent evt) {}
  public void mouseExited(MouseEvent evt) {}

  //==MouseMotionListener
  public void mouseDragged(MouseEvent evt)
  {
    // Each drag event appends one point, so the point spacing follows the rate of mouse motion
    // events.
    if ( myLastButtonPressed == MouseEvent.BUTTON1 && myAction == ACTION_DRAW && myDrawMode == DRAW_CONTINOUS )
    {
      Point aPoint = myCaretDriver.getCaretPoint(evt.getPoint(), myPolygon.getPoints());
      int width = evt.getComponent().getWidth();
      int height = evt.getComponent().getHeight();
      
      CPoint aRASPoint = computeRASPoint(aPoint.x, aPoint.y, width, height);
      if ( aRASPoint != null )
      {
        myPolygon.addPoint( aRASPoint );
      }
    }//endif.
    else
    if ( myAction == ACTION_DRAG_GRID )
    {
      Point aPoint = myCaretDriver.getCaretPoint(evt.getPoint(), myPolygon.getPoints());
      int width = evt.getComponent().getWidth();
      int height = evt.getComponent().getHeight();

      // The grabbed CPoint is changed in place inside the polygon, so the notify call below is
      // what makes listeners repaint.
      myGrabbedGrid.setPoint( computeRASPoint(aPoint.x, aPoint.y, width, height) );

      //--Change Listeners need to be notified. (will repaint);
      myPolygon.notifyChangeListeners();
    }//endif.
  }//endMethod;


  public void mouseMoved(MouseEvent evt)
  {
    // The caret is tracked only in click mode and only when a marker or line will actually be
    // drawn for it.
    if ( myAction==ACTION_DRAW &&
         myDrawMode==DRAW_CLICK_GRIDS &&
         (myCaretMarkerVisible == true || myCaretLineVisible == true) )
    {
      myCaretPoint = myCaretDriver.getCaretPoint(evt.getPoint(), myPolygon.getPoints());
      repaint();
    }//endif.
  }//endMethod;



  /**
   * Converts a screen position to an RAS CPoint. If the engine offers the depth capability, that
   * capability supplies the coordinate and may yield null. Otherwise the position is unprojected
   * at depth 0 from the engine's eye point, look point, up vector and view height over a viewport
   * of the given size.
   */
  private CPoint computeRASPoint(int x, int y, int gridWidth, int gridHeight)
  {
    //--CREATE A NEW GRID POINT.
    CPoint aRASPoint = null;
    T3DDepthCapable his_depth = (T3DDepthCapable)myEngine.getCapable("com.ge.med.idc.T3DDepthCapable");

    if ( his_depth != null)
    {
      double [] rasCoord = his_depth.getRASCoords( x, y, null );
      
      if (rasCoord != null)
      {
        aRASPoint = new CPoint( rasCoord[0], rasCoord[1], rasCoord[2], (byte)2);
      }//endif.
    }//endif.
    else
    {
      double [] lArray = GeomUtils.DisplayToRAS( new int[]{x, y, 0},
                                       myEngine.getEyePoint(null),
                                       myEngine.getLookPoint(null),
                                       myEngine.getUp(null),
                                       myEngine.getViewHeight(),
                                       gridWidth,
                                       gridHeight, null);

      aRASPoint = new CPoint(lArray, (byte)2);
    }//end else.


    return aRASPoint;
  }//endMethod.




  //==CHANGELISTENER
  public void stateChanged(ChangeEvent evt)
  {
    repaint();
  }






  //Override Contains to ensure that the event is
  //not consumed by this VC.
  public boolean contains(int x, int y)
  {
    boolean contains = false;

    // While drawing, every position is claimed, so all mouse events reach this component;
    // otherwise only positions over a grid marker are claimed, and none are when grids are hidden.
    if( myAction == ACTION_DRAW )
    {
      contains = true;
    }
    else
    {
      contains = grabGrid(x, y) != null;
    }//endelse.

    return contains;
  }//endMethod.




  protected void paintComponent(Graphics g)
  {
    super.paintComponent(g);

    //-build points.
    int X [] = new int[ myPolygon.length() ];
    int Y [] = new int[ myPolygon.length() ];

    g.setColor( myProperties.myGridColor );

    // The projected coordinates are kept in X and Y, so the outline and caret drawing below reuse
    // them without projecting again.
    for(int i = 0; i < myPolygon.length(); i++)
    {
      Point aScreenPoint = computeScreenPoint( myPolygon.getPointAt( i ) );

      X[i] = aScreenPoint.x;
      Y[i] = aScreenPoint.y;

      //-Draw the grid.
      if(myProperties.myGridVisible == true)
      {
        // The marker is a rectangle the size of the grid shape's bounds, centred on the point.
        // With the default 10 by 10 shape, a point at (50, 50) gets a box from (45, 45) to (55,
        // 55); only the bounds are used, not the shape itself.
        g.drawRect(
              aScreenPoint.x - myProperties.myGridShape.getBounds().width/2,
              aScreenPoint.y - myProperties.myGridShape.getBounds().height/2,
              myProperties.myGridShape.getBounds().width,
              myProperties.myGridShape.getBounds().height
              );
      }//endif.
    }//end FOR.


    switch(myProperties.myShape)
    {
      case Properties.SHAPE_OPEN :

          g.setColor( myProperties.myLineColor );
          g.drawPolyline( X, Y, myPolygon.length());

          //--Rubber band monitor. (caret line, caret point)
          if ( myCaretPoint != null )
          {
            g.setColor(Color.WHITE);
            
            // The rubber band runs from the last point to the caret, previewing the next segment.
            if ( myCaretLineVisible == true&&  myPolygon.length() > 0 )
            {
              g.drawLine( X[myPolygon.length()-1], Y[myPolygon.length()-1],
                          myCaretPoint.x, myCaretPoint.y );
            }

            if ( myCaretMarkerVisible == true )
            { 
              // The marker is a cross ten pixels wide and ten high, centred on the caret.
              g.drawLine( myCaretPoint.x-5, myCaretPoint.y, myCaretPoint.x+5, myCaretPoint.y  );
              g.drawLine( myCaretPoint.x, myCaretPoint.y-5, myCaretPoint.x, myCaretPoint.y+5  );
            }
          }//endIF.
        break;
        
      case Properties.SHAPE_CLOSED_FILLED:
          // Fewer than three points enclose no area, so filling is skipped, but the outline below
          // is still drawn.
          if ( myPolygon.length() >= 3)
          {
            Graphics2D g2 = (Graphics2D)g;
            g2.setPaint( myProperties.myPaint );
            g.fillPolygon(X, Y, myPolygon.length() );
          }
          
      // There is no break above, so a filled shape also gets this case's outline and caret
      // drawing.
      case Properties.SHAPE_CLOSED_OUTLINED:
      
          g.setColor( myProperties.myLineColor );
          g.drawPolygon(X, Y, myPolygon.length());

          //--Rubber band monitor. (caret line, caret point)
          if ( myCaretPoint != null )
          {
            g.setColor(Color.WHITE);
            
            if ( myCaretLineVisible == true&&  myPolygon.length() > 0 )
            {
              // For a closed shape the caret joins both the first and the last point, previewing
              // the closing segment; with a single point only the line to it is drawn.
              g.drawLine( X[0], Y[0], myCaretPoint.x, myCaretPoint.y );
              
              if ( myPolygon.length() > 1 )
              {
                g.drawLine( X[myPolygon.length()-1], Y[myPolygon.length()-1],
                            myCaretPoint.x, myCaretPoint.y );
              }
            }

            if ( myCaretMarkerVisible == true )
            { 
              g.drawLine( myCaretPoint.x-5, myCaretPoint.y, myCaretPoint.x+5, myCaretPoint.y  );
              g.drawLine( myCaretPoint.x, myCaretPoint.y-5, myCaretPoint.x, myCaretPoint.y+5  );
            }
          }//endIF.
          
        break;
        
    }//endswitch.

  }//endMethod.




  private CPoint grabGrid(int x, int y)
  {
    CPoint found = null;

    // Hidden grids cannot be grabbed, so with grids off no point can be dragged, and contains
    // claims positions only while drawing.
    if (myProperties.myGridVisible == true)
    {
      for(int i = 0; i < myPolygon.length(); i++)
      {
        CPoint aGrid = myPolygon.getPointAt(i);

        Point aPoint = computeScreenPoint( aGrid );

        int gridWidth = myProperties.myGridShape.getBounds().width;
        int gridHeight = myProperties.myGridShape.getBounds().height;

        if ( x >= aPoint.x -gridWidth/2 && x <= aPoint.x+gridWidth/2
             &&
             y >= aPoint.y -gridHeight/2 && y <= aPoint.y+gridHeight/2 )
        {
          // The loop does not stop at a match, so where markers overlap, the point later in the
          // polygon wins.
          found = aGrid;
        }//endif.
      }//end FOR.
    }//endif.

    return found;
  }//endMethod;



  /* maps an RAS point to the display using the engine. */
  Point computeScreenPoint(CPoint aPoint)
  {
    // Projection uses the engine's own size rather than this component's, so the engine must be a
    // JComponent or this cast fails.
    int gridWidth = ((JComponent)myEngine).getWidth();
    int gridHeight = ((JComponent)myEngine).getHeight();

    double [] lArray = GeomUtils.RAStoDisplay( aPoint.generateArray(),
                                  myEngine.getEyePoint(null),
                                  myEngine.getLookPoint(null),
                                  myEngine.getUp(null),
                                  myEngine.getViewHeight(),
                                  gridWidth,
                                  gridHeight, null );

    // Display coordinates are truncated toward zero, not rounded.
    Point aPoint2D = new Point( (int)lArray[0], (int)lArray[1] );
    return aPoint2D;
  }//endMethod.




/**
 * Style settings for one polygon component. The outer class reads these private fields directly
 * while painting and hit-testing, so a change shows on the next repaint.
 */
public static class Properties
{
  /** a line through the grids. */
  public static final int SHAPE_OPEN = 0;
  /** a loop with a closed segment, not filled. */
  public static final int SHAPE_CLOSED_OUTLINED = 1;
  /** a loop with a closed segmeng filled with paint */
  public static final int SHAPE_CLOSED_FILLED = 2;

  /**
   * A value other than the three SHAPE constants matches no case in paintComponent, so only the
   * grid markers are drawn.
   */
  private int myShape = SHAPE_OPEN;
  private Color myLineColor = Color.RED;

  private boolean myGridVisible = true;
  private Color myGridColor = Color.CYAN;
  private Shape myGridShape = new Rectangle(10,10);

  private Paint myPaint = Color.RED.darker();


  public void setShape(int aShape)
  {
    myShape = aShape;
  }

  public void setLineColor(Color aColor)
  {
    myLineColor = aColor;
  }

  public void setGridVisibility(boolean aVisibility)
  {
    myGridVisible = aVisibility;
  }

  public void setGridColor(Color aColor)
  {
    myGridColor = aColor;
  }

  public void setGridShape(Shape aShape)
  {
    myGridShape = aShape;
  }

  public void setPaint(Paint aPaint)
  {
    myPaint = aPaint;
  }

}//endclass.




}//endclass.
