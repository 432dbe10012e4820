// Stand-in for the platform's ad hoc reporting API, written from the program's calls; not the maker's code.
package com.inet.report.adhoc.server.api.dataview;

import java.util.ArrayList;
import java.util.List;

import com.inet.config.structure.model.LocalizedKey;

/**
 * A filter of a data view: a list of alternatives (OR), each a list of conditions (AND).
 */
public class DataFilter {

    /** The comparisons of a condition. */
    public enum Operation {
        /** equal */
        equals,
        /** not equal */
        notequals,
        /** less */
        lessthan,
        /** less or equal */
        lessthanequals,
        /** greater */
        greaterthan,
        /** greater or equal */
        greaterthanequals,
        /** between two values */
        inrange,
        /** text begins with */
        startswith,
        /** text contains */
        contains,
        /** text ends with */
        endswith,
        /** not between two values */
        notinrange,
        /** text does not begin with */
        notstartswith,
        /** text does not contain */
        notcontains,
        /** text does not end with */
        notendswith
    }

    /**
     * A condition: a column, a comparison and one or two values.
     */
    public static class DataFilterEntry {
        private final String columnKey;

        private final Operation operation;

        private final String value;

        private final String value2;

        /**
         * @param columnKey the key of the column
         * @param operation the comparison
         * @param value the value
         * @param value2 the second value of a range, or null
         */
        public DataFilterEntry( String columnKey, Operation operation, String value, String value2 ) {
            this.columnKey = columnKey;
            this.operation = operation;
            this.value = value;
            this.value2 = value2;
        }

        /**
         * @param columnKey the key of the column
         * @param operation the comparison
         * @param value the value, with its label
         * @param value2 the second value of a range, with its label, or null
         */
        public DataFilterEntry( String columnKey, Operation operation, LocalizedKey value, LocalizedKey value2 ) {
            this( columnKey, operation, value == null ? null : value.getKey(), value2 == null ? null : value2.getKey() );
        }

        /**
         * @return the key of the column
         */
        public String getColumnKey() {
            return columnKey;
        }

        /**
         * @return the key of the column (same as {@link #getColumnKey()})
         */
        public String getColumn() {
            return columnKey;
        }

        /**
         * @return the comparison
         */
        public Operation getOperation() {
            return operation;
        }

        /**
         * @return the value
         */
        public String getValue() {
            return value;
        }

        /**
         * @return the second value of a range, or null
         */
        public String getValue2() {
            return value2;
        }
    }

    private final List<List<DataFilterEntry>> filterLists;

    /**
     * @param filterLists the alternatives, each a list of conditions
     */
    public DataFilter( List<? extends List<DataFilterEntry>> filterLists ) {
        this.filterLists = new ArrayList<>( filterLists );
    }

    /**
     * @return the alternatives, each a list of conditions
     */
    public List<List<DataFilterEntry>> getFilterLists() {
        return filterLists;
    }
}
