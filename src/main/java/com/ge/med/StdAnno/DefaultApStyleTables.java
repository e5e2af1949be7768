/*
 * Declares the shared state of the annotation style classes: iV_/iC_ flag pairs with their value
 * fields, a large set of lookup tables created empty for each instance, and a static array of
 * localized location descriptions with its location count. The tables are instance fields, so they
 * exist as soon as construction reaches this class. The static array and count are built once, by
 * the static block at the end, when the class is initialized. DefaultApStyleReset reads the static
 * pair through getTooltip and getNumberOfLocations, and its reset method clears the flags declared
 * here.
 */
package com.ge.med.StdAnno;

/**
 * Being abstract, it is only instantiated as part of a concrete subclass, and its field
 * initializers run during that subclass's construction.
 */
public abstract class DefaultApStyleTables extends DefaultApStyleFields {

/**
 * Each value field here sits beside an iV_ and an iC_ boolean with the same suffix. Both flags
 * start false, the Java default, and DefaultApStyleReset.reset sets them back to false without
 * touching the value field.
 */
boolean iC_imaged_nucleus;
String imaged_nucleus;
boolean iV_ex_no;
boolean iC_ex_no;
String ex_no;
boolean iV_stretchDescription;
boolean iC_stretchDescription;
/**
 * Starts as three spaces rather than null, so a read before any assignment gets a non-null string
 * of length 3. reset does not restore this default once the field has been overwritten.
 */
String stretchDescription = "   ";
boolean iV_trhc_S;
boolean iC_trhc_S;
/**
 * Numeric value fields start at zero (0.0 here, 0 for GEMS_pseq), so the value alone does not show
 * whether it was ever assigned; the flags are held as separate state.
 */
double trhc_S;
boolean iV_GEMS_rl_loc1;
boolean iC_GEMS_rl_loc1;
String GEMS_rl_loc1;
boolean iV_GEMS_pseq;
boolean iC_GEMS_pseq;
int GEMS_pseq;
boolean iV_AManufacturer;
boolean iC_AManufacturer;
String AManufacturer;

///////////////////////
// lookup tables, most of them localized.
///////////////////////
/**
 * Two kinds of table follow. The I18n_ tables and RJlineSeparator are keyed by locale string
 * and hold display text. The rest are keyed by a code written as decimal text and hold a short
 * annotation fragment. All entries are put in the DefaultApStyle constructor and nothing else
 * writes to them, so the content is fixed once an instance exists.
 */
ApStringHash I18n_descriptionLabel = new ApStringHash();
/**
 * Every table is created empty when an instance is constructed, and each instance gets its own
 * copies, so entries added to one instance do not appear in another.
 * Code keys are stored as text, so "1" and "01" are different keys. Only MonthTable stores
 * more than one spelling of the same number; every other code table needs the bare decimal
 * form, such as "7".
 */
ApStringHash FracEcho = new ApStringHash();
/**
 * Each table field receives its own new object. Field initializers of this class run before the
 * body of any subclass constructor, so every table is non-null by the time a subclass constructor
 * adds entries. AllSerieType and SerieType are two separate fields.
 */
ApStringHash AllSerieType = new ApStringHash();
ApStringHash I18n_tuningLabel = new ApStringHash();
ApStringHash I18n_tablePos = new ApStringHash();
ApStringHash I18n_planeLabel = new ApStringHash();
ApStringHash I18n_series0Label = new ApStringHash();
ApStringHash I18n_dataTypeLabel = new ApStringHash();
ApStringHash I18n_scanRangeLabel = new ApStringHash();
/**
 * All tables have package-private access, so classes in com.ge.med.StdAnno, DefaultApStyleReset
 * among them, refer to them directly by name.
 */
ApStringHash CType = new ApStringHash();
ApStringHash I18n_formatAbrv = new ApStringHash();
ApStringHash Flax = new ApStringHash();
ApStringHash I18n_examinationsLabel = new ApStringHash();
ApStringHash I18n_feetFirst = new ApStringHash();
ApStringHash I18n_thickSpaceAbrv = new ApStringHash();
ApStringHash I18n_seriesNumberAbrv = new ApStringHash();
ApStringHash ROTAnnotTable = new ApStringHash();
ApStringHash I18n_archiveLabel = new ApStringHash();
ApStringHash I18n_oprtarrLabel = new ApStringHash();
ApStringHash I18n_creationDateLabel = new ApStringHash();
ApStringHash I18n_operatorLabel = new ApStringHash();
/**
 * MonthTable and TableMonth are distinct fields. The localized month text is spread over twelve
 * separate tables, I18n_month1 through I18n_month12, so a lookup selects the table by month number
 * and then uses the locale key.
 */
ApStringHash MonthTable = new ApStringHash();
ApStringHash I18n_cinentLabel = new ApStringHash();
ApStringHash I18n_azimuthLabel = new ApStringHash();
ApStringHash RcvrType = new ApStringHash();
ApStringHash I18n_examNumAbrv = new ApStringHash();
ApStringHash I18n_positionLabel = new ApStringHash();
ApStringHash I18n_imgsAbrv = new ApStringHash();
ApStringHash I18n_series1Label = new ApStringHash();
ApStringHash I18n_prescanOptsAbrv = new ApStringHash();
ApStringHash I18n_decLeft = new ApStringHash();
ApStringHash I18n_matrixLabel = new ApStringHash();
ApStringHash Contig = new ApStringHash();
ApStringHash ProjAlg = new ApStringHash();
ApStringHash I18n_reqnumLabel = new ApStringHash();
ApStringHash I18n_dBdtLimitLabel = new ApStringHash();
ApStringHash I18n_seriesNumberLabel = new ApStringHash();
ApStringHash I18n_patId = new ApStringHash();
ApStringHash I18n_headFirst = new ApStringHash();
ApStringHash I18n_sexLabel = new ApStringHash();
ApStringHash I18n_contrastLabel = new ApStringHash();
ApStringHash I18n_thickAbrv = new ApStringHash();
ApStringHash I18n_cardiacAcqLabel = new ApStringHash();
ApStringHash I18n_examDescrLabel = new ApStringHash();
ApStringHash ImgMode = new ApStringHash();
/**
 * RJlineSeparator and lineSeparator are separate fields; only RJlineSeparator belongs to the
 * locale-keyed group.
 */
ApStringHash RJlineSeparator = new ApStringHash();
ApStringHash I18n_side = new ApStringHash();
ApStringHash I18n_patName = new ApStringHash();
/**
 * The only table of type ApIntHash; all the others are ApStringHash.
 * This is the only table holding Integer values rather than strings. It shares its eight
 * orientation keys ("0", "0F", "90", "90F", "180", "180F", "270", "270F") with ROTAnnotTable
 * and FLAnnotTable, and some of them with FlipPossibilities and RotatePossibilities.
 */
ApIntHash curOrientToIntTable = new ApIntHash();
ApStringHash Sex = new ApStringHash();
ApStringHash I18n_manufacturerAbrv = new ApStringHash();
ApStringHash I18n_entryLabel = new ApStringHash();
ApStringHash I18n_decRight = new ApStringHash();
ApStringHash I18n_imagingOptionsLabel = new ApStringHash();
ApStringHash I18n_midScanLabel = new ApStringHash();
ApStringHash I18n_right = new ApStringHash();
ApStringHash Metabolite = new ApStringHash();
ApStringHash I18n_image0Label = new ApStringHash();
ApStringHash I18n_referredByLabel = new ApStringHash();
ApStringHash I18n_bsptiLabel = new ApStringHash();
ApStringHash FreqDirTable = new ApStringHash();
ApStringHash I18n_month9 = new ApStringHash();
ApStringHash I18n_degreeLabel = new ApStringHash();
ApStringHash I18n_patIdAbrv = new ApStringHash();
ApStringHash I18n_supine = new ApStringHash();
ApStringHash I18n_month8 = new ApStringHash();
ApStringHash I18n_month7 = new ApStringHash();
ApStringHash PSeq = new ApStringHash();
ApStringHash I18n_month6 = new ApStringHash();
ApStringHash I18n_radiologistByLabel = new ApStringHash();
ApStringHash I18n_month5 = new ApStringHash();
ApStringHash I18n_month4 = new ApStringHash();
ApStringHash I18n_month3 = new ApStringHash();
ApStringHash I18n_month2 = new ApStringHash();
ApStringHash I18n_flipLabel = new ApStringHash();
ApStringHash I18n_month1 = new ApStringHash();
ApStringHash I18n_reqnumAbrv = new ApStringHash();
ApStringHash I18n_resAbrv = new ApStringHash();
ApStringHash I18n_modalityAbrv = new ApStringHash();
ApStringHash PrepPulse = new ApStringHash();
ApStringHash I18n_yesValue = new ApStringHash();
ApStringHash I18n_usecLabel = new ApStringHash();
ApStringHash I18n_seriesLabel = new ApStringHash();
ApStringHash lineSeparator = new ApStringHash();
ApStringHash I18n_ageLabel = new ApStringHash();
ApStringHash I18n_weightLabel = new ApStringHash();
ApStringHash Patian = new ApStringHash();
ApStringHash I18n_image1Label = new ApStringHash();
ApStringHash I18n_patNameAbrv = new ApStringHash();
ApStringHash I18n_ppsAbrv = new ApStringHash();
ApStringHash I18n_tagfaLabel = new ApStringHash();
ApStringHash TableMonth = new ApStringHash();
ApStringHash I18n_examLabel = new ApStringHash();
ApStringHash I18n_examination0Label = new ApStringHash();
ApStringHash I18n_tagorLabel = new ApStringHash();
ApStringHash I18n_fieldOfViewAbrv = new ApStringHash();
ApStringHash I18n_landmarkLabel = new ApStringHash();
ApStringHash I18n_gantryAbrv = new ApStringHash();
ApStringHash I18n_imgAbrv = new ApStringHash();
ApStringHash I18n_front = new ApStringHash();
ApStringHash I18n_nameLabel = new ApStringHash();
ApStringHash I18n_seriesDescriptionLabel = new ApStringHash();
ApStringHash I18n_matrixAbrv = new ApStringHash();
ApStringHash MachineType = new ApStringHash();
ApStringHash SerieType = new ApStringHash();
ApStringHash I18n_rtpointLabel = new ApStringHash();
ApStringHash I18n_archiveAbrv = new ApStringHash();
ApStringHash FlipPossibilities = new ApStringHash();
ApStringHash I18n_dateLabel = new ApStringHash();
ApStringHash RotatePossibilities = new ApStringHash();
ApStringHash Position = new ApStringHash();
ApStringHash I18n_numberAbrv = new ApStringHash();
ApStringHash I18n_examination1Label = new ApStringHash();
ApStringHash I18n_tagLabel = new ApStringHash();
ApStringHash I18n_locationAbrv = new ApStringHash();
ApStringHash I18n_imgMatrxAbrv = new ApStringHash();
ApStringHash I18n_imgCenterAbrv = new ApStringHash();
ApStringHash I18n_seriesAbrv = new ApStringHash();
ApStringHash I18n_triggerDelayAbrv = new ApStringHash();
ApStringHash I18n_numExitationsAbrv = new ApStringHash();
ApStringHash I18n_scoutRangeLabel = new ApStringHash();
ApStringHash VasCollapse = new ApStringHash();
ApStringHash I18n_coilLabel = new ApStringHash();
ApStringHash I18n_prone = new ApStringHash();
ApStringHash I18n_echoLabel = new ApStringHash();
ApStringHash I18n_left = new ApStringHash();
ApStringHash FLAnnotTable = new ApStringHash();
ApStringHash I18n_algAbrv = new ApStringHash();
ApStringHash I18n_historyLabel = new ApStringHash();
ApStringHash Ps_Flag = new ApStringHash();
ApStringHash VasMode = new ApStringHash();
ApStringHash I18n_cineimLabel = new ApStringHash();
ApStringHash I18n_psdAbrv = new ApStringHash();
ApStringHash I18n_imagesLabel = new ApStringHash();
ApStringHash I18n_month12 = new ApStringHash();
ApStringHash I18n_vertical = new ApStringHash();
ApStringHash I18n_month11 = new ApStringHash();
ApStringHash I18n_month10 = new ApStringHash();
ApStringHash I18n_center = new ApStringHash();

/*
    * Localized descriptions of the annotation locations, indexed by language, then by location.
*/

static int nbLocations = 0;
/**
 * The array and its rows are static and mutable, so a write to any slot through one instance or
 * subclass is seen by all others. It is null only until the static block below runs.
 */
static String[][] descriptions = null;
static {
	// Language: 0 is English, 1 is Spanish, 2 is French, 3 is Italian,
	//           4 is German, 5 is Brazilian Portuguese.

	nbLocations = 31;
	// Row length comes from nbLocations, so nbLocations has to be assigned first. With the order
	// swapped, every row would have length 0, and the first store would throw during class
	// initialization, leaving the class unusable. Eleven language rows are created, but only rows
	// 0 to 5 are filled, so rows 6 to 10 hold nulls throughout.
	descriptions = new String[11][nbLocations];
	// Within a location the rows are written in the order 0, 2, 1, 4, 3, 5. Each statement writes
	// a different slot, so this order has no effect on the result.
	descriptions[0][0]="RAS east";
	descriptions[2][0]="est RAS";
	descriptions[1][0]="RAS Este";
	descriptions[4][0]="RAS Osten";
	descriptions[3][0]="RAS est";
	descriptions[5][0]="leste RAS";
	// Location 1 is set for English only. Rows 1 to 5 keep null there, so getTooltip(0, 1) returns
	// "Accession_Number" while getTooltip(2, 1) returns null.
	descriptions[0][1]="Accession_Number";
	descriptions[0][2]="patient name";
	descriptions[2][2]="nom du patient";
	descriptions[1][2]="nombre del paciente";
	descriptions[4][2]="Patientenname";
	descriptions[3][2]="Nome paziente";
	descriptions[5][2]="nome do paciente";
	descriptions[0][3]="patient sex";
	descriptions[2][3]="sexe du patient";
	descriptions[1][3]="sexo del paciente";
	descriptions[4][3]="Geschl. des Patienten";
	descriptions[3][3]="Sesso paziente";
	descriptions[5][3]="sexo do paciente";
	descriptions[0][4]="patient age";
	descriptions[2][4]="\ufffdge du patient";
	descriptions[1][4]="edad del paciente";
	descriptions[4][4]="Alter des Patienten";
	descriptions[3][4]="Et\ufffd paziente";
	descriptions[5][4]="idade do paciente";
	descriptions[0][5]="patient ID";
	descriptions[2][5]="ID du patient";
	descriptions[1][5]="ID del paciente";
	descriptions[4][5]="Patienten-ID";
	descriptions[3][5]="ID paziente";
	descriptions[5][5]="ID do paciente";
	descriptions[0][6]="zoom factor";
	descriptions[2][6]="facteur de zoom";
	descriptions[1][6]="factor de zoom";
	descriptions[4][6]="Zoomfaktor";
	descriptions[3][6]="Fattore di zoom";
	descriptions[5][6]="fator de zoom";
	descriptions[0][7]="current flip";
	descriptions[2][7]="orientation courante";
	descriptions[1][7]="girado actual";
	descriptions[4][7]="Aktuelle Kippung";
	descriptions[3][7]="Ribaltamento attuale";
	descriptions[5][7]="orienta\ufffd\ufffdo atual";
	descriptions[0][8]="current rotation";
	descriptions[2][8]="rotation courante";
	descriptions[1][8]="rotaci\ufffdn actual";
	descriptions[4][8]="Aktuelle Drehung";
	descriptions[3][8]="Rotazione attuale";
	descriptions[5][8]="rota\ufffd\ufffdo atual";
	descriptions[0][9]="viewing filter type";
	// Rows 1 to 5 get the empty string here rather than staying null, so getTooltip(1, 9) returns
	// "" while an unassigned slot returns null; a caller that tests only for null treats this as a
	// present tooltip.
	descriptions[2][9]="";
	descriptions[1][9]="";
	descriptions[4][9]="";
	descriptions[3][9]="";
	descriptions[5][9]="";
	descriptions[0][10]="report cursor R/L";
	descriptions[2][10]="curseur de relev\ufffd D/G";
	descriptions[1][10]="cursor R/L";
	descriptions[4][10]="Reportkursor R/L";
	descriptions[3][10]="Cursore di report R/L";
	descriptions[5][10]="cursor indicador D/E";
	descriptions[0][11]="report cursor A/P";
	descriptions[2][11]="curseur de relev\ufffd A/P";
	descriptions[1][11]="cursor A/P";
	descriptions[4][11]="Reportkursor A/P";
	descriptions[3][11]="Cursore di report A/P";
	descriptions[5][11]="cursor indicador A/P";
	descriptions[0][12]="report cursor S/I";
	descriptions[2][12]="curseur de relev\ufffd S/I";
	descriptions[1][12]="cursor S/I";
	descriptions[4][12]="Reportkursor S/I";
	descriptions[3][12]="Cursore di report S/I";
	descriptions[5][12]="cursor indicador S/I";
	descriptions[0][13]="report cursor value";
	descriptions[2][13]="valeur de curseur de relev\ufffd";
	descriptions[1][13]="cursor value";
	descriptions[4][13]="Reportkursorwert";
	descriptions[3][13]="Valore cursore di report";
	descriptions[5][13]="valor do cursor indicador";
	// No statement writes location 14, so it stays null in every row, and getTooltip(k, 14)
	// returns null for any valid k.
	descriptions[0][15]="RAS north";
	descriptions[2][15]="nord RAS";
	descriptions[1][15]="RAS Norte";
	descriptions[4][15]="RAS Norden";
	descriptions[3][15]="RAS nord";
	descriptions[5][15]="norte RAS";
	descriptions[0][16]="manufacturer";
	descriptions[2][16]="constructeur";
	descriptions[1][16]="fabricante";
	descriptions[4][16]="Hersteller";
	descriptions[3][16]="Fabbricante";
	descriptions[5][16]="fabricante";
	descriptions[0][17]="model name";
	descriptions[2][17]="nom de mod\ufffdle";
	descriptions[1][17]="modelo ";
	descriptions[4][17]="Modellbezeichnung";
	descriptions[3][17]="Nome modello";
	descriptions[5][17]="nome do modelo";
	descriptions[0][18]="station name";
	descriptions[2][18]="nom de syst\ufffdme";
	descriptions[1][18]="n\ufffdmero de estaci\ufffdn";
	descriptions[4][18]="Name der Station";
	descriptions[3][18]="Nome stazione di lavoro";
	descriptions[5][18]="nome do sistema";
	descriptions[0][19]="exam number";
	descriptions[2][19]="num\ufffdro d'examen";
	descriptions[1][19]="n\ufffdmero de examen";
	descriptions[4][19]="Examnummer";
	descriptions[3][19]="Numero esame";
	descriptions[5][19]="n\ufffdmero do exame";
	descriptions[0][20]="series number";
	descriptions[2][20]="num\ufffdro de s\ufffdrie";
	descriptions[1][20]="n\ufffdmero de serie";
	descriptions[4][20]="Seriennummer";
	descriptions[3][20]="Numero serie";
	descriptions[5][20]="n\ufffdmero da s\ufffdrie";
	descriptions[0][21]="image number";
	descriptions[2][21]="num\ufffdro d'image";
	descriptions[1][21]="n\ufffdmero de imagen";
	descriptions[4][21]="Bildnummer";
	descriptions[3][21]="Numero immagine";
	descriptions[5][21]="n\ufffdmero da imagem";
	descriptions[0][22]="RAS west";
	descriptions[2][22]="ouest RAS";
	descriptions[1][22]="RAS Oeste";
	descriptions[4][22]="RAS Westen";
	descriptions[3][22]="RAS ovest";
	descriptions[5][22]="oeste RAS";
	descriptions[0][23]="flip angle";
	descriptions[2][23]="angle de bascule";
	descriptions[1][23]="Angulo de flip";
	descriptions[4][23]="Flip Winkel";
	descriptions[3][23]="Angolo di rotazione";
	descriptions[5][23]="\ufffdngulo de desvio";
	// Location 24 holds the same English text in every language row.
	descriptions[0][24]="Compression";
	descriptions[2][24]="Compression";
	descriptions[1][24]="Compression";
	descriptions[4][24]="Compression";
	descriptions[3][24]="Compression";
	descriptions[5][24]="Compression";
	descriptions[0][25]="RAS south";
	descriptions[2][25]="sud RAS";
	descriptions[1][25]="RAS Sur";
	descriptions[4][25]="RAS S\ufffdden";
	descriptions[3][25]="RAS sud";
	descriptions[5][25]="sul RAS";
	// Locations 26, 27 and 28 receive identical text in each language, so the tooltip alone cannot
	// tell them apart.
	descriptions[0][26]="ROI result";
	descriptions[2][26]="r\ufffdsultat sur ROI";
	descriptions[1][26]="resultado ROI";
	descriptions[4][26]="ROI-Ergebnis";
	descriptions[3][26]="Risultato ROI";
	descriptions[5][26]="resultado da ROI";
	descriptions[0][27]="ROI result";
	descriptions[2][27]="r\ufffdsultat sur ROI";
	descriptions[1][27]="resultado ROI";
	descriptions[4][27]="ROI-Ergebnis";
	descriptions[3][27]="Risultato ROI";
	descriptions[5][27]="resultado da ROI";
	descriptions[0][28]="ROI result";
	descriptions[2][28]="r\ufffdsultat sur ROI";
	descriptions[1][28]="resultado ROI";
	descriptions[4][28]="ROI-Ergebnis";
	descriptions[3][28]="Risultato ROI";
	descriptions[5][28]="resultado da ROI";
	descriptions[0][29]="window width";
	descriptions[2][29]="largeur de fen\ufffdtre (contraste)";
	descriptions[1][29]="ancho de ventana";
	descriptions[4][29]="Fensterbreite";
	descriptions[3][29]="Larghezza finestra";
	descriptions[5][29]="largura da janela (contraste)";
	// Location 30 is the highest index the 31-slot rows can hold. Adding a location 31 needs
	// nbLocations raised first; otherwise the store fails while the class initializes.
	descriptions[0][30]="window level";
	descriptions[2][30]="luminosit\ufffd";
	descriptions[1][30]="nivel";
	descriptions[4][30]="Fensterebene";
	descriptions[3][30]="Livello finestra";
	descriptions[5][30]="brilho";
}

} // end DefaultApStyleTables class
