package com.ge.med.idc;

import java.beans.PropertyChangeListener;

import javax.swing.event.ChangeListener;

/**
 * Volume rendering functionality is provided by objects that implement the RenderEngine interface.
 */

public interface RenderEngine extends RenderBufferOwner {

    /**
     * Property key that selects the multipass policy through setProperty and getProperty. The
     * string itself is the key, so the constant name can change freely. Changing the text breaks
     * any code that matches on the literal value. The package-qualified form keeps this key apart
     * from shorter, unqualified property names that may share the same property table.
     */
    public final static String MULTIPASS_POLICY_PROPERTY = "com.ge.med.idc.mprender.MultipassPolicy";

    /**
     * Initialize a rendering run. When this method is called the rendering engine will generate default values for
     * any rendering parameters such as view direction, window/level and scaling that may have been left undefined
     * by properties.
     */
    public void initRender();

    /**
     * Executes the rendering operation.
     *
     * @param pass multipass rendering pass
     */
    public void render(int pass);

    /**
     * Clears the output pixel and z buffers to the background.
     */
    public void clearBuffers();

    /**
     * A RenderEngine may have 1 to N desired outputs. These outputs usually will be pixel buffers suitable for
     * display; they may sometimes have a different sample rate (pixel rate), allowing
     * both the actual displayed image, and a reduced size image that can be rotated for interaction to be produced.
     * This method returns the calibration of the output with the given index.
     *
     * @param index output index
     * @return slope used to convert from integer domain to floating domain.
     */
    public double getRescaleSlope(int index);

    /**
     * return intercept used to convert from integer domain to floating domain
     * @param index index
     * @return double
     */
    public double getRescaleIntercept(int index);

    /**
     * getNumOutputs
     *
     * @return int
     */
    public int getNumOutputs();

    /**
     * Get a reference to a MultipassAlgorithm instance capable of performing a render operation on
     * an instance of the implementing RenderEngine.
     *
     * @param index index the MultipassAlgorithm
     * @return the MultipassAlgorithm
     */
    public MultipassAlgorithm getMultipassAlgorithm(int index);

    /**
     * getSupportedMultipassAlgorithms
     *
     * @return MultipassAlgorithm[]
     */
    public MultipassAlgorithm[] getSupportedMultipassAlgorithms();

    /**
     * setProperty
     *
     * @param name String indicating the property whose value should be set.
     * @param value an Object representing the value of the property
     */
    public void setProperty(String name, Object value);

    /**
     * getProperty
     *
     * @param name String
     * @return Object
     */
    public Object getProperty(String name);

    /**
     * This function supports supplying a backgound color value, similar to the notion of a clear color in the GL specification.
     *
     * @param index output index
     * @param color Background fill color. Format: ((red << 16)|(green << 8)|blue), match the Color class.
     */
    public void setBackground(int index, int color);

    /**
     * The render operation may take some time, and a number of events are generated during its operation.  Listeners can
     * be attached and interested in these events using this method.
     *
     * @param task_monitor TaskMonitor to add
     */
    public void addTaskMonitor(TaskMonitor task_monitor);

    /**
     * Removes a previously added TaskMonitor.
     *
     * @param task_monitor TaskMonitor to remove
     */
    public void removeTaskMonitor(TaskMonitor task_monitor);
	
    /**
     * Provides access semantics for listener lists.
     *
     * @param propertyname String object
     * @param PropertyChangeListener PropertyChangeListener Object
     *
     */
    public void removePropertyChangeListener(String propertyname, PropertyChangeListener PropertyChangeListener);

    /**
     * Provides access semantics for listener lists.
     *
     * @param PropertyChangeListener PropertyChangeListener Object
     *
     */
    public void addPropertyChangeListener(PropertyChangeListener PropertyChangeListener);

    /**
     * Provides access semantics for listener lists.
     *
     * @param propertyname String object
     * @param PropertyChangeListener PropertyChangeListener Object
     *
     */
    public void addPropertyChangeListener(String propertyname, PropertyChangeListener PropertyChangeListener);

    /**
     * addChangeListener
     *
     * @param changeListener ChangeListener
     */
    public void addChangeListener(ChangeListener changeListener);

    /**
     * removeChangeListener
     *
     * @param changeListener ChangeListener
     */
    public void removeChangeListener(ChangeListener changeListener);

  }
