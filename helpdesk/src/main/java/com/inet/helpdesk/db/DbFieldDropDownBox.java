/*
 * Builds and drives a drop-down field whose choices come from a data provider. initJComponent
 * picks a tree popup when the provider has a tree root, otherwise a list popup, and wires a
 * listener that turns text-change events into setInternValue calls. setValue, setDefault and
 * updateTextForObject push values into the popup, while focusLost and resetViewOrModel resolve
 * typed text back into a value and post it. isValueChanged compares the text against current and
 * initial values, and updateResultSet writes the value to its column, then reloads it through
 * setValue. dropDownField is created in initJComponent, so methods that use it need that call
 * first.
 */
package com.inet.helpdesk.db;

import com.inet.helpdesk.components.LayoutComponent;
import com.inet.helpdesk.components.popup.InternalPopupListModel;
import com.inet.helpdesk.components.popup.ManualEscalationPanel;
import com.inet.helpdesk.core.components.IconSupport;
import com.inet.helpdesk.core.components.popup.CompModel;
import com.inet.helpdesk.core.components.popup.DefaultTreeValueRenderer;
import com.inet.helpdesk.core.components.popup.PopupComp;
import com.inet.helpdesk.core.components.popup.ValueRenderer;
import com.inet.helpdesk.dialogs.HelpDeskDialog;
import com.inet.helpdesk.util.UtilFunctions;
import com.inet.jj.cli.JJResultSet;

import inet.HelpDeskClient;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.sql.SQLException;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * DbField dem man eine <code>DataProvider</code> zuordnen kann. Diese liefert alle Values,
 * aus denen dann gewaehlt werden kann.
 */
public class DbFieldDropDownBox extends DbFieldValues {
    /**
     * Appended to the shown text when setValue finds no entry matching the value; isValueChanged
     * strips it again before matching, so a marked text still resolves against the raw name.
     */
    private static final String SUFFIX_DELETED = " " + HelpDeskClient.getTranslation( "deletedDataObject" );

    /** The component containing all additional elements like text field,drop down button and label*/
    private DbFieldPopupComponent dropDownField;

    /** Allow external string-values that may differ from the ones provided by data provider*/
    private boolean allowNewValues;

    /**
     * Set by addSpecialContentPanel and placed at the south edge of the popup's content panel;
     * null until then.
     */
    private ManualEscalationPanel pnlContent;

    /**
     * Read once by initJComponent to choose the reverting object of the popup, so setAllowsEmpty
     * only affects that when called before the component is built; resetViewOrModel reads it on
     * every call.
     */
    private boolean allowsEmpty;
    /**
     * Kept as a field so updateTextForObject can remove and re-add this exact listener instance.
     */
    private PropertyChangeListener propChangeListener;

    /**
     * Erzeugt ein neues <code>DbFieldDropDownBox</code>
     *
     * @param defState int
     * @param dbCol String[]
     * @param instance HelpDeskClient
     * @param deh DataEditHandler
     */
    DbFieldDropDownBox( int defState, String[] dbCol, HelpDeskClient instance, DataEditHandler deh ) {
        super( defState, dbCol, instance, deh );
    }

