/*
 * Reformats a volume into a 2D gray-scale slice and shows it through window/level coloring. Camera
 * settings go to a J3DRenderEngine, and calc_cam keeps a matching right/up/view basis so
 * updateSlice can place the slice corners in world space. setOutput must run first: it gives the
 * engine the 16-bit luminance buffer (and an RGB buffer if one is passed) and wires the same
 * images into an ImageBlitter. render samples through the engine, then the blitter maps each
 * luminance value through a 65536-entry color table into the RGB image; window/level changes only
 * re-run that mapping. Engine property and change events are re-fired with this object as source.
 */
package com.ge.med.terra.jami.j3d;

import com.ge.med.idc.Capable;
import com.ge.med.idc.T3DRenderEngine;
import com.ge.med.idc.TaskMonitor;
import com.ge.med.idc.WindowLevelCapable;
import com.ge.med.idc.XjVolumeInfo;
import com.ge.med.idc.XjVolumeModel;
import com.ge.med.jnu.JnMatrix3d;
import com.ge.med.jnu.JnVector3d;
import com.ge.med.terra.jami.CPoint;
import com.ge.med.terra.jami.XpImage;
import com.ge.med.terra.jami.XpSlice;
import com.ge.med.terra.jami.capable.T3DRenderer;
import com.ge.med.terra.jami.image.XpBufferedImage;
import com.ge.med.terra.jami.render.XpImage2DRenderer;
import com.ge.med.terra.jami.render.XpImageRenderAttributes;
import com.ge.med.terra.jami.render.XpImageRenderAttributesOwner;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.awt.image.RenderedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** A 3D reformatter.  Renders a volumetric model into a 2D gray-scale 
 * volumetric slice. 
 */

