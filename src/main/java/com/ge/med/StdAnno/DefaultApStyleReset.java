/*
 * Clears a long list of paired iC_ and iV_ boolean flags back to false, and exposes the static
 * table of localized annotation-location descriptions as tooltips. reset only touches flags: the
 * value fields beside them, the lookup tables and the static descriptions array keep their
 * contents. The three setRTVar overloads pass straight to the parent class. getNumberOfLocations
 * and getTooltip read the static nbLocations and descriptions that DefaultApStyleTables builds
 * during class initialization, so they give the same answers for every instance and need no
 * earlier call.
 */
package com.ge.med.StdAnno;

public abstract class DefaultApStyleReset extends DefaultApStyleLayout {

    /**
     * Assigns false to each named flag, one statement per field, rather than looping, so a newly
     * declared iC_/iV_ pair is not cleared until its own two assignments are added here. Calling
     * it twice gives the same state as calling it once.
     */
    public void reset(){
        // Every assignment is independent of the others, so the pairs can be reordered without
        // changing the result; keeping each iC_ line next to the iV_ line of the same suffix makes
        // an omitted flag easier to spot.
        iC_comptype = false;
        iV_comptype = false;
        iC_AEx = false;
        iV_AEx = false;
        iC_compressionType = false;
        iV_compressionType = false;
        iC_AzoomFactor = false;
        iV_AzoomFactor = false;
        iC_AVL4 = false;
        iV_AVL4 = false;
        iC_AviewFilterType = false;
        iV_AviewFilterType = false;
        iC_AVL3 = false;
        iV_AVL3 = false;
        iC_GEMS_ap_loc = false;
        iV_GEMS_ap_loc = false;
        iC_zoomFactor = false;
        iV_zoomFactor = false;
        iC_compressionRatio = false;
        iV_compressionRatio = false;
        iC_nb_dicomImageType = false;
        iV_nb_dicomImageType = false;
        iC_AGEMS_ref_MOI = false;
        iV_AGEMS_ref_MOI = false;
        iC_GEMS_users_mr__11 = false;
        iV_GEMS_users_mr__11 = false;
        iC_GEMS_users_mr__10 = false;
        iV_GEMS_users_mr__10 = false;
        iC_GEMS_users_mr__9 = false;
        iV_GEMS_users_mr__9 = false;
        iC_GEMS_users_mr__8 = false;
        iV_GEMS_users_mr__8 = false;
        iC_GEMS_users_mr__7 = false;
        iV_GEMS_users_mr__7 = false;
        iC_GEMS_users_mr__6 = false;
        iV_GEMS_users_mr__6 = false;
        iC_GEMS_users_mr__5 = false;
        iV_GEMS_users_mr__5 = false;
        iC_GEMS_users_mr__4 = false;
        iV_GEMS_users_mr__4 = false;
        // The unsuffixed GEMS_users_mr flags are separate fields from the __0 to __11 variants
        // around them, and each of those needs its own pair of assignments.
        iC_GEMS_users_mr = false;
        iV_GEMS_users_mr = false;
        iC_GEMS_users_mr__0 = false;
        iV_GEMS_users_mr__0 = false;
        iC_GEMS_users_mr__1 = false;
        iV_GEMS_users_mr__1 = false;
        iC_GEMS_users_mr__2 = false;
        iV_GEMS_users_mr__2 = false;
        iC_GEMS_users_mr__3 = false;
        iV_GEMS_users_mr__3 = false;
        iC_nonCOMBimage = false;
        iV_nonCOMBimage = false;
        iC_ratio_mI = false;
        iV_ratio_mI = false;
        iC_compratio = false;
        iV_compratio = false;
        iC_mach_Cr = false;
        iV_mach_Cr = false;
        iC_rasNorth = false;
        iV_rasNorth = false;
        iC_mach_Ch = false;
        iV_mach_Ch = false;
        iC_dir_cos_col_S = false;
        iV_dir_cos_col_S = false;
        iC_GEMS_filter_mode = false;
        iV_GEMS_filter_mode = false;
        iC_ratio_H2O = false;
        iV_ratio_H2O = false;
        iC_lossycompression = false;
        iV_lossycompression = false;
        iC_AGEMS_rl_len = false;
        iV_AGEMS_rl_len = false;
        iC_AcurrentFL = false;
        iV_AcurrentFL = false;
        iC_rasSouth = false;
        iV_rasSouth = false;
        iC_imode = false;
        iV_imode = false;
        // patname, patientName, APatientName, ALongPatientName and cl_patname are all distinct
        // flag pairs; clearing one of them leaves the others as they were until their own lines
        // run.
        iC_patname = false;
        iV_patname = false;
        iC_currentOrientation = false;
        iV_currentOrientation = false;
        iC_sop_class_uid = false;
        iV_sop_class_uid = false;
        iC_AShortPatID = false;
        iV_AShortPatID = false;
        iC_norm_col = false;
        iV_norm_col = false;
        iC_tmp_flip_int = false;
        iV_tmp_flip_int = false;
        iC_normalImage = false;
        iV_normalImage = false;
        iC_sw_version = false;
        iV_sw_version = false;
        iC_colonSeparator = false;
        iV_colonSeparator = false;
        iC_PimageType3 = false;
        iV_PimageType3 = false;
        iC_PimageType2 = false;
        iV_PimageType2 = false;
        iC_PimageType1 = false;
        iV_PimageType1 = false;
        iC_PimageType0 = false;
        iV_PimageType0 = false;
        iC_Manufacturer = false;
        iV_Manufacturer = false;
        iC_SNR = false;
        iV_SNR = false;
        iC_AGEMS_si_len = false;
        iV_AGEMS_si_len = false;
        iC_iFlipAngle = false;
        iV_iFlipAngle = false;
        iC_GEMS_ref_MOI = false;
        iV_GEMS_ref_MOI = false;
        iC_AreaUnit = false;
        iV_AreaUnit = false;
        iC_dir_cos_row_S = false;
        iV_dir_cos_row_S = false;
        iC_ModelName = false;
        iV_ModelName = false;
        iC_ctr_S = false;
        iV_ctr_S = false;
        // The NGEMS_users_mr1 and NGEMS_users_mr2 flags, and NGEMS_users_mr further down, are
        // different fields from the GEMS_users_mr family and are cleared separately.
        iC_NGEMS_users_mr2 = false;
        iV_NGEMS_users_mr2 = false;
        iC_NGEMS_users_mr1 = false;
        iV_NGEMS_users_mr1 = false;
        iC_tmp_flipDefined = false;
        iV_tmp_flipDefined = false;
        iC_notMfgByGE = false;
        iV_notMfgByGE = false;
        iC_flipAngle = false;
        iV_flipAngle = false;
        iC_AAccessionNumber = false;
        iV_AAccessionNumber = false;
        iC_lossycomp = false;
        iV_lossycomp = false;
        iC_mach_NA = false;
        iV_mach_NA = false;
        iC_imatrix_Y = false;
        iV_imatrix_Y = false;
        iC_URBRHC = false;
        iV_URBRHC = false;
        iC_imatrix_X = false;
        iV_imatrix_X = false;
        iC_AFlipAngle = false;
        iV_AFlipAngle = false;
        iC_GEMS_rl_len = false;
        iV_GEMS_rl_len = false;
        iC_pixelSpacing = false;
        iV_pixelSpacing = false;
        iC_brhc_S = false;
        iV_brhc_S = false;
        iC_ratio_Cr = false;
        iV_ratio_Cr = false;
        iC_currentFilterDescription = false;
        iV_currentFilterDescription = false;
        iC_AGEMS_rl_loc = false;
        iV_AGEMS_rl_loc = false;
        iC_cl_ModelName = false;
        iV_cl_ModelName = false;
        iC_ASex = false;
        iV_ASex = false;
        iC_ArepPixV = false;
        iV_ArepPixV = false;
        iC_ratio_Ch = false;
        iV_ratio_Ch = false;
        iC_isProbeQImage = false;
        iV_isProbeQImage = false;
        iC_ArepPixS = false;
        iV_ArepPixS = false;
        iC_ArepPixR = false;
        iV_ArepPixR = false;
        iC_RMSNoise = false;
        iV_RMSNoise = false;
        iC_windowWidth = false;
        iV_windowWidth = false;
        iC_annot_vl_line4 = false;
        iV_annot_vl_line4 = false;
        iC_AAge = false;
        iV_AAge = false;
        iC_annot_vl_line3 = false;
        iV_annot_vl_line3 = false;
        iC_annot_vl_line2 = false;
        iV_annot_vl_line2 = false;
        iC_annot_vl_line1 = false;
        iV_annot_vl_line1 = false;
        iC_dicomImageType = false;
        iV_dicomImageType = false;
        iC_flt_magStrength_Tesla = false;
        iV_flt_magStrength_Tesla = false;
        iC_ArepPixA = false;
        iV_ArepPixA = false;
        iC_ACompression = false;
        iV_ACompression = false;
        iC_GEMS_si_len = false;
        iV_GEMS_si_len = false;
        iC_seType = false;
        iV_seType = false;
        iC_patientName = false;
        iV_patientName = false;
        iC_SecondaryCap = false;
        iV_SecondaryCap = false;
        iC_AGEMS_si_loc = false;
        iV_AGEMS_si_loc = false;
        iC_AcurrentROT = false;
        iV_AcurrentROT = false;
        iC_AccessionNumber = false;
        iV_AccessionNumber = false;
        iC_GEMS_imode = false;
        iV_GEMS_imode = false;
        iC_GEMS_spectro_quantitations = false;
        iV_GEMS_spectro_quantitations = false;
        iC_im_no = false;
        iV_im_no = false;
        iC_pixsize_Y = false;
        iV_pixsize_Y = false;
        iC_imageWidth = false;
        iV_imageWidth = false;
        iC_ArasW = false;
        iV_ArasW = false;
        iC_pixsize_X = false;
        iV_pixsize_X = false;
        iC_ctr_sCal = false;
        iV_ctr_sCal = false;
        iC_mr_flip = false;
        iV_mr_flip = false;
        iC_combImage = false;
        iV_combImage = false;
        iC_ArasS = false;
        iV_ArasS = false;
        iC_isFullGEMS = false;
        iV_isFullGEMS = false;
        iC_ArasN = false;
        iV_ArasN = false;
        iC_ARoiResult3 = false;
        iV_ARoiResult3 = false;
        iC_ALongPatientName = false;
        iV_ALongPatientName = false;
        iC_ARoiResult2 = false;
        iV_ARoiResult2 = false;
        iC_annot_mt_line8 = false;
        iV_annot_mt_line8 = false;
        iC_ARoiResult1 = false;
        iV_ARoiResult1 = false;
        iC_annot_mt_line7 = false;
        iV_annot_mt_line7 = false;
        iC_norm_row = false;
        iV_norm_row = false;
        iC_annot_mt_line6 = false;
        iV_annot_mt_line6 = false;
        iC_annot_mt_line5 = false;
        iV_annot_mt_line5 = false;
        iC_ArasE = false;
        iV_ArasE = false;
        iC_annot_mt_line4 = false;
        iV_annot_mt_line4 = false;
        iC_annot_mt_line3 = false;
        iV_annot_mt_line3 = false;
        iC_mach_H2O = false;
        iV_mach_H2O = false;
        iC_annot_mt_line2 = false;
        iV_annot_mt_line2 = false;
        iC_annot_mt_line1 = false;
        iV_annot_mt_line1 = false;
        iC_AwindowTitle = false;
        iV_AwindowTitle = false;
        iC_GEMS_rl_loc = false;
        iV_GEMS_rl_loc = false;
        iC_mfgByGE = false;
        iV_mfgByGE = false;
        iC_stationName = false;
        iV_stationName = false;
        iC_magStrength = false;
        iV_magStrength = false;
        iC_ratio_NA = false;
        iV_ratio_NA = false;
        iC_AGEMS_ap_len = false;
        iV_AGEMS_ap_len = false;
        iC_patsex = false;
        iV_patsex = false;
        iC_modelName = false;
        iV_modelName = false;
        iC_APatientsID = false;
        iV_APatientsID = false;
        iC_patid = false;
        iV_patid = false;
        iC_AModelName = false;
        iV_AModelName = false;
        iC_NGEMS_users_mr = false;
        iV_NGEMS_users_mr = false;
        iC_GEMS_si_loc = false;
        iV_GEMS_si_loc = false;
        iC_windowLevel = false;
        iV_windowLevel = false;
        iC_patage = false;
        iV_patage = false;
        iC_tlhc_S = false;
        iV_tlhc_S = false;
        iC_roiResult3 = false;
        iV_roiResult3 = false;
        iC_cl_stationName = false;
        iV_cl_stationName = false;
        iC_roiResult2 = false;
        iV_roiResult2 = false;
        iC_roiResult1 = false;
        iV_roiResult1 = false;
        iC_AWindowWidth = false;
        iV_AWindowWidth = false;
        iC_cl_se_no = false;
        iV_cl_se_no = false;
        iC_AIm = false;
        iV_AIm = false;
        iC_ULHC = false;
        iV_ULHC = false;
        iC_windowTitle = false;
        iV_windowTitle = false;
        iC_cl_patname = false;
        iV_cl_patname = false;
        iC_isNotGEMS = false;
        iV_isNotGEMS = false;
        iC_mach_mI = false;
        iV_mach_mI = false;
        iC_shift_S = false;
        iV_shift_S = false;
        iC_Aimaged_nucleus = false;
        iV_Aimaged_nucleus = false;
        iC_GEMS_ap_len = false;
        iV_GEMS_ap_len = false;
        iC_notCombImage = false;
        iV_notCombImage = false;
        iC_GEMS_ihtagor = false;
        iV_GEMS_ihtagor = false;
        iC_GEMS_OLD_ctr_S = false;
        iV_GEMS_OLD_ctr_S = false;
        iC_AGEMS_ap_loc = false;
        iV_AGEMS_ap_loc = false;
        iC_rasWest = false;
        iV_rasWest = false;
        iC_APatientName = false;
        iV_APatientName = false;
        iC_Vimaged_nucleus = false;
        iV_Vimaged_nucleus = false;
        iC_AStationName = false;
        iV_AStationName = false;
        iC_GEMS_se_typ = false;
        iV_GEMS_se_typ = false;
        iC_reportPixel_V = false;
        iV_reportPixel_V = false;
        iC_filtering = false;
        iV_filtering = false;
        iC_reportPixel_S = false;
        iV_reportPixel_S = false;
        iC_reportPixel_R = false;
        iV_reportPixel_R = false;
        iC_se_type = false;
        iV_se_type = false;
        iC_isProbeQ_Annot = false;
        iV_isProbeQ_Annot = false;
        iC_AFiltering = false;
        iV_AFiltering = false;
        iC_se_no = false;
        iV_se_no = false;
        iC_GEMS_mr_slop_float_2 = false;
        iV_GEMS_mr_slop_float_2 = false;
        iC_ex_verscre = false;
        iV_ex_verscre = false;
        iC_ASe = false;
        iV_ASe = false;
        iC_reportPixel_A = false;
        iV_reportPixel_A = false;
        iC_AMT8 = false;
        iV_AMT8 = false;
        iC_rasEast = false;
        iV_rasEast = false;
        iC_AWindowLevel = false;
        iV_AWindowLevel = false;
        iC_GEMS_usage_tag = false;
        iV_GEMS_usage_tag = false;
        iC_imageHeight = false;
        iV_imageHeight = false;
        iC_imaged_nucleus = false;
        iV_imaged_nucleus = false;
        // The pairs from ex_no to AManufacturer are the flags declared at the top of
        // DefaultApStyleTables; their value fields, such as ex_no and trhc_S, are not modified
        // here.
        iC_ex_no = false;
        iV_ex_no = false;
        // stretchDescription keeps whatever text it holds, three spaces if never assigned; only
        // its two flags change.
        iC_stretchDescription = false;
        iV_stretchDescription = false;
        iC_trhc_S = false;
        iV_trhc_S = false;
        // GEMS_rl_loc1 is a separate flag pair from GEMS_rl_loc, which is cleared earlier.
        iC_GEMS_rl_loc1 = false;
        iV_GEMS_rl_loc1 = false;
        iC_GEMS_pseq = false;
        iV_GEMS_pseq = false;
        iC_AManufacturer = false;
        iV_AManufacturer = false;

    }

