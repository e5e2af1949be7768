package com.ge.med.jnu;

import static org.junit.Assert.*;

import org.junit.Test;

public class JnQuaternionTest {

  private static void assertVector(double x, double y, double z, JnVector3d v) {
    assertEquals(x, v.x, 1e-12);
    assertEquals(y, v.y, 1e-12);
    assertEquals(z, v.z, 1e-12);
  }

  @Test
  public void quarterTurnAboutZRotatesXToY() {
    JnQuaternion q = new JnQuaternion(new JnVector3d(0, 0, 2), Math.PI / 2);
    assertEquals(1, q.magnitude(), 1e-12);

    JnVector3d v = new JnVector3d(1, 0, 0);
    q.build3dRotationMatrix().transform(v);
    assertVector(0, 1, 0, v);

    // The 4d builder writes the transposed block, i.e. the opposite rotation; the rest stays identity.
    JnMatrix4d m4 = q.build4dRotationMatrix();
    v.set(0, 1, 0);
    m4.transform(v);
    assertVector(1, 0, 0, v);
    assertEquals(1, m4.m33, 0);
    assertEquals(0, m4.m03, 0);
  }

  @Test
  public void matrixToQuaternionToMatrixRoundTrip() {
    // Rows of a rotation matrix are the x, y and z axes of a look-at frame.
    JnMatrix4d r = new JnMatrix4d();
    r.setRotate(1.1, 1, -2, 0.5);
    double[] center = { 3, -1, 2 };
    double[] eye = { center[0] + r.m20, center[1] + r.m21, center[2] + r.m22 };
    double[] up = { r.m10, r.m11, r.m12 };

    JnMatrix3d m = JnQuaternion.generateFromLookat(eye, center, up).build3dRotationMatrix();
    double[] expected = { r.m00, r.m01, r.m02, r.m10, r.m11, r.m12, r.m20, r.m21, r.m22 };
    double[] actual = { m.m00, m.m01, m.m02, m.m10, m.m11, m.m12, m.m20, m.m21, m.m22 };
    assertArrayEquals(expected, actual, 1e-12);
  }

  @Test
  public void lookAtMapsViewDirectionToZAndUpToY() {
    JnQuaternion q = JnQuaternion.generateFromLookat(new JnVector3d(5, 0, 0), new JnVector3d(0, 0, 0),
        new JnVector3d(0, 0, 3));
    JnMatrix3d m = q.build3dRotationMatrix();
    JnVector3d v = new JnVector3d(1, 0, 0);
    m.transform(v);
    assertVector(0, 0, 1, v);
    v.set(0, 0, 1);
    m.transform(v);
    assertVector(0, 1, 0, v);

    // Looking down +z (trace -1, w = 0) takes the other branch: half a turn about y.
    JnQuaternion back = JnQuaternion.generateFromLookat(new double[] { 0, 0, 0 }, new double[] { 0, 0, 1 },
        new double[] { 0, 1, 0 });
    assertEquals(0, back.x, 1e-12);
    assertEquals(1, back.y, 1e-12);
    assertEquals(0, back.z, 1e-12);
    assertEquals(0, back.w, 1e-12);
  }
}
