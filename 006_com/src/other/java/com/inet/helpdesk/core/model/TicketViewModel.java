package com.inet.helpdesk.core.model;

import com.inet.helpdesk.shared.model.Status;

import java.awt.Window;
import java.util.Map;

/**
 * Basic model with bus life cycle functions.
 */
public interface TicketViewModel
{

    /**
     * Get the Ticket ID / TicketNumber.
     * @return TID of the loaded ticket. It will be null, if the life cycle did not exists.
     */
    public Integer getTicketId();

    /**
     * Returns the life cycle data. This data is guaranteed to be present when the event on every end, e.g. TicketLoadCompleted and TicketSaveRequest.
     * Each other override or handler will find the data a life cycle in the current state.
     * @return Returns the collected data of the life cycle. For easier processing, it will also return if it does on the transferred data
     * an unlimited will save keyword.
     * HINT: All text fields are empty, if HesamPlaintext is set to false. All transferred values of loaded life cycles in text fields
     * be converted to unlimited save, thus be text. The editor must be used in the WorkFlowHTMLDialog program.
     */
    public TicketData getData();

    /**
     * Get the status of the life cycle.
     * @return Current status of the life cycle. Can be null if the action is not defined, for example for a new life cycle.
     */
    public Status getStatus();

    /**
     * Search the jurisdiction of the life cycle. If the life cycle is open, the current jurisdiction of the life cycle is searched for.
     * When the life cycle is restricted, the ActionID for the action is searched for.
     * If the life cycle is restricted, it must be the jurisdiction of the user. In this case a jurisdiction is searched for
     * which would have been provided by the action. The action can be determined with getStatus and the ActionID.
     * @return ResourceID/OID
     */
    public Resource getResource();

    /**
     * The current priority of the life cycle. The priority of new life cycle is allways 1
     * @return the priority.
     */
    public Priority getPriority();

    /**
     * Returns the current classification at the Life Cycle.
     * @return type classification can also return dummy classifications, Do not use IDs for storage.
     */
    public Classification getClassification();

    /**
     * Returns the ITIL data of the ticket
     *
     * @return ITIL data
     */
    public ItilData getItilData();

    /**
     * Get the owner of the life cycle.
     * @return the owner od the life cycle. When setting the owner the users user group is substituted for the life cycle.
     */
    public User getTicketOwner();

    /**
     * This function allows the user to restrict the processing options on the life cycle. The given function is possibly not supported.
     * Be aware of: By restricting the processing of individual fields can result inconsistent states.
     * The editing of the individual fields can be restricted in one Observer. It is also possible for the enabelded
     * should to fix values again.
     * If a field is disabled, it cannot be processed by a user. All fields are used for this, set. getFieldEditabilityInfo().
     * By default, both each field and each button as editable or activated.
     * @param fieldName Name of the field of which the editability should be set. The following field names are possible:
     * <ul>
     *   <li>"manufacturer"</li>
     *   <li>"model"</li>
     *   <li>"serial"</li>
     *   <li>"fileSelection"</li>
     *   <li>"status"</li>
     *   <li>"resource"</li>
     *   <li>"priority"</li>
     *   <li>"classification"</li>
     *   <li>"owner"</li>
     *   <li>"subject"</li>
     *   <li>"deadline"</li>
     *   <li>"customer"</li>
     *   <li>"workflow"</li>
     *   <li>"category"</li>
     * </ul>
     * @param editable new value for the editable state of the field. True = the field is editable, false = the field is not editable.
     * @see #getFieldEditabilityInfo()
     */
    public void setEditable( String fieldName, boolean editable );

    /**
     * With this function additional information can be needed to the processing possibilities. It is currently only
     * give the setting processing possibilities Editable sets the processing information for this.
     * @return this info exought as a collection that can be set. After all modifications are the informations again over
     * to be handed over to setEditable.
     * @see #setEditable(String, boolean)
     */
    public Map<String,Boolean> getFieldEditabilityInfo();

