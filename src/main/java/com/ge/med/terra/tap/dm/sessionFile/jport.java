/*
 * Shows a set of images for testing in a new scrollable window, one label per image.
 */
package com.ge.med.terra.tap.dm.sessionFile;

import java.awt.GridLayout;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Test display: shows images in a window.
 */
class jport {

    static void display(BufferedImage[] images) {
        if (images == null)
            return;
        // Up to four columns and at least one, with rows added as needed; e.g. 6 images give 4
        // columns in 2 rows, and an empty array gives one column.
        JPanel panel = new JPanel(new GridLayout(0, Math.min(4, Math.max(1, images.length))));
        for (int i = 0; i < images.length; i++)
            if (images[i] != null)
                panel.add(new JLabel(new ImageIcon(images[i])));
        JFrame frame = new JFrame("dicomImageGen");
        // Disposing on close shuts only this window, not the application.
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.getContentPane().add(new JScrollPane(panel));
        frame.pack();
        frame.setVisible(true);
    }
}
