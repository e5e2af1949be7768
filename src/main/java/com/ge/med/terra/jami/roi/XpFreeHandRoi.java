package com.ge.med.terra.jami.roi;

import com.ge.med.idc.ComponentCreator;
import com.ge.med.terra.jami.CPoint;
import com.ge.med.terra.jami.GSPSGraphic;
import com.ge.med.terra.jami.RoiActor;
import com.ge.med.terra.jami.XpGeomUtils;
import com.ge.med.terra.jami.XpHandle;
import com.ge.med.terra.jami.XpImage;
import com.ge.med.terra.jami.XpRoiComponentCreator;
import com.ge.med.terra.jami.XpVisualComponent;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Free-hand ROI. Points are kept in mdList in model coordinates without the translation; tx/ty are
 * added only when drawing, placing the handle, testing bounds or exporting, so dragging the ROI never
 * rewrites its points.
 */
public class XpFreeHandRoi extends XpStatisticsRoi implements Serializable
{
  private static final boolean debug=false;
  private static final int SUBSAMPLE=20;

  private transient XpHandle drawHandle=null; // handle for populating new ROI
  private transient Rectangle2D rect=null; // bounding box of ROI anchors in model space
  private transient Rectangle2D drect=null;// bounding box display/draw space
  private double tx=0.0; // translation x
  private double ty=0.0; // translation y

  private transient GeneralPath debugContains=null;
  private transient GeneralPath drawShape=null;
  private transient GeneralPath modelShape=null;
  private transient Point2D tmpPoint1 = new Point2D.Double(); // temp pt
  private transient List mdList = new ArrayList(512);
  private transient List containsList = new ArrayList(512);
  private int containsListLen=0;

  private transient Point2D lastDrawPt=new Point2D.Double();
  private transient Point2D lastPt=new Point2D.Double();
  private transient Point2D startMouse =new Point2D.Double();
  private transient Point2D startTx =new Point2D.Double();

  public XpFreeHandRoi(double x, double y)
  {
    super(new GeneralPath());
    this.drawShape=new GeneralPath();
    this.modelShape=(GeneralPath) getModelShape();

    // The initial 5x5 box at the press point is the seed that addPoint grows.
    this.rect=new Rectangle2D.Double(x,y,5.0,5.0);
    this.drect=(Rectangle2D) rect.clone();
    lastPt.setLocation(x,y);
    // This handle is element 0, the one that render and the creator's drag fetch with get(0).
    this.drawHandle=new XpHandle(this,0,16);
    this.drawHandle.setFilled(false);
    this.drawHandle.setLocation(lastPt);
    add(this.drawHandle);
    this.setHandlePolicy(0);
  }

  public Object clone()
  {
    // The clone starts from an empty ROI at (0,0); copyObject then overwrites its state and
    // appends to its empty mdList.
    XpFreeHandRoi roi=new XpFreeHandRoi(0,0);
    this.copyObject(roi);
    return roi;
  }

  /**
   * Add a point to the path.
   * The point is in image coordinates.
   */
  public boolean addPoint(double ix, double iy)
  {
    XpImage image=this.getImage();
    GeneralPath modelShape=(GeneralPath) getModelShape();
    if (image==null || modelShape==null) return false;

    // get the size of the image
    int w=image.getSlice().width;
    int h=image.getSlice().height;
    // adjust w and h according to domain
    double rbx=0.0;
    double rby=0.0;
    double rex=w;
    double rey=h;
    Rectangle2D domain=this.getDomain();
    if (domain != null)
    {
      rbx=domain.getX();
      rby=domain.getY();
      rex=rbx+domain.getWidth();
      rey=rby+domain.getHeight();
    }

    // points outside the image are ignored; the first point starts the path
    int type=0;
    // The domain is half-open: x equal to rex is outside. Points outside are ignored but the
    // method still returns true. It returns false only when there is no image or model shape.
    if (ix >= rbx && iy >= rby && ix < rex && iy < rey)
    {
      // The first stored point starts the path (type 0). Every later one is a lineTo (type 1).
      if (this.mdList.size() > 0)
      {
        modelShape.lineTo((float) ix, (float) iy);
        type=1;
      }
      else
      {
        modelShape.moveTo((float) ix, (float) iy);
      }
      this.addPoint(ix,iy,(byte) type);
    }

    return true;
  }