    /**
     * This function allows the user to restrict the processing options of the buttons in the tool bar on the life cycle. The given
     * function is
     * possibly not supported.
     * Be aware of: By being negative It is For restricting the buttons can result transient states.
     * It is explicitly the ACTION_HIDE_TOOLBAR command not a button and cannot be disabled. ACTION_FULLSCREEN.
     * If a button is disabled, it cannot be processed by a user. All buttons are affected have been to classic toolbars
     * is now also TEXT_AUTOMAT supported.
     * @param toolbarButtonName Actionkey of the button whose state is to be set.
     * Default are the following buttons provided:
     * <ul>
     *   <li>ACTION_NEW</li>
     *   <li>ACTION_SCREEN</li>
     *   <li>ACTION_FREEZE</li>
     *   <li>ACTION_REFRESH</li>
     *   <li>ACTION_SAVE</li>
     *   <li>ACTION_FINISH</li>
     *   <li>ACTION_PRINT</li>
     *   <li>ACTION_DELETE</li>
     *   <li>ACTION_EXPAND</li>
     *   <li>ACTION_COLLAPSE</li>
     *   <li>ACTION_HELP</li>
     *   <li>ACTION_FULLSCREEN</li>
     *   <li>ACTION_HIDE_TOOLBAR</li>
     *   <li>TEXT_AUTOMAT</li>
     * </ul>
     * Plugins can possibly define their own keys and how they are ticket-dependent buttons
     * to be labeled.
     * @param newState State of the button. True to enable, false to turn off.
     * @see #getToolbarButtonEnabledInfos()
     */
    public void setToolbarButtonEnabled( String toolbarButtonName, boolean newState );

    /**
     * Query if the life cycle has been changed. This is the case if a life cycle has not been loaded yet changes have been made.
     * After a non-successful save operation, the functionins true back again. However, Referesh/loading a life cycle will throw an operation.
     * execution call again it back.
     * @param fieldName name of the field which changed should be. See also setEditable.
     * @return true, if the field has been changed.
     */
    public boolean isChanged( String fieldName );

    /**
     * A field is reset to its original value.
     * @param fieldName name of the field which value must be set. See also setEditable.
     */
    public void resetToOriginalValue( String fieldName );

    /**
     * Get the original value of a field from the TicketViewModel. The original value
     * is the current life cycle data from the database, to compare with the current state can.
     * @param fieldName name of the field which value must be set. See also setEditable.
     * @return the value.
     */
    public Object getOriginalValue( String fieldName );

    /**
     * Get the processed current value of a field from the TicketViewModel. The current value of
     * is read from the Observer. So it may altered.
     * @param fieldName name of the field which value must be set. See also setEditable.
     * @return the new value.
     */
    public Object getCurrentValue( String fieldName );

    /**
     * Set a new field value. The value will be set, but not reset to get the initial value.
     * Note: Not possible is a change in the category field. In life cycle details
     * will only change to the restoration of data takes place. Out of the NewDialogs this one does not have knowledge of loading.
     * taking place.
     * @param fieldName name of the field which value must be set. See also setEditable.
     * @param value the new value.
     */
    public void setCurrentValue( String fieldName, Object value );

    /**
     * Returns the state information about the form of the processing.
     * @return the status info
     */
    public TicketAccessState getTicketAccessState();

    /**
     * With this function the processing possibilities of toolbar buttons will be made available.
     * @return this information as a collection that can be set. After all modifications are the informations again on
     * to be handed over to setToolbarButtonEnabled.
     * @see #setToolbarButtonEnabled(String, boolean)
     */
    public Map<String, Boolean> getToolbarButtonEnabledInfos();

    /**
     * Sets the field component of masterdata record, if possible as InputComponent or Label can be set.
     * @param fieldItem fieldItem to be processed. See also setEditable. Follow the fields their information as MasterData
     * are posted, are so supported.
     * <ul>
     *   <li>"manufacturer"</li>
     *   <li>"model"</li>
     *   <li>"serial"</li>
     *   <li>"status"</li>
     *   <li>"category"</li>
     * </ul>
     * @param style specifies the type of components to be shown STYLE_LABEL and STYLE_INPUT are supported. If you have other
     * previously calling function already the correct component to be displayed, this will not be changed.
     */
    public void setFieldComponentState( String fieldItem, int style );

    /**
     * Ensures that whithin the ActionBox should now also take place once again Getindex call.
     */
    public void resetActionBox();

    /**
     * Get the parent window for subdialogs. Is it a MainFrame so there cannot be a problem with the window hierarchy.
     * @return the parent
     */
    public Window getParentWindow();
}
