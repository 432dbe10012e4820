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
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * Factory class creating configured DbFieldValue instances from FieldExtensions.<br>
 * Furthermore ist supports the instantiation of plugin provided ActionListeners using the Injector.
 *
 *
 */
public class PluginDbFieldValueFactory
{

    /**
     * Retrieve all Fields configured by the plugins step by step and log the outcome.<br>
     * This is done for all given Class types. That means the list may contain
     * ticket dialog fields or messages fields.
     * @param client The client as the core of the ticket system. Mostly needed for powerful Factories.
     * @param vClass the Class for which the FieldExtensions
     * @param ticketProvider The provider for Ticket related data
     * @param dataChangeListenerContext provider of the PluginDataChangeListener. This factory will forward all Listeners requested by the builders to this Context.
     * @return a List of DbFieldValues configured for the Dialog.
     */
    @SuppressWarnings( "unchecked" )
    public static ArrayList<DbFieldValues> getFields( HelpDeskClient client,
                                                      Class<? extends FieldExtension> vClass,
                                                      TicketViewModelProvider ticketProvider,
                                                      DataChangeListenerContext dataChangeListenerContext )
    {
        ArrayList<DbFieldValues> additionalFields = new ArrayList<>();
        try
        {
            // This factory is created once for all extensions and injects the ticket provider into
            // text button actions. Data builders come from a separate factory with no injectable
            // instances.
            InjectingFactory injectingFactory = client.createInjectingFactory( new InjectableInstance[]{new InjectableInstance( ticketProvider )} );
            PluginManager pluginManager = client.getPluginManager();
            List<FieldExtension> exts = pluginManager.getExtensionsByPoint( vClass );
            for (FieldExtension ext : exts)
            {
                // create DbField
                String labtext = ext.getLabelText();
                String dbTableColumn = ext.getDbColumnName();
                String[] dbField = HelpDeskDialog.getDBFieldIdentifier( dbTableColumn );
                int defState = ext.getDefaultComponentState();
                // create Value provider
                FieldValueProvider valueProvider = createValueProvider( client, ext, dataChangeListenerContext );
                // create field
                int feldTyp = ext.getComponentType();
                DbFieldValues field = DbFieldValuesFactory.createDbFieldValuesInstance( defState, dbField, client, null, feldTyp );
                // The empty value flag is set before setFieldTypeAndInitializeComponent, so it is
                // already in place when the component is initialized.
                if (field instanceof DbFieldDropDownBox)
                {
                    DbFieldDropDownBox dropdownfield = (DbFieldDropDownBox) field;
                    dropdownfield.setAllowsEmpty( ext.isEmptyValueAllowed() );
                }
                field.setFieldTypeAndInitializeComponent( feldTyp, valueProvider );
                field.setLabelText( labtext );
                String customId = ext.getCustomId();
                if (customId != null)
                {
                    field.setCustomId( customId );
                }
                // apply default data
                DataObjectDescription defaultDataObject = ext.getDefaultDataObject();
                if (defaultDataObject != null)
                {
                    // Only the key and display string of the default description are used.
                    DataObject def = new DataObject( defaultDataObject.getKeyValue(), defaultDataObject.getDisplayString(), 0 );
                    field.setDefault( def, false );
                    field.setSuppressAutoDefault( false );
                }
                // configure ActionListener
                if (field instanceof DbFieldTextButton)
                {
                    String actionClass = ext.getTextButtonActionClass();
                    // The configured class must implement Action. Otherwise the cast fails and no
                    // further extensions are processed.
                    Action action = (Action) injectingFactory.createAndInjectInstance( actionClass );
                    JButton button = field.getTextButtonField().getButton();
                    button.setAction( action );
                }
                if (valueProvider != null)
                {
                    if (field instanceof DbFieldDropDownBox)
                    {
                        // The visible row count is adjusted only for drop downs that have a value
                        // provider and a PopupComp as right component.
                        if (field.getRightComponent() instanceof PopupComp)
                        {
                            PopupComp popComp = (PopupComp) field.getRightComponent();
                            popComp.resetVisibleRowCount( valueProvider.getCountOfValidItems() );
                        }
                    }
                }
                // and register
                additionalFields.add( field );
            }
        }
        catch (Exception e)
        {
            // Any exception from one extension ends the whole loop, such as a failed Action cast
            // or an IOException from an RPC call. The caller then gets only the fields built
            // before it, and this method never throws.
            HelpDeskClient.stacktraceOut( e, "PluginAdditionals", client );
        }
        return additionalFields;
    }

