/*
 * Adapts a DbFieldValues field so that its display, value and database writes are handled by a
 * DbFieldReplacementPanelController supplied at construction. The controller's content panel is
 * the field's component. The controller's table, column and display names override the inherited
 * ones whenever they are non-null. Values come in through setValue, with a Long narrowed to
 * Integer, and are mirrored into the controller. User edits come back through valueChanged, which
 * runs postChanges while a flag makes any re-entrant setValue return without effect;
 * updateResultSet then writes the controller's value into the column and resets the change state.
 */
package com.inet.helpdesk.db;

import com.inet.helpdesk.core.control.DbFieldReplacementPanelController;
import com.inet.jj.cli.JJResultSet;

import inet.HelpDeskClient;

import java.sql.SQLException;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class DbFieldPanelAdapter extends DbFieldValues implements DbFieldReplacementPanelController.ValueChangeListener {

    /**
     * Content panel of the controller, fetched once in the constructor; initJComponent,
     * getValueComponent and getRightComponent all return this same panel.
     */
    private JPanel contentPanel;
    private DbFieldReplacementPanelController c;
    /**
     * Value reported by isEditable: editableState() combined with the last setEditable argument,
     * while the controller itself receives the raw argument.
     */
    private boolean editable;
    /**
     * True only while valueChanged runs postChanges; setValue checks it so values pushed back
     * during that call are ignored.
     */
    private boolean postingChanges;

    /**
     * Create a new DbFieldValue-Panel with a Replacement-Controller
     * 
     * @see DbFieldValues#DbFieldValues(int, String[], HelpDeskClient,
     *      DataEditHandler)
     */
    public DbFieldPanelAdapter(int defState, String[] dbCol, HelpDeskClient instance, DataEditHandler deh,
                               DbFieldReplacementPanelController c) {
        super(defState, dbCol, instance, deh);
        this.c = c;
        // Re-applies the inherited label text so that, through the overridden setLabelText, the
        // controller gets the same label.
        setLabelText(super.getLabelText());
        // Registers this field so that edits made in the panel arrive at valueChanged.
        c.setValueChangeListener(this);
        this.contentPanel = c.getContentPanel();
    }

    // DbFieldValues:

    /**
     * @return the component of the field
     */
    protected JComponent initJComponent(int typ) {
        return contentPanel;
    }

    /**
     * @return current String value
     */
    public String getStringValue() {
        return c.getStringValue();
    }

    /**
     * get the value component
     * 
     * @return the content panel
     */
    protected JComponent getValueComponent() {
        return contentPanel;
    }

    /**
     * @see DbFieldReplacementPanelController#getContentPanel()
     */
    @Override
    public JComponent getRightComponent() {
        return contentPanel;
    }

    /**
     * set field editable or readonly
     * 
     * @param bool
     *        the field is editable
     */
    public void setEditable(boolean bool) {
        // Example: with editableState() false, setEditable(true) leaves isEditable false but still
        // passes true to the controller.
        boolean b = editableState() && bool;
        getLeftComponent().setEnabled(notIsDisabled());
        editable = b;
        c.setEditable(bool);
    }
    @Override
    public void setEnabled(boolean b){
      super.setEnabled(b);
      c.setEnabled(b);
    }
    
    @Override
    public void setLabelText(String labtext){
        super.setLabelText(labtext);
        c.setLabelText(labtext);
    }

    /**
     * @see DbFieldValues.isEditable()
     */
    public boolean isEditable() {
        return editable;
    }

    /**
     * @see DbFieldReplacementPanelController#getDisplayColumnName()
     */
    public String getDisplayColumnName() {
        String displayColumnName = c.getDisplayColumnName();
        // A null name from the controller falls back to the inherited display column name; the
        // table and column name getters below follow the same rule.
        if (displayColumnName == null)
            return super.getDisplayColumnName();
        return displayColumnName;
    }

    /**
     * @see DbFieldReplacementPanelController#getDisplayTableName()
     */
    public String getDisplayTableName() {
        String displayTableName = c.getDisplayTableName();
        if (displayTableName == null)
            return super.getDisplayTableName();
        return displayTableName;
    }

    @Override
    public void setValue(Object obj) {
        obj = convertLongToInteger(obj);
        if (postingChanges)
            return; // to prevent a loop, if #setValue was called, after
                    // changing a value in the panel
        setCurrentValue(obj);
        setInitialValue(obj);
        // Current and initial values are the same object and the changed flag is cleared, so the
        // field counts as matching the database.
        setDataChanged(false);
    }

    @Override
    public void setInitialValue(Object obj) {
        obj = convertLongToInteger(obj);
        super.setInitialValue(obj);
        c.setInitialValue(obj);
    }

    @Override
    public void setCurrentValue(Object obj) {
        obj = convertLongToInteger(obj);
        super.setCurrentValue(obj);
        c.setInitialValue(obj); // TODO: Ist das beabsichtigt?
    }

    private Object convertLongToInteger(Object obj) {
        // Only a Long is narrowed, via intValue, so values beyond int range wrap; for example 5L
        // becomes Integer 5, while null and any other type pass through unchanged.
        if (obj instanceof Long)
            return new Integer(((Long)obj).intValue());
        return obj;
    }

    public void setDefault() {
        c.setDefault();
    }

    @Override
    public Object getValue() {
        // A disabled field reports null, so updateResultSet writes null to the column;
        // getCurrentValue reads the controller regardless of the enabled state.
        if (isEnabled())
            return c.getValue();
        else
            return null;
    }

    @Override
    protected Object getCurrentValue() {
        return c.getValue();
    }

    @Override
    public void updateTextForObject(Object obj) {
        c.updateTextForObject(obj);
    }

    @Override
    protected void updateResultSet(JJResultSet rs) throws SQLException {
        // The same object is written to the result set and kept as both current and initial value,
        // so after a save the field reports no pending change.
        Object savedValue = getValue();
        rs.updateObject(getColumnName(), savedValue);
        setCurrentValue(savedValue);
        setInitialValue(savedValue);
        setDataChanged(false);
    }

    public int getFieldTyp() {
        return 2048;
    }

    @Override
    protected void fetchFieldValues(Properties props) {
        String stringValue = getStringValue();
        // The key is table and column joined by a dot; a null string value is stored as empty
        // text, since Properties does not accept null values.
        props.setProperty(getTableName() + '.' + getColumnName(), stringValue  == null ? "" : stringValue);
    }

    /**
     * @see DbFieldReplacementPanelController.ValueChangeListener#valueChanged()
     */
    public void valueChanged() {
        postingChanges = true;
        // The finally block clears the flag even if postChanges throws, so later setValue calls
        // are not ignored.
        try {
            postChanges();
        } finally {
            postingChanges = false;
        }
    }

    /**
     * @see DbFieldValues#hasInvalidValue()
     * @see DbFieldReplacementPanelController#hasInvalidValue()
     */
    @Override
    public boolean hasInvalidValue() {
          return c.hasInvalidValue();
    }
    
    @Override
    public String getColumnName(){
        // Unlike the other name getters this one checks c for null, so a call made before the
        // constructor assigns c gets the inherited column name.
        if (c!=null && c.getColumnName()!=null) {
          return c.getColumnName();
        }
        return super.getColumnName();
    }
    
    public String getTableName(){
      String tableName = c.getTableName();
      if (tableName == null)
        return super.getTableName();
      return tableName;
    }
    
    /**
     * Returns the controller of this panel.
     * 
     * @return the controller of this panel
     */
    public DbFieldReplacementPanelController getInternalController(){
        return c;
    }
}
