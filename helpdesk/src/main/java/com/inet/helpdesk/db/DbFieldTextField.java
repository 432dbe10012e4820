/*
 * Binds a database column to a single-line text field that may be a JFormattedTextField,
 * optionally combined with a secondary display. getTextField creates the field lazily and then
 * reuses it. A formatted field holds its value as a parsed object; for a plain field, getValue
 * returns the separately kept current value when it is a DataObject or Number and the trimmed text
 * otherwise. setValue records the given object as current and initial value. isValueChanged
 * compares getValue with the initial value, and updateResultSet writes the column by the same case
 * split, then makes the stored result the new baseline.
 */
package com.inet.helpdesk.db;

import com.inet.helpdesk.components.LayoutComponent;
import com.inet.helpdesk.util.UtilFunctions;
import com.inet.jj.cli.JJResultSet;

import inet.HelpDeskClient;

import java.sql.SQLException;
import java.text.ParsePosition;

import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * object DbFieldTextField is a text component similar to that JLabel
 */
public class DbFieldTextField extends DbFieldValues {

    /**
     * Created once by getTextField through createTextField; subclasses also reach it through that
     * getter.
     */
    private JTextField tf ;

    /**
     * create a new DbFieldValue
     * @see DbFieldValues#DbFieldValues(int, String[], HelpDeskClient, DataEditHandler)
     */
    DbFieldTextField(int defState, String[] dbCol, HelpDeskClient instance, DataEditHandler deh) {
        super(defState,dbCol,instance,deh);
    }

    /**
     * get a components for the gui
     * @param  typ the field type
     * @return the text field, or a layout of text field and secondary display
    */
    protected JComponent initJComponent(int typ) {
        tf= getTextField();
        tf.setName("txt"+getColumnName());
        if(! editableState()){
            tf.setEditable(false);
        } else if (getDataProvider() == null) {
            tf.addFocusListener(this);
        }
        //with a secondary display both are combined in one component
        if (getSecondaryDisplay() != null) {
            // With a secondary display the wrapper is returned early, so the name fallback for the
            // value component below is skipped.
            return new LayoutComponent(tf, getSecondaryDisplay());
        }
        if (getValueComponent().getName() == null) {
            getValueComponent().setName(getColumnName() != null ? getColumnName() : getLabelText());
        }
        return tf;

    }

    public String getStringValue(){
        // Trimmed, so leading and trailing spaces in a plain field never count as a change.
        return tf.getText().trim();
    }
    /**
     * @see DbFieldValues#getValueComponent()
     */
    protected JComponent getValueComponent(){
    	return tf;
    }
    public JTextField getTextField(){
        if (tf!=null){
            return tf;
        }
        tf = createTextField();

        return tf;
    }



    /**
     * @see DbFieldValues#setEditable(boolean)
     */
    public void setEditable(boolean bool){
        boolean b = editableState() && bool;
        if (getLeftComponent() instanceof JLabel || getLeftComponent() instanceof LayoutComponent) {
            getLeftComponent().setEnabled(notIsDisabled());            
        }
        tf.setEditable(b);
    }

    public boolean isEditable(){
        return tf.isEditable();
    } 
    
    public void setValue(Object obj){
        setCurrentValue(obj);
        setInitialValue(obj);
        setDataChanged(false); //our actual data is the same like in database
        if( obj == null && !isSuppressAutoDefault() ){
            setDefault();
        } else {
            setValueSet(true);
            boolean setInitialValue = false;

            // Without a format, a Number is replaced by getFieldValue of its int value before
            // anything is shown.
            if (getFormat() == null &&  obj instanceof Number) {
                obj = getFieldValue(((Number) obj).intValue());
                //the initial value is then not taken from the text below
                setInitialValue = true;      
            }
            
            // For a formatted field the current text is remembered as the initial formatted
            // string; getValue parses the text only once it differs from that string.
            if(tf instanceof JFormattedTextField){
                setInitialFormatedStringValue(tf.getText());
                if (getSecondaryDisplay() != null) {
                    getSecondaryDisplay().setValue(obj);
                }
            }else{
                try {
                    if (!setInitialValue) {
                        // A plain field's initial value becomes its trimmed text, so
                        // isValueChanged compares text with text.
                        setInitialValue(getStringValue());
                    }
                    // Moving the caret to the start shows the beginning of a long value.
                    tf.setCaretPosition(0);
                }catch (Exception ex){
                    ex.printStackTrace();   
                }
                if (getAdditionalTypInfos() == 512) {
                    modifyImageLabel(tf.getText());
                }
            }
            setValueSet(false);
        }
    }

