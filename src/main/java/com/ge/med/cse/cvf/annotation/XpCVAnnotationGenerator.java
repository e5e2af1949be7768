/*
 * Produces XpCVAnnotation objects for the base annotation generator and hands each one the
 * language and the large-font key list. At construction, the language is taken from the
 * user.language system property and normalized by getLanguage into a locale string and an integer
 * code. setProperties re-reads the comma-separated LargeFontKeys property into the key array given
 * to every annotation created afterwards.
 */
package com.ge.med.cse.cvf.annotation;

import com.ge.med.StdAnno.ApStyle;
import com.ge.med.terra.jami.XpDicomObject;
import com.ge.med.terra.jami.annotation.XpApdAnnotation;
import com.ge.med.terra.jami.annotation.XpApdAnnotationGenerator;

import java.util.Properties;
import java.util.StringTokenizer;

/**
 * XpCVAnnotationGenerator
 */
public class XpCVAnnotationGenerator extends XpApdAnnotationGenerator {

    /**
     * Null means no key is drawn large; it is replaced on each setProperties call.
     */
    private int[] annotKeys = null;
    /**
     * Static and rewritten by getLanguage, so all generators share the last normalized value.
     */
    private static String language =
             System.getProperty("user.language", "en");

    /**
     * XpCVAnnotationGenerator
     */
    public XpCVAnnotationGenerator() {
        // getLanguage both normalizes the static string (en becomes en_US) and returns the code
        // handed to setLanguage.
        setLanguage(getLanguage(language));
    }

    /**
     * XpCVAnnotationGenerator
     *
     * @param prop Object[]
     */
    public XpCVAnnotationGenerator(Object[] prop) {
        // The argument is ignored; the result matches the no-argument constructor.
        this();
    }

    /**
     * setProperties
     *
     * @param p Properties
     */
    public void setProperties(Properties p) {
        super.setProperties(p);
        // Runs after super.setProperties so getProperty sees the new values.
        resetLargeFontAnnotKeys();
    }

    private void resetLargeFontAnnotKeys() {
        String largefontkeys = getProperty("LargeFontKeys");

        if (largefontkeys != null) {
            // Tokens must be plain integers: "3,5" gives {3, 5}, while "3, 5" makes
            // Integer.parseInt throw NumberFormatException out of setProperties. An empty string
            // or commas alone yield no tokens and clear the keys.
            StringTokenizer st = new StringTokenizer(largefontkeys, ",");
            if (st.countTokens() > 0) {
                annotKeys = new int[st.countTokens()];
                for (int i = 0; i < annotKeys.length; i++) {
                    annotKeys[i] = Integer.parseInt(st.nextToken());
                }
            } else {
                annotKeys = null;
            }
        } else {
            annotKeys = null;
        }
    }

    /**
     * createApdAnnotation
     *
     * @param dobj XpDicomObject
     * @param aps ApStyle
     * @return XpApdAnnotation
     */
    protected XpApdAnnotation createApdAnnotation(
            XpDicomObject dobj, ApStyle aps) {
        XpCVAnnotation apdAnnot = new XpCVAnnotation(dobj, aps);
        apdAnnot.setLanguage(getLanguage());
        apdAnnot.setProperty("lang", language);
        // Each annotation keeps the array current at its creation; a later setProperties builds a
        // new array and affects only annotations made after it.
        apdAnnot.setLargeFontRendering(annotKeys);
        return apdAnnot;
    }

    /**
     * getLanguage
     *
     * @param lang String
     * @return int
     */
    public int getLanguage(String lang) {
        int i_Lang;
        // Prefixes are tested in order, and the first match sets both the returned code and the
        // static locale string, e.g. "es_AR" returns 1 and sets es_MX.
        if (lang.startsWith("en")) 
        { 
            i_Lang = 0;
            language = "en_US"; 
        }
        else if (lang.startsWith("es")) 
        { 
            i_Lang = 1;
            language = "es_MX"; 
        }
        else if (lang.startsWith("fr")) 
        { 
            i_Lang = 2;
            language = "fr_FR"; 
        }
        else if (lang.startsWith("de")) 
        { 
            i_Lang = 4;
            language = "de_DE"; 
        }
        else if (lang.startsWith("it")) 
        { 
            i_Lang = 3;
            language = "it_IT"; 
        }
        else if (lang.startsWith("pt")) 
        { 
            i_Lang = 5;
            language = "pt_PT"; 
        }
        else if (lang.startsWith("ja")) 
        { 
            // ja, zh and unmatched prefixes all return 0, the same code as English.
            i_Lang = 0;
            language = "ja";
        }
        else if (lang.startsWith("kr") || lang.startsWith("ko")) 
        {   
            i_Lang = 8;
            language = "kr"; 
        }
        else if (lang.startsWith("ch") || lang.startsWith("zh")) { 
            i_Lang = 0;
            language = "zh"; 

        } 
        else if (lang.startsWith("no") ||
                lang.startsWith("nb") ||
                lang.startsWith("nn")) 
        {
            i_Lang = 6;
            language = "nb_NO"; 
        }
        else 
         {  
            // Prefixes other than da, fi, sv and nl leave the static language unchanged, so "pl"
            // returns 0 and keeps the previous string.
            i_Lang = 0;
            if (lang.startsWith("da")) { language = "da_DK"; }
            else if (lang.startsWith("fi")) { language = "fi_FI"; }
            else if (lang.startsWith("sv")) { language = "sv_SE"; }
            else if (lang.startsWith("nl")) { language = "nl_NL"; }
        }        
        return i_Lang;
   }
}
