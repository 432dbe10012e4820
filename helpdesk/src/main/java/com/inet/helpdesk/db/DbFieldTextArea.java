/*
 * Binds a database column to a multi-line text area whose text is the field value. initJComponent
 * builds the TextAreaImplementierung, sized by getCharacterCount, which the other methods use
 * afterwards. setValue records the object as current and initial value and shows its toString
 * text, or empties the area through setDefault when the value is null. isValueChanged compares the
 * area's text with the initial value. updateResultSet writes the text as a string and makes the
 * stored result the new baseline.
 */
package com.inet.helpdesk.db;

import com.inet.helpdesk.components.LayoutComponent;
import com.inet.helpdesk.components.TextAreaImplementierung;
import com.inet.helpdesk.util.UtilFunctions;
import com.inet.jj.cli.JJResultSet;

import inet.HelpDeskClient;

import java.sql.SQLException;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.text.JTextComponent;

/**
 * object DbFieldTextArea is a multiline text component
 */
public class DbFieldTextArea extends DbFieldValues {

    private TextAreaImplementierung ta;
    
    /**
     * Fixed at construction; it only decides whether getFieldTyp reports 2 or 4.
     */
    private final boolean withLabelText;
    
    /**
     * create a new DbFieldValue
     * @see DbFieldValues#DbFieldValues(int, String[], HelpDeskClient, DataEditHandler)
     */
    DbFieldTextArea(int defState, String[] dbCol, HelpDeskClient instance, DataEditHandler deh, boolean withLabelText) {
        super(defState,dbCol,instance,deh);
        this.withLabelText = withLabelText;
    }
    
    
    /**
     * get a components for the gui
     * @param  typ the field type
     * @return the text area component
     */
    protected JComponent initJComponent(int typ) {
        ta= new TextAreaImplementierung(getCharacterCount());
        // A read-only area gets no focus listener; an editable one registers this field for focus
        // events.
        if(! editableState()){
            ta.setEditable(false);
        }else {
            ta.getComponent().addFocusListener(this);
        }
        ta.getComponent().setName("txt"+getColumnName());
        
        JTextComponent newField = ta.getComponent();
        newField.addMouseListener(new FieldPopupHandler(null,newField,this,true));
        return ta;

    }
    
    protected JComponent getValueComponent(){
        return ta;
    }
    
    public boolean isEditable(){
        return ta.getComponent().isEditable();
    }
    
    public void setValue(Object obj){
        setCurrentValue(obj);
        setInitialValue(obj);
        // With auto default allowed, null goes through setDefault, which also resets the image
        // label for type info 512; with it suppressed, null shows as empty text only.
        if( obj == null && !isSuppressAutoDefault()){
            setDefault();
        } else {
            ta.setText( obj!=null?obj.toString():"");
        }
    }
    
    public void setEditable(boolean bool){
        boolean b = editableState() && bool;
        // The label is toggled only when it is a JLabel or LayoutComponent and follows
        // notIsDisabled, not the argument; the area becomes editable only if editableState() and
        // bool are both true.
        if (getLeftComponent() instanceof JLabel || getLeftComponent() instanceof LayoutComponent) {
            getLeftComponent().setEnabled(notIsDisabled());            
        }
        ta.setEditable(b);
    }
    
    
    /**
    * set the default value. in most cases it is 0 or ""
    */
    public void setDefault(){
        try {
            ta.setText("");
            if(getAdditionalTypInfos()==512){
                modifyImageLabel("");
            }
            
        } catch(Exception er) {
            HelpDeskClient.stacktraceOut(er, "DbFieldValues ",getInstance());
        }
    }
    

   public String getStringValue(){
        return ta.getText();
   }

   /**
   * @see DbFieldValues#getValue()
   */
    public Object getValue(){
        return ta.getText();
    }
     
    public boolean isValueChanged() {
      if (getTableName() == null ) return false;

      boolean valuesAreEqual = false;    
      
      // A field with no recorded change that is disabled or read-only reports no change without
      // comparing text; otherwise the current text is compared with the initial value.
      if ( !isDataChanged() && ( !isEnabled() || !isEditable() ) )  return false;
        
        Object ival = getInitialValue();
        Object stringValue = ta.getText();        
        valuesAreEqual = (UtilFunctions.objectsEqual(stringValue, ival));
        return !valuesAreEqual;
     }
     
     protected void updateResultSet( JJResultSet rs ) throws SQLException {      
       rs.updateString(getColumnName(), ta.getText() );
       // Reading the column back after the update makes the database's stored value both current
       // and initial value, and the changed flag is cleared.
       Object newValue = rs.getObject(getColumnName());
       setCurrentValue( newValue );
       setInitialValue( newValue );
       setDataChanged( false );
     } 
     
     


public int getFieldTyp(){
    return withLabelText ? 2 : 4;
    }

protected TextAreaImplementierung getTextArea(){
    return ta;
}

}
