package com.ge.med.terra.jami.annotation;

import com.ge.med.StdAnno.ApStyle;
import com.ge.med.terra.jami.XpDicomElement;
import com.ge.med.terra.jami.XpDicomObject;
import com.ge.med.terra.jami.XpImage;
import com.ge.med.terra.jami.XpPropertiesManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * <p>Provides a simple mechanism for configuring annotations automatically based upon the modality of an image and applies the 
 * XpAnnotationModel with a reference to a {@link XpApdAnnotation}.  
 * This class may also be used as a model for implementing custom annotation mappings. This is accomplished by subclassing the annotation
 * generator and overriding some or all methods 
 * XpApdAnnotationGenerator has a mapping scheme which uses a cache (i.e. Map) to keep the old 
 * mappings.  The time stamp is updated any time a get is performed against the <CODE>get</CODE> method.
 * A <CODE>Properties</CODE> object associates image type keys with ApStyle classes.
 * </P>
 * <p>Depending upon the modality, the appropriate ApStyle is used for the annotation.  
 * For modalities:
 * <UL>
 * <LI>MR, <code>com.ge.med.StdAnno.MRApStyle</code></LI>
 * <LI>CT, <code>com.ge.med.StdAnno.CTApStyle</code></LI>
 * <LI>CT localizer, <code>com.ge.med.StdAnno.SCApStyle</code></LI>
 * <LI>PT, <code>com.ge.med.StdAnno.PETApStyle</code></LI>
 * </UL>
 * <p>
 * New XpAnnotationModels can be applied to images by subclassing
 * this class and creating the annotation models.  The setProperties() method can then be used to update 
 * this class' modality annotations to point at the new annotation.
 * </p>
 * <p>
 * The annotation cache size can be set using the prop jami.apd.maxannotation.
 * <code>jami.apd.maxannotation=150</code>
 * </p>
 * @see XpAnnotationModel
 */
public class XpApdAnnotationGenerator  implements XpAnnotationGenerator
{
	/**
	 * Read once when the class is initialised. A non-numeric value for "jami.apd.maxannotation"
	 * throws NumberFormatException during class initialisation.
	 */
	private static final int MAX_ANNOTATION = Integer.parseInt(XpPropertiesManager.getProperty("jami.apd.maxannotation","150"));
	private int language = 0;
	
	//map has structure: <Object-key,TimeStampValue>
	//where each key has its own timestamp
	private Map map = new HashMap(200);
	private Properties props = new Properties();

	/**
	 * These elements are reused on every get call and are filled in by getValue.
	 */
	private XpDicomElement modElement = new XpDicomElement(0x08,0x60);	
	private XpDicomElement imgType = new XpDicomElement(0x08,0x08);

	private Map tagMap = new HashMap();
	
	

