package com.ge.med.terra.jami.plot;

import com.ge.med.terra.jami.XpLog;

import java.awt.Color;
import java.awt.Shape;
import java.awt.Stroke;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
  * This class is intended as a demo and prototype class for a
  * future class which will be capable of receiving data
  * from an internal or external source.
  */
public class XpDynamicWaveform extends XpWaveformSource {

    /**
      * This is the <code>XpWaveform</code> instance on which
      * this <code>XpWaveformSource</code> depends.
      */
    private XpWaveform theWaveform = null;

	/**
	  * This gives the size of the X window that we will allow
	  * ourselves to plot before scrolling begins.  Thus, the window
	  * will take on the values
      * <pre>  
      *   [currTime-timeWindowSize, currTime] 
      * </pre>
	  * This size will be represented as a float to exactly match
	  * the <code>XpWaveform</code> class.
      * <p>
	  * If you view the data, you might wish to consider capping the 
      * size of the window that will be shown to the user; a normal
	  * range will be 10-15 seconds.
	  */
    private float timeWindowLength = (float)(3.0 * (Math.PI)); // pi = 180 degrees

    /**
	  * This gives the number of data points which will be represented
	  * at a given time.  This is used so that we can add a couple of 
	  * more data points beyond <code>dataPointWindow</code>
	  * because removing <code>POINT_LEEWAY</code> data
	  * points one-by-one is ugly.
	  * <p/>
      * See <code>POINT_LEEWAY</code> as well.
	  */
    private int dataPointWindow = 512;
    
    /**
      * Compensation for choppiness in scrolling when a new point
      * is added.  So, we will remove <code>POINT_LEEWAY</code> number
      * points after a specific point has been added which fails
      * the test
      * <pre>
      *   theWaveform.size() <= POINT_LEEWAY + dataPointWindow;
      * </pre>
      */
    private static final int POINT_LEEWAY = 50;

    /**
      * The <code>DynamicPlotter</code> will poll this field in
      * <code>getMinX()</code> before allowing any plotting of this
      * <code>Scrollable</code>.  If <code>playing</code> is
      * <code>false</code>, then the plotter will immediately go
      * to the first data point entered into this <code>DynamicPlotter</code>.
      */
    private volatile boolean playing = false;
    
    /**
      * The <code>WaveformGenerator</code> that will add data
      * points to <code>theWaveform</code>.
      */
    private WaveformGenerator wg = null;

    /**
      * Constructs an <code>XpDynamicWaveform</code>
      * with the given name.
      * @param name	the name of this <code>XpDynamicWaveform</code>
      */
    private XpDynamicWaveform(String name) {
        super(name);
        // The waveform exists before any generator, because every generator's addPoint() writes
        // into it.
        theWaveform = new XpWaveform(name);

        //default generator; started by the creation methods
        wg = new DemoWaveformGenerator();
    }

    /**
      * Constructs an <code>XpDynamicWaveform</code>
      * with the given name and retrieves data from
      * the given <code>URL</code>.
      * @param name     the name of this <code>XpDynamicWaveform</code>
      */
    private XpDynamicWaveform(String name, String url) {
      // this(name) creates a demo generator that is replaced here without being started. Only
      // startGenerator() starts a thread.
      this(name);
      
      //override the generator
      wg = new URLWaveformGenerator(url);
    }

    /**
      * This creation method constructs a demo <code>XpDynamicWaveform</code> 
      * which returns an endless cosine wave of data.
      */
    public static XpDynamicWaveform getDemoDynamicWaveform() {
        XpDynamicWaveform xdw = new XpDynamicWaveform("Sine Wave");
        // The thread starts before this returns, so points can arrive before the caller adds the
        // waveform to a model.
        xdw.startGenerator();
        return xdw;
    }

    /**
     * This creation method connects to the given <code>URL</code>
     * holding the data.  
     * <p/>
     * This data must be in the format
     * <pre>
     *    x_value1 y_value1
     *    x_value2 y_value2
     *    x_value3 y_value3
     *    ...
     *    x_valueN y_valueN
     * </pre>
     */
    public static XpDynamicWaveform getURLDynamicWaveform(String name, String url) {
        XpDynamicWaveform xdw = new XpDynamicWaveform(name, url);
        xdw.startGenerator();
        return xdw;
    }

    /**
      * This <code>Shape</code> will change, depending on the
      * position of the <code>Scrollable</code>
      * which holds this <code>XpDynamicWaveform</code>.
      *
      * @return	the <code>Shape</code> which
      *			will be drawn by the plotter.  This shape
      *			will be translated before drawing.
      */
    public Shape getWaveform() {return theWaveform.getWaveform();}

    /**
      * Gets the Y value for the <code>Scrollable</code>
      * at the given X value.  This <code>Scrollable</code>
      * is responsible for determining whether it is active
      * at the given X value.  If it is inactive, then it
      * should simply return NaN.
      *
      * @return	the Y value on this
      *			<code>Scrollable</code> at the given x value.
      *			If the <code>Scrollable</code> is inactive at the
      *			given x value, it should simply return NaN.
      */
    public float getValue(float xVal) {return theWaveform.getValue(xVal);}

