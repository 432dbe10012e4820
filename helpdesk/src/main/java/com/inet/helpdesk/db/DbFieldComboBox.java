package com.inet.helpdesk.db;

import com.inet.helpdesk.components.LayoutComponent;
import com.inet.helpdesk.components.SharedListModel;
import com.inet.helpdesk.core.components.SizesAndPositionFunctions;
import com.inet.helpdesk.util.UtilFunctions;
import com.inet.jj.cli.JJResultSet;

import inet.HelpDeskClient;

import java.awt.Dimension;
import java.sql.SQLException;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * this class provides a container for a Jcompont, in this case a JComboBox
 */
public class DbFieldComboBox extends DbFieldValues
{
    private JComboBox cob;
    
    /**
     * Shared by every combobox field; computed once from the first one and never recomputed
     * afterwards.
     */
    private static Dimension minComboboxSize = null;

    DbFieldComboBox( int defState, String[] dbCol, HelpDeskClient instance, DataEditHandler deh )
    {
        super( defState, dbCol, instance, deh );
    }

    /**
     * is called by the super constructor to initialise the Swing component for
     * this data object.
     * 
     * @return a Jcomponent
     */
    @Override
    protected JComponent initJComponent( int typ )
    {
        // Without a data provider or model the combo keeps its own empty default model.
        cob = new JComboBox();
        cob.setName( this.getColumnName() );
        if( this.getDataProvider() != null ){
            ComboBoxModel model = this.getDataProvider().getDataModel();
            if( model != null )
                cob.setModel( model );
        }
        setComboboxMinimumSize(cob);
        cob.addItemListener( this );
        // popup handler on the combo's first child component
        cob.getComponent( 0 ).addMouseListener( new FieldPopupHandler( cob, null, this, true ) );
        return cob;
    }

    /**
     * returns the Swing Jcomponent representing the field
     * 
     * @return the JComboBox
     */
    @Override
    protected JComponent getValueComponent(){
        return cob;
    }

    @Override
    public void setEnabled( boolean b )
    {
        super.setEnabled( b );
        // Disabling the GebID field clears its selection; enabling it again does not restore it.
        if( "GebID".equals(getColumnName()) && !b )
        {
            JComboBox box = getComboBox();
            if( box != null )
                box.setSelectedItem( null );
        }

    }

    /**
     * Returns the JComboBox object
     * 
     * @return the JComboBox object
     */
    @Override
    public JComboBox getComboBox(){
        return cob;
    }

    /**
     * sets a shared minimum size for all comboboxes, computed once from the
     * first combobox and limited to 1/8 of the screen width.
     * 
     * @param combo
     *            the current combobox
     */
    private static void setComboboxMinimumSize(JComboBox combo)
    {
        // first: estimate the standard combobox width
        if (minComboboxSize == null) {
            Dimension dim = combo.getMinimumSize();
            // max is 1/8 of screen width
            int screenWidth = SizesAndPositionFunctions.getScreenSize().width;
            // E.g. screen width 1920 caps the width at 240, so a minimum of 300 becomes 240.
            if (dim.width > screenWidth / 8)
                dim.width = screenWidth / 8;
            minComboboxSize = dim;
        }
        combo.setMinimumSize(minComboboxSize);
    }

    /**
     * Get the enablements of the field. A disabled field in normal state with
     * less than two entries is still treated as editable.
     * 
     * @return true if the field is enabled, false otherwise
     */
    @Override
    public boolean isEditable()
    {
        boolean result = cob.isEnabled();
        // setEditable disables combos with fewer than two entries, so in state 0 such a combo
        // still counts as editable.
        if( !result && getComponentState()==0 && this.getComboBox().getItemCount()<2 )
            result = true;
        return result;
    }