	/**
	 * create a new xpimage annotation generator
	 * 
	 */
	public XpApdAnnotationGenerator()
	{	
		// These keys must match the keys produced by getImageTypeKey.
		props.setProperty("MR","com.ge.med.StdAnno.MRApStyle");	//default mr
		props.setProperty("CT_REGULAR","com.ge.med.StdAnno.CTApStyle");	//default CT
		props.setProperty("CT_SCOUT","com.ge.med.StdAnno.SCApStyle");	//default CT SCOUT (localizer)
		props.setProperty("PT","com.ge.med.StdAnno.PETApStyle");	//default PET
		
	}
	/**
	 * set the properties to be used by the ApdAnnotationGenerator
	 */
	public void setProperties(Properties props)
	{
		if (props != null) {
			// Merges the new properties in, replacing existing keys. Models and tag lists already
			// cached keep the styles they were built with.
			this.props.putAll(props);
		}
	}
	/**
	 * gets a property by key
	 * @param key
	 * @return value
	 */
	public String getProperty(String key) {
		return props.getProperty(key);
	}
	/**
	 * changes the language.  This command is sent to all xp apd annotation models
	 * @param code - ISO language code
	 */
	final public void setLanguage(String code)
	{
		// A code that matches none of these prefixes leaves the language unchanged. The numbers
		// are not in prefix order; for example, "de" maps to 4 and "it" maps to 3.
		if (code.startsWith("en")) { setLanguage(0); }
		else if (code.startsWith("es")) { setLanguage(1); }
		else if (code.startsWith("fr")) { setLanguage(2); }
		else if (code.startsWith("de")) { setLanguage(4); }
		else if (code.startsWith("it")) { setLanguage(3); }
		else if (code.startsWith("pt")) { setLanguage(5); }
		else if (code.startsWith("ja")) { setLanguage(9); }
		else if (code.startsWith("ko") || code.startsWith("kr")) { setLanguage(8); }	
	}
	/**
	 * changes the language.  This command is sent to all xp apd annotation models
	 * @param language - the new language
	 */
	public void setLanguage(int language)
	{
		//needed to tell annotation model to change its language
		if (language == this.language) {
			// If the language is unchanged, the cache is not walked.
			return;
		}
		this.language = language;
		// Only cached XpApdAnnotation models are updated. XpSimpleAnnotation entries are skipped,
		// and new models receive the language when they are created.
		Set keys = map.entrySet();
		Iterator iterator = keys.iterator();
		while (iterator.hasNext()) {
			Map.Entry entry = (Map.Entry)iterator.next();
			Object value = entry.getValue();
			if (value instanceof TimeStampValue) {
				value = ((TimeStampValue)value).getAnnotationModel();
			}
			if (value instanceof XpApdAnnotation) {
				XpApdAnnotation annotation = (XpApdAnnotation)value;
				annotation.setLanguage(language);
				String lan = "en_US";
				// Language numbers without a case here, such as 8 and 9, keep "en_US" as the lang
				// property, while setLanguage still receives the number.
				switch(language) {
					case 0:
						lan = "en_US";
						break;
					case 1:
						lan = "es_MX";
						break;
					case 2:
						lan = "fr_FR";
						break;
					case 3:
						lan = "it_IT";
						break;
					case 4:
						lan = "de_DE";
						break;
					case 5:
						lan ="pt_BR";
						break;
				}		
				annotation.setProperty("lang", lan);
			}
		}
	}
	/**
	 * the current language
	 * @return int
	 */
	public int getLanguage() {
		return language;
	}
	/**
	 * gets an annotation model for a given object.
	 * @param accessKey the key used to get the annotation.  If an annotation model exists for that key,
	 *  that annotation model is returned.  Otherwise a new annotation model is created and cached.  If no
	 *  ApStyle can be found for the specific modality then a {@link XpSimpleAnnotation} model is returned.
	 *  @param dicomObject - the XpDicomObject used by the model
	 */
	protected XpAnnotationModel get(Object accessKey,XpDicomObject dicomObject)
	{	
		// On a cache hit the timestamp is refreshed and dicomObject is ignored.
		TimeStampValue value = (TimeStampValue)map.get(accessKey);
		if (value != null) {
			value.updateTimeStamp();
			return value.getAnnotationModel();
		}
		if (dicomObject == null) {
			return null;
		}
		ApStyle apStyle = null;
		dicomObject.getValue(modElement);
		if (modElement.value != null) {
			String modality = modElement.value.toString().toUpperCase();
			dicomObject.getValue(imgType);
			// A null image type becomes the text "null", so the substring checks in
			// getImageTypeKey still work.
			String key = getImageTypeKey(modality, "" + imgType.value);
			// Screen saves get a new model on every call and never enter the cache.
			if (key.equals("SSAVE")) {
				//screen saves are not cached
				return new XpSimpleAnnotation(dicomObject, 1);
			}
			String objStr = props.getProperty(key);
			if (objStr != null) {
				apStyle = XpApdAnnotation.createApStyle(objStr);
			}
		}
		XpAnnotationModel model;
		if (apStyle != null) {
			apStyle.reset();
			XpApdAnnotation annotation = createApdAnnotation(dicomObject, apStyle);
			annotation.setLanguage(language);
			model = annotation;
		} else {
			model = new XpSimpleAnnotation(dicomObject);
		}
		TimeStampValue newValue = new TimeStampValue(model);
		map.put(accessKey, newValue);
		// At most one entry is evicted per insert, so the size returns to MAX_ANNOTATION. Only
		// entries strictly older than the new one qualify. If every entry was stamped in the same
		// millisecond, nothing is removed.
		if (map.size() > MAX_ANNOTATION) {
			//evict the entry with the oldest timestamp
			Object oldestKey = null;
			long timeStamp = newValue.getTimeStamp();
			Iterator iterator = map.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry entry = (Map.Entry)iterator.next();
				TimeStampValue entryValue = (TimeStampValue)entry.getValue();
				if (entryValue.getTimeStamp() < timeStamp) {
					timeStamp = entryValue.getTimeStamp();
					oldestKey = entry.getKey();
				}
			}
			if (oldestKey != null) {
				map.remove(oldestKey);
			}
		}
		return model;
	}

	/** 
	 * gets an annotation model to use for the specified dicomobject.
	 */
	public XpAnnotationModel getAnnotation(XpDicomObject params)
	{
		// The dicom object is its own key, so its equals and hashCode decide whether a cached
		// model is found.
		return get(params,params);
	}

	/**
	 * gets an annotation for an Xpimage
	 * @return XpannotationModel
	 * @see  get(Object key,XpDicomObject dicomObject)
	 */
	public XpAnnotationModel getAnnotation(XpImage img, XpDicomObject params) {
		return get(img,params);
	}

	/**
	 * creates an annotation model for the ApStyle.  The only thing that needs to be specified here is the annotation
	 * model that you want to generate.  Customer specializations of the XpApdAnnotationModel are accomplished here by
	 * by overriding the createApdAnnotation() method.
	 * @param aDicomObject - the dicomobject the annotationmodel wraps
	 * @param apStyle - the apStyle the annotation model is wrapping
	 * @return a new XpApdAnnotation
	 */
	protected XpApdAnnotation createApdAnnotation(XpDicomObject aDicomObject,ApStyle apStyle) {
		
		return new XpApdAnnotation(aDicomObject,apStyle);
	}

	
	/**
	 * gets an image type key used to facilitate inter-modality annotations.
	 * @param modality - MR, CT, PT,...
	 * @param imageType - (0008,0008)
	 * @return String key used in internal maps.
	 */
	private String getImageTypeKey(String modality, String imageType) {
		// The screen-save markers are checked before the modality, so they win for any modality.
		// CT is split into scout and regular by "LOCALIZER". Other modalities pass through
		// unchanged, for example "MR".
		if (imageType.indexOf("EN SAVE") >-1||imageType.indexOf("VXTL STATE") >-1||imageType.indexOf("3D") >-1)
		{
			modality = "SSAVE";
			//simple annotation -> simple save for screen save.  no annotation
		}
		else {
			if (modality.equals("CT")) {
				if (imageType.indexOf("LOCALIZER") >-1) {
					modality +="_SCOUT";
				}
				else {
					modality +="_REGULAR";
				}
			} 
		}
		return modality;
	}
	/**
	 * gets the tags needed to load the dicom object.  The result is cached per image type key.
	 * 
	 * @param modality
	 * @param imageType second position in image type
	 */
	public String[] getNeededTags(String modality, String imageType) {
		// Results are cached per image-type key. The style's tags come first and the defaults
		// follow; for example, 5 style tags plus 28 defaults gives 33. With no style, the shared
		// default array itself is cached and returned.
		String key = getImageTypeKey(modality,imageType);
		String[] tags = (String[])tagMap.get(key);
		if (tags != null) {
			return tags;
		}

		int length = 0;
		String objStr = null;
		ApStyle apStyle=null;

		objStr = props.getProperty(key);

		if (objStr!=null) {
			apStyle=XpApdAnnotation.createApStyle(objStr);
		}

		String[] defTags = XpAnnotationManager.getDefaultTags();			
		if (apStyle!=null)
		{
			apStyle.reset();
			String[] parsedTags = apStyle.getDicomTags();
			length = parsedTags.length;					
			tags = new String[length + defTags.length];					
			for (int i=0; i<length; i++)
			{
				tags[i] = parsedTags[i];
			}
			for (int j=0; j<defTags.length; j++)
			{
				tags[length + j] = defTags[j];
			}

		}
		else
		{
			tags = defTags;
		}
		tagMap.put(key,tags);
		return tags;		
	}

	/**
	 * resets the annotation generator.  Clears the annotation model cache
	 */
	public void reset() {
		// Only the model cache is cleared. Cached tag lists and the current language are kept.
		map.clear();
	}
	private static class TimeStampValue {
		private long timeStamp = 0;
		private XpAnnotationModel annotationModel = null;
		/**
		 * creates a value that is time_stamped
		 */
		public TimeStampValue(XpAnnotationModel aModel) {
			annotationModel = aModel;
			updateTimeStamp();
		}
		/**
		 * updates the timestamp
		 */
		public void updateTimeStamp() {
			timeStamp = System.currentTimeMillis();
		}
		/**
		 * gets the timestamp
		 * @return timestamp
		 */
		public long getTimeStamp() {
			return timeStamp;
		} 
		/**
		 * get the annotationmodel
		 * @return XpAnnotationModel
		 */
		public XpAnnotationModel getAnnotationModel() {
			return annotationModel;
		}
	}
}
