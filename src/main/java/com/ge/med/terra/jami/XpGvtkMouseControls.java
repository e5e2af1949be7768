/*
 * Replaces the drag mapping of XpImageMouseControls, choosing zoom, pan or wwwl from the button
 * and shift state and passing along the drag offsets transX and transY.
 */
package com.ge.med.terra.jami;

import java.awt.event.MouseEvent;

/**
 * Image mouse controls with an alternative drag mapping.
 */
public class XpGvtkMouseControls extends XpImageMouseControls 
{
    
    @Override
    protected boolean dragDispatch( final MouseEvent me, final double transX, final double transY )
    {
        boolean performed = false;
        int modifiers = me.getModifiers();
        final boolean button1 = (MouseEvent.BUTTON1_MASK & modifiers) != 0;
        final boolean button2 = (MouseEvent.BUTTON2_MASK & modifiers) != 0;
        final boolean button3 = (MouseEvent.BUTTON3_MASK & modifiers) != 0;
        final boolean shift = (MouseEvent.SHIFT_MASK & modifiers) != 0;

        // The right button takes precedence: with shift it zooms, otherwise it pans. The middle
        // button, or the left button with shift, calls wwwl. A plain left drag matches nothing and
        // returns false.
        if ( button3 )
        {
            // right mouse button
            if ( shift )
            {
                // right mouse button with shift
                zoom(transX, transY);
                performed = true;
            }
            else
            {
                // right mouse button only
                pan(transX, transY);
                performed = true;
            }
        }
        else
        if ( button2 || ( button1 && shift ))
        {
            wwwl(transX, transY);
            performed = true;
        }
    
        return performed;
    }

}
