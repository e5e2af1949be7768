/*
 * Holds window width / window level presets per modality, with one shared instance per normalized
 * modality name cached in a static map. Preset names, shortcut keys, titles and comma-joined value
 * pairs are each one '#'-separated string. Each string is read from user preferences under a
 * modality-prefixed key, and falls back to the cvf.wwwlpresets properties read in the constructor.
 * Lists line up by position: getIndex finds a preset name, and that index picks the matching key,
 * title or value. The setters rewrite one entry, flush the preferences and notify CONTENT_CHANGED
 * listeners.
 */
package com.ge.med.cse.cvf.model;

import com.ge.med.cse.cvf.util.CvPropertiesManager;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.prefs.Preferences;

public class WWWLModel {

	 public final static String CONTENT_CHANGED = "WWWLModel_changed";

	 private static Preferences cvprefs;
	 private static Map<String,WWWLModel> modalityMap = new HashMap<String, WWWLModel>();
	 private String myModality = null;
	 
	 static {
		 cvprefs = CvPropertiesManager.getUserPreferences();
	 }

	 /**
	  * Trims and lowercases the modality; null or unlisted ones share the "default" model. The
	  * listing test is a substring check on the lower-cased cvf.modalities value.
	  */
	 public static WWWLModel getModel(String modality) {
		if (modality != null)
			modality=modality.trim().toLowerCase(Locale.ENGLISH);
		if (modality==null || !supportedMod.trim().toLowerCase(Locale.ENGLISH).contains(modality) )
			modality="default";
		// The model is created on first request and reused afterwards, so every caller asking for
		// the same modality shares its listeners.
		if (! modalityMap.containsKey(modality)) {
				modalityMap.put(modality, new WWWLModel(modality));
		}
		return modalityMap.get(modality);
	 }
	 
