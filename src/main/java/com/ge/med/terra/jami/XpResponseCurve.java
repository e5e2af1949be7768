package com.ge.med.terra.jami;

/**
 * This class encapsulates the parameters needed to implement a response
 * curve.
 */
public class XpResponseCurve {

    // CONSTRUCTORS

    /**
     * Creates a new XpResponseCurve object.
     */
    public XpResponseCurve(double newX1, double newX2, double newK1,
						   double newK2) {
        X1 = newX1;
        X2 = newX2;
        K1 = newK1;
        K2 = newK2;
        init();
    }

    /**
     * Creates a new XpResponseCurve object.
     */
    public XpResponseCurve() {
        init();
    }

    // PRIVATE METHODS

    private void init() {
        // Must run after the fields are set. With the defaults, A = ln 3 / 150 (about 0.0073), so
        // the response beyond X1 grows by a factor K2 over X2 - X1.
        A  = Math.log(K2) / (X2 - X1);
    }

    // PUBLIC METHODS

    public double response(double spd, double offs) {
        // A negative speed is mirrored: speed and offset are negated, and the sign is restored at
        // the end. With the defaults, s = 100 and o = 250 give about 3 * 120 = 360.
        double o    = offs;
        double s    = spd;
        int    sgn = 1;
        if (s < 0) {
            s   = -s;
            o   = -o;
            sgn = -1;
        }
        double result = s;
        if (o <= X1 && o >= 0)
            result = Math.floor(s + K1 * o);
            else if (o < 0 && o >= -X1)
            result = Math.ceil(s + K1 * o);
        else if (o < -X1)     // out of bounds.
        {
            // The linear formula continues while s - K1*X1 has no log. Otherwise, with the
            // defaults, s = 100 and o = -250 give floor(80 / 3) = 26.
            if (s <= K1 * X1)
                result = Math.ceil(s + K1 * o);
            else
                result = Math.floor(Math.exp((A * (o + X1)) +
											 Math.log(s - K1 * X1)));
        }
            else if (o > X1)     // out of bounds.
            result = Math.ceil(Math.exp((A * (o - X1)) + Math.log(s + K1 * X1)));
        return (sgn * result);
    }

    // PRIVATE ATTRIBUTES

    private double X1 = 100;

    private double X2 = 250;

    private double K1 = 0.2;

    private double K2 = 3.0;

    private double A;
}
