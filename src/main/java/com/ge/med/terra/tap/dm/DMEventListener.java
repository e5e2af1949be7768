package com.ge.med.terra.tap.dm;

import java.util.EventListener;

/**
 * Receives the events a session fires.
 */
public interface DMEventListener extends EventListener {

    public void actionPerformed(DMEvent event);
}
