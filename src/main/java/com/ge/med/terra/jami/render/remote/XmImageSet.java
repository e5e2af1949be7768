/*
 * Serves and consumes a remote image set over a byte-array command protocol, with one class
 * holding both sides. On the server, buildImages loads the first series at a path, sorts it by
 * instance number, registers it with RmServerDataManager and answers with the set id and image
 * count. Later handlers take a sorted image index and answer with one encoded value. On the
 * client, the session constructor installs the object and calls build, which sends BUILD_CMD
 * through callSync and makes one XmImage proxy per index. Each proxy fetches its fields lazily
 * through the parent's typed methods, which encode requests and decode replies.
 */
package com.ge.med.terra.jami.render.remote;

import com.ge.med.idc.RemoteImage;
import com.ge.med.idc.XjImage;
import com.ge.med.idc.XjTagValue;
import com.ge.med.terra.jami.CodecUtils;
import com.ge.med.terra.jami.XpMedicalImage;
import com.ge.med.terra.jami.XpPixelStatistics;
import com.ge.med.terra.jami.image.XjMedicalImage;
import com.ge.med.terra.jami.remote.RmServerDataManager;
import com.ge.med.terra.jami.roi.JamiRoiStatistics;
import com.ge.med.terra.jami.roi.RoiStatistics;
import com.ge.med.terra.tap.dm.DMSession;
import com.ge.med.terra.tap.util.clientServer.XmBasicService;
import com.ge.med.terra.tap.util.clientServer.XmSession;

import java.awt.Shape;
import java.awt.image.RenderedImage;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

// ============================================================
// com.ge.med.terra.jami.render.remote.XmImageSet
// ============================================================
public class XmImageSet extends	XmBasicService {
	// Methods/Services-Provided
	// Render/Image related
	// buildImages(byte[]path)
	// Value related
	// get(int, int, int)
	// get[Height|Width|FilePath]()
	private static final byte BUILD_CMD = 0;
	/**
	 * Each command code is both the byte passed to callSync and the index of its handler name in
	 * methodNames, so a new command needs its own code below NUM_METHODS and a matching name
	 * entry.
	 */
	private static final byte GET_VALUE_CMD = 1;
	private static final byte GET_HEIGHT_CMD = 2;
	private static final byte GET_WIDTH_CMD = 3;
	private static final byte GET_PATH_CMD = 4;
	private static final byte GET_OFFSET_CMD = 5;
	private static final byte GET_STATS_CMD = 6;
	private static final byte GET_PIXELS_CMD = 7;
	private static final byte NUM_METHODS  = 8;
	// RetValues-Types
	private static final byte RET_TYPE_OBJ = 0;
	/**
	 * The RET_TYPE codes are the first byte of a getValue reply, and the client getValue picks its
	 * decoder by them.
	 */
	private static final byte RET_TYPE_STRING = 1;
	private static final byte RET_TYPE_INT = 2;
	/**
	 * Static and shared by all instances, so every constructor rewrites the same entries before
	 * setMethods.
	 */
	private static final String[] methodNames = new String[NUM_METHODS];
	/**
	 * Client-side proxies made by build: null until build runs, and an empty array if build fails.
	 */
	private XmImage[] images;
	/**
	 * Server-side images in sorted order, where each position is the image id that clients send in
	 * requests.
	 */
	private XjImage[] imgs;
	/**
	 * Parallel to imgs and used only to bind statistics objects.
	 */
	private XpMedicalImage[] medimgs;
	/**
	 * One lazily created statistics object per image, the same length as imgs.
	 */
	private RoiStatistics[] rmstats;
	/**
	 * On the server this is the id from RmServerDataManager, and on the client the id read from
	 * the build reply; method parameters named id shadow it.
	 */
	private int id;
	private int numImgs;

	// ***********************************************************
	// XmImageSet.Methods
	// ***********************************************************
	/*
	 * Preproces. returns: image set id (int), num. of images (int) args: String(path (in bytes))
	 */
	public byte[] buildImages(byte[] args) {
		// The request holds the path string at offset 0, and the 8-byte reply holds the set id at
		// 0 and the image count at 4.
		String path;
		byte[] ret_args;
		// ------------
		path = CodecUtils.getString(args, 0);
		System.err.println("XmImageSet.buildImages(): Path: " + path);
		imgs = (new DMSession(new String[]{"file", path}))
				.getRelated("series")[0].getImages(null);
		// Sorting before createImages makes medimgs and the index clients use follow the same
		// instance-number order.
		sortImages(imgs);
		medimgs = XjMedicalImage.createImages(imgs);
		numImgs = imgs.length;
		rmstats = new RoiStatistics[numImgs];
		id = RmServerDataManager.instance().addDataObject(medimgs);
		ret_args = new byte[8];
		CodecUtils.putInt(ret_args, 0, id);
		CodecUtils.putInt(ret_args, 4, numImgs);
		return ret_args;
	}

