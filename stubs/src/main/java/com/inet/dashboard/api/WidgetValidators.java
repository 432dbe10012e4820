// Stand-in for the platform's dashboard widget setting checks, written from the program's calls; not the maker's code.
package com.inet.dashboard.api;

import com.inet.http.ClientMessageException;
import com.inet.lib.ui.UIBuilder;

/**
 * Checks of widget settings.
 */
public class WidgetValidators {

    private WidgetValidators() {
    }

    /**
     * Requires that a setting is a whole number above zero (or zero if allowed).
     * @param ui the builder
     * @param key the key of the setting
     * @param label the label of the setting, for the message
     * @param allowZero whether zero is allowed
     */
    public static void addValidatorIntegerMustBePositive( UIBuilder ui, String key, String label, boolean allowZero ) {
        ui.validator( settings -> {
            if( !isPositiveInteger( settings.get( key ), allowZero ) ) {
                throw new ClientMessageException( WidgetsUtils.MSG.getMsg( allowZero ? "validator.integer.notnegative" : "validator.integer.positive", label ) );
            }
        } );
    }

    /**
     * @param value a setting
     * @param allowZero whether zero is allowed
     * @return true if the value is a whole number above zero (or zero if allowed), or not set
     */
    public static boolean isPositiveInteger( Object value, boolean allowZero ) {
        if( value == null || value.toString().isEmpty() ) {
            return true;
        }
        try {
            int number = Integer.parseInt( value.toString().trim() );
            return allowZero ? number >= 0 : number > 0;
        } catch( NumberFormatException e ) {
            return false;
        }
    }
}