    /**
     * a small helper method that selects the entry matching the given key or
     * index
     * 
     * @param wert
     *            the key or index to select
     */
    private void setComboBoxSelection( int wert )
    {
        if( cob.getModel() instanceof SharedListModel ){
            // Bits under the notBitWert mask belong to other fields and are stripped, e.g.
            // notBitWert 8, wert 13 selects 5.
            if( getNotBitWert() != 0 )
                wert = wert - ( wert & getNotBitWert() );
            ( (SharedListModel)cob.getModel() ).selectDataObject( wert );
        }
        else if( getDefaultObject()!=null && getDefaultObject() instanceof DataObject ){
            // select the item
            for( int i = 0; i < cob.getModel().getSize(); i++ ){
                // Every model element must be a DataObject here; if no key matches, the selection
                // stays as it was.
                if( ( (DataObject)cob.getModel().getElementAt( i ) ).key == wert ){
                    cob.setSelectedIndex( i );
                    return;
                }
            }
        }
        else
        {
            // Here wert is an index; -1 clears the selection.
            if( wert>=cob.getItemCount() )
                throw new IllegalArgumentException( "Fehlerhafter index: "+wert );
            cob.setSelectedIndex( wert );
        }
    }

    /**
     * method to set the value of this field
     * 
     * @param obj
     *            the value to set as an object.
     */
    @Override
    public void setValue( Object obj )
    {
        // set the currentValue
        setCurrentValue( obj );
        // set the first value
        setInitialValue( obj );
        // set changed false
        setDataChanged( false );
        // set the combobox index to the value found
        if( obj == null && !isSuppressAutoDefault() )                
                setDefault();
        else{
            setValueSet( true );
            // Values of any other type leave the selection unchanged but still run slaveDecision.
            if( obj instanceof DataObject )
            {
                cob.setSelectedItem( obj );
            }
            else if( obj instanceof Number )
            {
                setComboBoxSelection( ( (Number)obj ).intValue() );
            }
            else if( obj == null || obj instanceof String )
            {
                // A String is resolved through the data provider; without one, or for a suppressed
                // null, the entry is matched by its value string.
                if( getDataProvider() != null && obj != null )
                {
                    cob.setSelectedItem( getDataProvider().findDataObject(
                            obj.toString(), true ) );
                }
                else
                {
                    if( cob.getModel() instanceof SharedListModel )
                    {
                        SharedListModel slm = (SharedListModel)cob.getModel();
                        for( int i = 0; i < slm.size(); i++ )
                        {
                            Object value = slm.elementAt( i );
                            if( value instanceof DataObject
                                    && UtilFunctions.objectsEqual( ( (DataObject)value )
                                            .getValueString(), obj ) )
                            {
                                cob.setSelectedItem( value );
                                break;
                            }
                        }
                    }
                }
            }

            // find mothers and slaves
            slaveDecision();
            setValueSet( false );
        }
    }
    
    @Override
    public void setInternValue( Object obj, boolean sendMessage )
    {
        updateTextForObject( obj );
        super.setInternValue( obj, sendMessage );
    }

    /**
     * Enable or disable the field.
     * 
     * @param bool
     *            true to enable it, false otherwise
     */
    @Override
    public void setEditable( boolean bool )
    {
        bool = editableState() && bool;
        if( getLeftComponent() instanceof JLabel || getLeftComponent() instanceof LayoutComponent )
            getLeftComponent().setEnabled( notIsDisabled() );
        // Uses the item count at the time of the call; a combo with at most one entry is never
        // enabled.
        this.getComboBox().setEnabled( bool && this.getComboBox().getItemCount()>1 );
    }

    /**
     * Set the field to a default value. If a default object has been set it is
     * selected, otherwise the combo box's first entry is selected.
     */
    @Override
    public void setDefault()
    {
        try
        {
            if( this.getComboBox() == null )
                return;
            // With neither a default object nor any entries the selection is left unchanged.
            setValueSet( true );
                // 1. try to select default object
            if( getDefaultObject() != null )
                this.getComboBox().setSelectedItem( getDefaultObject() );
            else if( this.getComboBox().getItemCount() > 0 )// no default object
                this.getComboBox().setSelectedIndex( 0 );
            setValueSet( false );
            if( getAdditionalTypInfos() == 512 )
                this.modifyImageLabel( "" );
        }
        catch( Exception er )
        {
            inet.HelpDeskClient.stacktraceOut( er, "DbFieldValues ", getInstance() );
        } // catch

    }

    /**
     * get the related value of this field as an int.
     * 
     * @return the related value of this field as an int
     */
    @Override
    public int getIntValue()
    {
        Object obj = getComboBox().getSelectedItem();
        if( obj instanceof DataObject )
            return ( (DataObject)obj ).key;
        // Without a DataObject this is the index, -1 when nothing is selected.
        return getComboBox().getSelectedIndex();
    }

