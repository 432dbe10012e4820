package com.inet.helpdesk.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Date;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.editor.BaseEditor;
import com.inet.helpdesk.TestServer;
import com.inet.helpdesk.components.auftrag.HistorieTableModel;
import com.inet.helpdesk.components.auftrag.ReaStep;
import com.inet.helpdesk.components.placeholder.PlaceholderEditor;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.dialogs.Auftragsbearbeitung;
import com.inet.helpdesk.dialogs.Dispatch;
import com.inet.helpdesk.dialogs.Email;
import com.inet.helpdesk.dialogs.HelpDeskDialog;
import com.inet.helpdesk.dialogs.orderdata.preview.AuftragsPreView;
import com.inet.helpdesk.dialogs.reports.ReportWindow;
import com.inet.helpdesk.dialogs.subdlgs.MandatoryFieldPanel;
import com.inet.helpdesk.dialogs.subdlgs.NeueBearbeitungTab;
import com.inet.helpdesk.help.HelpTab;
import com.inet.helpdesk.plugins.process.client.NextTaskCommand;
import com.inet.helpdesk.plugins.ticketprocess.server.api.TicketProcessManager;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.Activity;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.ActivityTransition;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.ProcessTicketData;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcess;
import com.inet.helpdesk.shared.LicenceInfo;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.viewer.ReportView;

import inet.HelpDeskClient;

/**
 * The desktop client ({@code inet.HelpDeskAlone}, in a JVM of its own, on a display: Xvfb through xvfb-run if there is
 * none) signs in at the server of the tests, opens its main window, the print preview of a ticket and the processing
 * of a ticket in a process, which shows the ticket's process and current task and moves the ticket to the next task
  * with the next-task command and the text typed for it (its Edit with a text named by the signed-in user, in its step table too; refused once, when the prompt for the next task's required
  * deadline is cancelled: the mask keeps that command and its text), then shows the next task, after the processing of a ticket
  * that the user applies a process to, once a first one was refused; the dispatch shows the process and task of an
  * inquiry in the process; the AutoText dialog's editor inserts a field; the e-mail window of the dispatched (plain text)
  * ticket shows its HTML step and sends a text block with the user's phone and department; the Help window's Search
  * selects a word of the help page; a step preview outside the e-mail window shows the step that its setPreview selects. The client's
 * licence check stays in force: the valid licence data in the client's JVM are handed to it by this test's code alone.
 */
public class DesktopClientMainWindowTest {

    @BeforeAll
    public static void startServer() throws Exception {
        TestServer.start();
    }

