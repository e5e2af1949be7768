package com.ge.med.terra.tap.dm.peer;

import java.util.Properties;

/**
 * Peer objects that also deliver auxiliary objects and take commands.
 */
public interface DMiObjectExt1 extends DMiObject {

    /**
     * @return the auxiliary object (a DMAuxObject) of that name, or null
     */
    public Object getAuxObject(String name, Properties details);

    public Object send(String[] cmds);
}
