/*
 * Shows a volume in a Swing panel by stacking one T3DComponent and forwarding most camera, volume
 * and render-style calls to it. The constructor selects VOLUME rendering, installs another ray
 * tracer through the component's VrCapable, and wires a DefaultT3DMouseController for click,
 * motion and wheel input. setViewRegion limits rendering to a voxel mask, and setView re-aims the
 * camera at a box of voxels. main builds two viewports side by side from one loaded series, the
 * second limited to the second half of the mask and slices.
 */
package com.ge.med.terra.jami.j3d;

import com.ge.med.idc.Capable;
import com.ge.med.idc.T3DCapable;
import com.ge.med.idc.T3DRenderStyleCapable;
import com.ge.med.idc.XjVolumeInfo;
import com.ge.med.idc.XjVolumeModel;
import com.ge.med.jnu.JnVector3d;
import com.ge.med.terra.jami.CPoint;
import com.ge.med.terra.jami.CTransform;
import com.ge.med.terra.jami.XpStackLayout;
import com.ge.med.terra.jami.capable.VrCapable;
import com.ge.med.terra.jami.j3d.vr.vr;
import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.tap.dm.DMSession;
import com.ge.med.terra.tap.dm.DMVolume;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.JPanel;

public class Icon3DViewport extends javax.swing.JPanel implements T3DCapable,T3DRenderStyleCapable
{

	/**
	 * Assigned only in the constructor, so the forwarding methods below rely on it being set.
	 */
	private T3DComponent ic;

	public Icon3DViewport()
	{
	   ic=new T3DComponent();
	   this.setLayout(new XpStackLayout());
       this.setRenderStyle("VOLUME");
	   this.add(ic);
	   ic.setIre( false );
	   
       VrCapable vrCapable=(VrCapable)ic.getCapable(VrCapable.class.getCanonicalName());
       vrCapable.setRayTracer(new vr.RaySplitColorLut_i());

	   // One controller instance serves as the click, motion and wheel listener, and it is told
	   // which component to act on.
	   DefaultT3DMouseController mc=new DefaultT3DMouseController();
	   ic.addMouseListener(mc);
	   ic.addMouseMotionListener(mc);
	   ic.addMouseWheelListener(mc);
	   mc.setTarget(ic);

	}

    
    /**
     * The component receives a clone rather than the passed model, so each viewport in main holds
     * its own model object.
     */
    public void loadVolumeModelClone(J3DVolumeModel volume)
    {
        J3DVolumeModel iconVol=(J3DVolumeModel)volume.clone();
       ic.setVolumeModel(iconVol);
    }

	public T3DComponent getT3DComponent()
	{
		return ic;
	}
    /**
     * Earlier segmentation is cleared first, so successive masks replace each other rather than
     * pile up. Nothing happens if the component offers no VrCapable.
     */
    public void setViewRegion(byte[] bingrid)
    {
        VrCapable vrCapable=(VrCapable)ic.getCapable(VrCapable.class.getCanonicalName());
        if(vrCapable!=null)
        {
            vrCapable.clearSegmentation();
            vrCapable.applySegmentation(bingrid);
        }
    }
    
    /**
     * vo is a voxel origin and vd a voxel extent, and nothing happens without a loaded model. The
     * eye moves to the box center while keeping its previous offset from the look point; the look
     * point and up vector are reused as they were.
     */
    public void setView(int[] vo,int[] vd)
    {
    	J3DVolumeModel m=(J3DVolumeModel) ic.getVolumeModel();
    	if(m!=null)
    	{
	    	double[] up=ic.getUp(null);
	    	double[] lookPoint=ic.getLookPoint(null);
	    	double[] cam=ic.getEyePoint(null);
	    	double[] inOutVec=new double[3];
	    	JnVector3d.sub(cam, lookPoint, inOutVec);
			
			// >>1 halves the extent, rounding down for non-negative values; for example, vo
			// {0,0,50} and vd {100,100,50} give a center of (50,50,75).
			int x=vo[0]+(vd[0]>>1);
			int y=vo[1]+(vd[1]>>1);
			int z=vo[2]+(vd[2]>>1);

			CPoint p=new CPoint(x,y,z,(byte) 5);
			CPoint p1=new CPoint((byte) 2);

			
			// The same transform maps both the center point and the extent.
			CTransform t=ic.getTransform((byte) 5, (byte) 2);
			t.transform(p, p1);
			JnVector3d.add(p1.generateArray(), inOutVec, cam);
	    	
	    	
			CPoint v=new CPoint(vd[0],vd[1],vd[2],(byte) 5);
			CPoint v1=new CPoint((byte) 2);
			
			t.transform(v, v1);
			// The view height is the distance from the transformed extent, taken as a point, to
			// the volume's RAS origin.
			double[] center=m.xj_vol.getRASOfOrigin(null);
			double height=JnVector3d.distance(v1.generateArray(), center);
			ic.setViewHeight(height);
	    	ic.setCamera(cam, lookPoint, up);
			this.repaint();
    	}
    }
    public void setCamera(double[] eye, double[] lookPoint, double[] up)
    {
    	ic.setCamera(eye, lookPoint, up);    	
    }
    
    public double[] getEyePoint(double[] p)
    {
    	return ic.getEyePoint(p);
    }
    