	/*
	 * Preproces. returns: value of requested tag args: XmImage.id (int) group (int) element (int)
	 */
	public byte[] getValue(byte[] args) {
		byte[] ret_args;
		Object value;
		int id;
		int group;
		int element;
		// ------------
		if (imgs == null) {
			// Handlers with this check answer null until buildImages has loaded images; the client
			// getValue then yields null.
			return null;
		}
		id = CodecUtils.getInt(args, 0);
		group = CodecUtils.getInt(args, 4);
		element = CodecUtils.getInt(args, 8);
		// The 12-byte request holds the image index, group and element at offsets 0, 4 and 8.
		value = imgs[id].getValue(group, element);
		if (value instanceof java.lang.String) {
			String tmp = (String) value;
			ret_args = new byte[CodecUtils.getStringLengthInBytes(tmp) + 1];
			ret_args[0] = XmImageSet.RET_TYPE_STRING;
			CodecUtils.putString(ret_args, 1, tmp);
		} else if (value instanceof java.lang.Integer) {
			// An Integer reply is 5 bytes, e.g. 512 gives the type byte followed by a 4-byte int
			// at offset 1.
			int i = ((Integer) value).intValue();
			ret_args = new byte[5];
			ret_args[0] = XmImageSet.RET_TYPE_INT;
			CodecUtils.putInt(ret_args, 1, i);
		} else {
			// Every other value, including null, is serialized with objectToBytes under
			// RET_TYPE_OBJ.
			byte[] tmp;
			tmp = CodecUtils.objectToBytes(value);
			ret_args = new byte[tmp.length + 1];
			ret_args[0] = XmImageSet.RET_TYPE_OBJ;
			System.arraycopy(tmp, 0, ret_args, 1, tmp.length);
		}
		return ret_args;
	}

	/**
	 * The reply has a 15-byte header (littleEndian at 0, noValue at 1, offset at 2–9, vr at 10–13,
	 * type at 14) and the value from 15, so a 10-byte string gives 25 bytes.
	 */
	public byte[] getValues(byte[] args) {
		byte[] ret_args;
		byte[] tag_val;
		XjTagValue tag;
		int id;
		int group;
		int element;
		// ------------
		if (imgs == null) {
			return null;
		}
		id = CodecUtils.getInt(args, 0);
		group = CodecUtils.getInt(args, 4);
		element = CodecUtils.getInt(args, 8);
		// --------------
		tag = new XjTagValue();
		tag.group = group;
		tag.element = element;
		// getValues fills the passed tag in place, so its fields are read only after this call.
		imgs[id].getValues(new XjTagValue[]{tag});
		tag_val = null;
		if (tag.value instanceof java.lang.String) {
			// Strings here use getBytes with the platform charset, not CodecUtils string encoding.
			tag_val = ((String) tag.value).getBytes();
		} else {
			tag_val = CodecUtils.objectToBytes(tag.value);
		}
		ret_args = new byte[14 + tag_val.length + 1];
		// LITTLE_ENDIAN (1 byte)
		CodecUtils.putBoolean(ret_args, 0, tag.littleEndian);
		// NO_VALUE (1 byte)
		CodecUtils.putBoolean(ret_args, 1, tag.noValue);
		// OFFSET (8 bytes)
		CodecUtils.putLong(ret_args, 2, tag.offset);
		// VR (4 bytes)
		CodecUtils.putInt(ret_args, 10, tag.vr);
		// RET_TYPE (1 byte)
		ret_args[14] = (tag.value instanceof java.lang.String) ? XmImageSet.RET_TYPE_STRING
				: XmImageSet.RET_TYPE_OBJ;
		// value (size -(14 bytes + 1))
		System.arraycopy(tag_val, 0, ret_args, 15, tag_val.length);
		return ret_args;
	}

