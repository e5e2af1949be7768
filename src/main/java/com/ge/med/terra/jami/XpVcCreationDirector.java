package com.ge.med.terra.jami;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * XpVcCreationDirector objects are a flexible way to create and control the creational
 * behavior for XpVisualComponent objects.
 */
public class XpVcCreationDirector
    extends JPanel
    implements
        XpViewportDirector,
        DragSourceListener,
        DragGestureListener {
    /**
     * Factories are keyed by the component shown for them in this panel.
     */
    private Vector viewports = new Vector();
    private HashMap factories = new HashMap();
    private GridLayout gridLayout = new GridLayout();

    /**
     * Creates a utility object which allows one to disconnect all viewports and remove/add
     * specified factories producing objects that user can create by dragging with mouse.
     */
    public XpVcCreationDirector() {
        super();
        gridLayout.setColumns(2);
        this.setLayout(gridLayout);
        DragSource dragSource = DragSource.getDefaultDragSource();
        // The panel itself is the gesture source, so a drag anywhere on it reaches
        // dragGestureRecognized.
        dragSource.createDefaultDragGestureRecognizer(this,
                                                      DnDConstants.
                                                      ACTION_COPY_OR_MOVE,
                                                      this);
    }

    /**
     * Adds new factory represented by specified component object into own factories list.
     */
    public void addFactory(JComponent component, XpVcFactory factory) {
        component.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        this.add(component,
                 null);
        // The row count includes the new component and rounds up for two columns: 3 components
        // give (3 + 1) / 2 = 2 rows.
        gridLayout.setRows( (getComponentCount() + 1) / gridLayout.getColumns());
        factories.put(component,
                      factory);
    }

    /**
     * Adds new factory represented by specified label name into own factories list.
     */
    public void addFactory(String label, XpVcFactory factory) {
        addFactory(new JLabel(label),
                   factory);
    }

    /**
     * Removes specified factory component from factories list.
     */
    public void removeFactory(JComponent comp) {
        // Only the mapping is removed. The component stays in the panel, but dragging it no longer
        // starts a drag.
        factories.remove(comp);
    }

    /**
     * Accepts a list of XpViewport objects to some creational behavior.
     */
    public void connectViewport(XpViewport viewport) {
        viewports.add(viewport);
    }

    /**
     * Removes a XpViewport object from a list of viewports.
     */
    public void disconnectViewport(XpViewport viewport) {
        viewports.remove(viewport);
    }

    /**
     * Removes all XpViewport objects from the list of viewports.
     */
    public void disconnectAllViewports() {
        // Iterates over a copy because disconnectViewport removes from the vector. Removing while
        // iterating the original would throw ConcurrentModificationException.
        for (Iterator iter = new Vector(viewports).iterator(); iter.hasNext(); ) {
            XpViewport element = (XpViewport) iter.next();
            disconnectViewport(element);
        }
    }

    /**
     * Initiates drag operation. This method is a part of DnD protocol.
     */
    public void dragGestureRecognized(DragGestureEvent dge) {
        if (this == dge.getComponent()) {
            // When no child lies under the origin this returns the panel, which has no factory, so
            // no drag starts.
            Component comp = getComponentAt(dge.getDragOrigin());
            XpVcFactory factory = (XpVcFactory) factories.get(comp);
            if (factory != null) {
                DragSource dragSource = DragSource.getDefaultDragSource();
                // The factory itself is the transferred data.
                dragSource.startDrag(dge,
                                     DragSource.DefaultMoveDrop,
                                     factory,
                                     this);
            }
        }
    }

    /**
     * Sent when the drag operation has terminated with a drop on or after
     * the drop target.  This method is a part of DnD protocol.
     */
    public void dragDropEnd(DragSourceDropEvent dsde) {
        XpLog.logger().finest("source dragDropEnd: " + dsde.getDropSuccess());
    }

    /**
     * Called as the hotspot enters a platform dependent drop site.  This method is a
     * part of DnD protocol.
     */
    public void dragEnter(DragSourceDragEvent dsde) {
        XpLog.logger().finest("source dragEnter");
    }

    /**
     * Called as the hotspot exits a platform dependent drop site. This method is a
     * part of DnD protocol.
     */
    public void dragExit(DragSourceEvent dse) {
        XpLog.logger().finest("source dragExit: " + dse.getDragSourceContext().getComponent());
    }

    /**
     * Called as the hotspot moves over a platform dependent drop site.  This method is a
     * part of DnD protocol.
     */
    public void dragOver(DragSourceDragEvent dsde) {
        XpLog.logger().finest("source dragOver");
    }

    /**
     * Called when the user has modified the drop gesture. This method is a
     * part of DnD protocol.
     */
    public void dropActionChanged(DragSourceDragEvent dsde) {
        XpLog.logger().finest("source dropActionChanged");
    }
}
