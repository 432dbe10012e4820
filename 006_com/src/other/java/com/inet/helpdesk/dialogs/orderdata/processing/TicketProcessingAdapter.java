/*
 * Adapts one ticket's TicketValues and the shared CachedDataDisposer to the TicketViewModel
 * interface used by ticket processing. Status, resource, priority and classification objects are
 * looked up in the cache by the ids the ticket currently holds. Field reads and writes go through
 * the ticket dialog's DbFieldValues, found by custom id, with DataObject values converted to and
 * from their integer keys. Editability and toolbar flags are collected in two maps that live until
 * reset clears them, so they must be rebuilt for each newly loaded ticket.
 */
package com.inet.helpdesk.dialogs.orderdata.processing;

import com.inet.helpdesk.core.model.Classification;
import com.inet.helpdesk.core.model.Priority;
import com.inet.helpdesk.core.model.StatusModel;
import com.inet.helpdesk.core.model.TicketData;
import com.inet.helpdesk.core.model.TicketViewModel;
import com.inet.helpdesk.core.model.User;
import com.inet.helpdesk.db.CachedDataDisposer;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.dialogs.Auftragsbearbeitung;
import com.inet.helpdesk.dialogs.orderdata.TicketDialog;
import com.inet.helpdesk.dialogs.orderdata.TicketStateData;
import com.inet.helpdesk.dialogs.orderdata.TicketValues;
import com.inet.helpdesk.dialogs.orderdata.model.ItilTicketDataModel;
import com.inet.helpdesk.dialogs.orderdata.model.ResourceModel;

import java.awt.Window;
import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingUtilities;

public class TicketProcessingAdapter implements TicketViewModel
{

    /**
     * Not final because reset can replace it, letting one adapter serve a sequence of tickets.
     */
    private TicketValues ticket;
    private CachedDataDisposer cache;
    /**
     * Field custom id to editable flag; setEditable lets a false entry win over any later true.
     */
    private final Map<String,Boolean> editableInfo = new HashMap<>();
    /**
     * Toolbar button key to enabled flag; unlike editableInfo, the last write wins.
     */
    private final Map<String,Boolean> toolbarButtonEnableInfo = new HashMap<>();

    public TicketProcessingAdapter( TicketValues ticket, CachedDataDisposer cache )
    {
        this.ticket = ticket;
        this.cache = cache;
    }

    /**
     * @return the pk value of the Auftrag
     */
    public Integer getTicketId()
    {
        return ticket.getTicketId();
    }

    /**
     * @return an object containing general information for template processing
     */
    public TicketData getData()
    {
        return ticket.getTicketSpecificData();
    }

    /**
     * @return the current Status object
     */
    public StatusModel getStatus()
    {
        return cache.getStatus( ticket.getCurrentStatus() );
    }

    public ResourceModel getResource()
    {
        // The cache result is cast, so it must be a ResourceModel or this throws
        // ClassCastException.
        return (ResourceModel)cache.getResource( ticket.getCurrentResourceId() );
    }

    public Priority getPriority(){
        return cache.getPriority(ticket.getCurrentPriority());
    }

    public User getTicketOwner(){
        return ticket.getTicketOwner();
    }

    public ItilTicketDataModel getItilData()
    {
        // A new model is built on each call from the ticket's ITIL type and its relation counts.
        ItilTicketDataModel itilData = new ItilTicketDataModel();
        itilData.setItilType( ticket.getItilType() );
        itilData.setLinkCount( ticket.getNumberOfItilRelations() );
        itilData.setAccessibleLinkCount( ticket.getNumberOfAccessibleItilRelations() );
        return itilData;
    }

    /**
     * @return the internal ticket representation
     */
    protected TicketValues getTicketValues()
    {
        return ticket;
    }
    
    @Override
    public TicketStateData getTicketAccessState() {
        return ticket.getTicketStateData();
    }
    
    @Override
    public void setEditable( String key, boolean editable ){
        // A key is written only when it is absent or when true changes to false. Calls with true,
        // then false, then true leave false.
        Boolean orig = editableInfo.get( key );
        if( orig == null || (orig && !editable) ){
            editableInfo.put(key, editable);
        }
    }
    
