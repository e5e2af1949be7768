package com.ge.med.terra.tap.dm;

import com.ge.med.terra.tap.dm.peer.DMiJob;

/**
 * A request running in a session, wrapping the peer's job.
 */
public class DMJob {

    DMiJob peer;

    public DMJob(DMiJob peer) {
        this.peer = peer;
    }
}
