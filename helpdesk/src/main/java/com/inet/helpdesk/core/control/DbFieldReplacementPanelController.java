package com.inet.helpdesk.core.control;

import javax.swing.JPanel;

/**
 * Controller interface for the replacement panels.<br>
 * <br>
 * One field replacement panel is necessary for an necessary replacement of this field in an
 * import.
 *
 *
 */
public interface DbFieldReplacementPanelController {

    /**
     * Listener that is informed when the value has changed.<br>
     *
     */
    interface ValueChangeListener {

        /**
         * Called by the panel whenever its value changes.
         */
        public void valueChanged();
    }

    /**
     * Registers the listener that receives the valueChanged callbacks of this panel.
     */
    public void setValueChangeListener(ValueChangeListener listener);

    /**
     * Returns true if this instance is a replacement for the specified
     * table column names.
     *
     * @param columnNames
     *            the column name and the parent columns
     * @return true if it is valid, false if the column is not replaced
     */
    public boolean isReplacementFor(String[] columnNames);

    /**
     * Get the content panel with all the content.<br>
     *
     * @return the content panel
     */
    public JPanel getContentPanel();

    /**
     *
     * @param enabled
     *            the availablity
     */
    public void setEnabled(boolean enabled);

    /**
     *
     * @return true if the value has been changed
     */
    public boolean isValueChanged();

    /**
     *
     * @return the value
     */
    public Object getValue();
    
    /**
     *
     * @return the value int String representation
     */
    public String getStringValue();

    /**
     * Changes the representation of the intial value to the specified one
     *
     * @param value
     */
    public void updateTextForObject(Object value);

    /**
     * Sets the initial value of the panel.
     *
     * @param value
     *            the initial value
     */
    public void setInitialValue(Object value);

    /**
     *
     * @param editable
     *            Sets the editability of components
     */
    public void setEditable(boolean editable);

    /**
     *
     * @param text
     *            the text to be display for the filter
     */
    public void setLabelText(String text);

    /**
     * This method shall only be used for export replacement panels. It is
     * called when the settings for the panel are read in, to restore the
     * previous values.
     *
     * 
     */
    public void setDefault();

    /**
     * This method returns true when it is impossible to select a proper value
     * for an import (e.g. if the selected database value does not longer
     * exist).
     *
     * @return true if no valid selection exists
     */
    public boolean hasInvalidValue();

    /**
     * @return The column name associated with this replacement panel
     */
    public String getColumnName();

    /**
     * @return The display name associated with this replacement panel. This may
     *         be the main display name and an additional column display name.
     */
    public String getDisplayColumnName();

    /**
     * @return The name of table of the column name associated with this
     *         replacement panel
     */
    public String getTableName();

    /**
     * @return The display name of the table for the column name associated with
     *         this replacement panel.
     */
    public String getDisplayTableName();

    /**
     * Notify all changes affected by a change of the value of this instance.
     */
    public void notifyDataChanges();
}
