package com.inet.helpdesk.db;

import com.inet.helpdesk.components.table.SortableImage;
import com.inet.helpdesk.core.components.IconSupport;

import java.io.Serializable;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Die DataHandler-Vector enthalten diese Objekte
 */
public class DataObject implements IconSupport, Serializable {

    private static final String SHOW_SIGN = " ";

    /**
     * The key used by the constructor that takes no key index.
     */
    public static final int NO_KEY = -333;

    public int key;

    private Icon closedIcon;

    private Icon expandIcon;

    public String rendererString;

    private Object[] values;

    private boolean valid;

    /** Wert, der neben dem Anzeigetext geführt wird */
    private String valueString;

    /** falls statt dem Namen der User übernommen wird, hält dieses Feld eine Referenz auf die UserId */
    private Integer linkedObject;

    private SortableImage sortObject;

    /** das Darzustellende Label in den Anzeigelisten */
    private String displayString;

    /**
     * Konstruktor ohne Key-Index; der Key wird auf NO_KEY gesetzt.
     * @param strKey String
     * @param strDisplay String
     */
    public DataObject(String strKey, String strDisplay) {
        // Creates a valid object with no icon and no value columns.
        this(NO_KEY, strKey, strDisplay, 0, null, true);
    }

    /**
     * Konstruktor, bei dem Value- und Display-String gleich sind.
     * @param key int
     * @param strDisplay String
     * @param colCount Spaltenanzahl
     * @param ico Icon
     */
    public DataObject(int key, String strDisplay, int colCount, Icon ico) {
        this(key, strDisplay, strDisplay, colCount, ico, true);
    }

    /**
     * Konstruktor für Dateobjects ohne Icons.
     * @param key Der datenbankweite Schlüssel
     * @param strDisplay Value- und Display-String
     * @param colCount Spaltenanzahl
     */
    public DataObject(int key, String strDisplay, int colCount) {
        this(key, strDisplay, colCount, null);
    }

    /**
     * Konstruktor, wenn die Value- und Display-Strings nicht gleich sind
     * @param key int
     * @param strKey String
     * @param strDisplay Sting
     * @param colCount Spaltencount, wenn <=0, dann null-Array
     * @param closedIcon Icon
     * @param valid boolean
     */
    public DataObject(int key, String strKey, String strDisplay, int colCount, Icon closedIcon, boolean valid) {
        this.key = key;
        setValueString(strKey);
        setDisplayString(strDisplay);
        // A colCount of 0 or less leaves values null.
        if (colCount > 0) {
            values = new Object[colCount];
        }
        this.closedIcon = closedIcon;
        // Both icons start as the same closed icon.
        this.expandIcon = closedIcon;
        this.valid = valid;

    }

    public int getKeyValue() {
        return key;
    }

    public void setValid(boolean b) {
        this.valid = b;
    }

    public boolean isValid() {
        return valid;
    }

    public void changeData(Object value) {
        // value must be non-null. This acts only when the text differs from valueString. Both
        // strings take the new text, but an empty display becomes SHOW_SIGN. Example: valueString
        // "A" with "" gives valueString "" and display " "; a second "" then does nothing.
        if (!(valueString.equals(value.toString()))) {
            displayString = value.toString();
            setValueString(displayString);
            if (displayString.length() == 0) {
                displayString = SHOW_SIGN;
            }
        }
    }

    public Object[] getObjects() {
        return values;
    }

    public void setObjects(Object[] values) {
        this.values = values;
    }

    /**
     * @param dansi String
     */
    public void setDisplayString(String dansi) {
        // null is stored as "", so both strings are never null once constructed, which equals
        // relies on.
        displayString = dansi != null ? dansi : "";
    }

    public String getDisplayString() {
        return displayString;
    }

    public String getValueString() {
        return valueString;
    }

    /**
     * Es wird ein 2.Value-String geführt, der vom Anzeigetext abweichen kann.
     * 
     * @param valueString String
     */
    public void setValueString(String valueString) {
        this.valueString = valueString != null ? valueString : "";
    }

    @Override
    public Icon getIcon() {
        return this.closedIcon;
    }

    @Override
    public Icon getExpandedIcon() {
        return this.expandIcon;
    }

    public void setIcon(Icon expandIcon, Icon closedIcon) {
        this.expandIcon = expandIcon;
        this.closedIcon = closedIcon;
    }

    public void setIcon(ImageIcon icon) {
        this.closedIcon = icon;
        this.expandIcon = icon;
    }

    public void setLinkedUserId(Integer userId) {
        this.linkedObject = userId;
    }

    /**
     * @return Returns the linkedObject.
     */
    public Integer getLinkedUserId() {
        return linkedObject;
    }

    public SortableImage getSortableImage() {
        // Created lazily on first use and reused afterwards.
        if (sortObject == null) {
            sortObject = new SortableImage(this);
        }
        return sortObject;
    }

    @Override
    public String toString() {
        return displayString != null ? displayString : "";
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof DataObject) {
            DataObject compare = (DataObject) obj;
            // Equal only when key, display string and value string all match.
            return key == compare.key && displayString.equals(compare.displayString)
                    && valueString.equals(compare.valueString);
        }
        return false;
    }

    @Override
    public int hashCode() {
        int result = key;
        result = 31 * result + displayString.hashCode();
        result = 31 * result + valueString.hashCode();
        return result;
    }

}
