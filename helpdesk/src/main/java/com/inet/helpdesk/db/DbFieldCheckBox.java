package com.inet.helpdesk.db;

import com.inet.helpdesk.components.LayoutComponent;
import com.inet.helpdesk.util.UtilFunctions;
import com.inet.jj.cli.JJResultSet;

import inet.HelpDeskClient;

import java.sql.SQLException;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Checkbox field that maps its selection to an int column, either as one bit of a bitmask
 * (bitWert) or as explicit checked/unchecked values (bitWert/notBitWert).
 */
public class DbFieldCheckBox extends DbFieldValues
{

    private JCheckBox checkBox;
    /**
     * 16 or 128 in getFieldTyp, depending on this flag.
     */
    private final boolean withLabelText;

    DbFieldCheckBox(
                    int defState,
                    String[] dbCol,
                    HelpDeskClient instance,
                    DataEditHandler deh,
                    boolean withLabelText )
    {
        super( defState, dbCol, instance, deh );
        this.withLabelText = withLabelText;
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
        // checkBox must keep no field initializer: when this runs from the super constructor, an
        // initializer would run afterwards and reset it to null.
        checkBox = new JCheckBox( getLabelText() );
        checkBox.addItemListener( this );
        checkBox.setOpaque( false );
        // The bit value is part of the name so several checkboxes on one column stay distinct,
        // e.g. table T, column C, bit 4 gives "chkT.C4".
        checkBox.setName( "chk" + getTableName() + "." + getColumnName() + getBitWert() );
        return checkBox;
    }

    /**
     * set the values of the checkbox
     * 
     * @param checkedValue
     *            the value set to the field if the checkbox is selected
     * @param uncheckedValue
     *            the value set if the checkbox is not selected
     * @param description
     *            the new labeltext
     */
    @Override
    public void setCheckBoxValues( int checkedValue, int uncheckedValue, String description )
    {
        setLabelText( description );
        setBitWert( checkedValue );
        setNotBitWert( uncheckedValue );
        checkBox.setText( description );
        // Renamed because the bit value in the name may have changed.
        checkBox.setName( "chk" + getTableName() + "." + getColumnName()
                + getBitWert() );
    }

    /**
     * returns the Swing Jcomponent representing the field
     * 
     * @return the JCheckBox
     */
    @Override
    protected JCheckBox getValueComponent()
    {
        return checkBox;
    }

    /**
     * Get the enablements of the field.
     * 
     * @return true if the field is enabled, false otherwise
     */
    @Override
    public boolean isEditable()
    {
        return checkBox.isEnabled();
    }

    /**
     * set the value of this field before the current work begins
     * 
     * @param obj
     *            the object used to set the value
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
        // A null with auto default suppressed falls through, matches neither type below and leaves
        // the selection unchanged.
        if( obj == null && !isSuppressAutoDefault() )
            setDefault();
        else
        {
            setValueSet( true );
            if( obj instanceof Number )
            {
                int val = ( ( Number )obj ).intValue();
                // With an unchecked value the match is exact; otherwise it is a bit test, e.g.
                // bitWert 4: 6 selects, 3 does not; bitWert 0: any nonzero value selects.
                if( this.getNotBitWert() != 0 )
                    checkBox.setSelected( val == getBitWert() );
                else
                {
                    if( getBitWert() != 0 )
                        val = val & getBitWert();
                    checkBox.setSelected( val != 0 );
                }
            }
            else if( obj instanceof Boolean )
            {
                checkBox.setSelected( ( ( Boolean )obj ).booleanValue() );
            }
            // find mothers and slaves
            slaveDecision();
            setValueSet( false );
        }
    }

    /**
     * <p>
     * this method changes the field typ decorator; only the checkbox types are
     * accepted
     * </p>
     * 
     * @param newTyp
     *            the new field typ is desired
     */
    @Override
    protected void changeFieldTyp( int newTyp, int newState )
    {
        // Only the two types getFieldTyp can return; the component is rebuilt with 16 either way.
        if( newTyp == 16 || newTyp == 128 )
        {
            this.setComponentState( newState );
            this
                    .setRightComponent( initJComponent( 16 ) );
        }
        else
            throw new IllegalStateException( "error changing checkbox type" );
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
        // The checkbox is enabled only if editableState() also allows it; the left label follows
        // notIsDisabled() instead.
        bool = editableState() && bool;
        if( getLeftComponent() instanceof JLabel
                || getLeftComponent() instanceof LayoutComponent )
            getLeftComponent().setEnabled( notIsDisabled() );
        checkBox.setEnabled( bool );
    }

    /**
     * set the default value of this field
     * 
     * @param key
     *            the new default value
     */
    @Override
    public void setDefault( int key )
    {
        setDefaultObject( new Integer( key ) );
    }

