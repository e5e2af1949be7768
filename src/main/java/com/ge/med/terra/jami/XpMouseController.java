package com.ge.med.terra.jami;

import java.awt.Cursor;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.event.MouseInputListener;

/**
 * A mouse controller listens to the mouse events of its target component and
 * turns them into operations on that target (paging, pan, zoom, window/level,
 * rotation, selection).
 */
public interface XpMouseController extends MouseInputListener {

    /**
     * Sets the component the controller operates on; null detaches it.
     */
    public void setTarget(JComponent target);

    /**
     * The cursors shown while a controller mode is active.
     */
    public static class CustomCursor {
        public static final Cursor PAGE_CURSOR        = Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
        public static final Cursor PAN_CURSOR         = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
        public static final Cursor ZOOM_CURSOR        = Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR);
        public static final Cursor WL_CURSOR          = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
        public static final Cursor ROTATION_2D_CURSOR = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
        public static final Cursor ROTATION_3D_CURSOR = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);

        private CustomCursor() { }
    }

    /**
     * The icons of the controller modes (blank placeholders).
     */
    public static class CustomIcon {
        public static final Icon ROTATION3D_ICON = blank();
        public static final Icon ZOOM_ICON       = blank();
        public static final Icon PAN_ICON        = blank();
        public static final Icon WL_ICON         = blank();
        public static final Icon SELCET_ICON     = blank();

        private CustomIcon() { }

        private static Icon blank() {
            return new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
        }
    }
}