	 private PropertyChangeSupport pcs = new PropertyChangeSupport(this);
	 private DecimalFormat format = new DecimalFormat("#0", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
	 private String defPreset = null;
	 private String defKeys = null;
	 private String defPresetValue = null ;
	 private String defPresetTitle = null ;
	 private static final String supportedMod = CvPropertiesManager.getProperty("cvf.modalities","");
	
	
	 /**
	  * If no preset list is configured for the modality, all four defaults come from the "default"
	  * property set, so a modality never mixes its own names with default values.
	  */
	 private WWWLModel(String strmod){
		 myModality=strmod.trim().toLowerCase(Locale.ENGLISH);
		 defPreset = CvPropertiesManager.getProperty("cvf.wwwlpresets."+myModality);
		 if(defPreset==null){
		 defPreset =  CvPropertiesManager.getProperty("cvf.wwwlpresets.default");
		 defKeys = CvPropertiesManager.getProperty("cvf.wwwlpresets." + "default"+".keys");
		 defPresetTitle = CvPropertiesManager.getProperty("cvf.wwwlpresets."+"default"+".title");
		 defPresetValue = CvPropertiesManager.getProperty("cvf.wwwlpresets."+"default"+".value");
		 }
		 else{
			 defPreset =  CvPropertiesManager.getProperty("cvf.wwwlpresets."+myModality);
			 defKeys = CvPropertiesManager.getProperty("cvf.wwwlpresets." + myModality+".keys");
			 defPresetTitle = CvPropertiesManager.getProperty("cvf.wwwlpresets."+myModality+".title");
			 defPresetValue = CvPropertiesManager.getProperty("cvf.wwwlpresets."+myModality+".value");
		 }
	 }
	 
	
	 public String[] getPresets(){
	    	 return cvprefs.get(myModality+"_presets", defPreset).split("#");
	 }

	 /**
	  * Finds strKey in the "_keys" list and returns the preset name at the same position; for
	  * example, keys "F1#F2" and presets "Brain#Bone" give "Bone" for "f2".
	  */
	 public String getPresetForKey(String strKey){
	    String shKeys[] = cvprefs.get(myModality+"_keys",defKeys) .split("#");
	
    	int count = 0;
    	for(String strFnKey : shKeys){
    		if(strFnKey.trim().equalsIgnoreCase(strKey.trim()))
    			break;
    		count++;
    	}
    	return getPresets()[count];
	 }
	
	
	 /**
	  * For example, presets "Brain#Bone" and values "80,40#2000,500" make getWWWL("bone") return
	  * {2000.0, 500.0}; a name not in the list returns null.
	  */
	 public double[] getWWWL(String strkey){
		String wwwl[] = cvprefs.get(myModality+"_presets_value",defPresetValue).trim().split("#"); 
		if(getIndex(strkey)==-1)
			return null;
		String split[] = wwwl[getIndex(strkey)].split(",");
		double toReturn[]= new double[2];
		toReturn[0]=Double.parseDouble(split[0]);
		toReturn[1]=Double.parseDouble(split[1]);
		// Each number is rounded to a whole value through the "#0" format with English symbols, so
		// 40.6 becomes "41" and then 41.0.
		toReturn[0]= Double.parseDouble(format.format(toReturn[0]));
		toReturn[1]= Double.parseDouble(format.format(toReturn[1]));
		return toReturn;
	 }
	
	 /**
	  * Reads the "_presets_keys" preference, while getPresetForKey reads "_keys"; both fall back
	  * to the same configured key list.
	  */
	 public String getShortCutKey(String strKey){
		String Keys[] = cvprefs.get(myModality+"_presets_keys",defKeys) .split("#");
		return Keys[getIndex(strKey)];
	 }
	 
	
	 public String getTitle(String strKey){
		 String title[] = cvprefs.get(myModality+"_presets_title",defPresetTitle).split("#");
		 return title[getIndex(strKey)];
	 }
	
	 public void setTitle(String strKey,String strValue){
		 if(strKey!=null&&strValue!=null){
		 int indexToRep = getIndex(strKey);
		 String title[] = cvprefs.get(myModality+"_presets_title",defPresetTitle).split("#");
		 String toSet = replaceValue(indexToRep, title, strValue);		 
		 cvprefs.put(myModality+"_presets_title", toSet);
		 fireChange();
		 }
		 else{
			 throw new IllegalArgumentException("Null key or value");
		 }
	 }
	
	 /**
	  * The two numbers are joined as text, so {400.0, 40.0} is stored as "400.0,40.0" in the entry
	  * matched by strKey.
	  */
	 public void setWWWL(String strKey,double val[]){
		 if(strKey!=null&&val!=null){
		 int indexToRep = getIndex(strKey);
		 String title[] = cvprefs.get(myModality+"_presets_value",defPresetValue).split("#");
		 String strValue = val[0]+","+val[1];
		 String toSet = replaceValue(indexToRep, title, strValue);
		 cvprefs.put(myModality+"_presets_value", toSet);
		 fireChange();
		 }
		 else{
			 throw new IllegalArgumentException("Null key or value");
		 }
	 }
	
	
	 public void addPropertyChangeListener(PropertyChangeListener list){
		 pcs.addPropertyChangeListener(CONTENT_CHANGED, list);
	 }
	
	 public void removePropertyChangeListener(PropertyChangeListener list){
		 pcs.removePropertyChangeListener(CONTENT_CHANGED, list);
	 }
	
	 /**
	  * sync and flush write the changed preferences to the backing store before listeners hear of
	  * it, and a failure is only printed. Because the old value is null, the event is always
	  * delivered, with this model as the new value.
	  */
	 void fireChange(){
		 try {
			cvprefs.sync();
			cvprefs.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
		 pcs.firePropertyChange(CONTENT_CHANGED, null, this);
	 }
	 
	 /**
	  * Trimmed preset names are compared case-insensitively with strKey as given, which is not
	  * trimmed; -1 means no match.
	  */
	 private int getIndex(String strKey){
	   String presets[]= getPresets();
	   for(int i=0 ;i<presets.length;i++){
		   if(presets[i].trim().equalsIgnoreCase(strKey))
			   return i;
	   }
	   return -1;
	 }
	
	/**
	 * Scratch buffer reused by replaceValue and emptied at the start of each call.
	 */
	private StringBuffer buf = new StringBuffer();
	/**
	 * Rebuilds the '#'-joined list with the entry at index replaced by the trimmed new value, so
	 * index 1 of {"a","b","c"} with "x" gives "a#x#c". An index outside the array replaces
	 * nothing.
	 */
	private String replaceValue(final int index, final String[] lookup, final String strNewValue) {
		buf.delete(0, buf.length());
		for (int i = 0; i < lookup.length; i++) {
			if (i == index) {
				buf.append(strNewValue.trim());
			} else {
				buf.append(lookup[i]);
			}
			if (i != lookup.length - 1) {
				buf.append("#");
			}
		}
		return buf.toString();
	}
}
