package com.ge.med.terra.jami.image.patterns;

import java.awt.Color;

/**
 * The Mandelbrot set, coloured by escape time with a numbered palette.
 */
public class Mandelbrot {

    private static final int MAX_ITERATIONS = 64;

    private byte[] data;
    private int height;
    private int width;
    private float hueOffset;

    /**
     * @param data BGR byte triplets to fill
     * @param palname "palette" and a number; each number turns the colours by a quarter
     */
    public Mandelbrot(byte[] data, int height, int width, String palname) {
        this.data = data;
        this.height = height;
        this.width = width;
        int number = Integer.parseInt(palname.replaceAll("\\D", ""));
        hueOffset = number * 0.25f;
    }

    public void create() {
        double scale = 3.5 / width;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                double cr = -2.5 + x * scale;
                double ci = (y - height / 2.0) * scale;
                double zr = 0.0;
                double zi = 0.0;
                int n = 0;
                while (n < MAX_ITERATIONS && zr * zr + zi * zi < 4.0) {
                    double t = zr * zr - zi * zi + cr;
                    zi = 2 * zr * zi + ci;
                    zr = t;
                    n++;
                }
                int rgb = (n == MAX_ITERATIONS) ? 0
                    : Color.HSBtoRGB(hueOffset + (float) n / MAX_ITERATIONS, 0.8f, 1.0f);
                int i = 3 * (y * width + x);
                data[i] = (byte) rgb;
                data[i + 1] = (byte) (rgb >> 8);
                data[i + 2] = (byte) (rgb >> 16);
            }
        }
    }
}
