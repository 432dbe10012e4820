package com.inet.helpdesk.core.data;

import com.inet.helpdesk.core.model.general.AbstractData;
import com.inet.helpdesk.shared.model.general.ContextType;

import java.awt.Font;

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
}
