// Stand-in for the platform's table data of the statistics, written from the program's calls; not the maker's code.
package com.inet.shared.statistics.api.table;

/**
 * Table data of the statistics.
 */
public class TableData {

    /**
     * A cell of a table: its value, the text to show and an optional link.
     */
    public static class TableCell {

        private final Object value;

        private final String display;

        private final String link;

        /**
         * @param value the value, used to sort
         * @param display the text to show
         * @param link the link of the cell, or null
         */
        public TableCell( Object value, String display, String link ) {
            this.value = value;
            this.display = display;
            this.link = link;
        }

        /** @return the value */
        public Object getValue() {
            return value;
        }

        /** @return the text to show */
        public String getDisplay() {
            return display;
        }
    }
}
