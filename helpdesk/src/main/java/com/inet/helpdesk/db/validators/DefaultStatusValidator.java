/*
 * Accepts every non-internal status, but an internal status only when its value is in a fixed
 * list. One overload checks raw rows and the other checks model objects.
 */
package com.inet.helpdesk.db.validators;

import com.inet.helpdesk.core.model.Validatable;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.db.daten.Status;
import com.inet.helpdesk.db.plugininterfaces.ModelObjectValidator;

public class DefaultStatusValidator implements ModelObjectValidator {

    /**
     * Internal status values that are accepted; for example, internal status 100 passes while
     * internal status 104 is rejected.
     */
    public final static int[] ALLGEMEIN_ERLAUBTE_INTERNE_STATUS = new int[]{
        0, 100, 101, 102, 103, 109, 150, 200, 211, 260, 293,
        300, 400, -100, -217
    };

    @Override
    public boolean isAccepted(DataObject daten) {
        // Building Status throws IllegalArgumentException unless the row holds exactly two values.
        Status status = new Status(daten);
        if (!status.isIntern()) {
            return true;
        }
        for (int statusWert = 0; statusWert < ALLGEMEIN_ERLAUBTE_INTERNE_STATUS.length; statusWert++) {
            if (status.getStatus() == ALLGEMEIN_ERLAUBTE_INTERNE_STATUS[statusWert]) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isAccepted(Validatable objectToValidate) {
        // Non-internal objects pass without consulting the list; only internal ones are matched by
        // key.
        if (!objectToValidate.isIntern()) {
            return true;
        }
        for (int statusWert = 0; statusWert < ALLGEMEIN_ERLAUBTE_INTERNE_STATUS.length; statusWert++) {
            if (objectToValidate.getObjectKey() == ALLGEMEIN_ERLAUBTE_INTERNE_STATUS[statusWert]) {
                return true;
            }
        }
        return false;
    }

}
