// Stand-in for the platform's dashboard chart data, written from the program's calls; not the maker's code.
package com.inet.dashboard.api;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * The data of a chart or table: the names of the columns and rows of values, each with a label and an optional
 * link.
 */
public class MultiValue {

    /**
     * A row: label, link and values.
     */
    public static class Row {

        private final String label;
        private final URI link;
        private final List<Object> values;

        Row( String label, URI link, List<Object> values ) {
            this.label = label;
            this.link = link;
            this.values = values;
        }

        /**
         * @return the label
         */
        public String getLabel() {
            return label;
        }

        /**
         * @return the values, one for each name
         */
        public List<Object> getValues() {
            return values;
        }
    }

    private final List<Object> names;
    private final List<Row> rows = new ArrayList<>();

    /**
     * Creates empty data.
     */
    public MultiValue() {
        this( new ArrayList<>() );
    }

    /**
     * @param names the names of the columns
     */
    public MultiValue( List<Object> names ) {
        this.names = new ArrayList<>( names );
    }

    /**
     * @param name the name of another column
     */
    public void addName( Object name ) {
        names.add( name );
    }

    /**
     * Starts a row; the following values belong to it.
     * @param label the label
     * @param link the link or null
     */
    public void addRow( String label, URI link ) {
        addRow( label, link, new ArrayList<>() );
    }

    /**
     * Adds a row with its values.
     * @param label the label
     * @param link the link or null
     * @param values the values
     */
    public void addRow( String label, URI link, List<Object> values ) {
        rows.add( new Row( label, link, new ArrayList<>( values ) ) );
    }

    private Row currentRow() {
        if( rows.isEmpty() ) {
            addRow( null, null );
        }
        return rows.get( rows.size() - 1 );
    }

    /**
     * @param value the next value of the current row
     */
    public void addValue( Object value ) {
        currentRow().values.add( value );
    }

    /**
     * @param icon the URL of an icon
     * @param text the text
     */
    public void addValue( String icon, String text ) {
        List<String> value = new ArrayList<>();
        value.add( icon );
        value.add( text );
        currentRow().values.add( value );
    }

    /**
     * @return the names of the columns
     */
    public List<Object> getNames() {
        return names;
    }

    /**
     * @return the rows
     */
    public List<Row> getRows() {
        return rows;
    }
}
