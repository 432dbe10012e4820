/*
 * Accepts a row or model object only when its key is one of the IDs given at construction. Any
 * internal flag is ignored.
 */
package com.inet.helpdesk.db.validators;

import com.inet.helpdesk.core.model.Validatable;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.db.plugininterfaces.ModelObjectValidator;

public class IdValidator implements ModelObjectValidator {

    private int[] allowedKeys;

    /**
     * Keeps the caller's array reference, so later changes to that array change what is accepted.
     * An empty array rejects everything.
     */
    public IdValidator(int[] allowedKeys) {
        this.allowedKeys = allowedKeys;
    }

    @Override
    public boolean isAccepted(DataObject data) {
        for (int id = 0; id < allowedKeys.length; id++) {
            if (data.getKeyValue() == allowedKeys[id]) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isAccepted(Validatable objectToValidate) {
        for (int id = 0; id < allowedKeys.length; id++) {
            if (objectToValidate.getObjectKey() == allowedKeys[id]) {
                return true;
            }
        }
        return false;
    }
}
