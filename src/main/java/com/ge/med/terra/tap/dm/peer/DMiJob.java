package com.ge.med.terra.tap.dm.peer;

/**
 * A request that a session peer runs asynchronously.
 */
public interface DMiJob {
}