	/*
	 * Preproces. returns: height of image (int) args: XmImage.id (int)
	 */
	public byte[] getHeight(byte[] args) {
		int id;
		int h;
		// ----
		if (imgs == null) {
			return null;
		}
		id = CodecUtils.getInt(args, 0);
		// The request buffer is reused as the reply, with the 4-byte index overwritten by the
		// height so the client reads it at offset 0.
		h = imgs[id].getHeight();
		CodecUtils.putInt(args, 0, h);
		return args;
	}

	/*
	 * Preproces. returns: width of image (int) args: XmImage.id (int)
	 */
	public byte[] getWidth(byte[] args) {
		int id;
		int w;
		// ----
		if (imgs == null) {
			return null;
		}
		id = CodecUtils.getInt(args, 0);
		// Same in-place reply as getHeight, carrying the width.
		w = imgs[id].getWidth();
		CodecUtils.putInt(args, 0, w);
		return args;
	}

	/*
	 * Preproces. returns: remote file path of image (path) args: XmImage.id (int)
	 */
	public byte[] getFilePath(byte[] args) {
		int id;
		String path;
		byte[] ret_args;
		// -----
		if (imgs == null) {
			return null;
		}
		id = CodecUtils.getInt(args, 0);
		path = imgs[id].getFilePath();
		// The reply is exactly the encoded string with no type byte, and the client decodes it
		// from offset 0.
		ret_args = new byte[CodecUtils.getStringLengthInBytes(path)];
		CodecUtils.putString(ret_args, 0, path);
		return ret_args;
	}

	/*
	 * Preproces. returns: pixel data offset in image file args: XmImage.id (int)
	 */
	public byte[] getPixelOffset(byte[] args) {
		int id;
		long offset;
		byte[] ret_args;
		// -----
		if (imgs == null) {
			return null;
		}
		id = CodecUtils.getInt(args, 0);
		offset = imgs[id].getPixelOffset();
		// The offset goes back as an 8-byte long at offset 0.
		ret_args = new byte[8];
		CodecUtils.putLong(ret_args, 0, offset);
		return ret_args;
	}

	/**
	 * The server-side instance registers handler names and allocates reusable buffers: an 80-byte
	 * statistics reply, a 128-byte ROI request and a pixel reply regrown per request.
	 */
	public XmImageSet() {
		super();
		methodNames[BUILD_CMD] = "buildImages";
		methodNames[GET_VALUE_CMD] = "getValue";
		methodNames[GET_HEIGHT_CMD] = "getHeight";
		methodNames[GET_WIDTH_CMD] = "getWidth";
		methodNames[GET_PATH_CMD] = "getFilePath";
		methodNames[GET_OFFSET_CMD] = "getPixelOffset";
		methodNames[GET_STATS_CMD] = "getStatistics";
		methodNames[GET_PIXELS_CMD] = "getPixels";
		setMethods(methodNames);
		images = null;
		imgs = null;
		medimgs = null;
		rmstats = null;
		id = 0;
		numImgs = 0;
		stats_ret = new byte[80];
		roi_args = new byte[128];
		pixels_ret = new byte[4 * 4];
	}

	/**
	 * Client setup installs into the session before build, because build issues callSync over it;
	 * numImgs becomes 0 if build fails.
	 */
	public XmImageSet(XmSession session, String path) {
		super();
		methodNames[BUILD_CMD] = "buildImages";
		methodNames[GET_VALUE_CMD] = "getValue";
		methodNames[GET_HEIGHT_CMD] = "getHeight";
		methodNames[GET_WIDTH_CMD] = "getWidth";
		methodNames[GET_PATH_CMD] = "getFilePath";
		methodNames[GET_OFFSET_CMD] = "getPixelOffset";
		methodNames[GET_STATS_CMD] = "getStatistics";
		methodNames[GET_PIXELS_CMD] = "getPixels";
		setMethods(methodNames);
		images = null;
		imgs = null;
		medimgs = null;
		rmstats = null;
		id = 0;
		numImgs = 0;
		stats_ret = new byte[80];
		roi_args = new byte[128];
		pixels_ret = new byte[4 * 4];
		// -------------
		super.installInto(session);
		numImgs = build(path);
	}

	public int getNumImages() {
		return numImgs;
	}

	public int getImageSetID() {
		return id;
	}

