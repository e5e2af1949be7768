package com.ge.med.terra.jami;

import com.ge.med.idc.ClipCapable;
import com.ge.med.idc.PaintStatCapable;
import com.ge.med.terra.jami.annotation.XpAnnotationGenerator;
import com.ge.med.terra.jami.annotation.XpAnnotationManager;
import com.ge.med.terra.jami.annotation.XpAnnotationModel;
import com.ge.med.terra.jami.capable.FrameOwner;
import com.ge.med.terra.jami.render.XpImagePixelAttributes;
import com.ge.med.terra.jami.render.XpImageRenderAttributes;
import com.ge.med.terra.jami.render.XpImageRenderAttributesOwner;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Shape;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * MedicalImage2DVc
 * 	composite widget responsible for providing an image canvas.  Handles image and dicom annotation display
 * <br><br>
 *  
 * <DT>Property List
 * <DL>
 * <dt>jami.render.opengl<dd>property that determines hardware accelerated renderer
 * <br>possible values true|false<br> default: false
 * </DT>
 * 
 */
public class XpMedicalImage2DVc extends XpVisualComponent implements XpImageRenderAttributesOwner, PaintStatCapable, ClipCapable, FrameOwner
{
	private XpAnnotationVc annotation = new XpAnnotationVc();
	private XpImage2DVc imageVc = null;
	private XpAnnotationGenerator ag = null;
	private XpDicomObject dicomSource = null;
	private AnnotationState annotState = new AnnotationState();

	private boolean imageDirty = true;
	private static boolean openGL = false;
	/**
	 * Evaluated once per class load. OpenGL is used only if the property is "true" in any case and
	 * the GL class can be loaded.
	 */
	static
	{
		String b = XpPropertiesManager.getProperty("jami.render.opengl","false");
		if (b.toLowerCase().equals("true"))
		{
			try 
			{
				Class temp = Class.forName("com.ge.med.gljami.GLImage2DVc"); 
				if(temp != null)
					openGL = true;
				else
					openGL = false;
				
			}
			catch (ClassNotFoundException e) 
			{								 
				openGL = false;
			}
		}
	}
	
	/**
	 * constructs a MedicalImage2DVc 
	 * @param imageVc an image2dvc - one of the java or ogl based implementations
	 */
	public XpMedicalImage2DVc(XpImage2DVc imageVc)
	{		
		this.imageVc = imageVc;
    	initializeMedicalImageVc();		
	}


	/**
	 * constructs a MedicalImage2DVc 
	 */
	public XpMedicalImage2DVc()
	{
		// The GL class gets an empty renderer string. createImage2DVc returns null if it cannot
		// build it.
		if (openGL)
			imageVc = (XpImage2DVc)createImage2DVc("com.ge.med.gljami.GLImage2DVc","");
		else
		 imageVc = new JImage2DVc();		
		initializeMedicalImageVc();
	}
	
	/**
	 * constructs a MedicalImage2DVc based on the passed String spec
	 * 	e.g. "ImageVc=com.ge.med.gljami.GLImage2DVc, Renderer=GL.GL_ARB_imaging" <br>
	 *  "ImageVc=com.xyz.myImage2DVc, State=On, Renderer=none"
	 */
	public XpMedicalImage2DVc(String spec)
	{
		// Each comma-separated piece must match a key in full, e.g. "ImageVc=com.x.A,
		// Renderer=GL.GL_ARB_imaging" gives ip "com.x.A" and rp "GL.GL_ARB_imaging". Values stop
		// at the first whitespace.
		String[] s = Pattern.compile(",\\s*").split(spec);
		Pattern p = Pattern.compile("(ImageVc\\s*=\\s*)(\\S+)");
		Pattern r = Pattern.compile("(Renderer\\s*=\\s*)(\\S+)");
		String rp =null, ip = null;
		
		for(int i = 0; s != null && i < s.length; i++)
		{
			Matcher m = p.matcher(s[i]);
			if(m.matches())
				ip = m.group(2);
			
			Matcher rm = r.matcher(s[i]);
			if(rm.matches())
				rp = rm.group(2);
		}
		
		// Neither key: the whole spec goes to JImage2DVc. Renderer only: its value goes to
		// JImage2DVc. ImageVc only: the class is built by XpPropertiesManager. Both: the class is
		// built by reflection with the renderer string.
		if (ip == null && rp == null)
			imageVc = new JImage2DVc(spec);   
		else 
			if (ip == null && rp != null)
			imageVc = new JImage2DVc(rp); 
		else
			if (rp == null)
				imageVc = (XpImage2DVc) XpPropertiesManager.create(ip);
			else
				imageVc = createImage2DVc(ip,rp);
		initializeMedicalImageVc();
	}
	
