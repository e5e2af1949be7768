package com.ge.med.terra.tap.dm;

import com.ge.med.idc.XjMultiChannelVolume;
import com.ge.med.idc.XjTagValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * A volume made of the images of one or more series (one channel each), its slices sorted by
 * their position along the slice normal. The geometry comes from the first channel's image
 * position, orientation and pixel spacing; the voxels are read from the image files at the
 * slices' pixel data offsets.
 */
public class DMVolume implements XjMultiChannelVolume
{
	/** the tags every slice needs for the geometry and the voxel format */
	private static final DMTag[] VOLUME_TAGS = {
		new DMTag(0x0002, 0x0010), new DMTag(0x0018, 0x0050), new DMTag(0x0018, 0x0088),
		new DMTag(0x0020, 0x0032), new DMTag(0x0020, 0x0037), new DMTag(0x0028, 0x0002),
		new DMTag(0x0028, 0x0008), new DMTag(0x0028, 0x0030), new DMTag(0x0028, 0x0103) };

	private final DMObject[] series;
	/** slices of each channel, in position order */
	private final DMImage[][] slices;
	private final int[] dims = new int[3];
	private final double[] origin = new double[3];
	private final double[] xDir = new double[3];
	private final double[] yDir = new double[3];
	private final double[] zDir = new double[3];

	/**
	 * Builds a volume of the given type; "DMObjectVolume" takes the series (DMObjects), one per
	 * channel.
	 */
	public static DMVolume buildVolume(String type, Object[] args)
	{
		if (!"DMObjectVolume".equals(type))
			throw new IllegalArgumentException("Unknown volume type: " + type);
		DMObject[] series = new DMObject[args.length];
		for (int i = 0; i < args.length; i++)
			series[i] = (DMObject)args[i];
		return new DMVolume(series, null);
	}

	public DMVolume(DMObject series, DMTag[] private_tags)
	{
		this(new DMObject[] { series }, private_tags);
	}

	public DMVolume(DMObject[] series, DMTag[] private_tags)
	{
		if (series.length == 0)
			throw new IllegalArgumentException("A volume needs at least one series");
		this.series = series;
		DMTag[] tags = VOLUME_TAGS;
		if (private_tags != null)
		{
			tags = Arrays.copyOf(VOLUME_TAGS, VOLUME_TAGS.length + private_tags.length);
			System.arraycopy(private_tags, 0, tags, VOLUME_TAGS.length, private_tags.length);
		}
		slices = new DMImage[series.length][];
		for (int c = 0; c < series.length; c++)
			slices[c] = sortByPosition(series[c].getImages(tags));
		if (slices[0].length == 0)
			throw new DMException("Series " + series[0].getID() + " has no images");

		DMImage first = slices[0][0];
		double[] iop = getDoubles(first, 0x0020, 0x0037, new double[] { 1, 0, 0, 0, 1, 0 });
		double[] spacing = getDoubles(first, 0x0028, 0x0030, new double[] { 1, 1 });
		dims[0] = first.getWidth();
		dims[1] = first.getHeight();
		dims[2] = slices[0].length;
		double[] p0 = lpsToRas(getPosition(first));
		System.arraycopy(p0, 0, origin, 0, 3);
		double[] row = lpsToRas(new double[] { iop[0], iop[1], iop[2] });
		double[] col = lpsToRas(new double[] { iop[3], iop[4], iop[5] });
		for (int i = 0; i < 3; i++)
		{
			// pixel spacing is (between rows, between columns)
			xDir[i] = row[i] * spacing[1];
			yDir[i] = col[i] * spacing[0];
		}
		if (dims[2] > 1)
		{
			double[] pn = lpsToRas(getPosition(slices[0][dims[2] - 1]));
			for (int i = 0; i < 3; i++)
				zDir[i] = (pn[i] - p0[i]) / (dims[2] - 1);
		}
		else
		{
			double[] n = cross(row, col);
			double thickness = getDoubles(first, 0x0018, 0x0050, new double[] { 1 })[0];
			for (int i = 0; i < 3; i++)
				zDir[i] = n[i] * thickness;
		}
	}

	private static double[] lpsToRas(double[] lps)
	{
		return new double[] { -lps[0], -lps[1], lps[2] };
	}