    /**
     * Hier wird abhaengig vom DataProvider (Baum oder Liste) die passende Component erzeugt um Anzuzeigen.
     *
     * @return JComponent
     */
    @Override
    protected JComponent initJComponent( int typ ) {
        // A non-null tree root selects the tree popup (type 1); otherwise the list popup (type 0)
        // is used. allowNewValues and allowsEmpty are read here as they stand at this moment.
        DefaultMutableTreeNode treeRoot = getDataProvider().getTreeRoot();
        if( treeRoot != null ) {
            // tree popup
            dropDownField = new DbFieldPopupComponent( 1, allowNewValues, allowsEmpty );
            dropDownField.setData( treeRoot );
        } else {
            // list popup
            dropDownField = new DbFieldPopupComponent( 0, allowNewValues, allowsEmpty );
            // The list model reads from the same provider; when entries are added, the current
            // DataObject is swapped for the entry with the same key, so a value set before the
            // list filled up picks up the loaded entry.
            final InternalPopupListModel listModel = new InternalPopupListModel();
            ( (JList)dropDownField.getDataComponent() ).setModel( listModel );
            listModel.setDataProvider( getDataProvider() );
            listModel.addListDataListener( new ListDataListener() {

                public void intervalRemoved( ListDataEvent e ) {
                }

                public void intervalAdded( ListDataEvent e ) {
                    refreshCurrentValueOnModelUpdate();
                }
                
                public void contentsChanged( ListDataEvent e ) {
                }
            } );
            dropDownField.setData( getDataProvider().getValues( getDataProvider().getZeroNeeded() ) );
        }
        dropDownField.setName( getColumnName() );
        // Registering this field as focus listener makes focusLost run resetViewOrModel whenever
        // the text field loses focus.
        dropDownField.getTextField().addFocusListener( this );

        dropDownField.setRevertByFocusLost( true );
        propChangeListener = new PropertyChangeListener() {
                public void propertyChange( PropertyChangeEvent evt ) {
                    // Only this property name is handled; its new value is an ActionEvent whose
                    // source is the chosen entry, and tree nodes are unwrapped to their user
                    // objects.
                    if( "PROPERTY_TEXT_CHANGED".equals( evt.getPropertyName() ) ) {
                        ActionEvent ae = (ActionEvent)evt.getNewValue();
                        Object value = ae.getSource();
                        if( value instanceof DefaultMutableTreeNode ) {
                            value = ( (DefaultMutableTreeNode)value ).getUserObject();
                        }
                        // Without a provider the value type falls back to 2. Type 2 reduces a
                        // DataObject to its value string; other types turn an empty text into
                        // DataObject(0, "", 0) for type 1 or null otherwise. Example: type 1 and
                        // empty text give a key-0 DataObject, which setInternValue does not push
                        // back to the text.
                        final int valueType = getDataProvider() != null ? getDataProvider().getValueTyp() : 2;
                        if( ( value instanceof DataObject ) && ( valueType == 2 ) ) {
                            value = ( (DataObject)value ).getValueString();
                        }
                        if( ( valueType != 2 ) && ( value != null ) && ( value.toString().length() == 0 ) ) {
                            if( valueType == 1 ) {
                                value = new DataObject( 0, "", 0 );
                            } else {
                                value = null;
                            }
                        }
                        setInternValue( value, true );
                        int action = ae.getID();
                        switch( action ) {
                        default:
                            break;
                        }
                    }
                }
            };
        dropDownField.addPropertyChangeListener( propChangeListener );
        // Mouse events on the text field go to a FieldPopupHandler bound to this field.
        dropDownField.getTextField().addMouseListener( new FieldPopupHandler( null, dropDownField.getTextField(), this, true ) );

        return dropDownField;
    }

    /**
     * Looks up the entry with the same key through getDataObjectValue and replaces the current
     * value only when one is found; non-DataObject values and unknown keys stay as they are.
     */
    private void refreshCurrentValueOnModelUpdate() {
        Object currentValue = getCurrentValue();
        if( currentValue instanceof DataObject ) {
            DataObject newValue = getDataObjectValue( ( (DataObject)currentValue ).getKeyValue() );
            if( newValue != null ) {
                setCurrentValue( newValue );
            }
        }
    }

    @Override
    protected JComponent getValueComponent() {
        return dropDownField;
    }

    @Override
    public void setEditable( boolean bool ) {
        // The text field and button are editable only when both editableState and the argument
        // allow it; the left label's enabled state follows notIsDisabled alone.
        boolean b = editableState() && bool;
        if( getLeftComponent() instanceof JLabel || getLeftComponent() instanceof LayoutComponent ) {
            getLeftComponent().setEnabled( notIsDisabled() );
        }
        dropDownField.getTextField().setEditable( b );
        dropDownField.getButton().setEnabled( b );
    }

