package com.inet.helpdesk.plugin.adhoc;

import java.util.ArrayList;
import java.util.List;

/**
 * Adhoc wrapper store can arrange some value dependent dataviews.
 * Used dataviews for design will be hidden if not used.
 */
public class WrapperStore {

    /**
     * Implementation of a dataview filter. It filters the data views of other database types.
     */
    private static class DataviewFilter {

        private static final String DATAVIEW_SUFFIX = ".dataview";

        private List<String> notAllowed;

        /**
         * Only the views for type <code>type</code> are allowed.
         *
         * @param type object that defines containing view for filtering
         */
        public DataviewFilter(DBMS type) {
            // Capacity is one less than the number of DBMS types because the allowed type is left
            // out.
            notAllowed = new ArrayList<>(DBMS.values().length - 1);
            for (DBMS db : DBMS.values()) {
                if (db != type) {
                    // Entries look like "_oracle.dataview"; the lowercase enum names match the
                    // lowercased name checked in allowes.
                    notAllowed.add('_' + db.name() + DATAVIEW_SUFFIX);
                }
            }
        }

        /**
         * Check for forbidden data views.
         *
         * @param name of the view for checking whether not allowed
         * @return true if the view is not in not allowed list
         */
        private boolean allowes(String name) {
            // A null name is never allowed, while names not ending in ".dataview" always are.
            if (name == null) {
                return false;
            }
            // compare case insensitive
            name = name.toLowerCase();
            if (!name.endsWith(DATAVIEW_SUFFIX)) {
                return true;
            }
            for (String forbidden : notAllowed) {
                if (name.endsWith(forbidden)) {
                    return false;
                }
            }
            return true;
        }
    }
}
