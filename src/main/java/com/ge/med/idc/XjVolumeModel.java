package com.ge.med.idc;

import java.beans.PropertyChangeListener;

import javax.swing.event.ChangeListener;

/**
 * The VolumeModel interface declares capabilities that an XJT object must provide in order to describe a volumetric
 * data set in terms of the X,Y and Z dimensions. This interface is a part of the XJT architecture because various
 * services/views in XJT  will show or expect to have access to volumetric data. So that the common thread of volumetric
 * data is represented in a consistent nanner each supported object in XJT that has volumetric data would be migrated
 * towards acknowledging this model.
 * 
 */

public interface XjVolumeModel {

    /**
     * Property designators used by component objects to register VolumeModel property changes.
     */
    public final static String VOLUME_SLICE = "VOLUME_SLICE";

    /**
     * Property name for changes to voxel data. It is kept distinct from VOLUME_SLICE, so a
     * listener registered under one name is not mixed up with changes to the other. Model data
     * events go through the change listeners instead.
     */
    public final static String VOXELS_PROPERTY = "VOXELS_PROPERTY";

    /**
     * Return the XjVolumeInfo object attached to this XjVolumeModel.
     *
     * @return Volume information encapsulated by the volume model
     */
    public XjVolumeInfo getVolume();

    /**
     * These are model events. Model events are only fired when actual data in the model (i.e. pixel values or
     * geometry) have changed. These are kept seperate from property events.
     *
     * @param changeListener listener to add
     */
    public void addChangeListener(ChangeListener changeListener);

    /**
     * removeChangeListener
     *
     * @param changeListener listener to remove
     */
    public void removeChangeListener(ChangeListener changeListener);

    /**
     * Provides access semantics for removing listeners from listener lists.
     *
     * @param listener listener to remove
     */
    public void removePropertyChangeListener(PropertyChangeListener listener);

    /**
     * Provides access semantics for listener lists.
     *
     * @param listener listener to add
     */
    public void addPropertyChangeListener(PropertyChangeListener listener);

    /**
     * Provides access semantics for listener lists.
     *
     * @param propertyname The property name
     * @param listener listener to add
     */
    public void addPropertyChangeListener(String propertyname, PropertyChangeListener listener);

    /**
     * This convenience method indicates that the voxels have been changed in one or more arbitrary ways. Only the clients
     * currently registered with the Model are notified, and only a single, generic property is provided.
     */
    public void voxelsChanged();

    /**
     * The VolumeModel has an internal property list to maintain additional information.
     *
     * @param key Object to use as the property key
     * @param aValue Object to use as the property value
     */
    public void putClientProperty(Object key, Object aValue);

    /**
     * Get a property from the property list.
     *
     * @see XjVolumeModel#putClientProperty
     * @param key Object to use as the property key
     *
     * @return Value of the property associated with the given key
     */
    public Object getClientProperty(Object key);
}
