/*
 * Computes the text of the default style's segments from the image's DICOM values and the viewer's
 * run-time variables. Each call of build reads every element it uses again, but recomputes a
 * derived value only when its iC_ flag is false. After computing a value, it sets that flag and
 * clears the flags of the values that read it. Each value is computed before the blocks that read
 * it, so one change ripples through the chain within a single pass. The blocks ending in
 * setSegStringAt write text into the segment at that quadrant, line and position; a position with
 * no segment is ignored.
 */
package com.ge.med.StdAnno;

public abstract class DefaultApStyleBuild extends DefaultApStyleReset {

    // Reads the DICOM elements and fills the annotation segments. Each iV_ flag tells whether
    // its element is valued; each iC_ flag tells whether its value is computed, and clearing
    // it forces the value to be computed again.
    public void build(ApStyle style) {
        // (0008,0016) SOP Class UID
        ApDicomElement sopClassUidElement = valueAccessor.getValue(8, 22, 0, 2);
        // Raw values and their iV_ flags are refreshed on every call, while the derived texts stay
        // cached until their iC_ flags are cleared. When the accessor starts serving another
        // image, the old texts therefore remain until reset clears the flags.
        sop_class_uid = sopClassUidElement.apdString;
        iV_sop_class_uid = sopClassUidElement.isValued;
        // SecondaryCap compares the SOP Class UID with one fixed UID. An absent element gives
        // false without calling equals on a possibly null string. The result feeds seType and
        // normalImage.
        if (!iC_SecondaryCap) {
            SecondaryCap = iV_sop_class_uid ? sop_class_uid.equals("1.2.840.10008.5.1.4.1.1.7") : false;
            iC_SecondaryCap = true;
            iC_seType = false;
            iC_normalImage = false;
        }
        // The (67,4243) string and the (67,4149) integer both mark spectroscopy. isProbeQ_Annot
        // picks which one decides, according to the software version.
        ApDicomElement spectroQuantElement = valueAccessor.getValue(67, 4243, 0, 2);
        GEMS_spectro_quantitations = spectroQuantElement.apdString;
        iV_GEMS_spectro_quantitations = spectroQuantElement.isValued;
        ApDicomElement usageTagElement = valueAccessor.getValue(67, 4149, 0, 0);
        GEMS_usage_tag = usageTagElement.apdInteger;
        iV_GEMS_usage_tag = usageTagElement.isValued;
        // (24,4128) in decimal is (0018,1020) Software Versions. Only its first
        // backslash-separated value is used, to derive ex_verscre.
        ApDicomElement swVersionElement = valueAccessor.getValue(24, 4128, 0, 2);
        sw_version = swVersionElement.apdString;
        iV_sw_version = swVersionElement.isValued;
        ApDicomElement manufacturerElement = valueAccessor.getValue(8, 112, 0, 2);
        Manufacturer = manufacturerElement.apdString;
        iV_Manufacturer = manufacturerElement.isValued;
        // mfgByGE needs the cleaned manufacturer to equal one exact text, so other wording or case
        // gives false. The version number, field strength, model and station texts and isNotGEMS
        // all branch on it, which is why their flags are cleared here.
        if (!iC_mfgByGE) {
            mfgByGE = iV_Manufacturer && clean(Manufacturer).equals("GE MEDICAL SYSTEMS");
            iC_mfgByGE = true;
            iC_AStationName = false;
            iC_flt_magStrength_Tesla = false;
            iC_ex_verscre = false;
            iC_isFullGEMS = false;
            iC_isNotGEMS = false;
            iC_AModelName = false;
        }
        if (!iC_ex_verscre) {
            // Example: a first value of "15.0_M4" gives 15, because toFloat stops at the
            // underscore, and the branches for version 14 and later are taken. When mfgByGE is
            // false the value is 0, which takes the branches for older versions.
            ex_verscre = mfgByGE && iV_sw_version ? toInt(split(sw_version, 0)) : 0;
            iC_ex_verscre = true;
            // The version decides where each spectroscopy number below is read from, so those
            // values are cleared here.
            iC_mach_Ch = false;
            iC_AGEMS_rl_loc = false;
            iC_mach_H2O = false;
            iC_AGEMS_si_loc = false;
            iC_ratio_H2O = false;
            iC_AGEMS_ap_loc = false;
            iC_ratio_NA = false;
            iC_AGEMS_rl_len = false;
            iC_shift_S = false;
            iC_mach_NA = false;
            iC_ratio_Cr = false;
            iC_SNR = false;
            iC_AGEMS_si_len = false;
            iC_isProbeQ_Annot = false;
            iC_RMSNoise = false;
            iC_AGEMS_ap_len = false;
            iC_mach_Cr = false;
            iC_ratio_mI = false;
            iC_ratio_Ch = false;
            iC_AGEMS_ref_MOI = false;
            iC_filtering = false;
            iC_mach_mI = false;
        }
        if (!iC_isProbeQ_Annot) {
            // Software versions before 14 flag spectroscopy by the usage tag
            isProbeQ_Annot = ex_verscre < 14 ? iV_GEMS_usage_tag && GEMS_usage_tag == 1 : iV_GEMS_spectro_quantitations;
            iC_isProbeQ_Annot = true;
            // isProbeQ_Annot switches the quadrant 1 segments between the viewer's texts and the
            // spectroscopy rows, so each of them is recomputed.
            iC_AVL4 = false;
            iC_ArepPixS = false;
            iC_AVL3 = false;
            iC_ArepPixR = false;
            iC_AMT8 = false;
            iC_AzoomFactor = false;
            iC_normalImage = false;
            iC_AcurrentFL = false;
            iC_AcurrentROT = false;
            iC_ArepPixA = false;
            iC_AviewFilterType = false;
            iC_ArepPixV = false;
        }
        if (!iC_normalImage) {
            // normalImage holds only when neither isProbeQ_Annot nor SecondaryCap is true. The ras
            // labels, ROI results and flip angle are blanked otherwise.
            normalImage = !isProbeQ_Annot && !SecondaryCap;
            iC_normalImage = true;
            iC_ArasS = false;
            iC_ArasN = false;
            iC_ArasE = false;
            iC_ARoiResult3 = false;
            iC_ARoiResult2 = false;
            iC_AFiltering = false;
            iC_ARoiResult1 = false;
            iC_ArasW = false;
            iC_AFlipAngle = false;
        }
        if (!iC_ArasE) {
            // Quadrant 0 is the right middle, so the east label stands at the right edge.
            ArasE = normalImage ? rasEast : "";
            iC_ArasE = true;
            setSegStringAt(0, 0, 0, ArasE);
        }
        ApDicomElement accessionNumberElement = valueAccessor.getValue(8, 80, 0, 2);
        AccessionNumber = accessionNumberElement.apdString;
        iV_AccessionNumber = accessionNumberElement.isValued;
        if (!iC_AAccessionNumber) {
            // An accession number made only of blanks counts as absent. "  A123 " gives "Acc
            // Num:A123", with no space after the colon, while "   " gives an empty segment.
            AAccessionNumber = iV_AccessionNumber && !clean(AccessionNumber).equals("")
                    ? new StringBuffer().append("Acc Num:").append(clean(AccessionNumber)).toString() : "";
            iC_AAccessionNumber = true;
            setSegStringAt(1, 1, 0, AAccessionNumber);
        }
        // (16,16) in decimal is (0010,0010) Patient Name. The other group 16 elements below are
        // the patient's sex, age and ID.
        ApDicomElement patientNameElement = valueAccessor.getValue(16, 16, 0, 2);
        patname = patientNameElement.apdString;
        iV_patname = patientNameElement.isValued;
        if (!iC_patientName) {
            // patientName serves only to test for a blank name; the text that is shown is rebuilt
            // from the raw value below.
            patientName = iV_patname ? clean(patname) : "";
            iC_patientName = true;
            iC_ALongPatientName = false;
        }
        ApDicomElement examNumberElement = valueAccessor.getValue(32, 16, 0, 2);
        ex_no = examNumberElement.apdString;
        iV_ex_no = examNumberElement.isValued;
        if (!iC_ALongPatientName) {
            // A blank name falls back to "no_name_" plus the raw exam number, which is not
            // cleaned. Otherwise each ^ component separator becomes a space, so "A^B^C" gives "A B
            // C".
            ALongPatientName = isBlank(patientName)
                    ? new StringBuffer().append("no_name_").append(iV_ex_no ? ex_no : "").toString()
                    : clean(replace(patname, "^", " "));
            iC_ALongPatientName = true;
            iC_APatientName = false;
        }
        if (!iC_APatientName) {
            // Names longer than 24 characters keep their first 23 characters and get a "*", so the
            // segment never exceeds 24 characters; a 30-character name ends up as 23 characters
            // plus the asterisk.
            APatientName = strlen(ALongPatientName) > 24
                    ? new StringBuffer().append(midstr(ALongPatientName, 0, 23)).append("*").toString()
                    : ALongPatientName;
            iC_APatientName = true;
            setSegStringAt(1, 2, 0, APatientName);
        }
        ApDicomElement patientSexElement = valueAccessor.getValue(16, 64, 0, 2);
        patsex = patientSexElement.apdString;
        iV_patsex = patientSexElement.isValued;
        if (!iC_ASex) {
            // Sex gets a trailing space so that the age at position 1 of the same line stands
            // apart from it.
            ASex = iV_patsex ? new StringBuffer().append(clean(patsex)).append(" ").toString() : "";
            iC_ASex = true;
            setSegStringAt(1, 3, 0, ASex);
        }
        ApDicomElement patientAgeElement = valueAccessor.getValue(16, 4112, 0, 2);
        patage = patientAgeElement.apdString;
        iV_patage = patientAgeElement.isValued;
        if (!iC_AAge) {
            // A DICOM age is three digits and a unit letter, and toInt drops the leading zeros of
            // the digits. "045Y" gives "45Y ", while a blank value or "000Y" gives nothing.
            AAge = iV_patage && !clean(patage).equals("") && !clean(patage).equals("000Y")
                    ? new StringBuffer().append(toInt(midstr(clean(patage), 0, 3))).append(midstr(clean(patage), 3, 4))
                    .append(" ").toString() : "";
            iC_AAge = true;
            setSegStringAt(1, 3, 1, AAge);
        }
        ApDicomElement patientIdElement = valueAccessor.getValue(16, 32, 0, 2);
        patid = patientIdElement.apdString;
        iV_patid = patientIdElement.isValued;
        if (!iC_APatientsID) {
            APatientsID = iV_patid ? clean(patid) : "";
            iC_APatientsID = true;
            iC_AShortPatID = false;
        }
        if (!iC_AShortPatID) {
            // IDs longer than 12 characters are cut to 12 with no marker, unlike the patient name.
            AShortPatID = strlen(APatientsID) > 12 ? midstr(APatientsID, 0, 12) : APatientsID;
            iC_AShortPatID = true;
            setSegStringAt(1, 3, 2, AShortPatID);
        }
        if (!iC_AzoomFactor) {
            // Example: a zoom of 0.5 gives "Mag = 0.5". For spectroscopy images the segment is
            // empty.
            AzoomFactor = !isProbeQ_Annot
                    ? new StringBuffer().append("Mag = ").append(decimalFormat("###0.0", zoomFactor)).toString() : "";
            iC_AzoomFactor = true;
            setSegStringAt(1, 7, 0, AzoomFactor);
        }
        // A fixed column heading for the spectroscopy table. It is shown in the FL segment when
        // isProbeQ_Annot holds.
        if (!iC_annot_mt_line1) {
            annot_mt_line1 = "Mach. #   Ratio ";
            iC_annot_mt_line1 = true;
            iC_AcurrentFL = false;
        }
        if (!iC_AcurrentFL) {
            // Three blanks in currentOrientation, or a table entry of three blanks, gives an empty
            // FL text. Otherwise the text is " FL: " plus the table entry.
            AcurrentFL = isProbeQ_Annot ? annot_mt_line1
                    : !currentOrientation.equals("   ")
                    ? !FLAnnotTable.getValue(currentOrientation).equals("   ")
                    ? new StringBuffer().append(" FL: ").append(FLAnnotTable.getValue(currentOrientation)).toString()
                    : "" : "";
            iC_AcurrentFL = true;
            setSegStringAt(1, 8, 0, AcurrentFL);
        }
        ApDicomElement pulseSequenceElement = valueAccessor.getValue(39, 4146, 0, 0);
        GEMS_pseq = pulseSequenceElement.apdInteger;
        iV_GEMS_pseq = pulseSequenceElement.isValued;
        ApDicomElement nUsersMrElement = valueAccessor.getValue(67, 4243, 0, 2);
        NGEMS_users_mr = nUsersMrElement.apdString;
        iV_NGEMS_users_mr = nUsersMrElement.isValued;
        // Before version 14, the values come by index from the multi-valued float element
        // (67,4152): 2 and 7 for NA, 3 and 8 for Cr, 4 and 9 for Ch, 5 and 10 for mI, 6 and 11 for
        // H2O. From version 14 on, they come from values 0 to 4, in the same order, of the
        // backslash lists (67,4243) for machine values and (67,4244) for ratios.
        ApDicomElement usersMr2Element = valueAccessor.getValue(67, 4152, 2, 1);
        GEMS_users_mr__2 = usersMr2Element.apdFloat;
        iV_GEMS_users_mr__2 = usersMr2Element.isValued;
        ApDicomElement usersMrElement = valueAccessor.getValue(67, 4152, 0, 1);
        GEMS_users_mr = usersMrElement.apdFloat;
        iV_GEMS_users_mr = usersMrElement.isValued;
        if (!iC_mach_NA) {
            // For versions before 14, the valued test is iV_GEMS_users_mr, the flag read for index
            // 0, whichever index is taken. Any failing test gives 0.0.
            mach_NA = ex_verscre < 14 ? iV_GEMS_users_mr ? GEMS_users_mr__2 : 0.0
                    : iV_NGEMS_users_mr ? toFloat(split(NGEMS_users_mr, 0)) : 0.0;
            iC_mach_NA = true;
            iC_annot_mt_line2 = false;
        }
        ApDicomElement usersMr7Element = valueAccessor.getValue(67, 4152, 7, 1);
        GEMS_users_mr__7 = usersMr7Element.apdFloat;
        iV_GEMS_users_mr__7 = usersMr7Element.isValued;
        ApDicomElement nUsersMr1Element = valueAccessor.getValue(67, 4244, 0, 2);
        NGEMS_users_mr1 = nUsersMr1Element.apdString;
        iV_NGEMS_users_mr1 = nUsersMr1Element.isValued;
        if (!iC_ratio_NA) {
            ratio_NA = ex_verscre < 14 ? iV_GEMS_users_mr ? GEMS_users_mr__7 : 0.0
                    : iV_NGEMS_users_mr1 ? toFloat(split(NGEMS_users_mr1, 0)) : 0.0;
            iC_ratio_NA = true;
            iC_annot_mt_line2 = false;
        }
        if (!iC_annot_mt_line2) {
            // Each row joins a machine value and a ratio, each padded to 7 characters. Negative
            // codes stand for states: a machine value below -2.5, -1.5 or -0.5 shows "------",
            // "NotDet" or "???????", and a ratio below -4.5 or -3.5 shows "V o i d" or "- Ref -".
            // Example: machine 1234.6 and ratio 0.456 give "NA     1235     0.46". A GEMS_pseq of
            // 73 empties the NA, Cr and mI rows.
            annot_mt_line2 = GEMS_pseq != 73
                    ? new StringBuffer().append("NA  ")
                    .append(mach_NA < -2.5 ? "------"
                    : mach_NA < -1.5 ? "NotDet"
                    : mach_NA < -0.5 ? "???????"
                    : mach_NA < 1E07 ? decimalFormat("###0", 7, mach_NA) : decimalFormat("###0.00", 7, mach_NA))
                    .append("  ")
                    .append(ratio_NA < -4.5 ? "V o i d"
                    : ratio_NA < -3.5 ? "- Ref -"
                    : ratio_NA < 10000.0 ? decimalFormat("###0.00", 7, ratio_NA) : decimalFormat("###0.00", 7, ratio_NA))
                    .toString() : "";
            iC_annot_mt_line2 = true;
            iC_AcurrentROT = false;
        }
        if (!iC_AcurrentROT) {
            // The ROT line repeats the FL logic with ROTAnnotTable and a "ROT: " prefix. For
            // spectroscopy images it shows the NA row instead.
            AcurrentROT = isProbeQ_Annot ? annot_mt_line2
                    : !currentOrientation.equals("   ")
                    ? !ROTAnnotTable.getValue(currentOrientation).equals("   ")
                    ? new StringBuffer().append("ROT: ").append(ROTAnnotTable.getValue(currentOrientation)).toString()
                    : "" : "";
            iC_AcurrentROT = true;
            setSegStringAt(1, 9, 0, AcurrentROT);
        }
        ApDicomElement usersMr3Element = valueAccessor.getValue(67, 4152, 3, 1);
        GEMS_users_mr__3 = usersMr3Element.apdFloat;
        iV_GEMS_users_mr__3 = usersMr3Element.isValued;
        if (!iC_mach_Cr) {
            mach_Cr = ex_verscre < 14 ? iV_GEMS_users_mr ? GEMS_users_mr__3 : 0.0
                    : iV_NGEMS_users_mr ? toFloat(split(NGEMS_users_mr, 1)) : 0.0;
            iC_mach_Cr = true;
            iC_annot_mt_line3 = false;
        }
        ApDicomElement usersMr8Element = valueAccessor.getValue(67, 4152, 8, 1);
        GEMS_users_mr__8 = usersMr8Element.apdFloat;
        iV_GEMS_users_mr__8 = usersMr8Element.isValued;
        if (!iC_ratio_Cr) {
            ratio_Cr = ex_verscre < 14 ? iV_GEMS_users_mr ? GEMS_users_mr__8 : 0.0
                    : iV_NGEMS_users_mr1 ? toFloat(split(NGEMS_users_mr1, 1)) : 0.0;
            iC_ratio_Cr = true;
            iC_annot_mt_line3 = false;
        }
        if (!iC_annot_mt_line3) {
            annot_mt_line3 = GEMS_pseq != 73
                    ? new StringBuffer().append("Cr  ")
                    .append(mach_Cr < -2.5 ? "------"
                    : mach_Cr < -1.5 ? "NotDet"
                    : mach_Cr < -0.5 ? "???????"
                    : mach_Cr < 1E07 ? decimalFormat("###0", 7, mach_Cr) : decimalFormat("###0.00", 7, mach_Cr))
                    .append("  ")
                    .append(ratio_Cr < -4.5 ? "V o i d"
                    : ratio_Cr < -3.5 ? "- Ref -"
                    : ratio_Cr < 10000.0 ? decimalFormat("###0.00", 7, ratio_Cr) : decimalFormat("###0.00", 7, ratio_Cr))
                    .toString() : "";
            iC_annot_mt_line3 = true;
            iC_AviewFilterType = false;
        }
        if (!iC_AviewFilterType) {
            // Outside spectroscopy, the filter segment joins a "FLT: " part and a " GSE: " part,
            // and drops each part whose text is exactly three blanks. With both present, texts A
            // and B give "FLT: A GSE: B".
            AviewFilterType = isProbeQ_Annot ? annot_mt_line3
                    : new StringBuffer()
                    .append(!currentFilterDescription.equals("   ")
                    ? new StringBuffer().append("FLT: ").append(currentFilterDescription).toString() : "")
                    .append(!stretchDescription.equals("   ")
                    ? new StringBuffer().append(" GSE: ").append(stretchDescription).toString() : "").toString();
            iC_AviewFilterType = true;
            setSegStringAt(1, 10, 0, AviewFilterType);
        }
        ApDicomElement usersMr9Element = valueAccessor.getValue(67, 4152, 9, 1);
        GEMS_users_mr__9 = usersMr9Element.apdFloat;
        iV_GEMS_users_mr__9 = usersMr9Element.isValued;
        if (!iC_ratio_Ch) {
            ratio_Ch = ex_verscre < 14 ? iV_GEMS_users_mr ? GEMS_users_mr__9 : 0.0
                    : iV_NGEMS_users_mr1 ? toFloat(split(NGEMS_users_mr1, 2)) : 0.0;
            iC_ratio_Ch = true;
            iC_annot_mt_line4 = false;
        }
        ApDicomElement usersMr4Element = valueAccessor.getValue(67, 4152, 4, 1);
        GEMS_users_mr__4 = usersMr4Element.apdFloat;
        iV_GEMS_users_mr__4 = usersMr4Element.isValued;
        if (!iC_mach_Ch) {
            mach_Ch = ex_verscre < 14 ? iV_GEMS_users_mr ? GEMS_users_mr__4 : 0.0
                    : iV_NGEMS_users_mr ? toFloat(split(NGEMS_users_mr, 2)) : 0.0;
            iC_mach_Ch = true;
            iC_annot_mt_line4 = false;
        }
        if (!iC_annot_mt_line4) {
            // Unlike the NA, Cr and mI rows, the Ch row is built whatever the value of GEMS_pseq.
            annot_mt_line4 = new StringBuffer().append("Ch  ")
                    .append(mach_Ch < -2.5 ? "------"
                    : mach_Ch < -1.5 ? "NotDet"
                    : mach_Ch < -0.5 ? "???????"
                    : mach_Ch < 1E07 ? decimalFormat("###0", 7, mach_Ch) : decimalFormat("###0.00", 7, mach_Ch))
                    .append("  ")
                    .append(ratio_Ch < -4.5 ? "V o i d"
                    : ratio_Ch < -3.5 ? "- Ref -"
                    : ratio_Ch < 10000.0 ? decimalFormat("###0.00", 7, ratio_Ch) : decimalFormat("###0.00", 7, ratio_Ch))
                    .toString();
            iC_annot_mt_line4 = true;
            iC_ArepPixR = false;
        }
        // (0008,0008) Image Type
        ApDicomElement imageTypeElement = valueAccessor.getValue(8, 8, 0, 2);
        dicomImageType = imageTypeElement.apdString;
        iV_dicomImageType = imageTypeElement.isValued;
        if (!iC_nb_dicomImageType) {
            // splitCount counts backslash-separated values, so ORIGINAL\PRIMARY\AXIAL gives 3. The
            // four PimageType values take indexes 0 to 3 and are empty past that count.
            nb_dicomImageType = iV_dicomImageType ? splitCount(dicomImageType, "\\") : 0;
            iC_nb_dicomImageType = true;
            iC_PimageType3 = false;
            iC_PimageType2 = false;
            iC_PimageType1 = false;
            iC_PimageType0 = false;
        }
        if (!iC_PimageType3) {
            PimageType3 = nb_dicomImageType > 3 ? clean(split(dicomImageType, 3)) : "";
            iC_PimageType3 = true;
            iC_seType = false;
        }
        ApDicomElement gemsSeriesTypeElement = valueAccessor.getValue(9, 4122, 0, 0);
        GEMS_se_typ = gemsSeriesTypeElement.apdInteger;
        iV_GEMS_se_typ = gemsSeriesTypeElement.isValued;
        ApDicomElement seriesTypeElement = valueAccessor.getValue(8, 65, 0, 2);
        se_type = seriesTypeElement.apdString;
        iV_se_type = seriesTypeElement.isValued;
        if (!iC_PimageType1) {
            PimageType1 = nb_dicomImageType > 1 ? clean(split(dicomImageType, 1)) : "";
            iC_PimageType1 = true;
            iC_seType = false;
        }
        if (!iC_PimageType2) {
            PimageType2 = nb_dicomImageType > 2 ? clean(split(dicomImageType, 2)) : "";
            iC_PimageType2 = true;
            iC_seType = false;
        }
        if (!iC_PimageType0) {
            PimageType0 = nb_dicomImageType > 0 ? clean(split(dicomImageType, 0)) : "";
            iC_PimageType0 = true;
            iC_seType = false;
        }
        // Worked cases, with no (8,65) value, no GEMS_se_typ and SecondaryCap false:
        // ORIGINAL\PRIMARY\AXIAL gives "AXIAL", and a third value of LOCALIZER is cut to 8
        // characters, "LOCALIZE". DERIVED\SECONDARY\REFORMATTED gives "REFMT".
        // DERIVED\PRIMARY\PROJECTION IMAGE\COLLAPSE gives "PROSP". Empty first three values give
        // "SSAVE".
        if (!iC_seType) {
            // Series type from the series type element, else the GE series type, else the image type values
            seType = iV_se_type ? clean(se_type)
                    : iV_GEMS_se_typ ? SerieType.getValue(GEMS_se_typ)
                    : PimageType0.equals("") && PimageType1.equals("") && PimageType2.equals("") ? "SSAVE"
                    : PimageType0.equals("ORIGINAL")
                    ? PimageType1.equals("PRIMARY")
                    ? PimageType2.equals("OTHER") ? "PROSP" : SecondaryCap ? "SSAVE" : midstr(PimageType2, 0, 8)
                    : PimageType1.equals("SECONDARY") ? SecondaryCap ? "SSAVE" : midstr(PimageType2, 0, 8) : ""
                    : PimageType0.equals("DERIVED")
                    ? PimageType1.equals("PRIMARY")
                    ? !PimageType2.equals("PROJECTION IMAGE") && !PimageType2.equals("PJN")
                    ? SecondaryCap ? "SSAVE" : midstr(PimageType2, 0, 8)
                    : !PimageType3.equals("COLLAPSE") && !PimageType3.equals("VASCULAR")
                    ? PimageType3.equals("IVI") ? "PJN" : "SSAVE" : "PROSP"
                    : PimageType1.equals("SECONDARY")
                    ? !PimageType2.equals("REFORMATTED") && !PimageType2.equals("MPR")
                    ? !PimageType2.equals("PROCESSED") && !PimageType2.equals("PROC")
                    ? !PimageType2.equals("PROJECTION IMAGE") && !PimageType2.equals("PJN")
                    ? !PimageType2.equals("COMB") && !PimageType2.equals("COMBINED")
                    ? SecondaryCap ? PimageType2.equals("3D") ? "3D" : "SSAVE" : "" : "COMB" : "PJN" : "PROC" : "REFMT"
                    : "" : "";
            iC_seType = true;
            iC_ArepPixA = false;
            iC_ASe = false;
            iC_ArepPixS = false;
            iC_ArepPixR = false;
            iC_combImage = false;
            iC_nonCOMBimage = false;
        }
        if (!iC_ArepPixR) {
            // A seType of "3D" or "SSAVE" hides the R, A and S pixel reports; the V report below
            // has no such test.
            ArepPixR = isProbeQ_Annot ? annot_mt_line4
                    : !seType.equals("3D") && !seType.equals("SSAVE") ? reportPixel_R : "";
            iC_ArepPixR = true;
            setSegStringAt(1, 11, 0, ArepPixR);
        }
        ApDicomElement usersMr5Element = valueAccessor.getValue(67, 4152, 5, 1);
        GEMS_users_mr__5 = usersMr5Element.apdFloat;
        iV_GEMS_users_mr__5 = usersMr5Element.isValued;
        if (!iC_mach_mI) {
            mach_mI = ex_verscre < 14 ? iV_GEMS_users_mr ? GEMS_users_mr__5 : 0.0
                    : iV_NGEMS_users_mr ? toFloat(split(NGEMS_users_mr, 3)) : 0.0;
            iC_mach_mI = true;
            iC_annot_mt_line5 = false;
        }
        ApDicomElement usersMr10Element = valueAccessor.getValue(67, 4152, 10, 1);
        GEMS_users_mr__10 = usersMr10Element.apdFloat;
        iV_GEMS_users_mr__10 = usersMr10Element.isValued;
        if (!iC_ratio_mI) {
            ratio_mI = ex_verscre < 14 ? iV_GEMS_users_mr ? GEMS_users_mr__10 : 0.0
                    : iV_NGEMS_users_mr1 ? toFloat(split(NGEMS_users_mr1, 3)) : 0.0;
            iC_ratio_mI = true;
            iC_annot_mt_line5 = false;
        }
        if (!iC_annot_mt_line5) {
            annot_mt_line5 = GEMS_pseq != 73
                    ? new StringBuffer().append("mI  ")
                    .append(mach_mI < -2.5 ? "------"
                    : mach_mI < -1.5 ? "NotDet"
                    : mach_mI < -0.5 ? "???????"
                    : mach_mI < 1E07 ? decimalFormat("###0", 7, mach_mI) : decimalFormat("###0.00", 7, mach_mI))
                    .append("  ")
                    .append(ratio_mI < -4.5 ? "V o i d"
                    : ratio_mI < -3.5 ? "- Ref -"
                    : ratio_mI < 10000.0 ? decimalFormat("###0.00", 7, ratio_mI) : decimalFormat("###0.00", 7, ratio_mI))
                    .toString() : "";
            iC_annot_mt_line5 = true;
            iC_ArepPixA = false;
        }
        if (!iC_ArepPixA) {
            ArepPixA = isProbeQ_Annot ? annot_mt_line5
                    : !seType.equals("3D") && !seType.equals("SSAVE") ? reportPixel_A : "";
            iC_ArepPixA = true;
            setSegStringAt(1, 12, 0, ArepPixA);
        }
        ApDicomElement usersMr6Element = valueAccessor.getValue(67, 4152, 6, 1);
        GEMS_users_mr__6 = usersMr6Element.apdFloat;
        iV_GEMS_users_mr__6 = usersMr6Element.isValued;
        if (!iC_mach_H2O) {
            mach_H2O = ex_verscre < 14 ? iV_GEMS_users_mr ? GEMS_users_mr__6 : 0.0
                    : iV_NGEMS_users_mr ? toFloat(split(NGEMS_users_mr, 4)) : 0.0;
            iC_mach_H2O = true;
            iC_annot_mt_line6 = false;
        }
        ApDicomElement usersMr11Element = valueAccessor.getValue(67, 4152, 11, 1);
        GEMS_users_mr__11 = usersMr11Element.apdFloat;
        iV_GEMS_users_mr__11 = usersMr11Element.isValued;
        if (!iC_ratio_H2O) {
            ratio_H2O = ex_verscre < 14 ? iV_GEMS_users_mr ? GEMS_users_mr__11 : 0.0
                    : iV_NGEMS_users_mr1 ? toFloat(split(NGEMS_users_mr1, 4)) : 0.0;
            iC_ratio_H2O = true;
            iC_annot_mt_line6 = false;
        }
        if (!iC_annot_mt_line6) {
            annot_mt_line6 = new StringBuffer().append("H2O ")
                    .append(mach_H2O < -2.5 ? "------"
                    : mach_H2O < -1.5 ? "NotDet"
                    : mach_H2O < -0.5 ? "???????"
                    : mach_H2O < 1E07 ? decimalFormat("###0", 7, mach_H2O) : decimalFormat("###0.00", 7, mach_H2O))
                    .append("  ")
                    .append(ratio_H2O < -4.5 ? "V o i d"
                    : ratio_H2O < -3.5 ? "- Ref -"
                    : ratio_H2O < 10000.0 ? decimalFormat("###0.00", 7, ratio_H2O)
                    : decimalFormat("###0.00", 7, ratio_H2O)).toString();
            iC_annot_mt_line6 = true;
            iC_ArepPixS = false;
        }
        if (!iC_ArepPixS) {
            ArepPixS = isProbeQ_Annot ? annot_mt_line6
                    : !seType.equals("3D") && !seType.equals("SSAVE") ? reportPixel_S : "";
            iC_ArepPixS = true;
            setSegStringAt(1, 13, 0, ArepPixS);
        }
        ApDicomElement usersMr1Element = valueAccessor.getValue(67, 4152, 1, 1);
        GEMS_users_mr__1 = usersMr1Element.apdFloat;
        iV_GEMS_users_mr__1 = usersMr1Element.isValued;
        ApDicomElement nUsersMr2Element = valueAccessor.getValue(67, 4239, 0, 2);
        NGEMS_users_mr2 = nUsersMr2Element.apdString;
        iV_NGEMS_users_mr2 = nUsersMr2Element.isValued;
        if (!iC_RMSNoise) {
            RMSNoise = ex_verscre < 14 ? iV_GEMS_users_mr ? GEMS_users_mr__1 : 0.0
                    : iV_NGEMS_users_mr2 ? toFloat(split(NGEMS_users_mr2, 2)) : 0.0;
            iC_RMSNoise = true;
            iC_annot_mt_line7 = false;
        }
        if (!iC_annot_mt_line7) {
            // The RMS noise row has only the "V o i d" code, below -4.5. Example: 3.14159 gives
            // "RMS Noise  =    3.14".
            annot_mt_line7 = new StringBuffer().append("RMS Noise  = ")
                    .append(RMSNoise < -4.5 ? "V o i d"
                    : RMSNoise < 10000.0 ? decimalFormat("###0.00", 7, RMSNoise) : decimalFormat("###0.00", 7, RMSNoise))
                    .toString();
            iC_annot_mt_line7 = true;
            iC_ArepPixV = false;
        }
        if (!iC_ArepPixV) {
            ArepPixV = isProbeQ_Annot ? annot_mt_line7 : reportPixel_V;
            iC_ArepPixV = true;
            setSegStringAt(1, 14, 0, ArepPixV);
        }
        ApDicomElement refMoiElement = valueAccessor.getValue(25, 4269, 0, 1);
        GEMS_ref_MOI = refMoiElement.apdFloat;
        iV_GEMS_ref_MOI = refMoiElement.isValued;
        if (!iC_AGEMS_ref_MOI) {
            // Before version 14, the reference metabolite index is the (25,4269) float truncated
            // to an integer, or 0 if absent. From version 14 on, it is value 0 of the (67,4239)
            // list. The index is the key into the Metabolite table for the SNR row, and an absent
            // SNR defaults to 1.0.
            AGEMS_ref_MOI = ex_verscre < 14 ? iV_GEMS_ref_MOI ? (int) GEMS_ref_MOI : 0.0
                    : iV_NGEMS_users_mr2 ? toFloat(split(NGEMS_users_mr2, 0)) : 0.0;
            iC_AGEMS_ref_MOI = true;
            iC_annot_mt_line8 = false;
        }
        ApDicomElement usersMr0Element = valueAccessor.getValue(67, 4152, 0, 1);
        GEMS_users_mr__0 = usersMr0Element.apdFloat;
        iV_GEMS_users_mr__0 = usersMr0Element.isValued;
        if (!iC_SNR) {
            SNR = ex_verscre < 14 ? iV_GEMS_users_mr ? GEMS_users_mr__0 : 1.0
                    : iV_NGEMS_users_mr2 ? toFloat(split(NGEMS_users_mr2, 1)) : 1.0;
            iC_SNR = true;
            iC_annot_mt_line8 = false;
        }
        if (!iC_annot_mt_line8) {
            // The SNR row is empty only when neither the (67,4239) list nor the reference element
            // is valued. Otherwise it starts with the Metabolite text for the index, which is
            // empty for a key the table lacks.
            annot_mt_line8 = !iV_NGEMS_users_mr2 && !iV_GEMS_ref_MOI ? ""
                    : new StringBuffer().append(Metabolite.getValue((int) AGEMS_ref_MOI)).append(" SNR     = ")
                    .append(SNR < -4.5 ? "V o i d"
                    : SNR < 10000.0 ? decimalFormat("###0.00", 7, SNR) : decimalFormat("###0.00", 7, SNR)).toString();
            iC_annot_mt_line8 = true;
            iC_AMT8 = false;
        }
        if (!iC_AMT8) {
            AMT8 = isProbeQ_Annot ? annot_mt_line8 : "";
            iC_AMT8 = true;
            setSegStringAt(1, 15, 0, AMT8);
        }
        if (!iC_ArasN) {
            ArasN = normalImage ? rasNorth : "";
            iC_ArasN = true;
            setSegStringAt(2, 0, 0, ArasN);
        }
        if (!iC_notMfgByGE) {
            notMfgByGE = isBlank(Manufacturer) || !midstr(clean(Manufacturer), 0, 2).equals("GE");
            iC_notMfgByGE = true;
            iC_AManufacturer = false;
        }
        if (!iC_AManufacturer) {
            AManufacturer = notMfgByGE
                    ? iV_Manufacturer ? new StringBuffer().append(clean(Manufacturer)).append(" ").toString() : "" : "";
            iC_AManufacturer = true;
            setSegStringAt(3, 0, 0, AManufacturer);
        }
        // (24,135) in decimal is (0018,0087) Magnetic Field Strength.
        ApDicomElement magStrengthElement = valueAccessor.getValue(24, 135, 0, 2);
        magStrength = magStrengthElement.apdString;
        iV_magStrength = magStrengthElement.isValued;
        // Example: with mfgByGE, a value of 15000 becomes 1.5, while 1.5 stays 1.5. An absent
        // value gives 0 through toFloat.
        if (!iC_flt_magStrength_Tesla) {
            // GE values above 175 are taken as Gauss and converted to Tesla
            flt_magStrength_Tesla = mfgByGE && toFloat(magStrength) > 175.0 ? toFloat(magStrength) / 10000.0
                    : toFloat(magStrength);
            iC_flt_magStrength_Tesla = true;
            iC_AModelName = false;
        }
        ApDicomElement modelNameElement = valueAccessor.getValue(8, 4240, 0, 2);
        ModelName = modelNameElement.apdString;
        iV_ModelName = modelNameElement.isValued;
        if (!iC_cl_ModelName) {
            cl_ModelName = clean(ModelName);
            iC_cl_ModelName = true;
            iC_modelName = false;
        }
        if (!iC_modelName) {
            // Two model names are mapped to shorter forms, and any other cleaned name is kept; an
            // absent element gives an empty text. The mapped form also decides the station prefix
            // below, so both flags are cleared.
            modelName = iV_ModelName
                    ? cl_ModelName.equals("GENESIS_FOREIGN") ? "GENESIS"
                    : cl_ModelName.equals("GENESIS_SIGNA") ? "Signa" : cl_ModelName : "";
            iC_modelName = true;
            iC_AStationName = false;
            iC_AModelName = false;
        }
        if (!iC_AModelName) {
            // With mfgByGE, the strength in Tesla follows the model. A strength between 0.0001 and
            // 0.001 gets five fixed decimals so that it is not rounded away; any other nonzero
            // strength gets up to four decimals. For example, 1.5 gives "<model> 1.5T " and 0.0005
            // gives "<model> 0.00050T ". Without mfgByGE, the segment is the model name and a
            // space.
            AModelName = new StringBuffer()
                    .append(mfgByGE
                    ? flt_magStrength_Tesla == 0.0 ? new StringBuffer().append(modelName).append(" ").toString()
                    : flt_magStrength_Tesla < 0.001 && flt_magStrength_Tesla > 0.0001
                    ? new StringBuffer().append(modelName).append(" ")
                    .append(decimalFormat("###0.00000", flt_magStrength_Tesla)).append("T").toString()
                    : new StringBuffer().append(modelName).append(" ")
                    .append(decimalFormat("###0.####", flt_magStrength_Tesla)).append("T").toString() : modelName)
                    .append(" ").toString();
            iC_AModelName = true;
            setSegStringAt(3, 0, 1, AModelName);
        }
        ApDicomElement stationNameElement = valueAccessor.getValue(8, 4112, 0, 2);
        stationName = stationNameElement.apdString;
        iV_stationName = stationNameElement.isValued;
        if (!iC_cl_stationName) {
            cl_stationName = iV_stationName ? clean(stationName) : "";
            iC_cl_stationName = true;
            iC_AStationName = false;
        }
        if (!iC_AStationName) {
            // The "SYS#" prefix needs both mfgByGE and the mapped short model name.
            AStationName = new StringBuffer().append(mfgByGE && modelName.equals("Signa") ? "SYS#" : "")
                    .append(cl_stationName).toString();
            iC_AStationName = true;
            setSegStringAt(3, 0, 2, AStationName);
        }
        if (!iC_AEx) {
            // The exam, series and image segments are written even when their element is absent,
            // so "Ex: " can stand alone.
            AEx = new StringBuffer().append("Ex: ").append(iV_ex_no ? clean(ex_no) : "").toString();
            iC_AEx = true;
            setSegStringAt(3, 1, 0, AEx);
        }
        ApDicomElement seriesNumberElement = valueAccessor.getValue(32, 17, 0, 2);
        se_no = seriesNumberElement.apdString;
        iV_se_no = seriesNumberElement.isValued;
        if (!iC_combImage) {
            // combImage prefers the raw (8,65) value, testing for COMBINED or PROCESSED, and
            // otherwise uses seType's COMB or PROC. When it holds, the series line gets two spaces
            // and seType, e.g. "Se: 5  COMB".
            combImage = iV_se_type ? !isBlank(se_type) && (se_type.equals("COMBINED") || se_type.equals("PROCESSED"))
                    : !isBlank(seType) && (seType.equals("COMB") || seType.equals("PROC"));
            iC_combImage = true;
            iC_notCombImage = false;
            iC_ASe = false;
        }
        if (!iC_ASe) {
            ASe = new StringBuffer().append("Se: ").append(iV_se_no ? clean(se_no) : "")
                    .append(combImage && !isBlank(seType) ? new StringBuffer().append("  ").append(seType).toString()
                    : "").toString();
            iC_ASe = true;
            setSegStringAt(3, 2, 0, ASe);
        }
        ApDicomElement imageNumberElement = valueAccessor.getValue(32, 19, 0, 2);
        im_no = imageNumberElement.apdString;
        iV_im_no = imageNumberElement.isValued;
        if (!iC_AIm) {
            // The image number goes through toInt and "###0", so "007" gives "Im: 7" and "12.9"
            // gives "Im: 12".
            AIm = new StringBuffer().append("Im: ").append(iV_im_no ? decimalFormat("###0", toInt(im_no)) : "")
                    .toString();
            iC_AIm = true;
            setSegStringAt(3, 3, 0, AIm);
        }
        if (!iC_ArasW) {
            ArasW = normalImage ? rasWest : "";
            iC_ArasW = true;
            setSegStringAt(4, 0, 0, ArasW);
        }
        // (24,4884) and (24,133) in decimal are (0018,1314) Flip Angle and (0018,0085) Imaged
        // Nucleus.
        ApDicomElement flipAngleElement = valueAccessor.getValue(24, 4884, 0, 2);
        flipAngle = flipAngleElement.apdString;
        iV_flipAngle = flipAngleElement.isValued;
        if (!iC_mr_flip) {
            mr_flip = iV_flipAngle ? toInt(flipAngle) : 0;
            iC_mr_flip = true;
            iC_tmp_flip_int = false;
            iC_tmp_flipDefined = false;
        }
        ApDicomElement imagedNucleusElement = valueAccessor.getValue(24, 133, 0, 2);
        imaged_nucleus = imagedNucleusElement.apdString;
        iV_imaged_nucleus = imagedNucleusElement.isValued;
        ApDicomElement imodeElement = valueAccessor.getValue(39, 4145, 0, 0);
        imode = imodeElement.apdInteger;
        iV_imode = imodeElement.isValued;
        if (!iC_Aimaged_nucleus) {
            // The SPECT mark is set when the nucleus text contains "SPECT" or "1H", or when imode
            // is 6. The mark then blocks the flip angle below.
            Aimaged_nucleus = strindex(imaged_nucleus, "SPECT") == -1 && strindex(imaged_nucleus, "1H") == -1
                    && imode != 6 ? "" : "SPECT";
            iC_Aimaged_nucleus = true;
            iC_tmp_flip_int = false;
            iC_tmp_flipDefined = false;
        }
        ApDicomElement gemsImodeElement = valueAccessor.getValue(39, 4145, 0, 0);
        GEMS_imode = gemsImodeElement.apdInteger;
        iV_GEMS_imode = gemsImodeElement.isValued;
        if (!iC_Vimaged_nucleus) {
            Vimaged_nucleus = iV_imaged_nucleus || iV_GEMS_imode;
            iC_Vimaged_nucleus = true;
            iC_tmp_flip_int = false;
            iC_tmp_flipDefined = false;
        }
        // tmp_flip_int and tmp_flipDefined apply the same test, one giving the angle and the other
        // whether the test holds. Both need a positive angle, a valued GEMS_pseq outside the
        // listed codes, a valued nucleus or imode, and no SPECT mark.
        if (!iC_tmp_flip_int) {
            // The flip angle is shown only for pulse sequences outside this list and not for spectroscopy
            tmp_flip_int = iV_flipAngle && mr_flip > 0 && iV_GEMS_pseq && Vimaged_nucleus && GEMS_pseq != 1
                    && GEMS_pseq != 6 && GEMS_pseq != 7 && GEMS_pseq != 19 && GEMS_pseq != 26 && GEMS_pseq != 0
                    && GEMS_pseq != 48 && GEMS_pseq != 49 && GEMS_pseq != 58 && GEMS_pseq != 59
                    && strindex(Aimaged_nucleus, "SPECT") == -1 ? mr_flip : 0;
            iC_tmp_flip_int = true;
            iC_iFlipAngle = false;
        }
        if (!iC_isNotGEMS) {
            isNotGEMS = !mfgByGE;
            iC_isNotGEMS = true;
            iC_iFlipAngle = false;
        }
        if (!iC_tmp_flipDefined) {
            tmp_flipDefined = iV_flipAngle && mr_flip > 0 && iV_GEMS_pseq && Vimaged_nucleus && GEMS_pseq != 1
                    && GEMS_pseq != 6 && GEMS_pseq != 7 && GEMS_pseq != 19 && GEMS_pseq != 26 && GEMS_pseq != 0
                    && GEMS_pseq != 48 && GEMS_pseq != 49 && GEMS_pseq != 58 && GEMS_pseq != 59
                    && strindex(Aimaged_nucleus, "SPECT") == -1;
            iC_tmp_flipDefined = true;
            iC_iFlipAngle = false;
        }
        if (!iC_notCombImage) {
            notCombImage = !combImage;
            iC_notCombImage = true;
            iC_iFlipAngle = false;
            iC_filtering = false;
        }
        if (!iC_iFlipAngle) {
            // The angle text also needs notCombImage, isNotGEMS and a valued element; an angle of
            // "30.0" gives "30". It goes to the bottom-left quadrant, line -10, counted upward
            // from the bottom.
            iFlipAngle = notCombImage && isNotGEMS && iV_flipAngle && tmp_flipDefined
                    ? decimalFormat("###0", tmp_flip_int) : "";
            iC_iFlipAngle = true;
            iC_AFlipAngle = false;
        }
        if (!iC_AFlipAngle) {
            AFlipAngle = normalImage ? !isBlank(iFlipAngle) ? iFlipAngle : "" : "";
            iC_AFlipAngle = true;
            setSegStringAt(5, -10, 0, AFlipAngle);
        }
        // (40,8466) and (40,8464) in decimal are (0028,2112) Lossy Image Compression Ratio and
        // (0028,2110) Lossy Image Compression.
        ApDicomElement compressionRatioElement = valueAccessor.getValue(40, 8466, 0, 2);
        compressionRatio = compressionRatioElement.apdString;
        iV_compressionRatio = compressionRatioElement.isValued;
        if (!iC_compratio) {
            compratio = clean(compressionRatio);
            iC_compratio = true;
            iC_ACompression = false;
        }
        ApDicomElement compressionTypeElement = valueAccessor.getValue(8, 8465, 0, 2);
        compressionType = compressionTypeElement.apdString;
        iV_compressionType = compressionTypeElement.isValued;
        if (!iC_comptype) {
            comptype = clean(compressionType);
            iC_comptype = true;
            iC_ACompression = false;
        }
        ApDicomElement lossyCompressionElement = valueAccessor.getValue(40, 8464, 0, 2);
        lossycompression = lossyCompressionElement.apdString;
        iV_lossycompression = lossyCompressionElement.isValued;
        if (!iC_lossycomp) {
            // Only a flag whose integer value is 1 turns the compression text on: "01" counts as 1
            // through toInt, while "00" or a blank value does not.
            lossycomp = !clean(lossycompression).equals("")
                    ? toInt(clean(lossycompression)) == 1 ? "Lossy Compressed:" : "" : "";
            iC_lossycomp = true;
            iC_ACompression = false;
        }
        if (!iC_ACompression) {
            // When the ratio text equals the type text, the segment reads as a ratio, such as
            // "Lossy Compressed: 10:1". Otherwise the type text follows the label.
            ACompression = !lossycomp.equals("")
                    ? compratio.equals(comptype)
                    ? new StringBuffer().append(lossycomp).append(" ").append(compratio).append(":1").toString()
                    : new StringBuffer().append(lossycomp).append(" ").append(comptype).toString() : "";
            iC_ACompression = true;
            setSegStringAt(5, -5, 0, ACompression);
        }
        if (!iC_ArasS) {
            ArasS = normalImage ? rasSouth : "";
            iC_ArasS = true;
            setSegStringAt(6, 0, 0, ArasS);
        }
        if (!iC_ARoiResult1) {
            ARoiResult1 = normalImage ? roiResult1 : "";
            iC_ARoiResult1 = true;
            setSegStringAt(7, -4, 0, ARoiResult1);
        }
        if (!iC_ARoiResult2) {
            ARoiResult2 = normalImage ? roiResult2 : "";
            iC_ARoiResult2 = true;
            setSegStringAt(7, -3, 0, ARoiResult2);
        }
        if (!iC_ARoiResult3) {
            ARoiResult3 = normalImage ? roiResult3 : "";
            iC_ARoiResult3 = true;
            setSegStringAt(7, -2, 0, ARoiResult3);
        }
        if (!iC_AWindowWidth) {
            // A stretch description other than three blanks changes the prefix to " G  W = ". The
            // value is padded to five characters, so 80 gives "W =    80 ".
            AWindowWidth = !stretchDescription.equals("   ")
                    ? new StringBuffer().append(" G  W = ").append(decimalFormat("###0", 5, windowWidth)).append(" ")
                    .toString()
                    : new StringBuffer().append("W = ").append(decimalFormat("###0", 5, windowWidth)).append(" ")
                    .toString();
            iC_AWindowWidth = true;
            setSegStringAt(7, 0, 0, AWindowWidth);
        }
        if (!iC_AWindowLevel) {
            // The level goes at position 1 of the width's line. It has no leading space of its
            // own, so the width's trailing space separates the two.
            AWindowLevel = new StringBuffer().append("L = ").append(decimalFormat("###0", 5, windowLevel)).toString();
            iC_AWindowLevel = true;
            setSegStringAt(7, 0, 1, AWindowLevel);
        }
    }
}
