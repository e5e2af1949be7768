package com.ge.med.idc;

/**
 * Containers whose scenes (images) can be selected one by one.
 */
public interface SceneSelectionCapable extends Capable {

    public void setSceneSelection(int index, int state);

    public int getSceneSelection(int index);
}
