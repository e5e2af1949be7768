/*
 * Mouse controller that reacts to no events: every callback is MouseInputAdapter's empty default,
 * and setTarget ignores its argument.
 */
package com.ge.med.terra.xpv.mouseController;

import com.ge.med.terra.jami.XpMouseController;

import javax.swing.JComponent;
import javax.swing.event.MouseInputAdapter;

public class SelectMouseController extends MouseInputAdapter implements XpMouseController
{
    public void setTarget(JComponent target)
    {
    }

}
