/*
 * Builds dialog input fields for every plugin field extension of a given extension point and fills
 * their choice lists. Each extension supplies the label, column, component type and defaults. Its
 * values come either from a plugin data builder class or from a JSON-RPC command whose result is
 * loaded once. A builder is wrapped in PluginDataBuilderAdapter, which lets it serve a DataHandler
 * and reload when notified of changes. The builder route is used when its class yields a
 * PluginDataBuilder; otherwise the RPC command is tried, and with neither the field gets no value
 * provider.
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

public class PluginDbFieldValueFactory {
    
    
    /**
     * Bridges a PluginDataBuilder to the DataBuilder interface that DataHandler reads. It is
     * registered with the field's DataChangeListenerContext and reloads its handler when notified.
     */
    public static class PluginDataBuilderAdapter implements DataBuilder, PluginDataChangeListener {

        private final PluginDataBuilder builder;

        private DataHandler handler;

        public PluginDataBuilderAdapter(PluginDataBuilder builder) {
            super();
            this.builder = builder;
        }

        /**
         * Converts each description in the builder's order, keeping the key, value string, display
         * string and valid flag. The remaining constructor arguments are fixed at 0 and null.
         */
        public Vector<DataObject> getData() {
            List<DataObjectDescription> pluginData = builder.getData();

            Vector<DataObject> data = new Vector<DataObject>();

            for (DataObjectDescription dod : pluginData) {
                // The value string serves as the value and the display string as the display text,
                // as on the RPC path below.
                data.add(new DataObject(dod.getKeyValue(), dod.getValueString(), dod.getDisplayString(), 0, null, dod.isValid()));
            }
            return data;
        }

        public void setDataHandler(DataHandler handler) {
            this.handler = handler;
        }

        @Override
        public void notifyDataChange() {
            // Notifications that arrive before setDataHandler are ignored. The row count is taken
            // before and after load. For example, with 5 rows before and 7 after, event type 1 is
            // fired with arguments 0 and 5, then type 2 with 0 and 7.
            if (handler != null) {
                int countBefore = handler.getValidRowsCount();

                handler.load();

                int countAfter = handler.getValidRowsCount();

                handler.fireEvents(1, 0, countBefore);
                handler.fireEvents(2, 0, countAfter);
            }
        }

        @Override
        public PluginDataChangeProvider[] getTargetProvider() {
            // Forwards the target providers only when the wrapped builder is itself a change
            // listener; otherwise it returns null.
            return ((builder instanceof PluginDataChangeListener) ? ((PluginDataChangeListener) builder).getTargetProvider() : null);
        }

    }

    /**
     * This method creates a ArrayList with DbFieldValues for all plugin
     * extensions of the given extension point.
     *
     * @param client the client instance
     * @param extensionClass the used extension point.
     * @param ticketProvider the ticket provider injected into created actions
     * @param dataChangeListenerContext the context which receives the data change listeners of the fields
     * @return a complete ArrayList with the offered DbFieldValues.
     */
    public static ArrayList<DbFieldValues> getFields(HelpDeskClient client, Class<? extends FieldExtension> extensionClass, TicketViewModelProvider ticketProvider, DataChangeListenerContext dataChangeListenerContext) {

        // Fields are collected in extension order, and whatever was built before a failure is
        // still returned.
        ArrayList<DbFieldValues> additionalFields = new ArrayList<DbFieldValues>();

        // Any exception ends the loop for all remaining extensions and is only logged. This
        // includes an IOException from the RPC route and a text button action that cannot be
        // created.
        try {
            // Text button actions created below can receive the ticket provider by injection.
            InjectingFactory injectingFactory = client.createInjectingFactory(new InjectableInstance[]{new InjectableInstance(ticketProvider)});

            PluginManager pluginManager = client.getPluginManager();

            List<FieldExtension> exts = pluginManager.getExtensionsByPoint(extensionClass);

            for (FieldExtension ext : exts) {

                String labelText = ext.getLabelText();
                String dbTableColumn = ext.getDbColumnName();
                String[] dbFieldIdentifier = HelpDeskDialog.getDBFieldIdentifier(dbTableColumn);
                int defaultState = ext.getDefaultComponentState();

                FieldValueProvider valueProvider = createValueProvider(client, ext, dataChangeListenerContext);

                int componentType = ext.getComponentType();

                DbFieldValues field = DbFieldValuesFactory.createDbFieldValuesInstance(defaultState, dbFieldIdentifier, client, null, componentType);
                // Only drop-down fields take the empty-value setting, and it is applied before the
                // field type and value provider are set.
                if (field instanceof DbFieldDropDownBox) {
                    DbFieldDropDownBox dropDownField = (DbFieldDropDownBox) field;
                    dropDownField.setAllowsEmpty(ext.isEmptyValueAllowed());
                }
                field.setFieldTyp(componentType, valueProvider);

                field.setLabelText(labelText);

                String customId = ext.getCustomId();
                if (customId != null) {
                    field.setCustomId(customId);
                }       

                DataObjectDescription defaultDataObject = ext.getDefaultDataObject();
                if (defaultDataObject != null) {
                    // Only the key and display string of the extension's default are carried over
                    // into the field.
                    DataObject dataObject = new DataObject(defaultDataObject.getKeyValue(), defaultDataObject.getDisplayString(), 0);
                    field.setDefault(dataObject, false);
                    field.setSuppressAutoDefault(false);
                }

                /**
                 * get typical text button action
                 */
                if (field instanceof DbFieldTextButton) {
                    // The class named by the extension must produce a javax.swing.Action, which
                    // replaces the action of the text button.
                    String actionClass = ext.getTextButtonActionClass();
                    Action action = (Action) injectingFactory.createAndInjectInstance(actionClass);

                    JButton button = field.getTextButtonField().getButton();
                    button.setAction(action);

                }
                
                // The popup's visible row count is set to the number of valid items. This needs a
                // value provider, so fields without one keep their current setting.
                if(valueProvider != null && field instanceof DbFieldDropDownBox && field.getRightComponent() instanceof PopupComp) {
                    PopupComp popComp = (PopupComp) field.getRightComponent();
                    popComp.resetVisibleRowCount(valueProvider.getCountOfValidItems());
                }
                additionalFields.add(field);

            }
        } catch (Exception e) {
            HelpDeskClient.stacktraceOut(e, "PluginAdditionals", client);
        }
        return additionalFields;
    }

    /**
     * The declared IOException comes from the RPC route. A builder that fails injection only has
     * its stack trace printed, after which the RPC route is tried.
     */
    private static FieldValueProvider createValueProvider(HelpDeskClient client, FieldExtension ext, DataChangeListenerContext dataChangeListenerContext) throws IOException {
        FieldValueProvider valueProvider = null;

        String builderClass = ext.getDataBuilderClass();
        if (builderClass != null) {
            try {
                // Builder classes are created without any extra injectables.
                InjectingFactory injectingFactory = client.createInjectingFactory(new InjectableInstance[0]);

                Object instance = injectingFactory.createAndInjectInstance(builderClass);
                if (instance instanceof PluginDataBuilder) {
                    PluginDataBuilder pluginBuilder = (PluginDataBuilder) instance;

                    PluginDataBuilderAdapter builder = new PluginDataBuilderAdapter(pluginBuilder);

                    // The adapter is registered as a sub-listener before loading, but its handler
                    // is set only after load. Notifications arriving in between are therefore
                    // ignored.
                    dataChangeListenerContext.addSubListener(builder);

                    DataHandler dataHandler = new DataHandler(null, false, builder);
                    valueProvider = new FieldValueProvider(dataHandler);
                    dataHandler.load();

                    // give the builder the data handler for notification
                    builder.setDataHandler(dataHandler);

                    return valueProvider;
                }

            } catch (InjectException e) {
                e.printStackTrace();
            }
        }

        // Reached when there is no builder class, injection failed, or the instance is not a
        // PluginDataBuilder. The RPC result is copied once into a fixed vector that backs the
        // handler.
        String rpcCommand = ext.getRpcCommand();
        if (rpcCommand != null) {
            JsonRpcClient rpcClient = client.getJsonRpcClient();
            DataObjectDescription[] descriptions = rpcClient.invoke(rpcCommand, null, DataObjectDescription[].class);
            Vector<DataObject> dataObjects = new Vector<DataObject>(descriptions.length);

            for (DataObjectDescription dod : descriptions) {
                dataObjects.add(new DataObject(dod.getKeyValue(), dod.getValueString(), dod.getDisplayString(), 0, null, dod.isValid()));
            }

            DataHandler dataHandler = new DataHandler(null, false, new VectorDataBuilder(dataObjects));
            valueProvider = new FieldValueProvider(dataHandler);
            dataHandler.load();
        }

        // Null when neither route produced a provider.
        return valueProvider;
    }
}
