package com.inet.helpdesk.dialogs;

import addons.WeitereFelder;
import com.inet.helpdesk.components.ContextToolbarPanel;
import com.inet.helpdesk.components.ControllerButtonPanel;
import com.inet.helpdesk.components.LinkedItemsPanel;
import com.inet.helpdesk.components.MenuButton;
import com.inet.helpdesk.components.MenuButtonPopup;
import com.inet.helpdesk.components.auftrag.Historie;
import com.inet.helpdesk.components.editor.SimpleEditor;
import com.inet.helpdesk.core.components.SizesAndPositionFunctions;
import com.inet.helpdesk.core.control.AdditionalComponentHandler;
import com.inet.helpdesk.core.control.DataChangeListenerContext;
import com.inet.helpdesk.core.control.DataPanelController;
import com.inet.helpdesk.core.control.PluginStepEditing;
import com.inet.helpdesk.core.model.TableColumnValueProvider;
import com.inet.helpdesk.core.provider.TicketProcessingDialog;
import com.inet.helpdesk.core.provider.TicketViewModelProvider;
import com.inet.helpdesk.db.CachedDataDisposer;
import com.inet.helpdesk.db.DataEditHandler;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.dialogs.orderdata.AbstractTicketController;
import com.inet.helpdesk.dialogs.orderdata.PluginDbFieldValueFactory;
import com.inet.helpdesk.dialogs.orderdata.TicketDialog;
import com.inet.helpdesk.dialogs.orderdata.TicketValues;
import com.inet.helpdesk.dialogs.orderdata.model.UserModel;
import com.inet.helpdesk.dialogs.orderdata.processing.ProcessingDataNotification;
import com.inet.helpdesk.dialogs.orderdata.processing.TicketProcessingAdapter;
import com.inet.helpdesk.dialogs.orderdata.processing.TicketProcessingController;
import com.inet.helpdesk.dialogs.orderdata.processing.Ticketloader;
import com.inet.helpdesk.dialogs.subdlgs.FieldContainer;
import com.inet.helpdesk.dialogs.subdlgs.NeueBearbeitungTab;
import com.inet.helpdesk.dialogs.subdlgs.TicketUserDataTab;
import com.inet.helpdesk.dialogs.subdlgs.UserDataTab;
import com.inet.helpdesk.plugin.ClientComponentFactory;
import com.inet.helpdesk.plugin.InjectableInstance;
import com.inet.helpdesk.plugin.extensionpoint.OrderDataTabExtension;
import com.inet.helpdesk.plugin.extensionpoint.ProcessingPanelExtension;
import com.inet.helpdesk.plugin.extensionpoint.ReaStepEditingExtension;
import com.inet.helpdesk.plugin.extensionpoint.TableColumnValueProviderExtension;
import com.inet.helpdesk.plugin.extensionpoint.TicketProcessingFieldExtension;
import com.inet.helpdesk.usersearch.DbFieldValuesUserSearchPanelController;
import com.inet.helpdesk.util.UserDataChangeListener;
import inet.HelpDeskClient;
import inet.MainToolbarListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.Format;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionListener;
import com.inet.gui.annotations.EdtRequired;
import com.inet.helpdesk.components.AuftragsToolbarBackground;
import com.inet.helpdesk.components.DropDownButton;
import com.inet.helpdesk.core.control.PluginDataChangeListener;
import com.inet.helpdesk.core.control.PluginDataChangeProvider;
import com.inet.helpdesk.core.model.TicketViewModel;
import com.inet.helpdesk.dialogs.orderdata.processing.RegisterKeyActions;
import com.inet.helpdesk.loader.MajorTabPanelConstructor;
import com.inet.helpdesk.plugin.extensionpoint.TicketProcessingGUIDataUpdateExtension;
import com.inet.helpdesk.plugin.extensionpoint.TicketProcessingToolbarExtension;
import com.inet.helpdesk.util.I18N;
import com.inet.helpdesk.util.UserUpdateHandler;
import com.inet.helpdesk.util.UtilFunctions;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.border.LineBorder;
import com.inet.helpdesk.components.LayoutComponent;
import com.inet.helpdesk.components.TicketIdFormatter;
import com.inet.helpdesk.components.editor.EditorSearchAction;
import com.inet.helpdesk.core.DataChangeListener;
import com.inet.helpdesk.core.provider.ResourceCache;
import com.inet.helpdesk.db.Changeable;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.db.DbFieldPanelAdapter;
import com.inet.helpdesk.db.FieldUtilFunctions;
import com.inet.helpdesk.dialogs.orderdata.processing.TicketDialogFields;
import com.inet.helpdesk.dialogs.subdlgs.MandatoryFieldPanel;
import com.inet.helpdesk.dialogs.subdlgs.ResMsgInputBox;
import com.inet.helpdesk.shared.util.UtilityFunctions;
import com.inet.helpdesk.util.UtilSpellAndEditor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import com.inet.guilib.AsyncWorker;
import com.inet.guilib.LockPane;
import com.inet.helpdesk.components.auftrag.ReaStep;
import com.inet.helpdesk.components.popup.ManualEscalationPanel;
import com.inet.helpdesk.core.TicketVetoException;
import com.inet.helpdesk.core.VetoableTicketActionEvent;
import com.inet.helpdesk.db.DbFieldDropDownBox;
import com.inet.helpdesk.dialogs.orderdata.model.ItilModel;
import com.inet.helpdesk.loader.TicketReferences;
import java.sql.Timestamp;
import java.util.Date;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import com.inet.helpdesk.components.BasicValueDialog;
import com.inet.helpdesk.components.SelectionPanel;
import com.inet.helpdesk.core.components.DisplayableItem;
import com.inet.helpdesk.dialogs.orderdata.TicketStateData;
import com.inet.helpdesk.dialogs.orderdata.model.ResourceModel;
import com.inet.helpdesk.dialogs.workflow.Anwenden;
import com.inet.helpdesk.rpc.JsonRpcClient;
import com.inet.helpdesk.shared.communication.Processing;
import com.inet.helpdesk.shared.model.ticket.ReaStepData;
import com.inet.helpdesk.shared.model.ticket.ReaStepDefinition;
import com.inet.helpdesk.util.CommandHandler;
import com.inet.helpdesk.util.DefaultAsyncWorker;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.sql.SQLException;
import javax.swing.event.ChangeEvent;
import com.inet.helpdesk.components.ItilLinkIncidentToProblem;
import com.inet.helpdesk.components.auftrag.HistorieEditor;
import com.inet.helpdesk.components.editor.BaseEditor;
import com.inet.helpdesk.core.components.FinalOperation;
import com.inet.helpdesk.dialogs.orderdata.processing.HistoryDataFetcher;
import com.inet.helpdesk.dialogs.orderdata.processing.SendAction;
import com.inet.helpdesk.dialogs.orderdata.processing.StepWrapper;
import com.inet.html.InetHtmlDocument;
import com.inet.html.InetHtmlWriter;
import inet.ClosingMsgObserver;
import java.io.StringWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import javax.swing.JToggleButton;
import javax.swing.text.Document;
import com.inet.helpdesk.components.SubWindow;
import com.inet.helpdesk.core.OpenEmailDialogListener;
import com.inet.helpdesk.core.components.DialogBase;
import com.inet.helpdesk.core.model.ActionModel;
import com.inet.helpdesk.dialogs.orderdata.model.TicketDataModel;
import com.inet.helpdesk.dialogs.orderdata.model.TicketProcessingModelImpl;
import com.inet.helpdesk.dialogs.orderdata.processing.TicketAccessInfo;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.TicketBuilder;
import com.inet.helpdesk.plugin.TicketDialogHandler;
import com.inet.helpdesk.plugin.extensionpoint.OpenEmailDialogListenerExtension;
import com.inet.helpdesk.util.EmailAddressHandler;
import java.util.HashSet;
import java.util.Vector;
import java.util.logging.Level;
import com.inet.helpdesk.components.ComponentFocusator;
import com.inet.helpdesk.core.HelpFileSupplier;
import com.inet.helpdesk.dialogs.reports.ReportWindow;
import com.inet.helpdesk.dialogs.subdlgs.FinishOrders;
import java.awt.Cursor;
import java.awt.EventQueue;
import com.inet.helpdesk.components.table.ExtendedTableColumn;
import com.inet.helpdesk.components.table.FormatTableCellRenderer;
import com.inet.helpdesk.components.table.TableColumnDefinitionData;
import com.inet.helpdesk.dialogs.orderdata.model.UserModelWithPermission;
import com.inet.helpdesk.dialogs.orderdata.processing.CopyAction;
import com.inet.helpdesk.dialogs.orderdata.processing.EditStepAction;
import com.inet.helpdesk.dialogs.orderdata.processing.LoadLinkedTickets;
import com.inet.helpdesk.dialogs.orderdata.processing.LoadSlaveTickets;
import com.inet.helpdesk.dialogs.orderdata.processing.PrintStepAction;
import java.awt.event.MouseEvent;
import java.util.Map;
import java.util.Set;
import javax.swing.JPopupMenu;
import javax.swing.ListSelectionModel;
import javax.swing.event.PopupMenuEvent;
import javax.swing.table.DefaultTableColumnModel;
import com.inet.helpdesk.components.table.TableSortModel;
import com.inet.helpdesk.core.components.ConvertablePanel;
import com.inet.helpdesk.core.model.TicketAccessState;
import com.inet.helpdesk.shared.search.rpc.UserListEntry2;
import com.inet.helpdesk.util.UserDataUtilities;
import java.awt.FontMetrics;
import java.awt.event.MouseMotionAdapter;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;

/**
 * Ticket processing dialog. It registers itself as change, list selection and user data listener,
 * and also acts as the ticket view model provider and the new user creator for the user search
 * panel.
 *
 * Die Klasse welche die eigentliche Bearbeitungsmaske darstellt
 * Dialog for processing one ticket. It holds a tab for the ticket data, history and preview, an
 * editing tab, a user data tab, any plugin tabs and, when opened from a parent, a disabled label
 * tab. It also serves ticket field values to view models and plugins.
 * Ticket editing dialog: shows the history with a preview editor and saves ticket changes as
 * history steps. It also forwards new steps of a slave ticket to its master ticket.
 * Dialog for processing one ticket: its data, step history, ITIL links, e-mail and saving.
 * Dialog zur Bearbeitung eines Auftrages.
 */
