/*
 * Holds the value matching used for DICOM string queries. Dates, times and date-times are parsed
 * into comparable numbers and tested against either a single value or a lower-upper range split at
 * '-'. Other strings become Java regular expressions in which * and ? act as wildcards and a
 * backslash separates multiple values. The shared static format objects are used by every date and
 * time call, and the DA, TM and DT matchers return false instead of throwing when parsing fails.
 */
package com.ge.med.terra.tap.dm;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.regex.Matcher;

public final class DMQueryUtil {

    /**
     * Parsing and then formatting with these patterns turns a value into plain digits;
     * SimpleDateFormat is lenient by default, so out-of-range fields roll over before the digits
     * are taken.
     */
    public static final SimpleDateFormat DA_FORMAT = new SimpleDateFormat( "yyyyMMdd" );
    public static final SimpleDateFormat TM_FORMAT = new SimpleDateFormat( "HHmmss" );
    public static final SimpleDateFormat DT_FORMAT = new SimpleDateFormat( "yyyyMMddHHmmss" );
    /**
     * Regex characters escaped before wildcard conversion. * and ? are absent so they can become
     * wildcards, and backslash is absent because it separates values.
     */
    public static String[] META_CHARACTERS = { "(", ".", ")", "[", "]", "{", "}", "|", "^", "$", "+" };
    