  protected void copyObject(Object o)
  {
    XpFreeHandRoi roi=(XpFreeHandRoi) o;
    super.copyObject(roi); // must call me
    roi.rect=(Rectangle2D) this.rect.clone();
    roi.drect=(Rectangle2D) this.drect.clone();
    roi.tx=this.tx;
    roi.ty=this.ty;

    roi.drawShape=(GeneralPath) this.drawShape.clone();
    int pno=0;
    float coords[]=new float[2];
    roi.modelShape.reset();
    PathIterator pi=this.modelShape.getPathIterator(null,1.0);
    while (!pi.isDone())
    {
      pi.currentSegment(coords);
      float x=coords[0];
      float y=coords[1];
      switch(pi.getWindingRule())
      {
      case PathIterator.WIND_EVEN_ODD:
        roi.modelShape.moveTo(x,y);
        break;
      case PathIterator.WIND_NON_ZERO:
        if (pno > 0) roi.modelShape.lineTo(x,y);
        else roi.modelShape.moveTo(x,y);
        break;
      default:
        // do nothing
        break;
      }
      ++pno;
      pi.next();
    }

    roi.drawHandle.setLocation(this.drawHandle.getX(),this.drawHandle.getY());
    roi.drawHandle.setFilled(this.drawHandle.isFilled());
    roi.lastDrawPt.setLocation(this.lastDrawPt);
    roi.lastPt.setLocation(this.lastPt);
    // copy the contents of the mdList
    for (int ipx=0; ipx < this.mdList.size(); ++ipx)
    {
      DrawDescriptor o1=(DrawDescriptor) this.mdList.get(ipx);
      DrawDescriptor o2=new DrawDescriptor();
      o2.type=o1.type;
      o2.x=o1.x;
      o2.y=o1.y;
      roi.mdList.add(o2);
    }
  }

  /**
   * Determine if the given XpVisualComponent contains a mouse click on this roi.
   * @param component the given component
   * @param x x screen coordinate
   * @param y y screen coordinate
   * @return true if the click is on the roi label (when label dragging is allowed) or on the drawn path
   */
  public boolean containsROI(XpVisualComponent component, int x, int y)
  {
    // first check to see if they clicked on the roi label and allow roi label dragging, need to do that first!
    if (this.isDragByRoiLabel())
    {
      Rectangle2D roiLabelBounds=this.getRoiLabelBounds();
      if (roiLabelBounds !=null && roiLabelBounds.contains(x,y))
      {
        return true;
      }
    }

    // check if they clicked on the actual Roi box
    if (this.drect.contains(x,y))
    {
      return containedDrawShape(x,y);
    }

    return false;
  }

  public final Shape getDrawShape()
  {
    // Rebuilding here also refreshes containsList, which containedDrawShape reads.
    this.updateDrawShape();
    return drawShape;
  }

  /**
   * Render the Roi.  You can override this function to render the Roi.
   */
  public void render(XpVisualComponent component, Graphics2D biGraphics)
  {
    // do this to cause most of the decoration to be painted (like RoiLabel and such)
    super.render(component,biGraphics);
    // draw our roi num
    this.drawRoiId(component,biGraphics,this.get(0));
  }