    /**
      * @return the smallest active X value of this
      *			<code>Scrollable</code>.
      */
    public final float getMinX() {
        return getMinActiveX();
    }

    /**
      * @return the largest active X value of this
      *			<code>Scrollable</code>.
      */
    public final float getMaxX() {
        return getMaxActiveX();
    }

    /**
      * @return the smallest Y value of this
      *			<code>Scrollable</code>.  If the
      *			method has not yet been called, return the
      *			floating point value for negative infinity.
      *		
      * @see <code>Float, public static final float NEGATIVE_INFINITY</code>
      */
    public final float getMinY() {
        return theWaveform.getMinY();
    }

    /**
      * @return the largest Y value of this
      *			<code>Scrollable</code>.  If the
      *			method has not yet been called, return the
      *			floating point value for positive infinity.
      * @see <code>Float, public static final float POSITIVE_INFINITY</code>
      */
    public final float getMaxY() {
        return theWaveform.getMaxY();
    }

    public Stroke getStroke() {
        return theWaveform.getStroke();
    }

    /** 
     * Sets the stroke.
     * @param stroke The new stroke
     */
    public void setStroke(Stroke stroke) {
        theWaveform.setStroke(stroke);
    }

    /**
     * Gets the color.
     * @return The color
     */
    public Color getColor() {
        return theWaveform.getColor();
    }
    
    /**
     * Sets the color of this
     * <code>Scrollable</code>.  This is a
     * hint to the <code>Plotter</code> as to what color
     * we would like this <code>Scrollable</code> to be.
     *
     * @param c	the color of this <code>Scrollable</code>.
     *			This is merely a hint to the <code>Plotter</code>
     *			as to what color we would like this
     *			plot.
     */
    public void setColor(Color c) {
        theWaveform.setColor(c);
    }

	/**
	  * Generates the smallest X value which is active.  If not playing,
	  * or if the largest X value minus <code>timeWindowLength</code>
	  * is negative, then return the smallest X value of the data.
	  * Otherwise, return the largest X value minus <code>timeWindowLength</code>.
	  */
    private float getMinActiveX() {
        float maxX = theWaveform.getMaxX();
        float minX = theWaveform.getMinX();
        // With maxX 20 and a window of 3*PI (about 9.42), the active range starts at about 10.58.
        float minActiveX = maxX - timeWindowLength;

        //if we aren't playing, then show all data
        if (!playing) return minX;
        // Until maxX passes the window length (for example maxX 5), the window would start below
        // zero, so all data from minX is shown.
        if (minActiveX < 0) return minX;
        return minActiveX;
    }

	/**
	  * Generates the largest X value which is active.  If not playing,
	  * then return the largest X value of the data.  Otherwise, return
	  * the larger of that value and the smallest X value plus
	  * <code>timeWindowLength</code>.
	  */
    private float getMaxActiveX() {
        float maxX = theWaveform.getMaxX();
        float minX = theWaveform.getMinX();
        // While the data is shorter than the window, the axis extends to minX plus the window.
        // With minX 0.157 this gives about 9.58, so the plot does not stretch as points arrive.
        float maxActiveX = minX + timeWindowLength;
        
        // Before the first generated point, the full data range is reported.
        if (!playing) { return maxX; }
        if (maxActiveX > maxX) return maxActiveX;
        else return maxX;
    }

	/**
	  * Starts the <code>WaveformGenerator</code>.
	  * <p/>
   	  * Note that <code>XpWaveformSource</code> needs to 
  	  * add the data points in <code>Floating Point</code> format.  This
	  * is a difference between the dynamic plotting code and
	  * the non-dynamic plotting code.
	  */
	private void startGenerator() {
		if (wg != null) wg.start();
	}

	/**
	  * This is a demo class for generating cosine points.
     */
    protected class DemoWaveformGenerator extends WaveformGenerator {
        // [0, 2PI] into 40 sections
        private float currTime = 0;
        /**
         * This gives 40 points per cosine period. At one point per 100 ms, a cycle takes about 4
         * s, and the 3*PI window holds about 60 points.
         */
        private final float dT = (float)(2 * Math.PI / 40.0);	// the change in time between successive x values

        /**
          * The target method - runs while <code>keepRunning</code> == <code>true</code>.
          */
        public void run() {
            float rndValue = 0;
            while(keepRunning) {
                // An interrupt is swallowed and the loop keeps going. Only pleaseStop(), through
                // keepRunning, ends it.
                try {Thread.sleep(100);} catch(InterruptedException ie) {}
				rndValue = (float)Math.cos((double)currTime);
				// Time is advanced before the point is added, so the first point is (dT, 1): x is
				// one step ahead of the angle used for y.
				currTime += dT;
                addPoint(currTime, rndValue);
				// After the first point, getMinX() and getMaxX() switch from the full range to the
				// scrolling window.
				playing = true;
                notifyListeners();
            }
        }
    }

