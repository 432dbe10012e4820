// Stand-in for the platform's ad hoc reporting API, written from the program's calls; not the maker's code.
package com.inet.report.adhoc.server.api.dataview;

import java.util.List;

/**
 * Writes a filter as a record selection formula.
 */
final class FilterFormula {

    private FilterFormula() {
    }

    static String of( DataFilter filter ) {
        StringBuilder or = new StringBuilder();
        for( List<DataFilter.DataFilterEntry> entries : filter.getFilterLists() ) {
            StringBuilder and = new StringBuilder();
            for( DataFilter.DataFilterEntry e : entries ) {
                if( and.length() > 0 ) {
                    and.append( " AND " );
                }
                and.append( condition( e ) );
            }
            if( and.length() > 0 ) {
                if( or.length() > 0 ) {
                    or.append( " OR " );
                }
                or.append( '(' ).append( and ).append( ')' );
            }
        }
        return or.toString();
    }

    private static String condition( DataFilter.DataFilterEntry e ) {
        String field = "{" + e.getColumnKey() + "}";
        String value = literal( e.getValue() );
        switch( e.getOperation() ) {
            case notequals:
                return field + " <> " + value;
            case lessthan:
                return field + " < " + value;
            case lessthanequals:
                return field + " <= " + value;
            case greaterthan:
                return field + " > " + value;
            case greaterthanequals:
                return field + " >= " + value;
            case inrange:
                return field + " >= " + value + " AND " + field + " <= " + literal( e.getValue2() );
            case startswith:
                return field + " startswith " + value;
            case contains:
                return "InStr(" + field + ", " + value + ") > 0";
            case notcontains:
                return "InStr(" + field + ", " + value + ") = 0";
            case endswith:
                return "Right(" + field + ", Len(" + value + ")) = " + value;
            case notendswith:
                return "Right(" + field + ", Len(" + value + ")) <> " + value;
            case notstartswith:
                return "NOT (" + field + " startswith " + value + ")";
            case notinrange:
                return "(" + field + " < " + value + " OR " + field + " > " + literal( e.getValue2() ) + ")";
            default:
                return field + " = " + value;
        }
    }

    private static String literal( String value ) {
        if( value == null ) {
            return "\"\"";
        }
        return "\"" + value.replace( "\"", "\"\"" ) + "\"";
    }
}
