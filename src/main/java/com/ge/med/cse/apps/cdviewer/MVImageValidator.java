/*
 * Accepts a selection only if every item carries a modality value (tag group 8, element 0x0060)
 * that is listed in the comma-separated "cvf.modalities" property, compared without regard to
 * case. The two isValid overloads apply the same rule to different item types, and an empty
 * selection passes.
 */
package com.ge.med.cse.apps.cdviewer;

import com.ge.med.cse.cvf.idc.ImageValidator;
import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.tap.dm.DMTag;
import com.ge.med.terra.tap.dm.DMTagValueInterface;

public class MVImageValidator implements ImageValidator {
	public MVImageValidator() {
		super();
	}

	public boolean isValid(DMObject[] selection) {
		String allmodalities = CvPropertiesManager.getProperty("cvf.modalities");
		// List entries are not trimmed, so "CT, MR" would not match "MR". With "CT,MR", items with
		// MR and ct pass while US fails.
		String[] supportedMod = allmodalities.split(",");
		for ( int i=0;i<selection.length;i++){
			Object modalityObj = selection[i].getValue(new DMTag(8, 0x0060));			
			// A single item without a modality rejects the whole selection.
			if (modalityObj == null){
				return false;
			}
			String modality = modalityObj.toString();
			boolean isFound = false;
			for (int j=0;j<supportedMod.length;j++){
				if (supportedMod[j].equalsIgnoreCase(modality)){
					isFound = true;					
				}
			}
			if (!isFound) return false;	        
		}
		return true;
	}

	public boolean isValid(DMTagValueInterface[] selection) {
		String allmodalities = CvPropertiesManager.getProperty("cvf.modalities");
		String[] supportedMod = allmodalities.split(",");
		for ( int i=0;i<selection.length;i++){
			Object modalityObj = selection[i].getValue(new DMTag(8, 0x0060));			
			if (modalityObj == null){
				return false;
			}
			String modality = modalityObj.toString();
			boolean isFound = false;
			for (int j=0;j<supportedMod.length;j++){
				if (supportedMod[j].toUpperCase().equals(modality.toUpperCase())){
					isFound = true;					
				}
			}
			if (!isFound) return false;	        
		}
		return true;
	}
}