	/**
	  * This is a class for retrieving data points from a <code>URL</code>.
	  * <p/>
   	  * Note that <code>XpWaveformSource</code> needs to 
  	  * add the data points in <code>Floating Point</code> format.  This
	  * is a difference between the dynamic plotting code and
	  * the non-dynamic plotting code.
	  */
    protected class URLWaveformGenerator extends WaveformGenerator {
        
        private BufferedReader dataReader = null;

        /**
         * Constructs the generator with an input stream pointed to the 
         * given <code>URL</code>.
         */
        public URLWaveformGenerator(String urlStr) {
            // With a null URL, or when opening fails, dataReader stays null. run() then adds
            // (x+0.1, 0) on every pass without end.
            if (urlStr != null) {
              try {
                URL url = new URL(urlStr);
                InputStream inStr = url.openStream();
                // The reader uses a 100-character buffer.
                dataReader = new BufferedReader(new InputStreamReader(inStr), 100);
                if (dataReader != null) 
                  XpLog.logger().fine("CONNECTION: "+url);
              } catch (MalformedURLException me) {
                XpLog.logger().warning("XpDynamicWaveform::EXCEPTION: "+me);
              } catch (IOException ioe) {
                XpLog.logger().warning("XpDynamicWaveform::EXCEPTION: "+ioe);
              }
            }
        }

        public void run() {
            String dataLine = null;
            StringTokenizer strTok = null;
            String dataToken = null;
            Float x, y;
            float dataX=0, dataY=0;
            // There is no sleep in this loop. Points are added as fast as lines arrive, or with no
            // pause at all when there is no reader.
            while (keepRunning) {
              /*
               * 1.Read data
               */
              if (dataReader != null) {
                try {
                  // readLine() blocks until a full line or the end of the stream, so pleaseStop()
                  // takes effect only after it returns.
                  dataLine = dataReader.readLine();
                  // if we have reached the end of the file, stop executing
                  if (dataLine == null) {
                    // The end of the stream stops the thread and falls through to the close step
                    // below.
                    keepRunning = false;
                    break;
                  }
                  // Each line must hold at least two whitespace-separated numbers, x then y. Any
                  // further tokens are ignored.
                  strTok = new StringTokenizer(dataLine);
                  dataToken = strTok.nextToken();
                  x = new Float(dataToken);
                  dataToken = strTok.nextToken();
                  y = new Float(dataToken);
                  dataX = x.floatValue();
                  dataY = y.floatValue();
                } catch (IOException ioe) {
                  // After an IOException, the loop ends and the reader is closed below.
                  XpLog.logger().warning("XpDynamicWaveform::EXCEPTION: "+ioe);
                  keepRunning = false;
                  break;
                } catch (NoSuchElementException nse) {
                  XpLog.logger().warning("XpDynamicWaveform::EXCEPTION: "+nse);
                  continue;
                } catch (NumberFormatException nfe) {
                  XpLog.logger().warning("XpDynamicWaveform::EXCEPTION: "+nfe);
                  continue;
                }
              } else {
                // for faking X values
                dataX += 0.1;
              }

              /*
               * 2. Add data point
               */
              addPoint(dataX, dataY);
              playing = true;
              notifyListeners();
            }
            /*
             * 3. Clean up
             */
            if (dataReader != null) {
              // The reader is closed only when the loop ends normally.
              try {
                dataReader.close();
              } catch (IOException ioe) {
                XpLog.logger().warning("XpDynamicWaveform::EXCEPTION: "+ioe);
              }
            }
        }
    }

    /**
      * This class reads data from a <code>URL</code>
      * or out of an internal wave and adds it to
      * our parent's <code>theWaveform</code>.
      * <p/>
      * Concrete generators subclass this class.
      */
    protected abstract class WaveformGenerator extends Thread {

        /**
          * Used to turn the thread off.
          */
        protected volatile boolean keepRunning = true;

        /**
         * must be filled in by protected internal classes
         */
        public abstract void run();

        /** 
          * Adds the point to this <code>XpDynamicWaveform</code>
          * and expunges old data, if necessary.
          * @param x	the x value to add
          * @param y	the y value to add
          */
        protected final void addPoint(float x, float y) {
            // addPoint() runs on the generator thread.
            theWaveform.addPoint(x, y);

            //check to see if we need to get rid of some data
            //points
            if (theWaveform.size() > XpDynamicWaveform.POINT_LEEWAY + dataPointWindow) {
                // The check first fires at size 563 (512 + 50 + 1). The oldest points, from index
                // 0, are removed in one batch of POINT_LEEWAY instead of one per new point.
                theWaveform.deletePoints(0, POINT_LEEWAY);
            }
        }

        /**
         * The loop exits only after its current pass finishes, which may include a 100 ms sleep or
         * a blocking read.
         */
        public void pleaseStop() {keepRunning = false;}
    }
}
