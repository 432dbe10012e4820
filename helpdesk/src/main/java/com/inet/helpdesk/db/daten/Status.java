/*
 * Wraps a DataObject row for a status that must hold exactly two values: its key is the status
 * value, and its second value is the internal flag.
 */
package com.inet.helpdesk.db.daten;

import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.util.UtilFunctions;

public class Status {

    public final static int ATTRIBUT_COUNT = 2;
    final static int INTERNFLAG_POSITION = 1;
    private DataObject dao;

    public Status(DataObject statusDAO) throws IllegalArgumentException {
        Object[] daten = statusDAO.getObjects();
        if (daten == null || daten.length != ATTRIBUT_COUNT) {
            throw new IllegalArgumentException("Wrong Attribut count");
        }
        this.dao = statusDAO;
    }

    public int getStatus() {
        return dao.getKeyValue();
    }

    /**
     * Any nonzero value at index 1 means internal; 0 gives false.
     */
    public boolean isIntern() {
        return (UtilFunctions.getSimpleInt(dao.getObjects()[INTERNFLAG_POSITION])) != 0;
    }
}
