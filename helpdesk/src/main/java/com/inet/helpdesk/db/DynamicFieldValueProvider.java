/*
 * Wraps another FieldValueProvider and forwards nearly every call to it, adding choices that
 * depend on the customer chosen in the surrounding HelpDeskDialog. At construction it takes the
 * base provider's list values and tree root as defaults. Each actionPerformed rebuilds the choices
 * from those defaults plus customer-specific entries and the field's current value, hands them to
 * the base provider, then lets the base handle the event. The containing dialog is found once by
 * walking up the Swing parent chain and kept in contentDialog, which getClone also copies into the
 * clone.
 */
package com.inet.helpdesk.db;

import com.inet.helpdesk.dialogs.HelpDeskDialog;
import com.inet.helpdesk.dialogs.orderdata.model.CustomerModel;
import com.inet.helpdesk.util.UtilFunctions;

import inet.HelpDeskClient;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.tree.DefaultMutableTreeNode;

public class DynamicFieldValueProvider extends FieldValueProvider{
    
    private FieldValueProvider baseValueProvider;
    private CachedDataDisposer cache;
    private DefaultMutableTreeNode defaultNodeValues;
    /**
     * When this is null, actionPerformed extends a copy of defaultNodeValues instead of building a
     * list.
     */
    private Vector<DataObject> defaultValues;
    private HelpDeskDialog contentDialog;
    
    public DynamicFieldValueProvider( FieldValueProvider baseValueProvider, CachedDataDisposer cache){
        // No values are given to the superclass; getValues and getTreeRoot are answered by the
        // wrapped provider.
        super( (Vector<DataObject>) null);
        this.baseValueProvider = baseValueProvider;
        this.cache = cache;
        
        // Taken once here as the starting point of every rebuild in actionPerformed.
        this.defaultNodeValues = baseValueProvider.getTreeRoot();
        this.defaultValues = baseValueProvider.getValues( false);
        System.out.println( "defaultValues " + defaultValues);
    }

    @Override
	public FieldValueProvider getClone() {
    	// Resolves and caches the dialog before cloning so the clone can reuse it; skipped while
    	// the base has no input field.
    	if(baseValueProvider.getInputField() != null){
			contentDialog = findDialog(baseValueProvider.getInputField().getRightComponent());
		}
    	
        // The clone wraps a clone of the base provider but shares the same cache object.
        DynamicFieldValueProvider clone = new DynamicFieldValueProvider( baseValueProvider.getClone(), cache);
        clone.contentDialog = this.contentDialog;
        
        return clone;
    }

    @Override
    public void setNewValues(boolean allawNewValue, boolean multiValueField, int configOpt, int specials){
        //Pass changes to underlying object, always with config option 32
        baseValueProvider.setNewValues(allawNewValue, multiValueField, 32, specials);
    }
    
    //Pass all other methods to the underlying with no change
    @Override
    protected DefaultMutableTreeNode getTreeRoot() {
        return baseValueProvider.getTreeRoot();
    }


    @Override
    public boolean isMultiSelektion() {
        return baseValueProvider.isMultiSelektion();
    }


    @Override
    public void setField(DbFieldValues field) {
        this.baseValueProvider.setField(field);
    }

    
    @Override
    protected boolean allowsNewValues() {
        return baseValueProvider.allowsNewValues();
    }

    @Override
    public int getCountOfValidItems() {
    	int countOfValidItems = baseValueProvider.getCountOfValidItems();
    	// Reports at least 2: a base count of 0 or 1 gives 2, while a base count of 5 stays 5.
    	return (countOfValidItems > 1 ? countOfValidItems : 2);
    }

    @Override
    public DataObject getDataObject(int key) {
        return baseValueProvider.getDataObject( key);
    }

    @Override
    public Object getLastSelection() {
        return baseValueProvider.getLastSelection();
    }

    @Override
    public void setSelection(Object newSelection) {
        baseValueProvider.setSelection(newSelection);
    }

    @Override
    protected int getSpecialConfigOption() {
        return baseValueProvider.getSpecialConfigOption();
    }

    @Override
    public int getValueTyp() {
        return baseValueProvider.getValueTyp();
    }

    @Override
    public void setValueTyp(int typ) {
        baseValueProvider.setValueTyp(typ);
    }

    @Override
    protected ComboBoxModel getDataModel() {
        return baseValueProvider.getDataModel();
    }

    @Override
    public Vector<DataObject> getValues(boolean seroValues) {
        return baseValueProvider.getValues(seroValues);
    }

    /**
     * Returns the cached customer when the enclosing dialog's TBLUSER_GEB field holds a Number, or
     * a DataObject whose key value is a Number; returns null when no dialog is found or the value
     * is anything else.
     */
    private CustomerModel getCustomer( DbFieldValues dfv){
        
        HelpDeskDialog parent = findDialog(dfv.getRightComponent());
        Object customer = parent != null ? parent.getFieldValue( HelpDeskDialog.TBLUSER_GEB) : null;
        if( customer instanceof DataObject){
            customer = ((DataObject)customer).getKeyValue();            
        }
        if( customer instanceof Number) {
            return (CustomerModel) cache.getCustomer( ((Number)customer).intValue());
        } else{
            return null;
        }
    }
    