    /**
    * set the default value. in most cases it is 0 or ""
    */
    public void setDefault(){
        try {
            setValueSet(true);
            // A formatted field receives the default object directly, null included; a plain field
            // shows the default's toString, or empty text when there is no default.
            if (getTextField() instanceof JFormattedTextField) {
                ((JFormattedTextField)getTextField()).setValue(getDefaultObject());
            } else {
                if (getDefaultObject() !=null) {
                    setCurrentValue(getDefaultObject());
                    setTextFieldText(getCurrentValue().toString());                    
                } else {
                   setTextFieldText(""); 
                }           
            }
            setValueSet(false);
            if (getAdditionalTypInfos() == 512) {
                modifyImageLabel("");
            }

        } catch(Exception er) {
            HelpDeskClient.stacktraceOut(er, "DbFieldValues ",getInstance());
        }
    }

    /**
     * @see DbFieldValues#getIntValue()
     */
    public int getIntValue(){
        if(getTextField() instanceof JFormattedTextField){
            Object obj= ((JFormattedTextField)getTextField()).getValue();
            // A null value falls back to the default object and a null default gives 0; a
            // non-numeric value falls through to the inherited conversion.
            if (obj == null && getDefaultObject() != null) {
                obj = getDefaultObject();
            }
            if(obj==null){
                return 0;
            } else if( obj instanceof Number){
                return ((Number)obj).intValue();
            }
        }
        return super.getIntValue();
    }

   /**
   * @see DbFieldValues#getValue()
   */
   public Object getValue(){

      Object obj;
        if(getTextField() instanceof JFormattedTextField){
            obj= ((JFormattedTextField)getTextField()).getValue();
            String str= getStringValue();
            // Example: an emptied formatted field returns null even if its last committed value is
            // 5; changed text is parsed from position 0, and a failed parse yields null.
            if(obj!=null && str.length()==0){
                obj= null;
            }else if(!str.equals(getInitialFormatedStringValue()) ) {
                obj= getFormat().parseObject(str, new ParsePosition(0)); //try to parse if string was changed - otherwise use getValue()
            }
            return obj;
        }else{
            // Only a DataObject or Number current value is returned as an object; any other
            // current value yields the trimmed text.
            if ((getCurrentValue() instanceof DataObject) || getCurrentValue() instanceof Number ) {
                return getCurrentValue();
            } else {
                return getStringValue();
            } 
        }
     }

    /**
     *  is field changed
     */
    public boolean isValueChanged() {
      if (getTableName() == null ) return false;

      boolean valuesAreEqual = false;    
      
      if ( !isDataChanged() && !isEnabled() ) return false;

      // A read-only field reports only the changed flag.
      if ( !getTextField().isEditable() )  return isDataChanged();
      
      valuesAreEqual = UtilFunctions.objectsEqual(getValue(), getInitialValue());
      if (!valuesAreEqual && getDefaultObject() != null && getInitialValue() == null) {
        //Annahme: Defaultwerte werden nicht existieren und darum null.
        valuesAreEqual = UtilFunctions.objectsEqual(getValue(), getDefaultObject());
      }
      return !valuesAreEqual;
     }
       
     protected void updateResultSet( JJResultSet rs ) throws SQLException {
       Object savedValue;
       if (getTextField() instanceof JFormattedTextField) {
         savedValue = getValue();
         rs.updateObject(getColumnName(), savedValue);       
       } else {
         if (getCurrentValue() instanceof DataObject) {
           savedValue = getCurrentValue();
           // A DataObject key of -333 makes the stored value the object's value string instead of
           // its key.
           if (-333 != ((DataObject)savedValue).key ) {
             rs.updateInt(getColumnName(), ((DataObject)savedValue).key);
           } else {
             rs.updateString(getColumnName(), ((DataObject)savedValue).getValueString());
           } 
         } else {
           savedValue = getStringValue();
           rs.updateString(getColumnName(), savedValue.toString());
         }
       }       
       Object newValue = rs.getObject(getColumnName());       
       if (UtilFunctions.objectsEqual(newValue, savedValue)) {
         // Da das eingegebene Objekt gleich dem Objekt in der Datenbank ist, wird dieses weiter verwendet
         newValue = savedValue;
       }       
       setCurrentValue( newValue );
       setInitialValue( newValue ); 
       setDataChanged( false );
     }    

public int getFieldTyp(){
    return 1;
    }

}