	// **********************************************************
	// XmImageSet.ValueRelated
	// **********************************************************
	public Object getValue(int id, int group, int element) {
		// Encodes the same 12-byte request as the server handler reads; a null reply or an unknown
		// type byte leaves value null.
		byte[] args;
		byte[] ret_args;
		Object value = null;
		// -----
		args = new byte[12];
		CodecUtils.putInt(args, 0, id);
		CodecUtils.putInt(args, 4, group);
		CodecUtils.putInt(args, 8, element);
		ret_args = callSync(GET_VALUE_CMD, args);
		if (ret_args != null) {
			if (ret_args[0] == XmImageSet.RET_TYPE_OBJ) {
				value = CodecUtils.bytesToObject(ret_args, 1, ret_args.length - 1);
			} else if (ret_args[0] == XmImageSet.RET_TYPE_STRING) {
				value = CodecUtils.getString(ret_args, 1);
			} else if (ret_args[0] == XmImageSet.RET_TYPE_INT) {
				value = new Integer(CodecUtils.getInt(ret_args, 1));
			}
		}
		return value;
	}

	public int getWidth(int id) {
		byte[] args;
		byte[] ret_args;
		// -----
		args = new byte[4];
		CodecUtils.putInt(args, 0, id);
		ret_args = callSync(GET_WIDTH_CMD, args);
		// Relies on the server writing the width back at offset 0 of the echoed buffer.
		return CodecUtils.getInt(ret_args, 0);
	}

	public int getHeight(int id) {
		byte[] args;
		byte[] ret_args;
		// -----
		args = new byte[4];
		CodecUtils.putInt(args, 0, id);
		ret_args = callSync(GET_HEIGHT_CMD, args);
		return CodecUtils.getInt(ret_args, 0);
	}

	public String getFilePath(int id) {
		byte[] args;
		byte[] ret_args;
		// -----
		args = new byte[4];
		CodecUtils.putInt(args, 0, id);
		ret_args = callSync(GET_PATH_CMD, args);
		return CodecUtils.getString(ret_args, 0);
	}

	public long getPixelOffset(int id) {
		byte[] args;
		byte[] ret_args;
		// -----
		args = new byte[4];
		CodecUtils.putInt(args, 0, id);
		ret_args = callSync(GET_OFFSET_CMD, args);
		// Reads the 8-byte long written by getPixelOffset(byte[]).
		return CodecUtils.getLong(ret_args, 0);
	}

	// **********************************************************
	// XmImageSet.MethodSync
	// **********************************************************
	private int build(String path) {
		// Sends the path, reads id and count from the 8-byte reply and makes proxies for indices 0
		// to count-1; any exception leaves an empty array and returns 0.
		byte[] args;
		byte[] ret_args;
		// ---------
		args = new byte[CodecUtils.getStringLengthInBytes(path)];
		CodecUtils.putString(args, 0, path);
		try {
			ret_args = callSync(BUILD_CMD, args);
			id = CodecUtils.getInt(ret_args, 0);
			numImgs = CodecUtils.getInt(ret_args, 4);
			images = new XmImage[numImgs];
			for (int i = 0; i < numImgs; i++) {
				images[i] = new XmImage(this, i);
			}
		} catch (Exception e) {
			e.printStackTrace();
			images = new XmImage[0];
			return 0;
		}
		return numImgs;
	}