  /**
   * Handlers for draw handles.
   * An anchor can be moved.
   * @param e MouseEvent
   * @param ip corresponding image point
   * @param o XpHandle
   */
  public void anchorDragged(MouseEvent e, CPoint ip, Object o)
  {
    XpHandle ah=(XpHandle) o;
    // convert the current mouse loc to image loc
    this.getImagePoint(e.getX(),e.getY(),tmpPoint1); // fills tmpPoint1
    // remove the translation
    double notx=tmpPoint1.getX()-this.tx;
    double noty=tmpPoint1.getY()-this.ty;
    // the model shape
    GeneralPath ndbg=(GeneralPath) this.getModelShape();
    if (ah==this.drawHandle)
    {// we are populating an ROI
      // get the size of the image
      XpImage image=this.getImage();
      int w=image.getSlice().width;
      int h=image.getSlice().height;
      // adjust w and h according to domain
      double rbx=0.0;
      double rby=0.0;
      double rex=w;
      double rey=h;
      Rectangle2D domain=this.getDomain();
      if (domain != null)
      {
        rbx=domain.getX();
        rby=domain.getY();
        rex=rbx+domain.getWidth();
        rey=rby+domain.getHeight();
      }
      // adjust points to be max of image dimensions
      if (notx < rbx) notx=rbx;
      if (noty < rby) noty=rby;
      if (notx >= rex) notx=rex-1;
      if (noty >= rey) noty=rey-1;
      // A dragged point is a lineTo, or a moveTo when the press did not start the path.
      byte type=(byte) (this.mdList.size() > 0 ? 1 : 0);
      if (type == 1) ndbg.lineTo((float) notx,(float) noty);
      else ndbg.moveTo((float) notx,(float) noty);
      this.addPoint(notx,noty,type);
      // make sure everything is synchronized
      this.syncModel();
    }
    super.anchorDragged(e,ip,o);
  }

  /**
   * Handlers for draw handles.
   * An anchor can be moved.
   * @param e MouseEvent
   * @param o XpHandle
   */
  public void anchorPressed(MouseEvent e, Object o)
  {
    XpHandle ah=(XpHandle) o;
    // convert the current mouse loc to image loc
    this.getImagePoint(e.getX(),e.getY(),tmpPoint1); // fills tmpPoint1
    // remove the translation
    double notx=tmpPoint1.getX()-this.tx;
    double noty=tmpPoint1.getY()-this.ty;
    // Stored without translation, while roiPressed stores the raw image point.
    this.startMouse.setLocation(notx,noty);

    if (ah==this.drawHandle)
    {// we are populating an ROI
      this.addPoint(notx,noty);
    }
    super.anchorPressed(e,o);
  }

  /**
   * Drags the ROI: while button 1 is held the ROI is translated,
   * as long as it stays inside the image.
   * @param e MouseEvent
   */
  public void roiDragged(MouseEvent e)
  {
    XpVisualComponent vc=(XpVisualComponent) e.getSource();
    if (!this.isSelected()) return;

    int mods=e.getModifiers();
    boolean isButton1 = (0 != (mods & InputEvent.BUTTON1_MASK));
    boolean isShift = (0 != (mods & InputEvent.SHIFT_MASK));

    // this does the translating
    this.getImagePoint(e.getX(),e.getY(),tmpPoint1); // fills tmpPoint
    double ix=tmpPoint1.getX();
    double iy=tmpPoint1.getY();
    // Offset from the press point in roiPressed. Example: press at (100,100), startTx (0,0), mouse
    // now at (110,95), giving tx=10, ty=-5.
    double dx=ix-this.startMouse.getX();
    double dy=iy-this.startMouse.getY();
    if (isButton1) // transform
    {
      // get new x and y
      double ntx=this.startTx.getX()+dx;
      double nty=this.startTx.getY()+dy;
      // A move that would push the bounding box out of the image or domain is dropped, so the ROI
      // stays at its last accepted position.
      if(this.bbInside(ntx,nty))
      {
        this.tx=ntx;
        this.ty=nty;
        // update the anchor locs
        this.drawHandle.setLocation(this.lastPt.getX()+this.tx,this.lastPt.getY()+this.ty);
        // update the draw rect
        this.updateDrawRect();
        vc.repaint();
      }
    }

    // notify RoiWatchers
    this.notifyDragged();
  }

  /**
   * Records the start of a drag inside the ROI.
   * @param e MouseEvent
   */
  public void roiPressed(MouseEvent e)
  {
    super.roiPressed(e);

    int mods=e.getModifiers();
    boolean isButton1 = (0 != (mods & InputEvent.BUTTON1_MASK));
    boolean isShift = (0 != (mods & InputEvent.SHIFT_MASK));

    // this gets the start loc
    this.getImagePoint(e.getX(),e.getY(),tmpPoint1);  // fills tmpPoint1
    double ix=tmpPoint1.getX();
    double iy=tmpPoint1.getY();
    this.startTx.setLocation(this.tx,this.ty);
    this.startMouse.setLocation(ix,iy);

    this.notifyPressed(); // This updates any RoiWatchers
  }