	/**
	 * The class needs a public constructor taking one String. Any reflection failure prints the
	 * trace and yields null.
	 */
	private XpImage2DVc createImage2DVc(String classn, String rprop)
	{				
		try 				
		{			
			Class temp = Class.forName(classn); 
			if(temp != null)
			{					
				Constructor cons = temp.getConstructor(new Class[] {String.class});
				if(cons != null)
				{					
					return (XpImage2DVc) cons.newInstance(new Object[] {rprop});
				}
				return null;
			}
			return null;
		}
		catch (ClassNotFoundException e) 
		{												
			e.printStackTrace();
			return null;
		} 
		catch (SecurityException e) 
		{						
			e.printStackTrace();
			return null;
		} 
		catch (NoSuchMethodException e) 
		{						
			e.printStackTrace();
			return null;
		} 
		catch (IllegalArgumentException e) 
		{						
			e.printStackTrace();
			return null;
		} 
		catch (InstantiationException e) 
		{						
			e.printStackTrace();
			return null;
		} 
		catch (IllegalAccessException e) 
		{						
			e.printStackTrace();
			return null;
		} 
		catch (InvocationTargetException e) 
		{						
			e.printStackTrace();
			return null;
		}			
	}
				
	/**
	 * The annotation is added at index 0 so Swing paints it last, on top of the image.
	 */
	private void initializeMedicalImageVc()
	{			
		add(imageVc);
		add(annotation, 0);
		this.ag = XpAnnotationManager.getDefaultGenerator();
	}
		
	/**
	 * @return the backing XpImage2DVc
	 */
	public final XpImage2DVc getImageVc()
	{
		return imageVc;
	}
	/**
	 * Returns the annotation VC
	 * @return the backing XpAnnotationVc
	 */
	public final XpAnnotationVc getAnnotationVc()
	{
		return annotation;
	}	
	/**
	 * Refresh the image. Use after an image pixels were modified.
	 */
	public final void refreshImage()
	{
		imageVc.refreshImage();
	}		
	/**
	 * Sets the anotation color.
	 * @param c the color
	 */
	public final void setAnnotationColor(Color c)
	{
		annotation.setForeground(c);
	}

	/**
	 * Gets the annotation color.
	 * @return c the color
	 */
	public final Color getAnnotationColor()
	{
		return annotation.getForeground();
	}
	
	/**
	 * Gets the DICOM source of the current image
	 * @return XpDicomObject
	 */
	public final XpDicomObject getDicomSource()
	{
		return dicomSource;
	}
	
	/**
	 * overrides invoked by framework  
	 */	
	public void paintComponent(Graphics g)
	{
		// The annotation model is built lazily on the first paint after an image change, and only
		// while the annotation is visible. The saved group and item choices are then replayed onto
		// the fresh model. When the annotation is hidden, imageDirty is still cleared;
		// setAnnotationVisible(true) loads the model itself.
		super.paintComponent(g);
		if(imageDirty)
		{
			if(isAnnotationVisible())
			{
				loadAnnotation(imageVc.getFrame(), dicomSource);
				annotState.applyState(this);
			}
			imageDirty = false;
		}
	}
	