    /**
     * set the field to a default value.
     * <p>
     * the checkbox is selected if the default value set by setDefault(int)
     * equals the bit value, otherwise it is deselected.
     */
    @Override
    public void setDefault()
    {
        try
        {

            setValueSet( true );
            // Selected only when the default equals the bit value; with bitWert 0 a default of 0
            // selects.
            boolean checked = UtilFunctions.objectsEqual( getDefaultObject(), this.getBitWert() );
            checkBox.setSelected( checked );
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
     * test whether any slave fields this field has have to be activated
     * depending on the state of this field
     */
    @Override
    protected void slaveDecision()
    {
        DbFieldValues[] slaves = getSlaves();
        if( slaves == null )
            return;
        // Slaves are enabled only when isCurrentState() holds and the selection matches the
        // compare type: selected if true, unselected if false.
        boolean val = isCurrentState();
        if( val )
        {
            if( getCompareType() )
                val = checkBox.isSelected();
            else
                val = !checkBox.isSelected();
        }
        for( int i = 0; i < slaves.length; i++ )
        {
            slaves[i].setEnabled( val );
        }
    }

    /**
     * get the related value of this field as an int.
     * 
     * @return the related value of this field as an int
     */
    @Override
    public int getIntValue()
    {
        // NOT: negatives Bit
        int compare = this.getBitWert() != 0 ? this.getBitWert() : 1;
        // Selected gives bitWert, or 1 when bitWert is 0; unselected gives notBitWert, e.g. both 0
        // gives 1 or 0.
        return checkBox.isSelected() ? compare : this.getNotBitWert();
    }

    /**
     * get the related value of this field as a string.
     * 
     * @return the string representation of this field's value
     */
    @Override
    public String getStringValue()
    {
        return String.valueOf( checkBox.isSelected() );
    }

    /**
     * get the value of this field as an object.
     * 
     * @return an object for this field
     */
    @Override
    public Object getValue()
    {
        return checkBox.isSelected() ? TRUE_VALUE : FALSE_VALUE;
    }

    /**
     * checks whether the value has changed since creation of the dataedithandler
     * 
     * @return true if the value has changed
     */
    @Override
    public boolean isValueChanged()
    {
        // Fields without a table never count as changed.
        if( this.getTableName() == null )
            return false;
        boolean compareValue = false;
        // falls initialValue null ist, was sein kann, da ChkBox nicht "Null"
        // haben kann
        if( this.getInitialValue() != null )
        {
            if( getInitialValue() instanceof Number )
            {
                int val = ( ( Number )getInitialValue() ).intValue();
                // Explicit checked/unchecked values compare the raw int, e.g. bitWert 2,
                // notBitWert 1: initial 2 and checked means unchanged.
                if( this.getNotBitWert() != 0 )
                    return val != getIntValue();
                // Otherwise the same bit test as setValue; a null initial value counts as
                // unchecked.
                if( this.getBitWert() != 0 )
                    val = val & this.getBitWert();
                compareValue = val != 0;
            }
            else if( getInitialValue() instanceof Boolean )
                compareValue = ( ( Boolean )getInitialValue() ).booleanValue();
        }
        return compareValue != checkBox.isSelected();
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
        int ownValue = getIntValue();
        // getIntValue returns -333 only when bitWert or notBitWert is -333; then the value is
        // written as a string.
        if( ownValue == -333 )
        {
            Object obj = getValue();
            if( obj instanceof DataObject )
                rs.updateString( getColumnName(), ( ( DataObject )obj ).getValueString() );
            else
                rs.updateString( getColumnName(), obj != null ? obj.toString() : "" );
        }
        else
        {
            // Bit mode changes only this bit and keeps the others, e.g. bitWert 4: column 5
            // unchecked gives 1, column 1 checked gives 5, otherwise the column stays.
            if( this.getNotBitWert() == 0 && this.getBitWert() != 0 )
            {
                int columnValue = rs.getInt( getColumnName() );
                // ein bit anzeigen, wird in dbValue das bit saettigen, sonst
                // entsaettigen
                if( ( columnValue & this.getBitWert() ) != 0 && ownValue == 0 )
                    // entsaettigen
                    ownValue = columnValue & ~( this.getBitWert() );
                else if( ( columnValue & this.getBitWert() ) == 0 && ownValue != 0 )
                    // saettigen
                    ownValue = columnValue | this.getBitWert();
                else
                    ownValue = columnValue;
            }
            else if( this.getBitWert() == 0 && this.getNotBitWert() != 0 )
            {
                // The column's bits under the notBitWert mask are added to the own value, e.g.
                // notBitWert 6, column 4, checked: 1 + 4 = 5.
                ownValue += rs.getInt( getColumnName() ) & getNotBitWert();
            }
            // updaterow mit dem resultset
            rs.updateInt( getColumnName(), ownValue );
        }
        // store new values to corresponding fields
        Object newValue = rs.getObject( getColumnName() );
        // Re-read from the result set so the stored value becomes the new baseline and
        // isValueChanged reports false.
        setCurrentValue( newValue );
        setInitialValue( newValue );
        setDataChanged( false );

    }

    /**
     * return the FieldTyp of the new field
     */
    @Override
    public int getFieldTyp()
    {
        // Must stay in step with the types accepted by changeFieldTyp.
        return withLabelText ? 16
                : 128;
    }

}