  /**
   * Internal method to add a point to the mdlist.
   * Assumes the point is in model coords and appends it to
   * our mdList, then grows the bounding box to include it.
   */
  private void addPoint(double mix, double miy, byte type)
  {
    DrawDescriptor dd=new DrawDescriptor();
    this.mdList.add(dd);
    dd.type=type;
    dd.x=mix;
    dd.y=miy;

    // update the offset
    this.lastPt.setLocation(mix,miy);
    // place the draw point
    this.drawHandle.setLocation(this.lastPt.getX()+this.tx,this.lastPt.getY()+this.ty);

    // calc the rect
    double minx=this.rect.getX();
    double miny=this.rect.getY();
    double maxx=minx+this.rect.getWidth();
    double maxy=miny+this.rect.getHeight();
    if (mix < minx) minx=mix;
    if (mix > maxx) maxx=mix;
    if (miy < miny) miny=miy;
    if (miy > maxy) maxy=miy;
    double w=Math.abs(minx-maxx);
    double h=Math.abs(miny-maxy);
    this.rect.setFrame(minx,miny,w,h);

    // update the draw rect
    this.updateDrawRect();
  }

  public static ComponentCreator getComponentCreator(int sliceLevel)
  {
    if (sliceLevel==0) return new FreeHandCreator();
    else return null;
  }

  /**
   * Internal support method to see if the bounding box, translated by (dx,dy), would fit inside this image.
   */
  private boolean bbInside(double dx, double dy)
  {
    double x=this.rect.getX()+dx;
    double y=this.rect.getY()+dy;
    double rex=x+this.rect.getWidth();
    double rey=y+this.rect.getHeight();

    // get the size of the image
    XpImage image=this.getImage();
    int w=image.getSlice().width;
    int h=image.getSlice().height;
    double rbx=0.0;
    double rby=0.0;
    double rmx=w;
    double rmy=h;
    // adjust w and h according to domain
    Rectangle2D domain=this.getDomain();
    if (domain != null)
    {
      rbx=domain.getX();
      rby=domain.getY();
      rmx=rbx+domain.getWidth();
      rmy=rby+domain.getHeight();
    }

    // Both corners must lie inside the half-open domain. Example: width 256, rect x=10 w=50,
    // dx=200 gives a right edge of 260 >= 256, so false.
    if (x >= rbx && y >= rby && x < rmx && y < rmy && rex >= rbx && rey >= rby && rex < rmx && rey < rmy) return true;

    return false;
  }

  /**
   * Internal update method to re-set the drect from rect.
   * Assumes the tx and ty have been adjusted properly.
   */
  private void updateDrawRect()
  {
    double notx=this.rect.getX()+this.tx;
    double noty=this.rect.getY()+this.ty;
    double notw=this.rect.getWidth();
    double noth=this.rect.getHeight();

    // get a better drect
    double rex=notx+notw;
    double rey=noty+noth;
    this.getDisplayPoint(notx,noty,tmpPoint1); // fills tmpPoint1
    double rbx=tmpPoint1.getX();
    double rby=tmpPoint1.getY();
    this.getDisplayPoint(rex,rey,tmpPoint1); // fills tmpPoint1
    rex=tmpPoint1.getX();
    rey=tmpPoint1.getY();

    // reassign
    double x=rbx < rex ? rbx : rex;
    double y=rby < rey ? rby : rey;
    double w=Math.abs(rbx-rex);
    double h=Math.abs(rby-rey);
    this.drect.setFrame(x,y,w,h);
  }

  /**
   * Internal support method to see if the mouse click hits the draw shape.
   */
  private boolean containedDrawShape(int x, int y)
  {

    // At least two points are needed to form a segment. containsListLen, not the list size, marks
    // the valid entries, because the list is reused and may hold stale points past that count.
    if (this.containsListLen>1)
    {
      Point2D ldp=(Point2D) this.containsList.get(0);
      for (int ix=1; ix < this.containsListLen; ++ix)
      { // because we are down-sampling our pixels, we need additional
        // room/buffer for containment checking
        Point2D dp=(Point2D) this.containsList.get(ix);
        // The 4-pixel tolerance widens each segment, because the points between the kept ones are
        // not tested.
        if (XpGeomUtils.containsCoord(x,y,ldp,dp,4)) return true;
        ldp=dp;
      }
    }
    return false;
  }

