/*
 * Builds the default segment table for this annotation style. initLayout creates 31 ApSeg objects
 * one after another, fills in every field of each, and then passes it to setSeg. No state is
 * shared between blocks except the reused seg variable. annotationKey values run from 0 to 30 in
 * call order, with no gaps or repeats. All segments use the same "#ffffff" appearance string.
 * Segments that share a group number usually share the second location value as well.
 */
package com.ge.med.StdAnno;

/**
 * Abstract, so initLayout can only run through a concrete subclass; nothing shown here calls it.
 */
public abstract class DefaultApStyleLayout extends DefaultApStyleTables {
	// Registers the default annotation segments with their location, appearance,
	// annotation key, priority, name and group number.
	void initLayout() {
		// seg gets an object only at the ArasN and ArasW blocks. A new ApSeg is built each time,
		// so filling in ArasW leaves the ArasN object already passed to setSeg unchanged.
		ApSeg					seg = null;

		// ArasE and ArasW are the only segments whose ApAppearance has 1 as its third value; every
		// other segment uses 0.
		ApSeg ArasE = new ApSeg();
		ArasE.location		= new ApLocation(0, 0, 0);
		ArasE.appearance	= new ApAppearance(1, 0, 1, "#ffffff");
		// Keys rise by one per setSeg call, from 0 here to 30 for AWindowLevel. A segment appended
		// at the end would take 31.
		ArasE.annotationKey = 0;
		ArasE.priority		= 9;
		ArasE.name			= "ArasE";
		ArasE.groupNumber	= 13;
		setSeg(ArasE);

		ApSeg AAccessionNumber  = new ApSeg();
		AAccessionNumber.location 	= new ApLocation(1, 1, 0);
		AAccessionNumber.appearance	= new ApAppearance(1, 0, 0, "#ffffff");
		AAccessionNumber.annotationKey = 1;
		AAccessionNumber.priority	= 7;
		AAccessionNumber.name		= "AAccessionNumber";
		AAccessionNumber.groupNumber = 57;
		setSeg(AAccessionNumber);

		ApSeg APatientName = new ApSeg();
		APatientName.location 		= new ApLocation(2, 1, 0);
		APatientName.appearance 	= new ApAppearance(1, 0, 0, "#ffffff");
		APatientName.annotationKey  = 2;
		APatientName.priority		= 9;
		APatientName.name			= "APatientName";
		APatientName.groupNumber	= 14;
		setSeg(APatientName);

		// ASex, AAge and AShortPatID share location values (3, 1), group 3 and priority 5. They
		// differ only in the third value, 0, 1 and 2, which sets their order within that slot.
		ApSeg ASex = new ApSeg();
		ASex.location		= new ApLocation(3, 1, 0);
		ASex.appearance 	= new ApAppearance(1, 0, 0, "#ffffff");
		ASex.annotationKey  = 3;
		ASex.priority		= 5;
		ASex.name			= "ASex";
		ASex.groupNumber	= 3;
		setSeg(ASex);

		ApSeg AAge = new ApSeg();
		AAge.location		= new ApLocation(3, 1, 1);
		AAge.appearance 	= new ApAppearance(1, 0, 0, "#ffffff");
		AAge.annotationKey  = 4;
		AAge.priority		= 5;
		AAge.name			= "AAge";
		AAge.groupNumber	= 3;
		setSeg(AAge);

		ApSeg AShortPatID = new ApSeg();
		AShortPatID.location		= new ApLocation(3, 1, 2);
		AShortPatID.appearance 	= new ApAppearance(1, 0, 0, "#ffffff");
		AShortPatID.annotationKey  = 5;
		AShortPatID.priority		= 5;
		AShortPatID.name			= "AShortPatID";
		AShortPatID.groupNumber	= 3;
		setSeg(AShortPatID);

		// The registered name comes from the name field, not the variable. Here azoomFactor
		// registers as "AzoomFactor", and the same applies to acurrentFL, arepPixR and the other
		// lower-case variables.
		ApSeg azoomFactor = new ApSeg();
		azoomFactor.location		= new ApLocation(7, 1, 0);
		azoomFactor.appearance 		= new ApAppearance(1, 0, 0, "#ffffff");
		azoomFactor.annotationKey  	= 6;
		azoomFactor.priority		= 9;
		azoomFactor.name			= "AzoomFactor";
		azoomFactor.groupNumber		= 8;
		setSeg(azoomFactor);

		ApSeg acurrentFL = new ApSeg();
		acurrentFL.location		= new ApLocation(8, 1, 0);
		acurrentFL.appearance 	= new ApAppearance(1, 0, 0, "#ffffff");
		acurrentFL.annotationKey  	= 7;
		acurrentFL.priority			= 9;
		acurrentFL.name				= "AcurrentFL";
		acurrentFL.groupNumber		= 8;
		setSeg(acurrentFL);

		ApSeg acurrentROT = new ApSeg();
		acurrentROT.location		= new ApLocation(9, 1, 0);
		acurrentROT.appearance 		= new ApAppearance(1, 0, 0, "#ffffff");
		acurrentROT.annotationKey  	= 8;
		acurrentROT.priority		= 9;
		acurrentROT.name			= "AcurrentROT";
		acurrentROT.groupNumber		= 8;
		setSeg(acurrentROT);

		// Group 9 also holds AFlipAngle and ACompression, which sit at negative first values on
		// second value 5. So a group number does not tie its members to one location.
		ApSeg aviewFilterType = new ApSeg();
		aviewFilterType.location 		= new ApLocation(10, 1, 0);
		aviewFilterType.appearance 		= new ApAppearance(1, 0, 0, "#ffffff");
		aviewFilterType.annotationKey = 9;
		aviewFilterType.priority			= 7;
		aviewFilterType.name				= "AviewFilterType";
		aviewFilterType.groupNumber		= 9;
		setSeg(aviewFilterType);

		// ArepPixR, A, S and V take consecutive first values 11 to 14, keys 10 to 13, and all
		// share group 23.
		ApSeg arepPixR = new ApSeg();
		arepPixR.location 			= new ApLocation(11, 1, 0);
		arepPixR.appearance 			= new ApAppearance(1, 0, 0, "#ffffff");
		arepPixR.annotationKey 		= 10;
		arepPixR.priority			= 9;
		arepPixR.name				= "ArepPixR";
		arepPixR.groupNumber		= 23;
		setSeg(arepPixR);

		ApSeg arepPixA = new ApSeg();
		arepPixA.location 			= new ApLocation(12, 1, 0);
		arepPixA.appearance 		= new ApAppearance(1, 0, 0, "#ffffff");
		arepPixA.annotationKey 		= 11;
		arepPixA.priority			= 9;
		arepPixA.name				= "ArepPixA";
		arepPixA.groupNumber		= 23;
		setSeg(arepPixA);

		ApSeg arepPixS = new ApSeg();
		arepPixS.location 			= new ApLocation(13, 1, 0);
		arepPixS.appearance 		= new ApAppearance(1, 0, 0, "#ffffff");
		arepPixS.annotationKey 		= 12;
		arepPixS.priority			= 9;
		arepPixS.name				= "ArepPixS";
		arepPixS.groupNumber		= 23;
		setSeg(arepPixS);
		
		ApSeg arepPixV = new ApSeg();
		arepPixV.location 			= new ApLocation(14, 1, 0);
		arepPixV.appearance 		= new ApAppearance(1, 0, 0, "#ffffff");
		arepPixV.annotationKey 		= 13;
		arepPixV.priority			= 9;
		arepPixV.name				= "ArepPixV";
		arepPixV.groupNumber		= 23;
		setSeg(arepPixV);
		
		// AMT8 joins group 8 with the zoom, FL and ROT segments at first values 7 to 9, even
		// though its own first value, 15, is not next to theirs.
		ApSeg aMT8 = new ApSeg();
		aMT8.location = new ApLocation(15, 1, 0);
		aMT8.appearance = new ApAppearance(1, 0, 0, "#ffffff");
		aMT8.annotationKey 	= 14;
		aMT8.priority		= 9;
		aMT8.name			= "AMT8";
		aMT8.groupNumber	= 8;
		setSeg(aMT8);
		
		seg = new ApSeg();
		seg.location = new ApLocation(0, 2, 0);
		seg.appearance = new ApAppearance(1, 0, 0, "#ffffff");
		seg.annotationKey 	= 15;
		seg.priority		= 9;
		seg.name			= "ArasN";
		seg.groupNumber		= 10;
		setSeg(seg);
		
		// AManufacturer, AModelName and AStationName fill (0, 3, 0) through (0, 3, 2) in group 5.
		// Like the group 3 trio, they vary only the third location value.
		ApSeg AManufacturer = new ApSeg();
		AManufacturer.location = new ApLocation(0, 3, 0);
		AManufacturer.appearance = new ApAppearance(1, 0, 0, "#ffffff");
		AManufacturer.annotationKey  = 16;
		AManufacturer.priority		= 5;
		AManufacturer.name			= "AManufacturer";
		AManufacturer.groupNumber	= 5;
		setSeg(AManufacturer);

		ApSeg AModelName = new ApSeg();
		AModelName.location = new ApLocation(0, 3, 1);
		AModelName.appearance = new ApAppearance(1, 0, 0, "#ffffff");
		AModelName.annotationKey  = 17;
		AModelName.priority		= 5;
		AModelName.name			= "AModelName";
		AModelName.groupNumber	= 5;
		setSeg(AModelName);

		ApSeg AStationName = new ApSeg();
		AStationName.location = new ApLocation(0, 3, 2);
		AStationName.appearance = new ApAppearance(1, 0, 0, "#ffffff");
		AStationName.annotationKey  = 18;
		AStationName.priority		= 5;
		AStationName.name			= "AStationName";
		AStationName.groupNumber	= 5;
		setSeg(AStationName);

		// AEx, ASe and AIm keep the third value at 0 and step the first value from 1 to 3 under
		// group 4. This is the opposite pattern to the group 5 trio.
		ApSeg AEx = new ApSeg();
		AEx.location = new ApLocation(1, 3, 0);
		AEx.appearance = new ApAppearance(1, 0, 0, "#ffffff");
		AEx.annotationKey  = 19;
		AEx.priority		= 9;
		AEx.name			= "AEx";
		AEx.groupNumber	= 4;
		setSeg(AEx);

		ApSeg ASe = new ApSeg();
		ASe.location = new ApLocation(2, 3, 0);
		ASe.appearance = new ApAppearance(1, 0, 0, "#ffffff");
		ASe.annotationKey  = 20;
		ASe.priority		= 9;
		ASe.name			= "ASe";
		ASe.groupNumber		= 4;
		setSeg(ASe);

		ApSeg AIm = new ApSeg();
		AIm.location = new ApLocation(3, 3, 0);
		AIm.appearance = new ApAppearance(1, 0, 0, "#ffffff");
		AIm.annotationKey  = 21;
		AIm.priority		= 9;
		AIm.name			= "AIm";
		AIm.groupNumber		= 4;
		setSeg(AIm);

		seg = new ApSeg();
		seg.location = new ApLocation(0, 4, 0);
		seg.appearance = new ApAppearance(1, 0, 1, "#ffffff");
		seg.annotationKey 	= 22;
		seg.priority		= 9;
		seg.name			= "ArasW";
		seg.groupNumber		= 12;
		setSeg(seg);

		// negative first location values count from the other side
		ApSeg AFlipAngle = new ApSeg();
		// AFlipAngle at -10 and ACompression at -5 share second value 5. AFlipAngle has priority 7
		// and ACompression has 9.
		AFlipAngle.location = new ApLocation(-10, 5, 0);
		AFlipAngle.appearance = new ApAppearance(1, 0, 0, "#ffffff");
		AFlipAngle.annotationKey  = 23;
		AFlipAngle.priority		= 7;
		AFlipAngle.name			= "AFlipAngle";
		AFlipAngle.groupNumber		= 9;
		setSeg(AFlipAngle);

		ApSeg ACompression  = new ApSeg();
		// The space before each dot is ordinary Java whitespace, so these lines set ACompression's
		// fields like the other blocks do.
		ACompression .location = new ApLocation(-5, 5, 0);
		ACompression .appearance = new ApAppearance(1, 0, 0, "#ffffff");
		ACompression .annotationKey  = 24;
		ACompression .priority		= 9;
		ACompression .name			= "ACompression";
		ACompression .groupNumber		= 9;
		setSeg(ACompression);

		ApSeg ArasS = new ApSeg();
		ArasS.location = new ApLocation(0, 6, 0);
		ArasS.appearance = new ApAppearance(1, 0, 0, "#ffffff");
		ArasS.annotationKey 	= 25;
		ArasS.priority		= 9;
		ArasS.name			= "ArasS";
		ArasS.groupNumber	= 11;
		setSeg(ArasS);

		// The three ROI results take first values -4, -3 and -2 with second value 7, keys 26 to
		// 28, and group 21.
		ApSeg ARoiResult1 = new ApSeg();
		ARoiResult1.location = new ApLocation(-4, 7, 0);
		ARoiResult1.appearance = new ApAppearance(1, 0, 0, "#ffffff");
		ARoiResult1.annotationKey = 26;
		ARoiResult1.priority		= 9;
		ARoiResult1.name			= "ARoiResult1";
		ARoiResult1.groupNumber		= 21;
		setSeg(ARoiResult1);

		ApSeg ARoiResult2 = new ApSeg();
		ARoiResult2.location = new ApLocation(-3, 7, 0);
		ARoiResult2.appearance = new ApAppearance(1, 0, 0, "#ffffff");
		ARoiResult2.annotationKey = 27;
		ARoiResult2.priority		= 9;
		ARoiResult2.name			= "ARoiResult2";
		ARoiResult2.groupNumber		= 21;
		setSeg(ARoiResult2);

		ApSeg ARoiResult3 = new ApSeg();
		ARoiResult3.location = new ApLocation(-2, 7, 0);
		ARoiResult3.appearance = new ApAppearance(1, 0, 0, "#ffffff");
		ARoiResult3.annotationKey = 28;
		ARoiResult3.priority		= 9;
		ARoiResult3.name			= "ARoiResult3";
		ARoiResult3.groupNumber		= 21;
		setSeg(ARoiResult3);

		// AWindowWidth and AWindowLevel are the only segments with priority 10, and the only
		// members of group 50. They share second value 7 with the ROI results but start at first
		// value 0.
		ApSeg AWindowWidth = new ApSeg();
		AWindowWidth.location = new ApLocation(0, 7, 0);
		AWindowWidth.appearance = new ApAppearance(1, 0, 0, "#ffffff");
		AWindowWidth.annotationKey  = 29;
		AWindowWidth.priority		= 10;
		AWindowWidth.name			= "AWindowWidth";
		AWindowWidth.groupNumber	= 50;
		setSeg(AWindowWidth);

		ApSeg AWindowLevel = new ApSeg();
		AWindowLevel.location = new ApLocation(0, 7, 1);
		AWindowLevel.appearance = new ApAppearance(1, 0, 0, "#ffffff");
		AWindowLevel.annotationKey  = 30;
		AWindowLevel.priority		= 10;
		AWindowLevel.name			= "AWindowLevel";
		AWindowLevel.groupNumber	= 50;
		setSeg(AWindowLevel);
	}
}