	private static double[] cross(double[] a, double[] b)
	{
		return new double[] { a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2],
			a[0] * b[1] - a[1] * b[0] };
	}

	/**
	 * The numbers of a (possibly multi-valued) decimal string value, or def when it is absent.
	 */
	private static double[] getDoubles(DMImage image, int group, int element, double[] def)
	{
		Object value = image.getValue(group, element);
		if (value == null)
			return def;
		if (value instanceof Number)
			return new double[] { ((Number)value).doubleValue() };
		String[] parts = value.toString().trim().split("\\\\");
		if (def != null && parts.length < def.length)
			return def;
		double[] d = new double[parts.length];
		for (int i = 0; i < d.length; i++)
			d[i] = Double.parseDouble(parts[i].trim());
		return d;
	}

	/**
	 * Patient position (LPS) of the image's first pixel; the frames of a multi-frame image follow
	 * the first one along the slice normal at the slice spacing.
	 */
	private static double[] getPosition(DMImage image)
	{
		double[] p = getDoubles(image, 0x0020, 0x0032, new double[] { 0, 0, 0 }).clone();
		int frame = image.getFrameNumber();
		if (frame > 0)
		{
			double[] iop = getDoubles(image, 0x0020, 0x0037, new double[] { 1, 0, 0, 0, 1, 0 });
			double[] n = cross(new double[] { iop[0], iop[1], iop[2] },
							   new double[] { iop[3], iop[4], iop[5] });
			double[] step = getDoubles(image, 0x0018, 0x0088, null);
			if (step == null)
				step = getDoubles(image, 0x0018, 0x0050, new double[] { 1 });
			for (int i = 0; i < 3; i++)
				p[i] += frame * step[0] * n[i];
		}
		return p;
	}

	private static DMImage[] sortByPosition(DMImage[] images)
	{
		if (images.length == 0)
			return images;
		double[] iop = getDoubles(images[0], 0x0020, 0x0037, new double[] { 1, 0, 0, 0, 1, 0 });
		final double[] n = cross(new double[] { iop[0], iop[1], iop[2] },
								 new double[] { iop[3], iop[4], iop[5] });
		final double[] key = new double[images.length];
		List order = new ArrayList();
		for (int i = 0; i < images.length; i++)
		{
			double[] p = getPosition(images[i]);
			key[i] = p[0] * n[0] + p[1] * n[1] + p[2] * n[2];
			order.add(Integer.valueOf(i));
		}
		order.sort(new Comparator() {
			public int compare(Object a, Object b)
			{
				return Double.compare(key[(Integer)a], key[(Integer)b]);
			}
		});
		DMImage[] sorted = new DMImage[images.length];
		for (int i = 0; i < sorted.length; i++)
			sorted[i] = images[(Integer)order.get(i)];
		return sorted;
	}

	/* ---------------- XjVolumeGeometry */

	private static int[] copy(int[] src, int[] dst)
	{
		if (dst == null)
			dst = new int[src.length];
		System.arraycopy(src, 0, dst, 0, src.length);
		return dst;
	}

	private static double[] copy(double[] src, double[] dst)
	{
		if (dst == null)
			dst = new double[src.length];
		System.arraycopy(src, 0, dst, 0, src.length);
		return dst;
	}

	public int[] getVolumeDimensions(int[] d)
	{
		return copy(dims, d);
	}

	public double[] getRASOfOrigin(double[] o)
	{
		return copy(origin, o);
	}

	public double[] getXDirectionRAS(double[] d)
	{
		return copy(xDir, d);
	}

	public double[] getYDirectionRAS(double[] d)
	{
		return copy(yDir, d);
	}

	public double[] getZDirectionRAS(double[] d)
	{
		return copy(zDir, d);
	}

	/* ---------------- voxels */

	public String getVSlicePath(int slice)
	{
		return getVSlicePath(0, slice);
	}

	public String getVSlicePath(int channel, int slice)
	{
		return slices[channel][slice].getFilePath();
	}

	public long getVSliceOffset(int slice)
	{
		return getVSliceOffset(0, slice);
	}

	/**
	 * Offset of the slice's first voxel in its file: after the pixel data element's header
	 * (12 bytes with explicit VR, 8 with implicit VR), plus the frames before it.
	 */
	public long getVSliceOffset(int channel, int slice)
	{
		DMImage image = slices[channel][slice];
		Object ts = image.getValue(0x0002, 0x0010);
		boolean implicit = ts == null || DMUtils.TS_ILE.equals(ts.toString().trim())
			|| DMUtils.TS_GEBE.equals(ts.toString().trim());
		Object spp = image.getValue(0x0028, 0x0002);
		long frameBytes = (long)image.getWidth() * image.getHeight() * (getBitsPerVoxel() / 8)
			* (spp instanceof Number ? ((Number)spp).intValue() : 1);
		return image.getPixelOffset() + (implicit ? 8 : 12) + image.getFrameNumber() * frameBytes;
	}

	public boolean isVolumeLittleEndian()
	{
		Object ts = slices[0][0].getValue(0x0002, 0x0010);
		return ts == null || !(DMUtils.TS_EBE.equals(ts.toString().trim())
			|| DMUtils.TS_GEBE.equals(ts.toString().trim()));
	}

	public int getBitsPerVoxel()
	{
		Object bits = slices[0][0].getValue(0x0028, 0x0100);
		return bits instanceof Number ? ((Number)bits).intValue() : 16;
	}

	/**
	 * The pixel representation: 0 unsigned, 1 signed.
	 */
	public int getPixelType()
	{
		Object rep = slices[0][0].getValue(0x0028, 0x0103);
		return rep instanceof Number ? ((Number)rep).intValue() : 0;
	}

	/* ---------------- DICOM attributes */

	public Object getVSliceValue(int slice, int group, int element)
	{
		return getVSliceValue(0, slice, group, element);
	}

	public Object getVSliceValue(int channel, int slice, int group, int element)
	{
		return slices[channel][slice].getValue(group, element);
	}

	public Object getValue(int group, int element)
	{
		return slices[0][0].getValue(group, element);
	}

	public int getValues(XjTagValue[] tags)
	{
		return slices[0][0].getValues(tags);
	}

	public String getRelatedComposite()
	{
		return series[0].getID();
	}

	/* ---------------- channels */

	public int getNumChannels()
	{
		return series.length;
	}

	/**
	 * The series description of the channel, else its series number.
	 */
	public String getChannelName(int channel)
	{
		Object name = series[channel].getValue(0x0008, 0x103E);
		if (name == null)
			name = series[channel].getValue(0x0020, 0x0011);
		return name == null ? "" + channel : name.toString().trim();
	}

	public String getMultiChannelType()
	{
		return "SERIES";
	}

	public String toString()
	{
		return "DMVolume[" + dims[0] + "x" + dims[1] + "x" + dims[2] + ", " + series.length
			+ " channel(s), " + getRelatedComposite() + "]";
	}
}
