/*
 * Builds the dialog fields that plugins contribute for a field extension point and connects them
 * to their value sources. getFields asks the PluginManager for each FieldExtension and creates a
 * DbFieldValues of the extension's component type. It then configures the label, custom ID,
 * default value, text button action and popup row count. createValueProvider supplies values
 * either from a plugin data builder or from a JSON-RPC command; a builder is wrapped in
 * PluginDataBuilderAdapter and registered with the DataChangeListenerContext. The adapter reloads
 * its DataHandler and fires row events whenever the plugin reports a data change.
 */
package com.inet.helpdesk.dialogs.orderdata;

import com.inet.helpdesk.core.components.popup.PopupComp;
import com.inet.helpdesk.core.control.DataChangeListenerContext;
import com.inet.helpdesk.core.control.PluginDataBuilder;
import com.inet.helpdesk.core.control.PluginDataChangeListener;
import com.inet.helpdesk.core.control.PluginDataChangeProvider;
import com.inet.helpdesk.core.provider.TicketViewModelProvider;
import com.inet.helpdesk.db.DataHandler;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.db.DbFieldDropDownBox;
import com.inet.helpdesk.db.DbFieldTextButton;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.db.DbFieldValuesFactory;
import com.inet.helpdesk.db.FieldValueProvider;
import com.inet.helpdesk.db.databuilder.DataBuilder;
import com.inet.helpdesk.db.databuilder.VectorDataBuilder;
import com.inet.helpdesk.dialogs.HelpDeskDialog;
import com.inet.helpdesk.plugin.InjectException;
import com.inet.helpdesk.plugin.InjectableInstance;
import com.inet.helpdesk.plugin.InjectingFactory;
import com.inet.helpdesk.plugin.PluginManager;
import com.inet.helpdesk.plugin.extensionpoint.abstracts.FieldExtension;
import com.inet.helpdesk.rpc.JsonRpcClient;
import com.inet.helpdesk.shared.model.DataObjectDescription;

import inet.HelpDeskClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.JButton;

/**
 * Helper class to create plugin DbFieldValues object
 */
public class PluginDbFieldValueFactory
{
    
    /**
     * Gets the plugin fields of the given extension point
     *
     * @param client the applications client
     * @param extensionClass the class to get the required field infos from
     * @param ticketProvider the ticket provider injected into the created actions
     * @param dataChangeListenerContext the context to register the data builders to (base for
     * communication with the plugins)
     * @return the plugin fields
     */
    public static ArrayList<DbFieldValues> getFields( HelpDeskClient client, Class<? extends FieldExtension> extensionClass, TicketViewModelProvider ticketProvider, DataChangeListenerContext dataChangeListenerContext )
    {
        // Any exception stops the loop and is only logged, so the returned list holds the fields
        // built before the failure, possibly none.
        ArrayList<DbFieldValues> additionalFields = new ArrayList<DbFieldValues>();
        try
        {
            // This factory carries the ticket provider and is used for text button actions; value
            // builders are created by a factory without it.
            InjectingFactory injectingFactory = client.createInjectingFactory( new InjectableInstance( ticketProvider ) );
            PluginManager pluginManager = client.getPluginManager();
            List<FieldExtension> exts = pluginManager.getExtensionsByPoint( extensionClass );
            for( FieldExtension ext : exts )
            {
                String labtext = ext.getLabelText();
                String dbTableColumn = ext.getDbColumnName();
                String[] dbField = HelpDeskDialog.getDBFieldIdentifier( dbTableColumn );
                int defState = ext.getDefaultComponentState();
                // Created before the field itself, so a builder's registration with the listener
                // context happens even if setting up this field fails later.
                FieldValueProvider valueProvider = createValueProvider( client, ext, dataChangeListenerContext );
                int feldTyp = ext.getComponentType();
                DbFieldValues field = DbFieldValuesFactory.createDbFieldValuesInstance( defState, dbField, client, null, feldTyp );
                if( field instanceof DbFieldDropDownBox )
                {
                    DbFieldDropDownBox dropdownfield = ( DbFieldDropDownBox )field;
                    dropdownfield.setAllowsEmpty( ext.isEmptyValueAllowed() );
                }
                field.setFieldTyp( feldTyp, valueProvider );
                field.setLabelText( labtext );
                String customId = ext.getCustomId();
                if( customId != null )
                {
                    field.setCustomId( customId );
                }
                // A plugin default becomes a DataObject with its key, value and display strings
                // and validity true. It is installed with setDefault(def, false), and suppression
                // of the automatic default is turned off.
                DataObjectDescription defaultDataObject = ext.getDefaultDataObject();
                if( defaultDataObject != null )
                {
                    DataObject def = new DataObject( defaultDataObject.getKeyValue(), defaultDataObject.getValueString(), defaultDataObject.getDisplayString(), 0, null, true );
                    field.setDefault( def, false );
                    field.setSuppressAutoDefault( false );
                }
                if( field instanceof DbFieldTextButton )
                {
                    // The action class is instantiated through the injecting factory, so it can
                    // receive the ticket provider. If the result is not a Swing Action, the cast
                    // throws ClassCastException and the catch below ends the loop.
                    String actionClass = ext.getTextButtonActionClass();
                    Action action = ( Action )injectingFactory.createAndInjectInstance( actionClass );
                    JButton button = field.getTextButtonField().getButton(); // add the logic
                    button.setAction( action ); // it's even possible to configure the text and icon with that approach...
                }
                if( valueProvider != null )
                {
                    if( field instanceof DbFieldDropDownBox )
                    {
                        // Only drop-downs that have a value provider and a PopupComp as right
                        // component get their visible rows reset to the count of valid items.
                        if( field.getRightComponent() instanceof PopupComp )
                        {
                            PopupComp popComp = ( PopupComp )field.getRightComponent();
                            popComp.resetVisibleRowCount( valueProvider.getCountOfValidItems() );
                        }
                    }
                }
                additionalFields.add( field );
            }
        }
        catch( Exception e )
        {
            HelpDeskClient.stacktraceOut( e, "PluginAdditionals", client );
        }
        return additionalFields;
    }
    
