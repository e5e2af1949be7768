/*
 * Client and server halves of a remote volume in one class. The client constructor sends the
 * folder path with the load command and keeps the returned data id. The getters then send query
 * commands that pack a selector and up to three ints, and the server side answers from the volume
 * that load built. Geometry and single tag values are cached on the client after the first query,
 * while slice values, composite, bit depth and pixel type cost a round trip on every call. The
 * server's query needs load to have run first on the same instance, since it reads the volume
 * field that load sets.
 */
package com.ge.med.terra.jami.remote.session;

import com.ge.med.idc.XjTagValue;
import com.ge.med.idc.XjVolume;
import com.ge.med.idc.XjVolumeInfo;
import com.ge.med.terra.jami.CodecUtils;
import com.ge.med.terra.jami.remote.RmServerDataManager;
import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.tap.dm.DMSession;
import com.ge.med.terra.tap.dm.DMVolume;
import com.ge.med.terra.tap.util.clientServer.XmBasicService;
import com.ge.med.terra.tap.util.clientServer.XmSession;

import java.util.HashMap;
import java.util.Map;

/**
 * A volume loaded on the server from a folder of DICOM files. The voxels stay there; the client
 * gets the geometry and tag values, and hands the volume to server engines by its data id.
 */
public class XmRemoteVolume extends XmBasicService implements XjVolumeInfo {

  /**
   * These values equal the positions of "load" and "query" in the method names the constructor
   * registers.
   */
  private static final byte LOAD_CMD = 0;
  private static final byte QUERY_CMD = 1;

  /**
   * Selectors sent as the first int of a query; the server's switch reads them back from q[0].
   */
  private static final int GEOMETRY = 0;
  private static final int VALUE = 1;
  private static final int SLICE_VALUE = 2;
  private static final int COMPOSITE = 3;
  private static final int BITS_PER_VOXEL = 4;
  private static final int PIXEL_TYPE = 5;

  private int dataId = -1;
  private int[] dims = null;
  private double[][] geometry = null;
  /**
   * Keyed by "group,element" strings.
   */
  private Map tagCache = new HashMap();

  // server side
  private XjVolume volume = null;

  public XmRemoteVolume() {
    setMethods(new String[] {"load", "query"});
  }

  public XmRemoteVolume(XmSession session, String path) {
    this();
    installInto(session);
    byte[] args = new byte[CodecUtils.getStringLengthInBytes(path)];
    CodecUtils.putString(args, 0, path);
    dataId = CodecUtils.getInt(callSync(LOAD_CMD, args), 0);
  }

  /**
   * The id of the volume in the server's RmServerDataManager.
   */
  public int getDataId() {
    return dataId;
  }

  /**
   * Unused slots are sent as 0; the geometry request, for example, is {0, 0, 0, 0}.
   */
  private Object query(int what, int a, int b, int c) {
    return CodecUtils.bytesToObject(callSync(QUERY_CMD,
        CodecUtils.objectToBytes(new int[] {what, a, b, c})));
  }

  private void loadGeometry() {
    if (geometry == null) {
      // The answer holds the dimensions followed by the origin and the X, Y and Z direction
      // vectors, in that order. dims and geometry are filled together, so a non-null geometry
      // means both are set.
      Object[] g = (Object[]) query(GEOMETRY, 0, 0, 0);
      dims = (int[]) g[0];
      geometry = new double[][] {(double[]) g[1], (double[]) g[2], (double[]) g[3], (double[]) g[4]};
    }
  }

  /**
   * Copies into the caller's array when one is given, so that array must hold at least src.length
   * elements; otherwise a new array is returned.
   */
  private static double[] copy(double[] src, double[] dst) {
    if (dst == null)
      dst = new double[src.length];
    System.arraycopy(src, 0, dst, 0, src.length);
    return dst;
  }

  public int[] getVolumeDimensions(int[] d) {
    loadGeometry();
    if (d == null)
      d = new int[dims.length];
    System.arraycopy(dims, 0, d, 0, dims.length);
    return d;
  }

  public double[] getRASOfOrigin(double[] origin) {
    loadGeometry();
    return copy(geometry[0], origin);
  }

  public double[] getXDirectionRAS(double[] dir) {
    loadGeometry();
    return copy(geometry[1], dir);
  }

  public double[] getYDirectionRAS(double[] dir) {
    loadGeometry();
    return copy(geometry[2], dir);
  }

  public double[] getZDirectionRAS(double[] dir) {
    loadGeometry();
    return copy(geometry[3], dir);
  }

  public Object getValue(int group, int element) {
    // For group 16 and element 32 the key is "16,32".
    String tag = group + "," + element;
    // Using containsKey rather than a null check means a null answer is cached too and is not
    // asked for again.
    if (!tagCache.containsKey(tag))
      tagCache.put(tag, query(VALUE, group, element, 0));
    return tagCache.get(tag);
  }

  public int getValues(XjTagValue[] tags) {
    for (int i = 0; i < tags.length; i++) {
      Object val = getValue(tags[i].group, tags[i].element);
      // Tags the server has no value for keep whatever value they already had; the return is
      // always tags.length.
      if (val != null)
        tags[i].value = val;
    }
    return tags.length;
  }

  public Object getVSliceValue(int slice, int group, int element) {
    return query(SLICE_VALUE, slice, group, element);
  }

  public String getRelatedComposite() {
    return (String) query(COMPOSITE, 0, 0, 0);
  }

  public int getBitsPerVoxel() {
    return ((Integer) query(BITS_PER_VOXEL, 0, 0, 0)).intValue();
  }

  public int getPixelType() {
    return ((Integer) query(PIXEL_TYPE, 0, 0, 0)).intValue();
  }

  // server side

  /**
   * Loads the first series of the folder as a volume and returns its data id.
   */
  public byte[] load(byte[] args) {
    String path = CodecUtils.getString(args, 0);
    // Only the first related series, dms[0], is used.
    DMObject[] dms = new DMSession(new String[] {"file", path}).getRelated("series");
    volume = DMVolume.buildVolume("DMObjectVolume", new Object[] {dms[0]});
    byte[] ret = new byte[4];
    // The manager's id goes back as a 4-byte int, which the client constructor reads at offset 0.
    CodecUtils.putInt(ret, 0, RmServerDataManager.instance().addDataObject(volume));
    return ret;
  }

  public byte[] query(byte[] args) {
    int[] q = (int[]) CodecUtils.bytesToObject(args);
    Object ret = null;
    switch (q[0]) {
      case GEOMETRY:
        ret = new Object[] {volume.getVolumeDimensions(null), volume.getRASOfOrigin(null),
            volume.getXDirectionRAS(null), volume.getYDirectionRAS(null), volume.getZDirectionRAS(null)};
        break;
      case VALUE:
        ret = volume.getValue(q[1], q[2]);
        break;
      case SLICE_VALUE:
        ret = volume.getVSliceValue(q[1], q[2], q[3]);
        break;
      case COMPOSITE:
        ret = volume.getRelatedComposite();
        break;
      case BITS_PER_VOXEL:
        ret = new Integer(volume.getBitsPerVoxel());
        break;
      case PIXEL_TYPE:
        ret = new Integer(volume.getPixelType());
        break;
    }
    // An unknown selector leaves ret null, and that null is serialized as the answer.
    return CodecUtils.objectToBytes(ret);
  }
}
