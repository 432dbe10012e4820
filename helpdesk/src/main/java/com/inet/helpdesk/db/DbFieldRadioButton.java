package com.inet.helpdesk.db;

import com.inet.jj.cli.JJResultSet;

import inet.HelpDeskClient;

import java.awt.GridLayout;
import java.sql.SQLException;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Objects DbFieldRadioButton associate each object with a key (Integer) and the description (String).
 */
public class DbFieldRadioButton extends DbFieldValues {

    private JPanel pnlRadio;
    /**
     * Each button stands for one bit mask value of the column. Column bits that no button owns are
     * kept when saving.
     */
    private RadioButtonValue[] values;

    /**
     * create a new DbFieldValue
     * see comments on DbFieldValues
     *
     * @param  defState                various DEF_...
     * @param  dbCol                   one or more fieldnames of the current table in the db
     * @param  instance       the client instance
     * @param  deh      to act when data has changed
     *
     * @see DbFieldValues#DbFieldValues(int, String[], HelpDeskClient, DataEditHandler)
     */
    DbFieldRadioButton(int defState, String[] dbCol, HelpDeskClient instance, DataEditHandler deh) {
        super(defState, dbCol, instance, deh);
    }

    /**
     * get the panel for the radio buttons
     *
     * @return the radio button panel
     */
    protected JPanel getRadioButtonPanel() {
        if (pnlRadio == null) {
            // Created lazily on first use. GridLayout(0, 1) puts one button per row.
            pnlRadio = new JPanel(new GridLayout(0, 1));
        }
        return pnlRadio;
    }

    /**
     * get a components for the gui
     *
     * @param  typ  the field type
     * @return      the radio button panel
     */
    @Override
    protected JComponent initJComponent(int typ) {
        JPanel pnl = getRadioButtonPanel();
        pnl.setName("getRadioButtonPanel" + getColumnName());
        // A read-only panel is disabled. The focus listener is only added when there is no data
        // provider.
        if (!editableState()) {
            pnl.setEnabled(false);
        } else if (getDataProvider() == null) {
            pnl.addFocusListener(this);
        }
        if (getValueComponent().getName() == null) {
            getValueComponent().setName(getColumnName() != null ? getColumnName() : getLabelText());
        }
        return pnl;
    }

    /**
     * RadioButtonPanel with the possible values for the different buttons.
     *
     * @param selectionValues an array with the valuekeys that represents an option (can be combined with or)
     * @param descriptions an array with the values
     */
    public void setRadioButtonValues(int[] selectionValues, String[] descriptions) {
        JPanel pnl = getRadioButtonPanel();

        ButtonGroup group = new ButtonGroup();

        // The array is sized by descriptions but filled by selectionValues, so both arrays must
        // have the same length. All buttons share one ButtonGroup, so at most one is selected.
        this.values = new RadioButtonValue[descriptions.length];

        for (int i = 0; i < selectionValues.length; i++) {
            int value = selectionValues[i];
            String description = descriptions[i];

            JRadioButton btn = createRadioButton(description);
            btn.setName("btn" + value);
            btn.addItemListener(this);

            RadioButtonValue rbv = createRadioButtonValue(btn, value);
            values[i] = rbv;

            group.add(btn);
            pnl.add(btn);
        }
    }

    /**
     * Creates a new <code>JRadioButton</code> with the specified text.
     *
     * @param description The text to display
     * @return new <code>JRadioButton</code>
     */
    private JRadioButton createRadioButton(String description) {
        return new JRadioButton(description);
    }

    /**
     * Creates a new <code>RadioButtonValue</code> with the specified <code>JRadioButton</code>  and the bit mask value.
     *
     * @param btn The button
     * @return new <code>RadioButtonValue</code>
     */
    private RadioButtonValue createRadioButtonValue(JRadioButton btn, int bitmaskValue) {
        return new RadioButtonValue(btn, bitmaskValue);
    }

    @Override
    protected JPanel getValueComponent() {
        return getRadioButtonPanel();
    }

    @Override
    public boolean isEditable() {
        return getRadioButtonPanel().isEnabled();
    }

    @Override
    public void setValue(Object obj) {
        setCurrentValue(obj);
        setInitialValue(obj);
        setDataChanged(false);
        // A null value without auto-default suppression goes to setDefault, which calls
        // setValue(0) and so selects the button with mask 0.
        if ((obj == null) && !isSuppressAutoDefault()) {
            setDefault();
        } else {
            setValueSet(true);
            
            if (obj instanceof Number) {
                int objIntValue = ((Number) obj).intValue();
                int index = 0;
                int foundIndex = -1;
                // jeden Eintrag von values pr?fen
                int highest = -1;
                // Selects the highest mask that shares a bit with the value; a 0 mask matches any
                // value. Example: with masks 0, 1 and 2, value 3 selects 2 and value 4 selects 0.
                // With no 0 mask and no overlap, foundIndex stays -1 and the selection is left as it is.
                for (RadioButtonValue rbv : values) {
                    int value = rbv.getBitMaskValue();
                    if ((objIntValue & value) > 0  || value == 0) {
                        if (value > highest) {
                          highest = value;
                          foundIndex = index;
                        }
                    }
                    index++;
                }
                if (foundIndex >= 0) {
                    values[foundIndex].getButton().setSelected(true);
                }
            }
            
            // Slaves follow the selection made above while the value-set flag is still true.
            slaveDecision();
            //reset done value
            setValueSet(false);
        }
    }

