/*
 * Fills the lookup tables, annotation group tree, value assigners and element list carried by this
 * annotation style object, all inside one constructor. Most inherited tables receive String values
 * keyed either by a locale code such as "en_US" or by a numeric code written as a string such as
 * "4"; one table receives Integer values instead. A 66-slot group name array is then filled, and
 * 24 ApGroup objects are built under three top groups, with children linked to parents by name.
 * Eighteen assigner objects are registered by name, a 56-entry array of comma-separated number
 * pairs is set, and initLayout runs last, after everything above is in place.
 */
package com.ge.med.StdAnno;

/**
 * The DefaultApStyle is an annotation plug in which provides some basic
 * annotations for creating the default annotation look.
 */
public class DefaultApStyle extends DefaultApStyleAssigners{
    

    /**
     * Takes no arguments and fills the inherited structures in a fixed sequence: the keyed value
     * tables, then groupName and groupOn, then the ApGroup tree, then the assigners map, then
     * dicomElements, and finally initLayout. Each ApGroup constructor receives this object, so it
     * runs while the tables above are already filled. Moving a block ahead of the tables, or after
     * the initLayout call, changes what the later steps can see.
     */
    public DefaultApStyle() {
        // The table initializers of DefaultApStyleTables run within this call, after the ApStyle
        // constructor. Each table therefore exists, still empty, before the first putValue below,
        // and anything the ApStyle constructor reaches would see these fields as null.
        super();

        // Each locale-keyed label table here receives the same twelve keys: de, en_US, es_MX, fr,
        // it, pt_BR, sv_SE, pt_PT, da_DK, fi_FI, nb_NO and nl_NL. German, French and Italian use
        // bare language codes in these tables, unlike the I18n_month tables further down, which
        // use de_DE, fr_FR and it_IT. Code that forms a key for an exact lookup must use the form
        // that matches the table. Adding a language means adding a putValue line to every such
        // table; otherwise that label has no entry for the new key.
        I18n_descriptionLabel.putValue("de",new String("Beschreibung"));
        I18n_descriptionLabel.putValue("en_US",new String("Description"));
        // Every value is wrapped in new String(...), which creates a separate String object for
        // each entry rather than reusing the interned literal. As a result, comparing a looked-up
        // value with == against a literal such as "Description" yields false, while equals gives
        // the expected match. Code that tests these values must therefore use equals.
        I18n_descriptionLabel.putValue("es_MX",new String("Descripci\ufffdn"));
        I18n_descriptionLabel.putValue("fr",new String("Description"));
        I18n_descriptionLabel.putValue("it",new String("Descrizione"));
        I18n_descriptionLabel.putValue("pt_BR",new String("Descri\ufffd\ufffdo"));
        I18n_descriptionLabel.putValue("sv_SE",new String("Beskrivning"));
        I18n_descriptionLabel.putValue("pt_PT",new String("Descri\ufffd\ufffdo"));
        I18n_descriptionLabel.putValue("da_DK",new String("Beskrivelse"));
        I18n_descriptionLabel.putValue("fi_FI",new String("Kuvaus"));
        I18n_descriptionLabel.putValue("nb_NO",new String("Beskrivelse"));
        I18n_descriptionLabel.putValue("nl_NL",new String("Omschrijving"));

        // Numeric code tables take decimal digit strings as keys rather than int values, so a
        // caller holding an int must convert it first. With exact string keys, "01" and "1" are
        // different keys, and only "1" is present here. FracEcho covers codes 1 to 4, each value
        // beginning with '/'. A code such as 5, or 0, has no entry in this table.
        FracEcho.putValue("1",new String("/Fr"));
        FracEcho.putValue("2",new String("/Ef"));
        FracEcho.putValue("3",new String("/FE"));
        FracEcho.putValue("4",new String("/?"));

        // AllSerieType matches SerieType, filled near the end of this constructor, key for key and
        // value for value, plus one extra key "0" that maps to the same text as "1". Both tables
        // jump from 9 to 21, 22 and 40, so codes 10 to 20 and 23 to 39 have no entry in either. A
        // change to one of these values has to be repeated in the other table, or the two will
        // disagree.
        AllSerieType.putValue("0",new String("PROSP"));
        AllSerieType.putValue("1",new String("PROSP"));
        AllSerieType.putValue("2",new String("RETRO"));
        AllSerieType.putValue("3",new String("SCOUT"));
        AllSerieType.putValue("4",new String("RFMT"));
        AllSerieType.putValue("5",new String("SSAVE"));
        AllSerieType.putValue("6",new String("XENON"));
        AllSerieType.putValue("7",new String("3D"));
        AllSerieType.putValue("8",new String("SERV"));
        AllSerieType.putValue("9",new String("PJN"));
        AllSerieType.putValue("21",new String("COMB"));
        AllSerieType.putValue("22",new String("PROC"));
        AllSerieType.putValue("40",new String("CTINT"));

        // Some locales hold the English word unchanged (it and da_DK in this table) rather than
        // leaving the key out. For an exact lookup, a missing key and a key holding English text
        // are different outcomes. An untranslated locale therefore still needs its own putValue
        // line.
        I18n_tuningLabel.putValue("de",new String("Abgleich"));
        I18n_tuningLabel.putValue("en_US",new String("Tuning"));
        I18n_tuningLabel.putValue("es_MX",new String("Sintonizar"));
        I18n_tuningLabel.putValue("fr",new String("R\ufffdglage"));
        I18n_tuningLabel.putValue("it",new String("Tuning"));
        I18n_tuningLabel.putValue("pt_BR",new String("Sintonia"));
        I18n_tuningLabel.putValue("sv_SE",new String("Fininst\ufffdllning"));
        I18n_tuningLabel.putValue("pt_PT",new String("Sintoniza\ufffd\ufffdo"));
        I18n_tuningLabel.putValue("da_DK",new String("Tuning"));
        I18n_tuningLabel.putValue("fi_FI",new String("S\ufffd\ufffdt\ufffd"));
        I18n_tuningLabel.putValue("nb_NO",new String("Just."));
        I18n_tuningLabel.putValue("nl_NL",new String("Afstemmen"));

        // Values are not padded to a common width. Here fr has 20 characters ("Position de la
        // table") against 12 for da_DK ("Bordposition"). Any text assembled from this label will
        // therefore change width with the selected locale.
        I18n_tablePos.putValue("de",new String("Tischposition"));
        I18n_tablePos.putValue("en_US",new String("Table Position"));
        I18n_tablePos.putValue("es_MX",new String("Posici\ufffdn de la mesa"));
        I18n_tablePos.putValue("fr",new String("Position de la table"));
        I18n_tablePos.putValue("it",new String("Posizione tavolo"));
        I18n_tablePos.putValue("pt_BR",new String("Posi\ufffd\ufffdo da mesa"));
        I18n_tablePos.putValue("sv_SE",new String("Bordets position"));
        I18n_tablePos.putValue("pt_PT",new String("Posi\ufffd\ufffdo da mesa"));
        I18n_tablePos.putValue("da_DK",new String("Bordposition"));
        I18n_tablePos.putValue("fi_FI",new String("P\ufffdyd\ufffdn asent."));
        I18n_tablePos.putValue("nb_NO",new String("Bordposisjon"));
        I18n_tablePos.putValue("nl_NL",new String("Tafelpositie"));

        I18n_planeLabel.putValue("de",new String("Ebene"));
        I18n_planeLabel.putValue("en_US",new String("Plane"));
        I18n_planeLabel.putValue("es_MX",new String("Plano"));
        I18n_planeLabel.putValue("fr",new String("Plan"));
        I18n_planeLabel.putValue("it",new String("Piano"));
        I18n_planeLabel.putValue("pt_BR",new String("Plano"));
        I18n_planeLabel.putValue("sv_SE",new String("Plan"));
        I18n_planeLabel.putValue("pt_PT",new String("Plano"));
        I18n_planeLabel.putValue("da_DK",new String("Plan"));
        I18n_planeLabel.putValue("fi_FI",new String("Taso"));
        I18n_planeLabel.putValue("nb_NO",new String("Plan"));
        I18n_planeLabel.putValue("nl_NL",new String("Vlak"));

        // I18n_series0Label, I18n_series1Label and I18n_seriesLabel hold the zero, one and plural
        // wordings as three separate tables. None of them contains a count, so the choice between
        // them is made outside these tables. fi_FI writes the single case with a digit ("1
        // sarja"), where most other locales spell the word out.
        I18n_series0Label.putValue("de",new String("Keine Serie"));
        I18n_series0Label.putValue("en_US",new String("no series"));
        I18n_series0Label.putValue("es_MX",new String("sin serie"));
        I18n_series0Label.putValue("fr",new String("aucune s\ufffdrie"));
        I18n_series0Label.putValue("it",new String("nessuna serie"));
        I18n_series0Label.putValue("pt_BR",new String("nenh s\ufffdrie"));
        I18n_series0Label.putValue("sv_SE",new String("ingen serie"));
        I18n_series0Label.putValue("pt_PT",new String("sem s\ufffdrie"));
        I18n_series0Label.putValue("da_DK",new String("ing. ser."));
        I18n_series0Label.putValue("fi_FI",new String("ei sarjaa"));
        I18n_series0Label.putValue("nb_NO",new String("ing. serie"));
        I18n_series0Label.putValue("nl_NL",new String("geen serie"));

        I18n_dataTypeLabel.putValue("de",new String("Datentyp"));
        I18n_dataTypeLabel.putValue("en_US",new String("Data type"));
        I18n_dataTypeLabel.putValue("es_MX",new String("Tipo de datos"));
        I18n_dataTypeLabel.putValue("fr",new String("Type donn\ufffdes"));
        I18n_dataTypeLabel.putValue("it",new String("Tipo dati"));
        I18n_dataTypeLabel.putValue("pt_BR",new String("Tipo dos dados"));
        I18n_dataTypeLabel.putValue("sv_SE",new String("Datatyp"));
        I18n_dataTypeLabel.putValue("pt_PT",new String("Tipo de dados"));
        I18n_dataTypeLabel.putValue("da_DK",new String("Dattype"));
        I18n_dataTypeLabel.putValue("fi_FI",new String("Datatyyp."));
        I18n_dataTypeLabel.putValue("nb_NO",new String("Datatype"));
        I18n_dataTypeLabel.putValue("nl_NL",new String("Datumtype"));

        // I18n_scanRangeLabel and I18n_scoutRangeLabel, filled much later, are separate tables
        // with parallel wording in every locale. Editing one leaves the other unchanged, so a
        // terminology change usually means touching both.
        I18n_scanRangeLabel.putValue("de",new String("Scan-Bereich"));
        I18n_scanRangeLabel.putValue("en_US",new String("Scan range"));
        I18n_scanRangeLabel.putValue("es_MX",new String("Rango explo."));
        I18n_scanRangeLabel.putValue("fr",new String("Lim acq"));
        I18n_scanRangeLabel.putValue("it",new String("Gamma di Scans"));
        I18n_scanRangeLabel.putValue("pt_BR",new String("Varia\ufffd\ufffdo corte"));
        I18n_scanRangeLabel.putValue("sv_SE",new String("Skanningsomf\ufffdng"));
        I18n_scanRangeLabel.putValue("pt_PT",new String("Varia\ufffd\ufffdo do scan"));
        I18n_scanRangeLabel.putValue("da_DK",new String("Scanomr\ufffd."));
        I18n_scanRangeLabel.putValue("fi_FI",new String("Kuvausalue"));
        I18n_scanRangeLabel.putValue("nb_NO",new String("Skanneomr"));
        I18n_scanRangeLabel.putValue("nl_NL",new String("Scanbereik"));

        // Only codes 1 to 3 are present. Unlike AllSerieType, this table has no "0" key, so a zero
        // code gets no value from it.
        CType.putValue("1",new String("Head"));
        CType.putValue("2",new String("Body"));
        CType.putValue("3",new String("Surface"));

        // Every value in this table is four characters or fewer, for example "Fmt", "F.to" and
        // "Muo". A new translation of a similar length keeps the abbreviation close in width to
        // the others.
        I18n_formatAbrv.putValue("de",new String("Fmt"));
        I18n_formatAbrv.putValue("en_US",new String("Fmt"));
        I18n_formatAbrv.putValue("es_MX",new String("Fmto"));
        I18n_formatAbrv.putValue("fr",new String("Frmt"));
        I18n_formatAbrv.putValue("it",new String("F.to"));
        I18n_formatAbrv.putValue("pt_BR",new String("Form"));
        I18n_formatAbrv.putValue("sv_SE",new String("Fmt"));
        I18n_formatAbrv.putValue("pt_PT",new String("Fmt"));
        I18n_formatAbrv.putValue("da_DK",new String("Fmt"));
        I18n_formatAbrv.putValue("fi_FI",new String("Muo"));
        I18n_formatAbrv.putValue("nb_NO",new String("Fmt"));
        I18n_formatAbrv.putValue("nl_NL",new String("Fmt"));

        // Keys here are powers of two (1, 2, 4, 8, 16 and 32), except 7, which is the sum 1 + 2 +
        // 4 of the first three keys. Other sums, such as 3 (1 + 2) or 6 (2 + 4), have no entry. A
        // combined code therefore resolves only when it equals one of the listed keys exactly.
        Flax.putValue("1",new String("S/I"));
        Flax.putValue("2",new String("A/P"));
        Flax.putValue("4",new String("R/L"));
        Flax.putValue("7",new String("ALL"));
        Flax.putValue("8",new String("SLC"));
        Flax.putValue("16",new String("DTI"));
        Flax.putValue("32",new String("DW"));

        // Like the series tables, examinations come in three tables: I18n_examination0Label,
        // I18n_examination1Label and this plural table. All three use the same twelve keys, so any
        // locale with one wording also has the other two.
        I18n_examinationsLabel.putValue("de",new String("Untersuchungen"));
        I18n_examinationsLabel.putValue("en_US",new String("examinations"));
        I18n_examinationsLabel.putValue("es_MX",new String("ex\ufffdmenes"));
        I18n_examinationsLabel.putValue("fr",new String("examens"));
        I18n_examinationsLabel.putValue("it",new String("esami"));
        I18n_examinationsLabel.putValue("pt_BR",new String("Exames"));
        I18n_examinationsLabel.putValue("sv_SE",new String("unders\ufffdkningar"));
        I18n_examinationsLabel.putValue("pt_PT",new String("Exames"));
        I18n_examinationsLabel.putValue("da_DK",new String("unders\ufffdgel."));
        I18n_examinationsLabel.putValue("fi_FI",new String("tutkimusta"));
        I18n_examinationsLabel.putValue("nb_NO",new String("unders\ufffdkelser"));
        I18n_examinationsLabel.putValue("nl_NL",new String("onderzoeken"));

        // I18n_feetFirst and I18n_headFirst, filled further down, are a pair with identical key
        // sets. Whichever of the two is chosen, every locale present in one is present in the
        // other.
        I18n_feetFirst.putValue("de",new String("Fuesse zuerst"));
        I18n_feetFirst.putValue("en_US",new String("Feet First"));
        I18n_feetFirst.putValue("es_MX",new String("Pies primero"));
        I18n_feetFirst.putValue("fr",new String("Pied Prem"));
        I18n_feetFirst.putValue("it",new String("Piedi per prima"));
        I18n_feetFirst.putValue("pt_BR",new String("P\ufffds primeiro"));
        I18n_feetFirst.putValue("sv_SE",new String("F\ufffdtterna f\ufffdrst"));
        I18n_feetFirst.putValue("pt_PT",new String("Primeiro p\ufffds"));
        I18n_feetFirst.putValue("da_DK",new String("Fod f\ufffdrst"));
        I18n_feetFirst.putValue("fi_FI",new String("Jalat ensn"));
        I18n_feetFirst.putValue("nb_NO",new String("F\ufffdtter f\ufffdrst"));
        I18n_feetFirst.putValue("nl_NL",new String("Voeten eerst"));

        // Each of the twelve values has exactly one '/' separating two short terms. I18n_thickAbrv
        // holds the single-term counterpart. The two tables are edited as a pair when the wording
        // changes.
        I18n_thickSpaceAbrv.putValue("de",new String("Dick/Abs"));
        I18n_thickSpaceAbrv.putValue("en_US",new String("Thck/Sp"));
        I18n_thickSpaceAbrv.putValue("es_MX",new String("Grs./esp"));
        I18n_thickSpaceAbrv.putValue("fr",new String("\ufffdpai/Esp"));
        I18n_thickSpaceAbrv.putValue("it",new String("Spes/Sp"));
        I18n_thickSpaceAbrv.putValue("pt_BR",new String("Gros/Esp"));
        I18n_thickSpaceAbrv.putValue("sv_SE",new String("Tjock/mellanr"));
        I18n_thickSpaceAbrv.putValue("pt_PT",new String("Thck/Sp"));
        I18n_thickSpaceAbrv.putValue("da_DK",new String("Thck/Sp"));
        I18n_thickSpaceAbrv.putValue("fi_FI",new String("Pks/sp"));
        I18n_thickSpaceAbrv.putValue("nb_NO",new String("Tyk/avs"));
        I18n_thickSpaceAbrv.putValue("nl_NL",new String("Thck/Sp"));

        // This abbreviated table and I18n_seriesNumberLabel, filled later, are separate tables.
        // For some locales they hold the same text: de has "Serien-Nr." in both, and da_DK and
        // nb_NO have "Serienr." here against "Serienummer" there.
        I18n_seriesNumberAbrv.putValue("de",new String("Serien-Nr."));
        I18n_seriesNumberAbrv.putValue("en_US",new String("Series no"));
        I18n_seriesNumberAbrv.putValue("es_MX",new String("Serie n\ufffd"));
        I18n_seriesNumberAbrv.putValue("fr",new String("N\ufffd s\ufffdrie"));
        I18n_seriesNumberAbrv.putValue("it",new String("N. serie"));
        I18n_seriesNumberAbrv.putValue("pt_BR",new String("S\ufffdrie n\ufffd"));
        I18n_seriesNumberAbrv.putValue("sv_SE",new String("Serienr"));
        I18n_seriesNumberAbrv.putValue("pt_PT",new String("N\ufffd da s\ufffdrie"));
        I18n_seriesNumberAbrv.putValue("da_DK",new String("Serienr."));
        I18n_seriesNumberAbrv.putValue("fi_FI",new String("Sarjanro"));
        I18n_seriesNumberAbrv.putValue("nb_NO",new String("Serienr."));
        I18n_seriesNumberAbrv.putValue("nl_NL",new String("Serienr"));

        // Keys are the eight orientation strings: 0, 90, 180 and 270, each with and without a
        // trailing F. Every value is exactly three characters, with " 90" padded by a leading
        // space, so annotations built from it keep a fixed width. The keys that map to three
        // spaces here (0, 0F and 180F) are exactly the keys missing from RotatePossibilities. The
        // other keys carry the same number there without padding; for example, "270F" gives " 90"
        // here and "90" there.
        ROTAnnotTable.putValue("0",new String("   "));
        ROTAnnotTable.putValue("0F",new String("   "));
        ROTAnnotTable.putValue("90",new String(" 90"));
        ROTAnnotTable.putValue("90F",new String(" 90"));
        ROTAnnotTable.putValue("180",new String("180"));
        ROTAnnotTable.putValue("180F",new String("   "));
        ROTAnnotTable.putValue("270",new String("270"));
        ROTAnnotTable.putValue("270F",new String(" 90"));

        // The full archive label varies by locale, while I18n_archiveAbrv, filled later, holds the
        // single letter "A" under all twelve keys.
        I18n_archiveLabel.putValue("de",new String("Archiv"));
        I18n_archiveLabel.putValue("en_US",new String("Archive"));
        I18n_archiveLabel.putValue("es_MX",new String("Archivo"));
        I18n_archiveLabel.putValue("fr",new String("Archive"));
        I18n_archiveLabel.putValue("it",new String("Archivio"));
        I18n_archiveLabel.putValue("pt_BR",new String("Arquivam"));
        I18n_archiveLabel.putValue("sv_SE",new String("Arkiv"));
        I18n_archiveLabel.putValue("pt_PT",new String("Arquivo"));
        I18n_archiveLabel.putValue("da_DK",new String("Arkiv"));
        I18n_archiveLabel.putValue("fi_FI",new String("Arkisto"));
        I18n_archiveLabel.putValue("nb_NO",new String("Arkiv"));
        I18n_archiveLabel.putValue("nl_NL",new String("Archief"));

        // Values range from short forms to sentence-length strings of around fifty characters, as
        // in the fr entry. en_US and nl_NL hold the same English text. I18n_rtpointLabel, filled
        // later, follows the same pattern with the same two locales sharing English text.
        I18n_oprtarrLabel.putValue("de",new String("Atemausl\ufffdsungsfenster"));
        I18n_oprtarrLabel.putValue("en_US",new String("Respiratory Gating Trigger Window"));
        I18n_oprtarrLabel.putValue("es_MX",new String("Ventana de disparo de sincro. respiratoria"));
        I18n_oprtarrLabel.putValue("fr",new String("Fen\ufffdtre de d\ufffdclenchement de synchro respiratoire"));
        I18n_oprtarrLabel.putValue("it",new String("Finestra di azionamento gating respiratorio"));
        I18n_oprtarrLabel.putValue("pt_BR",new String("Janela de disparo de sincroniza\ufffd\ufffdo respirat\ufffdria"));
        I18n_oprtarrLabel.putValue("sv_SE",new String("F\ufffdnstret f\ufffdr respiratorisk triggning/aktivering"));
        I18n_oprtarrLabel.putValue("pt_PT",new String("Janela de disparo de portagem respirat\ufffdria "));
        I18n_oprtarrLabel.putValue("da_DK",new String("Vindue til resp. gating udl\ufffdser"));
        I18n_oprtarrLabel.putValue("fi_FI",new String("Hengitystie-Gating laukaisuikkuna"));
        I18n_oprtarrLabel.putValue("nb_NO",new String("Respiratory Gating Trigger-vindu"));
        I18n_oprtarrLabel.putValue("nl_NL",new String("Respiratory Gating Trigger Window"));

        // I18n_creationDateLabel and the plain I18n_dateLabel, filled later, are separate tables.
        // Changing the wording of one leaves the other unchanged.
        I18n_creationDateLabel.putValue("de",new String("Erstellungsdatum"));
        I18n_creationDateLabel.putValue("en_US",new String("Creation date"));
        I18n_creationDateLabel.putValue("es_MX",new String("Fecha de creaci\ufffdn"));
        I18n_creationDateLabel.putValue("fr",new String("Date de cr\ufffdation"));
        I18n_creationDateLabel.putValue("it",new String("Data creazione"));
        I18n_creationDateLabel.putValue("pt_BR",new String("Data cria\ufffd\ufffdo"));
        I18n_creationDateLabel.putValue("sv_SE",new String("Datum skapad"));
        I18n_creationDateLabel.putValue("pt_PT",new String("Data de cria\ufffd\ufffdo"));
        I18n_creationDateLabel.putValue("da_DK",new String("Opret. dato"));
        I18n_creationDateLabel.putValue("fi_FI",new String("Luontipvm"));
        I18n_creationDateLabel.putValue("nb_NO",new String("Opprett.dato"));
        I18n_creationDateLabel.putValue("nl_NL",new String("Creatiedatum"));

        I18n_operatorLabel.putValue("de",new String("Bediener"));
        I18n_operatorLabel.putValue("en_US",new String("Operator"));
        I18n_operatorLabel.putValue("es_MX",new String("Operador"));
        I18n_operatorLabel.putValue("fr",new String("Op\ufffdrateur"));
        I18n_operatorLabel.putValue("it",new String("Operatore"));
        I18n_operatorLabel.putValue("pt_BR",new String("Operador"));
        I18n_operatorLabel.putValue("sv_SE",new String("Operator"));
        I18n_operatorLabel.putValue("pt_PT",new String("Operador"));
        I18n_operatorLabel.putValue("da_DK",new String("Operat\ufffdr"));
        I18n_operatorLabel.putValue("fi_FI",new String("K\ufffdytt\ufffdj\ufffd"));
        I18n_operatorLabel.putValue("nb_NO",new String("Operat\ufffdr"));
        I18n_operatorLabel.putValue("nl_NL",new String("Operator"));

        // Each of months 1 to 9 is registered under three spellings: "1", " 1" with a leading
        // space, and "01". Months 10 to 12 are registered only under their two-digit forms, giving
        // 30 keys in total. A month number read as " 3", "3" or "03" therefore resolves to the
        // same abbreviation without any trimming or padding by the caller.
        MonthTable.putValue("1",new String("Jan"));
        MonthTable.putValue("2",new String("Feb"));
        MonthTable.putValue("3",new String("Mar"));
        MonthTable.putValue("4",new String("Apr"));
        MonthTable.putValue("5",new String("May"));
        MonthTable.putValue("6",new String("Jun"));
        MonthTable.putValue("7",new String("Jul"));
        MonthTable.putValue("8",new String("Aug"));
        MonthTable.putValue("9",new String("Sep"));
        MonthTable.putValue(" 1",new String("Jan"));
        MonthTable.putValue(" 2",new String("Feb"));
        MonthTable.putValue(" 3",new String("Mar"));
        MonthTable.putValue(" 4",new String("Apr"));
        MonthTable.putValue(" 5",new String("May"));
        MonthTable.putValue(" 6",new String("Jun"));
        MonthTable.putValue(" 7",new String("Jul"));
        MonthTable.putValue(" 8",new String("Aug"));
        MonthTable.putValue(" 9",new String("Sep"));
        // Worked example: the key "03" gives "Mar", and TableMonth, filled later, maps "Mar" back
        // to "03". Starting from " 3" gives the same round trip, ending at "03", so a pass through
        // both tables normalises the month to two digits. A form such as "003" has no entry here.
        MonthTable.putValue("01",new String("Jan"));
        MonthTable.putValue("02",new String("Feb"));
        MonthTable.putValue("03",new String("Mar"));
        MonthTable.putValue("04",new String("Apr"));
        MonthTable.putValue("05",new String("May"));
        MonthTable.putValue("06",new String("Jun"));
        MonthTable.putValue("07",new String("Jul"));
        MonthTable.putValue("08",new String("Aug"));
        MonthTable.putValue("09",new String("Sep"));
        MonthTable.putValue("10",new String("Oct"));
        MonthTable.putValue("11",new String("Nov"));
        MonthTable.putValue("12",new String("Dec"));

        // I18n_cinentLabel and I18n_cineimLabel, filled later, have names that differ by only two
        // letters. Their values tell them apart: this table holds the normalization-type wording
        // and the other holds the interpolation-method wording. Check the text before editing
        // either one.
        I18n_cinentLabel.putValue("de",new String("Normalisierungsart"));
        I18n_cinentLabel.putValue("en_US",new String("Normalization Type"));
        I18n_cinentLabel.putValue("es_MX",new String("Tipo de normalizaci\ufffdn"));
        I18n_cinentLabel.putValue("fr",new String("Type de normalisation"));
        I18n_cinentLabel.putValue("it",new String("Tipo di normalizzazione"));
        I18n_cinentLabel.putValue("pt_BR",new String("Tipo de normaliza\ufffd\ufffdo"));
        I18n_cinentLabel.putValue("sv_SE",new String("Normaliseringstyp"));
        I18n_cinentLabel.putValue("pt_PT",new String("Tipo de normaliza\ufffd\ufffdo"));
        I18n_cinentLabel.putValue("da_DK",new String("Normaliseringstype"));
        I18n_cinentLabel.putValue("fi_FI",new String("Normalisointityyppi"));
        I18n_cinentLabel.putValue("nb_NO",new String("Normaliseringstype"));
        I18n_cinentLabel.putValue("nl_NL",new String("Normalisatietype"));

        I18n_azimuthLabel.putValue("de",new String("Azimuth"));
        I18n_azimuthLabel.putValue("en_US",new String("Azimuth"));
        I18n_azimuthLabel.putValue("es_MX",new String("Acimut"));
        I18n_azimuthLabel.putValue("fr",new String("Azimuth"));
        I18n_azimuthLabel.putValue("it",new String("Azimuth"));
        I18n_azimuthLabel.putValue("pt_BR",new String("Azimute"));
        I18n_azimuthLabel.putValue("sv_SE",new String("Azimut"));
        I18n_azimuthLabel.putValue("pt_PT",new String("Azimute"));
        I18n_azimuthLabel.putValue("da_DK",new String("Azimuth"));
        I18n_azimuthLabel.putValue("fi_FI",new String("Atsim."));
        I18n_azimuthLabel.putValue("nb_NO",new String("Asimut"));
        I18n_azimuthLabel.putValue("nl_NL",new String("Azimut"));

        // Codes 0 and 1 hold the same value, and only code 2 gives "/F". As with FracEcho and
        // Contig, the value begins with '/'.
        RcvrType.putValue("0",new String(""));
        RcvrType.putValue("1",new String(""));
        RcvrType.putValue("2",new String("/F"));

        I18n_examNumAbrv.putValue("de",new String("Unters.-Nr."));
        I18n_examNumAbrv.putValue("en_US",new String("Exam no"));
        I18n_examNumAbrv.putValue("es_MX",new String("Exam n\ufffd"));
        I18n_examNumAbrv.putValue("fr",new String("N\ufffd Examen"));
        I18n_examNumAbrv.putValue("it",new String("N. esame"));
        I18n_examNumAbrv.putValue("pt_BR",new String("Exame n\ufffd"));
        I18n_examNumAbrv.putValue("sv_SE",new String("Unders\ufffdkningsnr"));
        I18n_examNumAbrv.putValue("pt_PT",new String("N\ufffd do exame"));
        I18n_examNumAbrv.putValue("da_DK",new String("Unds.nr"));
        I18n_examNumAbrv.putValue("fi_FI",new String("Tutknro"));
        I18n_examNumAbrv.putValue("nb_NO",new String("Unders\ufffdk.nr"));
        I18n_examNumAbrv.putValue("nl_NL",new String("Onderzoeksnr"));

        // This locale-keyed table is separate from the Position code table filled later, which is
        // keyed by numeric codes and holds English text only.
        I18n_positionLabel.putValue("de",new String("Position"));
        I18n_positionLabel.putValue("en_US",new String("Position"));
        I18n_positionLabel.putValue("es_MX",new String("Posici\ufffdn"));
        I18n_positionLabel.putValue("fr",new String("Position"));
        I18n_positionLabel.putValue("it",new String("Posizioni"));
        I18n_positionLabel.putValue("pt_BR",new String("Posi\ufffd\ufffdo"));
        I18n_positionLabel.putValue("sv_SE",new String("Position"));
        I18n_positionLabel.putValue("pt_PT",new String("Posi\ufffd\ufffdo"));
        I18n_positionLabel.putValue("da_DK",new String("Position"));
        I18n_positionLabel.putValue("fi_FI",new String("Asento"));
        I18n_positionLabel.putValue("nb_NO",new String("Posisjon"));
        I18n_positionLabel.putValue("nl_NL",new String("Positie"));

        // Plural and singular image abbreviations live in two tables, this one and I18n_imgAbrv.
        // Their values differ in some locales, for example "Blder" against "Bild" for de and
        // "Bild" against "Bld" for nb_NO.
        I18n_imgsAbrv.putValue("de",new String("Blder"));
        I18n_imgsAbrv.putValue("en_US",new String("Imgs"));
        I18n_imgsAbrv.putValue("es_MX",new String("Imgs"));
        I18n_imgsAbrv.putValue("fr",new String("Imges"));
        I18n_imgsAbrv.putValue("it",new String("Imm"));
        I18n_imgsAbrv.putValue("pt_BR",new String("Imgs"));
        I18n_imgsAbrv.putValue("sv_SE",new String("Bilder"));
        I18n_imgsAbrv.putValue("pt_PT",new String("Imgs"));
        I18n_imgsAbrv.putValue("da_DK",new String("Imgs"));
        I18n_imgsAbrv.putValue("fi_FI",new String("Imgs"));
        I18n_imgsAbrv.putValue("nb_NO",new String("Bild"));
        I18n_imgsAbrv.putValue("nl_NL",new String("Imgs"));

        // fi_FI writes this wording with a digit ("1 sarja"), as it does in I18n_image1Label ("1
        // kuva"). Other locales spell out the number word.
        I18n_series1Label.putValue("de",new String("Eine Serie"));
        I18n_series1Label.putValue("en_US",new String("one series"));
        I18n_series1Label.putValue("es_MX",new String("una serie"));
        I18n_series1Label.putValue("fr",new String("une s\ufffdrie"));
        I18n_series1Label.putValue("it",new String("una serie"));
        I18n_series1Label.putValue("pt_BR",new String("uma s\ufffdrie"));
        I18n_series1Label.putValue("sv_SE",new String("en serie"));
        I18n_series1Label.putValue("pt_PT",new String("uma s\ufffdrie"));
        I18n_series1Label.putValue("da_DK",new String("\ufffdn serie"));
        I18n_series1Label.putValue("fi_FI",new String("1 sarja"));
        I18n_series1Label.putValue("nb_NO",new String("en serie"));
        I18n_series1Label.putValue("nl_NL",new String("\ufffd\ufffdn serie"));

        I18n_prescanOptsAbrv.putValue("de",new String("Vorscan-Opt."));
        I18n_prescanOptsAbrv.putValue("en_US",new String("Prescan Opts"));
        I18n_prescanOptsAbrv.putValue("es_MX",new String("Opcs preexplo."));
        I18n_prescanOptsAbrv.putValue("fr",new String("Opts Pr\ufffdacq"));
        I18n_prescanOptsAbrv.putValue("it",new String("Opz. Prescans"));
        I18n_prescanOptsAbrv.putValue("pt_BR",new String("Op\ufffd\ufffdes\ufffdPr\ufffd-corte"));
        I18n_prescanOptsAbrv.putValue("sv_SE",new String("F\ufffdrskanningsalt."));
        I18n_prescanOptsAbrv.putValue("pt_PT",new String("Prescan Opts "));
        I18n_prescanOptsAbrv.putValue("da_DK",new String("Pr\ufffdscan Opts"));
        I18n_prescanOptsAbrv.putValue("fi_FI",new String("Esiskn. aset"));
        I18n_prescanOptsAbrv.putValue("nb_NO",new String("Forskann-alt."));
        I18n_prescanOptsAbrv.putValue("nl_NL",new String("Prescan Opts"));

        // The en_US values of I18n_supine, I18n_prone, I18n_decLeft and I18n_decRight are
        // identical to the Position values for codes 1, 2, 4 and 8: "Supine", "Prone", "Decubitus
        // Left" and "Decubitus Right". Changing the English text in one place without the other
        // breaks that equality.
        I18n_decLeft.putValue("de",new String("Linke Seitenlage"));
        I18n_decLeft.putValue("en_US",new String("Decubitus Left"));
        I18n_decLeft.putValue("es_MX",new String("Dec\ufffdbito izdo."));
        I18n_decLeft.putValue("fr",new String("D\ufffdcubGche"));
        I18n_decLeft.putValue("it",new String("Decubito Sin."));
        I18n_decLeft.putValue("pt_BR",new String("Dec\ufffdbito Esq."));
        I18n_decLeft.putValue("sv_SE",new String("Dekubitus v\ufffdnster"));
        I18n_decLeft.putValue("pt_PT",new String("Dec\ufffdbito esquerdo"));
        I18n_decLeft.putValue("da_DK",new String("Decubitus ven."));
        I18n_decLeft.putValue("fi_FI",new String("Vasen makuu"));
        I18n_decLeft.putValue("nb_NO",new String("Ryggleie venst"));
        I18n_decLeft.putValue("nl_NL",new String("Decubitus links"));

        // Three matrix tables exist: this full label, I18n_matrixAbrv and I18n_imgMatrxAbrv. They
        // hold different wordings per locale; for example, it gives "Matrice", "Mt.ce" and "Mat.ce
        // Im".
        I18n_matrixLabel.putValue("de",new String("Matrix"));
        I18n_matrixLabel.putValue("en_US",new String("Matrix"));
        I18n_matrixLabel.putValue("es_MX",new String("Matriz"));
        I18n_matrixLabel.putValue("fr",new String("Matrice"));
        I18n_matrixLabel.putValue("it",new String("Matrice"));
        I18n_matrixLabel.putValue("pt_BR",new String("Matriz"));
        I18n_matrixLabel.putValue("sv_SE",new String("Matris"));
        I18n_matrixLabel.putValue("pt_PT",new String("Matriz"));
        I18n_matrixLabel.putValue("da_DK",new String("Matrix"));
        I18n_matrixLabel.putValue("fi_FI",new String("Matr."));
        I18n_matrixLabel.putValue("nb_NO",new String("Matrise"));
        I18n_matrixLabel.putValue("nl_NL",new String("Matrix"));

        // Codes 0 to 2 are present, and the last code maps to "/?". The same '?' ending appears on
        // the last code of FracEcho ("4"), FreqDirTable ("4") and Sex ("3").
        Contig.putValue("0",new String("/I"));
        Contig.putValue("1",new String("/C"));
        Contig.putValue("2",new String("/?"));

        // Only codes 2 and 3 are present, so codes 0 and 1 have no entry. Unlike the neighbouring
        // code tables, these values are words rather than abbreviations.
        ProjAlg.putValue("2",new String("Min Pixel"));
        ProjAlg.putValue("3",new String("Max Pixel"));

        // The full requisition wording and the shorter form in I18n_reqnumAbrv, filled later, are
        // separate tables. The sv_SE, da_DK and nb_NO abbreviations there are not direct
        // truncations of the values here, so the two are kept in step by hand.
        I18n_reqnumLabel.putValue("de",new String("Aufnahme-Nr."));
        I18n_reqnumLabel.putValue("en_US",new String("Requisition Number"));
        I18n_reqnumLabel.putValue("es_MX",new String("N\ufffdmero de acceso"));
        I18n_reqnumLabel.putValue("fr",new String("Num\ufffdro d'acc\ufffds"));
        I18n_reqnumLabel.putValue("it",new String("Numero di Richiesta"));
        I18n_reqnumLabel.putValue("pt_BR",new String("N\ufffdmero de acesso"));
        I18n_reqnumLabel.putValue("sv_SE",new String("Rekvisitionsnummer"));
        I18n_reqnumLabel.putValue("pt_PT",new String("N\ufffdmero de requisi\ufffd\ufffdo"));
        I18n_reqnumLabel.putValue("da_DK",new String("Rekvisitionsnr"));
        I18n_reqnumLabel.putValue("fi_FI",new String("L\ufffdhetteen numero"));
        I18n_reqnumLabel.putValue("nb_NO",new String("Rekvisisjonsnr"));
        I18n_reqnumLabel.putValue("nl_NL",new String("Aanvraagnummer"));

        I18n_dBdtLimitLabel.putValue("de",new String("dB/dt Grwert"));
        I18n_dBdtLimitLabel.putValue("en_US",new String("dB/dt Limit"));
        I18n_dBdtLimitLabel.putValue("es_MX",new String("L\ufffdmite dB/dt"));
        I18n_dBdtLimitLabel.putValue("fr",new String("Limite dB/dt"));
        I18n_dBdtLimitLabel.putValue("it",new String("Limite dB/dt"));
        I18n_dBdtLimitLabel.putValue("pt_BR",new String("Limite dB/dt"));
        I18n_dBdtLimitLabel.putValue("sv_SE",new String("dB/dt-gr\ufffdns"));
        I18n_dBdtLimitLabel.putValue("pt_PT",new String("Limite dB/dt "));
        I18n_dBdtLimitLabel.putValue("da_DK",new String("dB/dt gr\ufffdn."));
        I18n_dBdtLimitLabel.putValue("fi_FI",new String("dB/dt-raja"));
        I18n_dBdtLimitLabel.putValue("nb_NO",new String("dB/dt-grense"));
        I18n_dBdtLimitLabel.putValue("nl_NL",new String("dB/dt Limiet"));

        I18n_seriesNumberLabel.putValue("de",new String("Serien-Nr."));
        I18n_seriesNumberLabel.putValue("en_US",new String("Series number"));
        I18n_seriesNumberLabel.putValue("es_MX",new String("N\ufffdmero de serie"));
        I18n_seriesNumberLabel.putValue("fr",new String("Num\ufffdro s\ufffdrie"));
        I18n_seriesNumberLabel.putValue("it",new String("Numero serie"));
        I18n_seriesNumberLabel.putValue("pt_BR",new String("N\ufffd de s\ufffdrie"));
        I18n_seriesNumberLabel.putValue("sv_SE",new String("Serienummer"));
        I18n_seriesNumberLabel.putValue("pt_PT",new String("N\ufffdmero da s\ufffdrie"));
        I18n_seriesNumberLabel.putValue("da_DK",new String("Serienummer"));
        I18n_seriesNumberLabel.putValue("fi_FI",new String("Sarjan numero"));
        I18n_seriesNumberLabel.putValue("nb_NO",new String("Serienummer"));
        I18n_seriesNumberLabel.putValue("nl_NL",new String("Serienummer"));

        // I18n_patId and I18n_patIdAbrv, filled later, hold the full and abbreviated patient
        // identifier labels. Both use the same twelve locale keys.
        I18n_patId.putValue("de",new String("Patienten-ID"));
        I18n_patId.putValue("en_US",new String("Patient ID"));
        I18n_patId.putValue("es_MX",new String("ID de paciente"));
        I18n_patId.putValue("fr",new String("ID Patient"));
        I18n_patId.putValue("it",new String("ID paziente"));
        I18n_patId.putValue("pt_BR",new String("ID do Paciente"));
        I18n_patId.putValue("sv_SE",new String("Patient ID"));
        I18n_patId.putValue("pt_PT",new String("ID do doente"));
        I18n_patId.putValue("da_DK",new String("Patient-id"));
        I18n_patId.putValue("fi_FI",new String("Potilas-ID"));
        I18n_patId.putValue("nb_NO",new String("Pasient-ID"));
        I18n_patId.putValue("nl_NL",new String("Pati\ufffdnt-ID"));

        I18n_headFirst.putValue("de",new String("Kopf zuerst"));
        I18n_headFirst.putValue("en_US",new String("Head First"));
        I18n_headFirst.putValue("es_MX",new String("Cabeza primero"));
        I18n_headFirst.putValue("fr",new String("T\ufffdte Prem"));
        I18n_headFirst.putValue("it",new String("Testa per prima"));
        I18n_headFirst.putValue("pt_BR",new String("Cabe\ufffda primeira"));
        I18n_headFirst.putValue("sv_SE",new String("Huvudet f\ufffdrst"));
        I18n_headFirst.putValue("pt_PT",new String("Primeiro cabe\ufffda"));
        I18n_headFirst.putValue("da_DK",new String("Hov. f\ufffdrst"));
        I18n_headFirst.putValue("fi_FI",new String("P\ufffd\ufffd ensin"));
        I18n_headFirst.putValue("nb_NO",new String("Hode f\ufffdrst"));
        I18n_headFirst.putValue("nl_NL",new String("Hoofd eerst"));

        // This table holds the label text, while the Sex code table filled later holds the
        // single-character values for codes 1 to 3. The two are keyed differently: one by locale,
        // the other by numeric code.
        I18n_sexLabel.putValue("de",new String("Geschl."));
        I18n_sexLabel.putValue("en_US",new String("Sex"));
        I18n_sexLabel.putValue("es_MX",new String("Sexo"));
        I18n_sexLabel.putValue("fr",new String("Sexe"));
        I18n_sexLabel.putValue("it",new String("Sesso"));
        I18n_sexLabel.putValue("pt_BR",new String("Sex"));
        I18n_sexLabel.putValue("sv_SE",new String("K\ufffdn"));
        I18n_sexLabel.putValue("pt_PT",new String("Sexo"));
        I18n_sexLabel.putValue("da_DK",new String("K\ufffdn"));
        I18n_sexLabel.putValue("fi_FI",new String("Sukup."));
        I18n_sexLabel.putValue("nb_NO",new String("Kj\ufffdnn"));
        I18n_sexLabel.putValue("nl_NL",new String("Geslacht"));

        I18n_contrastLabel.putValue("de",new String("Kontrast"));
        I18n_contrastLabel.putValue("en_US",new String("Contrast"));
        I18n_contrastLabel.putValue("es_MX",new String("Contraste"));
        I18n_contrastLabel.putValue("fr",new String("Contraste"));
        I18n_contrastLabel.putValue("it",new String("Contrasto"));
        I18n_contrastLabel.putValue("pt_BR",new String("Contraste"));
        I18n_contrastLabel.putValue("sv_SE",new String("Kontrast"));
        I18n_contrastLabel.putValue("pt_PT",new String("Contraste"));
        I18n_contrastLabel.putValue("da_DK",new String("Kontrast"));
        I18n_contrastLabel.putValue("fi_FI",new String("Kontr."));
        I18n_contrastLabel.putValue("nb_NO",new String("Kontrast"));
        I18n_contrastLabel.putValue("nl_NL",new String("Contrast"));

        I18n_thickAbrv.putValue("de",new String("Dicke"));
        I18n_thickAbrv.putValue("en_US",new String("Thick"));
        I18n_thickAbrv.putValue("es_MX",new String("Grosor"));
        I18n_thickAbrv.putValue("fr",new String("\ufffdpais"));
        I18n_thickAbrv.putValue("it",new String("Spess."));
        I18n_thickAbrv.putValue("pt_BR",new String("Grossur"));
        I18n_thickAbrv.putValue("sv_SE",new String("Tjock"));
        I18n_thickAbrv.putValue("pt_PT",new String("Espesso"));
        I18n_thickAbrv.putValue("da_DK",new String("Tyk"));
        I18n_thickAbrv.putValue("fi_FI",new String("Paksu"));
        I18n_thickAbrv.putValue("nb_NO",new String("Tykk."));
        I18n_thickAbrv.putValue("nl_NL",new String("Dik"));

        I18n_cardiacAcqLabel.putValue("de",new String("Herz-Akq."));
        I18n_cardiacAcqLabel.putValue("en_US",new String("Cardiac Acq"));
        I18n_cardiacAcqLabel.putValue("es_MX",new String("Adquis. Card."));
        I18n_cardiacAcqLabel.putValue("fr",new String("Acqu. Cardiaque"));
        I18n_cardiacAcqLabel.putValue("it",new String("Acq. cardiaca"));
        I18n_cardiacAcqLabel.putValue("pt_BR",new String("Aquis. Card."));
        I18n_cardiacAcqLabel.putValue("sv_SE",new String("Kardiell inf\ufffdngning"));
        I18n_cardiacAcqLabel.putValue("pt_PT",new String("Acq card\ufffdaco"));
        I18n_cardiacAcqLabel.putValue("da_DK",new String("Indhent kar."));
        I18n_cardiacAcqLabel.putValue("fi_FI",new String("Syd\ufffdnkuva"));
        I18n_cardiacAcqLabel.putValue("nb_NO",new String("Hjertetilegn"));
        I18n_cardiacAcqLabel.putValue("nl_NL",new String("Cardiaal Acq"));

        // Three description tables coexist: I18n_descriptionLabel at the top, this exam-level
        // table and I18n_seriesDescriptionLabel further down. They share no entries, so each
        // wording is changed in its own table.
        I18n_examDescrLabel.putValue("de",new String("Untersuchungsbeschreibung"));
        I18n_examDescrLabel.putValue("en_US",new String("Exam description"));
        I18n_examDescrLabel.putValue("es_MX",new String("Descripci\ufffdn del examen"));
        I18n_examDescrLabel.putValue("fr",new String("Description examen"));
        I18n_examDescrLabel.putValue("it",new String("Descrizione esame"));
        I18n_examDescrLabel.putValue("pt_BR",new String("Descri\ufffd\ufffdo de exame"));
        I18n_examDescrLabel.putValue("sv_SE",new String("Beskrivning av unders\ufffdkningen"));
        I18n_examDescrLabel.putValue("pt_PT",new String("Descri\ufffd\ufffdo do exame"));
        I18n_examDescrLabel.putValue("da_DK",new String("Unds. beskriv."));
        I18n_examDescrLabel.putValue("fi_FI",new String("Tutkim. kuvaus"));
        I18n_examDescrLabel.putValue("nb_NO",new String("Unders\ufffdk., beskr"));
        I18n_examDescrLabel.putValue("nl_NL",new String("Beschrijving onderzoek"));

        // Keys 1, 2, 4, 6 and 9 are present, and each non-empty value ends with '/'. Joined
        // directly to another value, such as ImgMode "2" followed by PSeq "4" ("GR"), the text
        // would be "3D/GR". That is also the text PSeq itself holds under "8".
        ImgMode.putValue("1",new String(""));
        ImgMode.putValue("2",new String("3D/"));
        ImgMode.putValue("4",new String("Cine/"));
        ImgMode.putValue("6",new String("MRS/"));
        ImgMode.putValue("9",new String("M3D/"));

        // RJlineSeparator holds " | " with a leading space, three characters. lineSeparator,
        // filled later, holds "| ", two characters. Both give the same text under all twelve
        // locale keys, so the locale chosen has no effect on the separator.
        RJlineSeparator.putValue("de",new String(" | "));
        RJlineSeparator.putValue("en_US",new String(" | "));
        RJlineSeparator.putValue("es_MX",new String(" | "));
        RJlineSeparator.putValue("fr",new String(" | "));
        RJlineSeparator.putValue("it",new String(" | "));
        RJlineSeparator.putValue("pt_BR",new String(" | "));
        RJlineSeparator.putValue("sv_SE",new String(" | "));
        RJlineSeparator.putValue("pt_PT",new String(" | "));
        RJlineSeparator.putValue("da_DK",new String(" | "));
        RJlineSeparator.putValue("fi_FI",new String(" | "));
        RJlineSeparator.putValue("nb_NO",new String(" | "));
        RJlineSeparator.putValue("nl_NL",new String(" | "));

        // Six locale tables hold direction words: I18n_side, I18n_right, I18n_left, I18n_front,
        // I18n_center and I18n_vertical. They are separate from the localized marker names set on
        // the ApGroup objects near the end of this constructor.
        I18n_side.putValue("de",new String("Seite"));
        I18n_side.putValue("en_US",new String("side"));
        I18n_side.putValue("es_MX",new String("al lado"));
        I18n_side.putValue("fr",new String("lat\ufffdrale"));
        I18n_side.putValue("it",new String("laterale"));
        I18n_side.putValue("pt_BR",new String("lateral"));
        I18n_side.putValue("sv_SE",new String("sida"));
        I18n_side.putValue("pt_PT",new String("lado"));
        I18n_side.putValue("da_DK",new String("side"));
        I18n_side.putValue("fi_FI",new String("sivu"));
        I18n_side.putValue("nb_NO",new String("side"));
        I18n_side.putValue("nl_NL",new String("kant"));

        I18n_patName.putValue("de",new String("Patientenname"));
        I18n_patName.putValue("en_US",new String("Patient Name"));
        I18n_patName.putValue("es_MX",new String("Nombre del paciente"));
        I18n_patName.putValue("fr",new String("Nom du patient"));
        I18n_patName.putValue("it",new String("Nome paziente"));
        I18n_patName.putValue("pt_BR",new String("Nome do Paciente"));
        I18n_patName.putValue("sv_SE",new String("Patientnamn"));
        I18n_patName.putValue("pt_PT",new String("Nome do doente"));
        I18n_patName.putValue("da_DK",new String("Patientnavn"));
        I18n_patName.putValue("fi_FI",new String("Potil. nimi"));
        I18n_patName.putValue("nb_NO",new String("Pasientnavn"));
        I18n_patName.putValue("nl_NL",new String("Pati\ufffdntnaam"));

        // This is the single table here whose values are Integer, so callers must cast to Integer,
        // not String. The values follow the pattern index = 2 × (degrees ÷ 90) + 1 when the key
        // ends in F. For example, "270F" gives 2 × 3 + 1 = 7, and "180" gives 2 × 2 + 0 = 4. A new
        // orientation key must fit this numbering, or it will collide with an existing index.
        curOrientToIntTable.putValue("0",new Integer(0));
        curOrientToIntTable.putValue("0F",new Integer(1));
        curOrientToIntTable.putValue("90",new Integer(2));
        curOrientToIntTable.putValue("90F",new Integer(3));
        curOrientToIntTable.putValue("180",new Integer(4));
        curOrientToIntTable.putValue("180F",new Integer(5));
        curOrientToIntTable.putValue("270",new Integer(6));
        curOrientToIntTable.putValue("270F",new Integer(7));

        // Sex and Patian, filled later, use the same three keys, 1 to 3, and both hold
        // single-character values. Their values differ: only key 1 gives "M" in both tables.
        Sex.putValue("1",new String("M"));
        Sex.putValue("2",new String("F"));
        Sex.putValue("3",new String("?"));

        I18n_manufacturerAbrv.putValue("de",new String("Herst"));
        I18n_manufacturerAbrv.putValue("en_US",new String("Manf"));
        I18n_manufacturerAbrv.putValue("es_MX",new String("Fabr."));
        I18n_manufacturerAbrv.putValue("fr",new String("Fabr"));
        I18n_manufacturerAbrv.putValue("it",new String("Fabbr"));
        I18n_manufacturerAbrv.putValue("pt_BR",new String("Manf"));
        I18n_manufacturerAbrv.putValue("sv_SE",new String("Manf"));
        I18n_manufacturerAbrv.putValue("pt_PT",new String("Manf"));
        I18n_manufacturerAbrv.putValue("da_DK",new String("Manf"));
        I18n_manufacturerAbrv.putValue("fi_FI",new String("Manf"));
        I18n_manufacturerAbrv.putValue("nb_NO",new String("Levr"));
        I18n_manufacturerAbrv.putValue("nl_NL",new String("Manf"));

        I18n_entryLabel.putValue("de",new String("Eintrag"));
        I18n_entryLabel.putValue("en_US",new String("Entry"));
        I18n_entryLabel.putValue("es_MX",new String("Entrada"));
        I18n_entryLabel.putValue("fr",new String("Entr\ufffde"));
        I18n_entryLabel.putValue("it",new String("Entrata"));
        I18n_entryLabel.putValue("pt_BR",new String("Entrada"));
        I18n_entryLabel.putValue("sv_SE",new String("Post"));
        I18n_entryLabel.putValue("pt_PT",new String("Entrada"));
        I18n_entryLabel.putValue("da_DK",new String("Data"));
        I18n_entryLabel.putValue("fi_FI",new String("Tieto"));
        I18n_entryLabel.putValue("nb_NO",new String("Oppf\ufffdr."));
        I18n_entryLabel.putValue("nl_NL",new String("Invoer"));

        I18n_decRight.putValue("de",new String("Rechte Seitenlage"));
        I18n_decRight.putValue("en_US",new String("Decubitus Right"));
        I18n_decRight.putValue("es_MX",new String("Dec\ufffdbito dcho."));
        I18n_decRight.putValue("fr",new String("D\ufffdcubitusDrte"));
        I18n_decRight.putValue("it",new String("Decubito Dx."));
        I18n_decRight.putValue("pt_BR",new String("Dec\ufffdbito Dir."));
        I18n_decRight.putValue("sv_SE",new String("Dekubitus h\ufffdger"));
        I18n_decRight.putValue("pt_PT",new String("Dec\ufffdbito direito"));
        I18n_decRight.putValue("da_DK",new String("Decubitus h\ufffdj."));
        I18n_decRight.putValue("fi_FI",new String("Oikea makuu"));
        I18n_decRight.putValue("nb_NO",new String("Ryggleie h\ufffdyre"));
        I18n_decRight.putValue("nl_NL",new String("Decubitus rechts"));

        I18n_imagingOptionsLabel.putValue("de",new String("Bildgebungsopt."));
        I18n_imagingOptionsLabel.putValue("en_US",new String("Imaging Options"));
        I18n_imagingOptionsLabel.putValue("es_MX",new String("Opciones de imagen"));
        I18n_imagingOptionsLabel.putValue("fr",new String("Options Imagerie"));
        I18n_imagingOptionsLabel.putValue("it",new String("Opzioni d'imaging"));
        I18n_imagingOptionsLabel.putValue("pt_BR",new String("Op\ufffd\ufffdes de imagem"));
        I18n_imagingOptionsLabel.putValue("sv_SE",new String("Bild\ufffdtergivningsalternativ"));
        I18n_imagingOptionsLabel.putValue("pt_PT",new String("Op\ufffd\ufffdes de imagem"));
        I18n_imagingOptionsLabel.putValue("da_DK",new String("Billedindstilling"));
        I18n_imagingOptionsLabel.putValue("fi_FI",new String("Kuvannusaset."));
        I18n_imagingOptionsLabel.putValue("nb_NO",new String("Bildealternativ"));
        I18n_imagingOptionsLabel.putValue("nl_NL",new String("Beeldverwerkingsopties"));

        I18n_midScanLabel.putValue("de",new String("Mitscan"));
        I18n_midScanLabel.putValue("en_US",new String("Midscan"));
        I18n_midScanLabel.putValue("es_MX",new String("MedExpl"));
        I18n_midScanLabel.putValue("fr",new String("Mi-Acq"));
        I18n_midScanLabel.putValue("it",new String("Scanmed"));
        I18n_midScanLabel.putValue("pt_BR",new String("scanMei"));
        I18n_midScanLabel.putValue("sv_SE",new String("MID-skanning"));
        I18n_midScanLabel.putValue("pt_PT",new String("Midscan   "));
        I18n_midScanLabel.putValue("da_DK",new String("Midscan"));
        I18n_midScanLabel.putValue("fi_FI",new String("Keskik."));
        I18n_midScanLabel.putValue("nb_NO",new String("Midskann"));
        I18n_midScanLabel.putValue("nl_NL",new String("Midscan"));

        I18n_right.putValue("de",new String("Rechts"));
        I18n_right.putValue("en_US",new String("right"));
        I18n_right.putValue("es_MX",new String("a la derecha"));
        I18n_right.putValue("fr",new String("\ufffd droite"));
        I18n_right.putValue("it",new String("destra"));
        I18n_right.putValue("pt_BR",new String("\ufffd direita"));
        I18n_right.putValue("sv_SE",new String("h\ufffdger"));
        I18n_right.putValue("pt_PT",new String("direita"));
        I18n_right.putValue("da_DK",new String("h\ufffdj."));
        I18n_right.putValue("fi_FI",new String("oikea"));
        I18n_right.putValue("nb_NO",new String("h\ufffdyre"));
        I18n_right.putValue("nl_NL",new String("rechts"));

        // Every value is exactly three characters wide: two-letter values get a leading space ("
        // NA", " Cr", " Ch", " mI"), while "H2O" and "Lac" fill the width. Keys run from 0 to 5
        // without gaps.
        Metabolite.putValue("0",new String(" NA"));
        Metabolite.putValue("1",new String(" Cr"));
        Metabolite.putValue("2",new String(" Ch"));
        Metabolite.putValue("3",new String(" mI"));
        Metabolite.putValue("4",new String("H2O"));
        Metabolite.putValue("5",new String("Lac"));

        I18n_image0Label.putValue("de",new String("Kein Bild"));
        I18n_image0Label.putValue("en_US",new String("no image"));
        I18n_image0Label.putValue("es_MX",new String("sin imagen"));
        I18n_image0Label.putValue("fr",new String("aucune image"));
        I18n_image0Label.putValue("it",new String("nessuna immagine"));
        I18n_image0Label.putValue("pt_BR",new String("nenh imagem"));
        I18n_image0Label.putValue("sv_SE",new String("ingen bild"));
        I18n_image0Label.putValue("pt_PT",new String("sem imagens"));
        I18n_image0Label.putValue("da_DK",new String("intet bill"));
        I18n_image0Label.putValue("fi_FI",new String("ei kuvaa"));
        I18n_image0Label.putValue("nb_NO",new String("ing. bild"));
        I18n_image0Label.putValue("nl_NL",new String("geen afbeelding"));

        I18n_referredByLabel.putValue("de",new String("Ueberweisender"));
        I18n_referredByLabel.putValue("en_US",new String("Referred by"));
        I18n_referredByLabel.putValue("es_MX",new String("M\ufffddico"));
        I18n_referredByLabel.putValue("fr",new String("M\ufffddecin"));
        I18n_referredByLabel.putValue("it",new String("Medico ref."));
        I18n_referredByLabel.putValue("pt_BR",new String("Indicado por"));
        I18n_referredByLabel.putValue("sv_SE",new String("Ordinerad av"));
        I18n_referredByLabel.putValue("pt_PT",new String("Reencaminhado por "));
        I18n_referredByLabel.putValue("da_DK",new String("Referer. af"));
        I18n_referredByLabel.putValue("fi_FI",new String("L\ufffdhett\ufffdj\ufffd"));
        I18n_referredByLabel.putValue("nb_NO",new String("Henv. av"));
        I18n_referredByLabel.putValue("nl_NL",new String("Verwezen door"));

        I18n_bsptiLabel.putValue("de",new String("Blutunterdr\ufffdckungszeit"));
        I18n_bsptiLabel.putValue("en_US",new String("Blood Null Time"));
        I18n_bsptiLabel.putValue("es_MX",new String("Tiempo de anulaci\ufffdn de sangre"));
        I18n_bsptiLabel.putValue("fr",new String("Temps de suppression sang"));
        I18n_bsptiLabel.putValue("it",new String("Tempo soppr. sangue"));
        I18n_bsptiLabel.putValue("pt_BR",new String("Tempo de anula\ufffd\ufffdo de sangue"));
        I18n_bsptiLabel.putValue("sv_SE",new String("Nolltid f\ufffdr blod"));
        I18n_bsptiLabel.putValue("pt_PT",new String("Hora Blood Null"));
        I18n_bsptiLabel.putValue("da_DK",new String("Blod nul-tid"));
        I18n_bsptiLabel.putValue("fi_FI",new String("Veri nolla-aika"));
        I18n_bsptiLabel.putValue("nb_NO",new String("Blodannull.tid"));
        I18n_bsptiLabel.putValue("nl_NL",new String("Bloed null-tijd"));

        // Codes 0 to 4 map to two-character values that all begin with 'v'. A code outside this
        // range has no entry.
        FreqDirTable.putValue("0",new String("v>"));
        FreqDirTable.putValue("1",new String("vV"));
        FreqDirTable.putValue("2",new String("v<"));
        FreqDirTable.putValue("3",new String("v^"));
        FreqDirTable.putValue("4",new String("v?"));

        // The twelve I18n_month tables use de_DE, fr_FR and it_IT for German, French and Italian,
        // where the label tables use de, fr and it. The other nine locale keys are the same in
        // both groups. A locale key built for one group will not match the other group on those
        // three languages with an exact lookup.
        I18n_month9.putValue("de_DE",new String("Sep"));
        I18n_month9.putValue("en_US",new String("Sep"));
        I18n_month9.putValue("es_MX",new String("sept"));
        I18n_month9.putValue("fr_FR",new String("sept"));
        I18n_month9.putValue("it_IT",new String("sett"));
        I18n_month9.putValue("pt_BR",new String("set"));
        I18n_month9.putValue("sv_SE",new String("Sep"));
        I18n_month9.putValue("pt_PT",new String("Set"));
        I18n_month9.putValue("da_DK",new String("Sep"));
        I18n_month9.putValue("fi_FI",new String("Syy"));
        I18n_month9.putValue("nb_NO",new String("Sep"));
        I18n_month9.putValue("nl_NL",new String("Sep"));

        I18n_degreeLabel.putValue("de",new String("Grad"));
        I18n_degreeLabel.putValue("en_US",new String("degrees"));
        I18n_degreeLabel.putValue("es_MX",new String("grados"));
        I18n_degreeLabel.putValue("fr",new String("degr\ufffds"));
        I18n_degreeLabel.putValue("it",new String("gradi"));
        I18n_degreeLabel.putValue("pt_BR",new String("graus"));
        I18n_degreeLabel.putValue("sv_SE",new String("grader"));
        I18n_degreeLabel.putValue("pt_PT",new String("graus"));
        I18n_degreeLabel.putValue("da_DK",new String("grader"));
        I18n_degreeLabel.putValue("fi_FI",new String("astetta"));
        I18n_degreeLabel.putValue("nb_NO",new String("grader"));
        I18n_degreeLabel.putValue("nl_NL",new String("graden"));

        I18n_patIdAbrv.putValue("de",new String("Pat.-ID"));
        I18n_patIdAbrv.putValue("en_US",new String("Pat. ID"));
        I18n_patIdAbrv.putValue("es_MX",new String("ID de pac."));
        I18n_patIdAbrv.putValue("fr",new String("ID Pat"));
        I18n_patIdAbrv.putValue("it",new String("ID Paz.te"));
        I18n_patIdAbrv.putValue("pt_BR",new String("ID Pac."));
        I18n_patIdAbrv.putValue("sv_SE",new String("Pat.-ID"));
        I18n_patIdAbrv.putValue("pt_PT",new String("Pat. ID"));
        I18n_patIdAbrv.putValue("da_DK",new String("Pat. id"));
        I18n_patIdAbrv.putValue("fi_FI",new String("Pot. ID"));
        I18n_patIdAbrv.putValue("nb_NO",new String("Pas. ID"));
        I18n_patIdAbrv.putValue("nl_NL",new String("Pat. ID"));

        I18n_supine.putValue("de",new String("R\ufffdcken"));
        I18n_supine.putValue("en_US",new String("Supine"));
        I18n_supine.putValue("es_MX",new String("Supino"));
        I18n_supine.putValue("fr",new String("Dos"));
        I18n_supine.putValue("it",new String("Supino"));
        I18n_supine.putValue("pt_BR",new String("Supino"));
        I18n_supine.putValue("sv_SE",new String("Ryggl\ufffdge"));
        I18n_supine.putValue("pt_PT",new String("Supino"));
        I18n_supine.putValue("da_DK",new String("Rygleje"));
        I18n_supine.putValue("fi_FI",new String("Makuu"));
        I18n_supine.putValue("nb_NO",new String("Ryggleie"));
        I18n_supine.putValue("nl_NL",new String("Supinum"));

        // The en_US values of the I18n_month tables equal the English MonthTable abbreviations, so
        // they map back through TableMonth. Localized values map back only where they happen to
        // match: de_DE "Aug" gives "08", but de_DE "Mai" has no entry there.
        I18n_month8.putValue("de_DE",new String("Aug"));
        I18n_month8.putValue("en_US",new String("Aug"));
        I18n_month8.putValue("es_MX",new String("ago"));
        I18n_month8.putValue("fr_FR",new String("ao\ufffdt"));
        I18n_month8.putValue("it_IT",new String("ago"));
        I18n_month8.putValue("pt_BR",new String("ago"));
        I18n_month8.putValue("sv_SE",new String("Aug"));
        I18n_month8.putValue("pt_PT",new String("Ago"));
        I18n_month8.putValue("da_DK",new String("Aug"));
        I18n_month8.putValue("fi_FI",new String("Elo"));
        I18n_month8.putValue("nb_NO",new String("Aug"));
        I18n_month8.putValue("nl_NL",new String("Aug"));

        I18n_month7.putValue("de_DE",new String("Juli"));
        I18n_month7.putValue("en_US",new String("Jul"));
        I18n_month7.putValue("es_MX",new String("jul"));
        I18n_month7.putValue("fr_FR",new String("juil"));
        I18n_month7.putValue("it_IT",new String("lug"));
        I18n_month7.putValue("pt_BR",new String("jul"));
        I18n_month7.putValue("sv_SE",new String("Jul"));
        I18n_month7.putValue("pt_PT",new String("Jul"));
        I18n_month7.putValue("da_DK",new String("Jul"));
        I18n_month7.putValue("fi_FI",new String("Hei"));
        I18n_month7.putValue("nb_NO",new String("Jul"));
        I18n_month7.putValue("nl_NL",new String("Jul"));

        // PSeq covers codes 0 to 85 with gaps. Codes 24, 36 to 44, 46, 47, 50 to 54, 61 to 63 and
        // 68 to 81 have no entry. A new code is added as its own putValue line with the code as a
        // decimal string.
        PSeq.putValue("0",new String("SE"));
        PSeq.putValue("1",new String("IR"));
        PSeq.putValue("2",new String("RM"));
        PSeq.putValue("3",new String(""));
        PSeq.putValue("4",new String("GR"));
        PSeq.putValue("5",new String("MPGR"));
        PSeq.putValue("6",new String("IR/s"));
        // Code 7 repeats the value of code 1 ("IR"), and code 14 later repeats code 10 ("SPGR"). A
        // lookup from value back to code is therefore ambiguous for these values.
        PSeq.putValue("7",new String("IR"));
        PSeq.putValue("8",new String("3D/GR"));
        PSeq.putValue("9",new String("Cine/GR"));
        PSeq.putValue("10",new String("SPGR"));
        PSeq.putValue("11",new String("SSFP"));
        PSeq.putValue("12",new String("TOF"));
        PSeq.putValue("13",new String("PC"));
        PSeq.putValue("14",new String("SPGR"));
        PSeq.putValue("15",new String("TOF/GR"));
        PSeq.putValue("16",new String("TOF/SPGR"));
        PSeq.putValue("17",new String("PC/GR"));
        PSeq.putValue("18",new String("PC/SPGR"));
        PSeq.putValue("19",new String("FSE"));
        PSeq.putValue("20",new String("FGR"));
        PSeq.putValue("21",new String("FMPGR"));
        PSeq.putValue("22",new String("FSPGR"));
        PSeq.putValue("23",new String("FMPSPGR"));
        PSeq.putValue("25",new String("MIXED"));
        PSeq.putValue("26",new String("FSEIR"));
        PSeq.putValue("27",new String("STEAM"));
        PSeq.putValue("28",new String("PRESS"));
        PSeq.putValue("29",new String("PROBE-P"));
        PSeq.putValue("30",new String("PROBE-S"));
        PSeq.putValue("31",new String("PRESS_CSI"));
        PSeq.putValue("32",new String("STEAM_CSI"));
        PSeq.putValue("33",new String("FID_CSI"));
        PSeq.putValue("34",new String("ECHO_CSI"));
        PSeq.putValue("35",new String("SPINECHO_CSI"));
        PSeq.putValue("45",new String("LOC"));
        PSeq.putValue("48",new String("LOC-FSE"));
        PSeq.putValue("49",new String("LSDI"));
        PSeq.putValue("55",new String("FRFSE-XL"));
        PSeq.putValue("56",new String("FSE-XL"));
        PSeq.putValue("57",new String("FIESTA"));
        PSeq.putValue("58",new String("T1flair"));
        PSeq.putValue("59",new String("T2flair"));
        PSeq.putValue("60",new String("FSEIR-XL"));
        PSeq.putValue("64",new String("FIESTA-C"));
        PSeq.putValue("65",new String("TRICKS"));
        PSeq.putValue("66",new String("VIBRANT"));
        PSeq.putValue("67",new String("LAVA"));
        PSeq.putValue("82",new String("EZstep"));
        PSeq.putValue("83",new String("LAVA-DE"));
        PSeq.putValue("84",new String("MX T2 BODY"));
        PSeq.putValue("85",new String("VIBRANT-DE"));

        I18n_month6.putValue("de_DE",new String("Juni"));
        I18n_month6.putValue("en_US",new String("Jun"));
        I18n_month6.putValue("es_MX",new String("jun"));
        I18n_month6.putValue("fr_FR",new String("juin"));
        I18n_month6.putValue("it_IT",new String("giu"));
        I18n_month6.putValue("pt_BR",new String("jun"));
        I18n_month6.putValue("sv_SE",new String("Jun"));
        I18n_month6.putValue("pt_PT",new String("Jun"));
        I18n_month6.putValue("da_DK",new String("Jun"));
        I18n_month6.putValue("fi_FI",new String("Kes"));
        I18n_month6.putValue("nb_NO",new String("Jun"));
        I18n_month6.putValue("nl_NL",new String("Jun"));

        I18n_radiologistByLabel.putValue("de",new String("Radiologe"));
        I18n_radiologistByLabel.putValue("en_US",new String("Radiologist"));
        I18n_radiologistByLabel.putValue("es_MX",new String("Radi\ufffdlogo"));
        I18n_radiologistByLabel.putValue("fr",new String("Radiologue"));
        I18n_radiologistByLabel.putValue("it",new String("Radiologo"));
        I18n_radiologistByLabel.putValue("pt_BR",new String("Radiologista"));
        I18n_radiologistByLabel.putValue("sv_SE",new String("Radiolog"));
        I18n_radiologistByLabel.putValue("pt_PT",new String("Radiologista"));
        I18n_radiologistByLabel.putValue("da_DK",new String("Radiolog"));
        I18n_radiologistByLabel.putValue("fi_FI",new String("Radiologi"));
        I18n_radiologistByLabel.putValue("nb_NO",new String("Radiolog"));
        I18n_radiologistByLabel.putValue("nl_NL",new String("Radioloog"));

        I18n_month5.putValue("de_DE",new String("Mai"));
        I18n_month5.putValue("en_US",new String("May"));
        I18n_month5.putValue("es_MX",new String("mayo"));
        I18n_month5.putValue("fr_FR",new String("mai"));
        I18n_month5.putValue("it_IT",new String("mag"));
        I18n_month5.putValue("pt_BR",new String("mai"));
        I18n_month5.putValue("sv_SE",new String("Maj"));
        I18n_month5.putValue("pt_PT",new String("Mai"));
        I18n_month5.putValue("da_DK",new String("Maj"));
        I18n_month5.putValue("fi_FI",new String("Tou"));
        I18n_month5.putValue("nb_NO",new String("Mai"));
        I18n_month5.putValue("nl_NL",new String("Mei"));

        I18n_month4.putValue("de_DE",new String("Apr"));
        I18n_month4.putValue("en_US",new String("Apr"));
        I18n_month4.putValue("es_MX",new String("abr"));
        I18n_month4.putValue("fr_FR",new String("avr"));
        I18n_month4.putValue("it_IT",new String("apr"));
        I18n_month4.putValue("pt_BR",new String("abr"));
        I18n_month4.putValue("sv_SE",new String("Apr"));
        I18n_month4.putValue("pt_PT",new String("Abr"));
        I18n_month4.putValue("da_DK",new String("Apr"));
        I18n_month4.putValue("fi_FI",new String("Huh"));
        I18n_month4.putValue("nb_NO",new String("Apr"));
        I18n_month4.putValue("nl_NL",new String("Apr"));

        I18n_month3.putValue("de_DE",new String("M\ufffdrz"));
        I18n_month3.putValue("en_US",new String("Mar"));
        I18n_month3.putValue("es_MX",new String("mar"));
        I18n_month3.putValue("fr_FR",new String("mar"));
        I18n_month3.putValue("it_IT",new String("mar"));
        I18n_month3.putValue("pt_BR",new String("mar"));
        I18n_month3.putValue("sv_SE",new String("Mar"));
        I18n_month3.putValue("pt_PT",new String("Mar"));
        I18n_month3.putValue("da_DK",new String("Mar"));
        I18n_month3.putValue("fi_FI",new String("Maa"));
        I18n_month3.putValue("nb_NO",new String("Mar"));
        I18n_month3.putValue("nl_NL",new String("Mrt"));

        I18n_month2.putValue("de_DE",new String("Feb"));
        I18n_month2.putValue("en_US",new String("Feb"));
        I18n_month2.putValue("es_MX",new String("feb"));
        I18n_month2.putValue("fr_FR",new String("f\ufffdv"));
        I18n_month2.putValue("it_IT",new String("feb"));
        I18n_month2.putValue("pt_BR",new String("fev"));
        I18n_month2.putValue("sv_SE",new String("Feb"));
        I18n_month2.putValue("pt_PT",new String("Fev"));
        I18n_month2.putValue("da_DK",new String("Feb"));
        I18n_month2.putValue("fi_FI",new String("Hel"));
        I18n_month2.putValue("nb_NO",new String("Feb"));
        I18n_month2.putValue("nl_NL",new String("Feb"));

        I18n_flipLabel.putValue("de",new String("Kipp"));
        I18n_flipLabel.putValue("en_US",new String("Flip"));
        I18n_flipLabel.putValue("es_MX",new String("Ang."));
        I18n_flipLabel.putValue("fr",new String("Basc"));
        I18n_flipLabel.putValue("it",new String("Rot"));
        I18n_flipLabel.putValue("pt_BR",new String("Vira"));
        I18n_flipLabel.putValue("sv_SE",new String("V\ufffdnda"));
        I18n_flipLabel.putValue("pt_PT",new String("Girar"));
        I18n_flipLabel.putValue("da_DK",new String("Vend"));
        I18n_flipLabel.putValue("fi_FI",new String("K\ufffd\ufffdn"));
        I18n_flipLabel.putValue("nb_NO",new String("Vend"));
        I18n_flipLabel.putValue("nl_NL",new String("Kantelen"));

        I18n_month1.putValue("de_DE",new String("Jan"));
        I18n_month1.putValue("en_US",new String("Jan"));
        I18n_month1.putValue("es_MX",new String("ene"));
        I18n_month1.putValue("fr_FR",new String("jan"));
        I18n_month1.putValue("it_IT",new String("gen"));
        I18n_month1.putValue("pt_BR",new String("jan"));
        I18n_month1.putValue("sv_SE",new String("Jan"));
        I18n_month1.putValue("pt_PT",new String("Jan"));
        I18n_month1.putValue("da_DK",new String("Jan"));
        I18n_month1.putValue("fi_FI",new String("Tam"));
        I18n_month1.putValue("nb_NO",new String("Jan"));
        I18n_month1.putValue("nl_NL",new String("Jan"));

        I18n_reqnumAbrv.putValue("de",new String("Aufn.nr."));
        I18n_reqnumAbrv.putValue("en_US",new String("Req. Number"));
        I18n_reqnumAbrv.putValue("es_MX",new String("N\ufffd petic. de exam."));
        I18n_reqnumAbrv.putValue("fr",new String("N\ufffd dem. exam."));
        I18n_reqnumAbrv.putValue("it",new String("N\ufffd richiesta"));
        I18n_reqnumAbrv.putValue("pt_BR",new String("N\ufffd ped. exam."));
        I18n_reqnumAbrv.putValue("sv_SE",new String("Rek.-nummer"));
        I18n_reqnumAbrv.putValue("pt_PT",new String("Req. N\ufffdmero"));
        I18n_reqnumAbrv.putValue("da_DK",new String("Rek. nummer"));
        I18n_reqnumAbrv.putValue("fi_FI",new String("L\ufffdh. numero"));
        I18n_reqnumAbrv.putValue("nb_NO",new String("Rekv.nummer"));
        I18n_reqnumAbrv.putValue("nl_NL",new String("Req. Nummer"));

        I18n_resAbrv.putValue("de",new String("Aufl"));
        I18n_resAbrv.putValue("en_US",new String("Res"));
        I18n_resAbrv.putValue("es_MX",new String("Res"));
        I18n_resAbrv.putValue("fr",new String("Res"));
        I18n_resAbrv.putValue("it",new String("Ris"));
        I18n_resAbrv.putValue("pt_BR",new String("Res"));
        I18n_resAbrv.putValue("sv_SE",new String("Res"));
        I18n_resAbrv.putValue("pt_PT",new String("Res"));
        I18n_resAbrv.putValue("da_DK",new String("Res"));
        I18n_resAbrv.putValue("fi_FI",new String("Res"));
        I18n_resAbrv.putValue("nb_NO",new String("Res"));
        I18n_resAbrv.putValue("nl_NL",new String("Res"));

        I18n_modalityAbrv.putValue("de",new String("Mod"));
        I18n_modalityAbrv.putValue("en_US",new String("Mod"));
        I18n_modalityAbrv.putValue("es_MX",new String("Moda"));
        I18n_modalityAbrv.putValue("fr",new String("Mod"));
        I18n_modalityAbrv.putValue("it",new String("Mod"));
        I18n_modalityAbrv.putValue("pt_BR",new String("Mod"));
        I18n_modalityAbrv.putValue("sv_SE",new String("Mod"));
        I18n_modalityAbrv.putValue("pt_PT",new String("Mod"));
        I18n_modalityAbrv.putValue("da_DK",new String("Mod"));
        I18n_modalityAbrv.putValue("fi_FI",new String("Mod"));
        I18n_modalityAbrv.putValue("nb_NO",new String("Mod"));
        I18n_modalityAbrv.putValue("nl_NL",new String("Mod"));

        // Only codes 1 and 2 are present. A code of 0 or 3 finds no entry.
        PrepPulse.putValue("1",new String("IR"));
        PrepPulse.putValue("2",new String("DE"));

        I18n_yesValue.putValue("de",new String("Ja"));
        I18n_yesValue.putValue("en_US",new String("Yes"));
        I18n_yesValue.putValue("es_MX",new String("S\ufffd"));
        I18n_yesValue.putValue("fr",new String("Oui"));
        I18n_yesValue.putValue("it",new String("S\ufffd"));
        I18n_yesValue.putValue("pt_BR",new String("Sim"));
        I18n_yesValue.putValue("sv_SE",new String("Ja"));
        I18n_yesValue.putValue("pt_PT",new String("Sim"));
        I18n_yesValue.putValue("da_DK",new String("Ja"));
        I18n_yesValue.putValue("fi_FI",new String("Kyll\ufffd"));
        I18n_yesValue.putValue("nb_NO",new String("Ja"));
        I18n_yesValue.putValue("nl_NL",new String("Ja"));

        // Several locales here use a non-ASCII first character in place of the 'u' of "usec",
        // while others keep the ASCII spelling. The values are stored exactly as written, so their
        // lengths differ between locales.
        I18n_usecLabel.putValue("de",new String("\ufffds"));
        I18n_usecLabel.putValue("en_US",new String("usec"));
        I18n_usecLabel.putValue("es_MX",new String("grados"));
        I18n_usecLabel.putValue("fr",new String("\ufffds"));
        I18n_usecLabel.putValue("it",new String("\ufffdsec"));
        I18n_usecLabel.putValue("pt_BR",new String("\ufffdseg"));
        I18n_usecLabel.putValue("sv_SE",new String("usec"));
        I18n_usecLabel.putValue("pt_PT",new String("usec"));
        I18n_usecLabel.putValue("da_DK",new String("usek"));
        I18n_usecLabel.putValue("fi_FI",new String("us"));
        I18n_usecLabel.putValue("nb_NO",new String("usec"));
        I18n_usecLabel.putValue("nl_NL",new String("usec"));

        I18n_seriesLabel.putValue("de",new String("Serien"));
        I18n_seriesLabel.putValue("en_US",new String("series"));
        I18n_seriesLabel.putValue("es_MX",new String("series"));
        I18n_seriesLabel.putValue("fr",new String("s\ufffdries"));
        I18n_seriesLabel.putValue("it",new String("serie"));
        I18n_seriesLabel.putValue("pt_BR",new String("s\ufffdries"));
        I18n_seriesLabel.putValue("sv_SE",new String("serier"));
        I18n_seriesLabel.putValue("pt_PT",new String("s\ufffdrie"));
        I18n_seriesLabel.putValue("da_DK",new String("serie"));
        I18n_seriesLabel.putValue("fi_FI",new String("sarja"));
        I18n_seriesLabel.putValue("nb_NO",new String("serie"));
        I18n_seriesLabel.putValue("nl_NL",new String("serie"));

        // All twelve keys hold the same value, like RJlineSeparator above. Changing the separator
        // means editing every line, since there is no single shared value.
        lineSeparator.putValue("de",new String("| "));
        lineSeparator.putValue("en_US",new String("| "));
        lineSeparator.putValue("es_MX",new String("| "));
        lineSeparator.putValue("fr",new String("| "));
        lineSeparator.putValue("it",new String("| "));
        lineSeparator.putValue("pt_BR",new String("| "));
        lineSeparator.putValue("sv_SE",new String("| "));
        lineSeparator.putValue("pt_PT",new String("| "));
        lineSeparator.putValue("da_DK",new String("| "));
        lineSeparator.putValue("fi_FI",new String("| "));
        lineSeparator.putValue("nb_NO",new String("| "));
        lineSeparator.putValue("nl_NL",new String("| "));

        I18n_ageLabel.putValue("de",new String("Alt."));
        I18n_ageLabel.putValue("en_US",new String("Age"));
        I18n_ageLabel.putValue("es_MX",new String("Edad"));
        I18n_ageLabel.putValue("fr",new String("Age"));
        I18n_ageLabel.putValue("it",new String("Et\ufffd"));
        I18n_ageLabel.putValue("pt_BR",new String("Idade"));
        I18n_ageLabel.putValue("sv_SE",new String("\ufffdlder"));
        I18n_ageLabel.putValue("pt_PT",new String("Idade"));
        I18n_ageLabel.putValue("da_DK",new String("Alder"));
        I18n_ageLabel.putValue("fi_FI",new String("Ik\ufffd"));
        I18n_ageLabel.putValue("nb_NO",new String("Alder"));
        I18n_ageLabel.putValue("nl_NL",new String("Leeftijd"));

        I18n_weightLabel.putValue("de",new String("Gewicht"));
        I18n_weightLabel.putValue("en_US",new String("Weight"));
        I18n_weightLabel.putValue("es_MX",new String("Peso"));
        I18n_weightLabel.putValue("fr",new String("Poids"));
        I18n_weightLabel.putValue("it",new String("Peso"));
        I18n_weightLabel.putValue("pt_BR",new String("Peso"));
        I18n_weightLabel.putValue("sv_SE",new String("Vikt"));
        I18n_weightLabel.putValue("pt_PT",new String("Peso"));
        I18n_weightLabel.putValue("da_DK",new String("V\ufffdgt"));
        I18n_weightLabel.putValue("fi_FI",new String("Paino"));
        I18n_weightLabel.putValue("nb_NO",new String("Vekt"));
        I18n_weightLabel.putValue("nl_NL",new String("Gewicht"));

        // Patian shares its key set with Sex (1 to 3). Its values are single uppercase letters,
        // and only key 1 holds the same letter as in Sex.
        Patian.putValue("1",new String("M"));
        Patian.putValue("2",new String("D"));
        Patian.putValue("3",new String("W"));

        I18n_image1Label.putValue("de",new String("Ein Bild"));
        I18n_image1Label.putValue("en_US",new String("one image"));
        I18n_image1Label.putValue("es_MX",new String("una imagen"));
        I18n_image1Label.putValue("fr",new String("une image"));
        I18n_image1Label.putValue("it",new String("un'immagine"));
        I18n_image1Label.putValue("pt_BR",new String("uma imagem"));
        I18n_image1Label.putValue("sv_SE",new String("en bild"));
        I18n_image1Label.putValue("pt_PT",new String("uma image"));
        I18n_image1Label.putValue("da_DK",new String("\ufffdt billede"));
        I18n_image1Label.putValue("fi_FI",new String("1 kuva"));
        I18n_image1Label.putValue("nb_NO",new String("ett bilde"));
        I18n_image1Label.putValue("nl_NL",new String("\ufffd\ufffdn afbeelding"));

        I18n_patNameAbrv.putValue("de",new String("Pat.name"));
        I18n_patNameAbrv.putValue("en_US",new String("Pat. name"));
        I18n_patNameAbrv.putValue("es_MX",new String("Nombre pac."));
        I18n_patNameAbrv.putValue("fr",new String("Nom Pat"));
        I18n_patNameAbrv.putValue("it",new String("Nome Paz.te"));
        I18n_patNameAbrv.putValue("pt_BR",new String("Nome Pac."));
        I18n_patNameAbrv.putValue("sv_SE",new String("Pat.-namn"));
        I18n_patNameAbrv.putValue("pt_PT",new String("Pat. Nome"));
        I18n_patNameAbrv.putValue("da_DK",new String("Pat. Navn"));
        I18n_patNameAbrv.putValue("fi_FI",new String("Pot. nimi"));
        I18n_patNameAbrv.putValue("nb_NO",new String("Pas.navn"));
        I18n_patNameAbrv.putValue("nl_NL",new String("Pat. Naam"));

        // The value is identical under all twelve locale keys. The per-locale lines are still
        // needed so that an exact lookup with any of these keys finds an entry. I18n_psdAbrv,
        // I18n_numExitationsAbrv and I18n_algAbrv follow the same pattern.
        I18n_ppsAbrv.putValue("de",new String("PPS"));
        I18n_ppsAbrv.putValue("en_US",new String("PPS"));
        I18n_ppsAbrv.putValue("es_MX",new String("PPS"));
        I18n_ppsAbrv.putValue("fr",new String("PPS"));
        I18n_ppsAbrv.putValue("it",new String("PPS"));
        I18n_ppsAbrv.putValue("pt_BR",new String("PPS"));
        I18n_ppsAbrv.putValue("sv_SE",new String("PPS"));
        I18n_ppsAbrv.putValue("pt_PT",new String("PPS"));
        I18n_ppsAbrv.putValue("da_DK",new String("PPS"));
        I18n_ppsAbrv.putValue("fi_FI",new String("PPS"));
        I18n_ppsAbrv.putValue("nb_NO",new String("PPS"));
        I18n_ppsAbrv.putValue("nl_NL",new String("PPS"));

        // I18n_tagLabel, I18n_tagfaLabel and I18n_tagorLabel form a family of tag wordings in
        // three separate tables. Some entries carry trailing spaces, as in en_US-adjacent nl_NL
        // "Kantelhoek Tag " and pt_PT here, and those spaces are stored as part of the value.
        I18n_tagfaLabel.putValue("de",new String("Musterbezogener Rotationswinkel"));
        I18n_tagfaLabel.putValue("en_US",new String("Tag Flip Angle"));
        I18n_tagfaLabel.putValue("es_MX",new String("Grado de angulaci\ufffdn de marca"));
        I18n_tagfaLabel.putValue("fr",new String("Angle de rotation rep\ufffdres"));
        I18n_tagfaLabel.putValue("it",new String("Flip angle del rif."));
        I18n_tagfaLabel.putValue("pt_BR",new String("\ufffdngulo de desvio da marca"));
        I18n_tagfaLabel.putValue("sv_SE",new String("Tagga flipvinkel"));
        I18n_tagfaLabel.putValue("pt_PT",new String("\ufffdngulo de invers\ufffdo da etiqueta "));
        I18n_tagfaLabel.putValue("da_DK",new String("M\ufffdr.vendVink"));
        I18n_tagfaLabel.putValue("fi_FI",new String("Tag k\ufffd\ufffdnt\ufffdkul"));
        I18n_tagfaLabel.putValue("nb_NO",new String("Mrklapp, vend.vink"));
        I18n_tagfaLabel.putValue("nl_NL",new String("Kantelhoek Tag "));

        // This is the reverse of MonthTable's two-digit entries: English three-letter
        // abbreviations map to "01" through "12". Keys are case-sensitive strings as written, so
        // "JAN" or "jan" has no entry. Only English abbreviations are keys, so localized month
        // names from the I18n_month tables resolve only where they match the English spelling.
        TableMonth.putValue("Jan",new String("01"));
        TableMonth.putValue("Feb",new String("02"));
        TableMonth.putValue("Mar",new String("03"));
        TableMonth.putValue("Apr",new String("04"));
        TableMonth.putValue("May",new String("05"));
        TableMonth.putValue("Jun",new String("06"));
        TableMonth.putValue("Jul",new String("07"));
        TableMonth.putValue("Aug",new String("08"));
        TableMonth.putValue("Sep",new String("09"));
        TableMonth.putValue("Oct",new String("10"));
        TableMonth.putValue("Nov",new String("11"));
        TableMonth.putValue("Dec",new String("12"));

        I18n_examLabel.putValue("de",new String("Unters."));
        I18n_examLabel.putValue("en_US",new String("Exam"));
        I18n_examLabel.putValue("es_MX",new String("Examen"));
        I18n_examLabel.putValue("fr",new String("Examen"));
        I18n_examLabel.putValue("it",new String("Esame"));
        I18n_examLabel.putValue("pt_BR",new String("Exame"));
        I18n_examLabel.putValue("sv_SE",new String("Unders\ufffdkning"));
        I18n_examLabel.putValue("pt_PT",new String("Exame"));
        I18n_examLabel.putValue("da_DK",new String("Unds."));
        I18n_examLabel.putValue("fi_FI",new String("Tutk"));
        I18n_examLabel.putValue("nb_NO",new String("Unders\ufffdk."));
        I18n_examLabel.putValue("nl_NL",new String("Onderzoek"));

        I18n_examination0Label.putValue("de",new String("Keine Unters."));
        I18n_examination0Label.putValue("en_US",new String("no examination"));
        I18n_examination0Label.putValue("es_MX",new String("sin examen"));
        I18n_examination0Label.putValue("fr",new String("aucun examen"));
        I18n_examination0Label.putValue("it",new String("nessun esame"));
        I18n_examination0Label.putValue("pt_BR",new String("nenhum exame"));
        I18n_examination0Label.putValue("sv_SE",new String("ingen unders\ufffdkning"));
        I18n_examination0Label.putValue("pt_PT",new String("sem exames"));
        I18n_examination0Label.putValue("da_DK",new String("ingen unders."));
        I18n_examination0Label.putValue("fi_FI",new String("tutk. lkm."));
        I18n_examination0Label.putValue("nb_NO",new String("ingen unders\ufffdk."));
        I18n_examination0Label.putValue("nl_NL",new String("geen onderzoek"));

        I18n_tagorLabel.putValue("de",new String("Musterausrichtung"));
        I18n_tagorLabel.putValue("en_US",new String("Tag Orientation"));
        I18n_tagorLabel.putValue("es_MX",new String("Orientaci\ufffdn de marca"));
        I18n_tagorLabel.putValue("fr",new String("Orientation rep\ufffdres"));
        I18n_tagorLabel.putValue("it",new String("Orientazione del rif."));
        I18n_tagorLabel.putValue("pt_BR",new String("Orienta\ufffd\ufffdo da marca"));
        I18n_tagorLabel.putValue("sv_SE",new String("Tagga orientering"));
        I18n_tagorLabel.putValue("pt_PT",new String("Orienta\ufffd\ufffdo da etiqueta"));
        I18n_tagorLabel.putValue("da_DK",new String("M\ufffdrkeretning"));
        I18n_tagorLabel.putValue("fi_FI",new String("Tag suunta"));
        I18n_tagorLabel.putValue("nb_NO",new String("Merkelapp, retn"));
        I18n_tagorLabel.putValue("nl_NL",new String("Tagori\ufffdntatie"));

        I18n_fieldOfViewAbrv.putValue("de",new String("FOV"));
        I18n_fieldOfViewAbrv.putValue("en_US",new String("FOV"));
        I18n_fieldOfViewAbrv.putValue("es_MX",new String("FOV"));
        I18n_fieldOfViewAbrv.putValue("fr",new String("FOV"));
        I18n_fieldOfViewAbrv.putValue("it",new String("FOV"));
        I18n_fieldOfViewAbrv.putValue("pt_BR",new String("FOV"));
        I18n_fieldOfViewAbrv.putValue("sv_SE",new String("Bildf\ufffdlt (FOV)"));
        I18n_fieldOfViewAbrv.putValue("pt_PT",new String("FOV"));
        I18n_fieldOfViewAbrv.putValue("da_DK",new String("FOV"));
        I18n_fieldOfViewAbrv.putValue("fi_FI",new String("FOV"));
        I18n_fieldOfViewAbrv.putValue("nb_NO",new String("FOV"));
        I18n_fieldOfViewAbrv.putValue("nl_NL",new String("FOV"));

        I18n_landmarkLabel.putValue("de",new String("Ref.marke"));
        I18n_landmarkLabel.putValue("en_US",new String("Landmark"));
        I18n_landmarkLabel.putValue("es_MX",new String("Centraje"));
        I18n_landmarkLabel.putValue("fr",new String("Rep\ufffdre"));
        I18n_landmarkLabel.putValue("it",new String("Marcatura"));
        I18n_landmarkLabel.putValue("pt_BR",new String("Marca\ufffd\ufffdo"));
        I18n_landmarkLabel.putValue("sv_SE",new String("Riktm\ufffdrke"));
        I18n_landmarkLabel.putValue("pt_PT",new String("Marco"));
        I18n_landmarkLabel.putValue("da_DK",new String("Landmark"));
        I18n_landmarkLabel.putValue("fi_FI",new String("Rajamerk"));
        I18n_landmarkLabel.putValue("nb_NO",new String("Orient.mrk"));
        I18n_landmarkLabel.putValue("nl_NL",new String("Ori\ufffdntatiepunt"));

        I18n_gantryAbrv.putValue("de",new String("Gntry"));
        I18n_gantryAbrv.putValue("en_US",new String("Gntry"));
        I18n_gantryAbrv.putValue("es_MX",new String("Esta."));
        I18n_gantryAbrv.putValue("fr",new String("Statf"));
        I18n_gantryAbrv.putValue("it",new String("G.try"));
        I18n_gantryAbrv.putValue("pt_BR",new String("Gntry"));
        I18n_gantryAbrv.putValue("sv_SE",new String("Gntry"));
        I18n_gantryAbrv.putValue("pt_PT",new String("Entrada"));
        I18n_gantryAbrv.putValue("da_DK",new String("Gntri"));
        I18n_gantryAbrv.putValue("fi_FI",new String("Gntry"));
        I18n_gantryAbrv.putValue("nb_NO",new String("Gntry"));
        I18n_gantryAbrv.putValue("nl_NL",new String("Gntry"));

        I18n_imgAbrv.putValue("de",new String("Bild"));
        I18n_imgAbrv.putValue("en_US",new String("Img"));
        I18n_imgAbrv.putValue("es_MX",new String("Img"));
        I18n_imgAbrv.putValue("fr",new String("Imge"));
        I18n_imgAbrv.putValue("it",new String("Img"));
        I18n_imgAbrv.putValue("pt_BR",new String("Imag"));
        I18n_imgAbrv.putValue("sv_SE",new String("Bild"));
        I18n_imgAbrv.putValue("pt_PT",new String("Img"));
        I18n_imgAbrv.putValue("da_DK",new String("Img"));
        I18n_imgAbrv.putValue("fi_FI",new String("Img"));
        I18n_imgAbrv.putValue("nb_NO",new String("Bld"));
        I18n_imgAbrv.putValue("nl_NL",new String("Img"));

        I18n_front.putValue("de",new String("Vorne"));
        I18n_front.putValue("en_US",new String("front"));
        I18n_front.putValue("es_MX",new String("al frente"));
        I18n_front.putValue("fr",new String("frontale"));
        I18n_front.putValue("it",new String("frontale"));
        I18n_front.putValue("pt_BR",new String("frontal"));
        I18n_front.putValue("sv_SE",new String("fram"));
        I18n_front.putValue("pt_PT",new String("frente"));
        I18n_front.putValue("da_DK",new String("front"));
        I18n_front.putValue("fi_FI",new String("etu"));
        I18n_front.putValue("nb_NO",new String("front"));
        I18n_front.putValue("nl_NL",new String("voorkant"));

        I18n_nameLabel.putValue("de",new String("Name"));
        I18n_nameLabel.putValue("en_US",new String("Name"));
        I18n_nameLabel.putValue("es_MX",new String("Nombre"));
        I18n_nameLabel.putValue("fr",new String("Nom"));
        I18n_nameLabel.putValue("it",new String("Nome"));
        I18n_nameLabel.putValue("pt_BR",new String("Nome"));
        I18n_nameLabel.putValue("sv_SE",new String("Namn"));
        I18n_nameLabel.putValue("pt_PT",new String("Nome"));
        I18n_nameLabel.putValue("da_DK",new String("Navn"));
        I18n_nameLabel.putValue("fi_FI",new String("Nimi"));
        I18n_nameLabel.putValue("nb_NO",new String("Navn"));
        I18n_nameLabel.putValue("nl_NL",new String("Naam"));

        I18n_seriesDescriptionLabel.putValue("de",new String("Serienbeschreibung"));
        I18n_seriesDescriptionLabel.putValue("en_US",new String("Series description"));
        I18n_seriesDescriptionLabel.putValue("es_MX",new String("Descrip. de serie"));
        I18n_seriesDescriptionLabel.putValue("fr",new String("Description s\ufffdrie"));
        I18n_seriesDescriptionLabel.putValue("it",new String("Descrizione serie"));
        I18n_seriesDescriptionLabel.putValue("pt_BR",new String("Descri\ufffd\ufffdo de s\ufffdrie"));
        I18n_seriesDescriptionLabel.putValue("sv_SE",new String("Seriebeskrivning"));
        I18n_seriesDescriptionLabel.putValue("pt_PT",new String("Descri\ufffd\ufffdo da s\ufffdrie"));
        I18n_seriesDescriptionLabel.putValue("da_DK",new String("Seriebeskrivelse"));
        I18n_seriesDescriptionLabel.putValue("fi_FI",new String("Sarjan kuvaus"));
        I18n_seriesDescriptionLabel.putValue("nb_NO",new String("Seriebeskrivelse"));
        I18n_seriesDescriptionLabel.putValue("nl_NL",new String("Seriebeschrijving"));

        I18n_matrixAbrv.putValue("de",new String("Matrx"));
        I18n_matrixAbrv.putValue("en_US",new String("Matrx"));
        I18n_matrixAbrv.putValue("es_MX",new String("Matrz"));
        I18n_matrixAbrv.putValue("fr",new String("Matrc"));
        I18n_matrixAbrv.putValue("it",new String("Mt.ce"));
        I18n_matrixAbrv.putValue("pt_BR",new String("Matrx"));
        I18n_matrixAbrv.putValue("sv_SE",new String("Matris"));
        I18n_matrixAbrv.putValue("pt_PT",new String("Matrx"));
        I18n_matrixAbrv.putValue("da_DK",new String("Matrx"));
        I18n_matrixAbrv.putValue("fi_FI",new String("Matr."));
        I18n_matrixAbrv.putValue("nb_NO",new String("Matr"));
        I18n_matrixAbrv.putValue("nl_NL",new String("Matrx"));

        // Keys run from 0 to 40 without gaps, giving 41 entries. Code 14's value repeats under 26,
        // 34 and 35, so several codes display identically, and a reverse lookup from text to code
        // cannot recover which one was used.
        MachineType.putValue("0",new String("Foreign"));
        MachineType.putValue("1",new String("Genesis image"));
        MachineType.putValue("2",new String("HPS1440"));
        MachineType.putValue("3",new String("TDS 2010"));
        MachineType.putValue("4",new String("TDS 2020"));
        MachineType.putValue("5",new String("TDS 2060"));
        MachineType.putValue("6",new String("Signa"));
        MachineType.putValue("7",new String("CT9800"));
        MachineType.putValue("8",new String("CT9800 Q"));
        MachineType.putValue("9",new String("CT9800 QHL"));
        MachineType.putValue("10",new String("EMI_9800"));
        MachineType.putValue("11",new String("CT_8800_9800"));
        MachineType.putValue("12",new String("CT9600"));
        MachineType.putValue("13",new String("CT HiLight Adv"));
        MachineType.putValue("14",new String("CT HiSpeed Adv"));
        MachineType.putValue("15",new String("CT HiSpeed Adv VX"));
        MachineType.putValue("16",new String("RESONA"));
        MachineType.putValue("17",new String("VECTRA"));
        MachineType.putValue("18",new String("MR MAX"));
        MachineType.putValue("19",new String("CTMAX"));
        MachineType.putValue("20",new String("CTPACE"));
        MachineType.putValue("21",new String("CTSYTEC 2000"));
        MachineType.putValue("22",new String("CTSYTEC 3000"));
        MachineType.putValue("23",new String("CTSYTEC 4000"));
        MachineType.putValue("24",new String("CTSYTEC 6000"));
        MachineType.putValue("25",new String("CTSYTEC 8000"));
        MachineType.putValue("26",new String("CT HiSpeed Adv"));
        MachineType.putValue("27",new String("SIGNA PERFORMANCE PLUS"));
        MachineType.putValue("28",new String("SIGNA ADVANTAGE"));
        MachineType.putValue("29",new String("RESONA PLUS"));
        MachineType.putValue("30",new String("MR MAX PLUS"));
        MachineType.putValue("31",new String("MR MAX COMPACT"));
        MachineType.putValue("32",new String("MRVECTRA"));
        MachineType.putValue("33",new String("SIERRA"));
        MachineType.putValue("34",new String("CT HiSpeed Adv"));
        MachineType.putValue("35",new String("CT HiSpeed Adv"));
        MachineType.putValue("36",new String("GE PRODUCT"));
        MachineType.putValue("37",new String("NON GE PRODUCT"));
        MachineType.putValue("38",new String("HiSpeed CT/i"));
        MachineType.putValue("39",new String("SIGNA VMX"));
        MachineType.putValue("40",new String("SIGNA LIGHTNING"));

        // This is the same mapping as AllSerieType for codes 1 to 40, but without a "0" key. A
        // zero code therefore resolves in AllSerieType and not here.
        SerieType.putValue("1",new String("PROSP"));
        SerieType.putValue("2",new String("RETRO"));
        SerieType.putValue("3",new String("SCOUT"));
        SerieType.putValue("4",new String("RFMT"));
        SerieType.putValue("5",new String("SSAVE"));
        SerieType.putValue("6",new String("XENON"));
        SerieType.putValue("7",new String("3D"));
        SerieType.putValue("8",new String("SERV"));
        SerieType.putValue("9",new String("PJN"));
        SerieType.putValue("21",new String("COMB"));
        SerieType.putValue("22",new String("PROC"));
        SerieType.putValue("40",new String("CTINT"));

        I18n_rtpointLabel.putValue("de",new String("Atemausl\ufffdsungspunkt"));
        I18n_rtpointLabel.putValue("en_US",new String("Respiratory Gating Trigger Point"));
        I18n_rtpointLabel.putValue("es_MX",new String("Punto de disparo de sincro. respiratoria"));
        I18n_rtpointLabel.putValue("fr",new String("Point de d\ufffdclenchement de synchro respiratoire"));
        I18n_rtpointLabel.putValue("it",new String("Punto di azionamento gating respiratorio"));
        I18n_rtpointLabel.putValue("pt_BR",new String("Ponto de disparo de sincroniza\ufffd\ufffdo respirat\ufffdria"));
        I18n_rtpointLabel.putValue("sv_SE",new String("Respiratorisk triggnings-/aktiveringspunkt"));
        I18n_rtpointLabel.putValue("pt_PT",new String("Ponto de disparo de portagem respirat\ufffdria "));
        I18n_rtpointLabel.putValue("da_DK",new String("Punkt for resp. gating udl\ufffdser"));
        I18n_rtpointLabel.putValue("fi_FI",new String("Hengitystie-Gating laukaisupiste"));
        I18n_rtpointLabel.putValue("nb_NO",new String("Respiratory Gating Trigger-pkt"));
        I18n_rtpointLabel.putValue("nl_NL",new String("Respiratory Gating Trigger Point"));

        I18n_archiveAbrv.putValue("de",new String("A"));
        I18n_archiveAbrv.putValue("en_US",new String("A"));
        I18n_archiveAbrv.putValue("es_MX",new String("A"));
        I18n_archiveAbrv.putValue("fr",new String("A"));
        I18n_archiveAbrv.putValue("it",new String("A"));
        I18n_archiveAbrv.putValue("pt_BR",new String("A"));
        I18n_archiveAbrv.putValue("sv_SE",new String("A"));
        I18n_archiveAbrv.putValue("pt_PT",new String("A"));
        I18n_archiveAbrv.putValue("da_DK",new String("A"));
        I18n_archiveAbrv.putValue("fi_FI",new String("A"));
        I18n_archiveAbrv.putValue("nb_NO",new String("A"));
        I18n_archiveAbrv.putValue("nl_NL",new String("A"));

        // The four keys are exactly the F-suffixed orientations. Each value matches the non-blank
        // FLAnnotTable entry for the same key with the slash removed: "0F" gives "LR" here and
        // "L/R" there, while "180F" gives "TB" here and "T/B" there.
        FlipPossibilities.putValue("0F",new String("LR"));
        FlipPossibilities.putValue("90F",new String("LR"));
        FlipPossibilities.putValue("180F",new String("TB"));
        FlipPossibilities.putValue("270F",new String("TB"));

        I18n_dateLabel.putValue("de",new String("Datum"));
        I18n_dateLabel.putValue("en_US",new String("Date"));
        I18n_dateLabel.putValue("es_MX",new String("Fecha"));
        I18n_dateLabel.putValue("fr",new String("Date"));
        I18n_dateLabel.putValue("it",new String("Data"));
        I18n_dateLabel.putValue("pt_BR",new String("Data"));
        I18n_dateLabel.putValue("sv_SE",new String("Datum"));
        I18n_dateLabel.putValue("pt_PT",new String("Data"));
        I18n_dateLabel.putValue("da_DK",new String("Dato"));
        I18n_dateLabel.putValue("fi_FI",new String("Pvm"));
        I18n_dateLabel.putValue("nb_NO",new String("Dato"));
        I18n_dateLabel.putValue("nl_NL",new String("Datum"));

        // Keys 0, 0F and 180F are absent, and both "90F" and "270F" map to "90". These values
        // equal the trimmed ROTAnnotTable entries for the same keys, so the two tables need to
        // change together.
        RotatePossibilities.putValue("90",new String("90"));
        RotatePossibilities.putValue("180",new String("180"));
        RotatePossibilities.putValue("270",new String("270"));
        RotatePossibilities.putValue("90F",new String("90"));
        RotatePossibilities.putValue("270F",new String("90"));

        // Keys are the powers of two 1, 2, 4 and 8. A sum such as 3 or 12 has no entry, so only a
        // single code resolves here.
        Position.putValue("1",new String("Supine"));
        Position.putValue("2",new String("Prone"));
        Position.putValue("4",new String("Decubitus Left"));
        Position.putValue("8",new String("Decubitus Right"));

        I18n_numberAbrv.putValue("de",new String("Nr."));
        I18n_numberAbrv.putValue("en_US",new String("Nb"));
        I18n_numberAbrv.putValue("es_MX",new String("N\ufffd"));
        I18n_numberAbrv.putValue("fr",new String("Nb"));
        I18n_numberAbrv.putValue("it",new String("N."));
        I18n_numberAbrv.putValue("pt_BR",new String("N\ufffd"));
        I18n_numberAbrv.putValue("sv_SE",new String("Nb"));
        I18n_numberAbrv.putValue("pt_PT",new String("Nb"));
        I18n_numberAbrv.putValue("da_DK",new String("Nb"));
        I18n_numberAbrv.putValue("fi_FI",new String("Nb"));
        I18n_numberAbrv.putValue("nb_NO",new String("Nb"));
        I18n_numberAbrv.putValue("nl_NL",new String("Nb"));

        I18n_examination1Label.putValue("de",new String("Eine Unters."));
        I18n_examination1Label.putValue("en_US",new String("one examination"));
        I18n_examination1Label.putValue("es_MX",new String("un examen"));
        I18n_examination1Label.putValue("fr",new String("un examen"));
        I18n_examination1Label.putValue("it",new String("un esame"));
        I18n_examination1Label.putValue("pt_BR",new String("um exame"));
        I18n_examination1Label.putValue("sv_SE",new String("en unders\ufffdkning"));
        I18n_examination1Label.putValue("pt_PT",new String("um exame"));
        I18n_examination1Label.putValue("da_DK",new String("\ufffdn unders\ufffdgel."));
        I18n_examination1Label.putValue("fi_FI",new String("yksi tutkimus"));
        I18n_examination1Label.putValue("nb_NO",new String("en unders\ufffdkelse"));
        I18n_examination1Label.putValue("nl_NL",new String("\ufffd\ufffdn onderzoek"));

        I18n_tagLabel.putValue("de",new String("Muster"));
        I18n_tagLabel.putValue("en_US",new String("Tag"));
        I18n_tagLabel.putValue("es_MX",new String("Marca"));
        I18n_tagLabel.putValue("fr",new String("Rep\ufffdres"));
        I18n_tagLabel.putValue("it",new String("Rif."));
        I18n_tagLabel.putValue("pt_BR",new String("Marca"));
        I18n_tagLabel.putValue("sv_SE",new String("Tagga"));
        I18n_tagLabel.putValue("pt_PT",new String("Etiqueta"));
        I18n_tagLabel.putValue("da_DK",new String("M\ufffdr"));
        I18n_tagLabel.putValue("fi_FI",new String("Tag"));
        I18n_tagLabel.putValue("nb_NO",new String("Mrklapp"));
        I18n_tagLabel.putValue("nl_NL",new String("Tag"));

        I18n_locationAbrv.putValue("de",new String("Pos."));
        I18n_locationAbrv.putValue("en_US",new String("Loc"));
        I18n_locationAbrv.putValue("es_MX",new String("Ubic."));
        I18n_locationAbrv.putValue("fr",new String("Emp"));
        I18n_locationAbrv.putValue("it",new String("Pos"));
        I18n_locationAbrv.putValue("pt_BR",new String("Loc"));
        I18n_locationAbrv.putValue("sv_SE",new String("Plats"));
        I18n_locationAbrv.putValue("pt_PT",new String("Loc"));
        I18n_locationAbrv.putValue("da_DK",new String("Loc"));
        I18n_locationAbrv.putValue("fi_FI",new String("Sij"));
        I18n_locationAbrv.putValue("nb_NO",new String("Lok"));
        I18n_locationAbrv.putValue("nl_NL",new String("Loc"));

        I18n_imgMatrxAbrv.putValue("de",new String("Bildmatrix"));
        I18n_imgMatrxAbrv.putValue("en_US",new String("Img Matrx"));
        I18n_imgMatrxAbrv.putValue("es_MX",new String("Matriz img."));
        I18n_imgMatrxAbrv.putValue("fr",new String("Matrice Imge"));
        I18n_imgMatrxAbrv.putValue("it",new String("Mat.ce Im"));
        I18n_imgMatrxAbrv.putValue("pt_BR",new String("Matriz Imag"));
        I18n_imgMatrxAbrv.putValue("sv_SE",new String("Bildmatris"));
        I18n_imgMatrxAbrv.putValue("pt_PT",new String("Img Matrx"));
        I18n_imgMatrxAbrv.putValue("da_DK",new String("Img Matrx"));
        I18n_imgMatrxAbrv.putValue("fi_FI",new String("Img matr."));
        I18n_imgMatrxAbrv.putValue("nb_NO",new String("Img Matrx"));
        I18n_imgMatrxAbrv.putValue("nl_NL",new String("Img Matrx"));

        I18n_imgCenterAbrv.putValue("de",new String("Bd.ztr"));
        I18n_imgCenterAbrv.putValue("en_US",new String("Im Ctr"));
        I18n_imgCenterAbrv.putValue("es_MX",new String("Ctr im"));
        I18n_imgCenterAbrv.putValue("fr",new String("Ctr Im"));
        I18n_imgCenterAbrv.putValue("it",new String("Cnt Im"));
        I18n_imgCenterAbrv.putValue("pt_BR",new String("Im Ctr"));
        I18n_imgCenterAbrv.putValue("sv_SE",new String("Bildctr"));
        I18n_imgCenterAbrv.putValue("pt_PT",new String("Im Ctr"));
        I18n_imgCenterAbrv.putValue("da_DK",new String("Im Ctr"));
        I18n_imgCenterAbrv.putValue("fi_FI",new String("Im kes"));
        I18n_imgCenterAbrv.putValue("nb_NO",new String("Im Ctr"));
        I18n_imgCenterAbrv.putValue("nl_NL",new String("Im Ctr"));

        I18n_seriesAbrv.putValue("de",new String("Serie"));
        I18n_seriesAbrv.putValue("en_US",new String("Ser"));
        I18n_seriesAbrv.putValue("es_MX",new String("Ser"));
        I18n_seriesAbrv.putValue("fr",new String("S\ufffdr"));
        I18n_seriesAbrv.putValue("it",new String("Ser"));
        I18n_seriesAbrv.putValue("pt_BR",new String("S\ufffdr"));
        I18n_seriesAbrv.putValue("sv_SE",new String("Ser"));
        I18n_seriesAbrv.putValue("pt_PT",new String("Ser"));
        I18n_seriesAbrv.putValue("da_DK",new String("Ser"));
        I18n_seriesAbrv.putValue("fi_FI",new String("Sar"));
        I18n_seriesAbrv.putValue("nb_NO",new String("Ser"));
        I18n_seriesAbrv.putValue("nl_NL",new String("Ser"));

        I18n_triggerDelayAbrv.putValue("de",new String("VERZ\ufffdG"));
        I18n_triggerDelayAbrv.putValue("en_US",new String("TDEL"));
        I18n_triggerDelayAbrv.putValue("es_MX",new String("PLZDIS"));
        I18n_triggerDelayAbrv.putValue("fr",new String("TDEL"));
        I18n_triggerDelayAbrv.putValue("it",new String("RITSIN"));
        I18n_triggerDelayAbrv.putValue("pt_BR",new String("TDEL"));
        I18n_triggerDelayAbrv.putValue("sv_SE",new String("TDEL"));
        I18n_triggerDelayAbrv.putValue("pt_PT",new String("TDEL"));
        I18n_triggerDelayAbrv.putValue("da_DK",new String("TDEL"));
        I18n_triggerDelayAbrv.putValue("fi_FI",new String("TDEL"));
        I18n_triggerDelayAbrv.putValue("nb_NO",new String("TDEL"));
        I18n_triggerDelayAbrv.putValue("nl_NL",new String("TDEL"));

        I18n_numExitationsAbrv.putValue("de",new String("NEX"));
        I18n_numExitationsAbrv.putValue("en_US",new String("NEX"));
        I18n_numExitationsAbrv.putValue("es_MX",new String("NEX"));
        I18n_numExitationsAbrv.putValue("fr",new String("NEX"));
        I18n_numExitationsAbrv.putValue("it",new String("NEX"));
        I18n_numExitationsAbrv.putValue("pt_BR",new String("NEX"));
        I18n_numExitationsAbrv.putValue("sv_SE",new String("NEX"));
        I18n_numExitationsAbrv.putValue("pt_PT",new String("NEX"));
        I18n_numExitationsAbrv.putValue("da_DK",new String("NEX"));
        I18n_numExitationsAbrv.putValue("fi_FI",new String("NEX"));
        I18n_numExitationsAbrv.putValue("nb_NO",new String("NEX"));
        I18n_numExitationsAbrv.putValue("nl_NL",new String("NEX"));

        I18n_scoutRangeLabel.putValue("de",new String("Scout-Bereich"));
        I18n_scoutRangeLabel.putValue("en_US",new String("Scout range"));
        I18n_scoutRangeLabel.putValue("es_MX",new String("Rango scout"));
        I18n_scoutRangeLabel.putValue("fr",new String("Limites Scout"));
        I18n_scoutRangeLabel.putValue("it",new String("Gamma di Scout"));
        I18n_scoutRangeLabel.putValue("pt_BR",new String("Varia\ufffd\ufffdo de Explorador"));
        I18n_scoutRangeLabel.putValue("sv_SE",new String("Scout-omf\ufffdng"));
        I18n_scoutRangeLabel.putValue("pt_PT",new String("Varia\ufffd\ufffdo do scout "));
        I18n_scoutRangeLabel.putValue("da_DK",new String("Arb.bill.omr."));
        I18n_scoutRangeLabel.putValue("fi_FI",new String("Scout-alue"));
        I18n_scoutRangeLabel.putValue("nb_NO",new String("Speideomr."));
        I18n_scoutRangeLabel.putValue("nl_NL",new String("Scoutbereik"));

        // Keys 1 to 38 are contiguous with no "0", and every value ends with one trailing space.
        // VasCollapse uses 3, 4, 5 and 7 for "R/L ", "A/P ", "S/I " and "ALL ", while Flax uses 4,
        // 2, 1 and 7 for the same letters without the space. A code meant for one table cannot be
        // passed to the other.
        VasCollapse.putValue("1",new String("COL "));
        VasCollapse.putValue("2",new String("MAG "));
        VasCollapse.putValue("3",new String("R/L "));
        VasCollapse.putValue("4",new String("A/P "));
        VasCollapse.putValue("5",new String("S/I "));
        VasCollapse.putValue("6",new String("PJN "));
        VasCollapse.putValue("7",new String("ALL "));
        VasCollapse.putValue("8",new String("OMAG "));
        VasCollapse.putValue("9",new String("OR/L "));
        VasCollapse.putValue("10",new String("OA/P "));
        VasCollapse.putValue("11",new String("OS/I "));
        VasCollapse.putValue("12",new String("OALL "));
        VasCollapse.putValue("13",new String("OCOL "));
        VasCollapse.putValue("14",new String("T2 "));
        VasCollapse.putValue("15",new String("CMB "));
        VasCollapse.putValue("16",new String("DTI "));
        VasCollapse.putValue("17",new String("eADC "));
        VasCollapse.putValue("18",new String("FA "));
        VasCollapse.putValue("19",new String("T2WT "));
        VasCollapse.putValue("20",new String("ADC "));
        VasCollapse.putValue("21",new String("SDC "));
        VasCollapse.putValue("22",new String("VDC "));
        VasCollapse.putValue("23",new String("MDC "));
        VasCollapse.putValue("24",new String("VR "));
        VasCollapse.putValue("25",new String("RA "));
        VasCollapse.putValue("26",new String("SA-Ua "));
        VasCollapse.putValue("27",new String("VA-Ua "));
        VasCollapse.putValue("28",new String("VS-Ua "));
        VasCollapse.putValue("29",new String("MinEV "));
        VasCollapse.putValue("30",new String("MidEV "));
        VasCollapse.putValue("31",new String("MaxEV "));
        VasCollapse.putValue("32",new String("VAR "));
        VasCollapse.putValue("33",new String("SUB "));
        VasCollapse.putValue("34",new String("W "));
        VasCollapse.putValue("35",new String("F "));
        VasCollapse.putValue("36",new String("InPh "));
        VasCollapse.putValue("37",new String("OutPh "));
        VasCollapse.putValue("38",new String("Fmap "));

        I18n_coilLabel.putValue("de",new String("Spule"));
        I18n_coilLabel.putValue("en_US",new String("Coil"));
        I18n_coilLabel.putValue("es_MX",new String("Bobina"));
        I18n_coilLabel.putValue("fr",new String("Antenne"));
        I18n_coilLabel.putValue("it",new String("Bobina"));
        I18n_coilLabel.putValue("pt_BR",new String("Bobina"));
        I18n_coilLabel.putValue("sv_SE",new String("Spole"));
        I18n_coilLabel.putValue("pt_PT",new String("Bobina"));
        I18n_coilLabel.putValue("da_DK",new String("AlSpoleg"));
        I18n_coilLabel.putValue("fi_FI",new String("Kela"));
        I18n_coilLabel.putValue("nb_NO",new String("Coil"));
        I18n_coilLabel.putValue("nl_NL",new String("Spoel"));

        I18n_prone.putValue("de",new String("Bauch"));
        I18n_prone.putValue("en_US",new String("Prone"));
        I18n_prone.putValue("es_MX",new String("Prono"));
        I18n_prone.putValue("fr",new String("Ventre"));
        I18n_prone.putValue("it",new String("Prono"));
        I18n_prone.putValue("pt_BR",new String("Prono"));
        I18n_prone.putValue("sv_SE",new String("P\ufffd rygg"));
        I18n_prone.putValue("pt_PT",new String("Prona\ufffd\ufffdo"));
        I18n_prone.putValue("da_DK",new String("Ligg."));
        I18n_prone.putValue("fi_FI",new String("Pysty"));
        I18n_prone.putValue("nb_NO",new String("Mageleie"));
        I18n_prone.putValue("nl_NL",new String("Vatbaar"));

        I18n_echoLabel.putValue("de",new String("Echo"));
        I18n_echoLabel.putValue("en_US",new String("Echo"));
        I18n_echoLabel.putValue("es_MX",new String("Eco"));
        I18n_echoLabel.putValue("fr",new String("Echo"));
        I18n_echoLabel.putValue("it",new String("Eco"));
        I18n_echoLabel.putValue("pt_BR",new String("Eco"));
        I18n_echoLabel.putValue("sv_SE",new String("Eko"));
        I18n_echoLabel.putValue("pt_PT",new String("Eco"));
        I18n_echoLabel.putValue("da_DK",new String("Ekko"));
        I18n_echoLabel.putValue("fi_FI",new String("Kaik"));
        I18n_echoLabel.putValue("nb_NO",new String("Ekko"));
        I18n_echoLabel.putValue("nl_NL",new String("Echo"));

        I18n_left.putValue("de",new String("Links"));
        I18n_left.putValue("en_US",new String("left"));
        I18n_left.putValue("es_MX",new String("a la izquierda"));
        I18n_left.putValue("fr",new String("\ufffd gauche"));
        I18n_left.putValue("it",new String("sinistra"));
        I18n_left.putValue("pt_BR",new String("\ufffd esquerda"));
        I18n_left.putValue("sv_SE",new String("v\ufffdnster"));
        I18n_left.putValue("pt_PT",new String("esquerda"));
        I18n_left.putValue("da_DK",new String("ven."));
        I18n_left.putValue("fi_FI",new String("vas"));
        I18n_left.putValue("nb_NO",new String("venst"));
        I18n_left.putValue("nl_NL",new String("links"));

        // Unflipped keys map to three spaces, so every value is three characters wide. "0F" and
        // "90F" give "L/R", and "180F" and "270F" give "T/B". The non-blank keys are exactly the
        // keys of FlipPossibilities.
        FLAnnotTable.putValue("0",new String("   "));
        FLAnnotTable.putValue("0F",new String("L/R"));
        FLAnnotTable.putValue("90",new String("   "));
        FLAnnotTable.putValue("90F",new String("L/R"));
        FLAnnotTable.putValue("180",new String("   "));
        FLAnnotTable.putValue("180F",new String("T/B"));
        FLAnnotTable.putValue("270",new String("   "));
        FLAnnotTable.putValue("270F",new String("T/B"));

        I18n_algAbrv.putValue("de",new String("Alg"));
        I18n_algAbrv.putValue("en_US",new String("Alg"));
        I18n_algAbrv.putValue("es_MX",new String("Alg"));
        I18n_algAbrv.putValue("fr",new String("Alg"));
        I18n_algAbrv.putValue("it",new String("Alg"));
        I18n_algAbrv.putValue("pt_BR",new String("Alg"));
        I18n_algAbrv.putValue("sv_SE",new String("Alg"));
        I18n_algAbrv.putValue("pt_PT",new String("Alg"));
        I18n_algAbrv.putValue("da_DK",new String("Alg"));
        I18n_algAbrv.putValue("fi_FI",new String("Alg"));
        I18n_algAbrv.putValue("nb_NO",new String("Alg"));
        I18n_algAbrv.putValue("nl_NL",new String("Alg"));

        I18n_historyLabel.putValue("de",new String("Krankengesch."));
        I18n_historyLabel.putValue("en_US",new String("History"));
        I18n_historyLabel.putValue("es_MX",new String("Historial"));
        I18n_historyLabel.putValue("fr",new String("Historique"));
        I18n_historyLabel.putValue("it",new String("Anamnesi"));
        I18n_historyLabel.putValue("pt_BR",new String("Hist\ufffdrico"));
        I18n_historyLabel.putValue("sv_SE",new String("Historik"));
        I18n_historyLabel.putValue("pt_PT",new String("Hist\ufffdrico"));
        I18n_historyLabel.putValue("da_DK",new String("Histo."));
        I18n_historyLabel.putValue("fi_FI",new String("Histor."));
        I18n_historyLabel.putValue("nb_NO",new String("Hist."));
        I18n_historyLabel.putValue("nl_NL",new String("Geschiedenis"));

        // Codes 4 and 5 hold combinations of the single-letter codes. "4" gives "aM", which is the
        // value of "1" followed by the value of "3"; "5" gives "AM", which is the value of "2"
        // followed by the value of "3". Code 0 stands apart from the letters.
        Ps_Flag.putValue("0",new String(""));
        Ps_Flag.putValue("1",new String("a"));
        Ps_Flag.putValue("2",new String("A"));
        Ps_Flag.putValue("3",new String("M"));
        Ps_Flag.putValue("4",new String("aM"));
        Ps_Flag.putValue("5",new String("AM"));

        // Codes 0 to 3 are present. Each non-empty value ends with '/', the same ending used by
        // the ImgMode values.
        VasMode.putValue("0",new String(""));
        VasMode.putValue("1",new String("TOF/"));
        VasMode.putValue("2",new String("PC/"));
        VasMode.putValue("3",new String("ANGIO/"));

        I18n_cineimLabel.putValue("de",new String("Interpolationsmethode"));
        I18n_cineimLabel.putValue("en_US",new String("Interpolation Method"));
        I18n_cineimLabel.putValue("es_MX",new String("M\ufffdtodo de interpolaci\ufffdn"));
        I18n_cineimLabel.putValue("fr",new String("M\ufffdthode d'interpolation"));
        I18n_cineimLabel.putValue("it",new String("Metodo di interpolazione"));
        I18n_cineimLabel.putValue("pt_BR",new String("M\ufffdtodo de interpola\ufffd\ufffdo"));
        I18n_cineimLabel.putValue("sv_SE",new String("Interpoleringsmetod"));
        I18n_cineimLabel.putValue("pt_PT",new String("M\ufffdtodo de interpola\ufffd\ufffdo"));
        I18n_cineimLabel.putValue("da_DK",new String("Interpoleringsmeto."));
        I18n_cineimLabel.putValue("fi_FI",new String("Interpolaatiomenet."));
        I18n_cineimLabel.putValue("nb_NO",new String("Innf\ufffdyingsmetode"));
        I18n_cineimLabel.putValue("nl_NL",new String("Interpolatiemethode"));

        I18n_psdAbrv.putValue("de",new String("PSD"));
        I18n_psdAbrv.putValue("en_US",new String("PSD"));
        I18n_psdAbrv.putValue("es_MX",new String("PSD"));
        I18n_psdAbrv.putValue("fr",new String("PSD"));
        I18n_psdAbrv.putValue("it",new String("PSD"));
        I18n_psdAbrv.putValue("pt_BR",new String("PSD"));
        I18n_psdAbrv.putValue("sv_SE",new String("PSD"));
        I18n_psdAbrv.putValue("pt_PT",new String("PSD"));
        I18n_psdAbrv.putValue("da_DK",new String("PSD"));
        I18n_psdAbrv.putValue("fi_FI",new String("PSD"));
        I18n_psdAbrv.putValue("nb_NO",new String("PSD"));
        I18n_psdAbrv.putValue("nl_NL",new String("PSD"));

        I18n_imagesLabel.putValue("de",new String("Bilder"));
        I18n_imagesLabel.putValue("en_US",new String("images"));
        I18n_imagesLabel.putValue("es_MX",new String("im\ufffdgenes"));
        I18n_imagesLabel.putValue("fr",new String("images"));
        I18n_imagesLabel.putValue("it",new String("immagini"));
        I18n_imagesLabel.putValue("pt_BR",new String("imagens"));
        I18n_imagesLabel.putValue("sv_SE",new String("bilder"));
        I18n_imagesLabel.putValue("pt_PT",new String("imagens"));
        I18n_imagesLabel.putValue("da_DK",new String("bill."));
        I18n_imagesLabel.putValue("fi_FI",new String("kuvat"));
        I18n_imagesLabel.putValue("nb_NO",new String("bilder"));
        I18n_imagesLabel.putValue("nl_NL",new String("afbeeldingen"));

        I18n_month12.putValue("de_DE",new String("Dez"));
        I18n_month12.putValue("en_US",new String("Dec"));
        I18n_month12.putValue("es_MX",new String("dic"));
        I18n_month12.putValue("fr_FR",new String("d\ufffdc"));
        I18n_month12.putValue("it_IT",new String("dic"));
        I18n_month12.putValue("pt_BR",new String("dez"));
        I18n_month12.putValue("sv_SE",new String("Dec"));
        I18n_month12.putValue("pt_PT",new String("Dez"));
        I18n_month12.putValue("da_DK",new String("Dec"));
        I18n_month12.putValue("fi_FI",new String("Jou"));
        I18n_month12.putValue("nb_NO",new String("Des"));
        I18n_month12.putValue("nl_NL",new String("Dec"));

        I18n_vertical.putValue("de",new String("vertikal"));
        I18n_vertical.putValue("en_US",new String("vertical"));
        I18n_vertical.putValue("es_MX",new String("sentado"));
        I18n_vertical.putValue("fr",new String("assis"));
        I18n_vertical.putValue("it",new String("seduto"));
        I18n_vertical.putValue("pt_BR",new String("sentado"));
        I18n_vertical.putValue("sv_SE",new String("lodr\ufffdtt"));
        I18n_vertical.putValue("pt_PT",new String("vertical"));
        I18n_vertical.putValue("da_DK",new String("vertikal"));
        I18n_vertical.putValue("fi_FI",new String("pysty"));
        I18n_vertical.putValue("nb_NO",new String("vertikal"));
        I18n_vertical.putValue("nl_NL",new String("verticaal"));

        I18n_month11.putValue("de_DE",new String("Nov"));
        I18n_month11.putValue("en_US",new String("Nov"));
        I18n_month11.putValue("es_MX",new String("nov"));
        I18n_month11.putValue("fr_FR",new String("nov"));
        I18n_month11.putValue("it_IT",new String("nov"));
        I18n_month11.putValue("pt_BR",new String("nov"));
        I18n_month11.putValue("sv_SE",new String("Nov"));
        I18n_month11.putValue("pt_PT",new String("Nov"));
        I18n_month11.putValue("da_DK",new String("Nov"));
        I18n_month11.putValue("fi_FI",new String("Mar"));
        I18n_month11.putValue("nb_NO",new String("Nov"));
        I18n_month11.putValue("nl_NL",new String("Nov"));

        I18n_month10.putValue("de_DE",new String("Okt"));
        I18n_month10.putValue("en_US",new String("Oct"));
        I18n_month10.putValue("es_MX",new String("oct"));
        I18n_month10.putValue("fr_FR",new String("oct"));
        I18n_month10.putValue("it_IT",new String("ott"));
        I18n_month10.putValue("pt_BR",new String("out"));
        I18n_month10.putValue("sv_SE",new String("Okt"));
        I18n_month10.putValue("pt_PT",new String("Out"));
        I18n_month10.putValue("da_DK",new String("Okt"));
        I18n_month10.putValue("fi_FI",new String("Lok"));
        I18n_month10.putValue("nb_NO",new String("Okt"));
        I18n_month10.putValue("nl_NL",new String("Okt"));

        I18n_center.putValue("de",new String("Mitte"));
        I18n_center.putValue("en_US",new String("center"));
        I18n_center.putValue("es_MX",new String("en el centro"));
        I18n_center.putValue("fr",new String("centrale"));
        I18n_center.putValue("it",new String("centrale"));
        I18n_center.putValue("pt_BR",new String("central"));
        I18n_center.putValue("sv_SE",new String("centrera"));
        I18n_center.putValue("pt_PT",new String("centro"));
        I18n_center.putValue("da_DK",new String("center"));
        I18n_center.putValue("fi_FI",new String("keski"));
        I18n_center.putValue("nb_NO",new String("senter"));
        I18n_center.putValue("nl_NL",new String("midden"));

        // nbGroups sets the length of groupOn and groupName, and the assignments below write to
        // indices 0 to 65. A value below 66 makes the groupName[65] assignment throw
        // ArrayIndexOutOfBoundsException. A value above 66 leaves the extra slots of groupName
        // null.
        nbGroups = 66;
        // A new boolean array starts with every element false, so no group is switched on by this
        // constructor. Both arrays are replaced, not reused, each time the constructor runs.
        groupOn     = new boolean[nbGroups];
        groupName = new String[nbGroups];

        // Assignments are not in index order, but together they cover every index from 0 to 65,
        // and 24 of those slots get a group name. Each named index matches the index passed to the
        // ApGroup built for that name below; for example, "partial" uses 22 here and in new
        // ApGroup(this, "partial", 22). Renumbering a group means changing both places.
        groupName[22] = ("partial");
        groupName[65] = ("none");
        groupName[5] = ("System_Name");
        groupName[23] = ("Report_Cursor");
        groupName[0] = ("all");
        groupName[13] = ("Right_Marker");
        groupName[15] = ("Scan_Time");
        groupName[8] = ("geometry");
        groupName[9] = ("Scan_Parameters");
        groupName[12] = ("Left_Marker");
        groupName[1] = ("Hospital_Name");
        groupName[50] = ("Windowing");
        groupName[19] = ("Scan_bottom");
        groupName[21] = ("Graphic_Results");
        groupName[18] = ("Thick_Space");
        groupName[16] = ("Date_Of_Birth");
        groupName[6] = ("Scan_Date");
        groupName[10] = ("Top_Marker");
        groupName[3] = ("Patient_Id");
        groupName[11] = ("Bottom_Marker");
        groupName[49] = ("Filter");
        groupName[57] = ("Accession_Number");
        groupName[14] = ("Patient_Name");
        groupName[4] = ("ESI_Information");
        // The indices with no group receive a String here rather than staying null, so after this
        // block all 66 slots hold a non-null String.
        groupName[2] = ("");
        groupName[7] = ("");
        groupName[17] = ("");
        groupName[20] = ("");
        groupName[24] = ("");
        groupName[25] = ("");
        groupName[26] = ("");
        groupName[27] = ("");
        groupName[28] = ("");
        groupName[29] = ("");
        groupName[30] = ("");
        groupName[31] = ("");
        groupName[32] = ("");
        groupName[33] = ("");
        groupName[34] = ("");
        groupName[35] = ("");
        groupName[36] = ("");
        groupName[37] = ("");
        groupName[38] = ("");
        groupName[39] = ("");
        groupName[40] = ("");
        groupName[41] = ("");
        groupName[42] = ("");
        groupName[43] = ("");
        groupName[44] = ("");
        groupName[45] = ("");
        groupName[46] = ("");
        groupName[47] = ("");
        groupName[48] = ("");
        groupName[51] = ("");
        groupName[52] = ("");
        groupName[53] = ("");
        groupName[54] = ("");
        groupName[55] = ("");
        groupName[56] = ("");
        groupName[58] = ("");
        groupName[59] = ("");
        groupName[60] = ("");
        groupName[61] = ("");
        groupName[62] = ("");
        groupName[63] = ("");
        groupName[64] = ("");

        // top is the top-level group that receives the children; g is the group being defined
        ApGroup top;
        ApGroup g;
        // The three top groups ("partial", "none" and "all") are passed to both addTopGroup and
        // addGroup. The other 21 groups go only to addGroup. In total, 24 ApGroup objects are
        // created, one per named groupName slot.
        top = new ApGroup(this, "partial", 22);
        addTopGroup( top );
        addGroup( top );
        // The child is added by name before its ApGroup exists, so the parent-child link is the
        // name string alone. That string must match, case included, the name given to new ApGroup
        // on the next line; "Scan_bottom" and "geometry", for instance, use lower case.
        top.addChild ("Scan_Parameters");
        g = new ApGroup(this, "Scan_Parameters", 9);
        // setI18n fills six slots, 0 to 5, against twelve locale keys in the label tables. Going
        // by the strings supplied, slot 0 holds English text, 1 Spanish, 2 French, 3 Italian, 4
        // German and 5 Portuguese. The calls come in the order 0, 2, 1, 4, 3, 5 for each group.
        g.setI18n( 0, "Scan_Parameters");
        g.setI18n( 2, "acquisition");
        g.setI18n( 1, "exploraci\ufffdn");
        g.setI18n( 4, "Scan");
        g.setI18n( 3, "scansione");
        g.setI18n( 5, "corte");
        addGroup( g );
        top.addChild ("Accession_Number");
        // Accession_Number is built without any setI18n calls, as are Graphic_Results,
        // Report_Cursor, Windowing, Scan_bottom, Filter and the three top groups.
        g = new ApGroup(this, "Accession_Number", 57);
        addGroup( g );
        top.addChild ("Date_Of_Birth");
        g = new ApGroup(this, "Date_Of_Birth", 16);
        g.setI18n( 0, "date_of_birth");
        g.setI18n( 2, "date de naissance du patient");
        g.setI18n( 1, "fecha de nac. del paciente");
        g.setI18n( 4, "Geb.datum des Patienten");
        g.setI18n( 3, "Data di nascita paziente");
        g.setI18n( 5, "data de nascimento do paciente");
        addGroup( g );
        top.addChild ("ESI_Information");
        g = new ApGroup(this, "ESI_Information", 4);
        g.setI18n( 0, "ESI_Information");
        g.setI18n( 2, "esi");
        g.setI18n( 1, "esi");
        g.setI18n( 4, "esi");
        g.setI18n( 3, "esi");
        g.setI18n( 5, "esi");
        addGroup( g );
        top.addChild ("Graphic_Results");
        g = new ApGroup(this, "Graphic_Results", 21);
        addGroup( g );
        // At this point g still refers to Graphic_Results, so Report_Cursor becomes its child
        // rather than a direct child of "partial". This line must stay before the reassignment of
        // g on the next line; swapped, Report_Cursor would be added as a child of itself.
        g.addChild ("Report_Cursor");
        g = new ApGroup(this, "Report_Cursor", 23);
        addGroup( g );
        top.addChild ("Thick_Space");
        // Thick_Space sets all six slots, with slot 0 holding its own group name and slots 1 to 5
        // set explicitly to the strings given here.
        g = new ApGroup(this, "Thick_Space", 18);
        g.setI18n( 0, "Thick_Space");
        g.setI18n( 2, "");
        g.setI18n( 1, "");
        g.setI18n( 4, "");
        g.setI18n( 3, "");
        g.setI18n( 5, "");
        addGroup( g );
        top.addChild ("Bottom_Marker");
        g = new ApGroup(this, "Bottom_Marker", 11);
        g.setI18n( 0, "bottom");
        g.setI18n( 2, "bas");
        g.setI18n( 1, "abajo");
        g.setI18n( 4, "Unten");
        g.setI18n( 3, "basso");
        g.setI18n( 5, "baixo");
        addGroup( g );
        top.addChild ("Windowing");
        g = new ApGroup(this, "Windowing", 50);
        addGroup( g );
        top.addChild ("Top_Marker");
        g = new ApGroup(this, "Top_Marker", 10);
        g.setI18n( 0, "top");
        g.setI18n( 2, "haut");
        g.setI18n( 1, "arriba.");
        g.setI18n( 4, "Oben");
        g.setI18n( 3, "alto");
        g.setI18n( 5, "cima");
        addGroup( g );
        top.addChild ("Right_Marker");
        g = new ApGroup(this, "Right_Marker", 13);
        g.setI18n( 0, "right");
        g.setI18n( 2, "droite");
        g.setI18n( 1, "derecha");
        g.setI18n( 4, "Rechts");
        g.setI18n( 3, "destra");
        g.setI18n( 5, "direita");
        addGroup( g );
        top.addChild ("geometry");
        g = new ApGroup(this, "geometry", 8);
        g.setI18n( 0, "geometry");
        g.setI18n( 2, "g\ufffdom\ufffdtrie");
        g.setI18n( 1, "geometr\ufffda");
        g.setI18n( 4, "Geometrie");
        g.setI18n( 3, "geometria");
        g.setI18n( 5, "geometria");
        addGroup( g );
        top.addChild ("Patient_Name");
        g = new ApGroup(this, "Patient_Name", 14);
        g.setI18n( 0, "Patient_Name");
        g.setI18n( 2, "Nom_du_patient");
        g.setI18n( 1, "Nombre_del_paciente");
        g.setI18n( 4, "Patientenname");
        g.setI18n( 3, "nome_paziente");
        g.setI18n( 5, "here");
        addGroup( g );
        top.addChild ("Left_Marker");
        g = new ApGroup(this, "Left_Marker", 12);
        g.setI18n( 0, "left");
        g.setI18n( 2, "gauche");
        g.setI18n( 1, "izquierda");
        g.setI18n( 4, "Links");
        g.setI18n( 3, "sinistra");
        g.setI18n( 5, "esquerda");
        addGroup( g );
        top.addChild ("Scan_Date");
        g = new ApGroup(this, "Scan_Date", 6);
        g.setI18n( 0, "date");
        g.setI18n( 2, "date");
        g.setI18n( 1, "fecha");
        g.setI18n( 4, "Datum");
        g.setI18n( 3, "data");
        g.setI18n( 5, "data");
        addGroup( g );
        // "none" builds no new child groups; its two children, Graphic_Results and Windowing, were
        // already built under "partial" and are linked here by name only. Because links are by
        // name, each group's ApGroup exists once even when several top groups list it.
        top = new ApGroup(this, "none", 65);
        addTopGroup( top );
        addGroup( top );
        top.addChild ("Graphic_Results");
        top.addChild ("Windowing");
        // "all" lists 21 children, which is every non-top group built in this constructor, and
        // Report_Cursor is listed here directly. Six of them (System_Name, Scan_Time,
        // Hospital_Name, Scan_bottom, Patient_Id and Filter) are not reachable from "partial", so
        // their ApGroup objects are first built inside this block.
        top = new ApGroup(this, "all", 0);
        addTopGroup( top );
        addGroup( top );
        top.addChild ("System_Name");
        // System_Name is built here because "partial" never names it. A group is constructed at
        // the first point where it is listed, and later listings only call addChild.
        g = new ApGroup(this, "System_Name", 5);
        g.setI18n( 0, "system");
        g.setI18n( 2, "syst\ufffdme");
        g.setI18n( 1, "sistema");
        g.setI18n( 4, "System");
        g.setI18n( 3, "sistema");
        g.setI18n( 5, "sistema");
        addGroup( g );
        top.addChild ("Report_Cursor");
        top.addChild ("Right_Marker");
        top.addChild ("Scan_Time");
        g = new ApGroup(this, "Scan_Time", 15);
        g.setI18n( 0, "Scan_Time");
        g.setI18n( 2, "heure");
        g.setI18n( 1, "hora");
        g.setI18n( 4, "Zeit");
        g.setI18n( 3, "ora");
        g.setI18n( 5, "hora");
        addGroup( g );
        top.addChild ("geometry");
        top.addChild ("Scan_Parameters");
        top.addChild ("Left_Marker");
        top.addChild ("Hospital_Name");
        g = new ApGroup(this, "Hospital_Name", 1);
        g.setI18n( 0, "hospital");
        g.setI18n( 2, "hospital");
        g.setI18n( 1, "hospital");
        g.setI18n( 4, "Krankenhaus");
        g.setI18n( 3, "ospedale");
        g.setI18n( 5, "hospital");
        addGroup( g );
        top.addChild ("Windowing");
        top.addChild ("Scan_bottom");
        g = new ApGroup(this, "Scan_bottom", 19);
        addGroup( g );
        top.addChild ("Graphic_Results");
        top.addChild ("Thick_Space");
        top.addChild ("Date_Of_Birth");
        top.addChild ("Scan_Date");
        top.addChild ("Top_Marker");
        top.addChild ("Patient_Id");
        // Patient_Id, like the other groups built under "all", is registered once with addGroup;
        // the name and index 3 match groupName[3].
        g = new ApGroup(this, "Patient_Id", 3);
        g.setI18n( 0, "Patient_Id");
        g.setI18n( 2, "ID_de_paciente");
        g.setI18n( 1, "ID_de_paciente");
        g.setI18n( 4, "Patienten-ID");
        g.setI18n( 3, "ID_paziente");
        g.setI18n( 5, "nome_do_paciente");
        addGroup( g );
        top.addChild ("Bottom_Marker");
        top.addChild ("Filter");
        g = new ApGroup(this, "Filter", 49);
        addGroup( g );
        top.addChild ("Accession_Number");
        top.addChild ("Patient_Name");
        top.addChild ("ESI_Information");

        // v is only a temporary holder; each line pair creates a fresh assigner and registers it
        // under a name. After the last pair, v refers to the stretchDescription assigner, and
        // nothing below reads it.
        AssignerVar v;

                // Eighteen assigners are registered. Each key equals its class name with the
                // leading "var" removed; for example, varwindowWidth is stored under
                // "windowWidth". A new assigner follows the same two-line pattern and naming.
                v = new varzoomFactor();
				assigners.put("zoomFactor",v);
                v = new varrasNorth();
				assigners.put("rasNorth",v);
                v = new varrasSouth();
				assigners.put("rasSouth",v);
                v = new varcurrentOrientation();
				assigners.put("currentOrientation",v);
                v = new varcurrentFilterDescription();
				assigners.put("currentFilterDescription",v);
                v = new varwindowWidth();
				assigners.put("windowWidth",v);
                v = new varwindowLevel();
				assigners.put("windowLevel",v);
                v = new varroiResult3();
				assigners.put("roiResult3",v);
                v = new varroiResult2();
				assigners.put("roiResult2",v);
                v = new varroiResult1();
				assigners.put("roiResult1",v);
                v = new varwindowTitle();
				assigners.put("windowTitle",v);
                v = new varrasWest();
				assigners.put("rasWest",v);
                v = new varreportPixel_V();
				assigners.put("reportPixel_V",v);
                v = new varreportPixel_S();
				assigners.put("reportPixel_S",v);
                v = new varreportPixel_R();
				assigners.put("reportPixel_R",v);
                v = new varreportPixel_A();
				assigners.put("reportPixel_A",v);
                v = new varrasEast();
				assigners.put("rasEast",v);
                v = new varstretchDescription();
				assigners.put("stretchDescription",v);
								
		// The array has 56 slots, and indices 0 to 55 are all assigned below, so none stays null.
		// Each entry is a string of two integers separated by a comma.
		dicomElements = new String[56];

		dicomElements[0] = "25,4275";
		// Indices 1 to 13 all hold the same pair. Other pairs repeat too: indices 15 and 31 match,
		// and so do 32 and 40. The array is addressed by index, so duplicates are expected and
		// must not be merged without shifting every later index.
		dicomElements[1] = "67,4152";
		dicomElements[2] = "67,4152";
		dicomElements[3] = "67,4152";
		dicomElements[4] = "67,4152";
		dicomElements[5] = "67,4152";
		dicomElements[6] = "67,4152";
		dicomElements[7] = "67,4152";
		dicomElements[8] = "67,4152";
		dicomElements[9] = "67,4152";
		dicomElements[10] = "67,4152";
		dicomElements[11] = "67,4152";
		dicomElements[12] = "67,4152";
		dicomElements[13] = "67,4152";
		dicomElements[14] = "67,4141";
		dicomElements[15] = "39,4145";
		dicomElements[16] = "16,16";
		dicomElements[17] = "8,22";
		dicomElements[18] = "24,4128";
		dicomElements[19] = "8,112";
		dicomElements[20] = "25,4269";
		dicomElements[21] = "8,4240";
		dicomElements[22] = "67,4239";
		dicomElements[23] = "67,4244";
		dicomElements[24] = "24,4884";
		dicomElements[25] = "32,55";
		dicomElements[26] = "25,4271";
		dicomElements[27] = "40,48";
		dicomElements[28] = "8,8";
		dicomElements[29] = "25,4273";
		dicomElements[30] = "8,80";
		dicomElements[31] = "39,4145";
		dicomElements[32] = "67,4243";
		dicomElements[33] = "32,19";
		dicomElements[34] = "40,17";
		dicomElements[35] = "25,4274";
		dicomElements[36] = "8,4112";
		dicomElements[37] = "24,135";
		dicomElements[38] = "16,64";
		dicomElements[39] = "16,32";
		dicomElements[40] = "67,4243";
		dicomElements[41] = "25,4276";
		dicomElements[42] = "16,4112";
		dicomElements[43] = "32,50";
		dicomElements[44] = "25,4272";
		dicomElements[45] = "39,4164";
		dicomElements[46] = "9,4122";
		dicomElements[47] = "8,65";
		dicomElements[48] = "32,17";
		dicomElements[49] = "33,4188";
		dicomElements[50] = "67,4149";
		dicomElements[51] = "40,16";
		dicomElements[52] = "24,133";
		dicomElements[53] = "32,16";
		dicomElements[54] = "67,4236";
		dicomElements[55] = "39,4146";
	// initLayout is called after the tables, groups, assigners and dicomElements are set. Whatever
	// it reads from them is therefore already filled, and code added after this call is not in
	// place when initLayout runs.
	initLayout();
    }

}