    /**
     * A '-' in qval makes it a range, and an empty side leaves that end open. The bound and the
     * value become yyyyMMdd integers, so date order matches numeric order. Without '-', the
     * normalised strings must be equal.
     */
    public static boolean matchDA( String val, String qval ) {
        
        try {
            
            //Strip off '.'
            String dVal = val.replaceAll( "\\.", "" );
            // Dots are removed from both strings so that dotted and plain date forms compare
            // alike.
            qval = qval.replaceAll( "\\.", "" );            
            
            int i;

            if ( ( i = qval.indexOf( '-' ) ) >= 0 ) {
                String dcmLower = qval.substring( 0, i ).trim();
                String dcmUpper = qval.substring( i + 1 ).trim();
                int h = Integer.parseInt( DA_FORMAT.format( DA_FORMAT.parse( dVal ) ) );
                // u holds the lower bound and l the upper one, with 0 marking an open side.
                int u = 0;
                int l = 0;
                if ( !dcmLower.equals( "" ) ) {
                    u = Integer.parseInt( DA_FORMAT.format( DA_FORMAT.parse( dcmLower ) ) );
                }
                if ( !dcmUpper.equals( "" ) ) {
                    l = Integer.parseInt( DA_FORMAT.format( DA_FORMAT.parse( dcmUpper ) ) );
                }
                if ( u != 0 ) {
                    if ( h < u ) {
                        return false;
                    }
                }
                if ( l == 0 ) {
                    return true;
                } else {
                    // The value passes when it is neither below u nor above l, so both bounds are
                    // inclusive.
                    if ( l >= h ) {
                        return true;
                    } else {
                        return false;
                    }
                }
            } else {
                //If no range is specified
                if ( DA_FORMAT.format( DA_FORMAT.parse( dVal ) ).equals( DA_FORMAT.format( DA_FORMAT.parse( qval ) ) ) ) {
                    return true;
                } else {
                    return false;
                }
            }
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Compares the {HHmmss, microseconds} pairs from parseTime. A bound is met when its HHmmss
     * number is strictly on the right side, or equal with the fraction on the right side. An
     * absent fraction is -1, so the value "120000" fails the lower bound "120000.5", and an exact
     * match needs equal fractions too.
     */
    public static boolean matchTM( String val, String qval ) {
        try {
    	    int[] values = parseTime( val );
    	    
               int i;
               if ( ( i = qval.indexOf( '-' ) ) >= 0 ) {
                   String dcmLower = qval.substring( 0, i ).trim();
                   String dcmUpper = qval.substring( i + 1 ).trim();
                   boolean isLower = false;
                   boolean isUpper = false;
                   if ( !dcmLower.equals( "" )) {
                       int[] lqvals = parseTime( dcmLower ); 
                       if ( lqvals[0] < values[0]) {
                           isLower = true;
                       } else if ( lqvals[0] == values[0] && lqvals[1] <= values[1]) {
                           isLower = true;
                       } else {
                           return false;
                       }
                   }
                   if ( dcmUpper.equals( "" )) {
                       return true;
                   } else {
                       int[] uqvals = parseTime( dcmUpper );
                       if ( uqvals[0] > values[0]) {
                           return true;
                       } else if (uqvals[0] == values[0] && uqvals[1] >= values[1]) {
                           return true;
                       } else {
                           return false;
                       }
                   }
               } else {
                   int[] qval2 = parseTime( qval );
                   if ( values[0] == qval2[0] && values[1] == qval2[1] ) {
                       return true;
                   } else {
                       return false;
                   }
               }
           }
           catch ( Exception exception ) {
             return false;
           }
    }
    
    /**
     * Same range and equality logic as matchTM, applied to the pairs from parseDateTime; any '-'
     * in qval is read as the range separator.
     */
    public static boolean matchDT( String val, String qval ) {
        try {
            long[] vals = parseDateTime( val );
            int i;
            if ( ( i = qval.indexOf( '-' ) ) >= 0 ) {
                String dcmLower = qval.substring( 0, i ).trim();
                String dcmUpper = qval.substring( i + 1 ).trim();
                boolean isLower = false;
                boolean isUpper = false;
                if ( !dcmLower.equals( "" )) {
                    long[] lqvals = parseDateTime( dcmLower ); 
                    if ( lqvals[0] < vals[0] ) {
                        isLower = true;
                    } else if ( lqvals[0] == vals[0] && lqvals[1] <= vals[1] ) {
                        isLower = true;
                    } else {
                        return false;
                    }
                }
                if ( dcmUpper.equals( "" )) {
                    return true;
                } else {
                    long[] uqvals = parseDateTime( dcmUpper );
                    if ( uqvals[0] > vals[0] ) {
                        return true;
                    } else if ( uqvals[0] == vals[0] && uqvals[1] >= vals[1] ) {
                        return true;
                    } else {
                        return false;
                    }
                }
            } else {
                long[] qval2 = parseDateTime( qval );
                if ( vals[0] == qval2[0] && vals[1] == qval2[1] ) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        catch ( Exception exception ) {
          return false;
        }
    }
    
    /**
     * Returns {HHmmss as an int, fraction in microseconds or -1}. "12:30:00.25" loses its colons
     * to become "123000.25" and gives {123000, 250000}. Parse failures are rethrown unchecked, and
     * the match methods turn them into false.
     */
    public static int[] parseTime (String s) {
        //Remove colon
        s = s.replaceAll( "\\:", "" );
        
        int[] vals = new int[2]; 
        
        try {
            int i;
            vals[1] = -1;
            if (( i = s.indexOf( '.' ) ) >= 0) {
                vals[1] = fracInUS( s.substring( i + 1 ) );
                vals[0] = Integer.parseInt( TM_FORMAT.format( TM_FORMAT.parse( s.substring( 0, i ) ) ) );
            } else {
                vals[0] = Integer.parseInt( TM_FORMAT.format( TM_FORMAT.parse( s ) ) ); 
            }
        } catch (Exception e) {
            throw new RuntimeException( e );
        }
        return vals;
    }
    
    /**
     * Returns {yyyyMMddHHmmss as a long plus the offset, fraction in microseconds or -1}. The text
     * after '+' or '-' is read as a plain integer and added to the digit value.
     */
    public static long[] parseDateTime (String s) {
        long[] vals = new long[2];
        
        try {
            int offset = 0;

            // i marks the end of the date/time part (start of the offset)
            int i;
            if ((i = s.indexOf( '+' )) >= 0) {
                offset = Integer.parseInt( s.substring (i + 1) );
            } else if ((i = s.indexOf( '-' )) >= 0) {
                offset = -Integer.parseInt( s.substring (i + 1) );
            } else {
                i = s.length();
            }
            vals[1] = -1;
            int j;
            if (( j = s.indexOf( '.' ) ) >= 0) {
                vals[1] = fracInUS( s.substring( j + 1, i ) );
                vals[0] = Long.parseLong( DT_FORMAT.format( DT_FORMAT.parse( s.substring( 0, j ) ) ) );
            } else {
                vals[0] = Long.parseLong( DT_FORMAT.format( DT_FORMAT.parse( s ) ) );
            }
            vals[0] = vals[0] + (long) offset;
        } catch (Exception e) {
            throw new RuntimeException( e );
        }
        return vals;
    }
    
    //Convert fraction's string representation to microseconds
    private static int fracInUS( String frac ) {
    	// Right-pads the digits to six places, so "25" becomes "250000"; more than six digits
    	// makes substring throw.
    	return Integer.parseInt( frac + "000000".substring( frac.length() ) );
    }
    
    /**
     * When neither string has a backslash, one whole-string regex match decides. Otherwise each
     * query value becomes a regex, the regexes are joined with '|', and the match succeeds when
     * any single value of val matches. Passing true keeps case, while false adds (?i). Query
     * "A*\B" against "bob\Ann" gives the pattern "A.*|B", which "Ann" matches.
     */
    public static boolean matchString( String val, String queryValue, boolean wildcardSupport ) {
        if ( ( queryValue.indexOf( '\\' ) == -1 ) && ( val.indexOf( '\\' ) == -1 ) ) {
            return matches( val, queryValue, wildcardSupport );
        } else {
            String[] qvalArray = splitMultiValueString( queryValue );
            String unifiedQueryValue = "";
            for ( int i = 0; i < qvalArray.length; i++ ) {                
                qvalArray[i] = dicomToJavaRegExp( qvalArray[i], wildcardSupport );
                if ( i == 0 ) { 
                    unifiedQueryValue = qvalArray[i];
                } else {
                    unifiedQueryValue += "|" + qvalArray[i];
                }
            }
            String[] valArray = splitMultiValueString( val );
            for ( int i = 0; i < valArray.length; i++ ) {
                if ( valArray[i].matches( unifiedQueryValue ) ) {
                    return true;
                }
            }
            return false;
        }
    }
    
    /**
     * StringTokenizer drops empty values, so "a\\b" gives {"a", "b"}; each value is trimmed.
     */
    public static String[] splitMultiValueString( String s ) {
        ArrayList list = new ArrayList();
        for ( StringTokenizer tokenizer = new StringTokenizer( s, "\\" ); tokenizer.hasMoreTokens(); ) {
            list.add( tokenizer.nextToken().trim() );
        }
        return (String[]) list.toArray( new String[list.size()] );
    }
    
    /**
     * Puts each listed character after a literal backslash. The pattern "\\" + c matches c itself,
     * and quoteReplacement keeps the backslash in the replacement, so "a.b" becomes "a\.b".
     */
    public static String escapeMetaCharacters( String s ) {
        String escapedString = s;
        for (int i = 0; i < META_CHARACTERS.length; i++) {
            escapedString = escapedString.replaceAll( "\\" + META_CHARACTERS[i], Matcher.quoteReplacement( "\\" + META_CHARACTERS[i] ) );
        }
        return escapedString;
    }
    
    /**
     * Runs after escaping, so only the * and ? from the input act as wildcards: "Sm?th*" becomes
     * "Sm.th.*". A false flag adds (?i) for case-insensitive matching.
     */
    private static String dicomToJavaRegExp( String s, boolean caseSensitive ) {
        String regExp = escapeMetaCharacters( s ).replace( '?', '.' ).replaceAll( "\\*", ".*" );
        regExp = ( ( caseSensitive ) ? "" : "(?i)" ) + regExp;
        return regExp;
    }
    
    /**
     * String.matches requires the whole value to match, so the query "Smith" does not match
     * "Smithson".
     */
    private static boolean matches( String val, String queryValue, boolean wildcardSupport ) {
        return val.matches( dicomToJavaRegExp( queryValue, wildcardSupport ) );
    }    
}
