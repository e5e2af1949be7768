/*
 * Finds where a ray enters an axis-aligned box given by a lower and an upper corner.
 * hitBoundingBox returns the entry point of a ray with a continuous direction. hitScanLine treats
 * the direction as one sample step and reports which of a fixed number of steps lie inside the
 * box, casting once forward from the start and once backward from the last step. Both use per-axis
 * scratch arrays held in fields, so each call overwrites them and one instance cannot serve two
 * calls at once.
 */
package com.ge.med.terra.jami.j3d;

import com.ge.med.jnu.JnVector3d;

/**
 * Test a Ray/Box intersection.
 *
 */
public class RayBox
{
  private final static byte RIGHT  = 0;
  private final static byte LEFT   = 1;
  private final static byte MIDDLE = 2;
  private final static int NUMDIM  = 3;

  /**
   * Per-axis scratch state for each test: the side of the box slab the origin lies on, the ray
   * parameter to the candidate face, and that face's coordinate.
   */
  private byte quadrant[] = new byte[NUMDIM];

  private double[] maxT = new double[NUMDIM];
  private double[] candidatePlane = new double[NUMDIM];

  private double[] minB  = new double[NUMDIM];
  private double[] maxB  = new double[NUMDIM];
  private double[] origin = new double[NUMDIM];
  private double[] dir = new double[NUMDIM];

  private double[] coord = new double[NUMDIM];

  private String string(double[] vect)
  {
    return "["+vect[0]+","+vect[1]+","+vect[2]+"]";
  }

  private void scale(double[] vect, double factor)
  {
    vect[0] *= factor;
    vect[1] *= factor;
    vect[2] *= factor;
  }

  private void inverse(double[] v1, double[] result)
  {
    result[0] = 1/v1[0];
    result[1] = 1/v1[1];
    result[2] = 1/v1[2];
  }

  private void set(double[] arr1, double[] arr0)
  {
    arr0[0] = arr1[0];
    arr0[1] = arr1[1];
    arr0[2] = arr1[2];
  }

  public final boolean hitScanLine(JnVector3d lbb, JnVector3d subvolRasSize,
                                   JnVector3d pixelEntry, JnVector3d pixelStep,
                                   int nSteps, int[] hitTo)
  {
    // subvolRasSize is copied as the upper corner itself, not added to lbb.
    lbb.fillArray(minB);
    subvolRasSize.fillArray(maxB);
    pixelEntry.fillArray(origin);
    pixelStep.fillArray(dir);

    // Number of steps from pixelEntry to the box, or -1 if the forward ray misses it.
    int nStepsBefore = hitRay(origin, dir);

    if (nStepsBefore != -1)
    {
      hitTo[0] = nStepsBefore;

      // Moving the origin to the end of the last step and reversing the direction makes the second
      // cast count steps backward from the end to the exit face.
      origin[0] += (dir[0]*nSteps);
      origin[1] += (dir[1]*nSteps);
      origin[2] += (dir[2]*nSteps);

      scale(dir, -1);
      int nStepsAfter = hitRay(origin, dir);

      // Example: with nSteps 60, an entry after 5 steps and an end point already inside the box
      // (nStepsAfter 0), hitTo becomes {5, 59}.
      hitTo[1] = (nSteps-1) - nStepsAfter;
      return true;
    }
    else
    {
      // On a miss the start index is greater than the end, so a loop from hitTo[0] to hitTo[1]
      // runs no steps.
      hitTo[0] = 1;
      hitTo[1] = 0;
      return false;
    }
  }


  /**
   * Returns 0 when the origin is inside the box, -1 on a miss, and otherwise the truncated t + 1,
   * where t is the ray parameter to the entry face. Example: origin x -2, box starting at x 0 and
   * dir x 0.5 give t 4, so it returns 5; a t of 3.2 would return 4.
   */
  private int hitRay(double[] origin, double[] dir)
  {
    boolean inside = true;

    for (int i=0; i<NUMDIM; i++)
    {
      if (origin[i] < minB[i])
      {
        quadrant[i] = LEFT;
        candidatePlane[i] = minB[i];

        inside = false;
      }
      else if (origin[i] > maxB[i])
      {
        quadrant[i] = RIGHT;
        candidatePlane[i] = maxB[i];

        inside = false;
      }
      else
        quadrant[i] = MIDDLE;
    }

    // ray origin inside bounding box
    if(inside)
      return 0;

    // calculate t distances to candidate planes
    for (int i = 0; i < NUMDIM; i++)
      if (quadrant[i] != MIDDLE && dir[i] != 0.0)
        maxT[i] = (candidatePlane[i]-origin[i])/dir[i];
      else
        maxT[i] = -1.;

    // get largest of the maxT's for final choice of intersection
    int whichPlane = 0;
    // Axes inside their slab or with zero direction hold -1, so the largest t picks the face the
    // ray reaches last, which is the entry face; if all three are -1, the check below reports a
    // miss.
    for (int i = 1; i < NUMDIM; i++)
      if (maxT[whichPlane] < maxT[i])
        whichPlane = i;

    if (maxT[whichPlane] < 0.)
      return -1;

    // check final candidate actually inside box
    for (int i = 0; i < NUMDIM; i++)
      if (whichPlane != i) {
        coord[i] = origin[i] + maxT[whichPlane] *dir[i];
        // The strict comparisons count a hit exactly on an edge or face as inside.
        if (coord[i] >  maxB[i] ||
            coord[i] <  minB[i])
          return -1;
      } else
        coord[i] = candidatePlane[i];


    return (int)(maxT[whichPlane] + 1);
  }

