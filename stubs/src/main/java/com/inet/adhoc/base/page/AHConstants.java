// Stand-in for the platform's ad hoc reporting, written from the program's calls; not the maker's code.
package com.inet.adhoc.base.page;

/**
 * Constants of the ad hoc wizard.
 */
public final class AHConstants {

    private AHConstants() {
    }

    /**
     * The kinds of report layouts; the kind is coded in the id of a layout.
     */
    public enum LayoutType {
        /** a layout template (ids 0 and up) */
        LAYOUT,
        /** a report stored by a user (negative ids) */
        STORED;

        /**
         * @param id the id of a layout
         * @return its kind
         */
        public static LayoutType getType( int id ) {
            return id < 0 ? STORED : LAYOUT;
        }
    }
}