    /**
     * get the related value of this field as a string.
     * 
     * @return the string representation of this field's value
     */
    @Override
    public String getStringValue()
    {
        // No selection gives an empty string.
        if( getComboBox().getSelectedItem() == null )
            return "";
        return getComboBox().getSelectedItem().toString();
    }

    /**
     * get the value of this field as an object.
     * 
     * @return an object for this field
     */
    @Override
    public Object getValue()
    {
        return getComboBox().getSelectedItem();
    }

    /**
     * checks whether the value has changed since the last save
     * 
     * @return true if the value has changed
     */
    @Override
    public boolean isValueChanged()
    {
        if( this.getTableName() == null )
            return false;

        // Only checked if the data is marked changed or the user could have picked from more than
        // one entry.
        if(  isDataChanged() || ( isEnabled() && isEditable() && getComboBox().getItemCount() > 1 ) ){

          //if this field is a smartfield we must compare the selected item of the combobox with the item determined by the initialValue for the initial table call for finding the correct dataObject in the cache.
            if(this.getInitialValue() instanceof String && this.getDataProvider()!=null){
                boolean objectsEqual = UtilFunctions.objectsEqual( getComboBox().getSelectedItem(), this.getDataProvider()
                        .findDataObject( this.getInitialValue().toString(), true ) );
                return !objectsEqual;
            }

            Object obj = getComboBox().getSelectedItem();
            // Rebuilds the full stored int as the initial value's bits under notBitWert plus the
            // key, e.g. notBitWert 8, initial 13, key 5 gives 13, so unchanged.
            if( this.getNotBitWert() != 0 && obj instanceof DataObject )
            {
                int otherBits = 0;
                if( getInitialValue() != null )
                    otherBits = ( (Number)getInitialValue() ).intValue() & getNotBitWert();
                obj = new Integer( otherBits + ( (DataObject)obj ).key );
            }
            // An empty selection is compared as -1.
            if( obj == null )
                obj = -1;
            boolean objectsEqual = UtilFunctions.objectsEqual( obj, getInitialValue() );
                return !objectsEqual;
        }
        return false;
    }

    /**
     * updates the current row the result set points at with the value of this
     * field.
     * 
     * @param rs
     *            the ResultSet to perform the update on
     * @throws java.sql.SQLException
     *             if an error occurs accessing the resultSet,
     */
    @Override
    protected void updateResultSet( JJResultSet rs ) throws SQLException
    {
        int ownValue = getIntValue();//value that is inserted only for this table
        // A selected entry with key -333 is written as its value string instead of an int.
        if( ownValue==-333){
            Object obj = this.getValue();
            if (obj instanceof DataObject)
                rs.updateString( this.getColumnName(), ((DataObject)obj).getValueString() );
            else
                rs.updateString( this.getColumnName(), obj != null?obj.toString():"");
        }
        else{
            // Bit mode sets or clears only bitWert in the current column value and keeps the other
            // bits.
            if( this.getNotBitWert() == 0 && this.getBitWert() != 0 )
            {
                int columnValue= rs.getInt( this.getColumnName() );
                if( ( columnValue & this.getBitWert() ) != 0 && ownValue == 0 )
                    // entsaettigen
                    ownValue= columnValue & ~( this.getBitWert() );
                else if( ( columnValue & this.getBitWert() ) == 0 && ownValue != 0 )
                    // saettigen
                    ownValue= columnValue | this.getBitWert();
                else
                    ownValue= columnValue;
            }
            else if( this.getBitWert() == 0 && this.getNotBitWert() != 0 )
            {
                // Same composition as isValueChanged, e.g. notBitWert 8, column 13, key 5 writes
                // 13.
                ownValue+= rs.getInt( this.getColumnName() ) & getNotBitWert();
            }
            // update row in com.inet.jj.cli.JJResultSet
            rs.updateInt( this.getColumnName(), ownValue );
        }
        // store new values to corresponding fields
        Object newValue=  rs.getObject(this.getColumnName());
        // Re-read from the result set so the stored value becomes the new baseline for
        // isValueChanged.
        this.setCurrentValue( newValue );
        this.setInitialValue( newValue );
        this.setDataChanged( false );
    }

    /**
     * return the FieldTyp of the new field
     */
    @Override
    public int getFieldTyp()
    {
        return 8;
    }
}