    /**
     * Ändert den Feldtyp. Nur der Radiobutton-Typ ist erlaubt.
     * @param newTyp
     */
    protected void changeFieldTyp(int newTyp,int newState){
      // Only 1024, the type returned by getFieldTyp, is accepted; anything else throws.
      if (newTyp!=1024){
        throw new IllegalStateException("error changing radio button type");
      }     
      setComponentState(newState);
      setRightComponent(initJComponent(1024));
    }

    public void setEditable(boolean bool) {
        boolean b = editableState() && bool;
        getRadioButtonPanel().setEnabled(b);
        // setRadioButtonValues must have run first, because values is only assigned there.
        for (RadioButtonValue rbv : values) {
            rbv.getButton().setEnabled(b);
        }
    }
    /**
     * in subclasses the slave field cat be activate or deactivated
     *
     * @see DbFieldValues#setEnabled(boolean)
     */
    public void setEnabled(boolean b) {
        setEditable(b);
        // Slaves are re-evaluated after the buttons change their enabled state.
        slaveDecision();
    }

    /**
     * set the default value. in most cases it is 0 or ""
     */
    @Override
    public void setDefault() {
        try {
            setValueSet(true);
            setValue(0);
            setValueSet(false);
            if (getAdditionalTypInfos() == 512) {
                modifyImageLabel("");
            }
        } catch (Exception er) {
            HelpDeskClient.stacktraceOut(er, "DbFieldValues ", getInstance());
        }
    }

    /**
     * handle slave field
     */
    @Override
    protected void slaveDecision() {
        DbFieldValues[] slaves = getSlaves();
        if (slaves == null) {
            return;
        }
        boolean val = isCurrentState();
        for (int i = 0; i < slaves.length; i++) {
            // Every slave is enabled or disabled according to isCurrentState.
            slaves[i].setEnabled(val);
        }
    }

    @Override
    public int getIntValue() {
        Number v = (Number) getValue();
        if (v == null) {
            // -333 marks that no button is selected; updateResultSet turns it into 0.
            return -333;
        }
        return v.intValue();
    }

    @Override
    public Object getValue() {
        for (RadioButtonValue rbv : values) {
            JRadioButton btn = rbv.getButton();
            if (btn.isSelected()) {
                // The first selected button wins; the ButtonGroup keeps at most one selected.
                return rbv.getBitMaskValue();
            }
        }
        return null;
    }

    @Override
    public boolean isValueChanged() {
        if (getTableName() == null) {
            return false;
        }
        boolean valuesAreEqual = false;       

        Object ival = getInitialValue();
        if (ival != null && ival instanceof Number) {
          Number n = (Number) ival;
          int val = n.intValue();      
          // The field is unchanged when the initial value, minus the bits no button owns, equals
          // the selected mask. Example: with masks 1 and 2 and initial value 6, the foreign bits
          // are 4 and 6 - 4 = 2, so it is unchanged only while button 2 is selected. A null or
          // non-numeric initial value always counts as changed.
          valuesAreEqual = (val - getOriginalValueWithoutMask(val) == getIntValue());
        } 
        return !valuesAreEqual;
    }

    @Override
    protected void updateResultSet(JJResultSet rs) throws SQLException {
        int ownValue = getIntValue();
        String colName = getColumnName();
        int oldValue = rs.getInt(colName);

        // Keeps the column bits no button owns and adds the selected mask. Example: with masks 1
        // and 2, stored value 6 and button 1 selected, 4 + 1 = 5 is written. With no selection,
        // only the foreign bits are written.
        oldValue = getOriginalValueWithoutMask(oldValue);
        if (ownValue == -333){
          ownValue = 0;
        }
        rs.updateInt(colName, ownValue + oldValue);
        // The value is read back, so the current and initial values hold what the result set now
        // contains.
        Object newValue = rs.getObject(colName);
        setCurrentValue(newValue);
        setInitialValue(newValue);
        setDataChanged(false);
    }

    private int getOriginalValueWithoutMask(int oldValue) {
        // Subtracts each mask that shares a bit with oldValue. With masks 1 and 2, 6 gives 4 and 3
        // gives 0.
        for (RadioButtonValue rbv : values) {
          if ((oldValue & rbv.getBitMaskValue()) > 0) {
            oldValue -= rbv.getBitMaskValue();
          }
        }
      return oldValue;
    }

    public int getFieldTyp() {
        return 1024;
    }

    private static class RadioButtonValue {
        private final JRadioButton button; 
        private final int bitMaskValue;
        
        RadioButtonValue(JRadioButton button, int bitMaskValue) {
            this.button = button;
            this.bitMaskValue = bitMaskValue;
        }

        JRadioButton getButton() {
            return button;
        }

        int getBitMaskValue() {
            return bitMaskValue;
        }      
    }    

}
