package com.inet.helpdesk.plugin.extensionpoint.abstracts;

import com.inet.helpdesk.shared.model.DataObjectDescription;
import com.inet.plugin.extensionpoint.abstracts.AbstractExtension;

/**
 * A data field that a plugin adds to a ticket dialog of the client. Its values come from a data builder class or
 * from an RPC command of the server.
 */
public abstract class FieldExtension extends AbstractExtension {

    private static final long     serialVersionUID = 1L;

    private final String          labelText;

    private final String          dbColumnName;

    private final int             componentType;

    private final int             defaultComponentState;

    private String                customId;

    private String                textButtonActionClass;

    private boolean               emptyValueAllowed;

    private DataObjectDescription defaultDataObject;

    private String                dataBuilderClass;

    private String                rpcCommand;

    /**
     * @param extensionID the id of the extension
     * @param labelText the label of the field
     * @param dbColumnName the column of the field, "table.column"
     * @param componentType the type of the component, e.g. a drop-down or a text with button
     * @param defaultComponentState the state of the component, e.g. not editable
     */
    protected FieldExtension( String extensionID, String labelText, String dbColumnName, int componentType, int defaultComponentState ) {
        super( extensionID );
        this.labelText = labelText;
        this.dbColumnName = dbColumnName;
        this.componentType = componentType;
        this.defaultComponentState = defaultComponentState;
    }

    /** @return the label of the field */
    public String getLabelText() {
        return labelText;
    }

    /** @return the column of the field */
    public String getDbColumnName() {
        return dbColumnName;
    }

    /** @return the type of the component */
    public int getComponentType() {
        return componentType;
    }

    /** @return the state of the component */
    public int getDefaultComponentState() {
        return defaultComponentState;
    }

    /** @return the id under which the field's value is kept, or null */
    public String getCustomId() {
        return customId;
    }

    /** @param customId the id under which the field's value is kept */
    public void setCustomId( String customId ) {
        this.customId = customId;
    }

    /** @return the name of the action class of the button of a text-with-button field, or null */
    public String getTextButtonActionClass() {
        return textButtonActionClass;
    }

    /** @param textButtonActionClass the name of the action class of the button of a text-with-button field */
    public void setTextButtonAction( String textButtonActionClass ) {
        this.textButtonActionClass = textButtonActionClass;
    }

    /** @return whether a drop-down field may stay empty */
    public boolean isEmptyValueAllowed() {
        return emptyValueAllowed;
    }

    /** @param emptyValueAllowed whether a drop-down field may stay empty */
    public void setEmptyValueAllowed( boolean emptyValueAllowed ) {
        this.emptyValueAllowed = emptyValueAllowed;
    }

    /** @return the default value of the field, or null */
    public DataObjectDescription getDefaultDataObject() {
        return defaultDataObject;
    }

    /** @param defaultDataObject the default value of the field */
    public void setDefaultDataObject( DataObjectDescription defaultDataObject ) {
        this.defaultDataObject = defaultDataObject;
    }

    /** @return the name of the class that builds the values of the field, or null */
    public String getDataBuilderClass() {
        return dataBuilderClass;
    }

    /** @param dataBuilderClass the name of the class that builds the values of the field */
    public void setDataBuilderClass( String dataBuilderClass ) {
        this.dataBuilderClass = dataBuilderClass;
    }

    /** @return the RPC command that reads the values of the field, or null */
    public String getRpcCommand() {
        return rpcCommand;
    }

    /** @param rpcCommand the RPC command that reads the values of the field */
    public void setRpcCommand( String rpcCommand ) {
        this.rpcCommand = rpcCommand;
    }
}