    @Override
    public boolean isEditable() {
        // Reports the text field's state, so it reflects the last setEditable call.
        return dropDownField.getTextField().isEditable();
    }

    @Override
    public void close() {
        // Only a list model is closed here; a tree popup has no model of this type.
        CompModel model = dropDownField.getModel();
        if( model instanceof InternalPopupListModel ) {
            ( (InternalPopupListModel)model ).close();
        }
        super.close();
    }

    @Override
    public void setInternValue( Object obj, boolean sendMessage ) {
        // DataObjects with a nonzero key are shown in the popup before being stored; key-0
        // DataObjects and other objects only update the stored value.
        if( obj instanceof DataObject && ( (DataObject)obj ).getKeyValue() != 0 ) {
            updateTextForObject( obj );
        }
        super.setInternValue( obj, sendMessage );
    }

    /**
     * Diese Methode setzt die Werte <code>currentValue,inititalValue</code> auf dem 伝rgebenen
     * und setzt <code>valueSet = true</code>.
     *
     * @param obj Object
     */
    @Override
    public void setValue( Object obj ) {
        // Current and initial value are set together and the changed flag cleared, so later
        // isValueChanged calls compare against this value. A null value falls back to setDefault
        // unless auto default is suppressed.
        setCurrentValue( obj );
        setInitialValue( obj );
        setDataChanged( false );
        if( obj == null && !isSuppressAutoDefault() ) {
            setDefault();
        } else {
            setValueSet( true );
            // Numbers are treated as keys: for example 5 becomes getDataObjectValue(5); if no
            // entry has that key, obj becomes null, then "", and the text is cleared.
            if( obj instanceof Number ) {
                obj = getDataObjectValue( ( (Number)obj ).intValue() );
                setCurrentValue( obj );
                setInitialValue( obj );
            }
            if( obj == null ) {
                obj = "";
            }
            // setSelectedValue reports whether the popup could select a matching entry; if not,
            // the text is cleared.
            boolean wasAbleToSwitch = dropDownField.setSelectedValue( obj, true );
            if( obj.toString().length() == 0 ) {
                dropDownField.setText( "" );
            }
            if( !wasAbleToSwitch ) {
                dropDownField.setText( "" );
            }
            // When the text still matches no model entry, the raw value string is shown with the
            // deleted suffix, except for the column HelpDeskDialog.TBLAUF_KATEG[1], which shows it
            // plain; an empty string never gets the suffix.
            if( dropDownField.isRevertByFocusLost() && dropDownField.getModel().getSelectionValue( dropDownField.getText() ) == null ) {
                if( !HelpDeskDialog.TBLAUF_KATEG[1].equals( getColumnName() ) ) {
                    dropDownField.setText( obj.toString() + ( obj.toString().length() > 0 ? SUFFIX_DELETED : "" ) );
                } else {
                    dropDownField.setText( obj.toString() );
                }
            }
            // valueSet stays true only while the text is updated and slaveDecision runs, then it
            // is reset.
            slaveDecision();
            setValueSet( false );
        }
    }

    /**
     * Sets the default value.
     */
    @Override
    public void setDefault() {
        try {
            // A formatted text field takes the default object directly; otherwise the default
            // becomes the current value and its string the text, or both are cleared when there is
            // no default. The initial value is not touched here.
            setValueSet( true );
            if( getTextField() instanceof JFormattedTextField ) {
                ( (JFormattedTextField)getTextField() ).setValue( getDefaultObject() );
            } else if( getDefaultObject() != null ) {
                setCurrentValue( getDefaultObject() );
                setTextFieldText( getCurrentValue().toString() );
            } else {
                setInternCurrentValue( null );
                setTextFieldText( "" );
            }
            setValueSet( false );
            // The image label is cleared only for this additional type info value.
            if( getAdditionalTypInfos() == 512 ) {
                modifyImageLabel( "" );
            }
        } catch( Exception er ) {
            // Exceptions are logged with the client instance and not rethrown.
            HelpDeskClient.stacktraceOut( er, "DbFieldValues ", getInstance() );
        }
    }

