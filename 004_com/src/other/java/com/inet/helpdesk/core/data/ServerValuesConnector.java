package com.inet.helpdesk.core.data;

import com.inet.helpdesk.core.model.general.AbstractData;
import com.inet.helpdesk.core.model.general.ActionType;
import com.inet.helpdesk.core.model.general.Entry;
import com.inet.helpdesk.core.model.general.FieldSetting;
import com.inet.helpdesk.core.model.general.Sorting;
import com.inet.helpdesk.core.model.resource.Resource;
import com.inet.helpdesk.core.model.ticket.FormField;
import com.inet.helpdesk.core.model.ticket.Ticket;
import com.inet.helpdesk.shared.model.AutoText;
import com.inet.helpdesk.shared.model.DataField;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.model.general.ContextType;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.awt.Font;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The {@link ServerValuesConnector} is responsible for reading and manipulating data in the server database. The
 * methods should throw a {@link ServerDataException} if an errors occur during a run.
 * 
 * 
 */
public interface ServerValuesConnector
{

    /**
     * Interface for Provider for values of fields.
     *
     */
    public interface ValueProvider
    {

        /**
         * An id for a empty value. This is a fixed id of an empty string. We use the id to avoid the needing of a unique
         * database id
         */
        public static final int EMPYT_VALUE_ID = "".hashCode();

        /**
         * @return the key of the field, eg AppContext.FIELD_DF
         */
        public String getFieldKey();

        /**
         * Making sure that a registered id is valid for the ValueProvider
         * 
         * @param id the id that is associated to this ValueProvider
         */
        public void notifyRegisteredId( int id );

        /**
         * @param account the current user
         * @param includeDeleted true if marked deleted entries should be returned
         * @return list of entries
         * @throws ServerDataException
         */
        public ArrayList<Entry> getData( UserAccount account, boolean includeDeleted ) throws ServerDataException;

        /**
         * Get the data count if exists elements in this store. Use those method to optimize checks on {@link #getData(UserAccount, boolean)}
         * 
         * @param account the current user
         * @return true of values exists
         * @throws ServerDataException
         */
        public boolean hasData( UserAccount account ) throws ServerDataException;

        /**
         * true if custom values may inserted by the user. Usually true on dropdowns with text fields. False on
         * multiselect fields to protect against spelling errors
         * 
         * @return the allowCustomValues
         */
        public boolean allowCustomValues();

        /**
         * @return the allowMultipleValues
         */
        public boolean allowMultipleValues();

        /**
         * @param account the current user
         * @return a Entry with a with the default value, return null if not default value exist
         * @throws ServerDataException
         */
        public Entry getDefaultValue( UserAccount account ) throws ServerDataException;

    }

    /**
     * returns a list of fields for a document (lefthand list in the mask)
     * 
     * @param type the context type used to get the fields. Different fields are displayed for tickets and users
     * @param token tells which kind of action should be done at the moment
     * @param account the account of the currently logged in user
     * @param dataFields a list of all data fields
     * @return a list with all fields
     * @throws ServerDataException can throw an ServerDataException
     * @deprecated use {@link #getFormFields(ActionType, ContextType, UserAccount, UserAccount, List)}
     */
    @Deprecated
    public ArrayList<FormField> getFormFields( ActionType type, ContextType context, int token, UserAccount account, List<DataField> dataFields ) throws ServerDataException;

    /**
     * @param type tells which type should be done at the moment
     * @param context the context type used to get the fields. Different fields are displayed for tickets and users
     * @param anwender the user of the ticket
     * @param firstSupporter the supporter assigned to the ticket, must be equals to <code>anwender</code> if it is an user
     * @param dataFields a list of all data fields
     * @return a list with all fields
     * @throws ServerDataException
     */
    public ArrayList<FormField> getFormFields( ActionType type, ContextType context, UserAccount anwender, UserAccount firstSupporter, List<DataField> dataFields ) throws ServerDataException;

