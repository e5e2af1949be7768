package com.ge.med.terra.jami.annotation;

import com.ge.med.terra.jami.CPoint;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Derives orientation text for each image edge from the patient coordinates of the image corners.
 */
public class XpRASAnnotation {
  // Decimal format string
  private static final DecimalFormat df = new DecimalFormat("###0");
  
  private static final double TOLERANCE = 0.1;
  
  private static final DeltaCmp deltacomp = new DeltaCmp();
  private CPoint bl = new CPoint((byte) 2);
  private CPoint center = new CPoint((byte) 2);
  
  private delta_s[] dnord = new delta_s[3];
  private delta_s[] dsud = new delta_s[3];
  private delta_s[] dest = new delta_s[3];
  private delta_s[] douest = new delta_s[3];
  
  
  private String nord = "";
  private String sud = "";
  private String est = "";
  private String ouest = "";
  
  {
    for (int i=0; i<dnord.length; i++) {
      dnord[i] = new delta_s();
      dsud[i] = new delta_s();
      dest[i] = new delta_s();
      douest[i] = new delta_s();
    }
  }
  
  /**
   * Sets anatomic orientation.
   * <p>
   * Patient coordinates must always be specified in vector base C, where
   *
   * <pre>
   * C.x = Right to Left vector
   * C.y = Anterior to Posterior
   * C.z = Inferior to Superior
   * </pre>
   *
   * Parameters orgin, clo and cup define the corner of an image, where
   * <p>
   * origin = patient coords of [imin,jmin]<br>
   * clo    = patient coords of [imin, jmax]<br>
   * cup    = patient coords of [imax, jmin]<br>
   *
   * @param origin Coordinates of pixel (0, 0)
   * @param clo Coordinates of pixel (0, width)
   * @param cup Coordinates of pixel (height, 0)
   */
  public final void set(CPoint origin, CPoint clo, CPoint cup) {
    bl.x = cup.x + (origin.x - clo.x);
    bl.y = cup.y + (origin.y - clo.y);
    bl.z = cup.z + (origin.z - clo.z);

    // The mean of the four corners. Every relv below is measured from this point.
    center.x = 0.25 * ((double) origin.x + (double) clo.x + (double) cup.x + (double) bl.x);
    center.y = 0.25 * ((double) origin.y + (double) clo.y + (double) cup.y + (double) bl.y);
    center.z = 0.25 * ((double) origin.z + (double) clo.z + (double) cup.z + (double) bl.z);

    // All four edges must be computed before any annotation, because each annotation also reads
    // the opposite edge. The pairs are origin-clo with bl-cup and clo-cup with origin-bl.
    compute_edge_delta(origin, clo, center, dnord);
    compute_edge_delta(bl, cup, center, dsud);
    compute_edge_delta(clo, cup, center, dest);
    compute_edge_delta(origin, bl, center, douest);

    nord = edge_annotation(dnord, dsud);
    sud = edge_annotation(dsud, dnord);
    est = edge_annotation(dest, douest);
    ouest = edge_annotation(douest, dest);
  }
  
  /**
   * Gets text annotation for north edge of image.
   */
  public final String getNorth() {
    return nord;
  }
  
  /**
   * Gets text annotation for south edge of image.
   */
  public final String getSouth() {
    return sud;
  }
  
  /**
   * Gets text annotation for east edge of image.
   */
  public final String getEast() {
    return est;
  }
  
  /**
   * Gets text annotation for west edge of image.
   */
  public final String getWest() {
    return ouest;
  }
  
  /**
   * Strict bounds: a value of exactly 0.1 or -0.1 is not treated as zero.
   */
  private static boolean is_zero(double d) {
    return d < TOLERANCE && d > -TOLERANCE;
  }  
  