    @Test
    public void signsInAndOpensTheMainWindow() throws Exception {
        UserAccount account = TestServer.account( "client", UserAccountType.Administrator );
        // a ticket in a process, whose processing shows the process and its current task and runs the next-task command
        int inProcess;
        int dispatched;
        int inquiry;
        String refused;
        String mouse;
        try( UserAccountScope scope = UserAccountScope.createPrivileged() ) {
            TicketProcessManager manager = ServerPluginManager.getInstance().getSingleInstance( TicketProcessManager.class );
            GUID check = GUID.generateNew();
            GUID order = GUID.generateNew();
            GUID finish = GUID.generateNew();
            List<Activity> activities = List.of(
                new Activity( check, null, Activity.Type.Standard, List.of(), List.of( new ActivityTransition( finish, "Rejected", -36 ), new ActivityTransition( order, "Checked", -36 ) ), "Check", "", List.of( -12, 1, -17 ), new ProcessTicketData() ),
                new Activity( order, null, Activity.Type.Standard, List.of( Tickets.FIELD_DEADLINE.getKey() ), List.of( new ActivityTransition( finish, "Ordered", -36 ) ), "Order", "", List.of( -12 ), new ProcessTicketData() ),
                new Activity( finish, null, Activity.Type.FinishProcess, List.of(), List.of(), "Finish", "", List.of(), new ProcessTicketData() ) );
            TicketProcess process = new TicketProcess( GUID.generateNew(), "Order a mouse", "", activities, check, List.of(), TicketProcess.AdditionalResourceAccess.NONE, false );
            manager.createProcess( process );
            inProcess = TicketManager.getManipulator().createTicket( ReaStepTextVO.of( "Please order a mouse", false ), new MutableTicketData(), null, null ).getID();
            ExtensionArguments dispatch = ExtensionArguments.create();
            dispatch.put( ExtensionArguments.EXTARG_RESOURCE_ACTION_EXTENSION_DATA, ExtensionArguments.ResourceActionExtensionData.forAuthorizationOfTicket( UserGroupManager.getInstance().getGroup( "First Level Support", HDUsersAndGroups.RESOURCE ).getID() ) );
            TicketManager.getManipulator().applyAction( inProcess, new MutableReaStepData(), ReaStepTextVO.empty(), ActionManager.getInstance().get( 5 ), dispatch );
            TicketManager.getManipulator().applyAction( inProcess, new MutableReaStepData(), ReaStepTextVO.of( "", false ), ActionManager.getInstance().get( TicketProcessManager.ACTION_APPLY_PROCESS ),
                                                        ExtensionArguments.ofSingleArg( TicketProcessManager.EXT_ARG_PROCESS_TO_START, manager.getProcess( process.getId() ).toActiveProcessWithoutModifications() ) );
            // an inquiry in the process, whose dispatch shows the process and its current task
            inquiry = TicketManager.getManipulator().createTicket( ReaStepTextVO.of( "Please order a pen", false ), new MutableTicketData(), null, null ).getID();
            TicketManager.getManipulator().applyAction( inquiry, new MutableReaStepData(), ReaStepTextVO.empty(), ActionManager.getInstance().get( TicketProcessManager.ACTION_APPLY_PROCESS ),
                                                        ExtensionArguments.ofSingleArg( TicketProcessManager.EXT_ARG_PROCESS_TO_START, manager.getProcess( process.getId() ).toActiveProcessWithoutModifications() ) );
            // a dispatched plain text ticket with an HTML step, to which the client applies a process for inquiries only (refused),
            // then the process above
            MutableTicketData keyboard = new MutableTicketData();
            keyboard.put( Tickets.FIELD_SUBJECT, "Keyboard" );
            dispatched = TicketManager.getManipulator().createTicket( ReaStepTextVO.of( "Please order a keyboard", false ), keyboard, null, null ).getID();
            TicketManager.getManipulator().applyAction( dispatched, new MutableReaStepData(), ReaStepTextVO.empty(), ActionManager.getInstance().get( 5 ), dispatch );
            TicketManager.getManipulator().applyAction( dispatched, new MutableReaStepData(), ReaStepTextVO.of( "<p>Please order a <b>keyboard</b> with a cable</p>", true ), ActionManager.getInstance().get( 1 ), ExtensionArguments.create() );
            mouse = process.getId().toString();
            // the user's phone and department, which the text block of the e-mail window fills in
            MutableUserData data = new MutableUserData();
            data.put( UsersAndGroups.FIELD_EMAIL, "client@support.test" );
            data.put( HDUsersAndGroups.FIELD_TELEPHONE, "555-0111" );
            data.put( UsersAndGroups.<String>getFieldByKey( HDUsersAndGroups.FIELD_DEPARTMENT ), "IT" );
            UserManager.getInstance().updateUserData( account.getID(), data );
            // a common text block of the e-mail window (4), as the client's AutoText dialog stores it
            try( Connection con = TestServer.connect(); PreparedStatement pst = con.prepareStatement( "INSERT INTO tblTextbausteine (UsrID, KurzText, Typ, GruID, LangText) VALUES (-1, ?, 4, 0, ?)" ) ) {
                pst.setString( 1, "Contact" );
                pst.setString( 2, "<p>Phone <placeholder name=\"SELFREFERENZ.Telefon\"/>, <placeholder name=\"SELFREFERENZ.Abteilung\"/>.</p>" );
                pst.executeUpdate();
                // and a plain text one with a link tag left open, which must not stop the loading of the text blocks
                pst.setString( 1, "Links" );
                pst.setString( 2, "Write a link as <a href=address" );
                pst.executeUpdate();
            }
            refused = manager.getProcesses().stream().filter( p -> p.getName().endsWith( "(nur für Anfragen)" ) ).findFirst().orElseThrow().getId().toString();
        }
        List<String> command = new ArrayList<>();
        if( System.getenv( "DISPLAY" ) == null ) {
            command.addAll( List.of( "xvfb-run", "-a" ) );
        }
        command.addAll( List.of( System.getProperty( "java.home" ) + "/bin/java", "--add-opens=java.base/java.security=ALL-UNNAMED",
                                 "--add-exports=java.base/sun.net.www.protocol.jar=ALL-UNNAMED", "--add-exports=java.base/sun.net.www.protocol.http=ALL-UNNAMED",
                                 "--add-exports=java.desktop/sun.swing=ALL-UNNAMED", "--add-exports=java.desktop/sun.awt=ALL-UNNAMED",
                                 "--add-exports=java.desktop/sun.print=ALL-UNNAMED", "-Djava.io.tmpdir=" + Files.createTempDirectory( "desktopclient" ),
                                 "-cp", System.getProperty( "surefire.test.class.path", System.getProperty( "java.class.path" ) ), Client.class.getName(),
                                 TestServer.url(), account.getLoginSettings().get( 0 ).getLoginID(), "pw",
                                 TestServer.list( "SELECT MIN(AufID) FROM tblAuftraege" ).get( 0 ), String.valueOf( inProcess ),
                                 String.valueOf( dispatched ), refused, mouse, String.valueOf( inquiry ) ) );
        Process client = new ProcessBuilder( command ).redirectErrorStream( true ).start();
        List<String> lines = new ArrayList<>();
        try( BufferedReader in = new BufferedReader( new InputStreamReader( client.getInputStream(), StandardCharsets.UTF_8 ) ) ) {
            String line;
            while( (line = in.readLine()) != null ) {
                lines.add( line );
                if( line.startsWith( "MAIN WINDOW" ) || line.startsWith( "ERROR" ) ) {
                    break;
                }
            }
        } finally {
            client.destroy();
            client.waitFor( 20, TimeUnit.SECONDS );
        }
        // the e-mail window of the dispatched ticket shows its HTML step; the AutoText dialog's Insert field
        assertTrue( lines.stream().anyMatch( line -> line.contains( ", AUTOTEXT <placeholder name=\"ORDERREFERENZ.DerBetreff\"/>, MAIL ORIGINAL true" ) ), String.join( "\n", lines ) );
        // the text block's phone and department stand in the line of the plain text mail as the user's values
        assertTrue( lines.stream().anyMatch( line -> line.startsWith( "MAIN WINDOW" ) && line.endsWith( "PRINT PREVIEW 1 page(s), PROCESS Order a mouse TASK Check -> Order, DISPATCH PROCESS Order a mouse TASK Check, "
                                                                   + "REFUSED Move process to next activity (continue with Order) WITH TEXT, HELP SEARCH installed, MAIL Phone 555-0111, IT." ) ), String.join( "\n", lines ) );
        // the preview outside the e-mail window shows the selected one of the steps that setPreview gave it
        assertTrue( lines.stream().anyMatch( line -> line.startsWith( "MAIN WINDOW" ) && line.contains( ", STEPS 2, " ) ), String.join( "\n", lines ) );
        // the mask's step table shows the Edit with a text by the signed-in user, as stored, before the ticket is opened again
        assertTrue( lines.stream().anyMatch( line -> line.startsWith( "MAIN WINDOW" ) && line.contains( ", WHO " + account.getDisplayName() + ", PRINT PREVIEW" ) ), String.join( "\n", lines ) );
        // the e-mail window of the plain text ticket stores its step as plain text
        assertEquals( List.of( "0 Phone 555-0111, IT." ), TestServer.list( "SELECT CONCAT_WS(' ', ishtml, was) FROM tblRealisierung WHERE AktID = -7 AND BunID = " + dispatched ) );
        try( UserAccountScope scope = UserAccountScope.createPrivileged() ) {
            assertEquals( "Order", TicketProcessManager.getActivityOfTicket( TicketManager.getReaderForSystem().getTicket( inProcess ) ).getName() );
            // the second apply, after the refused one, started the process
            assertEquals( "Check", TicketProcessManager.getActivityOfTicket( TicketManager.getReaderForSystem().getTicket( dispatched ) ).getName() );
        }
        assertEquals( List.of( "1" ), TestServer.list( "SELECT COUNT(*) FROM tblRealisierung WHERE AktID = -36 AND was LIKE '%Checked the order%' AND BunID = " + inProcess ) );
        // the ordinary action's text is written once, not again by the second apply
        assertEquals( List.of( "1" ), TestServer.list( "SELECT COUNT(*) FROM tblRealisierung WHERE was LIKE '%Checked the cable%' AND BunID = " + inProcess ) );
        // the client's own step (Edit with a text) is written by the signed-in user, by name
        assertEquals( List.of( account.getDisplayName() ), TestServer.list( "SELECT DisplayName FROM tblRealisierung WHERE was LIKE '%Checked the cable%' AND BunID = " + inProcess ) );
        // the next-task command writes the deadline given in its prompt and the transition's step, no empty step of the action box
        assertEquals( List.of( "-17", "-36" ), TestServer.list( "SELECT AktID FROM tblRealisierung WHERE BunID = " + inProcess + " AND ReaID > (SELECT MAX(ReaID) FROM tblRealisierung WHERE was LIKE '%Checked the cable%' AND BunID = " + inProcess + ")" ) );
    }

