/*
 * Static helpers that keep a small integer state on a DMiImage. Positive values mean unloaded (1
 * initial, 2 pre-load, 3 must-load) and negative values mean loaded. Each transition fires only
 * from particular states and otherwise leaves the value unchanged.
 */
package com.ge.med.terra.tap.dm.sessionFile;

import com.ge.med.terra.tap.dm.peer.DMiImage;

// Positive states mean not loaded, negative states mean loaded.
class State {

    // *** update methods ***

    public static void setInitalState(DMiImage image) {
        image.setState(1);
    }

    public static void setMustLoad(DMiImage image) {
        image.setState(3);
    }

    // *** query methos ***

    public static boolean isLoaded(DMiImage image) {
        return image.getState() < 0;
    }

    public static boolean isMustLoad(DMiImage image) {
        return image.getState() == 3;
    }

    // *** transition methods ***

    public static void setPreLoad(DMiImage image) {
        if (image.getState() == 1)
            image.setState(2);
    }

    public static void setPreUnload(DMiImage image) {
        if (image.getState() == -1) {
            image.setState(-2);
        }
    }

    public static void setLoad(DMiImage image) {
        // Each unloaded value maps to its own loaded value: 1 becomes -3, 3 becomes -2 and 2
        // becomes -1. A value that is already negative falls to default and is kept.
        switch (image.getState()) {
            case 1:
                image.setState(-3);
                break;

            case 3:
                image.setState(-2);
                break;

            case 2:
                image.setState(-1);
                break;

            default:
                break;
        }
    }

    public static void setUnload(DMiImage image) {
        // Every loaded value returns to 1, so pre-load or must-load history is not kept across an
        // unload.
        switch (image.getState()) {
            case -1:
                image.setState(1);
                break;

            case -2:
                image.setState(1);
                break;

            case -3:
                image.setState(1);
                break;

            default:
                break;
        }
    }
}