    /**
     * create the FieldValueProvider used for data display by the DbField
     * @param client the client
     * @param ext the FieldExtension to be configured
     * @param dataChangeListenerContext provider of the PluginDataChangeListener.
     *                                     This factory will forward all Listeners requested by the builders to this Context. May be null
     * @return the FieldValueProvider
     */
    private static FieldValueProvider createValueProvider( HelpDeskClient client,
                                                           FieldExtension ext,
                                                           DataChangeListenerContext dataChangeListenerContext ) throws IOException
    {
        FieldValueProvider valueProvider = null;
        // A data builder class takes precedence over an RPC command. If the builder cannot be
        // injected or is not a PluginDataBuilder, the RPC command is tried instead. With neither,
        // null is returned and the field gets no value provider.
        String builderClass = ext.getDataBuilderClass();
        if (builderClass != null)
        {
            try
            {
                InjectingFactory builderFactory = client.createInjectingFactory( new InjectableInstance[]{} );
                Object instance = builderFactory.createAndInjectInstance( builderClass );
                if (instance instanceof PluginDataBuilder)
                {
                    PluginDataBuilder pluginBuilder = (PluginDataBuilder) instance;
                    PluginDataBuilderAdapter builder = new PluginDataBuilderAdapter( pluginBuilder );
                    if (dataChangeListenerContext != null)
                    {
                        dataChangeListenerContext.addSubListener( builder );
                    }
                    DataHandler dataHandler = new DataHandler( null, false, builder );
                    valueProvider = new FieldValueProvider( dataHandler );
                    dataHandler.load();
                    // The handler is loaded before it is handed to the adapter. Change
                    // notifications that arrive during this first load, or after the registration
                    // above, find no handler and are ignored.
                    builder.setDataHandler( dataHandler );
                    return valueProvider;
                }
            }
            catch (InjectException e)
            {
                e.printStackTrace();
            }
        }
        String cmd = ext.getRpcCommand();
        if (cmd != null)
        {
            JsonRpcClient rpc = client.getJsonRpcClient();
            DataObjectDescription[] data = (DataObjectDescription[]) rpc.invoke( cmd, null, DataObjectDescription[].class );
            DefaultMutableTreeNode treeObj = transformProcessesToTree( data );
            valueProvider = new FieldValueProvider( treeObj, true, 1 );
        }
        return valueProvider;
    }

    /**
     * Transfers the process list to a usable Tree implementation.
     * <p>
     * The readed processes data of the server is in a flat array.
     * With this method, a tree structur should be created.
     * The steps under a parent is structured with a <code>Vector</code>.
     *
     * @param data
     *            process data structure send from the server
     */
    public static DefaultMutableTreeNode transformProcessesToTree( DataObjectDescription[] data )
    {
        // The root holds an empty string and is never compared during lookup, since only the
        // children of the current node are searched.
        DefaultMutableTreeNode treeObj = new DefaultMutableTreeNode( "", true );
        for (DataObjectDescription dod : data)
        {
            DefaultMutableTreeNode current = treeObj;
            // The regex "\\\\" matches one backslash, so the display string is a backslash
            // separated path. For "A\B\C", folders A and B are found or created in order, and a
            // leaf showing "C" is added under B.
            String[] pathComponents = dod.getDisplayString().split( "\\\\" );
            String displayString = dod.getDisplayString();
            DataObject dataObject = new DataObject( dod.getKeyValue(), dod.getValueString(),
                                                    displayString.substring( displayString.lastIndexOf( '\\' ) + 1 ), 0, null, dod.isValid() );

            // Split drops trailing empty parts, so "A\" has one component. It becomes a leaf
            // directly under the root with an empty display text.
            if (pathComponents.length > 1)
            {
                for (int i = 0; i < pathComponents.length - 1; i++)
                {
                    String pathComponent = pathComponents[i];
                    Enumeration<TreeNode> children = current.children();
                    boolean exist = false;
                    while (children.hasMoreElements())
                    {
                        TreeNode node = children.nextElement();
                        // Only folder nodes hold String user objects, and leaves hold DataObjects,
                        // so a leaf is never reused as a folder. Equal folder names under one
                        // parent are merged, while duplicate leaves are each added.
                        if (pathComponent.equals( ((DefaultMutableTreeNode) node).getUserObject() ))
                        {
                            current = (DefaultMutableTreeNode) node;
                            exist = true;
                            break;
                        }
                    }
                    if (!exist)
                    {
                        DefaultMutableTreeNode child = new DefaultMutableTreeNode( pathComponent, true );
                        current.add( child );
                        current = child;
                    }
                }
                DefaultMutableTreeNode process = new DefaultMutableTreeNode( dataObject, false );
                current.add( process );
            } else
            {
                DefaultMutableTreeNode child = new DefaultMutableTreeNode( dataObject, false );
                current.add( child );
            }
        }
        return treeObj;
    }

    /**
     * Adapts a plugin builder to DataBuilder and forwards data change notifications. It has no
     * handler until setDataHandler is called, and notifications before that do nothing.
     */
    public static class PluginDataBuilderAdapter implements DataBuilder, PluginDataChangeListener
    {

        private final PluginDataBuilder builder;

        private DataHandler handler;

        public PluginDataBuilderAdapter( PluginDataBuilder builder )
        {
            this.builder = builder;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Vector<DataObject> getData()
        {
            List<DataObjectDescription> pluginData = builder.getData();
            Vector<DataObject> data = new Vector<>();
            for (DataObjectDescription dod : pluginData)
            {
                // The value string and the display string are taken over separately for each entry.
                data.add( new DataObject( dod.getKeyValue(), dod.getValueString(), dod.getDisplayString(), 0, null, dod.isValid() ) );
            }
            return data;
        }

        public void setDataHandler( DataHandler handler )
        {
            this.handler = handler;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void notifyDataChange()
        {
            if (handler != null)
            {
                // Row counts are taken before and after the reload. The first event gets the old
                // count and the second the new one.
                int countBefore = handler.getValidRowsCount();
                handler.load();
                int countAfter = handler.getValidRowsCount();
                handler.fireEvents( 1, 0, countBefore );
                handler.fireEvents( 2, 0, countAfter );
            }
        }

        @Override
        public PluginDataChangeProvider[] getTargetProvider()
        {
            if (builder instanceof PluginDataChangeListener)
            {
                return ((PluginDataChangeListener) builder).getTargetProvider();
            }
            else
            {
                // Null when the wrapped builder does not itself listen for data changes.
                return null;
            }
        }
    }

}