    /**
     * returns the data and names of a field.
     * 
     * @param context the context type of field, must be a valid {@link Field} type of {@link Entry#getFieldID()}
     * @param userName (optional) if the context type if for a field like AppContext.FIELD_SUPPORTERKATEGORIE or
     *            AppContext.FIELD_DF or AppContext.FIELD_BENACHRICHTIGUNG than the userName must not be
     *            null to load the correct values
     * @param token (Optional) please check getForefields to find out more about tokens
     * @param includeDeleted true if marked deleted entries should be returned
     * @return an ArrayList which consists of all data and names
     * @throws ServerDataException can throw an ServerDataException
     * @deprecated use
     *             {@link ServerValuesConnector#getData(ContextType, UserAccount, int, boolean)} instead;
     */
    @Deprecated
    public ArrayList<Entry> getData( ContextType context, String userName, int token, boolean includeDeleted ) throws ServerDataException;

    /**
     * returns the data and names of a field.
     * 
     * @param context the context type of field, must be a valid {@link Field} type of {@link Entry#getFieldID()}
     * @param account (optional) if the context type if for a field like AppContext.FIELD_SUPPORTERKATEGORIE or
     *            AppContext.FIELD_DF or AppContext.FIELD_BENACHRICHTIGUNG than the account must not be
     *            null to load the correct values
     * @param token (Optional) please check getForefields to find out more about tokens
     * @param includeDeleted true if marked deleted entries should be returned
     * @return an ArrayList which consists of all data and names
     * @throws ServerDataException can throw an ServerDataException
     */
    public ArrayList<Entry> getData( ContextType context, UserAccount account, int token, boolean includeDeleted ) throws ServerDataException;

    /**
     * returns the data and names of a field.
     * 
     * @param context the context type of field, must be a valid {@link Field} type of {@link Entry#getFieldID()}
     * @param token (Optional) please check getForefields to find out more about tokens
     * @param includeDeleted true if marked deleted entries should be returned
     * @return an ArrayList which consists of all data and names
     * @throws ServerDataException can throw an ServerDataException
     */
    public default ArrayList<Entry> getData( ContextType context, int token, boolean includeDeleted ) throws ServerDataException
    {
        // Delegates to the account overload with whichever account UserManager reports as current
        // at the moment of the call. The result therefore depends on the calling context: for
        // fields whose values depend on the user, such as AppContext.FIELD_SUPPORTERKATEGORIE,
        // AppContext.FIELD_DF or AppContext.FIELD_BENACHRICHTIGUNG, two callers can get different
        // lists for the same context, token and includeDeleted. Code that needs a particular
        // user's values, or that runs outside a user request, should call the account overload and
        // pass the account explicitly. Nothing is cached here, so each call asks for the current
        // account again.
        return getData( context, UserManager.getInstance().getCurrentUserAccount(), token, includeDeleted );
    }

    /**
     * @param allowDeleted true if marked deleted resources should be returned
     * @param resourcenType can be 0, 1 or 2. if 0 a string with all imported and servercreated resources is returned, 1 for
     *            imported resources only and 2 for server created resources only
     * @param dispatcherID user for showing resource for Dispatcher
     * @return a string with a list of resources
     * @throws ServerDataException can throw an ServerDataException
     */
    public Resource getResources( boolean allowDeleted, int resourcenType, int dispatcherID ) throws ServerDataException;

    /**
     * returns a list of resources from type dispatcher with the given id
     * 
     * @param id
     * @return a list with all resources for the dispatcher with the given id -> may be empty or null for group dispatchers
     * @throws ServerDataException can throw an ServerDataException
     */
    public Resource getDispatcherResources( int id ) throws ServerDataException;

    /**
     * returns the id to a field.
     * 
     * @param feldname the name of the field
     * @return the id of the field
     */
    public int getIDForField( String feldname );

    /**
     * Returns if a resource with the given id is writable by the user with the given id
     * 
     * @param resourcenID id of the resource
     * @param anwenderID id of the user
     * @return if the resource is writable by the user
     */
    public boolean isResourceWritable( int resourcenID, int anwenderID, int token );

