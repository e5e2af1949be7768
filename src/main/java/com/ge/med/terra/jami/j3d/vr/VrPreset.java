package com.ge.med.terra.jami.j3d.vr;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * A volume rendering preset ready for the ray tracer: the colour table and the opacity table over
 * raw voxel values (entry n for start + n*delta), and the modality it is made for. A preset
 * stream holds one VRPresets element (see Preset).
 */
public class VrPreset implements Cloneable {
	public String modality;
	public VrColorLut lut;
	public double[] opacity;
	public double start;
	public double delta;

	/** The default preset. */
	public VrPreset() {
		this(new Preset());
	}

	public VrPreset(InputStream is) throws IOException {
		this(read(is));
	}

	public VrPreset(String modality, VrColorLut lut, double[] opacity, double start, double delta) {
		this.modality = modality;
		this.lut = lut;
		this.opacity = opacity;
		this.start = start;
		this.delta = delta;
	}

	private VrPreset(Preset p) {
		this(p.modality, new VrColorLut(p.fillRGB(), p.start, p.incr), p.fillOpacity(), p.start, p.incr);
	}

	private static Preset read(InputStream is) throws IOException {
		if (is == null)
			throw new IOException("No preset stream");
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document d = db.parse(is);
			Preset p = new Preset();
			p.load(d.getDocumentElement());
			return p;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("Bad preset stream: " + e.getMessage());
		} finally {
			is.close();
		}
	}

	/** Opacity (0..1) of a raw voxel value. */
	public final double getOpacity(double value) {
		int n = (int) ((value - start) / delta);
		return n < 0 ? opacity[0] : (n >= opacity.length ? opacity[opacity.length - 1] : opacity[n]);
	}

	public Object clone() {
		return new VrPreset(modality, (VrColorLut) lut.clone(), opacity.clone(), start, delta);
	}
}
