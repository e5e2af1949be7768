package com.ge.med.terra.jami;

import com.ge.med.idc.Selectable;

/**
 * A component that holds selectable items.
 */
public interface XpSelectableOwner {

    /**
     * @return the selectable items of the component; entries may be null
     */
    public Selectable[] getSelectable();
}