	// *********************************************************
	// XmImageSet.XmImage
	// *********************************************************
	public class XmImage implements
			RemoteImage {
		// Name/Types
		private Map tagCache;
		/**
		 * width, height and pixelOffset use -1, and filePath null, to mean not fetched, so a
		 * fetched non-negative value is cached for the proxy's life.
		 */
		private XmImageSet parent; 
		private int id;
		private int width;
		private int height;
		private String filePath;
		private long pixelOffset;

		// Name/Methods
		public XmImage(XmImageSet parent, int id) {
			// Fields are reset to defaults and then assigned; id is the index into the server's
			// sorted list.
			super();
			this.tagCache = new HashMap();
			this.parent = null;
			this.id = 0;
			this.width = -1;
			this.height = -1;
			this.filePath = null;
			this.pixelOffset = -1;
			// -------------
			this.parent = parent;
			this.id = id;
		}

		/**
		 * Returns the directory part of the file path, using '/' if present and otherwise '\\';
		 * "D:/data/ct/img1" gives "D:/data/ct", and a path with no separator is returned whole.
		 */
		public String getRemoteDescriptor() {
			String path;
			int last_slash_index;
			// ---
			path = getFilePath();
			last_slash_index = path.lastIndexOf((path.lastIndexOf('/') >= 0) ? '/'
					: '\\');
			return path.substring(0,
					((last_slash_index >= 0) ? last_slash_index : path.length()));
		}

		/**
		 * Statistics are computed on the server for this image index and the given shape.
		 */
		public double[] getStatistics(Shape shape, double ext) {
			return parent.getStatistics(id, shape, ext);
		}

		public int[] getPixels(int x, int y, int w, int h, int[] pixel) {
			if (pixel == null) {
				// A null array is replaced by one of w*h ints, and either that or the caller's
				// array is returned.
				pixel = new int[w * h];
			}
			parent.getPixels(id, x, y, w, h, pixel);
			return pixel;
		}

		public String getFilePath() {
			if (filePath == null) {
				filePath = parent.getFilePath(id);
			}
			return filePath;
		}

		public int getHeight() {
			if (height < 0) {
				height = parent.getHeight(id);
			}
			return height;
		}

		public RenderedImage getImageData() {
			throw new UnsupportedOperationException();
		}

		public long getPixelOffset() {
			if (pixelOffset < 0) {
				pixelOffset = parent.getPixelOffset(id);
			}
			return pixelOffset;
		}

		public int getWidth() {
			if (width < 0) {
				width = parent.getWidth(id);
			}
			return width;
		}

		/**
		 *  Groups 0x9999 and 0x9998 are answered locally with the image id
		 *  and the image set id; other tags are fetched remotely and cached.
		 */
		public Object getValue(int group, int element) {
			String tag;
			// ---
			if (group == 0x9999) {
				return new Integer(id);
			} else if (group == 0x9998) {
				// series
				return new Integer(parent.getImageSetID());
			}
			// The key is decimal, so group 0x28 and element 0x10 give "40,16"; null results are
			// cached too, which is why containsKey is used rather than a null check.
			tag = "" + group + "," + element;
			if (tagCache.containsKey(tag)) {
				return tagCache.get(tag);
			}
			Object val;
			val = parent.getValue(
							id, group,
							element);
			tagCache.put("" + group + "," + element, val);
			return val;
		}

		/**
		 * Only non-null results overwrite a query's value, and the return is the query count
		 * whether or not any tag was found.
		 */
		public int getValues(XjTagValue[] queries) {
			Object val;
			for (int i = 0; i < queries.length; i++) {
				val = getValue(queries[i].group, queries[i].element);
				if (val != null) {
					queries[i].value = val;
				}
			}
			return queries.length;
		}
	}

