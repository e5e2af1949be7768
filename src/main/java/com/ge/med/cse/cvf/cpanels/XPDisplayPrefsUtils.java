package com.ge.med.cse.cvf.cpanels;

import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.terra.jami.XpFrameVisualizer;
import com.ge.med.terra.jami.XpViewport;

import java.util.Properties;
import java.util.StringTokenizer;

/**
 * The user's display preferences: the report cursor and the large font annotation of
 * screen saves and films. They are kept in the user preferences, with the application
 * properties giving the defaults.
 */
public class XPDisplayPrefsUtils {

	public static final String REPORT_CURSOR = "cvf.reportcursor";
	public static final String SCREEN_LARGE_FONT_LEVEL = "cvf.screensave.largefont";
	public static final String LARGE_FONT_KEYS = "LargeFontKeys";

	/** Whether the report cursor is on. */
	public static boolean getReportCursorStatus() {
		return CvPropertiesManager.getUserPreferences().getBoolean(REPORT_CURSOR,
				CvPropertiesManager.getBoolean(REPORT_CURSOR, false));
	}

	/** The large font level of screen saves; 0 means no large font. */
	public static int getScreenLargeFontAnnotationLevel() {
		int def = Integer.parseInt(CvPropertiesManager.getProperty(SCREEN_LARGE_FONT_LEVEL, "0").trim());
		return CvPropertiesManager.getUserPreferences().getInt(SCREEN_LARGE_FONT_LEVEL, def);
	}

	/**
	 * The annotation keys drawn in the large font for the modality, from the
	 * "LargeFontKeys.<modality>" property (else "LargeFontKeys"), comma-separated; null
	 * when the level is 0 or no keys are set.
	 */
	public static int[] getLargeFontAnnotationKeys(XpFrameVisualizer fv, String modality, int level) {
		if (level == 0)
			return null;
		String keys = null;
		if (modality != null)
			keys = CvPropertiesManager.getProperty(LARGE_FONT_KEYS + "." + modality.trim().toUpperCase());
		if (keys == null)
			keys = CvPropertiesManager.getProperty(LARGE_FONT_KEYS);
		if (keys == null)
			return null;
		StringTokenizer st = new StringTokenizer(keys, ", ");
		int[] annotKeys = new int[st.countTokens()];
		for (int i = 0; i < annotKeys.length; i++)
			annotKeys[i] = Integer.parseInt(st.nextToken());
		return (annotKeys.length == 0 ? null : annotKeys);
	}

	/** Makes the port's annotation generator draw the given keys in the large font. */
	public static void setLargeFontAnnotation(XpViewport vp, int[] annotKeys) {
		if (vp == null || annotKeys == null || vp.getAnnotationGenerator() == null)
			return;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < annotKeys.length; i++) {
			if (i > 0)
				sb.append(',');
			sb.append(annotKeys[i]);
		}
		Properties props = new Properties();
		props.setProperty(LARGE_FONT_KEYS, sb.toString());
		vp.setAnnotationGenerator(vp.getAnnotationGenerator().getClass(), props);
	}
}