    public double[] getLookPoint(double[] p)
    {
    	return ic.getLookPoint(p);
    }
  
    public double[] getUp(double[] u)
    {
    	return ic.getUp(u);
    }

    public double getViewHeight()
    {
		return ic.getViewHeight();
    }

    public void setVolumeModel(XjVolumeModel volumeModel)
    {
		ic.setVolumeModel(volumeModel);
    }

    public XjVolumeModel getVolumeModel()
    {
		return ic.getVolumeModel();
    }

    public XjVolumeInfo getVolume()
    {
		return ic.getVolume();
    }


    public void getWorldBounds(double[] min, double[] size,
			    double[] x, double[] y)
    {
    	ic.getWorldBounds(min, size, x, y);
    }

    public void setAspectRatio(double ar)
    {
		ic.setAspectRatio(ar);
    }

    public void setEyePoint(double[] cam)
    {
		ic.setEyePoint(cam);
    }

    public void setLookPoint(double[] lookPoint)
    {
		ic.setLookPoint(lookPoint);
    }

    public void setPerspective(boolean perspective)
    {
		ic.setPerspective(perspective);
    }
    
    public void setRenderStyle( String renderStyleName )
    {
        ic.setRenderStyle( renderStyleName);
    }
    
    public void setUp(double[] up)
    {
		ic.setUp(up);
    }

    public double[] getViewClip( double[] viewClip )
    {
        return ic.getViewClip( viewClip );
    }
    
    public void setViewClip( double[] viewClip )
    {
        ic.setViewClip( viewClip );
    }
    public void setViewHeight(double height)
    {
		ic.setViewHeight(height);
    } 
    
    public boolean isPerspective()
    {
    	return ic.isPerspective();
    }
    
    public double getAspectRatio()
    {
    	return ic.getAspectRatio();
    }
    public String getRenderStyle()
    {
        return ic.getRenderStyle();
    }
    
    public String[] getSupportedRenderStyles()
    {
        return ic.getSupportedRenderStyles();
    }
    
	/**
	 * Returns this viewport when it implements the named class. Otherwise, or when the name cannot
	 * be loaded as a class, the lookup is passed to the component, whose answer may be null.
	 */
	public Capable getCapable(String forClass) {
        Capable c=null;
		try
		{
			Class fromClass=this.getClass();
			Class forClassX=Class.forName(forClass);
			if(forClassX.isAssignableFrom(fromClass))
			{
				if(forClassX.isInstance(this))
				{
	                c=this;
				}
			}
		}
		catch(ClassNotFoundException e) {
		}
        if(c==null && ic!=null)
        {
            c =ic.getCapable(forClass); // delegate to component
        }
		return c;
	}    

    /** Is viewport re-painted automatically when the the model changes? */
    public boolean isAutoRepaint() { return ic.isAutoRepaint(); }

    /** set automatic viewport repaint when model changed. */
    public void setAutoRepaint( boolean b ) { ic.setAutoRepaint( b ); }
    
	/**
	 * args[0] goes to DMSession together with "file". The first related series object becomes the
	 * volume, and init runs before its vr_context bingrid is read to size the masks.
	 */
	public static void main(String[] args)
	{
		
		JFrame frame=new JFrame("Icon3DViewport");
		JPanel p0=new JPanel();
		Icon3DViewport j0=new Icon3DViewport();
		Icon3DViewport j1=new Icon3DViewport();

        j0.setPreferredSize( new Dimension( 256,256 ) );
        j1.setPreferredSize( new Dimension( 256,256 ) );
        
		p0.setLayout(new BorderLayout());

        DMSession dmProtocol=new DMSession(new String[]{"file",args[0]});
        DMObject[] volumes=dmProtocol.getRelated("series");
        J3DVolumeModel v0m=new J3DVolumeModel(DMVolume.buildVolume("DMObjectVolume", new Object[]{volumes[0]}));
        v0m.init();
		byte[] regionBottom=new byte[v0m.vr_context.getBingrid().length]; // region of interest
		byte[] regionTop=new byte[v0m.vr_context.getBingrid().length]; // region of interest		
        // Fill bounds are half-open. For a length of 8, bottom gets indices 0..3 and top gets
        // 4..7.
        Arrays.fill(regionBottom,0,regionBottom.length>>1,(byte)-1);
        Arrays.fill(regionTop,regionTop.length>>1,regionTop.length,(byte)-1);

        j0.loadVolumeModelClone(v0m);
        j1.loadVolumeModelClone(v0m);

        // Only j1 gets a mask and a narrowed view; j0 shows its whole clone.
        j1.setViewRegion(regionTop);
        int dx=v0m.j_vol.dx;
        int dy=v0m.j_vol.dy;
        int dz=v0m.j_vol.dz;
        
        // The box starts at slice dz>>1 and is dz>>1 deep, so for dz 100 it covers slices 50
        // through 99 across the full x and y extent.
        j1.setView(new int[]{ 0,0,dz>>1 }, new int[]{ dx,dy,dz>>1 });
        
        // j0 takes the center and j1 the east side, each asking for 256 by 256 pixels.
        p0.add(j0,BorderLayout.CENTER);
        p0.add(j1,BorderLayout.EAST);
		frame.setContentPane(p0);
		frame.setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );
		frame.pack();
		frame.setVisible(true);

	}
}