	private double[] getStatistics(int id, Shape shape, double ext) {
		// The request is the shared roi_args buffer holding the image index at 0 and the encoded
		// shape and ext from 4. The reply is read as ten doubles at 8-byte steps, and any
		// exception turns all ten into NaN.
		double[] stats = new double[10];
		try {
			CodecUtils.putInt(roi_args, 0, id);
			RemoteRoiStatistics.encode(shape, ext, roi_args, 4);
			byte[] ret_args = callSync(GET_STATS_CMD, roi_args);
			int ptr = 0;
			for (int i = 0; i < stats.length; i++) {
				stats[i] = CodecUtils.getDouble(ret_args, ptr);
				ptr += 8;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Arrays.fill(stats, Double.NaN);
		}
		return stats;
	}

	/**
	 * Both buffers are reused across calls, and stats_ret is returned by reference as the reply.
	 */
	private byte[] stats_ret;
	private byte[] roi_args;

	/**
	 * The first call for an image binds a new JamiRoiStatistics to medimgs[id], and later calls
	 * reuse it. Min, max, sum, sumSq, mean, variance, npixels, area and perimeter go to offsets 0
	 * through 64, and the tenth slot keeps whatever the buffer held.
	 */
	public byte[] getStatistics(byte[] args) {
		int id;
		Shape[] shape = new Shape[1];
		double[] ext = new double[1];
		// ---
		id = CodecUtils.getInt(args, 0);
		RemoteRoiStatistics.decode(args, 4, shape, ext);
		if (rmstats[id] == null) {
			rmstats[id] = new JamiRoiStatistics();
			rmstats[id].setImage(medimgs[id]);
		}
		XpPixelStatistics stats = rmstats[id].getPixelStatistics(shape[0], ext[0]);
		double area = rmstats[id].getArea(shape[0], ext[0]);
		double perim = rmstats[id].getLength(shape[0], ext[0]);
		CodecUtils.putDouble(stats_ret, 0, stats.min);
		CodecUtils.putDouble(stats_ret, 8, stats.max);
		CodecUtils.putDouble(stats_ret, 16, stats.sum);
		CodecUtils.putDouble(stats_ret, 24, stats.sumSq);
		CodecUtils.putDouble(stats_ret, 32, stats.mean);
		CodecUtils.putDouble(stats_ret, 40, stats.variance);
		CodecUtils.putDouble(stats_ret, 48, stats.npixels);
		CodecUtils.putDouble(stats_ret, 56, area);
		CodecUtils.putDouble(stats_ret, 64, perim);
		return stats_ret;
	}

	private byte[] pixels_ret;

	// Not implemented: the pixel array is left unchanged.
	private void getPixels(int id, int x, int y, int w, int h, int[] pixels) {
	}

	/**
	 * The request holds id, x, y, w and h at offsets 0 to 16, and the reply is w*h*4 bytes, e.g.
	 * w=2, h=3 gives 24; the buffer is reallocated only when that size changes.
	 */
	public byte[] getPixels(byte[] args) {
		int id;
		int x;
		int y;
		int w;
		int h;
		int size;
		// ---
		id = CodecUtils.getInt(args, 0);
		x = CodecUtils.getInt(args, 4);
		y = CodecUtils.getInt(args, 8);
		w = CodecUtils.getInt(args, 12);
		h = CodecUtils.getInt(args, 16);
		size = w * h * 4;
		if (pixels_ret.length != size) {
			pixels_ret = new byte[size];
		}
		return pixels_ret;
	}

	/**
	 * Returns the client proxies, which are null for an instance made with the no-argument
	 * constructor.
	 */
	public XjImage[] getImages() {
		return this.images;
	}

	// ---------------------------------------
	// Auxiliary
	// ---------------------------------------
	// Sorts by Instance Number (0020,0013); non-numeric values count as 0.
	private void sortImages(XjImage[] images) {
		// The raw Comparator's compare(Object, Object) casts and calls the typed overload. Values
		// are compared as integers, so "12" sorts after "9", and values that are not Strings also
		// count as 0. Arrays.sort on objects is stable, so ties keep their loaded order.
		Arrays.sort(images, new Comparator() {
			Object v1;
			Object v2;
			int l1;
			int l2;

			public int compare(Object o1, Object o2) {
				return compare((XjImage) o1, (XjImage) o2);
			}

			public int compare(XjImage i1, XjImage i2) {
				v1 = i1.getValue(0x20, 0x13);
				v2 = i2.getValue(0x20, 0x13);
				l1 = 0;
				l2 = 0;
				if (v1 instanceof java.lang.String) {
					try {
						l1 = Integer.parseInt((String) v1);
					} catch (NumberFormatException e) {
						l1 = 0;
					}
				}
				if (v2 instanceof java.lang.String) {
					try {
						l2 = Integer.parseInt((String) v2);
					} catch (NumberFormatException e) {
						l2 = 0;
					}
				}
				return ((l1 > l2) ? 1 : ((l1 < l2) ? -1 : 0));
			}
		});
	}

	public static void main(String[] args) {
		XmSession session;
		XjImage[] imgs;
		// ---
		session = new XmSession(
				((args == null || args.length == 0) ? "127.0.0.1" : args[0]),
				((args == null || args.length < 3) ? 7483 : Integer.parseInt(args[2])));
		XmImageSet iset = new XmImageSet(session, ((args == null || args.length < 2) ? "D://images//CTScan" : args[1]));
		imgs = iset.getImages();
		System.err.println("#Images=" + imgs.length);
		System.err.println("FilePath=" + imgs[0].getFilePath());
		System.err.println("Height=" + imgs[0].getHeight());
		System.err.println("Width=" + imgs[0].getWidth());
		System.err.println("PixelOffset=" + imgs[0].getPixelOffset());
		System.err.println("(0x28,0x10)=" + imgs[0].getValue(0x28, 0x10));
		System.err.println("(0x10,0x10)=" + imgs[0].getValue(0x10, 0x10));
	}
}
