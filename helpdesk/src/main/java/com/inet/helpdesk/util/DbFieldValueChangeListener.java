package com.inet.helpdesk.util;

import com.inet.helpdesk.db.Changeable;

/**
 * Wird benutzt, wenn der Wert eines Changeable veraendert wurde.
 *  
 *
 * @hide
 */
public interface DbFieldValueChangeListener
{
    
    /**
     * Der Wert des feld wurde verändert.
     * 
     * @param field Feld desen Wert aktualisiert wurde
     */
    public void fieldValueChanged( Changeable field );
}
