package com.inet.helpdesk;

/**
 * Describes one changed record: its key, the kind of change, and whether content that is already
 * loaded may be reset without losing data. All fields are final, so an event never changes after
 * construction.
 */
public class DataChangeEvent {

    /**
     * Key für ein Ereignis ohne festgelegten Datensatz.
     */
    public final static Integer KEY_UNDEFINED   = new Integer(-111);
    /**
     * Liste möglicher, unterstüzter Datenänderungszwecke
     */
    public enum CHANGES {
        TICKET_DATA,
        DEVICE_DATA,
        USER_DATA,
        /** Unbekannt, oder es sind verschiedene Änderungen */
        UNKNOWN
    };

    /**
     * Any Number; KEY_UNDEFINED stands for an event without a specific record.
     */
    private final Number key;

    private final CHANGES type;

    private final boolean updatebleContent;

    /**
     * Basiskonstruktor
     * @param value Key des geänderten Datensatzes
     * @param type Wert aus {@link CHANGES}
     * @param updatebleContent Kann der Inhalt, also bereits geladene Komponenten zurück gesetzt werden oder gehen dadurch
     *                         Daten verloren
     */
    public DataChangeEvent(final Number value, final CHANGES type, final boolean updatebleContent) {
        key = value;
        this.type = type;
        this.updatebleContent = updatebleContent;
    }

    /**
     * Key des geänderten Datensatzes
     */
    public Number getKey() {
        return key;
    }

    /**
     * Ist der Inhalt veränderbar
     * @return true, wenn ja, sonst false
     */
    public boolean isUpdateableContent() {
        return updatebleContent;
    }

    /**
     * @return the type
     */
    public CHANGES getType() {
        return type;
    }
}
