package com.ge.med.terra.jami;

import java.awt.Component;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

/**
 * Abstract factory for visual components. The main idea is to have a
 * factory method that creates a new XpVisualComponent.
 */
public abstract class XpVcFactory
    implements
        Transferable {
    /**
     * Created on first use and shared by all factories.
     */
    private static DataFlavor flavor = null;
    private static String myClassName = "com.ge.med.terra.jami.XpVcFactory";

    /**
     * Returns DataFlavor object representing the class XpVcFactory. This method is a
     * part of DnD protocol implementation.
     * @return DataFlavor
     */
    public static DataFlavor getDataFlavor() {
        if (flavor == null) {
            try {
                flavor = new DataFlavor(Class.forName(myClassName),
                                        myClassName);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                // The VM exits if the class cannot be loaded.
                System.exit(0);
            }
        }
        return flavor;
    }
    // Transferable interface implementation

    public Object getTransferData(DataFlavor df) {
        // Comparison is by identity, so only the instance from getDataFlavor or
        // DataFlavor.stringFlavor matches. An equal flavor created elsewhere gets null.
        if (df == getDataFlavor()) {
            return this;
        } else if (df == DataFlavor.stringFlavor) {
            return this.toString();
        } else {
            return null;
        }
    }

    public DataFlavor[] getTransferDataFlavors() {
        // Own flavor first, then the string form.
        DataFlavor df[] = new DataFlavor[2];
        df[0] = getDataFlavor();
        df[1] = DataFlavor.stringFlavor;
        return df;
    }

    public boolean isDataFlavorSupported(DataFlavor df) {
        if (df == getDataFlavor() || df == DataFlavor.stringFlavor) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Creates new visual component for the specified viewport and coordinates.
     * @param viewport Viewport
     * @param coord Point
     * @return XpVisualComponent
     */
    public abstract XpVisualComponent createXpVisualComponent(Component viewport, Point coord);
}