public class T3DReformatter implements T3DRenderer, WindowLevelCapable, XpImageRenderAttributesOwner, 
																				ChangeListener, PropertyChangeListener, TaskMonitor {
																					
	/**
	 * Owns the render attributes (window/level, inversion); every window/level getter and setter
	 * here reads and writes through it.
	 */
	private ImageBlitter renderer;	//  2D renderer
  private PropertyChangeSupport pcs;              // listener support
  private XpBufferedImage lum_img;
  /**
   * Backing array of the luminance image, passed to the engine as its output and read by
   * getLuminance in row-major order.
   */
  private short []lum_data;
  private T3DRenderEngine engine;                 // the rendering engine
	/**
	 * view holds the rotation built from the camera basis; t is a scratch matrix that calc_cam
	 * fills.
	 */
	private JnMatrix3d view, t;											// 3D camera matrix and temp
	/**
	 * Unit view, up and right directions set by calc_cam; updateSlice reads u and r, which only
	 * setCamera updates, so setEyePoint, setLookPoint or setUp alone leave them as they were.
	 */
	private JnVector3d v, u, r;

	/**
	 * Reported by getSupportedRenderStyles; setRenderStyle passes any string to the engine without
	 * checking it against this list.
	 */
	private static String []renderStyles = {
		"REFORMAT",
		"REFORMAT.TC",
		"REFORMAT.NN", 
		"MIP",
		"MINIP",
		"AVERAGE",
		"FULLBODY_MIP",
		"FULLBODY_MINIP",
		"MAJOR_AXIS_MIP",
		"MAJOR_AXIS_MINIP",
		"MAJOR_AXIS_AVERAGE"
	};

	private Rectangle viewport;
	/**
	 * Upper-left, upper-right and bottom-right slice corners, overwritten on every updateSlice
	 * call.
	 */
	private CPoint ul, ur, br;
 
 	private List change_listeners;

	private BufferedImage rgbImage = null;       // RGB output image


    /** Constructs a reformatter. */
    public T3DReformatter() {
      renderer = new ImageBlitter();
      pcs = new PropertyChangeSupport(this);

			viewport = new Rectangle();
			ul = new CPoint((byte) 2);
			ur = new CPoint((byte) 2);
			br = new CPoint((byte) 2);
			view = new JnMatrix3d();
			t = new JnMatrix3d();
			v = new JnVector3d();
			u = new JnVector3d();
			r = new JnVector3d();

      change_listeners = new Vector();

      // The engine reports back to this object as both property and change listener, so its events
      // reach this object's own listeners.
      engine = new J3DRenderEngine();
			engine.addPropertyChangeListener(this);
      engine.addChangeListener(this);

			setRenderStyle("REFORMAT");
    }

    public int getWidth() {
	return engine.getBufferWidth();
    }

    public int getHeight() {
	return engine.getBufferHeight();
    }

  
    /** Copies the volume model's rescale slope/intercept to the luminance image. */
    private void syncImageParams() {
			// Skipped until both a volume model and an output image exist.
			if ((engine.getVolumeModel() == null) || (lum_img == null)) {
				return;
			}

			double rescaleIntercept = getRescaleIntercept();
			double rescaleSlope = getRescaleSlope();
			lum_img.setRescaleSlope(rescaleSlope);
			lum_img.setRescaleIntercept(rescaleIntercept);
    }

    public String[] getSupportedRenderStyles() {
				return renderStyles;
		}

		public void setRenderStyle(String style) {
				engine.setRenderStyle(style);
				refresh();
		}
		
		public String getRenderStyle() {
				return engine.getRenderStyle();
		}

    public XjVolumeModel getVolumeModel() {
			return engine.getVolumeModel();
    }

		public XpSlice getSlice() {
			return lum_img.getSlice();
		}

    /** Samples the volume model as specified by the camera parameters. */
    public void sample() {
			// Corners are recomputed before initRender so the engine samples the current slice
			// geometry.
			long t0 = System.currentTimeMillis();
			updateSlice();
			engine.initRender();
			engine.render(0);
			long dtime = System.currentTimeMillis() - t0;
    }

    /** Samples the volume and renders the slice. */
    public void render() {
			// Full refresh: resample the volume, then recolor into the RGB image; window/level
			// changes call blit2D alone because the luminance data has not changed.
			sample();
			blit2D();
    }

    private void blit2D() {
			// Forces the blitter to rebuild its color table; the viewport covers the whole engine
			// buffer and no Graphics is passed, so output goes only to the RGB image.
			renderer.dirty();
			viewport.setBounds(0, 0, engine.getBufferWidth(), engine.getBufferHeight());
			renderer.render(null, viewport);
    }

	public void setVolumeModel(XjVolumeModel model) {
    engine.setVolumeModel(model);
	}

	protected void updateSlice() {
		// Requires setOutput first, since lum_img is read. World width follows the buffer aspect:
		// view height 200 on a 512x256 buffer gives width 400, and with a 512x256 slice both pixel
		// sizes are 0.78125.
		double w = getWidth();
		double h = getHeight();
		XpSlice slice = lum_img.getSlice();

		double height = engine.getViewHeight();
		double []center = engine.getLookPoint(null);
		double width = height * (w / h);
	
		int slice_w = slice.width;
		int slice_h = slice.height;
		double pw = width / slice_w;
		double ph = height / slice_h;
		// Each corner is the look point moved half the slice width along r and half its height
		// along u; with the numbers above, ul = center - 200r + 100u, ur = center + 200r + 100u,
		// br = center + 200r - 100u.
		ul.x = center[0] - 0.5 * slice_w * r.x * pw + 0.5 * slice_h * u.x * ph;
		ul.y = center[1] - 0.5 * slice_w * r.y * pw + 0.5 * slice_h * u.y * ph;
		ul.z = center[2] - 0.5 * slice_w * r.z * pw + 0.5 * slice_h * u.z * ph;
		ur.x = center[0] + 0.5 * slice_w * r.x * pw + 0.5 * slice_h * u.x * ph;
		ur.y = center[1] + 0.5 * slice_w * r.y * pw + 0.5 * slice_h * u.y * ph;
		ur.z = center[2] + 0.5 * slice_w * r.z * pw + 0.5 * slice_h * u.z * ph;
		br.x = center[0] + 0.5 * slice_w * r.x * pw - 0.5 * slice_h * u.x * ph;
		br.y = center[1] + 0.5 * slice_w * r.y * pw - 0.5 * slice_h * u.y * ph;
		br.z = center[2] + 0.5 * slice_w * r.z * pw - 0.5 * slice_h * u.z * ph;

		slice.pixelSizeX = pw;
		slice.pixelSizeY = ph;
		slice.setCorners(ul, ur, br);
	}

  /**
   * Replaces view with m (identity times m), then calls refresh.
   */
  private void setRotation(JnMatrix3d m) {
    view.setIdentity();
    view.mul(m);
    refresh();
  }

  public final void refresh() {
  }

  public void setLookPoint(double []p) {
		engine.setLookPoint(p);
  }

  public void setEyePoint(double []p) {
		engine.setEyePoint(p);
  }

  public void setUp(double []up) {
		engine.setUp(up);
  }

  public void setCamera(double []eye, double []look, double []up) {
		// Both the engine and the local basis get the camera, so updateSlice's r and u stay in
		// step with the engine's view.
		engine.setCamera(eye, look, up);
		calc_cam(eye, look, up);
  }

	private void calc_cam(double []eyeD, double []lookD, double []upD) {
		// v points from eye to look point; u starts as the negated up vector, so slice rows run
		// opposite to up.
		v.set(lookD[0] - eyeD[0], lookD[1] - eyeD[1], lookD[2] - eyeD[2]);
		v.normalize();
		u.set(-upD[0], -upD[1], -upD[2]);
		u.normalize();
		// r = u x v, then u is rebuilt as v x r, so the three vectors are orthonormal even when
		// the given up is not perpendicular to the view direction.
		JnVector3d.cross(u, v, r);
		r.normalize();
		JnVector3d.cross(v, r, u);
		u.normalize();
		// t is filled with the components of r, then u, then v.
		t.set(r.x, r.y, r.z, u.x, u.y, u.z, v.x, v.y, v.z);
		setRotation(t);
	}

  public void setViewHeight(double h) {
    engine.setViewHeight(h);
  }

  public void setAspectRatio(double a) {
    engine.setAspectRatio(a);
  }

  public void setViewClip(double []clip) {
		engine.setViewClip(clip);
  }

  public XjVolumeInfo getVolume() {
      XjVolumeModel vol_model;

      vol_model = engine.getVolumeModel();
      // Returns null when no volume model is set.
      if (vol_model != null) {
        return vol_model.getVolume();
      } else {
        return null;
      } 
  }

  protected final XpImage2DRenderer getRenderer() {
    return renderer;
  }


	public void setImageRenderAttributes(XpImageRenderAttributes attr) {
		renderer.setImageRenderAttributes(attr);
	}

	public XpImageRenderAttributes getImageRenderAttributes() {
		return renderer.getImageRenderAttributes();
	}


  public void dispose() {
      // Clears the engine's model; other state stays, and setVolumeModel can attach a new model.
      engine.setVolumeModel(null);
  }

  public void stateChanged(ChangeEvent e) {
	    // Forwards each engine change to every registered listener, with this object as the source
	    // and a fresh event per listener.
	    for (int i = 0; i < change_listeners.size(); i++) {
		((ChangeListener) change_listeners.get(i)).
		    stateChanged(new ChangeEvent(this));
	    }
  }

	/**
	 * lum_img must be backed by DataBufferUShort and a non-null rgbImage by DataBufferInt, or the
	 * casts throw. When rgbImage is null the engine gets no RGB buffer, and a TYPE_INT_RGB image
	 * of the same size is made only as the blitter target.
	 */
	public void setOutput(BufferedImage lum_img, BufferedImage rgbImage) {
		this.lum_img = new XpBufferedImage(lum_img);
    lum_data = ((DataBufferUShort)(lum_img.getRaster().getDataBuffer())).getData();
    int buffer_w = lum_img.getWidth();
    int buffer_h = lum_img.getHeight();

    // Does nothing if no volume model is set yet.
    syncImageParams();

    this.rgbImage = rgbImage;
		int []rgb = null;
		if (rgbImage != null) {
		  rgb = ((DataBufferInt)(rgbImage.getRaster().getDataBuffer())).getData();
		} else {
			this.rgbImage = new BufferedImage(lum_img.getWidth(),lum_img.getHeight(),BufferedImage.TYPE_INT_RGB);
		}
		engine.setOutput(rgb, lum_data, buffer_w, buffer_h);
		renderer.setImage(this.lum_img);
		renderer.setRGBDrawable(this.rgbImage);
	}

	public BufferedImage getLuminanceImage() {
		// Throws NullPointerException before setOutput.
		return (BufferedImage)(lum_img.getPixelData());
	}

	public BufferedImage getRGB() {
		return rgbImage;
	}

  public void setVolume(XjVolumeInfo vol) {
      // The engine gets the volume first, then loadVolume picks window/level, inversion and
      // background from its tags.
      engine.setVolume(vol);
			loadVolume(vol);
  }

	/** Get the rescale slope for pixels converting stored units to luminance. */
	public double getRescaleSlope() {
		double retVal = 1.0;
		// The engine's model must be a J3DVolumeModel, or the cast throws; without a model the
		// slope is 1.
		J3DVolumeModel j_vol_model = (J3DVolumeModel)engine.getVolumeModel();
		if (j_vol_model!=null) {
			retVal = j_vol_model.j_vol.rescaleSlope;
		}
		return retVal;
	}

	/** Get the rescale intercept for pixels converting stored units to luminance. */
	public double getRescaleIntercept() {
		double retVal = 0.0;
		// Same cast rule as getRescaleSlope; defaults to 0 without a model.
		J3DVolumeModel j_vol_model = (J3DVolumeModel)engine.getVolumeModel();
		if (j_vol_model!=null) {
			retVal = j_vol_model.j_vol.rescaleIntercept;
		}
		return retVal;
	}


	private void loadVolume(XjVolumeInfo volinfo) {
    if (volinfo == null) return;
    // (0008,0060) modality
    String modality = ""+volinfo.getValue(8, 96);
		String modality_hack;
    if (modality!=null) {
      modality_hack = modality.toUpperCase();
    } else {
      modality_hack ="";
    }

		// Concatenation above yields the text null when the tag is absent, which matches no
		// modality here and falls to the defaults.
		if (modality_hack.equals("PT")) {
			// PET data gets a fixed w/l derived from the largest rescale slope
			double modMax = calcVolumeRescaleSlope(volinfo)*((double)(Short.MAX_VALUE));

			// inverted video
			XpImageRenderAttributes attrs = this.getImageRenderAttributes();
			// Example: a largest slope of 2.0 gives modMax 65534, so the window runs from 0 to
			// 26213.6 (width 26213.6, level 13106.8).
			attrs.setVideoInverted(true);
			double winMin = 0.0;
			double winMax = modMax*0.4;
 		  attrs.setWindowing(winMax-winMin, (winMax+winMin)*0.5);
			// The PET branch leaves the background value unchanged.
			this.setImageRenderAttributes(attrs);
		} else {
			// not PET, so set up the w/l
			XpImageRenderAttributes attrs = this.getImageRenderAttributes();
			// Width and center come from the first value of each multi-valued tag, and are 0 when
			// absent.
			attrs.setWindowing(calcVolumeDefWW(volinfo), calcVolumeDefWL(volinfo));
			this.setImageRenderAttributes(attrs);

			// background (air) value by modality
			if (modality_hack.equals("MR")) {
				this.setBackgroundValue(0);
			} else if (modality_hack.equals("CT")) {
				// CT background is -2048 in stored units.
				this.setBackgroundValue(-2047-1);
			} else {
				this.setBackgroundValue(0);
			}
			System.err.println(">>>> T3DReformatter:: modality = " + modality_hack + "   using air value="+this.getBackgroundValue());
		}
	}


  public void getWorldBounds(double [] bmin, double [] bmax, double [] mid, double [] scale) {
    engine.getWorldBounds(bmin, bmax, mid, scale);
  }

  public double []getLookPoint(double [] p) {
    return engine.getLookPoint(p);
  }

  public double []getEyePoint(double [] p) {
    return engine.getEyePoint(p);
  }

  public double []getUp(double [] up) {
    return engine.getUp(up);
  }

  public double getViewHeight() {
    return engine.getViewHeight();
  }

  public double getAspectRatio() {
    return engine.getAspectRatio();
  }

  public double []getViewClip(double [] clip) {
    return engine.getViewClip(clip);
  }

  public void setPerspective(boolean b) {
    engine.setPerspective(b);
  }

  public boolean isPerspective() {
    return engine.isPerspective();
  }

  public short getLuminance(int x, int y) {
    int buffer_w = getWidth();
		return lum_data[y * buffer_w + x];
  }

  public void addPropertyChangeListener(PropertyChangeListener l) {
      pcs.addPropertyChangeListener(l);
  }

  public void propertyChange(PropertyChangeEvent evt) {
		pcs.firePropertyChange(evt.getPropertyName(), evt.getOldValue(), evt.getNewValue());
  }

  public void removePropertyChangeListener(PropertyChangeListener l) {
    pcs.removePropertyChangeListener(l);
  }

  public void addPropertyChangeListener(String s, PropertyChangeListener l) {
    pcs.addPropertyChangeListener(s, l);
  }


	public void repaint() {
		render();
	}

	public boolean isAutoRepaint() { return false; }

	public void setAutoRepaint(boolean b) {}

	public Capable getCapable(String cap) { return null; }

	/**
	 * Matches modality PT exactly, without the case folding loadVolume applies.
	 */
	protected double calcVolumeRescaleSlope(XjVolumeInfo volinfo) {
		double retVal, rescaleSlope;
		String modality_hack;

		retVal = 1.0;
		String modality = volinfo.getValue(8, 96)+"";
		modality_hack = modality;

		if (modality_hack.equals("PT")) {
			// Use the largest per-slice rescale slope
			rescaleSlope = 0.0;
			Object slope_obj;

			// Reads the slope of each slice along the depth axis and keeps the largest: slopes
			// 1.5, 3.0, 2.0 give 3.0. A missing slice value makes the Number path throw, and zero
			// slices leave 1.0.
			int vol_dims[] = volinfo.getVolumeDimensions(null);
			int d = vol_dims[2];
			for (int sliceIndex = 0; sliceIndex < d; sliceIndex++) {
				// (0028,1053) rescale slope
				slope_obj = volinfo.getVSliceValue(sliceIndex, 40, 4179);

				if (slope_obj instanceof String) {
					rescaleSlope= Double.parseDouble((String)slope_obj);
				} else {
					rescaleSlope = ((Number) slope_obj).doubleValue();
				}
				if (sliceIndex == 0) {
					retVal = rescaleSlope;
				} else {
					if (retVal < rescaleSlope) {
						retVal = rescaleSlope;
					}
				}
			}
		} else {
			Object slope_obj;
			rescaleSlope = 1.0;
			// Volume-level slope; an absent or non-numeric object leaves 1.0, while a string that
			// is not a number makes parseDouble throw.
			slope_obj = volinfo.getValue(40, 4179);

			if (slope_obj instanceof String) {
				rescaleSlope= Double.parseDouble((String)slope_obj);
			} else {
				if (slope_obj instanceof Number) {
					rescaleSlope = ((Number) slope_obj).doubleValue();
				}
			}
			retVal = rescaleSlope;
		}

		return retVal;
	}

	protected double calcVolumeRescaleIntercept(XjVolumeInfo volinfo) {
		double retVal;
		Object intercept_obj;
		double intercept;
		StringTokenizer tokens;

		retVal = 0.0;

		// (0028,1052) rescale intercept
		intercept_obj = volinfo.getValue(40, 4178);

		if (intercept_obj instanceof String) {
			String intercept_str = (String)intercept_obj;
			tokens = new StringTokenizer(
				(String)intercept_str ,
			"\\");
			// Only the first backslash-separated value counts, and a string is cut to its integer
			// part: -1024.5\0 gives -1024.0, while a Number keeps its fraction.
			intercept = Double.parseDouble(tokens.nextToken());
			retVal = (int)intercept;
		} else {
			if (intercept_obj instanceof Number) {
				intercept = ((Number) intercept_obj).doubleValue();
				retVal = intercept;
			}
		}
		return retVal;
	}

	protected double calcVolumeDefWW(XjVolumeInfo volinfo) {
		double retVal, ww;
		int intercept;
		StringTokenizer tokens;

		retVal = 0.0;
		// (0028,1051) window width
		Object window_width_obj = volinfo.getValue(40, 4177);

		if (window_width_obj instanceof String) {
			String intercept_str = (String)window_width_obj;
			tokens = new StringTokenizer(
				(String)intercept_str ,
			"\\");
			// Parsed like the intercept, so 400.7\1500 gives 400; an absent value gives 0.
			intercept = (int)Double.parseDouble(tokens.nextToken());
			ww = intercept;
			retVal = ww;
		} else {
			if (window_width_obj instanceof Number) {
				ww = ((Number) window_width_obj).doubleValue();
				retVal = ww;
			}
		}

		return retVal;
	}

	protected double calcVolumeDefWL(XjVolumeInfo volinfo) {
		double retVal, wl;
		int intercept;
		StringTokenizer tokens;

		retVal = 0.0;
		// (0028,1050) window center
		Object window_level_obj = volinfo.getValue(40, 4176);
		if (window_level_obj instanceof String) {
			String window_level_str = (String)window_level_obj;
			tokens = new StringTokenizer(
				(String)window_level_str ,
			"\\");
			// Parsed like the window width, so 40.9\300 gives 40.
			intercept = (int)Double.parseDouble(tokens.nextToken());
			wl = intercept;
			retVal = wl;
		} else {
			if (window_level_obj instanceof Number) {
				wl = ((Number) window_level_obj).doubleValue();
				retVal = wl;
			}
		}
		return retVal;
	}


  ////////////////////////////////////////

    // TaskMonitor methods
    
  public void taskBegin(String task, int steps) {}
  public void taskDone(String task) { }
  public void taskProgress(String task, int count) {}
  public void taskFailed(String task, String reason, Exception e) { }

  //
  // Window/Level Methods
  //

	private double winUpperLimit = Double.MAX_VALUE;
	/**
	 * Limits start unbounded, so setWindowing clamps nothing until a limit is set.
	 */
	private double winLowerLimit = -Double.MAX_VALUE;


	/**
	 * Mirrors the last value passed to setBackgroundValue for getBackgroundValue.
	 */
	private int backgroundValue = 0;

  public void setBackgroundValue(int bg_value) {
		backgroundValue = bg_value;
		// The first argument is 0xff << 24, that is 0xff000000.
		engine.setBackground(0xff << 24, bg_value);
  }

  public int getBackgroundValue() {
		return backgroundValue;
  }


  public synchronized void setWindowing(double ww, double wl) {
		// Negative widths are ignored; zero is accepted. Both ends are clamped and width and level
		// recomputed: ww 400, wl 40 gives -160..240, and an upper limit of 200 turns that into
		// -160..200, so ww 360, wl 20.
		if (ww < 0) return;
		double wHalf = ww * 0.5;
		double winMin = wl - wHalf;
		double winMax = wl + wHalf;
		if (winMin < winLowerLimit) {
			winMin = winLowerLimit;
		} else if (winMin > winUpperLimit) {
			winMin = winUpperLimit;
		}
		if (winMax > winUpperLimit) {
			winMax = winUpperLimit;
		} else if (winMax < winLowerLimit) {
			winMax = winLowerLimit;
		}
		ww = winMax - winMin;
		wl = (winMax + winMin) * 0.5;
  
		double originalWinMin = 0;
		double originalWinMax = 0;

		// Old ends are read before the update so an event fires only for an end that moved.
		XpImageRenderAttributes attr = getImageRenderAttributes();
		originalWinMin = attr.getWindowMin();
		originalWinMax = attr.getWindowMax();    
		attr.setWindowing(ww,wl);
		setImageRenderAttributes(attr);

		if (winMin != originalWinMin) {
			pcs.firePropertyChange("winMin", new Double(originalWinMin), new Double(winMin));
		}
		if (winMax != originalWinMax) {
			pcs.firePropertyChange("winMax", new Double(originalWinMax), new Double(winMax));
		}
		// Recolors the existing luminance data without resampling the volume.
		blit2D();
  }


  public void setWinMinMax(double min, double max) {
		// min 0, max 100 becomes width 100, level 50.
		setWindowing(max - min, (max + min) * 0.5);
  }


  public double getWinMin() {
		XpImageRenderAttributes attr = getImageRenderAttributes();
		return attr.getWindowMin();    
	}

  public final void setWinMin(double value) {
		// Keeps the current max and goes through setWindowing, so the limits still apply.
		setWinMinMax(value, getWinMax());
  }


  public double getWinMax() {
		XpImageRenderAttributes attr = getImageRenderAttributes();
		return attr.getWindowMax();    
	}

  public final void setWinMax(double value) {
		setWinMinMax(getWinMin(), value);
  }


  public void resetWindowing() {
		J3DVolumeModel j_vol_model = (J3DVolumeModel)engine.getVolumeModel();
		if (j_vol_model != null) {
			// Restores the model's initial width and level, clamped to the limits; does nothing
			// without a model.
			setWindowing(j_vol_model.j_vol.initWW, j_vol_model.j_vol.initWL);
		}
  }

  public final void setWinUpperLimit(double value) {
		// A value below the lower limit is ignored; if the current window max exceeds the new
		// limit it is pulled down to it.
		if (value >= winLowerLimit) {
			winUpperLimit = value;
		} else {
			return;
		}
		double winMax = getWinMax();
		if (winMax > winUpperLimit) {
			setWinMax(winUpperLimit);
		}
  }

  public final double getWinUpperLimit() {
		return winUpperLimit;
  }

  public final void setWinLowerLimit(double value) {
		// A value above the upper limit is ignored; if the current window min is below the new
		// limit it is raised to it.
		if (value <= winUpperLimit) {
			winLowerLimit = value;
		} else {
			return;
		}
		double winMin = getWinMin();
		if (winMin < winLowerLimit) {
			setWinMin(winLowerLimit);
		}
  }

  public final double getWinLowerLimit() {
		return winLowerLimit;
  }

  public void setVideoInverted(boolean inverted) {
		boolean prev = this.isVideoInverted();
		// Only an actual change updates the attributes, fires videoInverted and recolors.
		if (prev != inverted) {
			XpImageRenderAttributes attr = getImageRenderAttributes();
			attr.setVideoInverted(inverted);
			setImageRenderAttributes(attr);
			pcs.firePropertyChange("videoInverted", prev, inverted);
			blit2D();
		}
  }

  public boolean isVideoInverted() {
    XpImageRenderAttributes attr = getImageRenderAttributes();
    return attr.isVideoInverted();
  }


  public double[] getRange() {
		// Spans the model's initial window, e.g. initWL 40 and initWW 400 give [-160, 240]; [0, 0]
		// without a model.
		double[] o = new double[] {0.0, 0.0};
    J3DVolumeModel j_vol_model = (J3DVolumeModel)engine.getVolumeModel();
    if (j_vol_model != null) {
			double min, max;
			min = j_vol_model.j_vol.initWL - (0.5 * j_vol_model.j_vol.initWW);
			max = j_vol_model.j_vol.initWL + (0.5 * j_vol_model.j_vol.initWW);
			o[0] = min;
			o[1] = max;
    }
    return o;
  }

  public void removePropertyChangeListener(String property, PropertyChangeListener pcl) {
    pcs.removePropertyChangeListener(property, pcl);
  }


    ////////////////////////////////////////

    // Inner classes

    ////////////////////////////////////////

    /** A fast 2D renderer that renders wwwl to a RGB device.
     */

    private static class ImageBlitter extends XpImage2DRenderer {
      /**
       * One entry per unsigned 16-bit value, so any luminance sample indexes the table directly.
       */
      private final static int TABLE_SIZE = 65536;
      private int []colorTable = new int[TABLE_SIZE];
  		private BufferedImage srcImage = null;
  		private BufferedImage drawable = null;

  		private double zoom = 0;
  		private double ww = 0;
      private double wl = 0;
      private boolean ivideo = false;
  		/**
  		 * Set by dirty() and by attribute changes; render rebuilds the table and RGB pixels while
  		 * it is true.
  		 */
  		private boolean dirtyWWWL = true;
      /**
       * render recolors only while the source type is TYPE_USHORT_GRAY; newImageCB updates it from
       * each new source.
       */
      private int type = BufferedImage.TYPE_USHORT_GRAY;

      public ImageBlitter() {
      }
  		
      /** force to recolor image for WWWL */
  		public final void dirty() {
  				dirtyWWWL = true;
  		}

      public final void newImageCB(RenderedImage image) {
  				srcImage = (BufferedImage)image;
          type = srcImage.getType();
      }

  		public final void setRGBDrawable(BufferedImage drawable) {
  				this.drawable = drawable;
  		}

        public void newImageRenderAttributesCB(XpImageRenderAttributes attr) {
  			/**
  			 * This method gets called when the renderer's XpImageRenderAttributes 
  			 * change. Loads any settings into the renderers fields needed
  			 * for quick scroll, like w/l & ivideo 
  			 */ 
  			if (zoom != attr.getZoom()) {
  				zoom = attr.getZoom();
  			}

  			// Only width, level or inversion changes mark the table stale; a zoom change alone
  			// does not.
  			if (ww != attr.getWindowWidth() || wl != attr.getWindowLevel() ||
  					ivideo != attr.isVideoInverted()) {

  				ww = attr.getWindowWidth();
  				wl = attr.getWindowLevel();
  				ivideo = attr.isVideoInverted();
  				dirtyWWWL = true;
  			}
  		}

  		/** Maps the 16-bit source pixels through the color table into the RGB drawable. */
  		public void fillDrawable() {
    		// Pixels are copied by flat index, so the drawable needs at least as many pixels as
    		// the source and the same row width.
    		short[]srcImageData = ((DataBufferUShort)(srcImage.getRaster().getDataBuffer())).getData();
    		int[]rgbImageData = ((DataBufferInt)(drawable.getRaster().getDataBuffer())).getData();

  			int c = 0;
  			for (int i = 0; i < srcImageData.length; i++) {
  				// Masking reads the short as unsigned, so a stored -32768 indexes entry 32768
  				// instead of a negative slot.
  				c = ((int)srcImageData[i]) & 0xFFFF;
          rgbImageData[i] = colorTable[c] & 0xFFFFFFFF;
  			}
  		}

  		 /** load the pixel data as a BufferedImage */
    	private void loadPixelData() {
        // Reloads the source from the current frame on every render; with no frame the previous
        // source stays.
        XpImage frame = getFrame();
        if (frame != null) {
      		RenderedImage img = frame.getPixelData();
      		img.getColorModel();

        	newImageCB(img);
      	}
    	}

     
      public void render(Graphics g, Rectangle region) {
					loadPixelData(); 

  				XpImageRenderAttributes attr = getAttributes();
          // fillColorTable builds the mapping from the current attributes before any pixel is
          // written; the Graphics and region arguments are not used here.
          if (dirtyWWWL && (type == BufferedImage.TYPE_USHORT_GRAY)) {
            fillColorTable(attr, colorTable);
  					fillDrawable();
          }
      }
    }
}
