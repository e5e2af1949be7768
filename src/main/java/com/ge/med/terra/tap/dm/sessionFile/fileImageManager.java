package com.ge.med.terra.tap.dm.sessionFile;

import com.ge.med.terra.tap.Tap;
import com.ge.med.terra.tap.dm.peer.DMiImage;

import java.lang.ref.WeakReference;
import java.util.Vector;

/**
 * This class manages the loading and unloading of images, it makes sure there
 * is enough meory but doesn't waste it
 */
public class fileImageManager {

    /**
     * Holds WeakReferences, so registering an image never keeps it alive. Entries whose image has
     * been collected are dropped by every scan of the list.
     */
    Vector list = new Vector();
    Thread loader;
    /**
     * Both limits are in bytes and are replaced in the constructor.
     */
    int maxMemory = 80000000;
    int minMemory = 60000000;
    int currentMemory;
    /**
     * Starts true, so wake() ignores new images until setPause(false) is called.
     */
    private boolean pause = true;
    private static fileImageManager mgr = null;

    boolean sleep = true;
    Object lock = new Object();

    /**
     * Grows with every access() call. Among images of equal state the scans pick the smallest
     * number, which is the image touched earliest.
     */
    int accessCount = 0;

    /**
     * Constructor (singleton pattern)
     */
    private fileImageManager(int memoryLimit) {

        //Save the maz memory settings
        maxMemory = memoryLimit * 1024 * 1024;
        // The property value is in megabytes: 20 gives maxMemory 20,971,520 and minMemory
        // 15,728,640. A limit of 2048 or more overflows int in the first product, and above 682
        // the product maxMemory * 3 exceeds int, so it is computed as a long.
        minMemory = (int) ((long) maxMemory * 3 / 4);

        // Create a new thread for the image loader and activate it
        // (the process will idle util there is something for it to do)
        loader = new Thread() {
            public void run() {
                imageLoader();
            }
        };
        loader.setName("fileImageManager Image Loader");
        // Daemon, so the loader never keeps the JVM running; lowest priority, so loading yields to
        // other threads.
        loader.setDaemon(true);
        loader.setPriority(Thread.MIN_PRIORITY);
        loader.start();


    }// fileImageManager() constructor

    /**
     * Get imageManger instance
     */
    public static fileImageManager getInstance() {

        // If the loader thread has died, a new instance is made with an empty list, so images
        // registered with the old one are no longer managed.
        if (mgr == null || !mgr.loader.isAlive()) {
            if (mgr != null) {
                Tap.log.warning("Image loader died restarting");
            }

            //Get the memory limit setting
            String mem = "20";
            try {
                mem = Tap.getProperty("tap.dm.ImageMemory", "20");
            } catch (Exception ex) {
            }

            // create a new instance of the ImageManager
            int memoryLimit = Integer.parseInt(mem);
            mgr = new fileImageManager(memoryLimit);
        }

        // return the instance
        return mgr;

    }// getInstance() method



    /**
     * Image loader thread
     */