	/**
	 * Sets a medical image
	 * @param m MedicalImage2D 
	 * @param dicomSource for this image
	 */
	public final void setMedicalImage(XpImage m, XpDicomObject dicomSource)
	{
		this.dicomSource = dicomSource;		
		imageDirty = (m != imageVc.getFrame());
		imageVc.setImage(m);
		
		// A null image clears the annotation at once instead of waiting for a paint.
		if(m == null)
			loadAnnotation(null, null);
		imageDirty = true;
	}
	
	/**
	 * Sets image layers
	 * @param l List of MedicalImage2DLayer objects 
	 */
	public final void setImageLayers(List l)
	{
		imageVc.setImageLayers(l);
	}
	
	/**
	 * Gets annotation model
	 * @return XpAnnotationModel the base class of all annotations generated for this image/dicom
	 */
	public final XpAnnotationModel getAnnotationModel()
	{
		return annotation.getAnnotationModel();
	}
		
	/**
	 * Loads the annotation model for the given image and DICOM source
	 * @param i the image
	 * @param d the DICOM source
	 */
	private void loadAnnotation(XpImage i, XpDicomObject d)
	{
		// The model stays null unless both image and DICOM source exist, which blanks the
		// annotation.
		XpAnnotationModel model = null;
		if(i != null && d != null)
			model = ag.getAnnotation(i, d);
		annotation.setAnnotationModel(model);
	}

	/**
	 * overrides to  handle RAS/LPS flipping 
	 */
	public final CTransform getTransform(byte inputSystem, byte outputSystem)
	{
		// Space codes are 4 = flipped patient, 2 = patient, 0 = image. Patient spaces are reduced
		// to image space so imageVc only handles image-space conversions. For input 4 the result
		// is RAS2LPS * inverse(imageToRas) * imageVc(0, out), combined in multiplyBy order.
		if(inputSystem == outputSystem)
			return CTransform.Identity;
		CTransform itox = null;
		CTransform xtos = null;
		boolean isInputFlipped = false;
		boolean isOutputFlipped = false;
		CTransform ret = null;
		
		XpImage mi = imageVc.getFrame();
		// Without a frame there is no slice geometry, so the base class decides.
		if(mi == null)
			return super.getTransform(inputSystem, outputSystem);
		
		// 4: flipped patient space, 2: patient space, 0: image space
		if(inputSystem == 4)
		{
			inputSystem = 2;
			isInputFlipped = true;
		}
		if(outputSystem == 4)
		{
			outputSystem = 2;
			isOutputFlipped = true;
		}
		if(inputSystem == 2)
		{
			itox = mi.getSlice().getImageToRasTransform();
			itox = itox.inverse();
			inputSystem = 0;
		}
		if(outputSystem == 2)
		{
			xtos = mi.getSlice().getImageToRasTransform();			
			outputSystem = 0;
		}
		ret = imageVc.getTransform(inputSystem, outputSystem);
		// If imageVc has no transform for the pair, null is returned without applying the
		// patient-space steps.
		if(ret != null)
		{			
			if(isInputFlipped)
				itox = getRAS2LPS().multiplyBy(itox);
			if(itox != null)
				ret = itox.multiplyBy(ret);
			if(xtos != null)
				ret = ret.multiplyBy(xtos);
			if(isOutputFlipped)
				ret = ret.multiplyBy(getRAS2LPS());
		}
		return ret;
	}

	/**
	 * sets the clip on the image
	 * @param clip the shape to be used  
	 */
	public final void setImageClip(Shape clip)
	{
		imageVc.setImageClip(clip);
	}
	
	/**
	 * returns the image clip if one has been set
	 * @return Shape
	 */
	public final Shape getImageClip()
	{
		return imageVc.getImageClip();
	}
	