    /**
     * Forwards name and value unchanged to the DefaultApStyleLayout version. The overload is
     * chosen at compile time from the static type of value, so setRTVar(n, 5) reaches the int form
     * and setRTVar(n, 5.0) reaches the double form.
     */
    public void setRTVar(String name, String value) {
        super.setRTVar(name, value);
    }
    
    /**
     * A char, short or byte argument widens to int and binds here, because int is more specific
     * than double in overload resolution.
     */
    public void setRTVar(String name, int value) {
	super.setRTVar(name, value);            
    }
    
    /**
     * A long or float argument also lands here through widening; a long above 2^53 can lose
     * precision, for example 9007199254740993 arrives as 9007199254740992.0.
     */
    public void setRTVar(String name, double value) {        
        super.setRTVar(name, value);
    }
    
    /**
     * The value is static, so every instance returns the same count, 31 as set by the static block
     * in DefaultApStyleTables. Valid position arguments for getTooltip run from 0 to this count
     * minus one.
     */
    public int getNumberOfLocations() {
 	return this.nbLocations;
    }

    /**
     * Indexes descriptions by language row num and location column position, and returns null
     * instead of throwing for any out-of-range index. Example: getTooltip(4, 6) returns
     * "Zoomfaktor"; getTooltip(0, 31) returns null because 31 equals the row length;
     * getTooltip(11, 0) returns null because there are 11 rows. In-range slots that were never
     * assigned also yield null, such as any row from 6 to 10 or column 14, while column 9 in rows
     * 1 to 5 yields "".
     */
    public String getTooltip(int num, int position) {
	// The short-circuit order matters: num is checked against descriptions.length before
	// descriptions[num].length is read, so a bad num never causes an index into the outer array.
	return (num < 0 || num >= descriptions.length ||
	    position < 0 || position >= descriptions[num].length)?
	    null:descriptions[num][position];
    }


}