    private void imageLoader() {

        // n counts passes. Only every fifth pass checks in with lock, so up to four loads or
        // unloads can happen between checks.
        int n = 0;
        DMiImage toLoad;
        DMiImage toUnload;

        // Wait a little
        try {
            Thread.sleep(10);
        } catch (Exception ex) {
        }

        // Loop forever
        while (true) {
            // Memory is measured once per pass. Below minMemory any candidate loads. From
            // minMemory up to maxMemory only must-load images load. At maxMemory or above, a
            // must-load image loads after one unload and other candidates are skipped.
            currentMemory = this.calcMemory();

            // Count to 5
            n = (n + 1) % 5;

            // If 5 has been accomplished
            if (n == 0) {
                // If the last pass did work, pause 1 ms and go on; otherwise block until wake()
                // clears sleep. Resetting sleep to true makes the next check block unless work or
                // a wake happens first.
                try {

                    // Lock the lock object
                    synchronized (lock) {
                        // Sleep a little to let the runtime keep up
                        if (!sleep) {
                            Thread.sleep(1);
                        }

                        // Keep sleeping until someone wakes you up
                        while (sleep) {

                            // Wait for the lock, catch any interrupteupts
                            try {
                                // wait() releases lock, and the loop rechecks sleep after spurious
                                // wakeups and interrupts.
                                lock.wait();
                            } catch (InterruptedException ex) {
                                Tap.log.warning("Image loader wait interrupted");
                            }

                        }

                        // Im not going to sleep anymore
                        sleep = true;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }// if

            // maximim unloaded
            toLoad = this.maxUnLoaded();

            // minimum loaded
            toUnload = this.minLoaded();

            // if there is an image to load
            if (toLoad != null) {

                // If memory is getting short and either the limit is reached or
                // this image doesn't need to be loaded to present
                // the display (is only a preload)
                if (minMemory <= currentMemory
                        && (maxMemory <= currentMemory
                        || !State.isMustLoad(toLoad))) {

                    // If this image needs to be loaded to present the display
                    if (State.isMustLoad(toLoad)) {

                        // if there is an image to unload
                        if (toUnload != null) {

                            // unload it before the load to save memory
                            toUnload.unloadImage();
                            State.setUnload(toUnload);
                        }

                        // Load this image
                        toLoad.loadImage();
                        State.setLoad(toLoad);
                        // Marks progress, so the next check only pauses instead of waiting.
                        sleep = false;
                    }
                } else {

                    // there is enough memory, so load it
                    toLoad.loadImage();
                    State.setLoad(toLoad);
                    sleep = false;
                }
            } else {

                // Unload when the memory limit is exceeded
                if (toUnload != null) {
                    // Without a load candidate, images are unloaded only above maxMemory, one per
                    // pass.
                    if (maxMemory < currentMemory) {
                        toUnload.unloadImage();
                        State.setUnload(toUnload);
                        sleep = false;
                    }
                }
            }
        }// while (true)

    }// imageLoader() method



    /**
     * maximim unloaded Code
     */

    private DMiImage maxUnLoaded() {

        // Returns the image with the highest state above zero, with ties going to the lowest
        // access number, or null if no state is above zero.
        int i = 0;
        int maxVal = 0;
        DMiImage maxCom = null;

        // loop for all images
        for (i = 0; i < list.size();) {

            // Try and get a refrence to this image
            DMiImage image = (DMiImage) ((WeakReference) list.get(i)).get();

            // if this image is no longer referenced by any one
            if (image == null) {

                // remove it from the list
                list.remove(i);
            } else {
                // if this is the maximim find

                if (image.getState() > maxVal
                        || (image.getState() == maxVal && null != maxCom && image.getAccess() < maxCom.getAccess())) {    // lowest access number if the same

                    // remember the new max, look for a new max
                    maxVal = image.getState();
                    maxCom = image;

                }

                // look at the next image
                i++;

            }// if not null

        }// for all images

        // return the maximim unloade
        return maxCom;

    }// maxUnLoaded() method





    /**
     * Minimum Loaded Code
     */

    private DMiImage minLoaded() {

        // Returns the image with the lowest state below zero, with ties going to the lowest access
        // number, or null if no state is below zero.
        int i = 0;

        int minVal = 0;
        DMiImage minImage = null;

        // loop for all images
        for (i = 0; i < list.size();) {

            // Try and get a refrence to this image
            DMiImage image = (DMiImage) ((WeakReference) list.get(i)).get();

            // if this image is no longer referenced by any one
            if (image == null) {

                // remove it from the list
                list.remove(i);
            } else {
                // if this is the lowest find
                if (image.getState() < minVal
                        || (image.getState() == minVal && null != minImage && image.getAccess() < minImage.getAccess())) { // Used lowest access number if states are equal

                    // remember the new lowest, look for a new lowest
                    minVal = image.getState();
                    minImage = image;

                }
                // look at the next image
                i++;

            }// if not null
        }// for all images

        // return the minium loaded
        return minImage;

    }// minLoaded() method



    /**
     * Add an image to process
     */

    public void addImage(DMiImage image) {

        // Add the image to the list
        State.setInitalState(image);
        // The initial state is set first, so a scan never finds the image without one.
        list.add(new WeakReference(image));

        // if activating is required
        this.wake();

    }// addImage() method


    public void access(DMiImage image) {
        accessCount++;
        image.setAccess(accessCount);
    }



    /**
     * Preload method
     */
    public void setPreLoad(DMiImage image) {

        // set the state of this refrence
        State.setPreLoad(image);

        // Does not wake the loader; startLoading() does.
        this.access(image);

    }//setPreLoad() method


    /**
     * Mark an image for unloading
     */

    public void setPreUnload(DMiImage image) {
        // set the state of this refrence
        State.setPreUnload(image);

        this.access(image);

    }// setPreUnload() method


    public void startLoading() {

        // if activating is required
        this.wake();

    }



    /**
     * Wake the image manager Code
     */

    private void wake() {
        // Returns without notifying while paused.
        if (pause) {
            return;
        }

        // lock the lock
        synchronized (lock) {
            sleep = false;
            lock.notifyAll();
        }
    }



    /**
     * Calculate the amount of memory being used.
     */
    private int calcMemory() {
        return calcMemory(list);
    }

    /**
     * Sums memorySize() over every live image in the list.
     */
    private int calcMemory(Vector list) {

        int i = 0;
        int total = 0;

        // loop for all images
        for (i = 0; i < list.size();) {

            // Try and get a refrence to this image
            DMiImage image = (DMiImage) ((WeakReference) list.get(i)).get();

            // if this image is no longer referenced by any one
            if (image == null) {

                // remove it from the list
                list.remove(i);
            } else {
                // add the size of this image
                total += image.memorySize();


                // look at the next image
                i++;

            }// if not null
        }// for all images


        // return the total memory used by all loaded images
        return total;

    }// calcMemory() method

    public boolean isPause() {
        return pause;
    }

    /**
     * Unpausing wakes the loader at once.
     */
    public void setPause(boolean pause) {
        this.pause = pause;
        if (!pause) {
            startLoading();
        }
    }


}// Image Manager Class