  /**
   * Same test, with dir as a continuous direction. result receives the origin itself when it lies
   * inside the box and the entry point otherwise, and is left unchanged on a miss.
   */
  public final boolean hitBoundingBox(JnVector3d lbb, JnVector3d subvolRasSize, JnVector3d ras, JnVector3d dir, JnVector3d result)
  {
     boolean inside = true;

     lbb.fillArray(minB);
     subvolRasSize.fillArray(maxB);
     ras.fillArray(origin);
     dir.fillArray(this.dir);

     // find candidate planes
     for (int i = 0; i < NUMDIM; i++)
       if (origin[i] < minB[i]) {
         quadrant[i] = LEFT;
         candidatePlane[i] = minB[i];
         inside = false;
       } else if (origin[i] > maxB[i]) {
         quadrant[i] = RIGHT;
         candidatePlane[i] = maxB[i];
         inside = false;
       } else
         quadrant[i] = MIDDLE;

     // ray origin inside bounding box
     if (inside) {
       result.set(origin);
       return (true);
     }

     // calculate t distances to candidate planes
     for (int i = 0; i < NUMDIM; i++)
         if (quadrant[i] != MIDDLE && this.dir[i] != 0.0)
           maxT[i] = (candidatePlane[i]-origin[i])/ this.dir[i];
         else
           maxT[i] = -1.;

     // get largest of the maxT's for final choice of intersection
     int whichPlane = 0;
     for (int i = 1; i < NUMDIM; i++)
       if (maxT[whichPlane] < maxT[i])
         whichPlane = i;

     // check final candidate actually inside box
     if (maxT[whichPlane] < 0.) return (false);
     for (int i = 0; i < NUMDIM; i++)
       if (whichPlane != i) {
         coord[i] = origin[i] + maxT[whichPlane] * this.dir[i];
         if (coord[i] >  maxB[i] ||
            coord[i] <  minB[i])
           return (false);
       } else
       {
         coord[i] = candidatePlane[i];
       }

     result.set(coord);
     return (true);				/* ray hits box */
  }


  //Radial ray
  public static void main(String[] args)
    {
      // Benchmark: 10000 origins on a circle of radius 10 in the xz plane each cast a 60-step scan
      // line of 0.3-unit steps toward (2,2,2). It prints the mean milliseconds per call, whether
      // every ray hit, and the total.
      RayBox ray_box = new RayBox();

      int i = 10000, redo = i;
      JnVector3d lbb = new JnVector3d(0,0,0);
      JnVector3d subvolRasSize = new JnVector3d(4,4,4);
      JnVector3d step = new JnVector3d(-2,2,2);
      JnVector3d dir = new JnVector3d(1,0,0);
      JnVector3d inter = new JnVector3d();
      JnVector3d center = new JnVector3d(2,2,2);

      int[] hitTo = new int[2];

      JnVector3d v1 = new JnVector3d();
      JnVector3d v2 = new JnVector3d();
      JnVector3d v3 = new JnVector3d();

      double da = 0;
      double da_max = 2 * Math.PI;
      double step_da = da_max/redo;

      long mean = 0;
      boolean res1 = true;

      while(i-->0)
      {
        // da grows by 2π/10000 on each pass, so the origins go once around the circle.
        step.set(10*Math.sin(da), 0, 10*Math.cos(da));
        v3.sub(center, step);
        v3.normalize();
        v3.scale(0.3);

        long t1= System.currentTimeMillis();
        boolean res2 = ray_box.hitScanLine(lbb, subvolRasSize, step, v3, 60, hitTo);
        long t2 = System.currentTimeMillis();
        mean += t2-t1;

        da += step_da;
        res1 = res1&&res2;
      }

      System.out.println("AT="+((double)mean)/redo + "  ["+res1+"]"+" ["+mean+"]");
    }

}