    @Override
    public Map<String, Boolean> getFieldEditabilityInfo(){
        // The live map is returned, so callers see later setEditable calls and reset clearing it.
        return editableInfo;
    }
    
    @Override
    public boolean isChanged(String key){
        // Unknown custom ids count as unchanged rather than failing.
        DbFieldValues fieldToReset = ticket.getTicketDialog().getFieldByCustomId( key );
        if( fieldToReset != null ){
            return fieldToReset.isValueChanged();
        }
        return false;
    }
    
    @Override
    public void resetToOriginalValue(String key){
        DbFieldValues fieldToReset = ticket.getTicketDialog().getFieldByCustomId( key );
        if( fieldToReset != null ){
            fieldToReset.resetChanges();
        }
    }

    @Override
    public Object getCurrentValue(String key) {
        DbFieldValues fieldToReset = ticket.getTicketDialog().getFieldByCustomId( key );
        if( fieldToReset != null ){
            // DataObject values are reported as their integer key, and key 0 as null; a key of 7
            // returns Integer 7.
            Object result = fieldToReset.getInternValue();
            if( result instanceof DataObject ){
                int keyInt = ((DataObject)result).getKeyValue();
                if( keyInt == 0 ){
                    return null;
                }
                else{
                    result = keyInt;
                }
            }
            return result;
        }
        return null;
    }

    @Override
    public void setCurrentValue(String key, Object value) {
        DbFieldValues fieldToReset = ticket.getTicketDialog().getFieldByCustomId( key );
        if( fieldToReset != null ){
            if( value instanceof Number ){
                // Numbers are turned back into DataObjects through the field's data provider, the
                // reverse of getCurrentValue, so callers can pass keys.
                value = fieldToReset.getDataProvider().getDataObject( ((Number)value).intValue() );
            }
            fieldToReset.setInternValue( value, true );
            // The field is also flagged as changed, so isChanged reports true afterwards.
            fieldToReset.setDataChanged( true );
        }
    }

    @Override
    public Classification getClassification() {
        return cache.getClassification( ticket.getCurrentClassification() );
    }

    @Override
    public void setToolbarButtonEnabled(String key, boolean enable)
    {
        toolbarButtonEnableInfo.put( key, enable );
    }

    @Override
    public Map<String, Boolean> getToolbarButtonEnabledInfos()
    {
        return toolbarButtonEnableInfo;
    }
    
    @Override
    public Object getOriginalValue(String key) {
        DbFieldValues fieldToReset = ticket.getTicketDialog().getFieldByCustomId( key );
        if( fieldToReset != null ){
            Object value = fieldToReset.getInitialValue();
            // Unlike getCurrentValue, a DataObject with key 0 is returned as 0 rather than null.
            if (value instanceof DataObject)
                value = ((DataObject)value).getKeyValue();
            return value;
        }
        return null;
    }

    @Override
    public void setFieldComponentState( String customId, int componentState )
    {
        DbFieldValues fieldToReset = ticket.getTicketDialog().getFieldByCustomId( customId );
        if( fieldToReset != null ){
            // The bits 0xc of the current state are kept and the new state is added only if it has
            // none of those bits. Current 13 and new 2 give 12 + 2 = 14; new 4 is ignored.
            int stateVisible = fieldToReset.getComponentState()&0xc;
            if( (componentState & 0xc)==0 ){
                stateVisible += componentState;
                fieldToReset.setComponentState( stateVisible );
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void resetActionBox()
    {
        TicketDialog tDialog = ticket.getTicketDialog();
        // Only an Auftragsbearbeitung dialog has an action box; for any other dialog the call only
        // writes a message to stderr.
        if( tDialog instanceof Auftragsbearbeitung ) {
            ((Auftragsbearbeitung)tDialog).resetActionBox();
        } else {
            System.err.println( "resetActionBox called for dispatcher dialog?" );
        }
    }

    @Override
    public Window getParentWindow()
    {
        return SwingUtilities.getWindowAncestor( ticket.getTicketDialog().getHdDialog() );
    }

    public void reset(TicketValues ticket)
    {
        // A null ticket keeps the current one, but both flag maps are still cleared.
        if( ticket != null ){
            this.ticket = ticket;
        }
        editableInfo.clear();
        toolbarButtonEnableInfo.clear();
    }

}
