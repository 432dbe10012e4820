/*
 * Accepts every non-internal action, but an internal action only when its ID appears in a fixed
 * list. One overload checks raw rows and the other checks model objects.
 */
package com.inet.helpdesk.db.validators;

import com.inet.helpdesk.core.model.Validatable;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.db.daten.Aktion;
import com.inet.helpdesk.db.plugininterfaces.ModelObjectValidator;

public class DefaultActionsValidator implements ModelObjectValidator {

    /**
     * Internal action IDs allowed in general. The list is searched linearly, so the order of
     * entries does not matter.
     */
    public static final int[] ALLGEMEIN_ERLAUBTE_INTERNE_AKTIONEN
            = new int[]{
                -17, -16, -15, -14, -13, -12, -11, -10, -9, -8, -7,
                -6, -5, -2, -1, 3, 4, 5, 6, 7, 8, -20, -23, -24, -31, -26, -27, -28, -31, -30, -29, -25, -22, -32, -33
            };

    @Override
    public boolean isAccepted(DataObject daten) {
        // Building Aktion throws IllegalArgumentException when the row does not have seven values,
        // before any check runs.
        Aktion aktion = new Aktion(daten);
        if (!aktion.isIntern()) {
            return true;
        }
        for (int statusWert : ALLGEMEIN_ERLAUBTE_INTERNE_AKTIONEN) {
            if (aktion.getAktionsID() == statusWert) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isAccepted(Validatable objectToValidate) {

        // Same rule as the row overload, but the flag and key come straight from the Validatable,
        // so no attribute count is checked. For example, internal key 3 is accepted and internal
        // key 1 is rejected.
        if (!objectToValidate.isIntern()) {
            return true;
        }
        for (int statusWert : ALLGEMEIN_ERLAUBTE_INTERNE_AKTIONEN) {
            if (objectToValidate.getObjectKey() == statusWert) {
                return true;
            }
        }
        return false;
    }
}