    /**
     * A data builder class is tried first. If injection fails or the instance is not a
     * PluginDataBuilder, the RPC command is tried, and with neither, null is returned and the
     * field gets no provider. IOException from the RPC call propagates to getFields, whose catch
     * ends processing.
     */
    private static FieldValueProvider createValueProvider( HelpDeskClient client, FieldExtension ext, DataChangeListenerContext dataChangeListenerContext ) throws IOException
    {
        FieldValueProvider valueProvider = null;
        String builderClass = ext.getDataBuilderClass();
        if( builderClass != null )
        {
            try
            {
                Object instance = client.createInjectingFactory().createAndInjectInstance( builderClass );
                if( instance instanceof PluginDataBuilder )
                {
                    PluginDataBuilder pluginBuilder = ( PluginDataBuilder )instance;
                    PluginDataBuilderAdapter builder = new PluginDataBuilderAdapter( pluginBuilder );
                    // Registered with the context so that the plugin's change notifications reach
                    // the adapter.
                    dataChangeListenerContext.addSubListener( builder );
                    DataHandler dataHandler = new DataHandler( null, false, builder );
                    valueProvider = new FieldValueProvider( dataHandler );
                    // The handler is attached to the adapter only after the first load.
                    // notifyDataChange ignores calls while the handler is null, so a change
                    // reported during that load triggers no reload or events.
                    dataHandler.load();
                    builder.setDataHandler( dataHandler );
                    return valueProvider;
                }
            }
            catch( InjectException e )
            {
                e.printStackTrace();
            }
        }
        String cmd = ext.getRpcCommand();
        if( cmd != null )
        {
            JsonRpcClient rpc = client.getJsonRpcClient();
            // The command is invoked without parameters and its array becomes a fixed list.
            // Nothing registers for changes on this path, so these values are loaded only here.
            DataObjectDescription[] data = rpc.invoke( cmd, null, DataObjectDescription[].class );
            Vector<DataObject> dataObjects = new Vector<>( data.length );
            for( DataObjectDescription dod : data )
            {
                // The validity flag of each description is carried over.
                dataObjects.add( new DataObject( dod.getKeyValue(), dod.getValueString(), dod.getDisplayString(), 0, null, dod.isValid() ) );
            }
            DataHandler dataHandler = new DataHandler( null, false, new VectorDataBuilder( dataObjects ) );
            valueProvider = new FieldValueProvider( dataHandler );
            dataHandler.load();
        }
        return valueProvider;
    }
    
    /**
     * DataBuilder to make PluginDataBuilders useable in DataHandler
     */
    public static class PluginDataBuilderAdapter implements DataBuilder, PluginDataChangeListener
    {
        /**
         * The plugin's builder, asked for fresh descriptions on every getData call.
         */
        private final PluginDataBuilder builder;
        
        /**
         * Set by setDataHandler after the first load; null until then.
         */
        private DataHandler handler;
        
        public PluginDataBuilderAdapter( PluginDataBuilder builder )
        {
            this.builder = builder;
        }
        
        /**
         * Converts each description into a DataObject that keeps its key, value, display string
         * and validity, in the plugin's list order.
         */
        @Override
        public Vector<DataObject> getData()
        {
            List<DataObjectDescription> pluginData = builder.getData();
            Vector<DataObject> data = new Vector<>();
            for( DataObjectDescription dod : pluginData )
            {
                data.add( new DataObject( dod.getKeyValue(), dod.getValueString(), dod.getDisplayString(), 0, null, dod.isValid() ) );
            }
            return data;
        }
        
        public void setDataHandler( DataHandler handler )
        {
            this.handler = handler;
        }
        
        /**
         * Reloads and reports the whole list as replaced. Example: 5 valid rows before and 3 after
         * give events (1, 0, 5) and then (2, 0, 3).
         */
        @Override
        public void notifyDataChange()
        {
            if( handler != null )
            {
                int countBefore = handler.getValidRowsCount();
                handler.load();
                int countAfter = handler.getValidRowsCount();
                // event type 1: rows removed, event type 2: rows added
                handler.fireEvents( 1, 0, countBefore );
                handler.fireEvents( 2, 0, countAfter );
            }
        }
        
        /**
         * Delegates only when the plugin builder is itself a PluginDataChangeListener; otherwise
         * null.
         */
        @Override
        public PluginDataChangeProvider[] getTargetProvider()
        {
            return builder instanceof PluginDataChangeListener ? ( ( PluginDataChangeListener )builder ).getTargetProvider() : null;
        }
    }
}