    @Override
    public void updateTextForObject( Object obj ) {
        // Detaching the listener keeps this programmatic selection from firing
        // PROPERTY_TEXT_CHANGED back into setInternValue; finally re-attaches it even if selection
        // throws.
        dropDownField.removePropertyChangeListener( propChangeListener );
        try {
            // Null and key-0 DataObjects clear the text; any other value is selected in the popup.
            if( obj != null && ( !( obj instanceof DataObject ) || ( (DataObject)obj ).getKeyValue() != 0 ) ) {
                dropDownField.setSelectedValue( obj, true );
            } else {
                dropDownField.setText( "" );
            }
        } finally {
            dropDownField.addPropertyChangeListener( propChangeListener );
        }
    }

    /**
     * @return der aktuelle Wert als String
     */
    @Override
    public String getStringValue() {
        // Null becomes the empty string, so callers never get null.
        return getCurrentValue() != null ? getCurrentValue().toString() : "";
    }

    @Override
    public Object getValue() {
       return getCurrentValue();
    }
    
    @Override
    public boolean isValueChanged() {
        // Example: text "Printer" plus SUFFIX_DELETED is cut back to "Printer" before lookup. Text
        // that matches nothing, is not blank, and comes with a current value different from the
        // initial one counts as changed right away.
        String content = dropDownField.getText();
        if( content.endsWith( SUFFIX_DELETED ) ) {
            content = content.substring( 0, content.length() - SUFFIX_DELETED.length() );
        }
        Object newValue = dropDownField.getModel().getSelectionValue( content );
        if( newValue == null && content.trim().length() > 0 && !UtilFunctions.objectsEqual( getCurrentValue(), getInitialValue() ) ) {
            return true;
        }
        if( newValue instanceof DefaultMutableTreeNode ) {
            newValue = ( (DefaultMutableTreeNode)newValue ).getUserObject();
        }
        if( newValue == null ) {
            newValue = "";
        }

        // After a manual update the resolved entry is compared with the initial value only.
        if( isDataChanged() ) { // manueller Update
            return !UtilFunctions.objectsEqual( newValue, getInitialValue() );
        }

        // Otherwise the current value counts as changed only if its string differs from both the
        // resolved entry's string and the raw text; with no current value, any non-empty resolved
        // value counts.
        Object currentValue = getCurrentValue(); // By PopupComp managed
        if( currentValue != null ) {
            return !currentValue.toString().equals( newValue.toString() ) && !currentValue.toString().equals( content );
        } else {
            return newValue.toString().length() > 0; // neue Value gesetzt. war vorher nix
        }
    }

    @Override
    protected void updateResultSet( JJResultSet rs ) throws SQLException {
        // The value is normalized as in the text listener. A DataObject writes its key as an int
        // unless the key is -333, where its value string is written; anything else writes
        // getStringValue, which uses the unnormalized current value.
        Object value = getCurrentValueAsDataObjectIfPossible();

        if( value instanceof DataObject ) {
            if( -333 != ( (DataObject)value ).key ) {
                rs.updateInt( getColumnName(), ( (DataObject)value ).key );
            } else {
                rs.updateString( getColumnName(), ( (DataObject)value ).getValueString() );
            }
        } else {
            rs.updateString( getColumnName(), getStringValue() );
        }
        // Reading the column back and passing it to setValue makes current value, initial value
        // and text reflect what the result set holds.
        Object newValue = rs.getObject( getColumnName() );
        setValue( newValue );
        setDataChanged( false );
    }