	/**
	 * calculates (if needed) and returns the pixel default statistics on this frame's data
	 * @return XpPixelStatistics
	 */
	public XpPixelStatistics getPixelStatistics(int lut)
	{
		XpPixelStatistics res = null;
		XpImage frame = this.imageVc.getFrame();
		if (frame != null)
		{
			res = XpImageUtils.calcStats(frame, lut, null);
		}
		return res;
	}		
	
	/**
	 * sets on this image's annotation generator
	 * @param ag the annotation generator
	 */
	public final void setAnnotationGenerator(XpAnnotationGenerator ag)
	{
		// The old generator is reset before being replaced, and the new one builds a model
		// immediately. It must be non-null whenever a frame and DICOM source are set.
		if(this.ag != null)
			this.ag.reset();
		this.ag = ag;		
		loadAnnotation(imageVc.getFrame(), this.dicomSource);		
	}
	
	/**
	 * retrieves this images annotation generator
	 * @return XpAnnotationGenerator
	 */
	public final XpAnnotationGenerator getAnnotationGenerator()
	{
		return ag;
	}
	
	/**
	 * Sets the annotation visibility on this image.
	 * @param visible
	 */
	public final void setAnnotationVisible(boolean visible)
	{
		// The model is reloaded before showing. Hiding keeps the current model.
		if(visible)
		{
			loadAnnotation(imageVc.getFrame(), this.dicomSource);
			annotState.applyState(this);
		}
		annotation.setVisible(visible);
	}

	/**
	 * Gets the annotation visibility on this image.
	 * @return boolean
	 */
	public final boolean isAnnotationVisible()
	{
		return annotation.isVisible();
	}
		
	/**
	 * Gets the annotation groups on this image.
	 * @return List of properties assigned to the group
	 */
	public String[] getAnnotationGroups()
	{
		String[] res = null;
		if(annotation != null)
		{
			XpAnnotationModel model = annotation.getAnnotationModel();
			if(model != null)
				res = model.getAnnotationGroups();
		}
		return res;
	}
	
	/**
	 * Gets the annotation items on this image.
	 * @return  list of properties assigned to the item
	 */
	public String[] getAnnotationItems()
	{
		String[] res = null;
		if(annotation != null)
		{
			XpAnnotationModel model = annotation.getAnnotationModel();
			if(model != null)
				res = model.getAnnotationItems();
		}
		return res;
	}
	
	/**
	 * Sets the annotation group visibility on this image.
	 * @param group name of the group
	 * @param state true for visible
	 */
	public void setAnnotationGroup(String group, boolean state)
	{
		// Recorded in annotState so the choice survives image changes, and also applied to the
		// current model.
		annotState.setAnnotationGroup(group,state);
		if(annotation != null)
		{
			XpAnnotationModel model = annotation.getAnnotationModel();
			if(model != null)
				model.setAnnotationGroup(group, state);
		}
	}
	
	/**
	 * Sets the annotation items visibility on this image.
	 * @param items an array of item names or an array of group names  
	 * @param state true for visible
	 */
	public void setAnnotationItems(String[] items, boolean state)
	{
		// items must be non-null. The latest state per item name wins.
		annotState.setAnnotationItems(items, state);
		if(annotation != null)
		{
			XpAnnotationModel model = annotation.getAnnotationModel();
			if(model != null)
				model.setAnnotationItems(items, state);
		}
	}
	
	public void queryAnnotationItems(String[] items, boolean[] states)
	{
		if(annotation != null)
		{
			XpAnnotationModel model = annotation.getAnnotationModel();
			if(model != null)
				model.queryAnnotationItems(items, states);
		}
	}
	/**
	 * false when no model is loaded.
	 */
	public boolean queryAnnotationItem(String item)
	{
		boolean state = false;
		if(annotation != null)
		{
			XpAnnotationModel model = annotation.getAnnotationModel();
			if(model != null)
				state = model.queryAnnotationItem(item);
		}
		return state;
	}
	
	
	