  /**
   * For each axis this stores the extent along the edge (diff), the edge midpoint (absv), and the
   * midpoint's offset from the center (relv). The sort then reorders the entries, so index is the
   * only link back to the axis.
   */
  private static void compute_edge_delta(CPoint p1, CPoint p2, CPoint center, delta_s[] deltas) {
    String[] axis = {"RL", "AP", "SI"};
    deltas[0].diff = p2.x - p1.x;
    deltas[0].absv = 0.5 * (p2.x + p1.x);
    deltas[0].relv = deltas[0].absv - center.x;
    deltas[1].diff = p2.y - p1.y;
    deltas[1].absv = 0.5 * (p2.y + p1.y);
    deltas[1].relv = deltas[1].absv - center.y;
    deltas[2].diff = p2.z - p1.z;
    deltas[2].absv = 0.5 * (p2.z + p1.z);
    deltas[2].relv = deltas[2].absv - center.z;
    for (int i=0; i<3; i++) {
      deltas[i].index = i;
      // A positive value takes the first letter and zero or negative takes the second, so absv 0
      // on the first axis gives 'L'.
      deltas[i].absc = axis[i].charAt((deltas[i].absv > 0 ? 0 : 1));
      deltas[i].relc = axis[i].charAt((deltas[i].relv > 0 ? 0 : 1));
    }
    
    Arrays.sort(deltas, deltacomp);
  }
  
  /**
   * Indexes 0..2 are always present, so the fallback to deltas[0] is never reached.
   */
  private static delta_s find_delta(delta_s[] deltas, int index) {
    for (int i=0; i<3; i++) {
      if (index == deltas[i].index)
        return deltas[i];
    }
    
    return deltas[0];
  }
  
  /**
   * An edge gets an absolute label only when exactly one axis is flat along it and differs from
   * the opposite edge. For example, an SI midpoint of -12.6 gives "I13".
   */
  private static String edge_annotation(delta_s[] edge, delta_s[] oedge) {
    // First determine name of major axis.

    int idx = 0;
    int nzero = 0;
    int nabs = 0;
    String absass = "";
    delta_s od;
    
    for (int i=0; i<3; i++) {
      od = find_delta(oedge, edge[i].index);
      if (! is_zero(edge[i].absv - od.absv)) {
        if (is_zero(edge[i].diff)) {
          idx = i;
          absass += edge[i].absc;
          nzero++;
        }
        else {
          nabs++;
        }
      }
    }
    
    if (nzero == 1 && nabs <= 0) {
      // edge is relatively parallel to an axis.
      double r = Math.floor(Math.abs(edge[idx].absv) + .499);
      return absass + df.format(r);
    }

    // weak edge, try relative measure

    String relass = "";
    nzero = 0;
    
    // Fallback: join the relative letters of every axis where this edge and the opposite edge lie
    // on different sides of the center. The result may be "".
    for (int i=0; i<3; i++) {
      int j;
      od = find_delta(oedge, edge[i].index);
      if (edge[i].relc != od.relc && ! is_zero(edge[i].relv)) {
        j = i;
        relass += edge[i].relc;
        nzero++;
      }
    }
    
    return relass;
  }
  
  /**
   * Sorts by larger |diff| first, then by larger |relv| when diffs agree within TOLERANCE, and
   * finally by ascending axis index.
   */
  private static class DeltaCmp implements Comparator {
    public int compare(Object o1, Object o2) {
      delta_s d1 = (delta_s) o1;
      delta_s d2 = (delta_s) o2;
      double ad1, ad2;

      if (d1.diff > 0)
        ad1 = d1.diff;
      else
        ad1 = -d1.diff;

      if (d2.diff > 0)
        ad2 = d2.diff;
      else
        ad2 = -d2.diff;

      double n = ad2 - ad1;
      
      if (is_zero(n)) {
        if (d1.relv > 0)
          ad1 = d1.relv;
        else
          ad1 = -d1.relv;
          
        if (d2.relv > 0)
          ad2 = d2.relv;
        else
          ad2 = -d2.relv;
          
        double v = ad1 - ad2;
          
        if (! is_zero(v)) {
          if (ad1 > ad2) {
            return -1;
          }
          else {
            return 1;
          }
        }
        else if (d1.index < d2.index) {
          return -1;
        }
        else if (d1.index > d2.index) {
          return 1;
        }
        else {
          return 0;
        }
      }

      return (n > 0) ? -1 : 1;
    }  
  }
  
  private class delta_s {
    public double diff;
    public double absv;
    public double relv;
    public int index;
    public char absc;
    public char relc;
  }  
}