    /**
     * Returns the picture of a resource
     * 
     * @param abstractData the resource object
     * @return the name of the picture. Please note, this value may be null
     */
    public String getNodeImageName( AbstractData abstractData );

    /**
     * Returns the default entry for the field with the given id. The creation of the entry depends on the current user
     * 
     * @param field the current field
     * @param fieldid the context type
     * @param user the current user
     * @param firstSupporter the supporter assigned to the ticket, must be equals to {@code user} if it is an user
     * @param context the current window token, must be one of {@link ActionType}
     * @param type the current context type, must be one of {@link ContextType}
     * @param fieldSettings the field settings to get or create a user specific dropdown id. If fieldSettings is null, no
     *            user specif dropdownid exists or will created
     * @return the entry or null if not exist
     * @throws ServerDataException for some error
     */
    public Entry getDefaultValue( Field field, int fieldid, UserAccount user, UserAccount firstSupporter, ContextType context, ActionType type, Map<Integer, FieldSetting> fieldSettings )
            throws ServerDataException;

    /**
     * Gets a list of AutoText(s) which are used for a specified all ticket fields in some context type
     * 
     * @param type the context type
     * @param actionType the top String of this ActionType
     * @param user the current user
     * @return a list of ALL AutoText(s) for this ContextType, ActionType and all other stuff
     * @throws ServerDataException if something goes wrong
     */
    public ArrayList<AutoText> getAutoTexts( ContextType type, ActionType actionType, UserAccount user ) throws ServerDataException;

    /**
     * Gets a list of AutoText(s) which are used for a specified all ticket fields in some context type
     * 
     * @param type the context type
     * @param actionType the top String of this ActionType
     * @param user the current user
     * @param ticket the current ticket. Use this if it is possible to load the value for adding to the list. not null
     * @return a list of ALL AutoText(s) for this ContextType, ActionType and all other stuff
     * @throws ServerDataException if something goes wrong
     */
    public ArrayList<AutoText> getAutoTexts( ContextType type, ActionType actionType, UserAccount user, Ticket ticket ) throws ServerDataException;

    /**
     * Add to thr given text all known placeholders, such as the Ticketnumber.
     * 
     * @param text the text
     * @param ticket the ticket
     * @param user the current user (is the supporter)
     * @param userLocale the locale of the current user, or null to use server default
     * @return the filled text
     */
    public String fillPlaceholders( String text, Ticket ticket, UserAccount user, Locale userLocale );

    /**
     * Returns the default {@link Font} and is executed additional to the requirement of the user agents
     * 
     * @return the default {@link Font}, used for PDF-Export
     * @throws ServerDataException if the default Font can not be identified until a state that is understandable for the
     *             client or the default Font is invalid
     */
    public Font getDefaultFont() throws ServerDataException;

    /**
     * Get all fields that are displable (so without Wiedervorlage and Resourcenname)
     * 
     * @param type the type of the field
     * @return all fields that are displable
     * @throws ServerDataException for an error
     */
    public Field[] getDisplayableTicketFields( ContextType type ) throws ServerDataException;

    /**
     * Checks if the supporter name is visible in given context
     * 
     * @param type the context type
     * @return true if the supporter is visible
     * @throws ServerDataException if supporter name can not be checked
     */
    public boolean isSupporterNameDisplayable( ContextType type ) throws ServerDataException;

    /**
     * Return the list of {@link Field} that can be used for sorting in this given context
     * 
     * @param type the client display type
     * @param fields the fields to sort, may be null for all
     * @return the list, may be empty
     */
    public List<Sorting.TranslatedSortField> getSortableFields( ContextType type, Field[] fields );

    /**
     * Checks if the descriptions of tickets may be displayed with stripped html formatting
     *
     * @return true if html may be displayed
     */
    public boolean isHtmlContent() throws ServerDataException;

    /**
     * Getting default deadline for deadline field in action entry field
     *
     * @return default deadline for deadline field in action entry field
     */
    public int getDefaultReaktZeit() throws ServerDataException;


}
