package com.ge.med.terra.jami.plot;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;
import java.awt.geom.Point2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
  * A model for the data to be displayed in the <code>Plotter</code>.
  * This class can be used by a Swing <code>Thread</code> to notify
  * the top-level class of changed data.
  */
public class XpPlotModel implements PropertyChangeListener
{
    /** 
     * Support for dynamic models.  Methods needing notification on property
     * changes are notified via this PCS.
     */
    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

    /**
     * The scrollables to be managed by a Plotter.  This is
     * a <code>List</code> of <code>XpWaveformSource</code> objects.
     */
    private List /*<XpWaveformSource>*/ waveforms;

    /**
      * The smallest recognized X value of any points.
      */
    private float minDataX = Float.POSITIVE_INFINITY;

    /**
      * The largest recognized X value of any points.
      */
    private float maxDataX = Float.NEGATIVE_INFINITY;

    /**
      * The smallest recognized Y value of any points.
      */
    private float minDataY = Float.POSITIVE_INFINITY;

    /**
      * The largest recognized Y value of any points.
      */
    private float maxDataY = Float.NEGATIVE_INFINITY;

    /** 
     * A value that will serve as a dash length for a <code>Scrollable</code>.
     * <p/>
     * Assume that the dash length and the space the easiest way to distinguish
     * one set of data from another.
     */
    private float dashVal = 6;

    /**
      * Index into the <code>colorPalette</code> of the next <code>Color</code>
      * to use.
      */
    private int colorIndex = 0;

    /** 
     * The color palette on which the Plotter will rely to show many plots
	 * on one set of axis.
     */
    private Color[] colorPalette = new Color[] {
        Color.red,
        Color.magenta,
        Color.green,
        Color.blue,
        Color.black,
        Color.cyan
    };
    
    /**
      * If <code>manualNotify == false</code>, then
      * modifications to the model will go directly to the 
      * plotter.  If this value is <code>true</code>, then
      * you will have to call <code>notifyListeners</code>. 
      */
    private boolean manualNotify = false;

    /**
     * Base model does not contain any data.
     */
    public XpPlotModel() {
        // The list is raw, but every element must be an XpWaveformSource, because the iterating
        // code casts each one.
        waveforms = new ArrayList /*<XpWaveformSource>*/();
    }

	/**
	  * Construct a sample model <code>XpPlotModel</code>.
	  * @return	a sample <code>XpPlotModel</code> with 
	  *			values [0, 2PI]
	  */
    public static XpPlotModel getDemoModel() {
        List sinVals, cosVals;
        float delta, start;
        float x;
        // The step is 2*PI/80, about 0.0785. Because it accumulates in float, the loop may produce
        // 80 or 81 points.
        int count = 80;
        start = (float)0;
        delta = (float)(2*Math.PI / count);
        sinVals = new ArrayList();
        cosVals = new ArrayList();
        for (x=start; x<2*Math.PI; x+=delta) {
            // Shifting the sine down by 2 puts it in [-3,-1], so it does not overlap the cosine in
            // [-1,1].
            sinVals.add(new Point2D.Float(x, (float)Math.sin(x) - 2));
            cosVals.add(new Point2D.Float(x, (float)Math.cos(x)));
        }

        XpPlotModel pm = new XpPlotModel();
        // The trailing spaces make "Sine  " the same length as "Cosine".
        pm.addWaveform(sinVals, "Sine  ");
        pm.addWaveform(cosVals, "Cosine");

        return pm;
    }

	/**
	  * Construct a dynamic sample model <code>XpPlotModel</code>.
	  * @return	a sample dynamic <code>XpPlotModel</code>.
	  */
    public static XpPlotModel getDynamicDemoModel() {
        XpPlotModel pm = new XpPlotModel();
        pm.addWaveform(XpDynamicWaveform.getDemoDynamicWaveform());
        return pm;
    }

	/**
     * Construct a dynamic <code>XpPlotModel</code> which reads
     * data from the given <code>URL</code>.
     *
     * @param name     the name of the waveform
     * @param urlStr   the <code>URL</code> to connect to
	 * @return	a connected <code>XpPlotModel</code>
	 */
    public static XpPlotModel getDynamicURLModel(String name, String urlStr) {
      XpPlotModel pm = new XpPlotModel();
      pm.addWaveform(XpDynamicWaveform.getURLDynamicWaveform(name, urlStr));
      return pm;
    }

