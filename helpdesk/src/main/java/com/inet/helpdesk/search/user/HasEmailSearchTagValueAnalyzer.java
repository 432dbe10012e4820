package com.inet.helpdesk.search.user;

import java.util.Locale;

/**
 * Reads the value of the search tag "hasemail": 1, true or yes asks for the users with an e-mail address; 0,
 * false or no for those without one.
 */
public class HasEmailSearchTagValueAnalyzer {

    /**
     * @param value the value of the search tag
     * @return whether the value is one of the known values
     */
    public boolean isValid( String value ) {
        return createStandardizedValueFor( value ) != null;
    }

    /**
     * @param value the value of the search tag
     * @return "1" for users with an e-mail address, "0" for users without, or null for an unknown value
     */
    public String createStandardizedValueFor( String value ) {
        if( value == null ) {
            return null;
        }
        switch( value.trim().toLowerCase( Locale.ROOT ) ) {
            case "1":
            case "true":
            case "yes":
                return "1";
            case "0":
            case "false":
            case "no":
                return "0";
            default:
                return null;
        }
    }
}