  /**
   * Writes the point at index ix and reuses an existing Point2D when there is one. If ix is past
   * the end, the list grows with new points up to ix and only the last of them is set.
   */
  private void addToContainmentList(float x, float y, int ix)
  {
    Point2D p=null;
    int size=this.containsList.size();
    if (ix < size)
    {
      p=(Point2D) this.containsList.get(ix);
    }
    else
    {
      int n=(ix-size)+1;
      for (int i1=0; i1 < n; ++i1)
      {
        p=new Point2D.Double();
        this.containsList.add(p);
      }
    }
    if (p != null) p.setLocation(x,y);
  }

  // --------- Support Methods -------------------------------------------------

  /**
   * Internal method to update the DRAW SHAPE in display coords.
   * Also rebuilds the down-sampled containment list.
   */
  private void updateDrawShape()
  {
    int lenMdList=this.mdList.size();

    this.getModelShape();
    // update the draw shape
    this.drawShape.reset();
    // The far-off start value means a lineTo with no earlier moveTo would always be kept.
    float lastX=-999999f;
    float lastY=-999999f;
    // Resetting the count makes the containment list match the shape rebuilt below.
    this.containsListLen=0;

    // With no points, only lastDrawPt is updated, to the handle's display location. The draw shape
    // and containment list stay empty.
    if (lenMdList == 0)
    {
      this.getDisplayPoint(this.drawHandle.getX(),this.drawHandle.getY(),tmpPoint1); // fills pt
      float x=(float) tmpPoint1.getX();
      float y=(float) tmpPoint1.getY();
      this.lastDrawPt.setLocation(x,y);
      return;
    }

    for (int ix=0; ix < lenMdList; ++ix)
    { // walk the whole list everytime, don't want to maintain a separate list
      DrawDescriptor dd=(DrawDescriptor) this.mdList.get(ix);
      this.getDisplayPoint(dd.x+this.tx,dd.y+this.ty,tmpPoint1);
      float x=(float) tmpPoint1.getX();
      float y=(float) tmpPoint1.getY();
      this.lastDrawPt.setLocation(x,y);
      if (dd.type == 0)
      {
        this.drawShape.moveTo(x,y); // float fp
        this.addToContainmentList(x,y,this.containsListLen++);
        lastX=x; lastY=y;
      }
      else
      {
        this.drawShape.lineTo(x,y);
        int dist=(int) (Math.abs(lastX - x) + Math.abs(lastY - y));
        // Subsampling rule: the first SUBSAMPLE/2 = 10 points are always kept. After that a point
        // is kept only if its Manhattan distance in display pixels from the last kept point
        // exceeds SUBSAMPLE. Example: last kept (100,100), new (112,110) gives 12+10 = 22 > 20, so
        // it is kept.
        if (dist > SUBSAMPLE || this.containsListLen < (SUBSAMPLE/2) )
        {
          this.addToContainmentList(x,y,this.containsListLen++);
          lastX=x; lastY=y;
        }
      }
    }

  }

  public final GSPSGraphic gspsDescription()
  {
    int n=this.mdList.size();
    Point2D[] imgArray=new Point2D[n];
    for (int ix=0; ix < n; ++ix)
    {
      DrawDescriptor dd=(DrawDescriptor) this.mdList.get(ix);
      // Points are exported with tx/ty added, at the displayed location.
      imgArray[ix]=new Point2D.Double(dd.x+this.tx,dd.y+this.ty);
    }
    return new XpRoiHandleContainer.GraphicDescriptor("POLYLINE",imgArray);
  }

