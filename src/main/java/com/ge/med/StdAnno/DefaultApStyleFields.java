package com.ge.med.StdAnno;

// Each value field is preceded by its pair of iV_ and iC_ flags.
public abstract class DefaultApStyleFields extends ApStyle {
  /**
   * Every iV_ and iC_ flag starts false, and each value with no initializer starts at the Java
   * default of null, 0, 0.0 or false. All fields have package access, so any class in
   * com.ge.med.StdAnno can read or change them directly.
   * Flags come in iV_/iC_ pairs that share one suffix, and reset clears both members of each
   * pair. A new pair must be added there as well.
   */
  boolean iV_comptype,iC_comptype;
  String comptype;
  boolean iV_AEx,iC_AEx;
  String AEx;
  boolean iV_compressionType,iC_compressionType;
  String compressionType;
  /**
   * Cleared only by the zoomFactor setter; it starts false like every boolean field here.
   */
  boolean iV_AzoomFactor,iC_AzoomFactor;
  String AzoomFactor;
  boolean iV_AVL4,iC_AVL4;
  String AVL4;
  boolean iV_AviewFilterType,iC_AviewFilterType;
  String AviewFilterType;
  boolean iV_AVL3,iC_AVL3;
  String AVL3;
  boolean iV_GEMS_ap_loc,iC_GEMS_ap_loc;
  double GEMS_ap_loc;
  boolean iV_zoomFactor,iC_zoomFactor;
  /**
   * This starts at 1.0 rather than the default 0.0, so it is non-zero before its flags are ever
   * set.
   * Default magnification, shown as "Mag = 1.0" until changed.
   */
  double zoomFactor = 1.0;
  boolean iV_compressionRatio,iC_compressionRatio;
  String compressionRatio;
  boolean iV_nb_dicomImageType,iC_nb_dicomImageType;
  int nb_dicomImageType;
  boolean iV_AGEMS_ref_MOI,iC_AGEMS_ref_MOI;
  double AGEMS_ref_MOI;
  boolean iV_GEMS_users_mr__11,iC_GEMS_users_mr__11;
  double GEMS_users_mr__11;
  boolean iV_GEMS_users_mr__10,iC_GEMS_users_mr__10;
  double GEMS_users_mr__10;
  boolean iV_GEMS_users_mr__9,iC_GEMS_users_mr__9;
  double GEMS_users_mr__9;
  boolean iV_GEMS_users_mr__8,iC_GEMS_users_mr__8;
  double GEMS_users_mr__8;
  boolean iV_GEMS_users_mr__7,iC_GEMS_users_mr__7;
  double GEMS_users_mr__7;
  boolean iV_GEMS_users_mr__6,iC_GEMS_users_mr__6;
  double GEMS_users_mr__6;
  boolean iV_GEMS_users_mr__5,iC_GEMS_users_mr__5;
  double GEMS_users_mr__5;
  boolean iV_GEMS_users_mr__4,iC_GEMS_users_mr__4;
  double GEMS_users_mr__4;
  /**
   * This field has no numeric suffix and is separate from GEMS_users_mr__0 through
   * GEMS_users_mr__11, which each start at 0.0.
   */
  boolean iV_GEMS_users_mr,iC_GEMS_users_mr;
  double GEMS_users_mr;
  boolean iV_GEMS_users_mr__0,iC_GEMS_users_mr__0;
  double GEMS_users_mr__0;
  boolean iV_GEMS_users_mr__1,iC_GEMS_users_mr__1;
  double GEMS_users_mr__1;
  boolean iV_GEMS_users_mr__2,iC_GEMS_users_mr__2;
  double GEMS_users_mr__2;
  boolean iV_GEMS_users_mr__3,iC_GEMS_users_mr__3;
  double GEMS_users_mr__3;
  boolean iV_nonCOMBimage,iC_nonCOMBimage;
  boolean nonCOMBimage;
  boolean iV_ratio_mI,iC_ratio_mI;
  double ratio_mI;
  boolean iV_compratio,iC_compratio;
  String compratio;
  boolean iV_mach_Cr,iC_mach_Cr;
  double mach_Cr;
  boolean iV_rasNorth,iC_rasNorth;
  /**
   * Empty string rather than null, so string methods can be called on it before any assignment.
   * rasSouth, rasWest and rasEast start the same way, while the separate ArasN, ArasS, ArasE and
   * ArasW fields start as null.
   * The text fields start non-null (empty, one space or three spaces), so the getters return
   * null only after a setter has stored null.
   */
  String rasNorth = "";
  boolean iV_mach_Ch,iC_mach_Ch;
  double mach_Ch;
  boolean iV_dir_cos_col_S,iC_dir_cos_col_S;
  double dir_cos_col_S;
  boolean iV_GEMS_filter_mode,iC_GEMS_filter_mode;
  String GEMS_filter_mode;
  boolean iV_ratio_H2O,iC_ratio_H2O;
  double ratio_H2O;
  boolean iV_lossycompression,iC_lossycompression;
  String lossycompression;
  boolean iV_AGEMS_rl_len,iC_AGEMS_rl_len;
  double AGEMS_rl_len;
  boolean iV_AcurrentFL,iC_AcurrentFL;
  String AcurrentFL;
  boolean iV_rasSouth,iC_rasSouth;
  String rasSouth = "";
  boolean iV_imode,iC_imode;
  int imode;
  /**
   * patname, patientName, APatientName, ALongPatientName and cl_patname are distinct fields, so
   * writing one does not update the others.
   */
  boolean iV_patname,iC_patname;
  String patname;
  boolean iV_currentOrientation,iC_currentOrientation;
  /**
   * Three spaces, not null or empty, so length() returns 3 and isEmpty() is false before any
   * assignment. currentFilterDescription starts the same way.
   * Three spaces mean no orientation is set. The FL and ROT segments stay empty while it holds
   * that value.
   * Three spaces, unlike the empty or single-space defaults of other text fields; keep each
   * default as it stands when adding fields.
   */
  String currentOrientation = "   ";
  boolean iV_sop_class_uid,iC_sop_class_uid;
  String sop_class_uid;
  boolean iV_AShortPatID,iC_AShortPatID;
  String AShortPatID;
  boolean iV_norm_col,iC_norm_col;
  double norm_col;
  boolean iV_tmp_flip_int,iC_tmp_flip_int;
  int tmp_flip_int;
  boolean iV_normalImage,iC_normalImage;
  boolean normalImage;
  boolean iV_sw_version,iC_sw_version;
  String sw_version;
  boolean iV_colonSeparator,iC_colonSeparator;
  String colonSeparator;
  boolean iV_PimageType3,iC_PimageType3;
  String PimageType3;
  boolean iV_PimageType2,iC_PimageType2;
  String PimageType2;
  boolean iV_PimageType1,iC_PimageType1;
  String PimageType1;
  boolean iV_PimageType0,iC_PimageType0;
  String PimageType0;
  boolean iV_Manufacturer,iC_Manufacturer;
  String Manufacturer;
  boolean iV_SNR,iC_SNR;
  double SNR;
  boolean iV_AGEMS_si_len,iC_AGEMS_si_len;
  double AGEMS_si_len;
  boolean iV_iFlipAngle,iC_iFlipAngle;
  String iFlipAngle;
  boolean iV_GEMS_ref_MOI,iC_GEMS_ref_MOI;
  double GEMS_ref_MOI;
  boolean iV_AreaUnit,iC_AreaUnit;
  String AreaUnit;
  boolean iV_dir_cos_row_S,iC_dir_cos_row_S;
  double dir_cos_row_S;
  /**
   * ModelName, modelName, AModelName and cl_ModelName are four separate fields because Java names
   * are case-sensitive, so assigning one leaves the others at null.
   */
  boolean iV_ModelName,iC_ModelName;
  String ModelName;
  boolean iV_ctr_S,iC_ctr_S;
  double ctr_S;
  /**
   * NGEMS_users_mr, NGEMS_users_mr1 and NGEMS_users_mr2 are Strings and are separate from the
   * double GEMS_users_mr fields. A value stored in one kind is not converted into the other.
   */
  boolean iV_NGEMS_users_mr2,iC_NGEMS_users_mr2;
  String NGEMS_users_mr2;
  boolean iV_NGEMS_users_mr1,iC_NGEMS_users_mr1;
  String NGEMS_users_mr1;
  boolean iV_tmp_flipDefined,iC_tmp_flipDefined;
  boolean tmp_flipDefined;
  boolean iV_notMfgByGE,iC_notMfgByGE;
  boolean notMfgByGE;
  boolean iV_flipAngle,iC_flipAngle;
  String flipAngle;
  boolean iV_AAccessionNumber,iC_AAccessionNumber;
  String AAccessionNumber;
  boolean iV_lossycomp,iC_lossycomp;
  String lossycomp;
  boolean iV_mach_NA,iC_mach_NA;
  double mach_NA;
  boolean iV_imatrix_Y,iC_imatrix_Y;
  double imatrix_Y;
  boolean iV_URBRHC,iC_URBRHC;
  String URBRHC;
  boolean iV_imatrix_X,iC_imatrix_X;
  double imatrix_X;
  boolean iV_AFlipAngle,iC_AFlipAngle;
  String AFlipAngle;
  boolean iV_GEMS_rl_len,iC_GEMS_rl_len;
  double GEMS_rl_len;
  boolean iV_pixelSpacing,iC_pixelSpacing;
  String pixelSpacing;
  boolean iV_brhc_S,iC_brhc_S;
  double brhc_S;
  boolean iV_ratio_Cr,iC_ratio_Cr;
  double ratio_Cr;
  boolean iV_currentFilterDescription,iC_currentFilterDescription;
  /**
   * Three spaces mean no filter, and the FLT: part is then left out.
   */
  String currentFilterDescription = "   ";
  boolean iV_AGEMS_rl_loc,iC_AGEMS_rl_loc;
  double AGEMS_rl_loc;
  boolean iV_cl_ModelName,iC_cl_ModelName;
  String cl_ModelName;
  boolean iV_ASex,iC_ASex;
  String ASex;
  boolean iV_ArepPixV,iC_ArepPixV;
  String ArepPixV;
  boolean iV_ratio_Ch,iC_ratio_Ch;
  double ratio_Ch;
  boolean iV_isProbeQImage,iC_isProbeQImage;
  int isProbeQImage;
  boolean iV_ArepPixS,iC_ArepPixS;
  String ArepPixS;
  boolean iV_ArepPixR,iC_ArepPixR;
  String ArepPixR;
  boolean iV_RMSNoise,iC_RMSNoise;
  double RMSNoise;
  boolean iV_windowWidth,iC_windowWidth;
  /**
   * This is one of only two int values here that starts non-zero; every other int field begins at
   * 0. Code that reads it before any assignment gets 50 even while both of its flags are still
   * false.
   */
  int windowWidth = 50;
  boolean iV_annot_vl_line4,iC_annot_vl_line4;
  String annot_vl_line4;
  boolean iV_AAge,iC_AAge;
  String AAge;
  boolean iV_annot_vl_line3,iC_annot_vl_line3;
  String annot_vl_line3;
  boolean iV_annot_vl_line2,iC_annot_vl_line2;
  String annot_vl_line2;
  boolean iV_annot_vl_line1,iC_annot_vl_line1;
  String annot_vl_line1;
  boolean iV_dicomImageType,iC_dicomImageType;
  String dicomImageType;
  boolean iV_flt_magStrength_Tesla,iC_flt_magStrength_Tesla;
  double flt_magStrength_Tesla;
  boolean iV_ArepPixA,iC_ArepPixA;
  String ArepPixA;
  boolean iV_ACompression,iC_ACompression;
  String ACompression;
  boolean iV_GEMS_si_len,iC_GEMS_si_len;
  double GEMS_si_len;
  boolean iV_seType,iC_seType;
  String seType;
  boolean iV_patientName,iC_patientName;
  String patientName;
  boolean iV_SecondaryCap,iC_SecondaryCap;
  boolean SecondaryCap;
  boolean iV_AGEMS_si_loc,iC_AGEMS_si_loc;
  double AGEMS_si_loc;
  boolean iV_AcurrentROT,iC_AcurrentROT;
  String AcurrentROT;
  boolean iV_AccessionNumber,iC_AccessionNumber;
  String AccessionNumber;
  boolean iV_GEMS_imode,iC_GEMS_imode;
  int GEMS_imode;
  boolean iV_GEMS_spectro_quantitations,iC_GEMS_spectro_quantitations;
  String GEMS_spectro_quantitations;
  boolean iV_im_no,iC_im_no;
  String im_no;
  boolean iV_pixsize_Y,iC_pixsize_Y;
  double pixsize_Y;
  boolean iV_imageWidth,iC_imageWidth;
  int imageWidth;
  boolean iV_ArasW,iC_ArasW;
  String ArasW;
  boolean iV_pixsize_X,iC_pixsize_X;
  double pixsize_X;
  boolean iV_ctr_sCal,iC_ctr_sCal;
  double ctr_sCal;
  boolean iV_mr_flip,iC_mr_flip;
  int mr_flip;
  boolean iV_combImage,iC_combImage;
  boolean combImage;
  boolean iV_ArasS,iC_ArasS;
  String ArasS;
  boolean iV_isFullGEMS,iC_isFullGEMS;
  boolean isFullGEMS;
  boolean iV_ArasN,iC_ArasN;
  String ArasN;
  boolean iV_ARoiResult3,iC_ARoiResult3;
  String ARoiResult3;
  boolean iV_ALongPatientName,iC_ALongPatientName;
  String ALongPatientName;
  boolean iV_ARoiResult2,iC_ARoiResult2;
  String ARoiResult2;
  boolean iV_annot_mt_line8,iC_annot_mt_line8;
  String annot_mt_line8;
  boolean iV_ARoiResult1,iC_ARoiResult1;
  String ARoiResult1;
  boolean iV_annot_mt_line7,iC_annot_mt_line7;
  String annot_mt_line7;
  boolean iV_norm_row,iC_norm_row;
  double norm_row;
  boolean iV_annot_mt_line6,iC_annot_mt_line6;
  String annot_mt_line6;
  boolean iV_annot_mt_line5,iC_annot_mt_line5;
  String annot_mt_line5;
  boolean iV_ArasE,iC_ArasE;
  String ArasE;
  boolean iV_annot_mt_line4,iC_annot_mt_line4;
  String annot_mt_line4;
  boolean iV_annot_mt_line3,iC_annot_mt_line3;
  String annot_mt_line3;
  boolean iV_mach_H2O,iC_mach_H2O;
  double mach_H2O;
  boolean iV_annot_mt_line2,iC_annot_mt_line2;
  String annot_mt_line2;
  boolean iV_annot_mt_line1,iC_annot_mt_line1;
  String annot_mt_line1;
  boolean iV_AwindowTitle,iC_AwindowTitle;
  String AwindowTitle;
  boolean iV_GEMS_rl_loc,iC_GEMS_rl_loc;
  double GEMS_rl_loc;
  boolean iV_mfgByGE,iC_mfgByGE;
  boolean mfgByGE;
  boolean iV_stationName,iC_stationName;
  String stationName;
  boolean iV_magStrength,iC_magStrength;
  String magStrength;
  boolean iV_ratio_NA,iC_ratio_NA;
  double ratio_NA;
  boolean iV_AGEMS_ap_len,iC_AGEMS_ap_len;
  double AGEMS_ap_len;
  boolean iV_patsex,iC_patsex;
  String patsex;
  boolean iV_modelName,iC_modelName;
  String modelName;
  boolean iV_APatientsID,iC_APatientsID;
  String APatientsID;
  boolean iV_patid,iC_patid;
  String patid;
  boolean iV_AModelName,iC_AModelName;
  String AModelName;
  boolean iV_NGEMS_users_mr,iC_NGEMS_users_mr;
  String NGEMS_users_mr;
  boolean iV_GEMS_si_loc,iC_GEMS_si_loc;
  double GEMS_si_loc;
  boolean iV_windowLevel,iC_windowLevel;
  /**
   * This starts at 400, unlike the other int fields, and holds that value before any assignment
   * whatever its flags say.
   */
  int windowLevel = 400;
  boolean iV_patage,iC_patage;
  String patage;
  boolean iV_tlhc_S,iC_tlhc_S;
  double tlhc_S;
  boolean iV_roiResult3,iC_roiResult3;
  /**
   * roiResult1 to roiResult3 start empty, but the separate ARoiResult1 to ARoiResult3 fields start
   * as null. Code that checks one group for null behaves differently on the other.
   */
  String roiResult3 = "";
  boolean iV_cl_stationName,iC_cl_stationName;
  String cl_stationName;
  boolean iV_roiResult2,iC_roiResult2;
  String roiResult2 = "";
  boolean iV_roiResult1,iC_roiResult1;
  String roiResult1 = "";
  boolean iV_AWindowWidth,iC_AWindowWidth;
  String AWindowWidth;
  boolean iV_cl_se_no,iC_cl_se_no;
  String cl_se_no;
  boolean iV_AIm,iC_AIm;
  String AIm;
  boolean iV_ULHC,iC_ULHC;
  String ULHC;
  boolean iV_windowTitle,iC_windowTitle;
  /**
   * A single space, so it is non-null and non-empty before any assignment. The reportPixel_ fields
   * start the same way, while fields with no initializer start as null.
   * windowTitle and stretchDescription have no iC_A flag of their own.
   */
  String windowTitle = " ";
  boolean iV_cl_patname,iC_cl_patname;
  String cl_patname;
  boolean iV_isNotGEMS,iC_isNotGEMS;
  boolean isNotGEMS;
  boolean iV_mach_mI,iC_mach_mI;
  double mach_mI;
  boolean iV_shift_S,iC_shift_S;
  double shift_S;
  boolean iV_Aimaged_nucleus,iC_Aimaged_nucleus;
  String Aimaged_nucleus;
  boolean iV_GEMS_ap_len,iC_GEMS_ap_len;
  double GEMS_ap_len;
  boolean iV_notCombImage,iC_notCombImage;
  boolean notCombImage;
  boolean iV_GEMS_ihtagor,iC_GEMS_ihtagor;
  double GEMS_ihtagor;
  boolean iV_GEMS_OLD_ctr_S,iC_GEMS_OLD_ctr_S;
  double GEMS_OLD_ctr_S;
  boolean iV_AGEMS_ap_loc,iC_AGEMS_ap_loc;
  double AGEMS_ap_loc;
  boolean iV_rasWest,iC_rasWest;
  String rasWest = "";
  boolean iV_APatientName,iC_APatientName;
  String APatientName;
  boolean iV_Vimaged_nucleus,iC_Vimaged_nucleus;
  boolean Vimaged_nucleus;
  boolean iV_AStationName,iC_AStationName;
  String AStationName;
  /**
   * GEMS_se_typ is an int that starts at 0, while se_type and seType are two further String fields
   * that start as null.
   */
  boolean iV_GEMS_se_typ,iC_GEMS_se_typ;
  int GEMS_se_typ;
  boolean iV_reportPixel_V,iC_reportPixel_V;
  String reportPixel_V = " ";
  boolean iV_filtering,iC_filtering;
  String filtering;
  boolean iV_reportPixel_S,iC_reportPixel_S;
  String reportPixel_S = " ";
  boolean iV_reportPixel_R,iC_reportPixel_R;
  String reportPixel_R = " ";
  boolean iV_se_type,iC_se_type;
  String se_type;
  boolean iV_isProbeQ_Annot,iC_isProbeQ_Annot;
  boolean isProbeQ_Annot;
  boolean iV_AFiltering,iC_AFiltering;
  String AFiltering;
  boolean iV_se_no,iC_se_no;
  String se_no;
  boolean iV_GEMS_mr_slop_float_2,iC_GEMS_mr_slop_float_2;
  double GEMS_mr_slop_float_2;
  boolean iV_ex_verscre,iC_ex_verscre;
  int ex_verscre;
  boolean iV_ASe,iC_ASe;
  String ASe;
  boolean iV_reportPixel_A,iC_reportPixel_A;
  String reportPixel_A = " ";
  boolean iV_AMT8,iC_AMT8;
  String AMT8;
  boolean iV_rasEast,iC_rasEast;
  String rasEast = "";
  boolean iV_AWindowLevel,iC_AWindowLevel;
  String AWindowLevel;
  boolean iV_GEMS_usage_tag,iC_GEMS_usage_tag;
  int GEMS_usage_tag;
  boolean iV_imageHeight,iC_imageHeight;
  int imageHeight;
  boolean iV_imaged_nucleus;
}
