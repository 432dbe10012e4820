package com.inet.helpdesk.core.data;

import com.inet.helpdesk.core.model.general.AbstractData;
import com.inet.helpdesk.shared.model.general.ContextType;

import java.awt.Font;
import com.inet.helpdesk.core.model.general.Entry;
import com.inet.usersandgroups.api.user.UserAccount;
import java.util.ArrayList;

/**
 * Dieses Interface definiert alle Methoden, welche die Abfrage von weiteren verwendeten Werten ermöglichen
 *
 */
public interface ServerValuesConnector
{

    /**
     * Diese Methode stellt fest, ob eine Ressource von einem Benutzer bearbeitet werden darf. Wenn die Berechtigung
     * der Ressource mit 0 bewertet wird, schränkt diese Methode diese Berechtigung ein, je nachdem ob die Ressource im
     * contextType einer Benutzergruppe gehört, die der Benutzer besitzt. Wenn also der Benutzer in benutzergruppe A und
     * B ist, und die Ressource nur für Benutzergruppe A erlaubt ist, wird diese Methode das Ressourcenschreibrecht auch
     * mit false bewerten. Falls die Ressourcenberechtigung aber sowieso mit false bewertet wird, führt diese Methode zu
     * keinemweiterem Ergebnis.
     *
     * @param contextType
     *            Kontexttyp, in welchem der Benutzer sich befindet.
     * @param resourceID
     *            ID der Ressource, für welche die Berechtigung geprüft werden soll.
     * @param userID
     *            ID des Benutzers, für welchen die Berechtigung geprüft werden soll.
     * @return true/false, wenn der Benutzer die Ressource bearbeiten darf/nicht darf.
     */
    boolean isResourceWritable( int contextType, int resourceID, int userID );

    /**
     * Prüft, ob in den Unterverzeichnissen der KB das gewünschte Dokument vorhanden ist und markiert # Wenn kein
     * entsprechendes Dokument gefunden wurde, wird ein Default-Wert zurückgegeben
     *
     * @param node
     *            Gesuchte Node.
     * @return Namen des Icons bzw. "" wenn keines gefunden wurde.
     */
    String getNodeImageName( AbstractData node );

    /**
     * Liefert den Standardfont zurück.
     *
     * @return Standardfont.
     * @throws ServerDataException
     *             On database error.
     */
    Font getDefaultFont()
        throws ServerDataException;

    /**
     * @param context Kontext, für welchen geprüft wird, ob der Supportername in der Modellansicht einsehbar sein soll.
     * @return true/false wenn der Supportername für den Benutzer einsehbar/nicht einsehbar ist.
     * @throws ServerDataException On Error if accesing the connection to retrieve the model config.
     */
    boolean isSupporterNameDisplayable( ContextType context )
        throws ServerDataException;

    /**
     * Defines if this ticket system consists of display-ready (html) content for easy use in customer portals, or
     * plaintext for use in fat or thin clients.
     *
     * @return true/false if the content is display-ready/plaintext
     */
    boolean isHtmlContent();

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
}