    /**
     * The client of the test: signs in with the login and password of its arguments, applies the processes of its
     * arguments in turn to the dispatched ticket in its processing (the first is refused), then opens the print preview of the
     * ticket of its arguments from its main window (the dispatch in the main frame) as the ticket processing's print
     * does, the e-mail window of the dispatched ticket, which sends the text block Contact, and the processing of the
     * ticket in a process, saves the processing twice with an ordinary action and a text,
     * then with its next-task command and a text (its prompt for the deadline cancelled), then again (the deadline given),
     * and reports the main window with the pages of the preview, the processing's Process and Task fields and the Task
     * field after the save, the dispatch's Process and Task fields of the inquiry, the command left after the refusal,
     * the text that the Help window's Search selected and the mail's text, or the first error message, then ends.
     */
    public static class Client {

        /**
         * @param args the URL of the server, the login, the password, the ticket, the ticket in a process, the dispatched
         * ticket and the processes to apply to it, the first of which is refused, and the inquiry in a process
         * @throws Throwable if the client can't start
         */
        public static void main( String[] args ) throws Throwable {
            PrintStream out = System.out;
            System.setProperty( "jnlp.hds.codebase", args[0] + "/content/" );
            System.setProperty( "jnlp.codebase", args[0] + "/content" );
            System.setProperty( "jnlp.hds.dbauth", "2" );
            // the licence data of the test: the server hands out those of its licence (none), the test's hold
            Thread licence = new Thread( () -> {
                Properties valid = new Properties();
                valid.setProperty( "MaxUsers", "10" );
                while( true ) {
                    LicenceInfo.getInstance().updateLicenceInformations( valid );
                    Thread.yield();
                }
            } );
            licence.setDaemon( true );
            licence.start();
            Thread watcher = new Thread( () -> {
                long end = System.currentTimeMillis() + 300_000;
                while( System.currentTimeMillis() < end ) {
                    try {
                        Thread.sleep( 300 );
                        String[] report = new String[1];
                        SwingUtilities.invokeAndWait( () -> report[0] = look( args[1], args[2], args[3], Integer.parseInt( args[4] ), args ) );
                        if( report[0] != null ) {
                            out.println( report[0] );
                            out.flush();
                            Runtime.getRuntime().halt( 0 );
                        }
                    } catch( Exception e ) {
                        e.printStackTrace( out );
                    }
                }
                // where the flow stopped
                out.println( "ERROR no main window, " + mainWindow + ", TO APPLY " + toApply + ", REFUSED " + refused + ", LOADED " + loaded + ", EDITED " + edited + ", CANCELLED " + cancelled
                             + ", COMMITTED " + committed + ", MAIL ORIGINAL " + (mailOriginal != null) + ", MAIL " + mail + ", HELP " + help );
                Runtime.getRuntime().halt( 1 );
            } );
            watcher.setDaemon( true );
            watcher.start();
            Class.forName( "inet.HelpDeskAlone" ).getMethod( "main", String[].class ).invoke( null, (Object)new String[0] );
        }

