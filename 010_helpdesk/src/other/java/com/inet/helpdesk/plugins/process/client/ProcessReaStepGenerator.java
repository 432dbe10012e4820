package com.inet.helpdesk.plugins.process.client;

import com.inet.helpdesk.core.ReaStepGenerator;
import com.inet.helpdesk.core.provider.TicketViewModelProvider;
import com.inet.helpdesk.db.DataEditHandler;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.dialogs.subdlgs.MandatoryFieldPanel;
import com.inet.helpdesk.plugin.annotations.Inject;
import com.inet.helpdesk.plugin.process.model.ProcessDataVO;
import com.inet.helpdesk.plugins.ticketprocess.server.plugin.process.DBAccessor;
import com.inet.helpdesk.rpc.ServerMessageException;
import com.inet.helpdesk.shared.model.DataObjectDescription;
import com.inet.helpdesk.shared.model.ticket.ReaStepDefinition;
import com.inet.helpdesk.util.Logging;
import com.inet.id.GUID;

import java.awt.Component;
import java.awt.Frame;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Handles changes of the process field of a ticket and applies the selected process on the server.
 */
public class ProcessReaStepGenerator implements ReaStepGenerator
{
    /**
     * DB Accessor that communicates with the server for Database access
     */
    private DBAccessor dbAccessor;

    /**
     * provides access to the data for a ticket
     */
    private TicketViewModelProvider ticketProvider;

    /**
     * An interface which allows access to the server data
     */
    private DataEditHandler internDataHandler;

    /**
     * ProcessReaStepGenerator-Konstruktor
     * 
     * @param dataHandler
     */
    @Inject
    public ProcessReaStepGenerator( ProcessDataHandler dataHandler, TicketViewModelProvider ticketProvider,
                                    DataEditHandler internDataHandler )
    {
        dbAccessor = dataHandler;
        this.ticketProvider = ticketProvider;
        this.internDataHandler = internDataHandler;
    }

    /**
     * non-Javadoc:
     * 
     * @see com.inet.helpdesk.core.ReaStepGenerator#reaStepFor(Frame, Component, int, String,
     *      DataObjectDescription, DataObjectDescription)
     */
    @Override
    public ReaStepDefinition reaStepFor( Frame owner, Component parentDlg, int ticketID, String customId,
                                         DataObjectDescription oldValue, DataObjectDescription newValue )
    {
        // The static flag guards against re-entry. The commit below may lead back here, and this
        // check makes that nested call do nothing.
        if( MandatoryFieldPanel.savingMandatoryValues ) // Wir sind schon dabei die Felder zu speichern, weil wir durch ein Mandatoryfield direkt hierher geführt wurden, deshalb nichts tun!
            return null;

        // Only the process field is handled. Every other field returns null without side effects.
        if( customId.equalsIgnoreCase( "process.processfield" ) )
        {
            try
            {
                // A null newValue means removing the process. A null or blank GUID skips the
                // mandatory check and the commit and goes straight to updateProcessOfTicket.
                String processGUID = newValue == null ? null : newValue.getValueString();
                ///////////////////////////////////////////
                // Check for mandatory fields
                if( processGUID != null && !processGUID.trim().isEmpty() )
                {
                    // The server names the columns the process needs. Columns unknown to the local
                    // handler are dropped, and known fields whose value is null or empty count as
                    // missing.
                    List<String> fieldsToChange =
                        dbAccessor.getInfoAboutFieldsToChangeBeforeApplyingProcess( ticketID, processGUID );
                    ArrayList<DbFieldValues> problems =
                        fieldsToChange.stream().map( f -> {
                            DbFieldValues fieldByColumn = internDataHandler.getFieldByColumn( f );
                            return fieldByColumn;
                        } ).filter( Objects::nonNull ).
                        filter( f -> f.getValue() == null || f.getValue().toString().isEmpty() ).
                        collect( Collectors.toCollection( ArrayList::new ) );
                    if( problems.size() > 0 )
                    {
                        // If the user leaves any required value unset, the method returns before
                        // the ticket is committed or the process is changed.
                        MandatoryFieldPanel eingabeAuforderung = new MandatoryFieldPanel( owner, parentDlg, problems,
                                                                                          false /* Die Felder werden nicht gleichzeitig gespeichert, da Aktionen ja unabhängig von Status Aktualisierung sind. */ );
                        if( !eingabeAuforderung.allValuesSet() )
                        {
                            return null; //Save not possible when required fields are not set
                        }
                    }
                    // The flag is set only for the commit so nested calls return at once. The
                    // finally block clears it even if the commit throws.
                    MandatoryFieldPanel.savingMandatoryValues = true;
                    try
                    {
                        // The ticket is committed before the process change so the server sees the
                        // values just entered.
                        ticketProvider.commit( true );
                    }
                    finally
                    {
                        MandatoryFieldPanel.savingMandatoryValues = false;
                    }
                }
                ///////////////////////////////////////////
                // change the process
                dbAccessor.updateProcessOfTicket( ticketID, processGUID );
            }
            catch( ServerMessageException e )
            {
                // The server message is shown on the Swing event thread. The process stays
                // unchanged.
                SwingUtilities.invokeLater( new Runnable()
                {
                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public void run()
                    {
                        JOptionPane.showMessageDialog( null, e.getMessage() );
                    }
                } );
            }
            catch( IOException e )
            {
                Logging.getStatic().error( e, "Prozess" );
                SwingUtilities.invokeLater( () -> JOptionPane.showMessageDialog( null, e.toString() ) );
            }
            // No rea step is ever produced for the process field; the change is applied directly
            // on the server.
            return null;
        }
        else
        {
            // the process module is not responsible for the given field,
            // so do nothing
            return null;
        }
    }

    /**
     * Baue einen passenden Eintrag für die History-Anzeige
     * 
     * @param alt
     * @param neu
     * @return den String den man in der History anzeigen kann. Darf auch leer sein.
     */
    @SuppressWarnings( "unused" )
    private String generateChangesString( DataObjectDescription alt, DataObjectDescription neu )
    {
        // A null side becomes an empty string; for example, null to "A" gives " -> A".
        String displayStringOld = alt == null ? "" : alt.getDisplayString();
        String displayStringNew = neu == null ? "" : neu.getDisplayString();
        return displayStringOld + " -> " + displayStringNew;
    }

    /**
     * Baue einen passenden Eintrag für die History-Anzeige
     * 
     * @param alt
     * @param neu
     * @return den String den man in der History anzeigen kann. Darf auch leer sein.
     */
    @SuppressWarnings( "unused" )
    private String generateChangesStringForProcess( DataObjectDescription alt, DataObjectDescription neu )
    {
        return getStringFrom( alt ) + " -> " + getStringFrom( neu );
    }

    /**
     * Baue einen passenden Eintrag für die History-Anzeige
     * 
     * @param prozessDescription
     * @return den String der in der History kommen soll
     */
    private String getStringFrom( DataObjectDescription prozessDescription )
    {
        // Yields an empty string for a null description or value, and "Unknown" when the server
        // call fails.
        String result = "";
        if( prozessDescription != null && prozessDescription.getValueString() != null )
        {
            try
            {
                ProcessDataVO process = dbAccessor.findById( GUID.valueOf( prozessDescription.getValueString() ) );
                result = process.getName();
            }
            catch( IOException e )
            {
                result = "Unknown";
                Logging.getStatic().error( e, "Prozess" );
            }
        }
        return result;
    }
}
