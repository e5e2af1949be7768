/*
 * Fills an interleaved BGR byte buffer with a checker board, picking each block's colour from a
 * fixed eight-entry table by its block column and row.
 */
package com.ge.med.terra.jami.image.patterns;

import com.ge.med.terra.jami.image.XpPatternImage;

import java.awt.Color;

/**
 * A checker board of CHECKER_BLOCK_DIM pixel blocks in eight colours.
 */
public class MultiColorChecker {

    private static final Color[] COLORS = { Color.red, Color.green, Color.blue, Color.yellow,
        Color.cyan, Color.magenta, Color.white, Color.black };

    /**
     * Fills BGR byte triplets.
     */
    public void create(byte[] data, int width, int height) {
        int dim = XpPatternImage.CHECKER_BLOCK_DIM;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Each block row shifts the colour index by three, so the block in column 1, row 1
                // takes (1 + 3) % 8 = 4, cyan.
                Color c = COLORS[((x / dim) + 3 * (y / dim)) % COLORS.length];
                int i = 3 * (y * width + x);
                data[i] = (byte) c.getBlue();
                data[i + 1] = (byte) c.getGreen();
                data[i + 2] = (byte) c.getRed();
            }
        }
    }
}
