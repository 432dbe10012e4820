/*
 * Extends the single-line text field with a button beside it, combined in a TextButtonField, that
 * triggers a selection for the column. When a FieldValueProvider is attached, prepareForUse wires
 * the button's action to it. For single selection, the text field's focus and key events are wired
 * to the provider as well; for multi-selection the field's state or button visibility changes
 * instead. The button's enabled state follows component state bits and the editable flag. Change
 * detection first lets a focused provider finish through focusLost before comparing the value with
 * the initial or default value.
 */
package com.inet.helpdesk.db;

import com.inet.helpdesk.components.LayoutComponent;
import com.inet.helpdesk.components.TextButtonField;
import com.inet.helpdesk.core.provider.ResourceCache;
import com.inet.helpdesk.util.UtilFunctions;

import inet.HelpDeskClient;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * object DbFieldTextButton is a text component with a button to open a selection
 * from the database
 */
public class DbFieldTextButton extends DbFieldTextField {

    private JTextField tf ;
    private TextButtonField tbf;
    private ImageIcon ico;
    

    /**
     * create a new DbFieldValue
     * @see DbFieldValues#DbFieldValues(int, String[], HelpDeskClient, DataEditHandler)
     */
    DbFieldTextButton(int defState, String[] dbCol, HelpDeskClient instance, DataEditHandler deh) {
        super(defState,dbCol,instance,deh);
    }
    
    /**
     * initialize the new component
     * @return the text field together with its selection button
     */
    protected JComponent initJComponent(int typ) {
        // The clock icon is used only when a provider exists and shows a time selection; otherwise
        // the button gets a null icon.
        ico= (getDataProvider() != null && getDataProvider().showsTimeSelection()) ? ResourceCache.getResourceImage("time_selection_16.gif") : null;
        tf= getTextField();
        tf.setName("txt"+getColumnName());
        if(! editableState()){
            tf.setEditable(false);
        } else if (getDataProvider() == null) {
            tf.addFocusListener(this);
        }
        tbf = new TextButtonField(tf, ico);
        tbf.getButton().setActionCommand("SELECTION_"+getColumnName());

        // If bit 0x02 or bit 0x20 of the component state is set, the button starts disabled.
        if((getComponentState() & 0x22)!=0){
          tbf.getButton().setEnabled(false);
        }

        return tbf;
    }

    /**
     * @see DbFieldValues#getValueComponent()
     */
    protected JComponent getValueComponent(){
    	return tbf;
    }

    @Override
    public JButton getButton(){
        return tbf.getButton();
    }

    public boolean isEditable(){
        return tf.isEditable();
    } 
    /**
     * @see DbFieldValues#setEditable(boolean)
     */
    public void setEditable(boolean bool){
        boolean b = editableState() && bool;
        if (getLeftComponent() instanceof JLabel || getLeftComponent() instanceof LayoutComponent) {
            getLeftComponent().setEnabled(notIsDisabled());            
        }
        // With bit 0x20 set the button follows the combined flag, otherwise the raw argument; for
        // example, with editableState() false and bool true, the button is enabled only when that
        // bit is clear.
        tbf.getButton().setEnabled((getComponentState() & 0x20)!=0?b:bool);
        // The text field's own editability is then set by the inherited setEditable.
        super.setEditable(bool);
    }
    /**
     *  is field changed
     */
    public boolean isValueChanged() {
       if (getTableName() == null ) return false;
       if (!isDataChanged() && !isEnabled() ) return false;

       // Calling focusLost while the provider holds focus lets it process pending input before the
       // values are compared.
       if(getDataProvider() != null && getDataProvider().hasFocus()) {
           getDataProvider().focusLost(null);
       }

       // When neither the text field nor the button can be used, only the changed flag decides.
       if ( !getTextField().isEditable() && (tbf == null || !tbf.getButton().isEnabled()) ) return isDataChanged();
       boolean valuesAreEqual = UtilFunctions.objectsEqual(getValue(), getInitialValue());
       // If nothing was loaded but a default exists, a value equal to the default counts as
       // unchanged.
       if (!valuesAreEqual && getDefaultObject() != null && getInitialValue() == null) {
         //Annahme: Defaultwerte werden nicht existieren und darum null.
         valuesAreEqual = UtilFunctions.objectsEqual(getValue(), getDefaultObject());
       }
       return !valuesAreEqual;
    }
    
    @Override
    public boolean hasInvalidValue(){
        // With multi-selection, a null or blank value is invalid regardless of the inherited
        // check.
        if (getDataProvider() != null && getDataProvider().isMultiSelektion()) {
            Object o = getValue();
            return o == null || o.toString().trim().length() == 0;
        }
        return super.hasInvalidValue();
    }
    

public int getFieldTyp(){
    return 32;
    }

public TextButtonField getTextButtonField(){
    return tbf;
}

@Override
public void prepareForUse(FieldValueProvider valueProvider) {
    super.prepareForUse(valueProvider);
    // The button is wired for every provider; the early return below skips the focus and key
    // listeners for multi-selection.
    getTextButtonField().getButton().addActionListener(valueProvider);
    if (valueProvider.isMultiSelektion()) {
        // Visible fields without bit 0x02 switch to state 16, fields with that bit hide the
        // button, and invisible fields without it change nothing more.
        if (isVisible() && (getComponentState() & 2)==0 ) {
            setState(16);
        } else if((getComponentState() & 2)!=0 ) {
            getButton().setVisible(false);
        }
        return;
    }
    getTextField().addFocusListener(valueProvider);

    if (valueProvider.getValueTyp() == 3 ||
        valueProvider.getValueTyp() == 4) {
        // es werden keine direkten Eingaben angenommen
    } else {
        getTextField().addKeyListener(valueProvider);
    }

}
}