    /**
     * Same normalization as the text listener, but it calls the provider directly, with no
     * fallback when it is null.
     */
    private Object getCurrentValueAsDataObjectIfPossible() {
        Object value = getCurrentValue();
        final int valueType = getDataProvider().getValueTyp();
        if( ( value instanceof DataObject ) && ( valueType == 2 ) ) {
            value = ( (DataObject)value ).getValueString();
        }
        if( ( valueType != 2 ) && ( value != null ) && ( value.toString().length() == 0 ) ) {
            if( valueType == 1 ) {
                value = new DataObject( 0, "", 0 );
            } else {
                value = null;
            }
        }
        return value;
    }

    @Override
    public JTextField getTextField() {
        return dropDownField.getTextField();
    }

    @Override
    public int getFieldTyp() {
        return 64;
    }

    /**
     * Forwards to the popup, which turns revert-on-focus-lost off when new values are allowed;
     * dropDownField is dereferenced, so initJComponent must have run.
     */
    public void setAllowNewValues( boolean allowNewValues ) {
        this.allowNewValues = allowNewValues;
        dropDownField.setAllowNewValues( allowNewValues );
    }

    @Override
    public void focusLost( FocusEvent event ) {
        // Non-editable fields ignore focus loss; a null event or source falls back to the popup
        // component.
        if( !editableState() ) {
            return;
        }
        Object source = event == null ? null : event.getSource();
        if( source == null ) {
            source = dropDownField;
        }
        resetViewOrModel( source );
    }

    protected void resetViewOrModel( Object source ) {
        // Without new values and with the popup data closed, text that differs from the rendered
        // current value resolves to a model entry, or to "" when it is empty and empties are
        // allowed. Unmatched text leaves wert null, so nothing is posted.
        Object wert = null;
        if( !allowNewValues && !dropDownField.getDataComponent().isShowing() ) {
            String newText = dropDownField.getValueRenderer().valueToString( getCurrentValue() );
            if( !dropDownField.getText().equals( newText ) ) {
                if( dropDownField.getText().length() <= 0 && isAllowsEmpty() ) {
                    if( isAllowsEmpty() ) {
                        wert = "";
                    }
                } else {
                    if( dropDownField.getModel().getSelectionValue( dropDownField.getText() ) != null ) {
                        wert = dropDownField.getModel().getSelectionValue( dropDownField.getText() ); // in Verbindung mit Revert ermittlen
                        if( wert instanceof DefaultMutableTreeNode ) {
                            wert = ( (DefaultMutableTreeNode)wert ).getUserObject();
                        }
                    }
                }
            } else {
                if( isAllowsEmpty() && ( dropDownField.getText().length() == 0 ) ) {
                    wert = "";
                }
            }
        } else if( allowNewValues ) {
            if( dropDownField.getModel().getSelectionValue( dropDownField.getText() ) != null ) {
                wert = dropDownField.getModel().getSelectionValue( dropDownField.getText() ); // in Verbindung mit Revert ermittlen
                if( wert instanceof DefaultMutableTreeNode ) {
                    wert = ( (DefaultMutableTreeNode)wert ).getUserObject();
                }
            } else {
                wert = dropDownField.getText();
            }
        }

        // Changes are posted only when a value was resolved, or when the source is a formatted
        // text field, where null can be written; equal values are skipped, and type 2 reduces a
        // DataObject to its value string.
        if( wert != null || ( source instanceof JFormattedTextField ) ) {
            if( !UtilFunctions.objectsEqual( wert, getCurrentValue() ) ) {
                final int valueType = getDataProvider().getValueTyp();
                if( ( wert instanceof DataObject ) && ( valueType == 2 ) ) {
                    wert = ( (DataObject)wert ).getValueString();
                }
                setCurrentValue( wert );
                postChanges();
            }
        }
    }