	/**
	 * Gets the annotation items visibility belonging to a group on this image.
	 * @param group name of the group
	 */
	public String[] getAnnotationItems(String group)
	{
		String[] res = null;
		if(annotation != null)
		{
			XpAnnotationModel model = annotation.getAnnotationModel();
			if(model != null)
				res = model.getAnnotationItems(group);
		}
		return res;
	}
	
	/**
	 * The paint count of the backing image VC
	 * @return long the paint count reported by the backing image VC
	 */
	public long getPaintCount()
	{
		return imageVc.getPaintCount();
	}
	
	/**
	 * returns the XpImage object at this VT (if one is available)
	 * @return XpImage
	 */	
	public final XpImage getFrame()
	{
		return imageVc.getFrame();
	}
	
	/**
	 * sets the WW/WL and interpolation for this object
	 * @param ira XpImageRenderAttributes
	 */
	public void setImageRenderAttributes(XpImageRenderAttributes ira)
	{
		imageVc.setImageRenderAttributes(ira);
	}
	
	/**
	 * gets the WW/WL and interpolation attributes in place for this object
	 * @return XpImageRenderAttributes
	 */
	public XpImageRenderAttributes getImageRenderAttributes()
	{
		return imageVc.getImageRenderAttributes();
	}
		
	/**
	 * returns the current input data (pre-render) for the image frame
	 * @param xlut the LUT to run image through
	 * @return XpImagePixelAttributes
	 */
	public XpImagePixelAttributes getImagePixelAttributes(int xlut)
	{
		return imageVc.getImagePixelAttributes(xlut);
	}

	/**
	 * returns the clip shape in place for this object
	 * @return Shape
	 */
	public Shape getClipShape()
	{
		return imageVc.getClipShape();
	}
	
	/**
	 * sets the clip shape for this object
	 * @param clip
	 */
	public void setClipShape(Shape clip)
	{
		imageVc.setClipShape(clip);
	}


		
	public final Object getInterpolationHint()
	{
		return imageVc.getInterpolationHint();
	}
	
	public final void setInterpolationHint(Object o)
	{
		imageVc.setInterpolationHint(o);
	}

	
	/**
	 * @return XpImageOrientation which tells us which axis / image is facing us
	 */
	public final XpImageOrientation getDisplayOrientation()
	{		
		return imageVc.getDisplayOrientation();
	}


	/**
	 * causes a refresh of all image render attributes (image reloading may occur)
	 *
	 */
	public final void refreshImageRenderAttributes()
	{
		imageVc.refreshImageRenderAttributes();
	}
	
	
	
	/**
	 * Remembers group and item visibility across image changes; paintComponent replays it onto
	 * each new model. Only the last group turned on is kept, and turning a group off is not
	 * recorded.
	 */
	private static class AnnotationState
	{
		private String annotationGroup=null; 
		private Map annotationItems = new HashMap();
		private String[] singleItem = new String[1];

		public final void setAnnotationGroup(String group, boolean state)
		{
			if(state)
				annotationGroup = group;
		}
		
		public final void setAnnotationItems(String[] items, boolean selected)
		{
			for(int i=0; i<items.length; i++)
			{
				Boolean s = selected ? Boolean.TRUE : Boolean.FALSE;
				annotationItems.put(items[i], s);
			}
		}
				
		public final void clear()
		{
			annotationGroup = null;
			annotationItems.clear();
		}
		/**
		 * Replaying through m also rewrites this state. The keys already exist, so put only
		 * replaces values and the iteration is not disturbed. singleItem is reused for each entry.
		 */
		public final void applyState(XpMedicalImage2DVc m)
		{
			if(m == null)
				return;
			if(annotationGroup != null)
				m.setAnnotationGroup(annotationGroup,true);
			Set entrySet = annotationItems.entrySet();
			for(Iterator i = entrySet.iterator(); i.hasNext();)
			{
				Map.Entry e = (Map.Entry) i.next();
				singleItem[0] = (String)e.getKey();
				Boolean state = (Boolean)e.getValue();
				m.setAnnotationItems(singleItem,state.booleanValue());
			}
		}
	}
}
