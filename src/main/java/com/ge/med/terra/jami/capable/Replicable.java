package com.ge.med.terra.jami.capable;

/**
 * Implemented by components and graphics that can be copied onto another view.
 */
public interface Replicable {

    public Object clone();
}
