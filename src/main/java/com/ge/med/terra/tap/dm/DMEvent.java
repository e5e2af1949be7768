package com.ge.med.terra.tap.dm;

import java.util.EventObject;

/**
 * A session event, e.g. id 1 when a composite has been installed; the source names the
 * composite (its path) and the location tells where it is stored.
 */
public class DMEvent extends EventObject {

    private final int id;
    private final Object location;

    public DMEvent(int id, Object source, Object location) {
        super(source);
        this.id = id;
        this.location = location;
    }

    public int getID() {
        return id;
    }

    public Object getLocation() {
        return location;
    }
}