    /**
     * Popup used by this field; type 0 shows a list and type 1 a tree, and createValueRenderer
     * rejects other types.
     */
    static class DbFieldPopupComponent extends PopupComp {

        private boolean allowNewValues;

        /**
         * With allowsEmpty, "" becomes the object the popup reverts to on focus loss.
         */
        DbFieldPopupComponent( int type, boolean allowNewValues, boolean allowsEmpty ) {
            super( type );
            this.allowNewValues = allowNewValues;
            setValueRenderer( createValueRenderer( type ) );
            setRevertByFocusLost( true );
            if( allowsEmpty ) {
                setRevertingObjectByFocusLost( "" );
            }
        }

        @Override
        public void requestFocus() {
            getTextField().requestFocus();
        }

        @Override
        protected void setFieldForeground( boolean matching ) {
            // With new values allowed, every text is drawn as if it matched an entry.
            super.setFieldForeground( allowNewValues || matching );
        }

        public void setAllowNewValues( boolean allowNewValues ) {
            this.allowNewValues = allowNewValues;
            setRevertByFocusLost( !allowNewValues );
        }

        @SuppressWarnings( "fallthrough" )
        private ValueRenderer createValueRenderer( int type ) {
            switch( type ) {
                case 0:
                    return ValueRenderer.createDefaultRenderer( 0 );
                case 1:
                    // Tree rendering: the list shows the node's user object string, the field
                    // shows the node path from toPathString, and icons come from IconSupport user
                    // objects, otherwise from the default renderer.
                    return new DefaultTreeValueRenderer( true ) {
                        @Override
                        public String valueToString( Object value ) {
                            if( value != null && value instanceof DefaultMutableTreeNode ) {
                                Object userobj = ( (DefaultMutableTreeNode)value ).getUserObject();
                                return userobj == null ? "" : userobj.toString(); // TODO use icon provider
                            } else {
                                return value == null ? "" : value.toString();
                            }
                        }

                        public String valueToFieldString( Object value ) {
                            if( value != null && value instanceof DefaultMutableTreeNode ) {
                                return toPathString( (DefaultMutableTreeNode)value );
                            } else {
                                return value == null ? "" : value.toString();
                            }
                        }

                        @Override
                        public Icon valueToIcon( Object value ) {
                            if( value != null && value instanceof DefaultMutableTreeNode ) {
                                Object userobj = ( (DefaultMutableTreeNode)value ).getUserObject();
                                if( userobj instanceof IconSupport ) {
                                    return ( (IconSupport)userobj ).getIcon();
                                }
                            }
                            return super.valueToIcon( value );
                        }
                    };
            }
            // Reached only for types other than 0 and 1.
            throw new IllegalArgumentException( "invalid type parameter '" + type + "'" );
        }
    }

    public void addSpecialContentPanel( ManualEscalationPanel pnlContent ) {
        this.pnlContent = pnlContent;
        // dropDownField must exist, so this needs initJComponent first.
        dropDownField.getContentPanel().add( pnlContent, BorderLayout.SOUTH );
    }

    public JPanel getSpecialContentPanel() {
        return pnlContent;
    }

    public void setAllowsEmpty( boolean allowsEmpty ) {
        this.allowsEmpty = allowsEmpty;
    }

    public boolean isAllowsEmpty() {
        return allowsEmpty;
    }

    @Override
    public DbFieldDropDownBox clone() {
        // After super.clone, allowsEmpty and the revert flag and reverting object of this popup
        // are applied to the clone and its dropDownField.
        DbFieldDropDownBox box = (DbFieldDropDownBox)super.clone();
        box.setAllowsEmpty( allowsEmpty );
        box.dropDownField.setRevertByFocusLost( dropDownField.isRevertByFocusLost() );
        box.dropDownField.setRevertingObjectByFocusLost( dropDownField.getRevertingObjectByFocusLost() );
        return box;
    }
}
