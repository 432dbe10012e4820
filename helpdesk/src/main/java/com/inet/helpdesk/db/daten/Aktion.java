/*
 * Wraps a DataObject row for an action: its key is the action ID, and its first value is an
 * internal flag.
 */
package com.inet.helpdesk.db.daten;

import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.shared.model.Actions;
import com.inet.helpdesk.util.UtilFunctions;

public class Aktion implements Actions {

    public final static int ATTRIBUT_COUNT = 7;
    final static int INTERNFLAG_POSITION = 0;
    private DataObject dao;

    /**
     * Rejects a row whose value array is null or does not hold exactly seven entries, so the later
     * index access stays in range.
     */
    public Aktion(DataObject actionDAO) throws IllegalArgumentException {
        Object[] daten = actionDAO.getObjects();
        if (daten == null || daten.length != ATTRIBUT_COUNT) {
            throw new IllegalArgumentException("Wrong Attribut count");
        }
        this.dao = actionDAO;
    }

    public int getAktionsID() {
        return dao.getKeyValue();
    }

    /**
     * Any nonzero value at position 0 counts as internal.
     */
    public boolean isIntern() {
        return (UtilFunctions.getSimpleInt(dao.getObjects()[INTERNFLAG_POSITION])) != 0;
    }
}