        private static String mainWindow;

        private static JFrame frame;

        private static Auftragsbearbeitung processing;

        private static String loaded;

        /** the text of the e-mail window with the inserted text block, once sent */
        private static String mail;

        /** the time when the e-mail window was found; 0 before */
        private static long mailShown;

        /** the time when the next-task command's apply was done; the mask's reload after it follows */
        private static volatile long committed;

        /** the time when the prompt of the next-task command's first apply was cancelled; 0 before it */
        private static volatile long cancelled;

        /** the Who that the mask's step table shows for the Edit with a text, before the next-task command */
        private static String who;

        /** the command in the mask after the refused apply, and whether its text stayed */
        private static String kept;

        /** the time when the ordinary action's applies were done; -1 while they run */
        private static volatile long edited;

        private static Auftragsbearbeitung applying;

        /** the text that the Help window's Search selected; null before */
        private static String help;

        /** true once the Help window's Search button was pressed */
        private static boolean searched;

        /** the e-mail window's original text of the dispatched ticket, once shown */
        private static String mailOriginal;

        /** the processes that the user applies to the dispatched ticket, in turn; the first is refused */
        private static List<String> toApply;

        /** the time of the refusal of the first process, whose reload of the ticket the second apply waits for; 0 before it */
        private static volatile long refused;

