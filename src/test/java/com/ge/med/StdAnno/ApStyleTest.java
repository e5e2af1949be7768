package com.ge.med.StdAnno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ge.med.terra.jami.XpDicomElement;
import com.ge.med.terra.jami.XpDicomObject;
import com.ge.med.terra.jami.annotation.XpAnnotationModel;
import com.ge.med.terra.jami.annotation.XpApdAnnotationGenerator;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

/**
 * The corner annotation text that the modality styles give for an image's tags, through the
 * annotation generator as the media viewer sets it up.
 */
public class ApStyleTest {

	/** DICOM object holding the tags a test sets */
	static class Tags implements XpDicomObject {
		Map<Integer, Object> values = new HashMap<Integer, Object>();

		Tags put(int group, int element, Object value) {
			values.put((group << 16) | element, value);
			return this;
		}

		public int getValue(XpDicomElement e) {
			Object v = values.get((e.group << 16) | e.element);
			e.value = v;
			return v == null ? 1 : 0;
		}

		public int getValues(XpDicomElement[] es) {
			for (XpDicomElement e : es)
				getValue(e);
			return 0;
		}
	}

	/** the annotation model of the tags, with the values the viewer sets */
	private XpAnnotationModel model(Tags tags, Map<String, Object> runtime) {
		// the generator as CDViewerAppMain sets it: its own styles for the X-ray modalities
		Properties props = new Properties();
		props.setProperty("XA", "com.ge.med.cse.apps.cdviewer.OECApStyle");
		XpApdAnnotationGenerator generator = new XpApdAnnotationGenerator();
		generator.setProperties(props);
		XpAnnotationModel model = generator.getAnnotation(tags);
		model.loadDicomTags();
		for (Map.Entry<String, Object> e : runtime.entrySet()) {
			if (e.getValue() instanceof Integer)
				model.setProperty(e.getKey(), ((Integer) e.getValue()).intValue());
			else if (e.getValue() instanceof Double)
				model.setProperty(e.getKey(), ((Double) e.getValue()).doubleValue());
			else
				model.setProperty(e.getKey(), (String) e.getValue());
		}
		return model;
	}

	/** text drawn per position, from the model drawn in a size x size view */
	private Map<String, Rectangle> draw(XpAnnotationModel model, int size) {
		final Map<String, Rectangle> drawn = new LinkedHashMap<String, Rectangle>();
		XpAnnotationModel.setAnnotationOutputListener(new XpAnnotationModel.AnnotationOutputListener() {
			public void annotationOutput(int x, int y, String text) {
				drawn.put(text, new Rectangle(x, y, 0, 0));
			}
		});
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		model.drawAnnotation(g, new Rectangle(0, 0, size, size));
		g.dispose();
		return drawn;
	}

	private Map<String, Rectangle> draw(Tags tags, Map<String, Object> runtime) {
		return draw(model(tags, runtime), 600);
	}

	@After
	public void noListener() {
		XpAnnotationModel.setAnnotationOutputListener(null);
	}

	private static Map<String, Object> viewerValues() {
		Map<String, Object> rt = new LinkedHashMap<String, Object>();
		rt.put("windowWidth", 400);
		rt.put("windowLevel", 40);
		rt.put("zoomFactor", 2.0);
		rt.put("rasNorth", "A");
		rt.put("rasSouth", "P");
		rt.put("rasEast", "L");
		rt.put("rasWest", "R");
		return rt;
	}

	private static void assertAt(Map<String, Rectangle> drawn, String text, boolean right, boolean top) {
		Rectangle r = drawn.get(text);
		assertTrue("not drawn: [" + text + "] in " + drawn.keySet(), r != null);
		assertEquals(text + " on the right", right, r.x > 300);
		assertEquals(text + " at the top", top, r.y < 300);
	}