    /**
      * A convenience method.  If there are no
      * <code>XpWaveformSource</code> elements, then
      * this method will return an <code>Iterator</code>
      * which holds no elements.
      *
      * @return	an <code>Iterator</code> which allows
      *			you to go through all <code>Scrollable</code>
      *			objects.
      */
    public Iterator getWaveforms() {
        return waveforms.iterator();
    }

	/**
	  * Adds a waveform to this plot.  This will then
	  * add a header, etc.
	  * @param wf   the <code>XpWaveformSource</code> to add
	  */
    public void addWaveform(XpWaveformSource wf) {
        waveforms.add(wf);
        // The limits are rebuilt from all waveforms, which discards any range set earlier through
        // setXRange() or setYRange().
        globalLimits();
        float[] dash = null;
        Stroke str = null;
        // The first waveform gets a solid stroke. Later ones get dashes of 6, then 12, then 18,
        // and so on. dashVal is never reset, not even by clearWaveforms().
        if (waveforms.size() > 1) {
            dash = new float[] {dashVal, dashVal};
            dashVal += 6;
            str = new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 1f, dash, 0);
        } else {
            str = new BasicStroke();
        }
        wf.setStroke(str);
        // Colours cycle through the six palette entries, so the seventh waveform reuses red.
        wf.setColor(colorPalette[colorIndex]);
        colorIndex++;
        if (colorIndex == colorPalette.length) colorIndex = 0;
        //add us as a listener
        wf.addPropertyChangeListener(this);
        // The model registers as a listener on the waveform, so later changes to the waveform
        // re-run propertyChange().
        notifyChange();
    }

	/**
	  * Adds a waveform to this plot.  This will then
	  * add a header, etc.
	  * @param waveform	the list of points to add.
	  * @param name	the name of this <code>Scrollable</code>
	  */
    public void addWaveform(List waveform, String name) {
        addWaveform(new XpWaveform(waveform, name));
    }

    /**
     * From the waveforms present in the <code>XpPlotModel</code>, get the smallest and largest
     * x and y values present in any of the <code>XpPlotModel</code>'s waveforms.
     */
    private void globalLimits() {
        // An empty model reports min=+infinity and max=-infinity.
        minDataX = Float.POSITIVE_INFINITY;
        maxDataX = Float.NEGATIVE_INFINITY;
        minDataY = Float.POSITIVE_INFINITY;
        maxDataY = Float.NEGATIVE_INFINITY;

        Iterator waves = getWaveforms();
        XpWaveformSource wave;
        while (waves.hasNext()) {
            wave = (XpWaveformSource) waves.next();
            updateLimits(wave);
        }
    }

    /**
     * Updates the limits to include the minimum and
     * maximum of the given waveform.
     *
     * @param wave   the <code>XpWaveformSource</code> to include
     */
    private void updateLimits(XpWaveformSource wave) {
        // For dynamic waveforms these values are the active window, so the model's X limits follow
        // the scrolling.
        float waveMaxX = wave.getMaxX();

        if (wave.getMinX() < minDataX)
            minDataX = wave.getMinX();
        if (waveMaxX > maxDataX)
            maxDataX = waveMaxX;
        if (wave.getMinY() < minDataY)
            minDataY = wave.getMinY();
        if (wave.getMaxY() > maxDataY)
            maxDataY = wave.getMaxY();
    }

    /**
      * Clears all the data from this model.  Calls
      * <code>waveforms.clear()</code>
      */
    public void clearWaveforms() {
        // The limits are reset to the empty state, and the model stops listening to the
        // removed waveforms.
        colorIndex = 0;
        Iterator waves = getWaveforms();
        while (waves.hasNext()) {
            ((XpWaveformSource) waves.next()).removePropertyChangeListener(this);
        }
        waveforms.clear();
        globalLimits();
        notifyChange();
    }

    private void notifyChange() {
        // With manualNotify set, the caller must call notifyListeners() itself.
        if (manualNotify == false)
            notifyListeners();
    }
    
    /**
      * Helper method that actually informs any listeners found
      * in <code>pcs</code> of property changes.
      */
    public final void notifyListeners() {
        // Old and new values are both null, so PropertyChangeSupport always delivers the event.
        pcs.firePropertyChange(new PropertyChangeEvent(this, "ModelProperty", null, null));
    }
    
    /**
     * Adds a <code>PropertyChangeListener</code> to the listener list.
     *
     * @param listener  the <code>PropertyChangeListener</code> to be added
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(listener);
    }

    /**
     * Removes a <code>PropertyChangeListener</code> from the listener list.
     *
     * @param listener  the <code>PropertyChangeListener</code> to be removed
     */
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        pcs.removePropertyChangeListener(listener);
    }

    /**
     * Gets the minimum x value in the data set.
     *
     * @return Minimum x value
     */
    public float getMinX() {
        return minDataX;
    }

    /** 
     * Sets the data set's predicated minimum x value.
     *
     * @param minX  predicated minimum x value
     */
    public void setMinX(float minX) {
        // The single setters do not notify. Only setXRange() and setYRange() do.
        this.minDataX = minX;
    }

    /**
     * Gets the maximum x value in the data set.
     *
     * @return Maximum x value
     */
    public float getMaxX() {
        return maxDataX;
    }

    /** 
     * Sets the data set's predicated maximum x value.
     *
     * @param maxX  predicated maximum x value
     */
    public void setMaxX(float maxX) {
        this.maxDataX = maxX;
    }

    /** 
     * Sets the data set's predicated minimum and maximum x values.
     *
     * @param minX  predicated minimum x value
     * @param maxX  predicated maximum x value
     */
    public void setXRange(float minX, float maxX) {
        setMinX(minX);
        setMaxX(maxX);
        notifyChange();
    }

    /**
     * Gets the minimum y value in the data set.
     *
     * @return Minimum y value
     */
    public float getMinY() {
        return minDataY;
    }

    /** 
     * Sets the data set's predicated minimum y value.
     *
     * @param minY  predicated minimum y value
     */
    public void setMinY(float minY) {
        this.minDataY = minY;
    }

    /**
     * Gets the maximum y value in the data set.
     *
     * @return Maximum y value
     */
    public float getMaxY() {
        return maxDataY;
    }

    /** 
     * Sets the data set's predicated maximum y value.
     *
     * @param maxY  predicated maximum y value
     */
    public void setMaxY(float maxY) {
        this.maxDataY = maxY;
    }

    /** 
     * Sets the data set's predicated minimum and maximum y values.
     *
     * @param minY  predicated minimum y value
     * @param maxY  predicated maximum y value
     */
    public void setYRange(float minY, float maxY) {
        setMinY(minY);
        setMaxY(maxY);
        notifyChange();
    }

    /** 
     * Updates the minimum and maximum x and y values on a property change.
     *
     * @param evt   a <code>PropertyChangeEvent</code> object describing the event source
     *          and the property that has changed
     */
    public void propertyChange(PropertyChangeEvent evt) {
        // Any change to any waveform rebuilds all limits. When a generator thread fires this, the
        // rebuild and the notification run on that thread.
        globalLimits();
        notifyChange();
    }

    /**
     * Retrieves a list of values on a given x coordinate.
     *
     * @param x The x-coordinate of the models we are looking for values
     * @return A list of value pairs, one for every waveform containing the name of the waveform and the 
     *          corresponding x and y values.
     */
    public Iterator valueAt(double x) {
        List retList = new ArrayList();
        
        Iterator waves = getWaveforms();
        XpWaveformSource theWave;
        int numWavesInModel = 0;
        while (waves.hasNext()) {
            theWave = (XpWaveformSource) waves.next();
            // There is one pair per waveform, in the order they were added. x is narrowed to float
            // for the lookup but kept as a double in the pair. A waveform inactive at x gives NaN.
            double yVal = theWave.getValue((float) x);
            retList.add(new XpWaveformValuePair(theWave.getWaveformName(), x, yVal));

            numWavesInModel++;
        }
        return retList.iterator();
    }

    /**
     * Gets the manual notification flag.
     * @see XpPlotModel#setManualNotify(boolean flag)
     * @return <code>true</code> if we are not firing 
     *          changes to all the objects that are listening
     *          on changes to us.
     */
    public final boolean getManualNotify() {
        return manualNotify;
    }

    /**
      * Tells us whether or not to pass model changes
      * immediately to the <code>Plotter</code>.  If
      * this method sets the flag to <code>true</code>,
      * then the objects which change the model will have to
      * call <code>notifyListeners</code>.  This is a great
      * performance enhancement if several changes to the model happen
      * at once.
      * <p/>
      * If this flag is <code>true</code>, then
      * the objects on which we rely must manually fire
      * a property change event.  The normal event for 
      * clearing out and adding waveforms won't apply.
      */
    public final void setManualNotify(boolean flag) {manualNotify = flag;}
}