public class Auftragsbearbeitung extends HelpDeskDialog
        implements
            ChangeListener,
            ListSelectionListener,
            TicketDialog,
            TicketViewModelProvider,
            TicketProcessingDialog,
            UserDataChangeListener,
            DbFieldValuesUserSearchPanelController.NewUserCreator
{

    private static final long serialVersionUID = 1L;

    /**
     * Determines if a Masterprozess allows data editing
     */
    public final static int BIT_SLAVE_STEP = 0x01;

    /**
     * used to mark a working step
     */
    public final static int BIT_WORKING_STEP = 0x02;

    /**
     * Constant to set when some data is changing.
     */
    public static final int DATA_CHANGING = -2;

    /**
     * String which is used to determine, if a popup item was marked
     */
    final static String TRUE = "true";

    /**
     * The Eventmessage to receive update of the text of a ticketSubject
     */
    static final String TICKET_TEXT_UPDATE_COMMAND = "Change_AufText";

    /**
     * The logger for this class!
     */
    private static Logger logger = Logger.getLogger(Auftragsbearbeitung.class.getName());

    /**
     * An Array of all TicketViewModel-Values for which editing is prohibited
     * Aktionen, die nicht editierbar sind
     */
    private final static int[] NON_EDITABLE = new int[]{ -10, 5, -6, -2, 7, -20 };

    /**
     * An Array of all TicketViewModel-Values which cannot be expanded
     */
    public final static int[] NON_EXPANDABLES = new int[]{ -11, -6, -16, -14, -13, -10, -2, -1, 5, -20 };

    /**
     * An Array of all TicketViewModel-Values that do not have fulltext
     */
    public final static int[] KEIN_TEXT = new int[]{ -16, -15, -14, -13, -10, -5, -1, -17, 3, 5, 6 };

    /**
     * Testet, ob die ReaStep-ID einen Aktionstext symbolisiert.
     */
    public static boolean isTextStep( int id, String str )
    {
        // A step counts as a text step only when its text has at least five characters and its
        // action id is not listed in KEIN_TEXT. For example, id 4 with the text "Done, see log"
        // gives true, while id 3 with the same text gives false because 3 is in KEIN_TEXT, and any
        // id with null or "abc" gives false.
        if ( str == null || str.length() < 5 )
        {
            return false;
        }
        else
        {
            // isOnPosition returning -1 is treated throughout this class as "id not found in the
            // array", the same test aktionIsExpandable and aktionIsEditable use against their own
            // lists.
            return UtilFunctions.isOnPosition( id, KEIN_TEXT ) == -1;
        }
    }

    /**
     * Calls super first so the window reference is stored before the key bindings are attached.
     * The bindings go into the root pane's WHEN_IN_FOCUSED_WINDOW input map, so they fire wherever
     * the focus is inside that window. A null subw fails at getRootPane.
     */
    @Override
    public void setWindowReferenz( SubWindow subw )
    {
        super.setWindowReferenz( subw );
        // register the ticket key actions on the frame of this window
        RegisterKeyActions.registerFrameActions( 
                subw.getRootPane().getActionMap(), 
                subw.getRootPane().getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW ),
                this );
    }
    
    @Override
    public void dialogActionImpl( int typ )
    {
        // For typ 0, restores the preview split from the BeSplitVis user option, shows any pending
        // ticket message and pushes this dialog's possible-action flags to the main tab panel
        // buttons. Any other typ only hides the editor search dialog.
        if ( typ == 0 )
        {
            configPreviewPanel( "true".equals( getStartClass().getUserOption( "BeSplitVis" ) ) );
            checkMessages();
            getStartClass().getMainTabPanel().setButtonState( getPossibleActions() );
        }
        else
        {
            EditorSearchAction.ACTION.hideSearchDialog();
        }
    }

    /**
     * Keeps a comma separated id list under the key DIALOG101, adding keyvalue only if it is not
     * already an entry. This is the list that timeProcessPut fills with the ids of open master
     * tickets.
     */
    protected static void addToKey( Properties list, String keyvalue )
    {
        String valueString = list.getProperty( "DIALOG101" );
        // A missing or empty value starts the list with this single key.
        if(valueString == null || valueString.length() == 0)
        {
            list.put( "DIALOG101", keyvalue);
        }
        else
        {
            // The four checks cover a value that is exactly the key, starts with it, ends with it,
            // or holds it between commas, so partial number matches do not count. For example, the
            // value "5,12" with key "1" matches none of them and becomes "5,12,1", while key "12"
            // is skipped.
            if(!(valueString.equals( keyvalue )
                || valueString.startsWith( keyvalue + ',' ) || valueString.endsWith( ',' + keyvalue )
                            || valueString.indexOf( ',' + keyvalue + ',' ) > -1))
            {
                list.put( "DIALOG101" , valueString + ',' + keyvalue );
            }

        }

    }

    protected int getVersion()
    {
        // Returns -1 while no usable ticket is loaded, otherwise the server update version last
        // stored in activeData.
        return activeData != null && activeData.isUseable() ? activeData.getServerUpdateVersion() : -1;
    }

    public void getLabelOwnership()
    {
        // Makes this dialog the owner of the shared info label in the button panel; timeProcessGet
        // calls it before clearing the label text.
        navigationAndMainButtonPanel.setCurrentLabelOwner( this );
    }
    
    @Override
    public void timeProcessPut( Properties list )
    {
        // Only master tickets are announced, so slave tickets never receive an answer entry in
        // timeProcessGet.
        if( activeData != null && activeData.isUseable() && activeData.getTicketStateData().isMasterTicket() )
        {
            addToKey( list, activeData.getTicketId().toString() );
        }
    }

    @Override
    public void timeProcessGet( Properties answers )
    {
        // Reads the server's answer for this ticket, which TicketAccessInfo parses into occupant
        // count, display strings, write access and the server's ticket version. It updates the
        // info label, then decides whether the ticket must be reloaded or ownership taken over,
        // and finally stores the server version locally.
        if( activeData != null && activeData.isUseable() )
        {
            if ( activeData.getTicketStateData().isMasterTicket() )
            {
                String information = answers.getProperty( activeData.getTicketId().toString() );
                // No answer for a master ticket id only produces debug output; the version and
                // position are left unchanged.
                if ( information == null )
                {
                    HelpDeskClient.debugOut(this, "ERROR no Server-Information: "+activeData.getTicketId(), true );
                    SwingUtilities.invokeLater( new Runnable(){
                         @Override
                         public void run()
                         {
                         }
                     });

                }
                else
                {
                    TicketAccessInfo tai = new TicketAccessInfo( information );
                    String labText = navigationAndMainButtonPanel.getInfoLabel().getText();
                    // With more than one occupant and a status below 300 the label names the
                    // occupants, and it is rewritten only when the text differs. Otherwise a
                    // non-empty label is cleared after this dialog takes ownership of it.
                    if ( tai.getOccupantCount() > 1 && activeData.getCurrentStatus() < 300 )
                    {
                        String str = HelpDeskClient.getCombinedTranslation( "TicketOpenLab", tai.getDisplayString() );
                        if ( !str.equals( labText ) )
                        {
                            navigationAndMainButtonPanel.setInfoText( str, this );
                        }
                    }
                    else if ( labText.length() > 0 )
                    {
                        getLabelOwnership();
                        navigationAndMainButtonPanel.setInfoText( "" );
                    }

                    // Returns early when the versions agree and the write access reported by the
                    // server matches local ownership. Versions agree when they are equal, when the
                    // local version is -2 (the value of DATA_CHANGING), or when the server reports
                    // 0 while the local version is higher and the ticket is owned. The return also
                    // skips the version update and validatePosition below.
                    if ( ( activeData.getServerUpdateVersion() == tai.getTicketVersion()
                            || ( activeData.getServerUpdateVersion() == -2 )
                            || ( activeData.getServerUpdateVersion() > tai.getTicketVersion() && tai.getTicketVersion() == 0
                            && activeData.getTicketStateData().isTicketOwned() ) )
                        && ( tai.gotWriteAccess() == activeData.getTicketStateData().isTicketOwned() ) )
                    {
                        return;
                    }
                    else if ( !tai.gotWriteAccess()
                            && activeData.getServerUpdateVersion() == -1
                            && activeData.getTicketStateData().isEditableStatus() )
                    {
                        activeData.getTicketStateData().setMessage( HelpDeskClient.getCombinedTranslation( "TicketOpen",
                            tai.getOtherOccupants() ), "Information" );

                    }
                    else if ( tai.gotWriteAccess() && !activeData.getTicketStateData().isTicketOwned() )
                    {
                        activeData.getTicketStateData().setTicketOwned( true );
                        if ( activeData.allDataAvailable() )
                        {
                            if ( !activeData.getTicketStateData().isTextChangeable() )
                            {
                                activeData.getTicketStateData().setTextChangeable( getStartClass().isTextEditable(
                                    activeData.getCurrentStatus(), activeData.getCurrentResourceId() ) );
                            }
                            resetState();
                            navigationAndMainButtonPanel.showDefaultInfo();
                        }
                    }
                    if ( activeData.allDataAvailable() )
                    {
                        // mark the version change as ignorable if the server reports it for this ticket and version
                        String internal = answers.getProperty( "IGNOREABLE_VERSION_CHANGE");
                        // The server may mark one version step as ignorable with the three ids
                        // "ticket,localVersion,serverVersion". For example, "17,4,5" matches
                        // ticket 17 when the local version is 4 and the server reports 5, and
                        // updateDone then clears the flag again.
                        if ( internal != null )
                        {
                            int[] identifiers = UtilFunctions.konvertKommaSeperatedStringToIntArray( internal );
                            if( identifiers.length == 3 &&
                                    identifiers[0] == activeData.getTicketId().intValue() &&
                                    identifiers[1] == activeData.getServerUpdateVersion() &&
                                    identifiers[2] == tai.getTicketVersion() )
                            {
                                activeData.getTicketStateData().setIgnorableChange( true );
                            }
                        }
                        
                        // Reloads only when the local version is known and the server's is newer.
                        // For example, local 4 and server 5 trigger an update, while local -1
                        // never does.
                        if ( activeData.getServerUpdateVersion() > -1 && tai.getTicketVersion() > activeData.getServerUpdateVersion() )
                        {
                            triggerUpdate();
                        }
                    }
                    // The server version is stored on every path that reaches here, so the next
                    // answer is compared against the newest known value.
                    activeData.setServerUpdateVersion( tai.getTicketVersion() );
                }
                // Only a dialog embedded in a parent navigates a list, so only then are the move
                // buttons recalculated.
                if ( parent != null )
                {
                    validatePosition();
                }
            }
        }
    }

    private void triggerUpdate()
    {
        // The loader is asked for a new load only while the ticket data is still usable, for
        // example not after close.
        if ( activeData.isUseable() )
        {
            loader.updateTicket( activeData );
        }
    }

    /**
     * Setzt nach einem Update die Daten in die Panels und meldet, was sich geaendert hat.
     */
    public void updateDone()
    {
        // Applies a finished reload: new history steps are added, open e-mail dialogs for this
        // ticket get the new steps, the field handlers are reloaded through configurationLoaded,
        // and one message tells which kind of data changed.
        updateTicketHistory();
        
        // inform ticket reference, in case an email dialog is open:
        TicketDialogHandler tdh = getStartClass().getMainTabPanel().getTicketReferenceHandler();
        // getEmailDialog may return null when no e-mail dialog is open for the ticket, which the
        // null check below covers.
        ArrayList<DialogBase> mailDlgs = tdh.getEmailDialog( activeData.getTicketId() );
        
        if ( mailDlgs != null )
        {
            for ( int i = 0; i < mailDlgs.size(); i++ )
            {
                if ( mailDlgs.get( i ) instanceof Email )
                {
                    ( (Email)mailDlgs.get( i ) ).updateReaSteps( activeData );
                }
            }
        }

        configurationLoaded( activeData );

        String title = HelpDeskClient.getTranslation( "msgNotAktTit" ) + activeData.getTicketId();

        // The update flags are tested in the order bit 1, bit 2, bit 4, so only the first set bit
        // produces a message. For example, flags 6 (bits 2 and 4) reload the user data and report
        // the user change only.
        int changes = activeData.flushUpdateFlags();
        if ( ( changes & 1 ) != 0 )
        {
            // New steps are inserted at index 0 by initStepForHistory, so step 0 is the most
            // recent one and names the action shown in the message.
            final StepWrapper lastStep = activeData.getStepAt( 0 );
            final ActionModel act = lastStep.getStep().getAktion();
            activeData.getTicketStateData().setMessage( HelpDeskClient.getCombinedTranslation( "msgNotAkt",
                HelpDeskClient.getTranslation( "msgNotAktAktion" ) + act.getName() ), title );
        }
        else if ( ( changes & 2 ) != 0 )
        {
            try
            {
                userData.postChange( userData.getSuccess() );
            }
            catch (Exception ex)
            {
                HelpDeskClient.stacktraceOut( ex, "Auftragsbearbeitung", getStartClass() );
            }
            activeData.getTicketStateData().setMessage( HelpDeskClient.getCombinedTranslation( "msgNotAkt",
                HelpDeskClient.getTranslation( "msgNotAktBenutzer" ) ), title );
        }
        else if ( ( changes & 4 ) != 0 )
        {
            try
            {
                getInternDataHandler().postChange( getInternDataHandler().getSuccess() );
            }
            catch (Exception ex)
            {
                HelpDeskClient.stacktraceOut( ex, "Auftragsbearbeitung", getStartClass() );
            }
            activeData.getTicketStateData().setMessage( HelpDeskClient.getCombinedTranslation( "msgNotAkt",
                HelpDeskClient.getTranslation( "msgNotAktAuftrag" ) ), title );
        }
        else
        {
            // No flag set means nothing visible changed, which is only logged.
            logger.log( Level.INFO, "unnecessary  reload "+ activeData.getTicketId() );
        }
        checkMessages();
        // Clearing the ignorable flag after the message makes the next server-side change count
        // normally again.
        activeData.getTicketStateData().setIgnorableChange( false );
    }

    /**
     * setzt die Bearbeitungsdaten.
     */
    public void configurationLoaded( TicketValues loaded )
    {
        // Acts only on the TicketValues object currently shown; a load that finishes for a ticket
        // the dialog has already left is ignored.
        if ( loaded.isUseable() && activeData == loaded )
        {
            try
            {
                getInternDataHandler().postChange( getInternDataHandler().getSuccess() );
                userData.postChange( userData.getSuccess() );
                resetUserInfos();

                // The ticket selection event lets the controller and its listeners refresh their
                // state from the reloaded data.
                controller.fireTicketSelectionChangedEvent( activeData );
            }
            catch (Exception ex)
            {
                HelpDeskClient.stacktraceOut( ex, "Auftragsbearbeitung", getStartClass() );
            }
            // textBsteinBtn exists only when initDialog found text blocks for this dialog; it is
            // enabled only while the editing tab is selected.
            if(textBsteinBtn != null)
            {
                textBsteinBtn.setEnabled( bearbeitenTab == tab.getSelectedComponent() );
            }

        }
    }

    public void setChangeVersion( int newVersion )
    {
        // Stores a version that came from a server call, so the next timeProcessGet does not treat
        // this dialog's own change as foreign.
        activeData.setServerUpdateVersion( newVersion );
    }

    // model columns of the history table for which a tooltip may be shown
    /**
     * An Array of all TicketViewModel-Values for which tooltips will be displayed
     */
    private final static int[] DISPLAYABLES_TOOLTIPS = new int[]{ 3, 4, 5, 12, 13, 14, 15, 8, 11 };

    /**
     * These command strings match the literals compared in actionPerformed, so changing one
     * requires changing the other.
     */
    protected final static String EMAIL_AN_USER = "EmailUser";

    protected final static String EMAIL_AN_ALLE = "EmailSendAll";

    protected final static String SHOW_ORDERLIST = "Auftragsliste";

    protected final static String COMMAND_AUFTRAG_TEILEN = "SplitAuf";

    public final static String COMMAND_ZOOM = "Zoom";

    public final static String COMMAND_AKTIONS_FILTER = "AktFilter";

    /** muss Parent bei elternlosem Konstruktor auf null abgefragt werden! */
    private Bearbeitung parent;

    /**
     * Created in initDialog only when the dialog has no parent; setSaveButtonConfig reaches it
     * only in that case.
     */
    private MainToolbarListener mtl;
    /** Auftragsliste, in der navigiert wird */
    private AuftragsListe listDlg;

    /* Kontrollleiste */
    /** Ein Panel auf welchem die IcontToolbar und die Navigationsleiste liegert */
    /**
     * used to navigate between tickets (next and back button) in this dialog
     */
    private ControllerButtonPanel navigationAndMainButtonPanel;

    // Klasse zur Bearbeitung der Kundendaten
	
	/** Handllungsmethoden für die Benutzer */
    private DataEditHandler userData;

	/*
	 * Verschiedene Buttons mit PopUp Menüs
	 */
    private MenuButtonPopup textbPopup; // Textbaustein Popup

    /**
     * The ITIL buttons and menu items exist only when the session holds privilege 16384;
     * popupMenuWillBecomeVisible and resetState set their enabled state.
     */
    private MenuButtonPopup itilPopup; // ITIL Popup
    private AbstractButton itilShowBtn; // ITIL Button
    private MenuButton itilMain;
    private AbstractButton workflowExecute;

    /**
     * Stays null unless text blocks are available, so every use checks it for null.
     */
    private MenuButton textBsteinBtn;

    /**
     * Taken from the internal data handler in finishDialogCreation; itilShowBtn is the button of
     * its left component.
     */
    private DbFieldValues itilField;

    private JMenu itilMasterItems;
    private JMenuItem itilAdd;
    private JMenuItem itilRemove; // Menupunkt um verknuepfte Items loszuloesen
    private JMenuItem itilClear; // Entfernt ein verknuepfte Oberprozess
    private JMenuItem itilShowRelated; // dieser Punkt ermoeglicht eine Anzeige
    private JMenuItem itilShowMaster; // eines verknuepften Eintrags
    private JMenuItem itilPublish; // publishes this ticket to master
    private JMenuItem itilRemovePublish;

    /**
     * Created the first time configToolPopup runs and then reused; its icon shows the filterAktiv
     * state.
     */
    private JMenuItem aktionsFilter;

	
	/** Alle Datenfelder des Auftrages */
    private FieldContainer auftragsDaten;

    /**
     * linkedTickets lists linked tickets; bundleSlaves lists the slave tickets and stays hidden
     * unless the ticket is a master with sub-tickets.
     */
    private LinkedItemsPanel linkedTickets;

    private LinkedItemsPanel bundleSlaves;

    /**
     * Holds the history on top and the preview editor below; a divider size of 0 hides the preview
     * area.
     */
    private JSplitPane verticalSplit;

	
	/** Die Aktionstabelle */
    private Historie historie;

	
	/** Vorschau des Auftragstextes, welcher in der Aktionstabelle ausgewählt ist*/
    private SimpleEditor previewEditor; // Vorschau

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean handleDialogChange( boolean closeAction )
  {
    // Returns false when the caller must stop, for example after Cancel or a failed save. YES
    // saves, and when the dialog is not closing and the save returned 1 (the ticket went to a
    // resource the user is not a member of) the dialog closes anyway. NO resets the fields to the
    // stored settings.
    if( System.currentTimeMillis() - ticketIn > 500 && isChanged() ) // only ask if there are changes and more than 500 ms passed since ticketIn
    {
      int result = JOptionPane.showConfirmDialog( this, HelpDeskClient.getTranslation( "msgSave" ),
                                                  HelpDeskClient.getTranslation( "Speichern" ),
                                                  closeAction ? JOptionPane.YES_NO_CANCEL_OPTION : JOptionPane.YES_NO_OPTION );// close dialog YES_NO_CANCEL, other YES_NO
      ClosingMsgObserver.getInstance().noticeMsgBoxShown();
      if( result == JOptionPane.YES_OPTION )
      {
        // showChanges is true only when the dialog stays open, so steps are added to the visible
        // history only in that case.
        int savedFlag = saveIntern( !closeAction, false, true );
        if( savedFlag < 0 )
          return false; // cancel
        if( !closeAction && savedFlag == 1 )
        {
          handleDialogClose( true, true );
        }
      }
      else if( result == JOptionPane.NO_OPTION )
      {
        resetToSaved();
      }
      else if( result == JOptionPane.CANCEL_OPTION || result == JOptionPane.CLOSED_OPTION )
      {
        return false;
      }
    }
    return true;
  }

  @Override
  public boolean isUserChangeable()
  {
    // Always false for this dialog.
    return false;
  }

	/** Die Grafik für ausgewählte Menüeinträge. Ein Häkchen. */
    private ImageIcon checked;

	
	/** Das Panel, in welchem alle dauerhaft angezeigten Eingabefelder angezeigt werden, also auch die Aktionstabelle */
    private JPanel auftragsPanel;

	
	/** Der Reiter, welche die verschiedenen Bearbeitungsoptionen Enthällt. E-Mail Antwort, neue Aktion, ... */
    private JTabbedPane tab;

    /**
     * userTab holds the user data fields; ticketUserDataTab wraps it as the tab shown in the
     * tabbed pane.
     */
    private UserDataTab userTab;
    private TicketUserDataTab ticketUserDataTab;
	
	/** Das eigentliche Panel mit den Eingabefeldern für Aktionen */
    private NeueBearbeitungTab bearbeitenTab;

    /**
     * Set in initDialog; getString uses it to format deadlines in change steps.
     */
    private Format dateFormatter;

    /**
     * Set in finishDialogCreation and used to format the ticket number in the title or label tab.
     */
    private Format numberFormatter;

    private AbstractButton zoomBtn;

    private AbstractButton textSuchenBtn;

    private AbstractButton convertToArticle;

    /**
     * -1 before creation, the index of the disabled label tab when a parent exists, and -2
     * otherwise. resetUserInfos writes the tab title when the value is above -1 and the window
     * title otherwise.
     */
    private int labelTabIndex = -1;

    /**
     * The current Label Text.
     */
    private String currentLabelText;

    /**
     * Set through configWeitereFelderAddonn. When present, finishDialogCreation moves the four
     * custom bundle fields into it.
     */
    private WeitereFelder additionalFields;

    /**
     * True for user type 8 or with action access 5; controls the split and workflow buttons.
     */
    private boolean newTicketsForOthers = false;

    /** für Kontrollzwecke */
    private long ticketIn;

    /**
     * Tooltip texts of the ITIL show button for non-master and master tickets, built in
     * initDialog.
     */
    private String itilProb;

    private String itilRelation;

    private AbstractButton splitTicketBtn;

    private AbstractButton emailBtn;
    private AbstractButton emailAlleBtn;
    private AbstractButton reactivationBtn;

    /**
     * Both history buttons are disabled by resetState when the ticket has no owner.
     */
    private AbstractButton historyUserButton;
    private AbstractButton historyKennungButton;

    private String lastDialogName;

  // how the steps of the history are expanded
    private int historieExpandState;

    /**
     * Whether textBsteinBtn may be enabled while the main tab is selected; START_EDITING and
     * STOP_EDITING in actionPerformed change it.
     */
    private boolean auftragsTabTextbausteinEnabled = false;

    /**
     * With filterAktiv only steps whose filter flag has bit 2 are shown; with subOrdersFilter
     * steps with bit 1 are hidden (see canShow).
     */
    private boolean filterAktiv = false;

    private boolean subOrdersFilter = false;

    /**
     * Set by setPropertiesForRestore and used once by finishSteps for a full-editable ticket, then
     * cleared.
     */
    private Properties restoreProperties;

    /** cached data to reduce duplicated calls */
    private CachedDataDisposer cache;

    /**
     * Created in the constructor and left null if creation throws; initDialog and
     * preLoadingOperations build plugin items from it.
     */
    private ClientComponentFactory factory;

    private Ticketloader loader;

    /**
     * The shared ticket state; loadTicket replaces it, and handleDialogClose and finishMove close
     * it.
     */
    private TicketValues activeData;

    private AbstractTicketController controller;

    private void restoreSettings( java.util.Properties p )
    {
        // doClick runs the Zoom action, so the field panel is hidden as well as the button
        // selected.
        if ( "true".equals( p.getProperty( "Zoom" ) ) )
        {
            zoomBtn.doClick();
        }
        // TAB_INDEX must be present, since Integer.parseInt(null) throws; getCurrentSettings
        // always writes it. Index 0 is left as it is.
        int idx = Integer.parseInt( p.getProperty( "TAB_INDEX" ) );
        if( idx > 0 )

        {
            tab.setSelectedIndex( idx );
        }
        bearbeitenTab.restoreSettings( p );
        // Zustand der Historie wiederherstellen
        int count = 0;
        // Steps are matched by their step id as property key; the table is revalidated only if at
        // least one step was expanded.
        for ( int n = 0; n < historie.getReaStepCount(); n++ )
        {
            ReaStep rstep = historie.getReaStep( n );
            if ( "true".equals( p.getProperty( String.valueOf( rstep.getReaId() ) ) ) )
            {
                rstep.setExpand( true );
                count++;
            }
        }
        if ( count > 0 )
        {
            historie.getTable().revalidate();
        }
    }

    protected ReaStep getTextStep()
    {
        String txt;
        ReaStep rstep;
        // Returns the first expandable step with non-empty text in table order, else the step at
        // row 0, which requires a non-empty history.
        for ( int n = 0; n < historie.getReaStepCount(); n++ )
        {
            rstep = historie.getReaStep( n );
            txt = rstep.getWas();
            if ( rstep.isExpandable() && txt != null && txt.length() > 0 )
            {
                return rstep;
            }
        }
        return historie.getReaStep( 0 );
    }

    private void neuerAuftragUser()
    {
        ReaStep auftragStep;
        // 0 equals JOptionPane.YES_OPTION. The new ticket copies owner, resource, subject, step
        // text, special field, category, priority and two result-set ids from this ticket.
        if ( 0 == JOptionPane.showConfirmDialog( this, HelpDeskClient.getCombinedTranslation( "msgAufTeilen", activeData.getTicketId() + "" ),
            HelpDeskClient.getTranslation( "AuftragSplit" ), JOptionPane.YES_NO_OPTION ) )
        {
            auftragStep = getTextStep();

            TicketProcessingModelImpl ticket = TicketBuilder.getTicketFromData(
                    getStartClass(), activeData.getOwnerID(), activeData.getCurrentResourceId(),
                    getInternDataHandler().getField( TBLAUF_SUBJ ).getStringValue(),
                    auftragStep.getWas(), auftragStep.isHtml(),
                    getInternDataHandler().getField( TBLAUF_SPEZ ).getStringValue(),
                    getInternDataHandler().getField( TBLAUF_KATEG ).getStringValue(),
                    activeData.getCurrentPriority(),
                    getInternDataHandler().getResultSetInt( "KlaID", 0 ),
                    getInternDataHandler().getResultSetInt( "ItiID", 0 ) );
            
            final TicketDataModel ticketData = ticket.getData();
            // Deadline and the four custom fields are set on the data model after building, since
            // getTicketFromData takes no parameters for them.
            ticketData.setDeadline( (Date)getInternDataHandler().getResultSetObject( TBLAUF_DEADL[ 1 ], null ) );
            ticketData.setCustomizationField1( getInternDataHandler().getField( TBLBUN_BUN1 ).getStringValue() );
            ticketData.setCustomizationField2( getInternDataHandler().getField( TBLBUN_BUN2 ).getStringValue() );
            ticketData.setCustomizationField3( getInternDataHandler().getField( TBLBUN_BUN3 ).getStringValue() );
            ticketData.setCustomizationField4( getInternDataHandler().getField( TBLBUN_BUN4 ).getStringValue() );

            try
            {
                // The new ticket is created with this ticket's id and the source step id; any
                // Throwable is shown to the user and logged.
                getStartClass().getMainTabPanel().neuerAuftrag( getName(), ticket, activeData.getTicketId().intValue(), auftragStep.getReaId() );
            }
            catch ( Throwable sqlex )
            {
                JOptionPane.showMessageDialog( this, UtilFunctions.getMessageFromError( sqlex ),
                    HelpDeskClient.getTranslation( "Fehler" ), JOptionPane.OK_OPTION );
                HelpDeskClient.stacktraceOut( sqlex, "Auftragsbearbeitung", getStartClass() );
            }
        }
    }

    private void openOrder( final int value, String additional , boolean saveQuestion , final Properties props)
    {
        TicketReferences tickRef = getStartClass().getMainTabPanel().getTicketReferences( value );
        // A new, parentless dialog named "101" is created and registered in the ticket references
        // before its window opens.
        final Auftragsbearbeitung auftragsPanel = new Auftragsbearbeitung( null, getStartClass(), "101" );
        if (tickRef != null)
        {
            tickRef.setTicketDlg(auftragsPanel);
        }

        // With saveQuestion, unsaved history edits may be saved and this dialog is closed before
        // the new window opens.
        if ( saveQuestion )
        {
            if ( historie.isChanged()
                    && JOptionPane.showConfirmDialog( this, HelpDeskClient.getTranslation( "msgSave" ),
                            HelpDeskClient.getTranslation( "Speichern" ), JOptionPane.YES_NO_OPTION )
                            == JOptionPane.YES_OPTION )
            {
                historie.saveAll();
            }

            handleDialogClose( true, true );
        }
        // Window key and title are built from the id. For example, value 42 with additional "
        // name" gives the key "101_42" and the title "#42 name".
        String orderKey = "101_" + value;
        auftragsPanel.setListDlg( listDlg );

        // Loading runs in everythingDone, after the window exists. The properties are stored as
        // restoreProperties, which finishSteps applies for a full-editable ticket.
        FinalOperation after = new FinalOperation()
        {
            @Override
            public void everythingDone()
            {
                auftragsPanel.loadTicket( value, true );
                auftragsPanel.dialogActionImpl( 0 );
                if(props!=null)
                {
                    auftragsPanel.setPropertiesForRestore(props);
                }
            }
        };

        getStartClass().getMainTabPanel().openWindow( getWindowReferenz(), orderKey, "#" + value + additional, auftragsPanel, after );
    }

    private void showItilProblem()
    {
        // -1 marks an unknown master id; it is resolved once through checkMasterAccess and cached
        // in activeData.
        if ( activeData.getItilMasterTicketId() == -1 )
        {
            activeData.setItilMasterTicketId( getStartClass().checkMasterAccess( activeData.getTicketId(), true) );
        }
        // An already open dialog for the master is reused; only otherwise a new window is opened.
        if ( !getStartClass().getMainTabPanel().tryToShowOrderDialog( activeData.getItilMasterTicketId() ) )
        {
            openOrder( activeData.getItilMasterTicketId(), "", false , null);
        }
    }

    private void showItilAll()
    {
        // The master is this ticket for a master ITIL type, else the cached master id, else one
        // queried from the server.
        int master = activeData.getItilType().isMasterType() ? activeData.getTicketId().intValue() :
            ( activeData.getItilMasterTicketId() != -1 ? activeData.getItilMasterTicketId() :
            getStartClass().checkMasterAccess( activeData.getTicketId().intValue(), true) );
        if ( parent != null )
        {
            parent.showItilOrders( master );
        }
        else
        {
            getStartClass().getMainTabPanel().showItilOrders( master );
        }
    }

    /**
     * Collects the recipients and preview steps for an e-mail dialog from the owner, the bundle
     * slaves and every history step. It then lets plugins add addresses that are not already in
     * the ticket's own recipient list.
     */
    public void setEmailValues( Email email, boolean all, ReaStep referencedStep, SendAction.TYPE type )
    {
        ArrayList<String> an = null;
        ArrayList<String> cc = null;
        ArrayList<String> bcc = null;
        Vector<ReaStep> reas = new Vector<ReaStep>();

        String userEM = userData.getField( TBLUSER_EMAIL ).getStringValue().trim();
        String betreff = getInternDataHandler().getField( TBLAUF_SUBJ ).getStringValue();
        an = EmailAddressHandler.getAddresses( an, userEM );

        if ( bundleSlaves.isVisible() )
        {
            for ( int i = 0; i < bundleSlaves.getTicketLinkCount(); i++ )
            {
                an = EmailAddressHandler.getAddresses( an, bundleSlaves.getLinkAddress( i ) );
            }
        }

        ReaStep rstep;
        for ( int n = 0; n < historie.getReaStepCount(); n++ )
        {
            rstep = historie.getReaStep( n );
            // Steps with action -14 add no addresses and no preview text.
            if ( rstep.getAktion().getActionId() != -14 )
            {
                an = EmailAddressHandler.getAddresses( an, rstep.getEmailAbsender() );
                bcc = EmailAddressHandler.getAddresses( bcc, rstep.getEmailBCC() );
                an = EmailAddressHandler.getAddresses( an, rstep.getEmailAn() );
                cc = EmailAddressHandler.getAddresses( cc, rstep.getEmailCC() );
                if ( isTextStep( rstep.getAktion().getActionId(), rstep.getWas() ) )
                {
                    // The inquiry step, when it carries a recipient of more than five characters,
                    // is cloned before it gets the subject as description, so the step in the
                    // history stays unchanged.
                    if ( rstep.getReaId() == activeData.getInquiryId()
                            && rstep.getEmailAn() != null && rstep.getEmailAn().length() > 5 )
                    {
                        rstep = rstep.clone();
                        rstep.setDescription( betreff );
                    }
                    reas.add( rstep );
                }
            }
        }
        // The owner address is removed from bcc only when it is longer than nine characters, so
        // the owner does not appear in both fields.
        if ( bcc != null && userEM != null && userEM.length() > 9 )
        {
            int index = bcc.indexOf( userEM );
            if ( index > -1 )
            {
                bcc.remove( index );
            }
        }
        // an can still be null when no address was found; an empty list is used so the calls below
        // get a list.
        if ( an == null )
        {
            an = new ArrayList<String>();
        }
        // The three lists are de-duplicated against each other before the dialog is filled.
        EmailAddressHandler.removeDoubles( bcc, an );
        EmailAddressHandler.removeDoubles( bcc, cc );
        EmailAddressHandler.removeDoubles( an, cc );
        
        // we need the ticket values before plugin manipulation.
        ArrayList<String> origAn = new ArrayList<String>();
        // origAn holds the recipients before plugins run, so plugin addresses already in it are
        // removed below.
        origAn.addAll(an);
        
        email.getPreview().setPreview( reas, referencedStep );
        // Without a referenced step, subject, category, incoming e-mail and addresses are set;
        // with one, the dialog is prepared for that step and type.
        if ( referencedStep == null )
        {
            email.setBetreff( betreff, getInternDataHandler().getField( TBLAUF_KATEG ).getStringValue(),
                (String)getInternDataHandler().getResultSetObject( "EmailEingang", "" ) );
            email.setAddresses( userEM, an, cc, bcc, all );
        }
        else
        {
            email.setReferencedStep( referencedStep, betreff,
                getInternDataHandler().getField( TBLAUF_KATEG ).getStringValue(),
                type );
        }
        email.setList( listDlg );
        
        // plugins may add additional addresses:
        ClientComponentFactory factory = getStartClass().createLazyComponentFactory( new InjectableInstance[0] );
        // A fresh factory with no injected instances is used here, separate from the field
        // factory.
        List<OpenEmailDialogListener> listeners = factory.createInstances( OpenEmailDialogListenerExtension.class, OpenEmailDialogListener.class );
        
        ArrayList<String> additionalAn = new ArrayList<String>();
        ArrayList<String> additionalCC = new ArrayList<String>();
        ArrayList<String> additionalBCC = new ArrayList<String>();
        
        for (OpenEmailDialogListener l : listeners)
        {
            l.openingEmailDialog( additionalAn, additionalCC, additionalBCC, getAllFieldValues(false) );
        }
        EmailAddressHandler.removeDoubles(origAn, additionalAn);
        EmailAddressHandler.removeDoubles(origAn, additionalCC);
        EmailAddressHandler.removeDoubles(origAn, additionalBCC);
        // avoid duplets
        EmailAddressHandler.removeDoubles(additionalBCC, additionalAn);
        EmailAddressHandler.removeDoubles(additionalBCC, additionalCC);
        EmailAddressHandler.removeDoubles(additionalAn, additionalCC);
        
        // avoid duplets
        additionalAn = new ArrayList<String>(new HashSet<String>(additionalAn));
        additionalCC = new ArrayList<String>(new HashSet<String>(additionalCC));
        additionalBCC = new ArrayList<String>(new HashSet<String>(additionalBCC));
        
        // Only non-empty lists are handed to the dialog.
        if (additionalAn.size() > 0)
            email.addAdditionalAddressesToAn(additionalAn);
        if (additionalCC.size() > 0)
            email.addAdditionalAddressesToCC(additionalCC);
        if (additionalBCC.size() > 0)
            email.addAdditionalAddressesToBCC(additionalBCC);
    }

    private ContextToolbarPanel toolPanel;

    /**
     * Space for plugin related stuff. Will be initialized in {@link #preLoadingOperations()}
     */
    private ArrayList<DbFieldValues> pluginFields;
    /**
     * These plugin lists are filled in preLoadingOperations and must be set before
     * finishDialogCreation and the save methods use them.
     */
    private List<DataPanelController> additionalPluginTabs;
    private List<AdditionalComponentHandler> additionalEditingPlugin;
    private List<PluginStepEditing> stepChangesHandler;

    /**
     * navigates in the open list to another ticket
     *
     * @param up true to move up
     * @param extrem true to move to the first or last entry
     */
    private void handleMoves(boolean up, boolean extrem) {
        // The move is dropped if the user cancels the save question. The ticket leaves the
        // open-ticket list before the list dialog moves, and finishMove loads the new selection
        // when the move is done.
        if (!handleDialogChange(true))
            return;
        getStartClass().getMainTabPanel().removeFromOpenTickets(
                activeData.getTicketId(), this);
        FinalOperation after = new FinalOperation() {

            @Override
            public void everythingDone() {
                finishMove();
            }
        };
        listDlg.move(activeData.getTicketId(), up, extrem, after);
    }

    public void finishMove() {
        // The old ticket data is closed and the history expand type stored before the next ticket
        // replaces activeData.
        activeData.close();
        checkHistorieExpandType();
        loadTicket(listDlg.getCurrentSelection(), true);
        validatePosition();
    }

    private void validatePosition() {
        int aufID = activeData.getTicketId();
        // getXofN returns a position array; entries 2 and 3 above -1 add 384 and 1536 to the move
        // state, and entry 0 above -1 passes the array to the panel. For example, [3, 10, 2, 4]
        // gives 1920 with positions shown, and [-1, -1, -1, -1] gives 0 without them.
        int[] currentPositions = listDlg.getXofN(aufID);
        int state = 0;
        // move flags of the button panel: downwards moves, then upwards moves
        if (currentPositions[2] > -1)
            state = 384;
        if (currentPositions[3] > -1)
            state += 1536;
        navigationAndMainButtonPanel.setMoveOptions(state,
                currentPositions[0] > -1 ? currentPositions : null);
    }

    /**
     * um in Auftragsliste zu navigieren, wenn man Bearbeiten wechseln will
     */
    public void setListDlg(AuftragsListe liste) {
        listDlg = liste;
    }

    @Override
    public void save() {
        // save closes the dialog only when saveIntern returns 1, which happens when the ticket
        // went to a resource the user is not a member of.
        if (saveIntern(true, true, true) > 0) {
            handleDialogClose(true, true);
        }
    }

    @Override
    public void saveKeyComboPressed() {
        // Pending history text edits take precedence over the general save key handling.
        if (historie.isChanged()) {
            historie.saveAll();
        } else
            super.saveKeyComboPressed();
    }

    @Override
    public void finish(boolean supressEndBox) {
        // Unsaved changes or a prepared step need confirmation, since finishing discards them; any
        // answer other than YES stops.
        if ((isChanged() || bearbeitenTab.newStepProduced(false) != -1)
                && 0 != JOptionPane.showConfirmDialog(this,
                HelpDeskClient.getTranslation("msgFinishWithoutSave"),
                HelpDeskClient.getTranslation("Speichern"), JOptionPane.YES_NO_OPTION))
            return;

        if (!checkMandatoryFields(false))
            return;

        final int aufid = activeData.getTicketId();

        // Action 2 from the cache is the default finish action when no dialog asks for one.
        ActionModel beendenAktion = cache.getAction(2);
        SimpleEditor edi = null;
        int minutes = 0;
        String text = "";
        boolean html = false;

        // When this ticket runs its own workflow (workflow id equals ticket id), finishing
        // requires a second confirmation.
        if (activeData.getWorkflowId() == aufid && 0 != JOptionPane.showConfirmDialog(this,
                HelpDeskClient.getTranslation("msgWfFinish"),
                HelpDeskClient.getTranslation("AuftragEnde"), JOptionPane.YES_NO_OPTION))
            return;

        boolean mailingDefaultChange = false;
        // The finish dialog is skipped only when it is suppressed and the finish action needs no
        // text; otherwise Cancel stops.
        if (!supressEndBox || beendenAktion.isTextInputNeeded()) {
            FinishOrders bb = new FinishOrders(getStartClass(), this, false,
                    String.valueOf(aufid), getStartClass().getFinishActions(), null, "101", "AuftragEnde");

            ComponentFocusator.assureFocusation(bb, bb.getEditor());
            bb.setVisible(true);
            if (!bb.okOption())
                return;

            beendenAktion = bb.getFinishAction();
            minutes = bb.getMinutes();
            edi = bb.getEditor();
            text = edi.getText();
            html = edi.isHtml();
            mailingDefaultChange = bb.mailOptionChanged();
        }

        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        try {
            getStartClass().getMainTabPanel().getTicketReferences(aufid)
                    .noticeFinished();
        } catch (Exception ex) {
            // Errors from the ticket references are only printed, so finishing continues.
            ex.printStackTrace();
        }

        final ActionModel finishAction = beendenAktion;
        final boolean mailingChange = mailingDefaultChange;
        final Timestamp bis = new Timestamp(System.currentTimeMillis());
        final Timestamp von;
        // The L suffix makes the product a long. For example, 15 minutes give a start 900000 ms
        // before the end; with 0 minutes start and end are the same.
        if (minutes > 0)
            von = new Timestamp(System.currentTimeMillis() - minutes * 60000L);
        else
            von = bis;

        // With booked minutes, the billing id is the key of the current resource; otherwise it is
        // 0.
        final int billingid = minutes > 0 ? ((DataObject) getInternDataHandler()
                .getField(TBLAUF_RES).getValue()).key : 0;

        final ReaStep step1 = new ReaStep(getStartClass(), null, -1, null, text,
                html, false, false, finishAction,
                minutes > 0 ? (DataObject) getInternDataHandler().getField(
                        TBLAUF_RES).getValue() : null, von, bis, null, null, null,
                null, null, billingid);
        // Filter flag 2 keeps the finish step visible when the action filter is on (see canShow).
        step1.setFilterFlag(2);

        // The editing tab is disabled so no further step can be prepared while the background work
        // runs.
        tab.setEnabledAt(tab.indexOfComponent(bearbeitenTab), false);

        final SimpleEditor editor = edi;

        final AsyncWorker<Void, Void> run = new DefaultAsyncWorker<Void, Void>(
                HelpDeskClient.getTranslation("Exit") + " ...", false, this) {

            @Override
            public Void call() throws Exception {
                // Pending changes are saved first, without showing them, before the finish step is
                // sent.
                saveIntern(false, false, true);
                Object[] pausch = getStartClass().getAktionsPauschale(
                        step1.getAktion(), -1, userData.getResultSet());

                // Plugin handlers see the finish text only when the finish dialog supplied an
                // editor.
                if (editor != null)
                    for (PluginStepEditing handler : stepChangesHandler) {
                        handler.stepCreation(editor, false);
                    }
                // With a list dialog the change goes through it; otherwise it goes through
                // addRealisierung and setBuendelStatus. In both cases a changed mail option gives
                // mail type 16 instead of 4.
                if (listDlg != null) {
                    // Änderungen über Liste ausführen
                    listDlg.doChange(step1, null, aufid, finishAction
                                    .getResultingStatus().getStatusId(), 0,
                            mailingChange ? 16 : 4, pausch, this,
                            stepChangesHandler);
                    listDlg.reloadOrderIfNecessary(aufid,
                            finishAction.getResultingStatus().getStatusId());
                } else {
                    getStartClass().getMainTabPanel()
                            .addRealisierung(Auftragsbearbeitung.this, aufid,
                                    pausch[0] != null,
                                    step1.getWas() != null, pausch[1], step1);
                    for (PluginStepEditing handler : stepChangesHandler) {
                        handler.stepFinished(aufid, step1.getReaId(), this);
                    }
                    getStartClass().setBuendelStatus(aufid,
                            finishAction.getResultingStatus().getStatusId(), 0,
                            mailingChange ? 16 : 4);
                }
                return null;
            }

            @Override
            public void onSuccess(Void nothing) {
                // The dialog closes only after the background work succeeded.
                setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                handleDialogClose(true, true);
            }
        };

        LockPane.callInPool(this, run);
    }

    @Override
    public void neu() {
        // not needed here
    }

    @Override
    public void delete() {
        // Deleting asks for confirmation naming the ticket number, and then writes a step with
        // action 7 and status 400 in the background.
        if (JOptionPane.showConfirmDialog(
                this,
                HelpDeskClient.getCombinedTranslation("msgLoeschenAuftrag",
                        getInternDataHandler().getField(TBLAUF_AUFNR)
                                .getStringValue()),
                HelpDeskClient.getTranslation("Löschen"),
                JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
        {
            try {
                getStartClass().getMainTabPanel()
                        .getTicketReferences(activeData.getTicketId())
                        .noticeFinished();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            final AsyncWorker<Void, Void> run = new DefaultAsyncWorker<Void, Void>(
                    HelpDeskClient.getTranslation("undo") + " ...", false, this) {

                @Override
                public Void call() throws Exception {
                    ReaStep step;
                    step = new ReaStep(getStartClass(), null, -1, null, null,
                            false, false, false,
                            cache.getAction(7),
                            null, null, null, null, null, null, null, 0);
                    if (listDlg != null)
                    // Änderungen über Liste ausführen
                    {
                        // As in finish, the list dialog performs the change when present;
                        // otherwise the step and status are sent directly.
                        listDlg.doChange(step, null, activeData.getTicketId(),
                                400, 0, 0, KEINE_PAUSCHALE,
                                this, stepChangesHandler);
                    } else {
                        getStartClass()
                                .getMainTabPanel()
                                .addRealisierung(Auftragsbearbeitung.this,
                                        activeData.getTicketId(), false,
                                        step.getWas() != null, null, step);
                        getStartClass().setBuendelStatus(
                                activeData.getTicketId(),
                                400, 0, 0);
                    }
                    return null;
                }

                @Override
                public void onSuccess(Void nix) {
                    handleDialogClose(true, true);
                }

                @Override
                public void onFailure(Throwable caught) {
                    JOptionPane.showMessageDialog(Auftragsbearbeitung.this,
                            UtilFunctions.getMessageFromError(caught),
                            HelpDeskClient.getTranslation("Fehler"),
                            JOptionPane.ERROR_MESSAGE);
                    HelpDeskClient.stacktraceOut(caught,
                            "Auftragsbearbeitung", getStartClass());
                }

            };
            LockPane.callInPool(this, run);
        }
    }

    @Override
    public void print() {
        // The report name carries the ticket id as its first prompt value.
        new ReportWindow(getStartClass().getReportPrefix()
                + "Auftrag_detail.rpt&prompt0=" + activeData.getTicketId(), this);
    }

    @Override
    public void help() {
        // The help page follows the selected tab; plugin tabs may supply their own through
        // HelpFileSupplier, and any other case uses ordermainoverview.
        Component displayComponent = tab.getSelectedComponent();
        String helpFile = null;
        if (displayComponent == auftragsPanel) {
            helpFile = "ordermaindialog";
        } else if (displayComponent == ticketUserDataTab) {
            helpFile = "orderuserdatatab";
        } else if (displayComponent == bearbeitenTab) {
            helpFile = "orderedittab";
        } else if (displayComponent instanceof HelpFileSupplier) {
            helpFile = ((HelpFileSupplier) displayComponent).getHelpFile();
        }
        if (helpFile == null)
            helpFile = "ordermainoverview";
        getStartClass().showHelp(helpFile, this);
    }

    /**
     * fragt falls geändert nach save und schließt den Dialog.
     *
     * @param deleteAction
     *            true bei löschen
     */
    protected void closeSubWindow(boolean deleteAction, TicketReferences tr) {
        // Abfrage bei Save Verweigerung nur wenn der Dialog länger
        // als halbe Sekunde geöffnet ist
        if (System.currentTimeMillis() - ticketIn > 500
                && (getInternDataHandler().isChanged()
                || activeData.getTicketStateData().isFullEditable()
                && (historie.isChanged()
                || bearbeitenTab.newStepProduced(false) != -1))) {

            // The question appears only after 500 ms and when there are changes: ticket fields, or
            // history edits or a prepared step on a full-editable ticket. handleDialogClose
            // follows in every case.
            getWindowReferenz().showWindow();
            handleDialogChange(true);
        } else if (tr != null && tr.isShowingNeeded()) {
            getWindowReferenz().showWindow();
        }
        handleDialogClose(true, true);
    }

    /**
     * Abfrage für Schliessen des Auftrages.
     *
     * @param cancel
     *            true when close with cancel, false on regular save
     * @param internAction true when the action was generated internal (false if BundelWindow close action)
     */
    @Override
    public boolean handleDialogClose(boolean cancel, boolean internAction) {

        // Expand type and divider position are stored first, while the history and split pane
        // still exist.
        checkHistorieExpandType();
        saveDividerLocation();

        final int id = activeData.getTicketId();

        if (!cancel) {
            // A regular close saves first; a negative result aborts the close and returns false.
            int saveValue = saveIntern(false, false, true);
            if (saveValue < 0)
                return false;

            // A limited-editable (slave) ticket forwards its prepared step through
            // checkForNewSlaveStep instead of a full save.
            if (!activeData.getTicketStateData().isFullEditable() && activeData.getTicketStateData().isLimitedEditable()) {
                // additional editing
                checkForNewSlaveStep(false);
            }
        }

        final boolean interner = internAction;
        AsyncWorker<Void, Void> worker = new AsyncWorker<Void, Void>() {
            @Override
            public Void call() throws Exception {

                // The worker releases the ticket: it closes the data, leaves the open-ticket list,
                // and either returns to the parent list or leaves time processing, closes its own
                // window and handler and gives back its text block button.
                activeData.close();

                getStartClass().getMainTabPanel().removeFromOpenTickets(id,
                        Auftragsbearbeitung.this);

                if (parent != null) {
                    parent.showList();
                    getInternDataHandler().closeResultSet();
                } else {
                    getStartClass().getMainTabPanel().removeFromTimeProcess(
                            Auftragsbearbeitung.this);
                    // The window is closed here only for internal actions; for a window close
                    // action the window is already closing.
                    if (interner)
                        getWindowReferenz().closeWindow();

                    getInternDataHandler().close();
                    if (textBsteinBtn != null)
                        getStartClass().getTextBaustein().removeButton(Auftragsbearbeitung.this.getName(),
                                textBsteinBtn);
                }

                // For a slave ticket an open master dialog is told about the newer version, so its
                // next reload message is suppressed by showMessage.
                if (!activeData.getTicketStateData().isMasterTicket()) {
                    Auftragsbearbeitung masterBearbeitungDialog = getStartClass().getMainTabPanel().getOrderDialog(activeData.getMasterId());
                    if (masterBearbeitungDialog != null) {
                        masterBearbeitungDialog.checkForInternalUpdate(activeData.getServerUpdateVersion());
                    }
                }

                getStartClass().forceRefreshCycle();
                return null;
            }

            @Override
            public void onFailure(Throwable caught) {
                // nothing to do
            }

            @Override
            public void onSuccess(Void result) {
                // nothing to do
            }
        };
        // On the event thread the worker runs through LockPane.callAndWait; on any other thread
        // call runs directly. Exceptions are logged and true is still returned.
        worker.setAtomic(true);
        try {
            if (EventQueue.isDispatchThread()) {
                LockPane.callAndWait(this, worker);
            } else {
                worker.call();
            }
        } catch (Exception e) {
            HelpDeskClient.stacktraceOut(e, "Auftragsbearbeitung",
                    getStartClass());
        }
        return true;
    }

    private void checkForInternalUpdate(int version) {
        // Marks an internal update only when the given version is newer than the one this dialog
        // holds.
        if (version > activeData.getServerUpdateVersion()) {
            activeData.setInternalUpdate(true);
        }
    }

    @Override
    public void showMainTab() {
        tab.setSelectedComponent(auftragsPanel);
    }

    /**
     * store old historie types when changed and not the default
     */
    private void checkHistorieExpandType() {
        String expand = "none";
        // With the preview visible nothing is stored. Otherwise the current expand type is written
        // only if it is set and differs from the stored default.
        if (previewEditor.isVisible()) {
            expand = "none";
        } else {
            int defaultType = getHistorieExpandTypeSettings();
            int currentType = historie.getHistorieExpandType();
            if (currentType == 0 || defaultType == currentType)
                return;
            switch (currentType) {
            case 1:
                expand = "all";
                break;
            case 2:
                expand = "none";
                break;
            case 4:
                expand = "text";
                break;
            case 8:
                expand = "user";
                break;
            case 12:
                // 12 combines the text and user types (4 | 8). It is stored as "text" unless the
                // default already is 4 or 8.
                if (defaultType == 4 || defaultType == 8)
                    return;
                else
                    expand = "text";
                break;
            default:
                return;
            }
            getStartClass().setUserOption("HistorieExpand", expand);
        }
    }

    /**
     * expand types: 1 = all, 2 = none, 4 = text, 8 = user
     */
    private int getHistorieExpandTypeSettings() {
        String expand = getStartClass().getUserOption("HistorieExpand");
        // Mapping: "all" gives 1, "user" gives 8, "text" or any other value including null gives
        // 4; "none" or a visible preview gives 2.
        if (!previewEditor.isVisible() && !"none".equals(expand)) {
            if ("all".equals(expand))
                return 1;
            else if ("text".equals(expand))
                return 4;
            else if ("user".equals(expand))
                return 8;
            else
                return 4;
        } else {
            return 2;
        }
    }

    @Override
    public void expand() {
        historie.expandAll(true);
    }

    @Override
    public void collapse() {
        historie.expandAll(false);
    }

    @Override
    public void handleReConnect() {
    }
    /**
     * Filled in preLoadingOperations; getAllFieldValues passes display values through each of
     * them.
     */
    private List<TableColumnValueProvider> customValueProviders;

    /**
     * Created in finishDialogCreation; plugin tabs that listen for data changes are registered
     * with it there.
     */
    private ProcessingDataNotification notifier;

   /**
    * Plugin steps are generated from the field state before the save, then add-ons save, then the
    * ticket tables are written. Only after that are the plugin steps recorded and, when
    * showChanges is set, added to the history.
    */
   protected void saveAllCurrentChangesAsReaSteps(boolean showChanges) throws Exception
   {
      //Daten holen und in Realisierungen umwandeln
      List<ReaStep> pluginSteps = generatePluginReaSteps(pluginFields,showChanges);
      
      //danach zusätzliche speichern ausführen
      addonSave();
      
      //speichern
      saveChanges(true);

      //Realisierungen speichern und ggf. in der Ansicht darstellen 
      for(ReaStep step: pluginSteps)
      {
         getStartClass().getMainTabPanel().addRealisierung(this,activeData.getTicketId(), false, false, null,step);
         if( showChanges )
            initStepForHistory(step,true);
      }
   }
   
   
   @Override
   protected ReaStep generateReaStepFromDefinition(ReaStepDefinition reaStep)
   {
      // Builds an unsaved step (id -1) from the definition's description and action.
      ReaStep rstep = new ReaStep(getStartClass(), this, -1, reaStep.getDescription(), null, false, true, true,cache.getAction(reaStep.getActionID()),null, null, null, null, null, null, null, null, 0);
      return rstep;
   }
   
   private String getDeadlineChange(Date deadlineLoaded, Date deadlineNow) {
      String deadlineChange = null;
      // A null date counts as time 0, and differences up to 60 seconds yield null. For example, a
      // deadline moved by 30 s gives null, while setting one where none was gives "noVal text ->
      // new date".
      long timeLoaded=0;
      long timeNow=0;
      if (deadlineLoaded!=null){
         timeLoaded = deadlineLoaded.getTime();
      } 
      if (deadlineNow!=null){
         timeNow = deadlineNow.getTime();
      }
      if (Math.abs(timeLoaded-timeNow)>60000){   //Abweichungen kleiner 60 Sekunden nicht betrachten 
         deadlineChange = getString(deadlineLoaded) + " -> " + getString(deadlineNow); 
      } 
      return deadlineChange;
   }

   private String getString(Date dt)
   {
      // Null dates show the translated noVal text.
      if (dt==null) {
         return HelpDeskClient.getTranslation("noVal");
      }
      return dateFormatter.format(dt);
   }
   
   private void indizieren() throws SQLException
   {
      // Sets the index flag for the ticket through the IndexFlag statement. The statement is
      // closed even on failure, and then the text change is reported for the ticket.
      CommandHandler.PreparedStatementWrapper pst = getStartClass().getCommandHandler().getPreparedStatement(
            "HDS", "IndexFlag", 1, false);
      int ticketId = activeData.getTicketId();
      try
      {
         pst.setInt(1, ticketId);
         pst.execute();
      }
      finally
      {
         try
         {
            pst.close();
         }
         catch (Throwable t)
         {//ignore, not much to do here
         }
      }
      getStartClass().triggerTextChanges(ticketId);
   }
   
   private void eskalieren(DataObject oldRes,DataObject newRes,DbFieldValues resField,boolean mitFinish,boolean show) throws Exception
   {
      String txt = "";
      // The escalation comment is taken from the manual escalation panel only with action access
      // 8, and is cleared so the next escalation starts empty.
      if( getStartClass().checkAktionAccess(8) )
      {
         JPanel manualEscalationPanel = ((DbFieldDropDownBox)(Object)resField).getSpecialContentPanel();
         txt = ((ManualEscalationPanel)(Object)manualEscalationPanel).getCommentText();
         ((ManualEscalationPanel)(Object)manualEscalationPanel).setCommentText("");
      }
      // The description has the form "old -> new" from the two resources.
      ReaStep step = new ReaStep(getStartClass(),this,-1,oldRes.toString()+" -> "+newRes.toString(),txt,false,true,!mitFinish,cache.getAction(8), null, null, null, null, null, null, null, null, 0);
      step.setFilterFlag(2);
      getStartClass().getMainTabPanel().addRealisierung(this,activeData.getTicketId(), false, txt.length()>0,null,step);
      // The current resource in activeData follows the new resource, so later saves compare
      // against it.
      activeData.setCurrentResource(newRes.key);
      if( show ) initStepForHistory(step,true);
   }

   @Override
   public void executeWorkflow(final int id, Anwenden wfAnwendenDialog)
   {
      try
      {
         // Writes the workflow steps with action -20 for the given ticket and adds the returned
         // step to the history.
         ReaStep step = writeWorkflowSteps(wfAnwendenDialog, cache.getAction(-20), userData.getCurrentKey(), id, "Res_Ticket");
         initStepForHistory(step, true);
         
         // When the workflow runs on this ticket, status 200 is set, the returned version kept and
         // the workflow id recorded, which later disables the workflow button in resetState.
         if (activeData.getTicketId()==id){
            activeData.setServerUpdateVersion(getStartClass().setBuendelStatus(activeData.getTicketId(), 200, 2, 0));
            
            activeData.setWorkflowId(activeData.getTicketId());
         }
      }
      catch (Exception ex)
      {
         JOptionPane.showMessageDialog(this, UtilFunctions.getMessageFromError(ex), HelpDeskClient.getTranslation("Fehler"), JOptionPane.ERROR_MESSAGE);
         HelpDeskClient.stacktraceOut(ex, "Dispatch", getStartClass());
      }
   }

   private void saveChanges(boolean all) throws SQLException  {
      //save all changes
      
      if( all )
      {
         // With all set, the tblAuftraege fields are written for this ticket key and their changed
         // flags reset.
         executePreparedStatement(getStartClass()
         		.producePst("tblAuftraege", getInternDataHandler(), null, null," WHERE AufID = "+getInternDataHandler().getCurrentKey()));
         getInternDataHandler().resetFields("tblAuftraege");
      }
      
      String addionalSQL=null;
      Object[] additionalValues = null;
      // With option 4 and all set, the tblBuendel update also stores the user's display name and
      // the current time.
      if( all && getStartClass().isOptionSet(4) )
      {
         addionalSQL = " Bearbeiter = ?, BearbeitungsDatum = ?";
         additionalValues = new Object[] { getStartClass().getUserDisplayName(),new Timestamp(System.currentTimeMillis())};
      }
      
      // tblBuendel is written in every call; the history is saved only with all set and pending
      // history edits.
      executePreparedStatement(getStartClass().producePst("tblBuendel", getInternDataHandler(), addionalSQL, additionalValues," WHERE BunID = " + getInternDataHandler().getCurrentKey()));
         getInternDataHandler().resetFields("tblBuendel");
      
      if( all && historie.isChanged() ) historie.saveAll();
   }
   
   private void reaktivieren()
   {
      ResourceModel res = (ResourceModel)cache.getResource(this.getCurrentResource());
      int id = -1;
      // A deleted resource must first be replaced; cancelling the selection aborts the
      // reactivation.
      if( res.isDeleted() ){
         BasicValueDialog bvd = new BasicValueDialog(this.getWindowReferenz()!=null?this.getWindowReferenz():getStartClass().getFrame(),null,null,
                 HelpDeskClient.getTranslation("EskaTitNoRes"),
                 36);
         bvd.addCenterPanel(new SelectionPanel(getStartClass().getResourceRootNode(),false,null,0), null, this, null);
         if( !bvd.okOption() ) return;
         DataObject resDao = (DataObject)bvd.getSelectionPanel().getSelection();
         getField(TBLAUF_RES).setValue(resDao);
         id = resDao.getKeyValue();
         res = (ResourceModel)cache.getResource(id);
      }
      final ResourceModel resource = res;
      final int idOfNewResouce = id;
      if (JOptionPane.showConfirmDialog(this, HelpDeskClient.getCombinedTranslation("msgReaktivierenAuftrag", getInternDataHandler().getField(TBLAUF_AUFNR).getStringValue()), HelpDeskClient.getTranslation("undo"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
         try
         {
            // A vetoed Reactivate event stops here; other errors are logged and the reactivation
            // continues.
            controller.fireTicketActionEvent(null,activeData, VetoableTicketActionEvent.ActionType.Reactivate);
         
            
            saveAllCurrentChangesAsReaSteps(true);
         }
         catch( TicketVetoException e)
         {
            return;
         }
         catch( Exception e)
         {
            HelpDeskClient.stacktraceOut(e, "Auftragsbearbeitung", getStartClass());
         }
         
         
         final DbFieldValues statusFeld = getField(TBLBUN_STATUS);
         LockPane.callInPool(this, new DefaultAsyncWorker<ReaStep,ReaStep>(HelpDeskClient.getTranslation("undo") + " ...", false,this) {

            @Override
            public ReaStep call() throws Exception {

               JsonRpcClient rpc = getStartClass().getJsonRpcClient();
               Processing dataWriter = rpc.createRPCProxy(Processing.class);
               
               ReaStep step = new ReaStep(getStartClass(), null, -1, HelpDeskClient.getCombinedTranslation("UndoRequest", statusFeld.getStringValue()), null, false, false, false, cache.getAction(-2), null, null, null, null, null, null, null, null, 0);
               
               ReaStepData stepData = UtilFunctions.convert(activeData.getTicketId(), activeData.getTicketId(), null, null, step,
                                                            getStartClass().getSessionOwner());
               
               boolean deadlineSet = getInternDataHandler().getField(Auftragsbearbeitung.TBLAUF_DEADL).getValue()!=null;
               
               // Reactivates on the server with status 103. ids[0] above 0 is the new step id and
               // ids[1] the new version; otherwise no step is shown.
               int[] ids = dataWriter.reactivateTicket(stepData, idOfNewResouce, 103,deadlineSet, getStartClass().getSessionID());
               
               if( ids[0] > 0)
               {
               	  step.setReaID(ids[0]);
               	  activeData.setServerUpdateVersion(ids[1]);
               }
               else
               {
               		step = null;
               }
               
               if( listDlg != null )
               {
                  listDlg.reloadOrderIfNecessary(activeData.getTicketId(), 103);
               }
               
               return step;
            }
            
            @Override
            public void onSuccess(ReaStep step)
            {
               if( step == null )
               {
                  return;
               }
             
               initStepForHistory(step, true);

                // After success the ticket state, resource, status 103 and status field follow the
                // server, and the ticket counts as owned again.
                activeData.getTicketStateData().setTextChangeable(getStartClass().isTextEditable(103, resource.getResourceId()));
               
               activeData.getTicketStateData().setDeletable((resource.getRights() & 1) > 0);
               activeData.setCurrentResource(resource.getResourceId());               
               activeData.setCurrentStatus(103);
               
               statusFeld.setValue(cache.getData(0, false).getDao(103));                  


               if (getStartClass().isOptionSet(128)){
                  DbFieldValues deadline = getInternDataHandler().getField(Auftragsbearbeitung.TBLAUF_DEADL);
                  if (deadline.getValue()!=null){ //Deadline nur neu anbieten, wenn vorhanden
                     deadline.setInternValue(getStartClass().getMainTabPanel().calculatDeadline(getInternDataHandler(), getInternDataHandler().getField(Auftragsbearbeitung.TBLAUF_RES), getInternDataHandler().getField(Auftragsbearbeitung.TBLAUF_PRIO), null),false);
                  }
               }

               
               // notifyUpdate and the selection event let listeners see the reactivated state.
               activeData.notifyUpdate();
               activeData.getTicketStateData().setTicketOwned(true);               
               
               controller.fireTicketSelectionChangedEvent(activeData);  
            }
            
            @Override
            public void onFailure(Throwable caught)
            {
               HelpDeskClient.stacktraceOut(caught, "Auftragsbearbeitung", getStartClass());
            }
         });
      }
   }
   
   private void addStep(ReaStep step, int version, boolean inSlaveDlg) {
      // With attachments, a data change event tells the listening tabs; a version of -1 keeps the
      // stored one.
      initStepForHistory(step,true);
      if (step.getAttachments()!=null && step.getAttachments().size()>0){
         notifier.fireDataChangeEvent(activeData);
      }
      if( version > -1  ) {
         activeData.setServerUpdateVersion(version);
      }
   }

   public void preMailingDataSave()     {
      //Es/Der Bearbeiter kann ohne Direkt-ausfüllung der Realisierung Kommentare verfassen, daher speichern
             if (activeData.getTicketStateData().isFullEditable()) {    
                  // Full-editable tickets are saved without showing the changes; limited-editable
                  // ones forward a prepared step to the master.
                  saveIntern(false,false,true); 
              } else if (activeData.getTicketStateData().isLimitedEditable()) {
                  checkForNewSlaveStep(false);
              }        
   }
   
   public void insertEmailStep(ReaStep step,int version,int status,boolean masterStep)
   {
      // The version from the mail send is stored first, so the own change is not taken for a
      // foreign one.
      setChangeVersion(version);
      
      if( listDlg != null )
      {
         listDlg.reloadOrderIfNecessary(activeData.getTicketId(), status);
      }
      
      // Status 300 or more closes the dialog; otherwise the mail step is expanded and added on top
      // of the history.
      if( status >= 300 )
      {
         handleDialogClose(true, true);
      }
      else
      {
         step.setExpand(true);
         initStepForHistory(step,true);
         
         // Only a master step changes the status in activeData and in the status field.
         if( masterStep)
         {
            activeData.setCurrentStatus(status);
            
            final DbFieldValues statusFeld = getField(TBLBUN_STATUS);
            statusFeld.setValue(cache.getData(0, false).getDao(status));                  

         }
         
         // A parentless master dialog asks for a refresh in a separate thread.
         if( parent == null && activeData.getTicketStateData().isMasterTicket() )
         {
            getStartClass().startThread(new Runnable() {
               
               @Override
               public void run()
               {
                  getStartClass().forceRefreshCycle();
                  
               }
            });
            
         }
      }
   }

   public boolean notOwnerReadMode(){
      return activeData.getTicketStateData().isSecondPersonAccess();
   }
   
   public boolean isEditable(){
      return activeData.getTicketStateData().isFullEditable();
   }
   
   public DataObject getCurrentResourceData(){
      return cache.getData(1, false).getDao(getCurrentResource());
   }
   
   public int getCurrentResource()
   {
      return activeData.getCurrentResourceId();
   }
   
   public int getCurrentStatus()
   {
      return activeData.getCurrentStatus();
   }
   
   public int getCurrentOrderID(){
      // -1 when no usable ticket is loaded.
      return (activeData!=null && activeData.isUseable())?activeData.getTicketId():-1;
   }
   
   
   
   private void setSaveButtonConfig()
   {
      // The flags start at 1144 and gain 2 for full editable, 4 for deletable, 1 with a parent and
      // 0x200 for finishable. For example, a parentless ticket that is full editable, deletable
      // and finishable gives 1144 | 2 | 4 | 0x200 = 1662.
      int buttonFlags = 1144;
      
      // toolbar save button
      if (activeData.getTicketStateData().isFullEditable()){
         buttonFlags |= 2;
      }
      
      // toolbar delete button
      boolean debugFlag = false;
      try
      {
         // Setting the system property debug.debugdeletebuttonstate to "yes" appends a stack trace
         // with the delete decision to deletelog.txt in the working directory.
         debugFlag = "yes".equals(System.getProperty("debug.debugdeletebuttonstate"));
      }
      catch (Exception ex)
      {
         // ignore
      }
      if (activeData.getTicketStateData().isDeletable()){
         buttonFlags|=4;         
         if (debugFlag )
         {
            try (PrintStream ps = new PrintStream(new FileOutputStream("deletelog.txt", true)))
            {
               new Throwable("DELETE = TRUE").printStackTrace(ps);
            } catch (FileNotFoundException e)
            {
               e.printStackTrace();
            }
         }
      }          
      else if( debugFlag)
      {
         try
         {
            TicketStateData data = activeData.getTicketStateData();
            StringBuilder debugString = new StringBuilder();
            debugString.append("FullEditable()").append(data.isFullEditable()); 
            debugString.append("EditableStatus()").append(data.isEditableStatus()); 
            debugString.append("LimitedEditable()").append(data.isLimitedEditable()); 
            debugString.append("MasterTicket()").append(data.isMasterTicket()); 
            debugString.append("OwnerChangeable()").append(data.isOwnerChangeable()); 
            debugString.append("Reactivatable()").append(data.isReactivatable()); 
            debugString.append("Deletable()").append(data.isDeletable()); 
            debugString.append("Valid()").append(data.isValid()); 
            debugString.append("TextChangeable()").append(data.isTextChangeable()); 
            debugString.append("TicketOwned()").append(data.isTicketOwned());            
            debugString.append("BasicDataChanged()").append(data.isBasicDataChanged());
            
            try (PrintStream ps = new PrintStream(new FileOutputStream("deletelog.txt", true)))
            {
               new Throwable("DELETE = FALSE because "+debugString.toString()).printStackTrace(ps);
            }
         } catch (FileNotFoundException e)
         {
            e.printStackTrace();
         }         
      }
      if( this.parent != null )
      {
         buttonFlags |= 1;
      }
      
      if( activeData.getTicketStateData().isFinishable() )
      {
         buttonFlags |= 0x200;
      }
      
      // Buttons are updated only when the flags changed: through the main tab panel when a parent
      // exists and this dialog is shown, else through mtl.
      if( getPossibleActions() != buttonFlags ) 
      {
         setPossibleActions(buttonFlags);
         if( parent != null )
         {
            if( getStartClass().getMainTabPanel().getDisplayedDialog() == this )
            {
               getStartClass().getMainTabPanel().setButtonState(getPossibleActions());
            }
         }
         else
         {
            mtl.setButtonState(getPossibleActions());
         }
      }
      
      // Limited-editable tickets get save button state 20, all others 0.
      navigationAndMainButtonPanel.setSaveButtonState(activeData.getTicketStateData().isLimitedEditable() ? 20 : 0);
      
   }

   @Override
   public void setDisplayables(int refId, ArrayList<DisplayableItem> displayables) {
      // Attachments for another ticket are rejected with debug output.
      if (refId!=activeData.getTicketId()){
         HelpDeskClient.debugOut(this,"Fehler bei Anlagen setzen!",true);
         return;
      }        
      //clean up
      for (int n = 0; n < historie.getReaStepCount(); n++)
      {
         // All attachment lists are emptied first, so an attachment removed on the server
         // disappears.
         ReaStep rstep = historie.getReaStep(n);
            rstep.setAttachments(new ArrayList<DisplayableItem>());
      }                   
      //fill all existing Steps
      for (DisplayableItem item : displayables)
      {
         // Each attachment goes to the step whose id equals its key; attachments without such a
         // step are dropped.
         if (item.getType() == DisplayableItem.TYPE.ATTACHMENT) {            
            int id = (int)item.getKeyValue();
            for (int n = 0; n < historie.getReaStepCount(); n++)
            {
               ReaStep rstep = historie.getReaStep(n);
               if (rstep.getReaId()==id)
               {
                  rstep.addAttachment(item);
                  break;
               }
            }
         } 
      }           
   }
   
   /**
    * Ob eine Aktion eine Benutzer-Aktion ist
    */
   public static boolean aktionIsUserAction(int aktid)
   {
      // Only actions -9 and 4 count as user actions; completeSteps uses this for the expand mode
      // 8.
      return aktid == -9 || aktid == 4;
   }
   
   /**
    * Ob eine Aktion ohne weiteres expandbar ist
    */
   public static boolean aktionIsExpandable(int aktid)
   {
      return UtilFunctions.isOnPosition(aktid, NON_EXPANDABLES) == -1;
   }
   
   /**
    * Ob eine Aktion editierbar ist
    */
   private boolean aktionIsEditable(int aktid, boolean editable)
   {
      // With editable false every action is non-editable; otherwise only actions not listed in
      // NON_EDITABLE can be edited.
      if( !editable ) return false;
      
      return UtilFunctions.isOnPosition(aktid, NON_EDITABLE) == -1;
   }

   private void setToolTip(String tip) {
      // The tooltip of the main tab shows the subject inside HTML, and tip is inserted into it as
      // it is.
      String html = "<html><p style=\"text-align:left; margin-top:5px; margin-left:5px; margin-right:5px\"><b>" + HelpDeskClient.getTranslation("DerBetreff") + "</p>" + "<p style=\"text-align:left; margin-top:5px; margin-left:10px; margin-bottom:10px; margin-right:10px\">" + tip + "</p></html>";
      int index = tab.indexOfComponent(auftragsPanel);                
      tab.setToolTipTextAt(index, html);
   }
   
   @Override
   public void stateChanged(ChangeEvent e)
   {
      // Zoom is only enabled on the main tab. textBsteinBtn is enabled on the editing tab, or on
      // the main tab while auftragsTabTextbausteinEnabled is set.
      final boolean isAuftrag = auftragsPanel == tab.getSelectedComponent();
      
      zoomBtn.setEnabled( isAuftrag );
      if( textBsteinBtn != null )
      {
         textBsteinBtn.setEnabled( ( isAuftrag && auftragsTabTextbausteinEnabled ) || bearbeitenTab == tab.getSelectedComponent() );
      }      
     
      // For limited-editable tickets the save button state follows the editing tab: 20 when it is
      // selected, 0 otherwise.
      if (!activeData.getTicketStateData().isFullEditable() && activeData.getTicketStateData().isLimitedEditable()) {
         if (bearbeitenTab == tab.getSelectedComponent()) {
            bearbeitenTab.selectionNotify();
            navigationAndMainButtonPanel.setSaveButtonState(20);
         } else {
            navigationAndMainButtonPanel.setSaveButtonState(0);
         }
      } else if (bearbeitenTab == tab.getSelectedComponent()) {
         bearbeitenTab.selectionNotify();
      }
   }   
   
   @Override
   public void toggleToolbar()
   {
      getToolbarPanel().toggleVisibility();
   }

    /**
     * Builds the tab layout after initDialog created the toolbar: ticket tab, editing tab, user
     * tab, plugin tabs and, with a parent, the label tab. It then wires the history table, the
     * search key and the two data handlers, so it needs the plugin lists from
     * preLoadingOperations.
     */
    private void finishDialogCreation()
    {
        GridBagLayout gbl;
        JPanel pan = new JPanel(gbl = new GridBagLayout());
        pan.setOpaque(false);
        tab = new JTabbedPane();
        tab.setName("auftragsBearbeitungTabbedPane");

        // Row 0 holds the tabs and row 1 the navigation and main button panel.
        UtilFunctions.insertComponent(tab, pan, gbl, 0, 0, 1, 1, UtilFunctions.WITHOUT_TOP, 1, 1.0, 1.0,
            GridBagConstraints.CENTER);
        getLabelOwnership();
        UtilFunctions.insertComponent(navigationAndMainButtonPanel, pan, gbl, 0, 1, 1, 1,
            UtilFunctions.WITHOUT_TOP, 2, 1.0, 0.0,
            GridBagConstraints.CENTER);

        // Only the third component, the history split, takes extra height.
        double[] yWeights =
            {
                0.0, 0.0, 1.0
            };
        JComponent[] compos = new JComponent[3];
        // The field panel includes the plugin fields, which preLoadingOperations must have
        // created.
        compos[0] = auftragsDaten = TicketDialogFields.initFieldPanel( getStartClass(), this, pluginFields );
        auftragsDaten.setName("auftragsDaten");

        JPanel linkPanel = new JPanel();
        linkPanel.setLayout(new BorderLayout(10, 10));
        linkPanel.add(BorderLayout.NORTH, linkedTickets = new LinkedItemsPanel( getStartClass(), this, listDlg, true ));
        linkPanel.add(BorderLayout.CENTER, bundleSlaves = new LinkedItemsPanel( getStartClass(), this, listDlg, false ));
        // The slave list stays hidden until finishSteps finds sub-tickets of a master.
        bundleSlaves.setVisible(false);
        compos[1] = linkPanel;

        verticalSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        // A resize weight of 0.75 gives three quarters of any extra height to the history.
        verticalSplit.setResizeWeight(0.75);
        verticalSplit.add(historie = new Historie( getStartClass() ), JSplitPane.TOP);
        previewEditor = new SimpleEditor( getStartClass(), getName(), this);
        UtilSpellAndEditor.setEditorDefaults( getStartClass(), previewEditor );
        previewEditor.setTextShowMode();
        // The preview is hidden until configPreviewPanel shows it from the BeSplitVis option.
        previewEditor.setVisible(false);
        verticalSplit.add(previewEditor, JSplitPane.BOTTOM);

        compos[2] = verticalSplit;
        // The main tab's tooltip is replaced with the subject by setToolTip in finishSteps.
        tab.addTab(HelpDeskClient.getTranslation("Auftrag"), null,
            auftragsPanel = UtilFunctions.getWrappingPanel(compos, yWeights), " dynamic set ");

        tab.addTab(HelpDeskClient.getTranslation("Bearbeiten"), null,
            bearbeitenTab = new NeueBearbeitungTab( this, this.controller, getStartClass(), additionalEditingPlugin ), null);

        userTab = new UserDataTab( getStartClass(), this);
        ticketUserDataTab = new TicketUserDataTab(userTab, stammdatenAction );
        boolean stammdatenEnabled = true;
        // With option 32768 the master data button needs privilege 8; otherwise it is always
        // enabled.
        if (getStartClass().isOptionSet(32768))
            stammdatenEnabled = getStartClass().hasPrivilege(8);
        ticketUserDataTab.setStammdatenEnabled(stammdatenEnabled);
        tab.addTab(HelpDeskClient.getTranslation("Benutzerdaten"), null, ticketUserDataTab, null);

        notifier = new ProcessingDataNotification();
        // Plugin tabs are inserted at their own positions, and those that listen for data changes
        // are registered with the notifier.
        for (int i = 0; i < additionalPluginTabs.size(); i++)
        {
            tab.insertTab(additionalPluginTabs.get(i).getPanelDescription(), null,
                additionalPluginTabs.get(i).getPanel(), null, additionalPluginTabs.get(i).getPanelPosition());
            if (additionalPluginTabs.get(i) instanceof DataChangeListener)
            {
                notifier.addDataChangeListener((DataChangeListener)additionalPluginTabs.get(i));
            }
        }

        userTab.initDataFields( getStartClass(), UserDataTab.USER_DATA_COLUMN_NAMES, 0);
        configAddonsForDialog(null, getToolbarPanel(), tab);
        numberFormatter = HelpDeskClient.getFormatInstance(12);
        // With a parent, a disabled extra tab carries the ticket label, and resetUserInfos
        // overwrites its title; without a parent the window title is used.
        if (parent != null)
        {
            tab.addTab("#" + " 1234567", null, new JPanel(), null);
            tab.setEnabledAt(labelTabIndex = tab.getTabCount() - 1, false);
        }
        else labelTabIndex = -2;
        // The change listener is added last, since adding the first tab fires a change event and
        // stateChanged reads activeData, which is still null.
        tab.addChangeListener(this);

        JTable table = historie.getTable();
        // The table gets the popup listener, the tooltip handler and the selection listener that
        // drives the preview.
        table.addMouseListener(getPopupListener());
        table.addMouseMotionListener(new MouseMotionHandler());
        table.getSelectionModel().addListSelectionListener(this);
        InputMap input = getInputMap(WHEN_IN_FOCUSED_WINDOW);
        ActionMap actionMap = getActionMap();
        // The menu shortcut plus F starts the editor search on the history table anywhere in the
        // dialog.
        actionMap.put("search", new AbstractAction(){
            private static final long serialVersionUID = 0;
            @Override
            public void actionPerformed(ActionEvent e)
            {
                EditorSearchAction.ACTION.actionPerformed(new ActionEvent(historie.getTable(), 0, ""));
            }
        });
        input.put(KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()),
            "search");

        // The ticket data handler runs with cascading execution off and becomes the handler behind
        // the field panel.
        DataEditHandler aufDH = new DataEditHandler( getStartClass(), "BearbeitungData", null, false, this );
        aufDH.setCascadingExecution(false);
        setInternDataHandler(aufDH);
        auftragsDaten.setFieldHandler( getInternDataHandler() );

        // The four custom bundle fields are moved into the add-on panel: left parts in column 0
        // and right parts in column 2 of rows 0, 2, 4 and 6. Then the first three add-on fields
        // are registered with the handler.
        if (additionalFields != null)
        {
            DbFieldValues[] moveFields = auftragsDaten.removeFields(new String[][]
            {
                TBLBUN_BUN1, TBLBUN_BUN2, TBLBUN_BUN3, TBLBUN_BUN4
            });
            for (int i = 0; i < moveFields.length; i++)
                moveFields[i].setVisible(true);
            additionalFields.add(moveFields[0].getLeftComponent(), "0,0");
            additionalFields.add(moveFields[0].getRightComponent(), "2,0");
            additionalFields.add(moveFields[1].getLeftComponent(), "0,2");
            additionalFields.add(moveFields[1].getRightComponent(), "2,2");
            additionalFields.add(moveFields[2].getLeftComponent(), "0,4");
            additionalFields.add(moveFields[2].getRightComponent(), "2,4");
            additionalFields.add(moveFields[3].getLeftComponent(), "0,6");
            additionalFields.add(moveFields[3].getRightComponent(), "2,6");
            for (int i = 0; i < 3; i++)
                getInternDataHandler().addValueField(additionalFields.getField(i));
        }
        itilField = getInternDataHandler().getField(TBLAUF_ITI);
        itilShowBtn = ((LayoutComponent)itilField.getLeftComponent()).getButton();

        // The user handler is a slave of the ticket handler, and the user field panel depends on
        // it. Creating new users from the search panel needs action access -10.
        userData = new DataEditHandler( getStartClass(), "User_ID", TBLAUF_USER, false, this );
        userData.setUserDataFlag();
        userTab.setFieldHandler(userData);
        getInternDataHandler().addSlave(userData);
        DbFieldPanelAdapter panelAdapter = (DbFieldPanelAdapter)(Object)getField(TBLAUF_USER);
        panelAdapter.setDependentHandler(userData);
        DbFieldValuesUserSearchPanelController controller = (DbFieldValuesUserSearchPanelController)panelAdapter.getInternalController();
        if (getStartClass().checkAktionAccess(-10))
            controller.setNewUserCreator(this);

        // Registering for time processing makes timeProcessPut and timeProcessGet run for this
        // dialog.
        getStartClass().getMainTabPanel().addToTimeProcess(this);

        // A default toolbar configuration is stored when the btool option is missing.
        if (getStartClass().getUserOption("btool") == null)
            getStartClass().setUserOption("btool", "atctdtgthtifntktltmtntofptqt");
        checked = ResourceCache.getResourceImage("ticket_close_16.gif");

        add(pan, BorderLayout.CENTER);
    }

    @Override
    public String getCurrentUserDisplayName()
    {
        // The name is built from the owner display name and the last and first name fields of the
        // user handler.
        return UtilityFunctions.getDisplayNameFor(activeData.getOwnerDisplayName(),
            userData.getField(TBLUSER_NACH).getStringValue(),
            userData.getField(TBLUSER_VOR).getStringValue());
    }

    /**
     * Callback for the TicketViewModelProvider interface. Returns the value of
     * the given TicketDbColumn for the active ticket.
     * @return the value of the given field or null if the field is not set
     * @throws NullPointerException
     *             if the dbColumName String[] is null
     */
    @Override
    public Object getFieldValue(String [] dbColumname)
    {
        // Some columns are answered from activeData or the cache rather than a field: the workflow
        // id, the inquiry text with its HTML flag, and the user name looked up from the owner
        // field. Other columns come from a field, or from the add-ons when no field exists.
        if(TBLAUF_WORKFLOW[0].equalsIgnoreCase(dbColumname[0]) &&
            TBLAUF_WORKFLOW[1].equalsIgnoreCase(dbColumname[1]))
        {
            return new Integer(activeData.getWorkflowId());
        }
        if(TBLAUF_AUFTRAG[0].equals(dbColumname[0]) &&
            TBLAUF_AUFTRAG[1].equalsIgnoreCase(dbColumname[1]))
        {
            return new EditorText(activeData.getInquiryText(), activeData.isInquiryHtmlText());
        }
        if(TBLUSER_NAME[0].equals(dbColumname[0]) && TBLUSER_NAME[1].equals(dbColumname[1]))
        {
            if(activeData!= null)
            {
                Number num = (Number)getField(TBLAUF_USER).getValue();
                // A ticket without an owner gives null for the user name.
                if(num == null) return null;
                return cache.getUser(num.intValue()).getName();
            }
            return null;
        }
        DbFieldValues dbf = getField(dbColumname);
        if(dbf == null)
            return getAddonFieldValue(dbColumname);
        return dbf.getValue();
    }

    /**
     * Callback for the TicketViewModelProvider interface. Returns the field for the given table
     * and field name.
     * @return the field for the given db column or null if the field does not exists.
     * @throws NullPointerException if the dbColumName String[] is null
     */
    @Override
    public DbFieldValues getField(String[] name)
    {
        return getInternDataHandler().getField(name);
    }

    /**
     * Returns the collected field values (all changed and unchanged) values
     * @return a Properties object containing the key value pairs in the format
     * "tablename.columname" = value for all fields which can be fetched
     */
    @Override
    public Properties getAllFieldValues()
    {
        return getAllFieldValues(true);
    }

    private Properties getAllFieldValues(boolean displayValues)
    {
        // With displayValues, each non-empty value of a known column is passed through every
        // provider in turn, each one working on the previous result. The bundle id, the formatted
        // ticket id and the user name are then added.
        Properties props = new Properties();
        getInternDataHandler().fetchFieldValues(props);
        for(Object key:props.keySet())
        {
            int column = getColumnForName(key.toString());
            String value = props.getProperty(key.toString());
            if(displayValues && column > -1 && value != null && value.length() > 0)
            {
                for(TableColumnValueProvider provider:customValueProviders)
                {
                    value = provider.getValueAt(value, column).toString();
                    props.setProperty(key.toString(), value);
                }
            }
        }
        try
        {
            // A slave ticket reports its master id as tblBuendel.BunID; a master reads BunID from
            // its result set.
            if ( !activeData.getTicketStateData().isMasterTicket() )
                props.setProperty ( "tblBuendel.BunID", String.valueOf ( this.activeData.getMasterId () ) );
            else props.setProperty("tblBuendel.BunID",
                getInternDataHandler().getResultSet().getString("BunID"));
            props.setProperty("aufidxxx",
                TicketIdFormatter.getTicketID(props.getProperty("tblBuendel.BunID")));
            Object userName = getFieldValue(TBLUSER_NAME);
            if(userName != null)
                props.setProperty("tblUser.Username", (String)userName);
        }
        catch(Exception ex)
        {
            // Errors in the additional entries are logged, and the properties collected so far are
            // still returned.
            HelpDeskClient.stacktraceOut(ex, "Auftragsbearbeitung", getStartClass());
        }
        return props;
    }

    @Override
    public boolean canHideField(DbFieldValues field)
    {
        // The subject field can never be hidden.
        if(field.isDbField(TBLAUF_SUBJ)) return false;
        return true;
    }

    private void markMandatoryFields() {
        // Mandatory flags follow the configuration at level 2; the resource field is always
        // mandatory.
        for (int i = 0; i < DB_MANDATORY_FIELD.length; i++) {
            DbFieldValues mandatoryField = getField(DB_MANDATORY_FIELD[i]);
            mandatoryField.setMandatoryFlag(isMandatoryField(i, 2));
        }
        getInternDataHandler().getField(TBLAUF_RES).setMandatoryFlag(true);
    }

    private boolean checkMandatoryFields(boolean saveChanges) {
        // Runs once per ticket, until a mandatory field becomes invalid again. Invalid mandatory
        // fields are collected and offered in MandatoryFieldPanel; if not all get a value, a
        // warning appears and false is returned. Non-full-editable tickets always pass.
        if(activeData.getTicketStateData().isFullEditable() &&
                                    !activeData.getTicketStateData().mandatoryFieldsChecked()) {
            if(hasMandatoryFields(2)) {
                ArrayList<DbFieldValues> problems = new ArrayList<DbFieldValues>();
                for (int i = 0; i < DB_MANDATORY_FIELD.length; i++) {
                    if (isMandatoryField(i, 2)) {
                        DbFieldValues mandatoryField = getField(DB_MANDATORY_FIELD[i]);
                        if (mandatoryField.hasInvalidValue()) {
                            problems.add(mandatoryField);
                        }
                    }
                }
                if(problems.size() > 0) {
                    MandatoryFieldPanel eingabeAuforderung = new MandatoryFieldPanel(getWindowReferenz() != null
                        ? getWindowReferenz() : getStartClass().getFrame(), this, problems, false);
                    if (!eingabeAuforderung.allValuesSet()) {
                        JOptionPane.showMessageDialog(this,
                                HelpDeskClient.getCombinedTranslation("msgUnvollstaendigAuf",
                                        activeData.getTicketId().toString()),
                                HelpDeskClient.getTranslation("msgUnvollstaendig"), JOptionPane.WARNING_MESSAGE);
                        return false;
                    }
                    // With saveChanges the values entered in the panel are saved at once.
                    if (saveChanges) {
                        saveIntern(false, false, true);
                    }
                }
            }
            activeData.getTicketStateData().setMandatoryFieldsChecked(true);
        }
        return true;
    }

    private boolean checkForMandatoryFieldChanges(DbFieldValues field) {
        // After the first check, a change to a mandatory field resets the checked flag when the
        // value is invalid. The return of isDataChanged lets fieldValueChanged stop when nothing
        // really changed; other fields return true.
        if(activeData.getTicketStateData().isFullEditable() &&
                activeData.getTicketStateData().mandatoryFieldsChecked() &&
                hasMandatoryFields(2)) {
            for (int i = 0; i < DB_MANDATORY_FIELD.length; i++) {
                if (isMandatoryField(i, 2) &&
                        DB_MANDATORY_FIELD[i][1].equals(field.getColumnName()) &&
                        DB_MANDATORY_FIELD[i][0].equals(field.getTableName())) {
                    activeData.getTicketStateData().setMandatoryFieldsChecked(!field.hasInvalidValue());
                    return field.isDataChanged();
                }
            }
        }
        return true;
    }

    /**
     * Called when a field value has changed. Depending on the
     * changed DbFieldValues some actions in the dialog must be done.
     *  @param field field that has changed
     */
    @Override
    public void fieldValueChanged(Changeable field)
    {
        // A cleared user field gives no user.
        if(field.isDbField(TBLAUF_USER))
        {
            // A cleared user field gives a null value and thus no user in the user tab.
            Number val = (Number)field.getValue();
            UserModel user = val != null ? cache.getUser(val.intValue()) : null;
            ticketUserDataTab.setUserDisplayName(user);
        }
        // Test for mandatory field. If a mandatory field was changed recheck the
        // changed field
        if(!checkForMandatoryFieldChanges(field.getField())) return;

        // check for subject change
        if(field.isDbField(TBLAUF_SUBJ) && activeData.getTicketStateData().isFullEditable()) {
            activeData.getTicketStateData().setBasicDataChanged(true);
        }
        String dbTable = field.getTableName();
        // Changes to the ticket tables are ignored unless the ticket is full editable, and any
        // change the controller does not accept is ignored too.
        if ((!activeData.getTicketStateData().isFullEditable() && ("tblAuftraege"
            .equals(dbTable) || "tblBuendel".equals(dbTable)) || !controller.changeAccepted(activeData, field.getField())))
            return;
        setSaveButtonConfig();

        // Changes to these basic fields mark the basic data as changed. Category changes check the
        // resource for the category, resource changes may show a resource message, and ITIL
        // changes update the ITIL buttons.
        if (field.isDbField(TBLAUF_PRIO) || field.isDbField(TBLAUF_RES)
                || field.isDbField(TBLAUF_ITI) || field.isDbField(TBLAUF_KLA)
                || field.isDbField(TBLAUF_KATEG) || field.isDbField(TBLAUF_USER)
                || field.isDbField(TBLUSER_GEB) || field.isDbField(TBLUSER_BGR)
                || (getStartClass().getMainTabPanel().getFreeField() != null
                    && field.isDbField(getStartClass().getMainTabPanel().getFreeField()))
            )
        {
            if(field.isDbField(TBLAUF_KATEG))
                FieldUtilFunctions.checkResourceForCategory(field.getField(), getField(TBLAUF_RES));

            if(field.isDbField(TBLAUF_RES))
                ResMsgInputBox.checkForRessourceMessage((DataObject)field.getValue(), this);

            activeData.getTicketStateData().setBasicDataChanged(true);

            if(field.isDbField(TBLAUF_ITI))
            {
                // The basic ITIL type counts as changed when the second object of the current and
                // the loaded ITIL entry differ; this disables the ITIL menu and the show button.
                DataObject aktItil = (DataObject)itilField.getValue();
                DataObject loadItil = cache.getData(7, false).getDao(activeData.getItilType().getItilId());
                activeData.getTicketStateData().setItilBasicTypeChanged(UtilFunctions.getSimpleInt(aktItil.getObjects()[1])
                        != UtilFunctions.getSimpleInt(loadItil.getObjects()[1]));
                if(itilMain != null)
                    itilMain.setEnabled(activeData.getTicketStateData().hasWriteAccess() && !activeData.getTicketStateData().isItilBasicTypeChanged());
                itilShowBtn.setEnabled(activeData.getTicketStateData().hasWriteAccess() && activeData.getNumberOfAccessibleItilRelations() > 0 &&
                    !activeData.getTicketStateData().isItilBasicTypeChanged());
            }

            // recalculate deadline if the prio or resource is changed
            if(getStartClass().isOptionSet(256) && (field.isDbField(TBLAUF_PRIO)
                    || field.isDbField(TBLAUF_RES)) ) {
                // With option 256 the deadline is recalculated from the changed priority. A
                // resource change recalculates it only if the priority has also been changed.
                if(field.isDbField(TBLAUF_PRIO)) {
                    getInternDataHandler().getField(TBLAUF_DEADL).setInternValue(
                            getStartClass().getMainTabPanel().calculatDeadline(getInternDataHandler(),
                            getField(TBLAUF_RES),field.getField(),activeData.getDeadlineReferenzDate()), false);
                }
                else {
                    DbFieldValues prioField = getInternDataHandler().getField(TBLAUF_PRIO);
                    if(prioField.isValueChanged())  {
                        getInternDataHandler().getField(TBLAUF_DEADL).setInternValue(
                                getStartClass().getMainTabPanel().calculatDeadline(getInternDataHandler(),
                                field.getField(), prioField, activeData.getDeadlineReferenzDate()), false);
                    }
                }
            }
        }
    }

    private void configPreviewPanel(boolean visible)
    {
        if(visible)
        {
            if(!previewEditor.isVisible())
            {
                verticalSplit.setDividerSize(5);
                // The stored split is a percentage; values outside 5 % to 95 % fall back to 60 %.
                // For example, BeSplit 98 gives 0.98, which is out of range, so 0.6 is used.
                int currentVertical = getStartClass().getUserProfilInt("BeSplit", 60);
                double doubl = (double)currentVertical/100;
                if(doubl > .95 || doubl < .05)
                    doubl = .6;
                verticalSplit.setDividerLocation(doubl);
                getStartClass().setUserOption("BeSplitVis", "true");
            }
        }
        else
        {
            // Before hiding, a positive divider position is saved, so showing the preview again
            // restores it.
            if(verticalSplit.getDividerLocation() > 0)
                saveDividerLocation();
            getStartClass().setUserOption("BeSplitVis", "false");
            verticalSplit.setDividerSize(0);
        }
        previewEditor.setVisible(visible);
    }

    /**
     * Snapshot of the dialog settings, taken after each load and save, which resetToSaved and
     * resetActionBox restore.
     */
    private Properties initialSettings;

  /**
   * Stores the divider position of the vertical split pane as percentage in the user options.
   */
  private void saveDividerLocation() {
    if (previewEditor.isVisible()) {
      // Converts the divider position into a percentage of the pane height. For example, a divider
      // at 295 with a height of 500 gives (300 * 100) / 500 = 60. Heights below 10 are skipped,
      // which also avoids a division by zero.
      int height = verticalSplit.getHeight();
      int zwischen = (verticalSplit.getDividerLocation() + 5) * 100; // wieso ist immer 5ab?
      if (height < 10) {
        return; // Keine Höhe definiert
      }
      int vp = zwischen / height;
      getStartClass().setUserOption("BeSplit", String.valueOf(vp));
    }
  }

  /**
   * Chanegs the preview of this dialiog subsequently.
   *
   * @param e a ListSelectionEvent object
   */
  @Override
  public void valueChanged(ListSelectionEvent e) {
    // Updates run only with the preview visible and after the selection has settled.
    if (previewEditor.isVisible() && !e.getValueIsAdjusting()) {
      setPreviewText();
    }
  }
  
  /**
   * Ändert den angezeigten Text des Editors.
   */
  private void setPreviewText() {
    // No selected row leaves the preview text unchanged.
    int index = historie.getTable().getSelectedRow();
    if (index > -1) {
      ReaStep step = historie.getReaStepAt(index);
      previewEditor.setText(step.getWas(), step.isHtml());
    }
  }
  
  /**
   * Checks if during the edit of the ticket a new resource or status is set
   * which produces a step in master ticket slaves an should cause a slave
   * Bearbeitung dialog open.
   *
   * @param prepareShow If the auftrag shall be force visible.
   */
  private void checkForNewSlaveStep(final boolean prepareShow) {
    // Falls ein neuer RES aktiv wird, oder status am sclave verändert wird, ist das an den
    // master weiterzugeben. Dafür muss ein ganzer Step-Datansatz vorbereitet werden, der danach
    // mit an den master geht. Dieser wird normal wie bei den anderen tickets behandelt, aber an den Server gesendet.
    final int resultierenderBearbeitungsStatus = bearbeitenTab.newStepProduced(prepareShow);
    // -1 means the editing tab produced no step. Otherwise the step is built in the background,
    // the slave status set, and the master's version raised through setBuendelStatus with its
    // current status.
    if (resultierenderBearbeitungsStatus != -1) {
      LockPane.callInPool(this, new AsyncWorker<Object[], Object[]>() {

        @Override
        public Object[] call() throws Exception {
          // The BunID from the result set is the master id of this slave ticket.
          int bid = getInternDataHandler().getResultSet().getInt("BunID");
          DataObject aktRes = cache.getData(1, false).getDao(activeData.getCurrentResourceId());
          ReaStep step = bearbeitenTab.getRealisierung(aktRes, bid, activeData.getTicketId(), userData.getResultSet(), prepareShow, activeData, this);
          // und jetzt den Step am Master auslösen. Vorher den master step anlegen, und den slavestep referenzieren
          Auftragsbearbeitung masterBearbeitungDialog = null;
          if ( step != null ) {
            int folgeStatus = step.getAktion().getResultingStatus().getStatusId();
            // Den Slave Status setzen, falls neuer Step am Master veranlasst worden ist.
            getStartClass().setSlaveStatus(activeData.getTicketId(), folgeStatus);
            activeData.setCurrentStatus(folgeStatus);
            masterBearbeitungDialog = getStartClass().getMainTabPanel().getOrderDialog(bid);
            int masterStatus;
            // The master status comes from an open master dialog or, when none is open, from the
            // server.
            if ( masterBearbeitungDialog != null ) {
              masterStatus = masterBearbeitungDialog.getCurrentStatus();
            } else {
              int[] status_res = getStartClass().getBundleStatus(bid);
              masterStatus = status_res[0];
            }
            // Die neue Version muss jetzt an den Master gemerkt werden.
            activeData.setServerUpdateVersion(getStartClass().setBuendelStatus(bid, masterStatus, -1, 0));
          }
          return new Object[]{step, masterBearbeitungDialog};
        }

        @Override
        public void onFailure(Throwable ex) {
          HelpDeskClient.stacktraceOut(ex, "Auftragsbearbeitung", getStartClass());
        }

        @Override
        public void onSuccess(Object[] data) {
          // Only with prepareShow is the step shown: in an open master dialog, and as a
          // non-editable clone in this dialog together with the new status and the main tab.
          if ( data[0] != null && prepareShow ) {
            ReaStep step = (ReaStep)data[0];
            if ( data[1] != null ) {
              ((Auftragsbearbeitung)data[1]).addStep(step, activeData.getServerUpdateVersion(), false);
            }
            // Den aktuellen Step klonen, und in diesem Dialog als view step anhängen.
            ReaStep insertStep = step.clone();
            insertStep.setEditableButton(false);
            addStep(insertStep, activeData.getServerUpdateVersion(), true);
            // und den Status aktualisieren
            DbFieldValues statusFeld = getField(HelpDeskDialog.TBLBUN_STATUS);
            statusFeld.setValue(cache.getData(0, false).getDao(activeData.getCurrentStatus()));
            // Und die history anzeigen.
            tab.setSelectedComponent(auftragsPanel);
          }
        }
      });
    }
  }

  /**
   * Saves the ticket values.
   *
   * @param showChanges if the changes shall be shown in first place
   * @param forceVisible if the ticket should be shown after a successfull save operation.
   * @param fireEvent if an event should be fired
   * @return 0 or 1 if saved or nothing to save, -1 if the save failed or was cancelled
   */
  private int saveIntern(boolean showChanges, boolean forceVisible, boolean fireEvent) {
    // Order: the Save event may veto, then the step from the editing tab is checked for status
    // rules, and nothing is done when nothing changed. Non-full-editable tickets only save bundle
    // fields. Otherwise resource, ITIL, priority, deadline and owner changes become steps, the
    // status and version are sent, and the list is refreshed.
    if (fireEvent) {
      try {
        controller.fireTicketActionEvent(null, activeData, VetoableTicketActionEvent.ActionType.Save);
      } catch (TicketVetoException e) {
        return -1;
      }
    }
    // Read before saving, since saveChanges resets the field flags and indexing below needs to
    // know whether the subject changed.
    boolean subjectChanged = getInternDataHandler().getField(TBLAUF_SUBJ).isDataChanged();
    int resultierenderBearbeitungsStatus = -1;
    // A disabled editing tab means no step is considered.
    if (tab.isEnabledAt(tab.indexOfComponent(bearbeitenTab))) {
      // returns -1 if no step was produced
      resultierenderBearbeitungsStatus = bearbeitenTab.newStepProduced(forceVisible);
      // A resulting status from 100 to 399 counts as a basic data change, which affects the flag
      // sent with the status below.
      if (resultierenderBearbeitungsStatus >= 100 && resultierenderBearbeitungsStatus < 400) {
        activeData.getTicketStateData().setBasicDataChanged(true);
      }
    }
    if (resultierenderBearbeitungsStatus >= 300) { // dann ist eine Nachfrage nach eines gemeinsamen Endes sinnvoll
      // The extra question appears only when this ticket runs its own workflow.
      if (activeData.getWorkflowId() == activeData.getTicketId().intValue()) {
        if (0 != JOptionPane.showConfirmDialog(this, HelpDeskClient.getTranslation("msgWfFinish"),
                HelpDeskClient.getTranslation("AuftragEnde"), JOptionPane.YES_NO_OPTION)) {
          return -1;
        }
      }
    }
    if (resultierenderBearbeitungsStatus == 150) { // Wiedervorlage
      // A resubmission date that conflicts with the deadline aborts the save.
      if (bearbeitenTab.isWiedervorlageDeadlineConflict(getFieldValue(HelpDeskDialog.TBLAUF_DEADL))) {
        return -1;
      }
    }
    addonSave();
    // Nothing changed and no step: 0, before any mandatory field check.
    if (!getInternDataHandler().isChanged() && !historie.isChanged() && resultierenderBearbeitungsStatus == -1) {
      return 0;
    }
    if (!activeData.getTicketStateData().isFullEditable()) {
      try {
        // Without full edit rights only the tblBuendel fields are written; errors are logged and 0
        // is returned.
        saveChanges(false);
      } catch (Exception er) {
        HelpDeskClient.stacktraceOut(er, "Auftragsbearbeitung", getStartClass());
      }
      if (showChanges) {
        setSaveButtonConfig(); // You have to reset the buttons
      }
      return 0;
    }

    int success = 0;
    if (!checkMandatoryFields(false)) {
      return -1;
    }

    if (resultierenderBearbeitungsStatus != -1) { // only changes from the step panels, so this method is sufficient here for the events
      try {
        bearbeitenTab.fireHelpdeskActionEvent(activeData);
      } catch (TicketVetoException e) {
        // now make all changes undone - and notify UI
        Properties origProps = new Properties();
        // The current edit tab state is copied into origProps and restored later on the event
        // queue, after the events from notifyUpdate have run.
        bearbeitenTab.setPropertiesForRestore(origProps);
        activeData.notifyUpdate();
        controller.fireTicketSelectionChangedEvent(activeData);
        // do the settings in a later point of time, as otherwise there might be some events fired resetting the field values erroneously
        SwingUtilities.invokeLater(new Runnable() {

          @Override
          public void run() {
            bearbeitenTab.restoreSettings(origProps);
          }
        });
        return -1;
      }
    }

    boolean eskalation = false;
    boolean showFirstTab = false;
    int mailTyp = 0;
    // resource: reuse the current object if unchanged, otherwise load the previous one
    DbFieldValues resField = getInternDataHandler().getField(TBLAUF_RES);
    final DataObject aktRes = (DataObject)resField.getValue();
    Object aktDeadlineValue = getInternDataHandler().getField(TBLAUF_DEADL).getValue();
    DataObject loadRes;
    // Unchanged values keep the same instance, so later tests compare references. A changed
    // resource is an escalation; when showing changes, losing edit rights ends showing, and a
    // resource the user is not a member of makes the result 1.
    if (aktRes.key == activeData.getCurrentResourceId()) {
      loadRes = aktRes;
    } else {
      eskalation = true;
      if (showChanges) { // Zugriffsrecht verlieren
        showChanges = getStartClass().isEditable(200, aktRes.key);
        if (!showChanges) {
          if (getStartClass().isRessourceMember(aktRes.key) == -1) {
            success = 1; // wenn das ticket in eine gar nicht angemeldete nutzerressource geht, dann zugriffsrecht verlieren.
          } else {
            activeData.getTicketStateData().setWriteAccess(false);
          }
        }
      }
      // loadRes becomes the resource stored in activeData, the left side of the escalation step.
      loadRes = cache.getData(1, false).getDao(activeData.getCurrentResourceId());
    }
    // ITIL type
    final DataObject aktItil = (DataObject)itilField.getValue();
    DataObject loadItil;
    if (aktItil.key == activeData.getItilType().getItilId()) {
      loadItil = aktItil;
    } else {
      // The loaded ITIL and priority objects come from the cache only when the key changed,
      // keeping instance identity for unchanged values.
      loadItil = cache.getData(7, false).getDao(activeData.getItilType().getItilId());
    }

    // priority
    final DataObject aktPrio = (DataObject)getInternDataHandler().getField(TBLAUF_PRIO).getValue();
    DataObject loadPrio;
    if (aktPrio.key == activeData.getCurrentPriority()) {
      loadPrio = aktPrio;
    } else {
      loadPrio = cache.getData(2, false).getDao(activeData.getCurrentPriority());
    }

    try {
      final int thisAufID = activeData.getTicketId();
      if (resultierenderBearbeitungsStatus != -1) {
        // A finishing step first gets the time summary from the ticket references, shown when
        // requested, and the ticket is no longer owned.
        if (resultierenderBearbeitungsStatus >= 300) { // the ticket is finished
          ReaStep zeiten = null;
          try {
            zeiten = getStartClass().getMainTabPanel().getTicketReferences(thisAufID).noticeFinished();
            if (showChanges && zeiten != null) {
              initStepForHistory(zeiten, true);
            }
          } catch (Exception ex) {
            ex.printStackTrace();
          }
          activeData.getTicketStateData().setTicketOwned(false);
        }

        ReaStep step = null;
        // On the event thread the step is built through LockPane.callAndWait; on other threads
        // getRealisierung is called directly without a worker.
        if (SwingUtilities.isEventDispatchThread()) {
          DataObject fLoadRes = loadRes;
          step = LockPane.callAndWait(this, new AsyncWorker<ReaStep, Void>() {

            @Override
            public ReaStep call() throws Exception {
              return bearbeitenTab.getRealisierung(fLoadRes, thisAufID, thisAufID, userData.getResultSet(), forceVisible, activeData, this);
            }

            @Override
            public void onFailure(Throwable caught) {
              HelpDeskClient.stacktraceOut(caught, "Auftragsbearbeitung", getStartClass());
            }

            @Override
            public void onSuccess(ReaStep t) {
            }
          });
        } else {
          step = bearbeitenTab.getRealisierung(loadRes, thisAufID, thisAufID, userData.getResultSet(), forceVisible, activeData, null);
        }
        // A null step means the user cancelled; the editing tab is selected again and -1 returned.
        if (step == null) { // ReaktionsTypDialog wurde abgebrochen.
          if (tab.getSelectedComponent() != bearbeitenTab) {//tab kann auch von außerhalb noch geändert worden sein
               tab.setSelectedComponent(bearbeitenTab);
          }
          return -1;
        }

        if (resultierenderBearbeitungsStatus >= 300) {
          mailTyp = 4;
          // When a step both finishes and escalates, the escalation is written first if the new
          // resource is editable, and then counts as done.
          if (eskalation) { // wenigstens erst mal den alten Step speichern
            // Es kann sein, dass ein Schritt sowohl Status- als auch Ressourcenänderungen macht.
            if (getStartClass().isEditable(200, aktRes.key)) {
              eskalieren(loadRes, aktRes, resField, true, showChanges);
              loadRes = aktRes;
            }
            eskalation = false;
          }
        } else
          if (!showChanges) {
            // Without showing changes the ticket leaves the open-ticket list.
            getStartClass().getMainTabPanel().removeFromOpenTickets(thisAufID, this);
          }
        // The new step is expanded when expandable; for a resulting status of 300 or more (other
        // than -100), text editability is recomputed for the new resource.
        if (showChanges) {
          step.setExpand(step.isExpandable());
          initStepForHistory(step, true);
          int status = step.getAktion().getResultingStatus().getStatusId();
          DataObject folgeStatus = cache.getData(0, false).getDao(status);
          if (folgeStatus.key != -100 && folgeStatus.key >= 300) {
            activeData.getTicketStateData().setTextChangeable(getStartClass().isTextEditable(folgeStatus.key, aktRes.key));
          }
          // The main tab is selected after the save when the user saved from the editing tab.
          showFirstTab = tab.getSelectedComponent() == bearbeitenTab;
        }
      }
      saveAllCurrentChangesAsReaSteps(showChanges);
      if (aktItil != loadItil) { // loaded and current object are the same instance if unchanged
        ItilModel itil = cache.getItilTyp(aktItil.key);
        activeData.setItilType(itil);
        if (activeData.getTicketStateData().isItilBasicTypeChanged()) {
          if (activeData.getNumberOfItilRelations() > 0 || activeData.isPublishedItilMasterTicket()) {
            // With relations or a published master, the loaded basic type decides: 0 removes the
            // link to the master, any other value turns the problem into an incident and drops the
            // published flag.
            if (UtilFunctions.getSimpleInt(loadItil.getObjects()[1]) == 0) {
              getStartClass().removeItilLinkToMaster(thisAufID);
            } else {
              getStartClass().makeProblemToIncident(thisAufID);
              activeData.setPublishedItilMasterTicket(false);
            }
          }
          activeData.getTicketStateData().setItilBasicTypeChanged(false);
        }
        // Each change step has the form "old -> new"; this one uses action -15, priority action 3,
        // deadline -17 and owner -10.
        ReaStep step = new ReaStep(getStartClass(), this, -1, loadItil.toString() + " -> " + aktItil.toString(), null,
                                   false, true, resultierenderBearbeitungsStatus < 300, cache.getAction(-15), null,
                                   null, null, null, null, null, null, null, 0);

        getStartClass().getMainTabPanel().addRealisierung(this, thisAufID, false, false, null, step);
        if (showChanges) {
          initStepForHistory(step, true);
        }
      }
      if (aktPrio != loadPrio) {
        activeData.setCurrentPriority(aktPrio.key);
        ReaStep step = new ReaStep(getStartClass(), this, -1, loadPrio.toString() + " -> " + aktPrio.toString(), null,
                                   false, true, resultierenderBearbeitungsStatus < 300, cache.getAction(3), null,
                                   null, null, null, null, null, null, null, 0);

        getStartClass().getMainTabPanel().addRealisierung(this, thisAufID, false, false, null, step);
        if (showChanges) {
          initStepForHistory(step, true);
        }
      }
      String deadlineChanges = getDeadlineChange(activeData.getDeadlineDate(), (Date)aktDeadlineValue);
      if (deadlineChanges != null) {
        activeData.setDeadlineDate(aktDeadlineValue == null ? null : new Timestamp(((Date)aktDeadlineValue).getTime()));
        ReaStep step = new ReaStep(getStartClass(), this, -1, deadlineChanges, null,
                                   false, true, resultierenderBearbeitungsStatus < 300, cache.getAction(-17), null,
                                   null, null, null, null, null, null, null, 0);

        getStartClass().getMainTabPanel().addRealisierung(this, thisAufID, false, false, null, step);
        if (showChanges) {
          initStepForHistory(step, true);
        }
      }

      // owner
      if (activeData.getOwnerID() != getInternDataHandler().getField(TBLAUF_USER).getIntValue()) {
        DbFieldValues fieldUser = getInternDataHandler().getField(TBLAUF_USER);
        String usern = fieldUser.getStringValue();
        if (usern != null) {
          DbFieldValues userField = getInternDataHandler().getField(TBLAUF_USER);
          if (userField.getValue() != null) {
            activeData.setOwnerID(userField.getIntValue());
            // The user field's string value holds the numeric user id, parsed here to fetch the
            // new owner from the cache.
            int userID = Integer.valueOf(usern);
            UserModel newOwner = cache.getUser(userID);
            usern = newOwner.getUsername();
            String newUserDisplayName = UtilityFunctions.getDisplayNameFor(usern, userData.getField(TBLUSER_NACH).getStringValue(),
                                                                           userData.getField(TBLUSER_VOR).getStringValue());
            ReaStep step = new ReaStep(getStartClass(), this, -1, activeData.getOwnerDisplayName() + " -> " + newUserDisplayName, null,
                                       false, true, resultierenderBearbeitungsStatus < 300, cache.getAction(-10), null,
                                       null, null, null, null, null, null, null, 0);

            getStartClass().getMainTabPanel().addRealisierung(this, thisAufID, false, false, null, step);
            if (showChanges) {
              initStepForHistory(step, true);
              // When showing changes, the owner data is reread from the user handler so name and
              // e-mail follow the new owner.
              activeData.readUserData(userData.getResultSet());
              resetUserInfos(); // update name and email for owner in this dialog
            }
            getStartClass().setNewTicketOwner(userID, thisAufID);
            activeData.setTicketOwner(newOwner);
          } else {
            activeData.setOwnerID(-1);
          }
        } else {
          activeData.setOwnerID(-1);
        }
        // The user field is marked unchanged after the owner step, so the next save does not
        // repeat it.
        fieldUser.setDataChanged(false);
      }

      if (eskalation) {
        if (getStartClass().checkAktionAccess(8)) {
          JPanel manualEscalationPanel = ((DbFieldDropDownBox)(Object)resField).getSpecialContentPanel();
          // Keep status keeps a real status from the step (above 99), otherwise -1, which below
          // falls back to the status field. Without keep status the escalation sets 103 when
          // showing changes and 101 otherwise.
          if (((ManualEscalationPanel)(Object)manualEscalationPanel).isKeepStatus()) {
            resultierenderBearbeitungsStatus = resultierenderBearbeitungsStatus > 99 ? resultierenderBearbeitungsStatus
                    : -1;
            ((ManualEscalationPanel)(Object)manualEscalationPanel).setKeepStatus(false); // reset it in case it is reused.
          } else {
            if (showChanges) {
              resultierenderBearbeitungsStatus = 103;
            } else {
              resultierenderBearbeitungsStatus = 101;
            }
          }
        }
        try {
          TicketReferences tr = getStartClass().getMainTabPanel().getTicketReferences(thisAufID);
          if (tr != null && showChanges) {
            // The ticket references learn the new resource; status 101 is passed as true.
            tr.setResource(aktRes, resultierenderBearbeitungsStatus == 101);
          }
        } catch (Exception ex) {
          ex.printStackTrace();
        }

        eskalieren(loadRes, aktRes, resField, false, showChanges);
        mailTyp = 3;
      }
      int flag = 0;
      // Below 100 the status field value is used and the flag stays 0; otherwise the flag is 4. A
      // basic data change then makes it -2 or -4 for an unchanged status and 2 for a new one. For
      // example, step status 200, current 103 and changed data give flag 2.
      if (resultierenderBearbeitungsStatus < 100) {
        resultierenderBearbeitungsStatus = getInternDataHandler().getField(TBLBUN_STATUS).getIntValue();
      } else {
        flag = 4;
      }
      if (activeData.getTicketStateData().isBasicDataChanged()) {
        if (activeData.getCurrentStatus() == resultierenderBearbeitungsStatus) {
          flag = flag == 0 ? -2 : -4;
        } else {
          flag = 2;
        }
      }
      activeData.setCurrentStatus(resultierenderBearbeitungsStatus);

      // setBuendelStatus returns the new version; a finished ticket stores 0.
      int version = getStartClass().setBuendelStatus(thisAufID, resultierenderBearbeitungsStatus, flag, mailTyp);
      if (resultierenderBearbeitungsStatus >= 300) {
        version = 0;
      }
      activeData.setServerUpdateVersion(version);

      // The status field follows only when a new status was sent (flag above 0).
      if (activeData.getTicketStateData().isBasicDataChanged() && flag > 0) { // a new status was set, so we need to change this in the field also
        getInternDataHandler().getField(TBLBUN_STATUS).setValue(cache.getData(0, false).getDao(resultierenderBearbeitungsStatus));
      }
      // A subject change among the basic data triggers indexing of the ticket text.
      if (activeData.getTicketStateData().isBasicDataChanged() && subjectChanged) { // Indizieren
        indizieren();
      }
      if (showChanges && success < 1) {// auftrag wurde nicht verschoben
        // When the ticket stays with the user, the controls are recomputed and a refresh runs in a
        // separate thread.
        resetState();
        getStartClass().startThread(new Runnable() {

          @Override
          public void run() {
            getStartClass().forceRefreshCycle();
          }
        });
      }
      // Change flags are cleared, and with forceVisible listeners get the new state.
      activeData.getTicketStateData().setBasicDataChanged(false);
      activeData.clearChanges();
      if (showFirstTab) {
        tab.setSelectedComponent(auftragsPanel);
      }
      if (forceVisible) {
        activeData.notifyUpdate();
        controller.fireTicketSelectionChangedEvent(activeData);
      }
    } catch (Exception er) {
      // Any exception makes the result -1 after logging, which skips the list refresh.
      success = -1;
      HelpDeskClient.stacktraceOut(er, "Auftragsbearbeitung", getStartClass());
    }
    if (success > -1) {
      if (listDlg != null) {
        listDlg.reloadOrderIfNecessary(activeData.getTicketId(), resultierenderBearbeitungsStatus);
      }
    }
    // The snapshot is retaken after every save attempt that reaches here, so resetToSaved returns
    // to this state.
    initialSettings = getCurrentSettings();
    ticketUserDataTab.setUserDisplayName(activeData.getTicketOwner());
    return success;
  }

    /**
     * The TicketViewModel for this dialog!
     */
    private TicketProcessingAdapter ticketViewModel;

  private void resetState() {
    // Recomputes enabled and editable state of every control from TicketStateData, resource rights
    // and session privileges. It then notifies data listeners and the add-ons; finishSteps,
    // timeProcessGet and the ITIL actions call it after state changes.
    TicketStateData ticketState = activeData.getTicketStateData();
    ResourceModel resource = (ResourceModel)cache.getResource(activeData.getCurrentResourceId());
    UserModelWithPermission sessionUser = getStartClass().getSessionOwner();
    boolean fullEditable = ticketState.isFullEditable();
    boolean limitedEditable = ticketState.isLimitedEditable();
    boolean hasWriteAccess = ticketState.hasWriteAccess();
    boolean smtpPossible = getStartClass().isSmtpAvailable() && limitedEditable;
    boolean reactivatable = ticketState.isReactivatable();
    boolean isNullOwner = getInternDataHandler().getField(TBLAUF_USER).getValue() == null;
    
    //buttons deactivate if readonly or protected requirements
    if (reactivationBtn != null) {
      reactivationBtn.setEnabled(reactivatable);
    }
    if (splitTicketBtn != null) {
      splitTicketBtn.setEnabled(fullEditable || reactivatable);
    }
    emailBtn.setEnabled(smtpPossible);
    if (emailAlleBtn != null) {
      emailAlleBtn.setEnabled(smtpPossible);
    }

    //the history buttons are only enabled if the ticket has an owner
    historyUserButton.setEnabled(!isNullOwner);
    historyKennungButton.setEnabled(!isNullOwner);

    // The workflow button needs no workflow on the ticket, full edit rights and workflows allowed
    // by the state coordinator.
    workflowExecute.setEnabled(activeData.getWorkflowId() <= 0 && fullEditable && controller.getStateCoordinator().workflowsPossible());
    linkedTickets.setEnabled(hasWriteAccess && !ticketState.isItilBasicTypeChanged());
    if (itilMain != null) {
      itilMain.setEnabled(hasWriteAccess && !ticketState.isItilBasicTypeChanged());
    }
    setSaveButtonConfig();
    //the ticket fields are only editable if the ticket is editable at all
    //and the session user has write access to tickets of the current resource
    boolean isEditableByAuthorizedUser = isEditableByAuthorizedUser(ticketState);
    // Ticket fields are editable only for an owned, valid master ticket in an editable status, and
    // only with write access to the current resource.
    getInternDataHandler().setComponentState(false, isEditableByAuthorizedUser && sessionUser.hasWriteAccessToTicketsInResource(activeData.getCurrentResourceId()));
    // Protected ITIL types need privilege 4096 to change the type.
    itilField.setEditable((!activeData.getItilType().isProtectedType() || getStartClass().hasPrivilege(4096)) && fullEditable);
    itilShowBtn.setEnabled(hasWriteAccess && activeData.getNumberOfAccessibleItilRelations() > 0 && !ticketState.isItilBasicTypeChanged());
    // tooltip of the ITIL relation button
    if (!itilShowBtn.isEnabled()) {
      itilShowBtn.setToolTipText(HelpDeskClient.getTranslation("ItilNoLink"));
    }
    else if (activeData.getItilType().isMasterType()) {
      itilShowBtn.setToolTipText(itilRelation);
    }
    else {
      itilShowBtn.setToolTipText(itilProb);
    }
    //the edit tab is deactivated if it shouldn't be editable
    int index = tab.indexOfComponent(bearbeitenTab);
    // The editing tab follows limited editability; when it is disabled while selected, the first
    // tab is selected first.
    if (tab.isEnabledAt(index) != limitedEditable) {
      //if this tab was selected, and it can't be edited afterwards then jump back to first tab
      if (!limitedEditable && tab.getSelectedIndex() == index) {
        tab.setSelectedIndex(0);
      }
      tab.setEnabledAt(index, limitedEditable);
    }
    // User fields are enabled only for an owned master ticket with an owner.
    userData.setComponentState(true, ticketState.isTicketOwned() && ticketState.isMasterTicket() && activeData.getTicketOwner() != null);
    if (userData.getSuccess()) {
      UserModel ticketOwner = activeData.getTicketOwner();
      //if the ticket has an owner id or the user has the privilege 8
      userTab.setEditable((activeData.getOwnerID() != 0 || getStartClass().hasPrivilege(8)) &&
                          //and the ticket owner exists
                          ticketOwner != null && !ticketOwner.isDeleted());
    }
    //the user field is deactivated if the ticket shouldn't be editable
    boolean canChangeUser = getStartClass().checkAktionAccess(-10) && fullEditable && // this worker is allowed to change?
                            (resource.isDeleted() || (resource.getRights() & 2) > 0); //AND the curr resource is deleted or has the rights flag 2
    getInternDataHandler().getField(TBLAUF_USER).setEditable(canChangeUser);
    // Step edit buttons follow text editability and NON_EDITABLE; buttons already in that state
    // are left alone.
    for (int i = 0; i < historie.getReaStepCount(); i++) {
      ReaStep step = historie.getReaStep(i);
      boolean newEditableState = aktionIsEditable(step.getAktion().getActionId(), ticketState.isTextChangeable());
      if (newEditableState != step.isEditableButton()) {
        step.setEditableButton(newEditableState);
      }
    }
    notifier.fireDataChangeEvent(activeData);
    addonLoad(true);
  }

  /** checks if the tab fields are editable by authorized user **/
  protected boolean isEditableByAuthorizedUser(TicketAccessState ticketState) {
    // Protected so a subclass can change the rule. It requires master, valid, editable status and
    // owned, but not write access to the resource.
    boolean isTicketTheoreticallyEditable = ticketState.isMasterTicket() && ticketState.isValid() && ticketState.isEditableStatus() && ticketState.isTicketOwned();
    return isTicketTheoreticallyEditable;
  }

  private void checkMessages() {
    // Messages are shown on the event thread; from any other thread the display is queued with
    // invokeLater.
    if (activeData != null && activeData.getTicketStateData().messageAvailable()) {
      //the message dialog must be shown in the GUI thread
      if (!EventQueue.isDispatchThread()) {
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            showMessage();
          }
        });
      }
      else {
        showMessage();
      }
    }
  }

  private void showMessage() {
    //only if not internal update
    if (!activeData.isInternalUpdate()) {
      JOptionPane.showMessageDialog(this, activeData.getTicketStateData().getMessage(), activeData.getTicketStateData().getMessageTitle(), JOptionPane.INFORMATION_MESSAGE);
    }
    else {
      activeData.setInternalUpdate(false);
    }
    activeData.getTicketStateData().messageDisplayed();
  }

  /**
   * Completes the loaded steps: fills the inquiry step, sets the html flag for new steps
   * and sets the expand state of the history steps.
   */
  private void completeSteps() {
    // Steps are visited from index 0, the newest. The inquiry step gets the text, HTML flag,
    // reference and save command from activeData, and the first inquiry or mail step (-7, -9 or
    // -12) decides whether new steps use HTML.
    int textCount = 0, userActionCount = 0, expandedSteps = 0;
    // the html flag for new steps is only taken from the first matching step
    boolean htmlMailFlagGesetzt = false;
    int stepCount = activeData.getStepCount();
    for (int i = 0; i < stepCount; i++) {
      ReaStep step = activeData.getStepAt(i).getStep();
      ActionModel aktion = step.getAktion();
      if (activeData.getInquiryId() == step.getReaId()) { //is the inquiry step
        //then we fill the inquiry and the ticket id, as well as the save command
        step.setWas(activeData.getInquiryText());
        step.setHtml(activeData.isInquiryHtmlText());
        step.setDbReferenz(activeData.getTicketId());
        step.setSaveCommand("Change_AufText");
        if (!htmlMailFlagGesetzt) {
          activeData.getTicketStateData().setNewStepsHtml(step.isHtml());
          htmlMailFlagGesetzt = true;
        }
      }
      else if (!htmlMailFlagGesetzt && (aktion.getActionId() == -7 || aktion.getActionId() == -9 || aktion.getActionId() == -12)) {
        activeData.getTicketStateData().setNewStepsHtml(step.isHtml());
        htmlMailFlagGesetzt = true;
      }
      boolean aktUser = aktionIsUserAction(aktion.getActionId());
      boolean aktHasText = step.getWas() != null && step.getWas().length() > 0;
      if (step.isExpandable()) {
        if (aktHasText) {
          textCount++;
        }
        if (aktUser) {
          userActionCount++;
        }
        switch (historieExpandState) {
          //expands all steps; with more than 25 steps only the first 5 and the last one
          case 1 :
            // expandedSteps counts only expandable steps already expanded. For example, with 30
            // steps the first five expandable steps and step 29 are expanded; with 25 or fewer
            // every expandable step is.
            if (stepCount <= 25 || i == stepCount - 1 || expandedSteps < 5) {
              expandedSteps++;
              step.setExpand(true);
            }
            break;
          //only the first step with text is expanded
          case 4 :
            // textCount grows before the switch, so it is 1 exactly at the first text step; later
            // steps are set to collapsed explicitly.
            step.setExpand(aktHasText && textCount == 1);
            break;
          //the first step with text and the first user action are expanded
          case 8 :
            step.setExpand(((aktHasText && textCount == 1) || (aktUser && userActionCount == 1)));
            break;
          default :
            break;
        }
      }
    }
  }
  
  public UserListEntry2 createNewUser() {
    // The new user is created with the group and department field values of this ticket.
    return UserDataUtilities.createNewUser(getStartClass(), ticketUserDataTab, getField(TBLAUF_USER), getField(TBLUSER_GEB).getValue(), getField(TBLUSER_BGR).getValue());
  }

  /**
   * Shows the ToolTip in the table of the history once for each row/column.
   */
  private class MouseMotionHandler extends MouseMotionAdapter {

    // currently shown column
    private int currentShowColumn = - 1;

    // currently shown row
    private int currentShowRow = - 1;

    // displayed text
    private String displayedString;

    /**
     * A new tooltip is computed only when the mouse enters another cell; rows outside the table
     * and model columns from 18 up clear it.
     */
    public void mouseMoved(MouseEvent evt) {
      int x = evt.getX();
      TableSortModel tsm = (TableSortModel) historie.getTable().getModel();
      int theColumn = tsm.getModelIndexFor(x);
      int row = historie.getRowIndexAtY(evt);
      if (row > - 1 && theColumn < 18) {
        if (currentShowRow != row || currentShowColumn != theColumn) {
          currentShowRow = row;
          currentShowColumn = theColumn;
          // Only the columns in DISPLAYABLES_TOOLTIPS get a tooltip.
          if (UtilFunctions.isOnPosition(currentShowColumn, DISPLAYABLES_TOOLTIPS) != - 1) {
            Object obj = tsm.getValueAt(currentShowRow, currentShowColumn);
            setToolTip(obj, tsm, x);
          }
          else {
            setToolTip(null, null, 0);
          }
        }
      }
      else {
        setToolTip(null, null, 0);
      }
    }

    /**
     * This method sets the tooltip of the history table. Shows only a tooltip if width of text
     * is higher than the visible column
     * @param obj the Object for tooltip display
     * @param tsm the table sortmodel to calculate the column width
     * @param xpos x-position of the mouse
     */
    private void setToolTip(Object obj, TableSortModel tsm, int xpos) {
      // Shows the full cell text only when it needs more room than the visible part of the column.
      // For example, a text 120 pixels wide (124 with padding) in a column 100 wide gets a
      // tooltip.
      ExtendedTableColumn col = (tsm != null ? (ExtendedTableColumn) tsm.getColumn(xpos) : null);
      String str = "";
      int width = 0;
      if (obj instanceof DataObject) {
        str = ((DataObject) obj).getDisplayString();
      }
      else if (obj instanceof Timestamp) {
        // a timestamp is displayed formatted by the cell renderer
        FormatTableCellRenderer ftcr = (FormatTableCellRenderer) col.getCellRenderer();
        str = ftcr.getFormatedValue(obj);
      }
      else if (obj != null) {
        str = obj.toString();
      }
      if (!str.equals(displayedString)) {
        JTable table = historie.getTable();
        if (col != null) {
          displayedString = str;
          if (displayedString.length() > 0) {
            FontMetrics fm = table.getFontMetrics(historie.getTable().getFont());
            int len = fm.stringWidth(displayedString) + 4;
            //need the view-index to know, what columns lay left
            int colIndex = tsm.getViewIndexFor(xpos);
            DefaultTableColumnModel dtcm = (DefaultTableColumnModel) tsm.getTableHeader().getColumnModel();
            int leftColumnsWidth = 0;
            for (int i = 0; i < colIndex; i++) {
              leftColumnsWidth += dtcm.getColumn(i).getWidth();
            }
            JScrollPane scrollPane = (JScrollPane) historie.getComponent(0);
            int tableWith = scrollPane.getSize().width;
            JScrollBar sb = scrollPane.getVerticalScrollBar();
            //if the scrollbar is visible decrease table width by scrollbar width
            if (sb.isVisible()) {
              tableWith -= sb.getWidth();
            }
            sb = scrollPane.getHorizontalScrollBar();
            //if the table is scrolled we have to take this into account
            if (sb.isVisible() && sb.getValue() > 0) {
              //if the offset of the horizontal scroll is greater then the width of the columns
              //to the left or the visible table width + the scroll offset is too small
              //to show the whole column
              if (sb.getValue() > leftColumnsWidth || tableWith + sb.getValue() < leftColumnsWidth + col.getWidth()) {
                len = tableWith;
              }
            }
            //otherwise add the part of the column that lies outside the visible table
            else if (tableWith < leftColumnsWidth + col.getWidth()) {
              len += (leftColumnsWidth + col.getWidth() - tableWith);
            }
            //if the text is to long, show tooltip
            if (len > col.getWidth()) {
              width = len;
            }
          }
        }
        if (width > 0) {
          table.setToolTipText(displayedString);
        }
        else {
          table.setToolTipText(null);
        }
      }
    }
  }
  
  /**
   * Returns this dialog.
   */
  @Override
  public HelpDeskDialog getHdDialog() {
    return this;
  }

  /**
   * Returns the view model of the current ticket.
   *
   * @return the current ticket view model
   */
  public TicketViewModel getCurrentTicketViewModel() {
    return ticketViewModel;
  }

  /**
   * Returns the actions that are currently available for the ticket.
   * @return the Array of currently possible Aktions.
   */
  protected ActionModel[] getCurrentAvailableActions() {
    // Available actions come from the state coordinator of the controller.
    return controller.getStateCoordinator().getAvailableActions();
  }
  
  public boolean commit(boolean fireEvent) {
    // Full-editable tickets save with changes shown; 1 closes the dialog and a negative result
    // returns false. Limited-editable tickets forward a step to the master and show it.
    if(activeData.getTicketStateData().isFullEditable()) {
      int result = saveIntern(true, true, fireEvent);
      if(result > 0) {
        handleDialogClose(true, true);
      } else if(result < 0) {
        return false;
      }
    } else if(activeData.getTicketStateData().isLimitedEditable()) {
      checkForNewSlaveStep(true);
    }
    return true;
  }

  public ContextToolbarPanel getToolbarPanel() {
    return toolPanel;
  }

  /**
   * Restores the initial settings of the edit tab and resets its action box.
   */
  public void resetActionBox() {
    // Restores the edit tab from the last snapshot and resets its action box.
    bearbeitenTab.restoreSettings(initialSettings);
    bearbeitenTab.resetActionBox();
  }
  
  public void closeTicket(int delayTime) {
    // Unusable data is ignored; otherwise the delay restriction is set on the ticket references
    // before closing.
    if(activeData.isUseable()) {
      TicketReferences ref = getStartClass().getMainTabPanel().getTicketReferences(activeData.getTicketId());
      ref.setDelayRestrictions(delayTime);
      handleDialogClose(true, true);
    }
  }

  //
  // <<<----------------------- implement the TicketDialog ------------------------------
  //
  
  public Component getDisplayComponent() {
    return this;
  }

  public ConvertablePanel getInformationsPanel() {
    return navigationAndMainButtonPanel.getInfoPanel();
  }
  
  //
  // <<<-------------------- implement the UserDataChangeListener ---------------------------
  //

  public void userDataChanged(UserModel user) {
    if(activeData != null && activeData.isUseable()) {
      // Only a change to the user currently shown as owner updates the handler and the owner data;
      // the change is marked ignorable so it needs no save.
      int loadedId = ((Number)userData.getValue()).intValue();
      //if User-ID equal then change the owner data
      if(loadedId == user.getKey()) {
        UserDataUtilities.updateUserData(TBLUSER_NAME, userData, user);
        //set the owner phone number
        activeData.setOwnerPhoneNumber(user.getTelefon());
        activeData.setTicketOwner(user);
        activeData.setOwnerDisplayName(user.getUsername(), user.getSurname(), user.getFirstname());
        //we do not need to save after change this field -> set ignorable
        activeData.getTicketStateData().setIgnorableChange(true);
        resetUserInfos();
      }
    }
  }

  /**
   * These setters replace shared state directly without reloading any panel.
   */
  public void setActiveData(TicketValues values) {
    this.activeData = values;
  }

  public void setHistorie(Historie hist) {
    this.historie = hist;
  }

  public void setUserData(DataEditHandler data) {
    this.userData = data;
  }

  public void setBundleSlaves(LinkedItemsPanel panel) {
    this.bundleSlaves = panel;
  }

	public void handlePopupEvent(MouseEvent e)
		{
		// The clicked row is selected unless it already is. Only model columns from 3 up provide a
		// value to copy, formatted by the column's renderer when it has a format.
		DefaultTableColumnModel dtcm = (DefaultTableColumnModel)historie.getTable().getColumnModel();
		int theColumn = dtcm.getColumnIndexAtX(e.getX());
		ExtendedTableColumn targetCol = (ExtendedTableColumn)dtcm.getColumn(theColumn);
		int row = historie.getRowIndexAtY(e);
		ListSelectionModel selmo = historie.getTable().getSelectionModel();
		if (!selmo.isSelectedIndex(row))
			{
			selmo.setSelectionInterval(row, row);// erstmal die geklickte Zeile auswählen
			}
		Object targetObject = (targetCol.getModelIndex() > 2) ? historie.getTable().getModel()
				.getValueAt(row, targetCol.getModelIndex()) : null;
		if ((targetObject != null) && (targetCol.getCellRenderer() instanceof FormatTableCellRenderer))
			{
			targetObject = ((FormatTableCellRenderer)targetCol.getCellRenderer()).getSimpleFormattedValue(targetObject);
			}
		ArrayList<ReaStep> selectedRows = historie.getSelectedRows();
		boolean singleSelection = (selectedRows.size() == 1);
		// Copying a cell needs exactly one selected row; copying rows writes all selected rows in
		// the visible column order.
		CopyAction ca = new CopyAction(targetObject, this);
		ca.setEnabled(ca.isEnabled() && singleSelection);
		ReaStep currentSelectedStep = selectedRows.size() > 0? selectedRows.get(0) : null;
		StringBuffer buf = new StringBuffer();
		ArrayList<ExtendedTableColumn> columns = TableColumnDefinitionData.getVisibleColumns(buf, dtcm);
		for (int i = 0; i < selectedRows.size(); i++)
			{
			ReaStep step = selectedRows.get(i);
			TableColumnDefinitionData.writeInBuffer(historie.rowDataToArray(step), columns, buf);
			}
		CopyAction caRow = new CopyAction(buf.toString(), this);
		JPopupMenu popup = new JPopupMenu();
		Object headerValue = targetCol.getHeaderValue();
		if (headerValue != null)
			{
			JMenuItem menItem = new JMenuItem(HelpDeskClient.getCombinedTranslation("CopyCell", headerValue.toString()),
					ResourceCache.getResourceImage("copy_clipboard_16.gif"));
			menItem.setEnabled(ca.isEnabled());
			menItem.addActionListener(ca);
			popup.add(menItem);
			}
		popup.add(HelpDeskClient.getMenuItem("copy_clipboard_16.gif", "CopyListSel", caRow));
		if (currentSelectedStep != null)
			{
			ActionModel aktion = currentSelectedStep.getAktion();
			// Mail steps (-7) offer send again and forward; answer and forward need full edit
			// rights.
			if (aktion.getActionId() == -7)
				{
				popup.addSeparator();
				JMenuItem jmi = HelpDeskClient.getMenuItem("mim.png", "EmailAgain", new SendAction(currentSelectedStep, this,
						SendAction.TYPE.SEND_AGAIN));
				jmi.setEnabled(activeData.getTicketStateData().isFullEditable());
				popup.add(jmi);

				jmi = HelpDeskClient.getMenuItem("mim.png", "EmailForward", new SendAction(currentSelectedStep, this,
						SendAction.TYPE.FORWARD));
				jmi.setEnabled(activeData.getTicketStateData().isFullEditable());
				popup.add(jmi);
				}
			else if (aktion.getActionId() == -9
					|| (aktion.getActionId() == 4 && currentSelectedStep.getEmailAbsender() != null && currentSelectedStep
							.getEmailAbsender().length() > 0))
				{
				popup.addSeparator();
				// For action 4 a clone is used: a sender on the sperrlist property is replaced by
				// the owner address, and the subject becomes the description.
				if (aktion.getActionId() == 4) // email annehmen, die Absenderangaben ein wenig berichtigen
					{
					currentSelectedStep = currentSelectedStep.clone();
					if (Email.isNotAllowed(currentSelectedStep.getEmailAbsender(),
							getStartClass().getInstanceProperty("sperrlist", "").toCharArray()))
						{
						currentSelectedStep.setEmailAbsender(userData.getField(TBLUSER_EMAIL).getStringValue().trim());
						}
					currentSelectedStep.setDescription(getInternDataHandler().getField(TBLAUF_SUBJ).getStringValue());
					}
				JMenuItem jmi = HelpDeskClient.getMenuItem(ResourceCache.getResourceImage("mim.png"),
						HelpDeskClient.getTranslation("EmailUser") + " ...", "EmailUser", new SendAction(currentSelectedStep, this,
								SendAction.TYPE.ANSWER));
				jmi.setEnabled(activeData.getTicketStateData().isFullEditable());
				popup.add(jmi);

				jmi = HelpDeskClient.getMenuItem("mim.png", "EmailForward", new SendAction(currentSelectedStep, this,
						SendAction.TYPE.FORWARD));
				jmi.setEnabled(activeData.getTicketStateData().isFullEditable());
				popup.add(jmi);
				}

			// Edit and print need an expandable, editable action and one selected row; the edit
			// item appears only when text can be changed.
			boolean editableAction = currentSelectedStep.isExpandable()
					&& aktionIsEditable(aktion.getActionId(), true);
			if (activeData.getTicketStateData().isTextChangeable())
				{
				JMenuItem menuItem = HelpDeskClient.getMenuItem("ticket_edit_16.gif", "EditRow", new EditStepAction(
						currentSelectedStep, this));
				menuItem.setEnabled(editableAction && singleSelection);
				popup.add(menuItem);
				}
			JMenuItem print = HelpDeskClient.getMenuItem("print_preview_16.gif", "PrintRow", new PrintStepAction(
					currentSelectedStep, this));
			print.setEnabled(editableAction && singleSelection);
			popup.add(print);
			}
		// The popup is shown later on the event queue through PopupShow.
		SwingUtilities.invokeLater(new PopupShow(e, popup));
		}

	private BaseEditor getEditor()
		{
		// Text blocks go into the editable editor of the selected history step, else into the edit
		// tab's editor, or nowhere.
		if (historie.isShowing())
			{
			BaseEditor edi = historie.getSelectedEditableEditor();
			return edi;
			}
		else if (bearbeitenTab.isShowing())
			{
			return bearbeitenTab.getEditor();
			}
		else
			{
			return null;
			}
		}

	public void popupMenuWillBecomeVisible(PopupMenuEvent e)
		{
			// The text block popup is filled for the current editor each time it opens. The ITIL
			// items follow master type, relations and publish state; protected types need
			// permission 0x1000 to remove or clear links.
			if (e.getSource() == textbPopup)
				configTextBausteinPopup(textbPopup, getEditor(), getName());
			else if (e.getSource() == itilPopup)
				{
					itilMasterItems.setEnabled(activeData.getItilType().isMasterType());
					itilAdd.setEnabled(!activeData.getItilType().isMasterType());
					if (activeData.getItilType().isMasterType())
						{
						itilPublish.setEnabled(!activeData.isPublishedItilMasterTicket());
						itilRemovePublish.setEnabled(activeData.isPublishedItilMasterTicket());
						}
					int permissions = getStartClass().getSessionOwner().getPermissions();
					itilRemove.setEnabled(!activeData.getItilType().isMasterType()
							&& activeData.getNumberOfItilRelations() > 0
							&& (!activeData.getItilType().isProtectedType() || (permissions & 0x1000) > 0));
					itilClear.setEnabled(activeData.getItilType().isMasterType()
							&& activeData.getNumberOfItilRelations() > 0
							&& (!activeData.getItilType().isProtectedType() || (permissions & 0x1000) > 0));
					itilShowMaster.setEnabled(!activeData.getItilType().isMasterType()
							&& activeData.getNumberOfAccessibleItilRelations() > 0);
					itilShowRelated.setEnabled(activeData.getNumberOfAccessibleItilRelations() > 0);
				}
		}

	public String[] getHighlightList()
		{
		// Null without a list dialog.
		return (listDlg == null) ? null : listDlg.getHighlightList();
		}

	public void loadTicket(int aufid, int bunid)
		{
		// Slave tickets load as non-master, then the master id is set.
		loadTicket(aufid, false);
		activeData.setMasterId(bunid);
		}

	public void loadTicket(int idx, boolean masterTicket)
		{
		// Mandatory flags and the expand mode are set before the load, and the filters are reset;
		// the snapshot is taken after loading starts.
		markMandatoryFields();

		historieExpandState = getHistorieExpandTypeSettings();
		historie.clear();
		subOrdersFilter = false;

		// The new TicketValues replaces the shared state before the loader gets it.
		activeData = new TicketValues(new Integer(idx), masterTicket, this, getStartClass());

		loader.loadTicketData(activeData);

		ticketViewModel.reset(activeData);

		// if ActiveData.isUpdate == false(new Ticket) further settings now
		initialSettings = getCurrentSettings();
		}

	private void resetUserInfos()
		{
		// The label begins with three spaces and "#" plus the formatted ticket number; owner,
		// group field and phone number are appended when an owner name exists. A read mode note is
		// added while the ticket is not owned.
		currentLabelText = "   #" + numberFormatter.format(activeData.getTicketId());
		if (activeData.getOwnerDisplayName() != null)
			{
			currentLabelText += " " + activeData.getOwnerDisplayName() + " (" + userData.getField(TBLUSER_GEB).getStringValue()
					+ ')' + activeData.getOwnerPhoneNumber();
			}

		if (labelTabIndex > -1)
			{
			tab.setTitleAt(labelTabIndex, currentLabelText
					+ (activeData.getTicketStateData().isTicketOwned() ? "" : HelpDeskClient
							.getTranslation("TicketOpenReadMode")));
			}
		else
			{
			getWindowReferenz().setTitle(
					currentLabelText
							+ (activeData.getTicketStateData().isTicketOwned() ? "" : HelpDeskClient
									.getTranslation("TicketOpenReadMode")));
			}
		ticketUserDataTab.setUserDisplayName(activeData.getTicketOwner());
		}

	public void loadingFailed(TicketValues errorConfig)
		{
		// Only the current ticket counts. Unusable data shows an error and closes the dialog on
		// the event queue; otherwise loading continues through the selection event.
		if (activeData == errorConfig)
			{
			if (!errorConfig.isUseable())
				{
				// something wrong with this dialog...
				SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
							{
							JOptionPane.showMessageDialog(Auftragsbearbeitung.this, HelpDeskClient.getCombinedTranslation(
									"msgTicketLoadingFailed", String.valueOf(errorConfig.getTicketId())), HelpDeskClient
									.getTranslation("Fehler"), JOptionPane.ERROR_MESSAGE);
							handleDialogClose(true, true);
							}
					});
				}
			else
				{
				// continue loading tabs
				controller.fireTicketSelectionChangedEvent(activeData);
				}
			}
		}

	public void initStepForHistory(ReaStep step, boolean newStep)
		{
		// The edit button follows text editability; the step is shown only when the filters allow
		// it, and always gets this dialog as listener.
		step.setEditableButton(aktionIsEditable(step.getAktion().getActionId(), activeData.getTicketStateData()
				.isTextChangeable()));
		if (canShow(step))
			{
			historie.addTopReaStep(step);
			}
		step.addActionListener(this);
		if (newStep)
			{
			// New steps are also inserted at index 0 of activeData, keeping newest first.
			activeData.addStep(0, new StepWrapper(step, step.getAttachments() != null));
			}
		}

	private void updateTicketHistory()
		{
		logger.log(Level.INFO, "update ticket history");

		boolean attachments = false;
		// Steps are visited from oldest to newest and added on top, so the newest ends first;
		// steps already in the table are matched by id and skipped.
		for (int i = activeData.getStepCount() - 1; i >= 0; i--)
			{
			ReaStep step = activeData.getStepAt(i).getStep();

			boolean foundInList = false;
			for (int n = 0; n < historie.getReaStepCount(); n++)
				{
				ReaStep historyStep = historie.getReaStepAt(n);
				if (historyStep.getReaId() == step.getReaId())
					{
					foundInList = true;
					break;
					}
				}
			if (!foundInList)
				{
				attachments = attachments || activeData.getStepAt(i).hasAttachments();
				initStepForHistory(step, false);
				}
			}

		// When new steps have attachments, every step's list is cleared and the listeners reload
		// them.
		if (attachments)
			{
			for (int i = 0; i < activeData.getStepCount(); i++)
				{
				ReaStep step = activeData.getStepAt(i).getStep();
				step.setAttachments(null);
				}
			notifier.fireDataChangeEvent(activeData);
			}
		}

	private void configProcessingTab(ActionModel[] allAllowedActions)
		{
		// Full-editable tickets get all actions, and on first load the initial state;
		// limited-editable ones get the reduced slave set.
		if (activeData.getTicketStateData().isFullEditable())
			{
			bearbeitenTab.setActions(allAllowedActions);
			if (!activeData.isUpdate())
				{
				bearbeitenTab.setInitialState();
				bearbeitenTab.setPropertiesForRestore(initialSettings);
				}
			}
		else if (!activeData.getTicketStateData().isFullEditable() && activeData.getTicketStateData().isLimitedEditable())
			{
			// limited editable
			bearbeitenTab.reduceActionsForSlave(allAllowedActions);
			}
		else
			bearbeitenTab.setActions(allAllowedActions);
		}

	public void finishSteps(ActionModel[] allAllowedActions)
		{
		// Only the first load rebuilds the history, adding oldest first so the newest is on top,
		// then selects row 0.
		if (!activeData.isUpdate())
			{
			historie.clear();
			completeSteps();
			for (int i = activeData.getStepCount() - 1; i >= 0; i--)
				{
				initStepForHistory(activeData.getStepAt(i).getStep(), false);
				}

			JTable table = historie.getTable();
			table.requestFocus();
			table.getSelectionModel().setSelectionInterval(0, 0);
			}

		configProcessingTab(allAllowedActions);

		if (textBsteinBtn != null && textBsteinBtn.isEnabled())
			{
			auftragsTabTextbausteinEnabled = false;
			textBsteinBtn.setEnabled(auftragsTabTextbausteinEnabled);
			}

		TicketStateData ticketState = activeData.getTicketStateData();
		int ticketId = activeData.getTicketId();

		if (ticketState.isFullEditable())
			{
			// A full-editable ticket in status 100 or 101 is set to 103 on opening, and the
			// returned version stored.
			if (activeData.getCurrentStatus() == 100 || activeData.getCurrentStatus() == 101)
				{
				try
					{
					activeData.setServerUpdateVersion(getStartClass().setBuendelStatus(ticketId, 103, 0, 0));
					}
				catch (Exception ex)
					{
					HelpDeskClient.stacktraceOut(ex, "Auftragsbearbeitung", getStartClass());
					}
				}

			if (restoreProperties != null)
				{
				restoreSettings(restoreProperties);
				restoreProperties = null;
				}
			}
		setToolTip(getInternDataHandler().getField(TBLAUF_SUBJ).getStringValue());
		// Slave tickets are loaded only for a master with sub-tickets, and not after an internal
		// update.
		if (!ticketState.isMasterTicket() || activeData.getNumberOfSubTickets() < 1)
			bundleSlaves.setVisible(false);
		else
			{
			if (!activeData.isInternalUpdate())
				{
				new LoadSlaveTickets(getStartClass(), bundleSlaves, ticketId, ticketState);
				}
			}

		if (!activeData.isUpdate())
			{
			new LoadLinkedTickets(getStartClass(), linkedTickets, ticketId, ticketState);
			}

		resetState();
		UserModelWithPermission sessionUser = getStartClass().getSessionOwner();
		// Field vetoes from the allowed actions apply only when the ticket is editable for this
		// user and resource.
		if (isEditableByAuthorizedUser(ticketState)
				&& (sessionUser.hasWriteAccessToTicketsInResource(activeData.getCurrentResourceId())))
			{
			blockOutVetoedFields(allAllowedActions);
			setSaveButtonConfig();
			}

		// Move buttons are disabled in an own window or when the ticket is outside the list.
		if ((getWindowReferenz() != null) || (!listDlg.isInListScope(activeData)))
			navigationAndMainButtonPanel.setMoveOptions(0, null);
		navigationAndMainButtonPanel.showDefaultInfo();
		checkMessages();
		getStartClass().getMainTabPanel().noticeOpen(ticketId, this);
		addonLoad(true);
		}

	/**
	 * Applies the field editability of the given model to the dialog fields.
	 */
	public void updateWithTicketProcessingModel(TicketViewModel source)
		{
		// An editable field is also enabled; a non-editable field only loses editability, keeping
		// its enabled state.
		Map<String, Boolean> editableInfo = source.getFieldEditabilityInfo();
		Set<String> keys = editableInfo.keySet();
		for (String key : keys)
			{
			DbFieldValues field = getFieldByCustomId(key);
			if (field != null)
				{
				boolean editable = editableInfo.get(key);
				field.setEditable(editable);
				if (editable)
					{
					field.setEnabled(true);
					}
				}
			}
		}

	private void blockOutVetoedFields(ActionModel[] allAllowedActions)
		{
		boolean isDeadlineAllowed = false;
		boolean isPrioAllowed = false;
		boolean isEmailAllowed = false;
		boolean isItilAllowed = false;
		boolean isFinishAllowed = false;
		boolean isEscalatable = false;

		// Scans the allowed actions: -17 deadline, 3 priority, -7 e-mail, -15 ITIL, 2 finish, 8
		// escalation. Missing actions lock the matching field or button.
		for (int i = 0; i < allAllowedActions.length; i++)
			{
			if (allAllowedActions[i].getActionId() == -17)
				isDeadlineAllowed = true;
			else if (allAllowedActions[i].getActionId() == 3)
				isPrioAllowed = true;
			else if (allAllowedActions[i].getActionId() == -7)
				isEmailAllowed = true;
			else if (allAllowedActions[i].getActionId() == -15)
				isItilAllowed = true;
			else if (allAllowedActions[i].getActionId() == 2)
				isFinishAllowed = true;
			else if (allAllowedActions[i].getActionId() == 8)
				isEscalatable = true;
			}
		DbFieldValues resource = getField(TBLAUF_RES);
		if (resource != null && !isEscalatable)
			resource.setEditable(false);
		DbFieldValues deadline = getField(TBLAUF_DEADL);
		if (deadline != null && !isDeadlineAllowed)
			deadline.setEditable(isDeadlineAllowed);
		DbFieldValues prio = getField(TBLAUF_PRIO);
		if (prio != null && !isPrioAllowed)
			prio.setEditable(isPrioAllowed);
		if (emailAlleBtn != null && !isEmailAllowed)
			emailAlleBtn.setEnabled(isEmailAllowed);
		if (emailBtn != null && !isEmailAllowed)
			emailBtn.setEnabled(isEmailAllowed);
		if (itilMain != null && !isItilAllowed)
			itilMain.setEnabled(isItilAllowed);

		// keep the state of the show button while the field editability changes
		boolean itilLinksAvailable = itilShowBtn.isEnabled();
		itilField.setEditable(isItilAllowed);
		itilShowBtn.setEnabled(itilLinksAvailable);

		// Finishability set here is read by setSaveButtonConfig.
		activeData.getTicketStateData().setFinishable(isFinishAllowed);
		}

  public void saveStep( final ReaStep step, final BaseEditor editor )
  {
    // Plugins update the step first. The editor text is then stored with its HTML flag through the
    // step's save command, after which either the last editor is recorded (option 4) or the text
    // is indexed.
    LockPane.callInPool( this, new DefaultAsyncWorker<Void, Void>( HelpDeskClient.getTranslation( "Speichern" ) + " ...", //
                                                                   false, this )
    {
      @Override
      public Void call() throws Exception
      {
        Document doc = editor.getEditor().getDocument();
        for( PluginStepEditing handler : stepChangesHandler )
          handler.stepUpdate( editor, activeData.getTicketId(), step.getReaId(), "Change_AufText".equals( step.getSaveCommand() ), this );
        CommandHandler.PreparedStatementWrapper pst = getStartClass().getCommandHandler().getPreparedStatement( "HDS", step.getSaveCommand(), 3, false );
        try
        {
          String text = null;
          // HTML documents of the editor's own type are written with its HTML writer without style
          // spans; any other document gives plain text.
          if( doc instanceof InetHtmlDocument )
          {
            Writer out = new StringWriter();
            InetHtmlWriter writer = new InetHtmlWriter( out, doc.getDefaultRootElement() );
            writer.setAllowStyleSpan( false );
            writer.write();
            text = out.toString();
          }
          else
            text = doc.getText( 0, doc.getLength() );
          pst.setString( 1, text );
          step.setWas( text );
          boolean ishtml = editor.isHtml();
          pst.setBoolean( 2, ishtml );
          step.setHtml( ishtml );
          pst.setInt( 3, step.getDbReferenz() );

          pst.execute();

          // With option 4 the name of the editing user is recorded for the ticket and sent to the
          // list; otherwise the ticket is indexed.
          if( getStartClass().isOptionSet( 4 ) )
          {
            int bid = activeData.getTicketId();
            try
            {
              pst.close();
            }
            catch( Throwable e )
            {
            }
            pst = getStartClass().getCommandHandler().getPreparedStatement( "HDS", "letzterBearbeiterIndex", 2, false );

            pst.setString( 1, getStartClass().getUserDisplayName() );
            pst.setInt( 2, bid );
            pst.execute();

            if( listDlg != null )
              listDlg.setBearbeiter( bid, getStartClass().getUserDisplayName() );
            getStartClass().triggerTextChanges( bid );
          }
          else
            indizieren();
        }
        finally
        {
          try
          {
            pst.close();
          }
          catch( Throwable e )
          {
          }
        }
        return null;
      }

      @Override
      public void onSuccess( Void result )
      {
        // After a successful save the step refreshes its displayed text.
        step.setText();
      }
    } );
  }

  @Override
  public void actionPerformed( ActionEvent evt )
  {
    // Dispatches commands by their string; unknown ones only give debug output.
    String acc = evt.getActionCommand();

    if( "BUTTON_COMMIT".equals( acc ) )
    {
      commit( true );
    }
    else if( "BUTTON_OK".equals( acc ) || "BUTTON_CANCEL".equals( acc ) )
    {
      // OK saves and closes; Cancel closes without saving.
      handleDialogClose( "BUTTON_CANCEL".equals( acc ), true );
    }
    else if( "Auftragsliste".equals( acc ) )
    {
      if( handleDialogChange( true ) )
        handleDialogClose( true, true );
    }
    else if( "undo".equals( acc ) )
    {
      reaktivieren();
    }
    else if( "Zoom".equals( acc ) )
    {
      // The field panel is hidden while the zoom toggle is selected.
      auftragsDaten.setVisible( !( (JToggleButton)evt.getSource() ).isSelected() );
    }
    else if( "Suchen".equals( acc ) )
    {
      EditorSearchAction.ACTION.actionPerformed( new ActionEvent( historie.getTable(), ActionEvent.ACTION_FIRST, null ) );
    }
    else if( "ConvertTicketToArticle".equals( acc ) )
    {
      // Unsaved tickets are not converted. Otherwise the article page for this ticket opens below
      // the base URL in a new browser window.
      if( isChanged() )
      {
        // ticket has unsaved changes
        JOptionPane.showMessageDialog( this, HelpDeskClient.getTranslation( "ConvertTicketToArticleUnsaved" ) );
      }
      else
      {
        try
        {
          // open knowledge base article editor for this ticket
          getStartClass().getAppletContext().showDocument(
                  new URL( getStartClass().getBaseUrl(), "knowledgebase/newarticlefromticket/" + activeData.getTicketId().intValue() ), "_blank" );
        }
        catch( MalformedURLException e )
        {
          e.printStackTrace();
        }
      }
    }
    else if( "START_EDITING".equals( acc ) ) // Textbaustein aktivieren/deaktivieren
    {
      // START_EDITING enables textBsteinBtn while the text is changeable and it is off.
      if( textBsteinBtn != null && activeData.getTicketStateData().isTextChangeable() && !textBsteinBtn.isEnabled() ) // if not Textbaustein is currently enabled
      {
        auftragsTabTextbausteinEnabled = true;
        textBsteinBtn.setEnabled( auftragsTabTextbausteinEnabled );
      }
    }
    else if( "STOP_EDITING".equals( acc ) ) // Textbaustein aktivieren/deaktivieren
    {
      // STOP_EDITING keeps the button on only while another step's editor is still editable.
      if( textBsteinBtn != null && auftragsPanel == tab.getSelectedComponent() )
      {
        //check if the "Bearbeiten-Button" should be enabled
        if( auftragsTabTextbausteinEnabled != textBsteinBtn.isEnabled() )
          textBsteinBtn.setEnabled( auftragsTabTextbausteinEnabled );

        if( textBsteinBtn.isEnabled() ) // if Textbaustein is currently enabled
        {
          auftragsTabTextbausteinEnabled = false;
          for( int n = 0; n < historie.getReaStepCount(); n++ )
          {
            ReaStep rstep = historie.getReaStep( n );
            if( rstep != evt.getSource() )
            {
              HistorieEditor stepEditor = rstep.getEditor();
              if( stepEditor != null && stepEditor.isEditable() )
              {
                auftragsTabTextbausteinEnabled = true;
                break;
              }
            }
          }
          textBsteinBtn.setEnabled( auftragsTabTextbausteinEnabled );
        }
      }
    }
    else if( "ReaStep_change".equals( acc ) )
    {
      // nothing to do for this command
    }
    else if( "ReaStep_save".equals( acc ) )
    {
      // The source step saves its own editor.
      ReaStep step = (ReaStep)evt.getSource();
      saveStep( step, step.getEditor() );
    }
    else if( "neuFenster".equals( acc ) )
    {
      int aufid = activeData.getTicketId();

      // Opens this ticket in an own window with the current settings, saving and closing this
      // dialog first.
      openOrder( aufid, ' ' + UtilityFunctions.getDisplayNameFor( userData.getField( TBLUSER_NAME ).getStringValue(), userData.getField( TBLUSER_NACH ).getStringValue(),
                                                                  userData.getField( TBLUSER_VOR ).getStringValue() ), true, getCurrentSettings() );
    }
    else if( "EmailUser".equals( acc ) || "EmailSendAll".equals( acc ) )
    {
      // E-mail needs the mandatory fields; the window key gets "a" appended until free. For
      // example, "105_42_" in use gives "105_42_a".
      if( checkMandatoryFields( true ) )
      {
        final Email email = new Email( getStartClass(), "105", this, activeData.getTicketId(), activeData.getTicketStateData().isNewStepsHtml() );
        final boolean messageForAll = "EmailSendAll".equals( acc );
        FinalOperation after = new FinalOperation()
        {
          @Override
          public void everythingDone()
          {
            setEmailValues( email, messageForAll, null, SendAction.TYPE.ANSWER );
          }
        };
        String key = "105_" + activeData.getTicketId().intValue() + "_";
        while( getStartClass().getMainTabPanel().existsKey( key ) )
          key += "a";
        getStartClass().getMainTabPanel().openWindow( getWindowReferenz(), key, "#" + activeData.getTicketId() + " " + " E-Mail", email, after );
      }
    }
    else if( "BUTTON_MOVE_FIRST".equals( acc ) )
    {
      handleMoves( true, true );
    }
    else if( "BUTTON_MOVE_PREVIOUS".equals( acc ) )
    {
      handleMoves( false, false );
    }
    else if( "BUTTON_MOVE_NEXT".equals( acc ) )
    {
      handleMoves( true, false );
    }
    else if( "BUTTON_MOVE_LAST".equals( acc ) )
    {
      handleMoves( false, true );
    }
    else if( "ItilAdd".equals( acc ) )
    {
      // An existing relation with an unknown master is resolved first.
      if( activeData.getNumberOfItilRelations() > 0 && activeData.getItilMasterTicketId() == -1 )
      {
        activeData.setItilMasterTicketId( getStartClass().checkMasterAccess( activeData.getTicketId(), true ) );
      }
      ItilLinkIncidentToProblem ilitp = new ItilLinkIncidentToProblem( getStartClass(), this, activeData.getItilMasterTicketId() ); //popup dialog for master adding
      if( ilitp.okOption() )
      {
        int newValue = ilitp.selectionValue();
        if( activeData.getItilMasterTicketId() != newValue )
        {
          try
          {
            // A link counts as significant when there was no master or no accessible relation;
            // then the controls are recomputed.
            boolean significantChange = activeData.getItilMasterTicketId() == -1 || activeData.getNumberOfAccessibleItilRelations() == 0;
            activeData.setItilMasterTicketId( newValue );
            activeData.setServerUpdateVersion( getStartClass().linkIncidentToProblem( newValue, activeData.getTicketId() ) );
            activeData.setNumberOfItilRelations( 1 );
            activeData.setNumberOfAccessibleItilRelations( 1 );
            if( significantChange ) // If it is a significant change, reset the state
            {
              resetState();
              controller.fireTicketSelectionChangedEvent( activeData );
            }
          }
          catch( Exception er )
          {
            HelpDeskClient.stacktraceOut( er, Auftragsbearbeitung.class.getSimpleName(), getStartClass() );
          }
        }
      }
    }
    else if( "ItilRemove".equals( acc ) )
    {
      try
      {
        // Removing or clearing links stores the new version, sets the relation counts to 0 and
        // recomputes the controls.
        activeData.setServerUpdateVersion( getStartClass().removeItilLinkToMaster( activeData.getTicketId() ) );
        activeData.setNumberOfItilRelations( 0 );
        activeData.setNumberOfAccessibleItilRelations( 0 );
        resetState();
        controller.fireTicketSelectionChangedEvent( activeData );
      }
      catch( Exception er )
      {
        HelpDeskClient.stacktraceOut( er, Auftragsbearbeitung.class.getSimpleName(), getStartClass() );
      }
    }
    else if( "ItilClear".equals( acc ) )
    {
      try
      {
        activeData.setServerUpdateVersion( getStartClass().clearAllLinksFromMaster( activeData.getTicketId() ) );
        activeData.setNumberOfItilRelations( 0 );
        activeData.setNumberOfAccessibleItilRelations( 0 );
        resetState();
        controller.fireTicketSelectionChangedEvent( activeData );
      }
      catch( Exception er )
      {
        HelpDeskClient.stacktraceOut( er, Auftragsbearbeitung.class.getSimpleName(), getStartClass() );
      }
    }
    else if( "ItilShowMaster".equals( acc ) )
    {
      showItilProblem();
    }
    else if( "ItilShow".equals( acc ) )
    {
      showItilAll();
    }
    else if( "ItilPublish".equals( acc ) )
    {
      CommandHandler.PreparedStatementWrapper pst = null;
      try
      {
        // Publishing adds the ticket to the known problems and switches the publish items; errors
        // are logged.
        pst = getStartClass().getCommandHandler().getPreparedStatement( "HDS", "AddItilKnownProblems", 1, false );
        pst.setInt( 1, activeData.getTicketId() );

        pst.execute();
        activeData.setPublishedItilMasterTicket( true );
        itilPublish.setEnabled( false );
        itilRemovePublish.setEnabled( true );
      }
      catch( Exception e )
      {
        HelpDeskClient.stacktraceOut( e, Auftragsbearbeitung.class.getSimpleName(), getStartClass() );
      }
      finally
      {

        try
        {
          pst.close();
        }
        catch( Throwable e )
        {
        }
      }
    }
    else if( "ItilRemovePublish".equals( acc ) )
    {
      getStartClass().removePublishedFlag( activeData.getTicketId() );
      activeData.setPublishedItilMasterTicket( false );
      itilPublish.setEnabled( true );
      itilRemovePublish.setEnabled( false );
    }
    else if( "ItilShowMorS".equals( acc ) ) // Buttonclick between Master and Slave
    {
      // The combined button shows related tickets for a master, else the master.
      if( activeData.getItilType().isMasterType() )
      {
        showItilAll();
      }
      else
      {
        showItilProblem();
      }
    }
    else if( "BUTTON_HELP".equals( acc ) )
    {
      help();
    }
    else if( "154".equals( acc ) )
    {
      // Workflows need the mandatory fields first.
      if( checkMandatoryFields( true ) )
        new Anwenden( getStartClass(), this, activeData.getTicketId() );
    }
    else if( "HistorieBenutzer".equals( acc ) )
    {
      getStartClass().getMainTabPanel().showSomeOrders( getWindowReferenz(), HelpDeskClient.getCombinedTranslation( "AnfragenZu", HelpDeskClient.getTranslation( "Users" ), getCurrentUserDisplayName() ),
                                                        getStartClass().getResourceIdVisibilitySQL(), 0, userData.getCurrentKey() );
    }
    else if( "etwas".equals( acc ) )
    {
      // Lists tickets with the same special field, doubling single quotes in the text; an empty
      // text lists tickets where the field is empty or null.
      DbFieldValues kennung = getInternDataHandler().getField( TBLAUF_SPEZ );
      String etwasText = kennung.getStringValue().trim();
      if( etwasText.length() > 0 )
        getStartClass().getMainTabPanel().showSomeOrders( getWindowReferenz(), HelpDeskClient.getCombinedTranslation( "AnfragenZu", kennung.getLabelText(), etwasText ),
                                                          getStartClass().getResourceIdVisibilitySQL(), 1, "tblAuftraege.spezFeld Like '" + etwasText.replace( "'", "''" ) + "'" );
      else
        getStartClass().getMainTabPanel().showSomeOrders( getWindowReferenz(), HelpDeskClient.getCombinedTranslation( "AnfragenZu", kennung.getLabelText(), etwasText ),
                                                          getStartClass().getResourceIdVisibilitySQL(), 1, "(tblAuftraege.spezFeld Like '' OR tblAuftraege.spezFeld is null)" );
    }
    else if( "SplitAuf".equals( acc ) )
    {
      neuerAuftragUser();
    }
    else if( "JTAPI".equals( acc ) )
    {
      Bearbeitung.handleJtapiNewTicketRequest( getStartClass(), this );
    }
    else if( "jtapi".equals( acc ) )
    {
      if( handleDialogChange( true ) )
        Bearbeitung.handleJtapiShowTicketRequest( getStartClass(), this, null );
    }
    else if( "Vorschau".equals( acc ) )
    {
      // Toggling the preview on also fills it from the selected row.
      boolean newState = !previewEditor.isVisible();
      configPreviewPanel( newState );
      if( newState )
        setPreviewText();
    }
    else if( "AktFilter".equals( acc ) )
    { //Aktionenfilter
      // The filter is stored as "t" or "f" and the history rebuilt.
      filterAktiv = !filterAktiv;

      aktionsFilter.setIcon( filterAktiv ? checked : null );
      getStartClass().setUserOption( "AktFilter", filterAktiv ? "t" : "f" );
      showHistory();
    }
    else
    {
      HelpDeskClient.debugOut( this, "Unknown command: " + acc, true );
    }
  }

  public void addSlaveInquirySteps( ArrayList<StepWrapper> inquirySteps )
  {
    // Steps are taken from the end, skipped when known, and inserted before the first step with a
    // lower id, keeping ids descending. For example, ids 9, 5, 2 with a new step 6 give 9, 6, 5,
    // 2.
    while( inquirySteps.size() > 0 )
    {
      StepWrapper step = inquirySteps.remove( inquirySteps.size() - 1 );
      if( HistoryDataFetcher.findStep( step.getStep().getReaId(), activeData ) == null )
      {
        int lastPos = activeData.getStepCount();
        for( int n = 0; n <= lastPos; n++ )
        {
          if( n == lastPos || activeData.getStepAt( n ).getStep().getReaId() < step.getStep().getReaId() )
          {
            activeData.addStep( n, step );
            break;
          }
        }
      }
    }
    showHistory();
  }

  public void filterReas( boolean mastersOnly )
  {
    // mastersOnly hides steps whose filter flag has bit 1.
    subOrdersFilter = mastersOnly;
    showHistory();
  }

  private void showHistory()
  {
    // Rebuilds the table in stored order, newest first, applying the filters.
    historie.clear();
    for( int i = 0; i < activeData.getStepCount(); i++ )
    {
      ReaStep step = activeData.getStepAt( i ).getStep();
      if( canShow( step ) )
        historie.addReaStep( step );
    }
  }

  private boolean canShow( ReaStep theStep )
  {
    // With the action filter, steps without bit 2 are hidden; with the sub-order filter, steps
    // with bit 1 are hidden. For example, flag 3 is hidden by the sub-order filter but passes the
    // action filter.
    if( subOrdersFilter || filterAktiv )
    {
      if( filterAktiv && ( theStep.getFilterFlag() & 2 ) == 0 )
        return false;
      if( subOrdersFilter && ( theStep.getFilterFlag() & 1 ) != 0 )
        return false;
    }
    return true;
  }

  /**
   * The settings that may be backupped.
   * 
   * @return the settings.
   */
  private Properties getCurrentSettings()
  {
    // Records zoom, tab index, expanded steps by id and the edit tab state.
    Properties props = new Properties();
    props.setProperty( "Zoom", String.valueOf( zoomBtn.isSelected() ) );
    props.setProperty( "TAB_INDEX", String.valueOf( tab.getSelectedIndex() ) );
    for( int n = 0; n < historie.getReaStepCount(); n++ )
    {
      ReaStep rstep = historie.getReaStep( n );
      if( rstep.isExpand() )
        props.setProperty( String.valueOf( rstep.getReaId() ), "true" );
    }
    bearbeitenTab.setPropertiesForRestore( props );
    return props;
  }

  private void setPropertiesForRestore( Properties props )
  {
    // Used by openOrder; finishSteps applies it once.
    this.restoreProperties = props;
  }

  @Override
  public void resetToSaved()
  {
    // Restores the snapshot, resets the fields and shows the first tab.
    restoreSettings( initialSettings );
    getInternDataHandler().reset();
    tab.setSelectedIndex( 0 );
    ticketViewModel.reset( null );
  }

  @Override
  public boolean isChanged()
  {
    // History edits and a prepared step count only for full-editable tickets.
    return getInternDataHandler().isChanged() || activeData.getTicketStateData().isFullEditable() && ( historie.isChanged() || bearbeitenTab.newStepProduced( false ) != -1 );
  }

    /**
     * Listener context for datachangeListeners
     */
    private DataChangeListenerContext dataChangeListenerContext = new DataChangeListenerContext();

	/**
	 * Folgende Methode baut die gesamte Maske auf, setzt die Tooltips etc.
	 * Bau der Bearbeitungsmaskte
	 */
	@Override
	@EdtRequired
	public void initDialog()
	{
		// Set the variable newTicketsForOthers to true if the user is an agent or has the corresponding privilege
		newTicketsForOthers = getStartClass().isUserOfTyp(8) || (getStartClass().checkAktionAccess(5));

		// Texts for the ITIL show button tooltips are built from instance properties.
		itilProb = HelpDeskClient.getCombinedTranslation("ItilShowMaster", getStartClass().getInstanceProperty("xSetx30"));
		itilRelation = HelpDeskClient.getCombinedTranslation("ItilShow", getStartClass().getInstanceProperty("xSetx30") + " - " + getStartClass().getInstanceProperty("xSetx31"));

		// dateFormatter
		this.dateFormatter = HelpDeskClient.getFormatInstance(10);

		// Aktionsfilter
		filterAktiv = "t".equals(getStartClass().getUserOption("AktFilter"));

        toolPanel = new ContextToolbarPanel(true);
        // Only a dialog with a parent gets the back to list button.
        if( this.parent != null)
        {
	        getToolbarPanel().addComponent(HelpDeskClient.getToolBarImageButton("BackToDialog_24.gif","Auftragsliste",10,this),'a');
        }
        
        // Reactivation needs user type 8 or the option.
        if ( getStartClass().isUserOfTyp(8) || getStartClass().isOptionSet(67108864) )
		{			
        	//Reaktivieren-Button anlegen
    		this.reactivationBtn = HelpDeskClient.getToolBarImageButton("ticket_activate_24.gif","undo",10,this);
        	getToolbarPanel().addComponent(this.reactivationBtn, 'g');
		}

        final DropDownButton jtapiDropi = getStartClass().getMainTabPanel().getJtapiButton(this);
        if( jtapiDropi != null)
        {
			getToolbarPanel().addComponent(jtapiDropi, 'r');
        }
        
        //Erzeugt den Button zum Versenden einer Email
		this.emailBtn = HelpDeskClient.getToolBarImageButton("email_24.gif","EmailUser",2,this);
		this.emailBtn.setToolTipText(
									 "<html><p style=\"text-align:left; margin-top:5px; margin-left:5px; margin-right:5px\"><b>" 
									 + HelpDeskClient.getTranslation("EmailUser") 
									 + " (" 
									 + I18N.getShortcutLabel() 
									 + "+R)" 
									 + "</b></p><p style=\"text-align:left; margin-top:10px; margin-left:10px; margin-bottom:10px; margin-right:10px\">"
									 + HelpDeskClient.getTranslation("EMAIL_AN_UserTT") 
									 + "</p></html>"
									 );
		
		
		getToolbarPanel().addComponent(this.emailBtn,'h');
		
		//Erzeugt den Button zum Versenden einer Email an alle
		if (!getStartClass().isOptionSet(524288))
			{
				this.emailAlleBtn = HelpDeskClient.getToolBarImageButton("email_all_24.gif","EmailSendAll",10,this);
				this.emailAlleBtn.setToolTipText(
												 "<html><p style=\"text-align:left; margin-top:5px; margin-left:5px; margin-right:5px\"><b>" 
												 + HelpDeskClient.getTranslation("EmailSendAll") 
												 + " (" 
												 + I18N.getShortcutLabel(1) 
												 + "+R)" 
												 + "</b></p><p style=\"text-align:left; margin-top:10px; margin-left:10px; margin-bottom:10px; margin-right:10px\">"
												 + HelpDeskClient.getTranslation("EmailSendAllTT") 
												 + "</p></html>"
												 );
				getToolbarPanel().addComponent(this.emailAlleBtn, 'i');
			}
		
		this.textSuchenBtn = HelpDeskClient.getToolBarImageButton("search_24.gif",HelpDeskClient.getTranslation("Suchen"),8,"Suchen", this);
		getToolbarPanel().addComponent(this.textSuchenBtn,'n');
		
		// Textbausteine
		if (getStartClass().getTextBaustein().textbausteineAvailable(getName())>0)
		{
			this.textBsteinBtn = HelpDeskClient.getRollOverMenuButton("autotext_24.gif", "150", 10);
			this.textbPopup = this.textBsteinBtn.getPopup();
			this.textbPopup.addPopupMenuListener(this);
			getToolbarPanel().addComponent(this.textBsteinBtn, 'k');
			this.textBsteinBtn.setEnabled(auftragsTabTextbausteinEnabled);
			getStartClass().getTextBaustein().addButton(getName(), this.textBsteinBtn);
		}
		
		//Button für Workflow-Ausführung
		this.workflowExecute = HelpDeskClient.getToolBarImageButton("workflow_24.gif", "154", 10, this);
		
		if (this.newTicketsForOthers && getStartClass().checkAktionAccess(-8))
			getToolbarPanel().addComponent(this.workflowExecute, 'm');
		
		if (getStartClass().hasPrivilege(16384))
		{
			this.itilMain = HelpDeskClient.getRollOverMenuButton("itil_24.gif", this.getStartClass().getInstanceProperty("xSetx29"), 0);
			this.itilMain.setToolTipText(
										 "<html><p style=\"text-align:left; margin-top:5px; margin-left:5px; margin-right:5px\"><b>" 
										 + this.itilMain.getText() 
										 + "</b></p><p style=\"text-align:left; margin-top:10px; margin-left:10px; margin-bottom:10px; margin-right:10px\">" 
										 + HelpDeskClient.getTranslation("itilTT") 
										 + "</p></html>"
										 );
			this.itilMain.addMenuItem( this.itilAdd = HelpDeskClient.getMenuItem(null,HelpDeskClient.getCombinedTranslation("ItilAdd", getStartClass().getInstanceProperty("xSetx30")),"ItilAdd", this));
			this.itilMain.addMenuItem( this.itilRemove = HelpDeskClient.getMenuItem(null,"ItilRemove",this));
			this.itilMain.addMenuItem( this.itilShowMaster = HelpDeskClient.getMenuItem(null,HelpDeskClient.getCombinedTranslation("ItilShowMaster", getStartClass().getInstanceProperty("xSetx30")),"ItilShowMaster", this) );
			this.itilMain.addMenuItem( this.itilShowRelated = HelpDeskClient.getMenuItem(null,HelpDeskClient.getCombinedTranslation("ItilShow", getStartClass().getInstanceProperty("xSetx30")+" - "+getStartClass().getInstanceProperty("xSetx31")),"ItilShow", this));
			this.itilMain.addMenuItem(this.itilMasterItems = new JMenu(getStartClass().getInstanceProperty("xSetx30")) );
			this.itilMain.addMenuItem(this.itilClear =HelpDeskClient.getMenuItem(null,"ItilClear",this));
			this.itilMasterItems.add( this.itilPublish = HelpDeskClient.getMenuItem(null,"ItilPublish", this) );
			this.itilMasterItems.add( this.itilRemovePublish = HelpDeskClient.getMenuItem(null,"ItilRemovePublish",this) );
			this.itilPopup = this.itilMain.getPopup();
			this.itilPopup.addPopupMenuListener(this);
			getToolbarPanel().addComponent(this.itilMain, 'b');
		}
		
		if (getStartClass().hasPrivilege(64))
		{
			this.convertToArticle = HelpDeskClient.getToolBarImageButton("ticket_article_24.png",HelpDeskClient.getTranslation("ConvertTicketToArticle"),8,"ConvertTicketToArticle", this);
			getToolbarPanel().addComponent(this.convertToArticle);
		}
		
		if (this.newTicketsForOthers)
		{
			//Erzeugt den Button für die Ticket-Duplizierung
			this.splitTicketBtn = HelpDeskClient.getToolBarImageButton("ticked_duplizieren_24.gif","SplitAuf",10,this);
			getToolbarPanel().addComponent(this.splitTicketBtn, 'o');
		}
		
		// Button für Historie-Anzeige für den hinterlegten User und für die Ticket-Kennung anlegen und dem Buttonpanel hinzufügen
		this.historyUserButton = HelpDeskClient.getToolBarImageButton("history_user_24.gif","HistorieBenutzer",10,this);
		getToolbarPanel().addComponent(this.historyUserButton, 'p');
		this.historyKennungButton = HelpDeskClient.getToolBarImageButton
			("history_comment_24.gif",HelpDeskClient.getTranslation("etwas")+getStartClass().getInstanceProperty("xSetx13"),8,"etwas", this);
		getToolbarPanel().addComponent(this.historyKennungButton, 'q');

		// Zoom button
		getToolbarPanel().addComponent(this.zoomBtn = HelpDeskClient.getToolBarImageButton("zoom_24.gif","Zoom",4,this),'c');
		this.zoomBtn.setToolTipText(
									"<html><p style=\"text-align:left; margin-top:5px; margin-left:5px; margin-right:5px\"><b>" 
									+ "Zoom" 
									+ " (F10)" 
									+ "</b></p><p style=\"text-align:left; margin-top:10px; margin-left:10px; margin-bottom:10px; margin-right:10px\">" 
									+ HelpDeskClient.getTranslation("ZoomTT") + "</p></html>"
									);

		if( this.parent != null)
		{
			getToolbarPanel().addComponent(HelpDeskClient.getToolBarImageButton("new_window_24.gif","neuFenster",10,this),'d');
		}
        
        // Plugin toolbar failures are logged and building continues.
        try {
	        factory.createToolbarItems(TicketProcessingToolbarExtension.class, getToolbarPanel());
        } catch (Throwable er) {
            // fail gracefully
            HelpDeskClient.stacktraceOut(er, "PluginManager", getStartClass());
        }
        
		try {
            // Each plugin updater is wrapped: on a change the view model is reset, the plugin
            // notified, then toolbar and field editability updated. The updater is removed from
            // its target providers and the listener context set up on them.
            List<PluginDataChangeListener> updater_list = factory.createInstances( TicketProcessingGUIDataUpdateExtension.class, PluginDataChangeListener.class);
            for (final PluginDataChangeListener updater : updater_list) {
            	// Append the plugin to the list of all listeners.
                this.dataChangeListenerContext.addSubListener(new PluginDataChangeListener(){
                    @Override
					public void notifyDataChange() {
                        Auftragsbearbeitung.this.ticketViewModel.reset(Auftragsbearbeitung.this.activeData);
                        updater.notifyDataChange();
                        Auftragsbearbeitung.this.controller.updateToolbar(new TicketViewModel[]{Auftragsbearbeitung.this.ticketViewModel});
                        Auftragsbearbeitung.this.updateWithTicketProcessingModel(Auftragsbearbeitung.this.ticketViewModel);
                    }

                    @Override
					public PluginDataChangeProvider[] getTargetProvider() {
                        return updater.getTargetProvider();
                    }
                });

            	// Register the plugin with its data provider.
            	PluginDataChangeProvider[] targets = updater.getTargetProvider();
            	if (targets != null) {
            		for (PluginDataChangeProvider target : targets) {
						target.removePluginDataChangeListener(updater);
            			this.dataChangeListenerContext.initListeners(target);
            		}
            	}
            }
        } catch (Throwable er) {
            // fail gracefully
            HelpDeskClient.stacktraceOut(er, "PluginManager", getStartClass());
        }
		
		// Parentless dialogs get their own main toolbar with the logo, the main button with F1
		// help and the configured buttons with 2-pixel margins.
		if( this.parent == null)
		{
			AuftragsToolbarBackground topBarPanel = new AuftragsToolbarBackground(getStartClass().getLogo());
			JToolBar tb = topBarPanel.getToolBar();
			
			this.mtl = new MainToolbarListener(this, getStartClass(), tb);
			
			tb.setOpaque(false);
			tb.addSeparator(new Dimension(8,1));
			
			// add the main-button
			MenuButton mainButton = getStartClass().getMainTabPanel().getMainPopup(this.mtl, false);
			/**Bindet die Hilfe-Funktion auf die F1-Taste.*/
			ActionMap paneActionMap = mainButton.getActionMap();
			paneActionMap.put("knubbelhilfe", new AbstractAction() 
											  {
												private static final long serialVersionUID = 1L;
												
												@Override
												public void actionPerformed(ActionEvent e) 
												{
													getStartClass().showHelp("optionsbutton", Auftragsbearbeitung.this);
												}
	  										  });
			
			InputMap paneInputMap  = mainButton.getInputMap(JComponent.WHEN_FOCUSED);
			paneInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), "knubbelhilfe");
			tb.add( mainButton );
			
			// add the configured toolbar-buttons
			tb.addSeparator(new Dimension(25,1));
			MajorTabPanelConstructor.configToolBar(getStartClass().getMainTabPanel().getButtonConfig(), tb, this.mtl, this.mtl);
			// set the insets on all buttons
			for( int i=0; i<tb.getComponentCount(); i++)
			{
				Component comp = tb.getComponent(i);
				if( comp instanceof JButton)
					((JButton)comp).setMargin(new Insets(2,2,2,2));
			}
			
			JPanel topPanel = new JPanel(new BorderLayout());
			topPanel.add(topBarPanel,    BorderLayout.NORTH);
			topPanel.add(getToolbarPanel(), BorderLayout.CENTER);
			add(topPanel, BorderLayout.NORTH);
		}else
		{
			add(getToolbarPanel(), BorderLayout.NORTH);
		}

		InputMap input = getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		ActionMap actionMap = getActionMap();
		// Key bindings: F10 zoom, the menu shortcut with R sends e-mail, with Shift too sends to
		// all, and with Enter presses the panel's button 4.
		RegisterKeyActions.registerButtonClicks( actionMap, input, KeyEvent.VK_F10, 0, "Zoom", this.zoomBtn);
		RegisterKeyActions.registerButtonClicks( actionMap, input, KeyEvent.VK_R, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), "EmailUser", this.emailBtn);
		RegisterKeyActions.registerButtonClicks( actionMap, input, KeyEvent.VK_R, (Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()+InputEvent.SHIFT_MASK), "EmailSendAll", this.emailAlleBtn);
		RegisterKeyActions.registerButtonClicks( actionMap, input, KeyEvent.VK_ENTER, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), "OKButton", this.navigationAndMainButtonPanel.getButton(4));
		
		
		getToolbarPanel().initConfig('b', getStartClass());
		
		// Add "this" as listener to the UserUpdateHandler
		UserUpdateHandler.getInstance(getStartClass()).addUserDataChangeListener(this);
		
		// Tabs are built last, as finishDialogCreation uses the toolbar panel.
		finishDialogCreation();
	}
	
	@Override
	public void removeNotify() 
	{
		// With a window reference, the listener context, controller, edit tab and factory are
		// released; nulling the context prevents a second close. The user data listener is always
		// removed.
		super.removeNotify();
		
		if( getWindowReferenz() != null) {
            if (this.dataChangeListenerContext != null) {
                this.dataChangeListenerContext.removeListeners();
                this.dataChangeListenerContext = null;
            	this.controller.close();
            	this.controller = null;
            }
            
			this.bearbeitenTab = null;
			this.factory = null;
		}
		
		// Remove this from the UserUpdateHandler
		UserUpdateHandler.getInstance(getStartClass()).removeUserDataChangeListener(this);
	}
	
	@Override
	public void configToolPopup(MenuButtonPopup mbp)
	{
		// Rebuilt on each opening; field settings are offered only on the main tab.
		mbp.removeAll();
		
		JMenu toolbarMenu = new JMenu(HelpDeskClient.getTranslation("Toolbar"));
		getToolbarPanel().initPopup(toolbarMenu);
		toolbarMenu.getPopupMenu().setBorder(BorderFactory.createCompoundBorder( new LineBorder(Color.black,1,false), UtilFunctions.DIALOG_CENTER_BORDER));
		mbp.add(toolbarMenu);
	
		JMenu felderMenu = new JMenu(HelpDeskClient.getTranslation("Dialogmodifikation"));
		
		// Feldkonfiguration nur, wenn der Auftragsreiter ausgewählt ist
		if (this.auftragsPanel == this.tab.getSelectedComponent())
		{
			this.auftragsDaten.configPopUp(felderMenu);
			felderMenu.getPopupMenu().setBorder(BorderFactory.createCompoundBorder( new LineBorder(Color.black,1,false), UtilFunctions.DIALOG_CENTER_BORDER));
		} else
			felderMenu.setEnabled(false);
		
		mbp.add(felderMenu);
		
		JMenuItem aufFenster = HelpDeskClient.getMenuItem("Vorschau", this);
		if (this.previewEditor.isVisible())
			aufFenster.setIcon(this.checked);
		
		mbp.add(aufFenster);
	
		// The filter item is created once and reused.
		if ( this.aktionsFilter == null)
		{
			this.aktionsFilter = HelpDeskClient.getMenuItem("AktFilter",this);
			if (this.filterAktiv)
				this.aktionsFilter.setIcon(this.checked);
		}
		mbp.add(this.aktionsFilter);			
	}
	
	/** Liefert die Handllungsmethoden für die Benutzer */
	@Override
	public DataEditHandler getUserDataHandler()
	{
		return this.userData;
	}
	
	/** Liefert die Aktionstabelle */
	public Historie getReaTable()
	{
		return this.historie;
	}
	
	/**
	 * Fügt eine Addon-Referenz hinzu 
	 * @param addon
	 */
	public void configWeitereFelderAddonn(WeitereFelder addon)
	{
		// Must be set before finishDialogCreation, which moves fields into it.
		this.additionalFields = addon;
	}

    /**
     * Opens the lite user management dialog for the user of the current ticket
     */
    private ActionListener stammdatenAction = new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent actionEvent) {
            // Opens the lite user manager for the user id in the user handler.
            UserModel user = cache.getUser(((Number) userData.getValue()).intValue());
            getStartClass().showOptionDialog("OPTIONS_USERMANAGER_LITE",
                    SizesAndPositionFunctions.getFrame(Auftragsbearbeitung.this), new String[]{"201.5"}, user);
        }
    };

    /**
     * Init. und Arbeitsphase
     *
     * @param par
     *            Parent
     * @param instance
     *            Hauptprogramm
     * @param dialogName
     *            name of the dialog
     */
    public Auftragsbearbeitung(Bearbeitung par, HelpDeskClient instance, String dialogName) {

        parent = par;
        // Default buttons start at 1145 and grow by 2, by 512 with finish access and resource edit
        // permission, and by 4 with delete access. For example, all rights give 1663.
        setDefaultButtons(1145);
        setPossibleActions(getDefaultButtons());
        init(instance, dialogName, true);

        cache = instance.getDataCache();
        ticketViewModel = new TicketProcessingAdapter(null, cache);

        setDefaultButtons(getDefaultButtons() + 2);

        if ((getStartClass().checkAktionAccess(2))
                && instance.gotResourceEditPermission())
            setDefaultButtons(getDefaultButtons() + 512);

        if (getStartClass().checkAktionAccess(7))
            setDefaultButtons(getDefaultButtons() + 4);

        loader = new Ticketloader(this);

        controller = new TicketProcessingController(instance, this);

        // Dialogs with a parent get button option 119 instead of 116.
        int buttonOption = 116;

        if (parent != null) {
            buttonOption = buttonOption + 3;
        }
        navigationAndMainButtonPanel = new ControllerButtonPanel(buttonOption, this);

        try {
            // Plugins may inject this dialog, the state coordinator and the info panel; a failure
            // leaves factory null and is logged.
            factory = instance.createLazyComponentFactory(new InjectableInstance(this),
                    new InjectableInstance(controller.getStateCoordinator()),
                    new InjectableInstance(navigationAndMainButtonPanel.getInfoPanel()));

        } catch (Throwable er) {
            HelpDeskClient.stacktraceOut(er, "plugins", instance);
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void preLoadingOperations() {
        // Must run before initDialog, since finishDialogCreation uses these lists.
        pluginFields = PluginDbFieldValueFactory.getFields(getStartClass(),
                TicketProcessingFieldExtension.class, this, dataChangeListenerContext);

        additionalPluginTabs = getStartClass().createLazyComponentFactory(
                new InjectableInstance("com.inet.helpdesk.core.components.DialogBase", this))
                .createInstances(OrderDataTabExtension.class, DataPanelController.class);

        additionalEditingPlugin = getStartClass().createLazyComponentFactory(
                new InjectableInstance("com.inet.helpdesk.core.components.DialogBase", this))
                .createInstances(ProcessingPanelExtension.class, AdditionalComponentHandler.class);

        stepChangesHandler = getStartClass().createLazyComponentFactory()
                .createInstances(ReaStepEditingExtension.class, PluginStepEditing.class);

        customValueProviders = factory.createInstances(TableColumnValueProviderExtension.class,
                TableColumnValueProvider.class);
    }
}
