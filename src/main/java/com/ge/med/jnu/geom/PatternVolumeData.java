package com.ge.med.jnu.geom;

/**
 * Test volumes filled with simple shapes. The voxels lie slice after slice, row after row, from
 * volDataOffset in volData.
 */
public class PatternVolumeData {

  public static class Byte {
    public byte[] volData;
    public int volDataOffset;
    public int dx, dy, dz;
  }

  public static class Short {
    public short[] volData;
    public int volDataOffset;
    public int dx, dy, dz;

    protected Short( int dx, int dy, int dz ) {
      this.dx = dx; this.dy = dy; this.dz = dz;
      volData = new short[dx * dy * dz];
    }

    protected final void set( int x, int y, int z, short value ) {
      volData[volDataOffset + (z * dy + y) * dx + x] = value;
    }
  }

  /**
   * A ball of the given intensity and radius about voxel (cx,cy,cz), in the middle of a
   * 2cx x 2cy x 2cz volume of zeros.
   */
  public static class SphereShort extends Short {
    public SphereShort( int cx, int cy, int cz, double r, short intensity ) {
      super( 2 * cx, 2 * cy, 2 * cz );
      for ( int z = 0; z < dz; z++ )
        for ( int y = 0; y < dy; y++ )
          for ( int x = 0; x < dx; x++ )
            if ( (x - cx) * (x - cx) + (y - cy) * (y - cy) + (z - cz) * (z - cz) <= r * r )
              set( x, y, z, intensity );
    }
  }

  /**
   * A cylinder of the given intensity and radius about the z line through (cx,cy), through a
   * 2cx x 2cy x 2cz volume of zeros.
   */
  public static class CylinderShort extends Short {
    public CylinderShort( int cx, int cy, int cz, double r, short intensity ) {
      super( 2 * cx, 2 * cy, 2 * cz );
      for ( int z = 0; z < dz; z++ )
        for ( int y = 0; y < dy; y++ )
          for ( int x = 0; x < dx; x++ )
            if ( (x - cx) * (x - cx) + (y - cy) * (y - cy) <= r * r )
              set( x, y, z, intensity );
    }
  }
}