	@Test
	public void ctImageCorners() {
		Tags ct = new Tags().put(8, 0x60, "CT").put(8, 8, "ORIGINAL\\PRIMARY\\AXIAL").put(8, 0x70, "ACME")
				.put(8, 0x1090, "Scanner").put(0x10, 0x10, "DOE^JOHN").put(0x10, 0x20, "PID12345")
				.put(0x10, 0x40, "M").put(0x10, 0x1010, "045Y").put(8, 0x20, "20240305").put(0x20, 0x10, "77")
				.put(0x20, 0x11, "3").put(0x20, 0x13, "007");
		Map<String, Rectangle> drawn = draw(ct, viewerValues());

		assertAt(drawn, "DOE JOHN", true, true);
		assertAt(drawn, "PID12345", true, true);
		assertAt(drawn, "45Y ", true, true);
		assertAt(drawn, "Mag = 2.0", true, true);
		assertAt(drawn, "ACME ", false, true);
		assertAt(drawn, "Ex: 77", false, true);
		assertAt(drawn, "Se: 3", false, true);
		assertAt(drawn, "Im: 7", false, true);
		assertAt(drawn, "05 Mar 2024", false, true);
		assertAt(drawn, "W =   400 ", true, false);
		assertAt(drawn, "L =    40", true, false);
		// orientation letters: top and bottom centre, left and right middle
		assertAt(drawn, "A", false, true);
		assertAt(drawn, "P", false, false);
		assertAt(drawn, "L", true, false);
		assertAt(drawn, "R", false, false);
	}

	@Test
	public void mrImageCorners() {
		Tags mr = new Tags().put(8, 0x60, "MR").put(8, 8, "ORIGINAL\\PRIMARY\\OTHER")
				.put(8, 0x70, "GE MEDICAL SYSTEMS").put(8, 0x1090, "GENESIS_SIGNA").put(0x18, 0x87, "1.5")
				.put(8, 0x1010, "MR1").put(0x10, 0x10, "ROE^JANE").put(0x10, 0x20, "PID0000000000099")
				.put(8, 0x20, "20231224").put(0x20, 0x10, "5").put(0x20, 0x11, "1").put(0x20, 0x13, "12");
		Map<String, Object> rt = viewerValues();
		rt.put("windowWidth", 1200);
		rt.put("windowLevel", 600);
		Map<String, Rectangle> drawn = draw(mr, rt);

		assertAt(drawn, "ROE JANE", true, true);
		// IDs are cut to 12 characters
		assertAt(drawn, "PID000000000", true, true);
		// a GE model gets its field strength, a Signa its system number
		assertAt(drawn, "Signa 1.5T ", false, true);
		assertAt(drawn, "SYS#MR1", false, true);
		assertAt(drawn, "24 Dec 2023", false, true);
		assertAt(drawn, "Se: 1", false, true);
		assertAt(drawn, "Im: 12", false, true);
		assertAt(drawn, "W =  1200 ", true, false);
		assertAt(drawn, "L =   600", true, false);
		assertTrue(!drawn.containsKey("GE MEDICAL SYSTEMS "));
	}

	@Test
	public void viewSizeAndGroupsChooseTheItems() {
		Tags ct = new Tags().put(8, 0x60, "CT").put(8, 8, "ORIGINAL\\PRIMARY\\AXIAL").put(0x10, 0x10, "DOE^JOHN")
				.put(0x10, 0x20, "PID12345").put(8, 0x20, "20240305");
		XpAnnotationModel model = model(ct, viewerValues());

		// a mid-size view keeps the items of priority 5 (patient id), a small one drops them and the
		// date (priority 7) and keeps the name
		assertTrue(draw(model, 350).containsKey("PID12345"));
		Map<String, Rectangle> small = draw(model, 200);
		assertTrue(small.containsKey("DOE JOHN"));
		assertTrue(!small.containsKey("PID12345"));
		assertTrue(!small.containsKey("05 Mar 2024"));

		// the "none" group keeps only the window and the graphic results
		model.setAnnotationGroup("none", true);
		Map<String, Rectangle> none = draw(model, 600);
		assertTrue(none.containsKey("W =   400 "));
		assertTrue(!none.containsKey("DOE JOHN"));
		assertTrue(!none.containsKey("05 Mar 2024"));
	}
}