  private void writeObject(ObjectOutputStream s) throws IOException
  {
    // tx, ty and containsListLen go through default serialization. mdList is transient, so the
    // path points are not written.
    s.defaultWriteObject();
    try
    {
      // The order must match readObject: x, y, width, height.
      s.writeDouble(this.rect.getX());
      s.writeDouble(this.rect.getY());
      s.writeDouble(this.rect.getWidth());
      s.writeDouble(this.rect.getHeight());
    }
    catch (IOException e)
    {
      throw e;
    }
  }

  private void readObject(ObjectInputStream s) throws IOException
  {
    try
    {
      s.defaultReadObject();
      // Rebuilds all transient state. The path comes back empty, and the handle is placed at the
      // rect origin.
      this.rect=new Rectangle2D.Double(s.readDouble(),s.readDouble(),s.readDouble(),s.readDouble());
      this.drect=(Rectangle2D) this.rect.clone();
      this.tmpPoint1 = new Point2D.Double(); // temp pt
      this.lastDrawPt=new Point2D.Double();
      this.lastPt=new Point2D.Double();
      this.startMouse =new Point2D.Double();
      this.startTx =new Point2D.Double();
      this.mdList = new ArrayList(512);
      this.containsList = new ArrayList(512);

      // A fresh shape model is installed so that modelShape refers to a new, empty path.
      this.setRoiShapeModel(new RoiShapeModel(new GeneralPath()));
      this.drawShape=new GeneralPath();
      this.modelShape=(GeneralPath) getModelShape();

      this.lastPt.setLocation(this.rect.getX(),this.rect.getY());
      this.drawHandle=new XpHandle(this,0,16);
      this.drawHandle.setFilled(false);
      this.drawHandle.setLocation(this.lastPt);
      add(this.drawHandle);
      this.setHandlePolicy(0);
    }
    catch (ClassNotFoundException e)
    {
      throw new IOException(e.toString(), e);
    }
    catch (IOException e)
    {
      throw e;
    }
  } 

  // --------- End Support Methods --------------------------------------------

  // --------- Itsy Class Internal to Free Hand ROI ---------------------------

  private class DrawDescriptor
  {
    /**
     * 0 is a moveTo, 1 is a lineTo.
     */
    public byte type; // moveto or lineto
    public double x;
    public double y;
  }

  // --------- Component Creator ----------------------------------------------
      
  private static class FreeHandCreator extends XpRoiComponentCreator
  {
    private XpFreeHandRoi tr=null;
    private CPoint dispPt=new CPoint((byte) 1); // reusable
    private CPoint imgPt=new CPoint((byte) 0); // reusable

    public RoiActor getRoiActor(double x, double y)
    {
      this.tr=new XpFreeHandRoi(x,y);
      return this.tr;
    }

    public void mousePressed(MouseEvent e)
    {
      XpVisualComponent vc=(XpVisualComponent) e.getSource();
      int modifiers=e.getModifiers() & InputEvent.BUTTON1_MASK;
      int sx=e.getX();
      int sy=e.getY();
      if (modifiers != 0)
      {
        // tr is never cleared here, so later presses add points to the same ROI.
        if (this.tr == null)
        {
          this.dropRoi(e);
        }
        if (this.tr != null)
        {
          this.dispPt.set(sx,sy,0.0);
          // Maps the display point to image coordinates, as the public addPoint expects.
          vc.getTransform((byte) 1,(byte) 0).transform(this.dispPt,this.imgPt);
          tr.addPoint(this.imgPt.x,this.imgPt.y);
          tr.setSelected(true);
        }
        vc.repaint();
      }
    }

    public void mouseDragged(MouseEvent e)
    {
      XpVisualComponent vc=(XpVisualComponent) e.getSource();
      int mods=e.getModifiers();
      int modifiers=(mods & InputEvent.BUTTON1_MASK);
      int alt = (mods & InputEvent.ALT_MASK);
      int sx=e.getX();
      int sy=e.getY();
      if (modifiers != 0)
      {
        if (this.tr != null)
        {
          CPoint ip=this.getImgPt(vc,sx,sy);
          // Passing handle 0, the draw handle, makes each drag append a clamped point.
          this.tr.anchorDragged(e,ip,this.tr.get(0));
          this.tr.syncModel();
          vc.repaint();
        }
      }
    }

  }
}
