// Stand-in for the platform's field operator, written from the program's calls; not the maker's code.
package com.inet.field.fieldtypes;

/**
 * The operators of conditions on field values.
 */
public enum FieldOperator {

    EQUALS( "=" ), NOT_EQUALS( "!=" ), CONTAINS( "contains" ), CONTAINS_NOT( "does not contain" ), STARTS_WITH( "starts with" ),
    ENDS_WITH( "ends with" ), GREATER( ">" ), GREATER_OR_EQUALS( ">=" ), LESS( "<" ), LESS_OR_EQUALS( "<=" ), IS_EMPTY( "is empty" ),
    IS_NOT_EMPTY( "is not empty" ), IS_OR_IS_BELOW( "is or is below" );

    private final String displayName;

    FieldOperator( String displayName ) {
        this.displayName = displayName;
    }

    /** @return the name to show */
    public String getOperatorDisplayName() {
        return displayName;
    }
}
