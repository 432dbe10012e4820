/*
 * Contract for deciding whether a raw data row or a validatable model object is accepted.
 */
package com.inet.helpdesk.db.plugininterfaces;

import com.inet.helpdesk.core.model.Validatable;
import com.inet.helpdesk.db.DataObject;

public interface ModelObjectValidator {

    public boolean isAccepted(DataObject daten);

    public boolean isAccepted(Validatable objectToValidate);

}
