package com.ge.med.terra.jami.j3d.vr;

/**
 * Anchor of the volume rendering resources: the preset files load relative to this class
 * (presets/&lt;REGION&gt;/&lt;name&gt;.vrp).
 */
public final class VrApp {
	private VrApp() {
	}
}
