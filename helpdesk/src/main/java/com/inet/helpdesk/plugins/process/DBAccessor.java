package com.inet.helpdesk.plugins.process;

import com.inet.helpdesk.plugins.process.model.ProcessDataVO;
import com.inet.helpdesk.plugins.process.model.TaskVO;
import com.inet.helpdesk.shared.model.DataObjectDescription;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nullable;

/**
 * interface fuer den zugriff auf den Helpdesk Client
 */
public interface DBAccessor
{
    /**
     * liefert alle prozess namen
     * @return die liste der namen
     * @throws IOException
     */
    List<String> getAllNames() throws IOException;
    
    /**
     * erstellt einen neuen prozess
     * @param name name des prozesses
     * @return ein prozess dessen initialer name auf dem name steht
     * @throws IOException
     */
    ProcessDataVO createByName(String name) throws IOException;

    /**
     * sucht nach prozessen mit einem speziellen namen
     * @param name name des prozesses
     * @return alle prozesse mit diesem namen
     * @throws IOException
     */
    ProcessDataVO findByName(String name) throws IOException;

    /**
     * sucht nach prozessen mit einer speziellen id
     * @param id id des prozesses
     * @return der node
     * @throws IOException
     */
    ProcessDataVO findById(int id) throws IOException;

    /**
     * speichert den processVO
     * @param processVO der prozess
     * @throws IOException
     */
    void save(ProcessDataVO processVO) throws IOException;

    /**
     * loescht den mitgelieferten prozess
     * @param processVO der prozess
     * @throws IOException 
     */
    void delete(ProcessDataVO processVO) throws IOException;

    /**
     * Holt alle daten zum eindeutigen identifizieren eines Nodes
     * @return die daten
     * @throws IOException
     */
    DataObjectDescription[] getIdNamePairs() throws IOException;
    
    /**
     * Holt alle ProzesseVOs
     * @return die daten
     * @throws IOException
     */
    ProcessDataVO[] getAllProcesses() throws IOException;
    
    /**
     * Erzeugt eine Warnmeldung um mit einem Prozess verbundene Tickets neu zu starten, falls dies Sinnvoll erscheint.
     * @param processVO der Prozess der neu gestartet werden soll
     * @return das ergebnis der Warnmeldung
     * @throws IOException
     */
    String getTicketResetWarningMessage (ProcessDataVO processVO) throws IOException; 
        
    /**
     * Falls neue Ressourcen im Prozess gesetzt wurden, werden Tickets in inkonsistenten Zustaenden neugestartet
     * @param processVO der Prozess der neu gestartet werden soll
     * @throws IOException
     */
    void resetTicketsInInvalidState (ProcessDataVO processVO) throws IOException;
    
    /**
     * liefert die aktuelle task eines tickets
     * @param ticketId
     * @return die task
     * @throws IOException
     */
    TaskVO getCurrentTaskForTicket(int ticketId) throws IOException;

    /**
     * setzt die aktuelle task eines tickets
     * @param ticketId
     * @param taskName der Name der task
     * @throws IOException
     */
    void setCurrentTaskForTicket(int ticketId, String taskName) throws IOException;
    
    /**
     * liefert den prozess der fuer das ticket gilt
     * @param ticketId
     * @return der prozess
     * @throws IOException
     */
    ProcessDataVO getCurrentProcessForTicket(int ticketId) throws IOException;
    
    /**
     * liefert nur die aktuelle version der prozesse auf dem server. Diese wird dazu genutzt um zu ermitteln
     * ob eine Synronisation benoetigt wird. Das ist immer dann noetig, wenn ein Prozess im Client geladen ist und
     * in dieser Zeit ein Prozess auf dem Server veraendert wird.
     * @return die versionsnummer
     * @throws IOException
     */
    long getServerDataVersion() throws IOException;
    
    /**
     * setzt das startddatum der ersten task des prozesses wenn das datum auf != null gesetzt wird.
     * @param ticketId
     * @param startDate
     * @throws IOException
     */
    void updateProcessStartDate(int ticketId, @Nullable Long startDate) throws IOException;
}
