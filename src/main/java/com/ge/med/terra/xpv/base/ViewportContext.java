package com.ge.med.terra.xpv.base;

/**
 * The context of a port, set as its "ViewportContext" client property; the screen
 * passes it on to the control panels when it changes.
 */
public interface ViewportContext
{
}
