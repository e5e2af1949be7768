/*
 * Lays out every child of a container at the container's full size with origin 0,0, so the
 * children overlap as a stack. Minimum and preferred sizes are both the fixed preferredSize (64 by
 * 64 unless set), whatever the children are.
 */
package com.ge.med.terra.jami;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Rectangle;

public class XpStackLayout implements LayoutManager {
    private Dimension preferredSize;
    private Rectangle vp;

    public XpStackLayout() {
        preferredSize = new Dimension(64, 64);
        vp = new Rectangle();
    }

    public void addLayoutComponent(String s, Component component) {

    }

    public final void setPreferredSize(Dimension dimension) {
        preferredSize.setSize(dimension);
    }

    public final Dimension getPreferredSize() {
        // Returns a copy so callers cannot change the stored size.
        return new Dimension(preferredSize);
    }

    public void layoutContainer(Container container) {
        Component acomponent[] = container.getComponents();
        // Reuses vp; moving it to 0,0 turns the container's bounds in its parent into child bounds
        // relative to the container.
        container.getBounds(vp);
        vp.setLocation(0, 0);
        for (int i = 0; i < acomponent.length; i++) {
            acomponent[i].setBounds(vp);
        }

    }

    public Dimension minimumLayoutSize(Container container) {
        return getPreferredSize();
    }

    public Dimension preferredLayoutSize(Container container) {
        return getPreferredSize();
    }

    public void removeLayoutComponent(Component component) {
    }
}