        /**
         * Fills the sign-in dialog, finds the main window, opens the processing of the dispatched ticket and applies the
         * processes to it, then opens the print preview and the processing of the ticket in a
         * process, runs the processing's next-task command, finds the preview's pages and the processing's tasks or an error
         * message.
         * @param login the login
         * @param password the password
         * @param ticket the ticket to preview
         * @param inProcess the ticket in a process
         * @param args the arguments of the client
         * @return the report, or null if there is none yet
         */
        private static String look( String login, String password, String ticket, int inProcess, String[] args ) {
            if( processing == null && applying != null && applying.getInternDataHandler() != null ) {
                // the user picks the next process in the dispatched ticket's Process field (once loaded, and once the first was
                // refused) and applies it
                DbFieldValues process = applying.getFieldByCustomId( "process.processfield" );
                DataObject pick = toApply.isEmpty() ? null : process.getDataProvider().findDataObject( toApply.get( 0 ), true );
                if( pick != null && "Keyboard".equals( applying.getFieldByCustomId( "tblAuftraege.DerBetreff" ).getStringValue() )
                    && applying.getCurrentTicketViewModel().getTicketAccessState().isFullEditable()
                    && toApply.size() == (refused > 0 ? 1 : 2) && System.currentTimeMillis() - refused > 3000 && process.getStringValue().isEmpty() ) {
                    toApply.remove( 0 );
                    process.setInternValue( pick, true );
                    SwingUtilities.invokeLater( () -> applying.actionPerformed( new ActionEvent( applying, 0, "BUTTON_COMMIT" ) ) );
                } else if( toApply.isEmpty() && !process.getStringValue().isEmpty() && !process.isValueChanged() ) {
                    // Auftragsbearbeitung.print
                    HelpDeskClient client = applying.getStartClass();
                    // the AutoText dialog's editor with a field inserted (Insert field), and Reply: the e-mail window
                    PlaceholderEditor autoText = new PlaceholderEditor( client, applying );
                    autoText.insertPlaceholder( "ORDERREFERENZ.DerBetreff" );
                    mainWindow += ", AUTOTEXT " + autoText.getText().replaceAll( "(?s).*(<placeholder[^>]*>).*", "$1" );
                    // the e-mail window of the dispatched ticket, a plain text one (Reply)
                    SwingUtilities.invokeLater( () -> applying.actionPerformed( new ActionEvent( applying, 0, "EmailUser" ) ) );
                    new ReportWindow( client.getReportPrefix() + "Auftrag_detail.rpt&prompt0=" + ticket, frame );
                    // OpenTicketsInNewWindow
                    processing = new Auftragsbearbeitung( null, client, "101" );
                    client.getMainTabPanel().openWindow( frame, "101_" + inProcess, "#" + inProcess, processing, () -> processing.loadTicket( inProcess, true ) );
                }
            }
            for( Window window : Window.getWindows() ) {
                if( !window.isShowing() ) {
                    continue;
                }
                Email email = (Email)find( window, Email.class );
                if( email != null && mailOriginal == null ) {
                    AuftragsPreView original = (AuftragsPreView)find( email, AuftragsPreView.class );
                    // the user picks the HTML step in the list of the ticket's steps
                    JList<?> steps = (JList<?>)find( original, JList.class );
                    for( int i = 0; i < steps.getModel().getSize(); i++ ) {
                        if( ((ReaStep)steps.getModel().getElementAt( i )).isHtml() ) {
                            steps.setSelectedIndex( i );
                        }
                    }
                    String text = original.getDisplayingEditor() == null ? "" : original.getDisplayingEditor().getText();
                    mailOriginal = text.contains( "<b>keyboard</b>" ) ? text : null;
                }
                if( "Login".equals( window.getName() ) ) {
                    ((JTextComponent)find( window, "Username" )).setText( login );
                    ((JTextComponent)find( window, "Pwd" )).setText( password );
                    ((JDialog)window).getRootPane().getDefaultButton().doClick();
                } else if( mainWindow == null && window instanceof JFrame && "i-net HelpDesk".equals( window.getName() ) && find( window, "100" ) != null ) {
                    mainWindow = "MAIN WINDOW " + ((JFrame)window).getTitle();
                    frame = (JFrame)window;
                    // OpenTicketsInNewWindow: first the dispatched ticket
                    HelpDeskClient client = ((HelpDeskDialog)find( window, HelpDeskDialog.class )).getStartClass();
                    applying = new Auftragsbearbeitung( null, client, "101" );
                    toApply = new ArrayList<>( List.of( args[6], args[7] ) );
                    client.getMainTabPanel().openWindow( frame, "101_" + args[5], "#" + args[5], applying, () -> applying.loadTicket( Integer.parseInt( args[5] ), true ) );
                    ((Dispatch)find( window, Dispatch.class )).help(); // the dispatch's Help button
                    // a preview outside the e-mail window that setPreview fills with two steps shows the step to select
                    AuftragsPreView preview = new AuftragsPreView( client, (Dispatch)find( window, Dispatch.class ), null, "TestView" );
                    Vector<ReaStep> two = new Vector<>( List.of( new ReaStep( client, null, 1, null, "First", false, false, false, null, null, null, null, "A", null, null, null, null, 0 ),
                                                                 new ReaStep( client, null, 2, null, "Second", false, false, false, null, null, null, null, "B", null, null, null, null, 0 ) ) );
                    preview.setPreview( two, two.get( 1 ) );
                    mainWindow += ", STEPS " + preview.getReaId();
                } else if( "HelpFrame".equals( window.getName() ) && help == null ) {
                    JTextComponent page = ((BaseEditor)find( window, BaseEditor.class )).getEditor();
                    help = page.getSelectedText();
                    if( !searched && page.getText().contains( "installed" ) ) {
                        searched = true;
                        // the Help window's Search button, whose input dialog is answered below
                        JButton search = (JButton)find( window, child -> child instanceof JButton && HelpTab.NAV_SEARCH.equals( ((JButton)child).getActionCommand() ) );
                        SwingUtilities.invokeLater( search::doClick );
                    }
                } else if( window instanceof JDialog && "Search".equals( ((JDialog)window).getTitle() ) ) {
                    JOptionPane input = (JOptionPane)find( window, JOptionPane.class );
                    input.setInputValue( "installed" );
                    input.setValue( JOptionPane.OK_OPTION );
                } else if( mail == null && mailOriginal != null && email != null && (mailShown == 0 ? mailShown = System.currentTimeMillis() : mailShown) < System.currentTimeMillis() - 3000 ) {
                    // once loaded, the user inserts the text block Contact from the AutoText menu, addresses and sends the mail
                    BaseEditor editor = (BaseEditor)SwingUtilities.getAncestorOfClass( BaseEditor.class, find( email, child -> "txtBearbeitung".equals( child.getName() ) ) );
                    JPopupMenu autoTexts = new JPopupMenu();
                    email.getStartClass().getTextBaustein().configTextbausteinePopup( autoTexts, e -> editor.insertHtml( e.getActionCommand() ), "105" );
                    ((JMenuItem)find( autoTexts, child -> child instanceof JMenuItem && "Contact".equals( ((JMenuItem)child).getText() ) )).doClick();
                    mail = editor.getText();
                    email.setAddresses( "user@support.test", new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), false );
                    SwingUtilities.invokeLater( () -> email.actionPerformed( new ActionEvent( email, 0, "SendenMail" ) ) );
                } else if( "ReportWindowFrame".equals( window.getName() ) ) {
                    ReportView view = (ReportView)find( window, ReportView.class );
                    if( view.getLoadingStatus() == ReportView.FAILED ) {
                        StringBuilder text = new StringBuilder( "ERROR print preview" );
                        labels( window, text );
                        Component error = find( window, JEditorPane.class );
                        return error == null ? text.toString() : text + " " + ((JEditorPane)error).getText();
                    }
                    String task = processing.getFieldByCustomId( "process.taskfield" ).getTextField().getText();
                    // Dispatch.selectTicket: the inquiry in a process, whose load fills the dispatch's Process and Task fields
                    Dispatch dispatch = (Dispatch)find( frame, Dispatch.class );
                    String inquiryTask = dispatch.getFieldByCustomId( "process.taskfield" ).getTextField().getText();
                    if( view.getLoadingStatus() == ReportView.FINISHED && committed > 0 && mailOriginal != null && (!loaded.endsWith( " " + task ) || System.currentTimeMillis() - committed > 10000) && !inquiryTask.isEmpty() && help != null
                        && mail != null && Arrays.stream( Window.getWindows() ).noneMatch( shown -> shown.isShowing() && find( shown, Email.class ) != null ) ) {
                        return mainWindow + ", MAIL ORIGINAL " + mailOriginal.contains( "<b>keyboard</b>" ) + ", WHO " + who + ", PRINT PREVIEW " + count( (Container)view, JLabel.class ) + " page(s), " + loaded + " -> " + task + ", DISPATCH PROCESS "
                               + dispatch.getFieldByCustomId( "process.processfield" ).getTextField().getText() + " TASK " + inquiryTask + ", REFUSED " + kept + ", HELP SEARCH " + help + ", MAIL " + mail;
                    }
                    dispatch.selectTicket( Integer.parseInt( args[8] ) );
                    JComboBox<?> actions = (JComboBox<?>)find( processing, child -> "cmbAktionen".equals( child.getName() ) );
                    BaseEditor editor = (BaseEditor)find( processing, child -> "NewStepText".equals( child.getName() ) );
                    Component edit = find( processing, NeueBearbeitungTab.class );
                    if( edited == 0 && !task.isEmpty() && actions.getItemCount() > 0 && actions.getItemAt( actions.getItemCount() - 1 ) instanceof NextTaskCommand ) {
                        // first the preselected action (Edit, which the task allows) with a text, applied twice
                        edited = -1;
                        ((JTabbedPane)edit.getParent()).setSelectedComponent( edit );
                        editor.setText( "Checked the cable", editor.isHtml() );
                        SwingUtilities.invokeLater( () -> {
                            processing.actionPerformed( new ActionEvent( processing, 0, "BUTTON_COMMIT" ) );
                            processing.actionPerformed( new ActionEvent( processing, 0, "BUTTON_COMMIT" ) );
                            edited = System.currentTimeMillis();
                        } );
                    }
                    // the loaded task's next-task command to Order (the last, after the one with the same action to Finish), saved as the
                    // processing's Apply button does, on the Process tab: refused, as the prompt for the deadline that Order requires is cancelled
                    for( int i = actions.getItemCount() - 1; loaded == null && edited > 0 && System.currentTimeMillis() - edited > 3000 && i >= 0; i-- ) {
                        if( actions.getItemAt( i ) instanceof NextTaskCommand ) {
                            loaded = "PROCESS " + processing.getFieldByCustomId( "process.processfield" ).getTextField().getText() + " TASK " + task;
                            // the Who of the step table's row of the Edit with a text, as its renderer draws it
                            JTable steps = (JTable)find( processing, child -> child instanceof JTable && ((JTable)child).getModel() instanceof HistorieTableModel );
                            for( int row = 0, column = steps.convertColumnIndexToView( HistorieTableModel.WER ); row < steps.getRowCount(); row++ ) {
                                if( String.valueOf( steps.getModel().getValueAt( row, HistorieTableModel.DETAILS ) ).contains( "Checked the cable" ) ) {
                                    who = ((JLabel)steps.prepareRenderer( steps.getCellRenderer( row, column ), row, column )).getText();
                                }
                            }
                            ((JTabbedPane)edit.getParent()).setSelectedComponent( edit );
                            actions.setSelectedIndex( i );
                            editor.setText( "Checked the order", editor.isHtml() );
                            SwingUtilities.invokeLater( () -> processing.actionPerformed( new ActionEvent( processing, 0, "BUTTON_COMMIT" ) ) );
                        }
                    }
                    // after the refusal the mask still holds the command and its text, which are applied again (the deadline given)
                    if( cancelled > 0 && committed == 0 && System.currentTimeMillis() - cancelled > 3000 ) {
                        committed = -1;
                        kept = actions.getSelectedItem() + (editor.getText().contains( "Checked the order" ) ? " WITH TEXT" : "");
                        SwingUtilities.invokeLater( () -> {
                            processing.actionPerformed( new ActionEvent( processing, 0, "BUTTON_COMMIT" ) );
                            committed = System.currentTimeMillis();
                        } );
                    }
                } else if( window instanceof MandatoryFieldPanel ) {
                    if( cancelled == 0 ) {
                        cancelled = System.currentTimeMillis();
                        ((MandatoryFieldPanel)window).escape();
                    } else {
                        ((JFormattedTextField)find( window, JFormattedTextField.class )).setValue( new Date( System.currentTimeMillis() + 86_400_000L ) );
                        ((MandatoryFieldPanel)window).actionPerformed( new ActionEvent( window, 0, "BUTTON_OK" ) );
                    }
                } else if( window instanceof JDialog && "Apply process".equals( ((JDialog)window).getTitle() ) ) {
                    ((JOptionPane)find( window, JOptionPane.class )).setValue( JOptionPane.YES_OPTION );
                } else if( window instanceof JDialog && (HelpDeskClient.getTranslation( "msgNotAktTit" ) + inProcess).equals( ((JDialog)window).getTitle() ) ) {
                    // the note that the ticket has changed, shown when the server's notice of the command's own step comes during the
                    // mask's save: the user confirms it
                    ((JOptionPane)find( window, JOptionPane.class )).setValue( JOptionPane.OK_OPTION );
                } else if( window instanceof JDialog && refused == 0 && toApply != null && toApply.size() == 1 && "Message".equals( ((JDialog)window).getTitle() ) ) {
                    refused = System.currentTimeMillis(); // the answer to the first process
                    window.dispose();
                } else if( window instanceof JDialog && List.of( "Error", "Message" ).contains( ((JDialog)window).getTitle() ) ) {
                    StringBuilder text = new StringBuilder( "ERROR" );
                    labels( window, text );
                    return text.toString();
                }
            }
            return null;
        }

        private static Component find( Container container, String name ) {
            return find( container, child -> name.equals( child.getName() ) && child.isShowing() );
        }

        private static Component find( Container container, Class<?> type ) {
            return find( container, type::isInstance );
        }

        private static Component find( Container container, Predicate<Component> wanted ) {
            for( Component child : container.getComponents() ) {
                if( wanted.test( child ) ) {
                    return child;
                }
                Component found = child instanceof Container ? find( (Container)child, wanted ) : null;
                if( found != null ) {
                    return found;
                }
            }
            return null;
        }

        private static int count( Container container, Class<?> type ) {
            int count = 0;
            for( Component child : container.getComponents() ) {
                count += type.isInstance( child ) ? 1 : child instanceof Container ? count( (Container)child, type ) : 0;
            }
            return count;
        }

        private static void labels( Container container, StringBuilder text ) {
            for( Component child : container.getComponents() ) {
                if( child instanceof JLabel ) {
                    text.append( ' ' ).append( ((JLabel)child).getText() );
                } else if( child instanceof Container ) {
                    labels( (Container)child, text );
                }
            }
        }
    }
}