    @Override
    public void actionPerformed( ActionEvent evt) {
        DbFieldValues dfv = baseValueProvider.getInputField();
        // A null initial value becomes an empty string, which the check further down then skips.
        String displayedValue = dfv.getInitialValue() != null ? dfv.getInitialValue().toString() : "";
        Vector<String> additionals = new Vector<String>();
        DefaultMutableTreeNode currentrootNode;
        //Find the dialog containing this field
        CustomerModel myCustomer = getCustomer(dfv);
        

        if( myCustomer != null) {
            // Receives the customer-specific values and the additionals vector; whatever it places
            // in additionals is added to the choices below.
            UtilFunctions.getAmselDrosselFinkundStar( myCustomer.getCustomerSpecificValues(), additionals, true, true);
        }
        
         
        if( defaultValues != null){
            // Works on a copy, so defaultValues itself stays unchanged and each event starts again
            // from the same defaults.
            Vector<DataObject> currentValues = new Vector<DataObject>();
            DataObject dao;
            currentValues.addAll( defaultValues);
            
            for( int i=0;i < additionals.size(); i++){
                dao = (DataObject)HelpDeskClient.makeObject(null, null, additionals.elementAt( i));
                // Entries whose display string is already present are skipped, so an entry
                // repeated by the customer or already in the defaults appears only once.
                if( findObject( currentValues, dao.getDisplayString(), true)== null){
                    currentValues.addElement( dao);
                }
            }
            // Keeps the field's current value selectable: if the field shows "X" and neither the
            // defaults nor the customer entries contain "X", an entry with key and display "X" is
            // appended.
            if(displayedValue.length() > 0 && findObject( currentValues, displayedValue, true)== null) {
                currentValues.add( new DataObject(displayedValue, displayedValue));
            }
            
           baseValueProvider.setDisplayVector( currentValues, false);
        }else{
            // Tree mode: a fresh copy of the default tree is extended instead of a list.
            currentrootNode = copyDefault();
            // New nodes are attached starting from the copy's last top-level child; each
            // makeObject result becomes the anchor for the next entry.
            DefaultMutableTreeNode firstLevelNode = (DefaultMutableTreeNode)currentrootNode.getLastChild();

            for( int i=0;i < additionals.size(); i++){
                firstLevelNode = (DefaultMutableTreeNode)HelpDeskClient.makeObject(currentrootNode, firstLevelNode ,additionals.elementAt( i));
            }
            baseValueProvider.setTreeRoot( currentrootNode, false);
        }

        // Forwarded last so the base provider handles the event with the rebuilt choices already
        // in place.
        baseValueProvider.actionPerformed( evt);
    }


    
    private DefaultMutableTreeNode copyDefault() {
        // The root holds an empty DataObject; only its children come from the defaults.
        DefaultMutableTreeNode newRoot = new DefaultMutableTreeNode( new DataObject("", ""));
        copyStructure( this.defaultNodeValues, newRoot);

        return newRoot;
    }
    
    /**
     * Recursively recreates the node structure under target. The new nodes share the original user
     * objects, but adding nodes to the copy leaves defaultNodeValues unchanged.
     */
    private void copyStructure( DefaultMutableTreeNode toCopy, DefaultMutableTreeNode target){
        DefaultMutableTreeNode currentChild;
        DefaultMutableTreeNode newChild;
        
        for( int i=0;i< toCopy.getChildCount();i++){
            currentChild = (DefaultMutableTreeNode)toCopy.getChildAt(i);
            newChild = new DefaultMutableTreeNode( currentChild.getUserObject() );
            target.add( newChild);
            if( currentChild.getChildCount() >0){
                copyStructure( currentChild, newChild);
            }        
        }
    }
    
    /**
     * Returns the cached dialog if set. Otherwise it walks up from comp's parent, so comp itself
     * is never tested, and caches the first HelpDeskDialog found. When none is found it returns
     * null without caching, so a later call searches again.
     */
    private HelpDeskDialog findDialog( Component comp){
        if( contentDialog != null) return contentDialog;
        while( comp != null){
            comp = comp.getParent();
            if( comp instanceof HelpDeskDialog) {
                contentDialog = (HelpDeskDialog)comp;
                return contentDialog;
            }
        }
        return null;
    }
    
    @Override
    public DataObject findStringObject(String txt) {
        return baseValueProvider.findStringObject( txt);
    }
 
    @Override
    public DataObject findDataObject(String searched, boolean wholeWord) {
        return baseValueProvider.findDataObject( searched, wholeWord);
    }

    @Override
    public void keyReleased( KeyEvent evt) {
        baseValueProvider.keyReleased( evt);
    }

    @Override
    protected boolean hasFocus() {
        return baseValueProvider.hasFocus();
    }

    @Override
    protected void handleEntering() {
        baseValueProvider.handleEntering();
    }

    @Override
    public void focusGained( FocusEvent event) {
        baseValueProvider.focusGained( event);
    }

    @Override
    public void focusLost( FocusEvent event) {
        baseValueProvider.focusLost( event);
    }
    
}
