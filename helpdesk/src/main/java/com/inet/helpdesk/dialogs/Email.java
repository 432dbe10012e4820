/*
 * Composes and sends an email for one ticket in a Swing dialog opened from a parent ticket dialog,
 * then records the sent mail as a new step in the open ticket views. The constructor captures the
 * ticket and bundle ids. initDialog needs the plugin components from preLoadingOperations and
 * builds the toolbar, sender combo, three recipient search fields, subject, editor and history
 * preview; setAddresses or setReferencedStep then fill the recipients, the sender and the editor's
 * signature text. produceLayOut rebuilds the TableLayout each time currentFieldLayoutState moves
 * between a folded summary, a To-only view and full Cc/Bcc rows. sendMail validates, authorizes
 * through a Dispatch parent where needed, runs the SendMail command in a pool worker and closes
 * the dialog on success, while timeProcessPut and timeProcessGet poll the ticket version as long
 * as aktiv is set.
 */
package com.inet.helpdesk.dialogs;

import com.inet.editor.BaseEditor;
import com.inet.editor.HtmlConverter;
import com.inet.guilib.AsyncWorker;
import com.inet.guilib.LockPane;
import com.inet.helpdesk.components.ComponentFocusator;
import com.inet.helpdesk.components.ContextToolbarPanel;
import com.inet.helpdesk.components.DropDownButton;
import com.inet.helpdesk.components.LayoutComponent;
import com.inet.helpdesk.components.MenuButton;
import com.inet.helpdesk.components.MenuButtonPopup;
import com.inet.helpdesk.components.SubWindow;
import com.inet.helpdesk.components.SwitchInsertModePanel;
import com.inet.helpdesk.components.TicketIdFormatter;
import com.inet.helpdesk.components.auftrag.ReaStep;
import com.inet.helpdesk.components.editor.SimpleEditor;
import com.inet.helpdesk.core.EmailAddressSyntaxValidator;
import com.inet.helpdesk.core.components.DisplayableItem;
import com.inet.helpdesk.core.control.AdditionalComponentHandler;
import com.inet.helpdesk.core.control.PluginEmailContentHandler;
import com.inet.helpdesk.core.control.PluginStepEditing;
import com.inet.helpdesk.core.model.ActionModel;
import com.inet.helpdesk.core.model.StatusModel;
import com.inet.helpdesk.core.provider.ResourceCache;
import com.inet.helpdesk.db.CachedDataDisposer;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.db.FieldValueProvider;
import com.inet.helpdesk.dialogs.email.AbsenderRenderer;
import com.inet.helpdesk.dialogs.email.SubjectChooser;
import com.inet.helpdesk.dialogs.orderdata.TicketValues;
import com.inet.helpdesk.dialogs.orderdata.model.UserModel;
import com.inet.helpdesk.dialogs.orderdata.preview.AuftragsPreView;
import com.inet.helpdesk.dialogs.orderdata.processing.HistoryDataFetcher;
import com.inet.helpdesk.dialogs.orderdata.processing.SendAction;
import com.inet.helpdesk.dialogs.orderdata.processing.StepWrapper;
import com.inet.helpdesk.loader.TextBausteinHandler;
import com.inet.helpdesk.loader.TicketReferences;
import com.inet.helpdesk.plugin.InjectableInstance;
import com.inet.helpdesk.plugin.extensionpoint.EmailDialogComponentsExtension;
import com.inet.helpdesk.shared.search.rpc.UserListFilterCondition;
import com.inet.helpdesk.shared.util.UtilityFunctions;
import com.inet.helpdesk.usersearch.Constants;
import com.inet.helpdesk.usersearch.SearchFieldController;
import com.inet.helpdesk.usersearch.SearchFieldControllerFactory;
import com.inet.helpdesk.usersearch.SearchPane;
import com.inet.helpdesk.usersearch.bubbles.UserIdent;
import com.inet.helpdesk.usersearch.bubbles.UserSearchComponent;
import com.inet.helpdesk.util.CommandHandler;
import com.inet.helpdesk.util.ComponentAdjustment;
import com.inet.helpdesk.util.DefaultAsyncWorker;
import com.inet.helpdesk.util.EmailAddressHandler;
import com.inet.helpdesk.util.UtilFunctions;
import com.inet.helpdesk.util.UtilSpellAndEditor;
import com.inet.html.InetHtmlConfiguration;
import com.inet.html.InetHtmlDocument;
import com.inet.html.InetHtmlWriter;
import com.inet.html.handler.PasteFileHandler;
import com.inet.html.utils.ElementUtils;
import com.inet.html.utils.Logger;
import com.inet.jj.cli.JJResultSet;

import inet.ClosingMsgObserver;
import inet.HelpDeskClient;

import info.clearthought.layout.TableLayout;
import info.clearthought.layout.TableLayoutConstraints;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.HierarchyBoundsAdapter;
import java.awt.event.HierarchyEvent;
import java.awt.event.KeyEvent;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;

import javax.swing.plaf.basic.BasicGraphicsUtils;

/**
 * Each instance is tied to one ticket id and one parent ticket dialog for its whole life. Most
 * components are created in initDialog and reused by every produceLayOut call, so produceLayOut
 * must not run before initDialog has built them.
 */
public class Email extends HelpDeskDialog
{

    /**
     * Placeholder element searched for in the signature text block. prepareEditor replaces it with
     * the referenced step's content. When forwarding, a block that lacks it gets it in its own
     * paragraph before </body>.
     */
    public static final String STEP_CONTENT = "<placeholder name=\"ORDERREFERENZ.reastep\"/>";

    /**
     * Recipient area states kept in currentFieldLayoutState. FOLDED_UP shows one summary line,
     * EDITING_NO_CC_NO_BCC shows only the To search field, and EDITING_WITH_CC_WITH_BCC adds the
     * Cc and Bcc rows. The first two give produceLayOut three fixed rows, the last gives five.
     */
    private static final int FOLDED_UP = 0;

    private static final int EDITING_NO_CC_NO_BCC = 1;

    private static final int EDITING_WITH_CC_WITH_BCC = 3;

    /**
     * Starts folded. The summary field's focus listener, the Cc/Bcc button and the editor's focus
     * listener change it, and each change is followed by produceLayOut.
     */
    private int currentFieldLayoutState = FOLDED_UP;

    /**
     * User option key under which sendMail stores the chosen subject type; setBetreff and
     * setReferencedStep pass the stored value back to SubjectChooser.
     */
    static final String SUBJECT_TYPE = "subjType";

    /**
     * Key of the preview view option. configPreviewPanel writes prev when the preview is shown and
     * "f" when it is hidden, and firstVisibleCall treats only "f" as hidden.
     */
    static final String VIEW_CONFIG_NAME = "EMView";

    /**
     * Key of the stored divider position, a whole percent kept between 10 and 90 by
     * updateDividerSettings.
     */
    static final String VIEW_SPLIT_KEY = "EMSplit";

    /**
     * Also the action command of the personal-sender toggle; the toggle's state is stored under
     * this key as "true" or "false".
     */
    static final String SENDER_PERSONAL = "SenderP";

    /**
     * Fixed rows in the full recipient state: sender, To, Cc, Bcc and subject. The folded and
     * To-only states use two fewer.
     */
    static final int DEFAULT_ROW_COUNT = 5;

    /**
     * Seven columns indexed 0 to 6, of which only column 3 stretches. Constraint strings in
     * produceLayOut such as "1,0,3,0" span these indices.
     */
    static final double[] COLUMNS = {TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.FILL,
                                     TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED};

    /**
     * Single FILL row used until produceLayOut replaces the array with PREFERRED rows ending in
     * one FILL row.
     */
    private double[] rows = new double[]{TableLayout.FILL};

    /**
     * Action command strings dispatched in actionPerformed. Each send command maps to a target
     * status and an additional action for sendMail, e.g. SEND_END_COMMAND to status 300 with
     * action 2 and SENDEN_LOESCHEN to status 400 with action 7.
     */
    private static final String SEND_END_LATER_COMMAND = "BeedenIn";

    private static final String EMAIL_TO_USER_COMMAND = "TicketBenutzer";

    private static final String SEND_END_COMMAND = "Senden_End";

    private static final String SEND_COMMAND = "SendenMail";

    private static final String SENDEN_AUTORISIEREN = "Senden_Auth";

    private static final String SENDEN_LOESCHEN = "Senden_Del";

    /**
     * Toggles the minutes field; its state is stored under the user option "EMtime".
     */
    private final static String SHOW_TIMEFIELD = "Aufwand";

    /**
     * Copies content from the preview editor into the message editor. The paste button is enabled
     * only while the preview is visible.
     */
    private final static String PASTE_CONTENT = "selUebernehmen";

    /**
     * Translation key of the To label when the recipients are not shown as a combined summary.
     */
    private final static String AN_COMMAND = "An";

    /**
     * Same text as the "Vorschau" literal tested in actionPerformed, so both must change together.
     */
    private static final String COMMAND_PREVEIW_PANEL = "Vorschau";

    private TableLayout tablelayout;

    private JToggleButton previewButton;

    private JToggleButton zeitSwitch;

    private AbstractButton pasteButton;

    /**
     * Lower half of verticalSplit, showing ticket history. Its editor supplies the content for
     * PASTE_CONTENT and the referenced step text read in setReferencedStep.
     */
    private AuftragsPreView previewPane;

    /**
     * Holds the message editor on top and the preview below; produceLayOut places it in the last,
     * filling row.
     */
    private JSplitPane verticalSplit;

    private JPanel contentPane;

    /**
     * Parent ticket dialog. The code branches on whether it is a Dispatch or an
     * Auftragsbearbeitung, which changes sending, closing and the send menu.
     */
    private HelpDeskDialog auftragsDlg;

    /**
     * Text block popup, filled each time it is about to show.
     */
    private MenuButtonPopup textbPopup;

    private MenuButton textBsteinBtn;

    /**
     * Message body editor; its content type follows htmlMode.
     */
    private SimpleEditor bearbeitungsText;

    /**
     * Minutes spent field. A positive value makes sendMail add time and billing parameters.
     */
    private LayoutComponent minuteField;

    /**
     * Sender field. Its combo entries are DataObjects whose objects[1] holds the address,
     * objects[2] the category compared by setSender, and objects[0] the value matched against the
     * incoming account.
     */
    private DbFieldValues absender;

    /**
     * Subject input together with its subject type.
     */
    private SubjectChooser subject;

    /**
     * Panel wrapping the sender field and the personal toggle. It is created once in
     * produceLayOut, and sendMail reads the chosen sender from it.
     */
    private SwitchInsertModePanel absenderAuswahl;

    /**
     * Ticket id this dialog belongs to.
     */
    private int id;

    /**
     * Bundle master id, equal to id when the ticket is not in a bundle. The mail is sent under
     * this id. When it differs from id, the send menu of a non-Dispatch parent offers no extra
     * actions.
     */
    private int bunid;

    /**
     * True when the editor edits HTML; it decides how the signature and the referenced text are
     * inserted.
     */
    private boolean htmlMode;

    /**
     * Preview option value written when the preview is shown: "t" for a Dispatch parent, "b"
     * otherwise.
     */
    private String prev;

    /**
     * Search fields for To, Cc and Bcc; getValueAsString turns each one into a comma-separated
     * address string.
     */
    private SearchFieldController userFieldAn;

    private SearchFieldController userFieldCC;

    private SearchFieldController userFieldBCC;

    /**
     * The recipient menu and its two items exist only when option 524288 is set. In that case
     * setAddresses enables the items instead of filling the fields.
     */
    private MenuButton empfaengerAuswahl;

    private JMenuItem user;

    private JMenuItem informAll;

    /**
     * Field values of the parent dialog plus "id" and "aufidxxx"; returned by getAllFieldValues.
     */
    private Properties aufProps;

    /**
     * Ticket user's address, set to "" rather than null by setAddresses. setToUser puts it into
     * To, and setToAll falls back to it for To.
     */
    private String userEmAdr;

    /**
     * Filtered recipient lists from setAddresses or setReferencedStep. A null To list makes
     * setToAll use the ticket user's address instead.
     */
    private ArrayList<String> adrAn;

    private ArrayList<String> adrCc;

    private ArrayList<String> adrBcc;

    /**
     * Cleared when sending starts and in dialogClose. While it is false, the time process polling
     * ignores this dialog.
     */
    private boolean aktiv = true;

    /**
     * Last seen ticket version; -1 means no baseline yet.
     */
    private int dieVersion = -1;

    /**
     * Ticket list that is asked to reload the ticket after a send. It may stay null, in which case
     * a refresh cycle is forced instead.
     */
    private AuftragsListe auftragsListe;

    /**
     * Sender address and display alias chosen in sendMail and passed to the SendMail command.
     */
    private String derAbsender;

    private String absenderAlias;

    /**
     * Plugin components created in preLoadingOperations. Each one gets its own layout row, and a
     * component may also act as paste handler, content checker or step listener.
     */
    private List<AdditionalComponentHandler> additionalPluginComponents;

    /**
     * One-line recipient summary shown while the recipients are folded.
     */
    private SummaryTextField empfaengerSummaryTextField;

    /**
     * Switches to the full Cc/Bcc state and focuses the Cc field.
     */
    private JButton btnShowBCC;

    /**
     * Personal sender toggle, created on the first produceLayOut and reused afterwards.
     */
    private JToggleButton personalButton;

    /**
     * Recipient labels and their wrapping panels are created on first need. Repeated layouts
     * therefore reuse the same components, and the panel's add override only moves them.
     */
    private JLabel lblAn;

    private Component lblAnPanel;

    private Component btnShowBCCPanel;

    private JLabel lblCC;

    private Component lblCCPanel;

    private JLabel lblBCC;

    private Component lblBCCPanel;

    /**
     * Text of the referenced step taken from the preview editor, plus whether it is HTML.
     * setReferencedStep fills both asynchronously and getRefStepContentForInsert reads them.
     */
    private String refStepText;

    private boolean refStepTextIsHTML;

    /**
     * Only stores state; the components are built later in initDialog.
     */
    public Email( HelpDeskClient parent, String dlgName, HelpDeskDialog auftragsDlg, int aufID, boolean htmlMode )
    {
        // Loads the IMAP data into the client cache when it is not accessible yet, before init
        // runs.
        CachedDataDisposer cache = parent.getDataCache();
        if( !cache.dataAccessible( CachedDataDisposer.IMAP ) )
        {
            cache.getData( CachedDataDisposer.IMAP, false );
        }
        init( parent, dlgName, true );

        this.auftragsDlg = auftragsDlg;
        // aufProps is the parent's property set, extended here with the ticket id under "id".
        aufProps = auftragsDlg.getAllFieldValues();
        aufProps.setProperty( "id", String.valueOf( aufID ) );

        id = aufID;

        // A bundle master id in the parent's values becomes bunid. E.g. ticket 42 with BunID "17"
        // sends for bundle 17, and sendMail then adds AufID 42 and the master status. A
        // non-numeric value would make parseInt throw a NumberFormatException.
        String masterBunID = aufProps.getProperty( "tblBuendel.BunID" );
        if( masterBunID != null )
        {
            bunid = Integer.parseInt( masterBunID );
        }
        else
        {
            bunid = id;
        }

        this.htmlMode = htmlMode;
        prev = (auftragsDlg instanceof Dispatch) ? "t" : "b";

        // Non-Dispatch dialogs register with the ticket's references. sendMail later reports
        // noticeClose to them and, when an extra action is sent, noticeFinished.
        if( !(auftragsDlg instanceof Dispatch) )
        {
            TicketReferences tr = getStartClass().getMainTabPanel().getTicketReferences( id );
            if( tr != null )
            {
                tr.addDialog( this );
            }
        }
    }

    /**
     * Builds the toolbar, recipients, sender, subject, editor and preview, then the first layout.
     * It relies on preLoadingOperations having filled additionalPluginComponents, which
     * produceLayOut and the loops below iterate.
     */
    public void initDialog()
    {
        ContextToolbarPanel toolPanel = new ContextToolbarPanel();

        // The send button's popup depends on whether the parent is a Dispatch dialog.
        toolPanel.addComponent( getSendenButton( auftragsDlg instanceof Dispatch ) );
        toolPanel.addSeparator();

        // With option 524288 the recipients are chosen from a menu that has one item for the
        // ticket user and one for all addresses.
        if( getStartClass().isOptionSet( 524288 ) )
        {
            empfaengerAuswahl = new MenuButton( null, HelpDeskClient.getTranslation( "Empfaenger" ) );
            empfaengerAuswahl.setName( "Empfaengerauswahl" );
            MenuButtonPopup mbp = empfaengerAuswahl.getPopup();
            mbp.add( user = HelpDeskClient.getMenuItem( null, EMAIL_TO_USER_COMMAND, this ) );
            mbp.add( informAll = HelpDeskClient.getMenuItem( null, "EmailSendAll", this ) );
            empfaengerAuswahl.setEnabled( true );
            toolPanel.addComponent( empfaengerAuswahl );
        }

        // The casts require these calls with argument 14 to return toggle buttons.
        toolPanel.addComponent( previewButton = (JToggleButton)HelpDeskClient.getToolBarImageButton( "preview_24.gif",
                                                                                                     COMMAND_PREVEIW_PANEL,
                                                                                                     14, this ) );

        pasteButton = HelpDeskClient.getToolBarImageButton( "paste_content_24.gif", PASTE_CONTENT, 10, this );
        toolPanel.addComponent( pasteButton );

        zeitSwitch = (JToggleButton)HelpDeskClient.getToolBarImageButton( "timefield_24.gif",
                                                                          SHOW_TIMEFIELD,
                                                                          14,
                                                                          this );

        // Without option 8388608 the toggle is shown and starts from the stored "EMtime" option.
        // With it the minutes field is always shown, and checkEmailData requires a value.
        if( !getStartClass().isOptionSet( 8388608 ) )
        {
            zeitSwitch.setSelected( "true".equals( getStartClass().getUserOption( "EMtime" ) ) );
            toolPanel.addComponent( zeitSwitch );
        }
        else
        {
            zeitSwitch.setSelected( true );
        }

        // The text block button exists only when blocks are available for this dialog's name. It
        // is registered here and removed again in handleDialogClose.
        if( getStartClass().getTextBaustein().textbausteineAvailable( getName() ) > 0 )
        {
            textBsteinBtn = HelpDeskClient.getRollOverMenuButton( "autotext_24.gif", "150", 10 );
            textbPopup = textBsteinBtn.getPopup();
            textbPopup.addPopupMenuListener( this );
            textBsteinBtn.setEnabled( true );
            toolPanel.addComponent( textBsteinBtn );
            getStartClass().getTextBaustein().addButton( getName(), textBsteinBtn );
        }

        toolPanel.addSeparator();
        // Formats the ticket id for display. The formatted text is also stored in aufProps as
        // "aufidxxx".
        JFormattedTextField formattedTextField = new JFormattedTextField( new TicketIdFormatter() );
        formattedTextField.setValue( new Integer( id ) );
        aufProps.setProperty( "aufidxxx", formattedTextField.getText() );
        // Sized to its text and capped at its preferred size so the toolbar does not stretch it.
        ComponentAdjustment.setFieldLength( formattedTextField, formattedTextField.getText() );
        formattedTextField.setMaximumSize( formattedTextField.getPreferredSize() );
        formattedTextField.setEditable( false );
        toolPanel.addComponent( formattedTextField );

        toolPanel.addSeparator();
        AbstractButton help = HelpDeskClient.getToolBarImageButton( "help_24.gif", "Hilfe", 2, this );
        help.setToolTipText( help.getText() + " (F1)" );
        toolPanel.addComponent( help );
        add( "North", toolPanel );

        tablelayout = new TableLayout( COLUMNS, rows );
        tablelayout.setHGap( 10 );
        tablelayout.setVGap( 10 );
        // produceLayOut calls add on every relayout for components already on the panel. For
        // those, only the TableLayout constraints are updated, so each component keeps its place
        // in the child order; new components go through the normal add. The constraint object must
        // be a TableLayout constraint string.
        contentPane = new JPanel( tablelayout )
        {

            public void add( Component component, Object o )
            {
                if( this.isAncestorOf( component ) )
                {
                    tablelayout.setConstraints( component, new TableLayoutConstraints( o.toString() ) );
                }
                else
                {
                    super.add( component, o );
                }
            }
        };

        contentPane.setBorder( UtilFunctions.DIALOG_CENTER_BORDER );

        HelpDeskClient instance = getStartClass();
        // The search fields use the session owner's language unless its key is "xx"; in that case
        // the default locale stays.
        Locale locale = Locale.getDefault();
        if( instance != null && instance.getSessionOwner() != null )
        {
            String lang = instance.getSessionOwner().getLanguageKey();
            if( !"xx".equals( lang ) )
            {
                locale = new Locale( lang );
            }
        }
        // Three independent controllers with the same setup; none of them lets the user create new
        // users.
        userFieldAn = SearchFieldControllerFactory.forMultiSelectionFieldWhichDoesNotAllowAddingNewUsers( locale,
                                                                                                          instance,
                                                                                                          instance.getJsonRpcClient() );
        userFieldCC = SearchFieldControllerFactory.forMultiSelectionFieldWhichDoesNotAllowAddingNewUsers( locale,
                                                                                                          instance,
                                                                                                          instance.getJsonRpcClient() );
        userFieldBCC = SearchFieldControllerFactory.forMultiSelectionFieldWhichDoesNotAllowAddingNewUsers( locale,
                                                                                                           instance,
                                                                                                           instance.getJsonRpcClient() );

        userFieldAn.setPromptText( "" );
        userFieldCC.setPromptText( "" );
        userFieldBCC.setPromptText( "" );

        empfaengerSummaryTextField = new SummaryTextField();
        // Entering the summary line expands the recipients. It goes to the full state when Cc or
        // Bcc has bubbles or typed text, and to To only otherwise. After the relayout, focus moves
        // into the To field with the caret at the document end.
        empfaengerSummaryTextField.addFocusListener( new FocusAdapter()
        {

            @Override
            public void focusGained( FocusEvent focusEvent )
            {
                if( userFieldCC.getSearchPane().getSearchField().getUserIdents().size() == 0
                    && userFieldCC.getSearchPane().getSearchField().getText().length() == 0 )
                {
                    if( userFieldBCC.getSearchPane().getSearchField().getUserIdents().size() == 0
                        && userFieldBCC.getSearchPane().getSearchField().getText().length() == 0 )
                    {
                        currentFieldLayoutState = EDITING_NO_CC_NO_BCC;
                    }
                    else
                    {
                        currentFieldLayoutState = EDITING_WITH_CC_WITH_BCC;
                    }
                }
                else
                {
                    currentFieldLayoutState = EDITING_WITH_CC_WITH_BCC;
                }

                produceLayOut();

                UserSearchComponent field = userFieldAn.getSearchPane().getSearchField();
                field.requestFocusInWindow();
                field.setSelectionStart( field.getStyledDocument().getEndPosition().getOffset() );
                field.setSelectionEnd( field.getStyledDocument().getEndPosition().getOffset() );
            }
        } );
        empfaengerSummaryTextField.setName( "empfaengerSummaryTextField" );

        // Opens all three recipient rows and puts the caret at the end of the Cc field.
        btnShowBCC = new JButton( new AbstractAction( "Cc/Bcc" )
        {

            public void actionPerformed( ActionEvent actionEvent )
            {
                currentFieldLayoutState = EDITING_WITH_CC_WITH_BCC;

                produceLayOut();

                UserSearchComponent field = userFieldCC.getSearchPane().getSearchField();
                field.requestFocusInWindow();
                field.setSelectionStart( field.getStyledDocument().getEndPosition().getOffset() );
                field.setSelectionEnd( field.getStyledDocument().getEndPosition().getOffset() );
            }
        } );

        // Boosts users matched by the TouchedTicket condition startsWith the ticket id text, e.g.
        // "42" for ticket 42. All three fields share the same list.
        UserListFilterCondition boostForThisTicket = new UserListFilterCondition( UserListFilterCondition.FilterConditionField.TouchedTicket,
                                                                                  UserListFilterCondition.FilterConditionOperator.startsWith,
                                                                                  ""
                                                                                                                + id );
        ArrayList<UserListFilterCondition> boost = new ArrayList<UserListFilterCondition>();
        boost.add( boostForThisTicket );
        userFieldAn.setBoostingConditions( boost );
        userFieldCC.setBoostingConditions( boost );
        userFieldBCC.setBoostingConditions( boost );


        // The sender field comes from the main tab panel. The long prototype value makes the combo
        // size itself from that value instead of measuring every entry.
        absender = getStartClass().getMainTabPanel().getDataField( new String[]{null, "Absender"}, 8, 8, null );
        ( (JComboBox<DataObject>)absender.getRightComponent() ).setPrototypeDisplayValue( new DataObject( "",
                                                                                                          "asdjaoidjasoidjasdoijasdoiasj" ) );
        minuteField = new LayoutComponent( false, getStartClass() );
        // Visible when the time toggle is selected; zeitSwitch has already been set up above.
        minuteField.setVisible( zeitSwitch == null || zeitSwitch.isSelected() );
        subject = new SubjectChooser();

        verticalSplit = new JSplitPane( JSplitPane.VERTICAL_SPLIT );
        bearbeitungsText = createSimpleEditor();
        verticalSplit.add( bearbeitungsText, JSplitPane.TOP );
        bearbeitungsText.getEditor().setName( "txtBearbeitung" );
        bearbeitungsText.setDefaultFont( getStartClass().getDefaultFont() );
        bearbeitungsText.setTextAntiAlias( getStartClass().getFontAntiAlias() );
        // The editor's content type follows htmlMode: text/html or text/plain.
        bearbeitungsText.getEditor().setContentType( ( htmlMode ) ? "text/html" : "text/plain" );
        // Focusing the editor folds the recipients back into the summary line.
        bearbeitungsText.getEditor().addFocusListener( new FocusAdapter()
        {

            @Override
            public void focusGained( FocusEvent focusEvent )
            {
                currentFieldLayoutState = FOLDED_UP;
                produceLayOut();
            }
        } );

        // The preview's view option comes from the user option, with "t" as the default.
        previewPane = new AuftragsPreView( getStartClass(), this, null, VIEW_CONFIG_NAME );
        previewPane.setPreViewOption( getStartClass().getUserOption( VIEW_CONFIG_NAME, "t" ), true );
        previewPane.freeList();
        verticalSplit.add( previewPane, JSplitPane.BOTTOM );

        // Sender entries start from the user's own validated instance address. When that is
        // missing or empty, the "mail.sender" address goes into replace first, with key -1.
        String userMail = EmailAddressSyntaxValidator.getValidAddressString( getStartClass().getInstanceProperty( "Email",
                                                                                                                  "" ).trim() );
        String fallbackSender = null;
        Vector<DataObject> replace = new Vector<DataObject>();
        if( userMail == null || userMail.isEmpty() )
        {
            fallbackSender = EmailAddressSyntaxValidator.getValidAddressString( getStartClass().getInstanceProperty( "mail.sender",
                                                                                                                     "" ).trim() );
            addToSender( fallbackSender, fallbackSender, -1, replace );
        }
        FieldValueProvider fvp = absender.getDataProvider();
        // With option 268435456 the combo offers only the user's address under the display name.
        // addToSender drops a null or short address, which leaves that list empty.
        if( getStartClass().isOptionSet( 268435456 ) )
        {
            Vector<DataObject> vec = new Vector<DataObject>();
            addToSender( getStartClass().getUserDisplayName(), userMail, -1, vec );
            absender.prepareForUse( fvp );
            fvp.setDisplayVector( vec, true );
        }
        else
        {
            // Otherwise the list keeps the provider's accounts and appends the ticket resource's
            // address from objects[3] with key -2 and the user's address with key -1. E.g. an
            // empty user address, one fallback, three accounts and a valid resource give five
            // entries, with the fallback first. The display vector changes only when replace grew
            // past the provider's list.
            DataObject resource = (DataObject)auftragsDlg.getField( TBLAUF_RES ).getValue();
            String resMail = (resource != null) ? EmailAddressSyntaxValidator.getValidAddressString( (String)resource.getObjects()[3] )
                            : null;
            if( userMail != null || resMail != null || fallbackSender != null )
            {
                Vector<DataObject> vec = fvp.getValues( false );
                for( int i = 0; i < vec.size(); i++ )
                {
                    replace.addElement( vec.elementAt( i ) );
                }

                if( resource != null )
                {
                    addToSender( resource.toString(), resMail, -2, replace );
                }
                UserModel user = getStartClass().getSessionOwner();
                String displayName = UtilityFunctions.getOfficialDisplayNameFor( user.getUsername(),
                                                                                 user.getSurname(),
                                                                                 user.getFirstname() );
                addToSender( displayName, userMail, -1, replace );
                absender.prepareForUse( fvp );
                if( replace.size() > vec.size() )
                {
                    fvp.setDisplayVector( replace, true );
                }
            }
        }

        // Entries are drawn by AbsenderRenderer, which also shows the personal prefix.
        if( absender.getRightComponent() instanceof JComboBox )
        {
            @SuppressWarnings( "unchecked" )
            JComboBox<DataObject> combo = (JComboBox<DataObject>)absender.getRightComponent();
            combo.setRenderer( new AbsenderRenderer() );
        }

        // First layout, in the FOLDED_UP state.
        produceLayOut();

        // The summary shortens its text to the field width, so the text is recomputed whenever an
        // ancestor is resized.
        addHierarchyBoundsListener( new HierarchyBoundsAdapter()
        {
            @Override
            public void ancestorResized( HierarchyEvent hierarchyEvent )
            {
                updateSummaryTextFieldText();
            }
        } );

        add( "Center", contentPane );
        // A plugin that is also a PasteFileHandler takes over pasting in the editor; when there
        // are several, the last one wins.
        for( AdditionalComponentHandler handler : additionalPluginComponents )
        {
            if( handler instanceof PasteFileHandler )
            {
                bearbeitungsText.setCustomPasteHandler( (PasteFileHandler)handler );
            }
        }

        // Only Auftragsbearbeitung parents register for the time process that calls timeProcessPut
        // and timeProcessGet. handleDialogClose removes the dialog again.
        if( auftragsDlg instanceof Auftragsbearbeitung )
        {
            getStartClass().getMainTabPanel().addToTimeProcess( this );
        }

        // The menu shortcut key plus Enter, anywhere in the dialog, sends like SEND_COMMAND:
        // status 211 and no extra action.
        InputMap inputMap = getInputMap( WHEN_ANCESTOR_OF_FOCUSED_COMPONENT );
        inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() ),
                      "send" );
        getActionMap().put( "send", new AbstractAction()
        {

            @Override
            public void actionPerformed( ActionEvent e )
            {
                sendMail( 211, -1 );
            }
        } );
    }

    /**
     * Factory for the message editor, called once from initDialog; subclasses may supply another
     * editor.
     */
    protected SimpleEditor createSimpleEditor()
    {
        return new SimpleEditor( getStartClass(), "105", this );
    }

    /**
     * Feeds the summary with the current To, Cc and Bcc strings. It runs after changes to the
     * fields so the folded view stays in step with them.
     */
    private void updateSummaryTextFieldText()
    {
        empfaengerSummaryTextField.updateText( getValueAsString( userFieldAn ).trim(),
                                               getValueAsString( userFieldCC ).trim(),
                                               getValueAsString( userFieldBCC ).trim() );
    }

    @Override
    public void preLoadingOperations()
    {
        additionalPluginComponents = getStartClass().createLazyComponentFactory( new InjectableInstance[]{new InjectableInstance( "com.inet.helpdesk.core.components.DialogBase", this )} ).createInstances( EmailDialogComponentsExtension.class,
                                                                                                                                                                                                      AdditionalComponentHandler.class );
    }

    /**
     * Optional list that sendMail asks to reload the ticket after a send.
     */
    protected void setList( AuftragsListe auftragsListe )
    {
        this.auftragsListe = auftragsListe;
    }

    public AuftragsPreView getPreview()
    {
        return previewPane;
    }

    /**
     * Collects the text steps of ticketData, skipping action id -14, and shows them in the preview
     * on the event thread.
     */
    public void updateReaSteps( TicketValues ticketData )
    {
        Vector<ReaStep> reas = new Vector<ReaStep>();
        for( int n = 0; n < ticketData.getStepCount(); n++ )
        {
            ReaStep rstep = ticketData.getStepAt( n ).getStep();
            if( rstep.getAktion().getActionId() != -14
                && Auftragsbearbeitung.isTextStep( rstep.getAktion().getActionId(), rstep.getWas() ) )
            {
                reas.add( rstep );
            }
        }

        SwingUtilities.invokeLater( new Runnable()
        {

            public void run()
            {
                previewPane.updatePreview( reas );
            }
        } );
    }

    public void setAddresses( String userAdr,
                              ArrayList<String> listAn,
                              ArrayList<String> listCC,
                              ArrayList<String> listBCC,
                              boolean all )
    {
        char[] allgSperrliste = getStartClass().getInstanceProperty( "sperrlist", "" ).toCharArray();

        if( userAdr == null )
        {
            userAdr = "";
        }
        userEmAdr = userAdr;
        adrAn = checkAddresses( listAn, allgSperrliste, SendAction.TYPE.STANDARD );
        adrCc = checkAddresses( listCC, allgSperrliste, SendAction.TYPE.STANDARD );
        adrBcc = checkAddresses( listBCC, allgSperrliste, SendAction.TYPE.STANDARD );
        if( !getStartClass().isOptionSet( 524288 ) )
        {
            if( all )
            {
                setToAll();
            }
            else
            {
                setToUser();
            }
        }
        else
        {
            user.setEnabled( userEmAdr != null && userEmAdr.length() > 6 );
            informAll.setEnabled( adrAn != null && adrAn.size() > 0 );
        }

        updateSummaryTextFieldText();
        prepareEditor( false );
    }

    /**
     * Replaces the Cc field's text with the comma-joined list.
     */
    public void addAdditionalAddressesToCC( ArrayList<String> adrs )
    {
        setAdrs( userFieldCC, adrs );
    }

    /**
     * Appends the field's addresses to adrs. Typed text is first turned into entries. Then each
     * bubble's display text is added unless already present, and finally every remaining query
     * text as it stands, without the duplicate check.
     */
    private void addAdditionalAddressesFromSearchField( SearchFieldController userField, ArrayList<String> adrs )
    {
        UserSearchComponent searchField = userField.getSearchPane().getSearchField();
        searchField.detectCustomEntriesInTheDocument();
        List<String> invalidEmails = searchField.getAllQueries();
        List<UserIdent> userIdents = searchField.getUserIdents();
        for( UserIdent u : userIdents )
        {
            if( !adrs.contains( u.getDisplayText() ) )
            {
                adrs.add( u.getDisplayText() );
            }
        }

        for( String invalidEmail : invalidEmails )
        {
            adrs.add( invalidEmail );
        }
    }

    void addAdditionalAddressesToAn( ArrayList<String> adrs )
    {
        setAdrs( userFieldAn, adrs );
    }

    void addAdditionalAddressesToBCC( ArrayList<String> adrs )
    {
        setAdrs( userFieldBCC, adrs );
    }

    /**
     * Joins adrs onto buf with ", " between entries. The separator also goes before the first
     * entry when buf is already non-empty. A null list adds nothing.
     */
    private void addAddresses( ArrayList<String> adrs, StringBuffer buf )
    {
        if( adrs != null )
        {
            for( int i = 0; i < adrs.size(); i++ )
            {
                if( buf.length() > 0 )
                {
                    buf.append( ", " );
                }
                buf.append( adrs.get( i ) );
            }
        }
    }

    /**
     * Runs the block list check first, then the sender account check. Scanning backwards keeps the
     * indices valid while entries are removed. An empty block list skips only the first check.
     */
    private ArrayList<String> checkAddresses( ArrayList<String> adrs,
                                              char[] allg,
                                              SendAction.TYPE type )
    {
        if( adrs != null )
        {
            if( allg != null && allg.length > 0 )
            {
                for( int i = adrs.size() - 1; i >= 0; i-- )
                {
                    if( istGesperrt( adrs.get( i ), allg ) )
                    {
                        adrs.remove( i );
                    }
                }
            }
            removeForImapAccounts( adrs, type );

            if( adrs.size() == 0 )
            {
                adrs = null;
            }
        }

        return adrs;
    }

    /**
     * Removes every address that equals a sender account's address, ignoring case. For answers, an
     * account with key -2 (the resource entry added in initDialog) does not remove its address.
     */
    private void removeForImapAccounts( ArrayList<String> adrs, SendAction.TYPE type )
    {
        Vector<DataObject> accounts = absender.getDataProvider().getValues( false );

        for( int i = adrs.size() - 1; i >= 0; i-- )
        {
            for( DataObject account : accounts )
            {
                if( adrs.get( i ).equalsIgnoreCase( account.getObjects()[1].toString() )
                    && ( type != SendAction.TYPE.ANSWER || account.getKeyValue() != -2 ) )
                {
                    adrs.remove( i );
                    break;
                }
            }
        }
    }

    /**
     * The ticket user's own address is never blocked, whatever the list says.
     */
    private boolean istGesperrt( String em, char[] sperr )
    {
        if( em.equalsIgnoreCase( userEmAdr ) )
        {
            return false;
        }

        return isNotAllowed( em, sperr );
    }

    /**
     * Checks the address against a ';' separated block list whose entries may contain a '*' wildcard.
     */
    protected static boolean isNotAllowed( String em, char[] sperr )
    {
        int[] positions = {0, -1};
        for( int start = -1; start < sperr.length; start = positions[0] )
        {
            start++;
            searchPositions( sperr, positions, start );
            if( positions[1] > -1 )
            {
                if( em.length() >= positions[0] - start )
                {
                    int i;
                    for( i = 0; i < positions[1] - start && em.charAt( i ) == sperr[start + i]; i++ )
                    {
                    }
                    if( i == positions[1] - start )
                    {
                        // Compares the suffix from the end: i counts up from 1 while em and the
                        // entry agree going backwards.
                        for( i = 1; i < positions[0] - positions[1]
                                        && em.charAt( em.length() - i ) == sperr[positions[0] - i]; i++ )
                        {
                        }
                        if( i == positions[0] - positions[1] )
                        {
                            return true;
                        }
                    }
                }
            }
            else
            {
                // Entry without '*': em must equal the entry exactly, with the same length and the
                // same characters.
                if( em.length() == positions[0] - start )
                {
                    int i;
                    for( i = 0; i < em.length() && em.charAt( i ) == sperr[start + i]; i++ )
                    {
                    }
                    if( i == em.length() )
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Scans sperr from start up to the next ';', recording the last '*' seen. positions[1] is
     * reset first so an earlier entry's '*' does not carry over. Without a ';' the entry ends at
     * the array length.
     */
    private static void searchPositions( char[] sperr, int[] positions, int start )
    {
        {
            positions[1] = -1;
            for( int i = start; i < sperr.length; i++ )
            {
                if( sperr[i] == '*' )
                {
                    positions[1] = i;
                }
                else if( sperr[i] == ';' )
                {
                    positions[0] = i;
                    return;
                }
            }
        }
        positions[0] = sperr.length;
    }

    /**
     * Selects the default sender in the combo from the ticket category, the incoming account and
     * the "ClientMail" instance setting. Index 0 is never selected explicitly, and a list with
     * fewer than two entries is left alone.
     */
    public static void setSender( String kategorie,
                                  String inAccount,
                                  DbFieldValues sender,
                                  HelpDeskClient instance )
    {
        Vector<DataObject> vec = sender.getDataProvider().getValues( false );
        if( vec.size() < 2 )
        {
            return;
        }

        // mainKat is the top-level category including its backslash: "hardware\printer" and
        // "hardware" both give "hardware\".
        kategorie = kategorie.toLowerCase();

        String defaultString = instance.getInstanceProperty( "ClientMail", "" );
        String mainKat = "";
        if( kategorie.indexOf( '\\' ) > -1 )
        {
            mainKat = kategorie.substring( 0,
                                           kategorie.indexOf( '\\' ) + 1 );
        }
        else if( kategorie.length() > 0 )
        {
            mainKat = kategorie + '\\';
        }
        int option = 0;
        // A ClientMail value longer than 12 characters is read as a one-digit option, a character
        // at index 1 that is skipped, and the address from index 2 on. If the first character is
        // not a digit, option stays 0.
        if( defaultString.length() > 12 )
        {
            try
            {
                option = Integer.parseInt( defaultString.substring( 0, 1 ) );
                defaultString = defaultString.substring( 2 );
            }
            catch( Throwable e )
            {
                option = 0;
                e.printStackTrace();
            }
        }
        // Only an incoming account prefixed "er_" is used, without that prefix; anything else
        // counts as no account.
        if( inAccount != null && inAccount.startsWith( "er_" ) )
        {
            inAccount = inAccount.substring( 3 );
        }
        else
        {
            inAccount = "";
        }

        int defaultPos = -1;
        int matching = 0;

        for( int i = 0; i < vec.size(); i++ )
        {
            DataObject dao = vec.elementAt( i );
            // Option 2: the first account whose address equals the ClientMail address, ignoring
            // case, wins outright.
            if( option == 2 )
            {
                if( defaultString.equalsIgnoreCase( dao.getObjects()[1].toString() ) )
                {
                    defaultPos = i;
                    break;
                }
            }
            else
            {
                // Otherwise an exact category match wins at once. Weaker matches are ranked main
                // category 3, incoming account 2 and the option 1 default address 1, and a found
                // match is not replaced by a lower rank. E.g. category "hardware\printer" against
                // account categories "", "hardware" and "software" selects index 1 through the
                // main category.
                String accountKategorie = dao.getObjects()[2].toString();
                if( kategorie.length() > 0 && kategorie.equals( accountKategorie ) )
                {
                    defaultPos = i;
                    break;
                }
                if( matching < 3 && mainKat.length() > 0
                    && ( accountKategorie.startsWith( mainKat ) || mainKat.equals( accountKategorie + '\\' ) ) )
                {
                    matching = 3;
                    defaultPos = i;
                }
                else if( inAccount.length() > 0 && matching < 2 && inAccount.equals( dao.getObjects()[0].toString() ) )
                {
                    matching = 2;
                    defaultPos = i;
                }
                else if( option == 1 && matching < 2 && defaultString.equals( dao.getObjects()[1].toString() ) )
                {
                    matching = 1;
                    defaultPos = i;
                }
            }
        }
        // A defaultPos of 0 is skipped, which leaves the combo's current selection.
        if( defaultPos > 0 )
        {
            sender.getComboBox().setSelectedIndex( defaultPos );
        }
    }

    /**
     * Sets the subject with the stored subject type and picks the matching sender.
     */
    public void setBetreff( String subjectStr, String kategorie, String inAccount )
    {
        subject.setSubject( subjectStr, getStartClass().getUserOption( SUBJECT_TYPE ) );
        setSender( kategorie, inAccount, absender, getStartClass() );
    }

    /**
     * Prepares an answer, a resend or a forward of a step. The subject comes from the step
     * description, or from subjectString when that is empty. Recipients and sender come from the
     * step. A background thread then waits for the preview editor to load the referenced text
     * before the editor is prepared.
     */
    public void setReferencedStep( ReaStep referencedStep,
                                   String subjectString,
                                   String kategorie,
                                   final SendAction.TYPE type )
    {
        String emailBetreff = referencedStep.getDescription();
        if( emailBetreff == null || emailBetreff.length() == 0 )
        {
            emailBetreff = subjectString;
        }

        subject.setSubject( emailBetreff, getStartClass().getUserOption( SUBJECT_TYPE ) );
        ActionModel aktion = referencedStep.getAktion();
        // For forwards and resends, plugins get to inspect the step's attachments.
        if( type == SendAction.TYPE.FORWARD || type == SendAction.TYPE.SEND_AGAIN )
        {
            ArrayList<DisplayableItem> diasplayableList = referencedStep.getAttachments();
            for( AdditionalComponentHandler handler : additionalPluginComponents )
            {
                if( handler instanceof PluginEmailContentHandler )
                {
                    ( (PluginEmailContentHandler)handler ).checkDisplayedItems( diasplayableList );
                }
            }
        }
        char[] allgSperrliste = getStartClass().getInstanceProperty( "sperrlist", "" ).toCharArray();
        // Steps with action id -7: the sender is the account whose address equals the step's
        // sender, falling back to setSender. Unless forwarding, the text and all recipients are
        // copied from the step, and the method returns without loading the referenced text or the
        // signature.
        if( aktion.getActionId() == -7 )
        {
            Vector<DataObject> vec = absender.getDataProvider().getValues( false );
            boolean senderFound = false;
            if( referencedStep.getEmailAbsender() != null )
            {
                for( int i = 0; i < vec.size(); i++ )
                {
                    if( referencedStep.getEmailAbsender().equalsIgnoreCase( (String)vec.elementAt( i ).getObjects()[1] ) )
                    {
                        if( i > 0 )
                        {
                            absender.getComboBox().setSelectedIndex( i );
                        }
                        senderFound = true;
                        break;
                    }
                }
            }
            if( !senderFound )
            {
                setSender( kategorie,
                           null,
                           absender,
                           getStartClass() );
            }
            if( type != SendAction.TYPE.FORWARD )
            {
                bearbeitungsText.setText( referencedStep.getWas(), referencedStep.isHtml() );
                adrAn = checkAddresses( EmailAddressHandler.getAddresses( null, referencedStep.getEmailAn() ),
                                        allgSperrliste,
                                        type );
                adrCc = checkAddresses( EmailAddressHandler.getAddresses( null, referencedStep.getEmailCC() ),
                                        allgSperrliste,
                                        type );
                adrBcc = checkAddresses( EmailAddressHandler.getAddresses(
                                                                           null,
                                                                           referencedStep.getEmailBCC() ),
                                         allgSperrliste,
                                         type );
                setToAll();
                return;
            }
        }
        else
        {
            // Other steps, unless forwarding: To gets the step's sender and its To addresses, and
            // Cc its Cc addresses, all filtered with the given type.
            if( type != SendAction.TYPE.FORWARD )
            {
                adrAn = EmailAddressHandler.getAddresses( null, referencedStep.getEmailAbsender() );
                adrAn = EmailAddressHandler.getAddresses( adrAn, referencedStep.getEmailAn() );
                // checkAddresses filters the list in place and returns null for an emptied list.
                adrAn = checkAddresses( adrAn, allgSperrliste, type );
                adrCc = checkAddresses( EmailAddressHandler.getAddresses( null, referencedStep.getEmailCC() ),
                                        allgSperrliste,
                                        type );
                setToAll();
            }
            // The sender is the account whose address equals the step's To string. Entries with
            // negative keys, the ones added by addToSender, do not count.
            Vector<DataObject> vec = absender.getDataProvider().getValues( false );
            boolean senderFound = false;
            if( referencedStep.getEmailAn() != null )
            {
                for( int i = 0; i < vec.size(); i++ )
                {
                    DataObject dao = vec.elementAt( i );
                    if( dao.key > -1 && referencedStep.getEmailAn().equalsIgnoreCase( (String)dao.getObjects()[1] ) )
                    {
                        if( i > 0 )
                        {
                            absender.getComboBox().setSelectedIndex( i );
                        }
                        senderFound = true;
                        break;
                    }
                }
            }
            if( !senderFound )
            {
                setSender( kategorie,
                           null,
                           absender,
                           getStartClass() );
            }
        }
        // Polls every 100 ms for up to 5 seconds until the preview editor reports a load id other
        // than 0. It then copies the editor's text on the event thread and prepares the message
        // editor, in forward mode when type is FORWARD. After 5 seconds it goes on with whatever
        // text the preview editor holds.
        new Thread( new Runnable()
        {

            public void run()
            {
                SimpleEditor edi = previewPane.getEditor();
                long test = System.currentTimeMillis() + 5000;
                while( test > System.currentTimeMillis() && edi.getCurrentLoadID() == 0 )
                {
                    try
                    {
                        Thread.sleep( 100 );
                    }
                    catch( Throwable e )
                    {
                    }
                }

                SwingUtilities.invokeLater( new Runnable()
                                                            {

                                                                public void run()
                                                                {
                                                                    refStepText = edi.getText();
                                                                    refStepTextIsHTML = edi.isHtml();
                                                                    prepareEditor( type == SendAction.TYPE.FORWARD );
                                                                }
                                                            } );
            }
        } ).start();
    }

    /**
     * Inserts the signature text block into the editor, with the referenced content placed at its
     * placeholder. Without a signature, only forwards insert the referenced content.
     */
    private void prepareEditor( boolean weiterleiten )
    {

        TextBausteinHandler.Textbaustein tb = getStartClass().getTextBaustein().getSignaturTextbaustein();
        String vorgabetext = null;
        if( tb != null )
        {
            String content = tb.getContentText();
            // Forwarding always needs the placeholder, so a block without it gets one in a new
            // paragraph just before </body>.
            if( weiterleiten
                && content.indexOf( STEP_CONTENT ) == -1 )
            {
                int pos = content.indexOf( "</body>" );
                content = content.substring( 0, pos ) + "<p>" + STEP_CONTENT + "</p>" + content.substring( pos );
            }
            if( content.indexOf( STEP_CONTENT ) > -1 )
            {
                String toInsert = getRefStepContentForInsert();
                if( toInsert != null )
                {
                    // Without referenced content the placeholder is left in the text.
                    content = content.replace( STEP_CONTENT, toInsert );
                }
            }
            // modifyTextbaustein, inherited, processes the block before it is inserted.
            vorgabetext = modifyTextbaustein( content );
        }
        else if( weiterleiten )
        {
            vorgabetext = getRefStepContentForInsert();
        }
        if( vorgabetext != null )
        {
            // In HTML mode, waits up to 100 times 10 ms for the editor to finish loading. It then
            // pastes at offset 0 with the "hddefault" style and puts the caret at the start.
            if( htmlMode )
            {
                int timeout = 0;
                while( bearbeitungsText.isLoading() && timeout < 100 )
                {
                    try
                    {
                        Thread.sleep( 10 );
                        timeout++;
                    }
                    catch( InterruptedException e1 )
                    {
                    }
                }
                Document doc = bearbeitungsText.getEditor().getDocument();
                if( doc instanceof InetHtmlDocument )
                {
                    ( (InetHtmlDocument)doc ).pasteHTML( vorgabetext, 0, 1, "hddefault" );
                }
                bearbeitungsText.getEditor().setCaretPosition( 0 );
            }
            else
            {
                // Plain mode converts the block to trimmed text. The caret moves to the start once
                // the text has loaded, and the one-shot listener removes itself.
                bearbeitungsText.setText( HtmlConverter.html2text( vorgabetext ).trim(), false );
                bearbeitungsText.addTextLoadListener( new BaseEditor.TextLoadListener()
                {
                    public void notifyTextLoaded( Document doc )
                    {
                        bearbeitungsText.getEditor().setCaretPosition( 0 );
                        bearbeitungsText.removeTextLoadListener( this );
                    }
                } );
            }
        }
        else if( htmlMode )
        {
            try
            {
                // In HTML mode with nothing to insert, the first character of the document is
                // removed; a BadLocationException is ignored.
                bearbeitungsText.getEditor().getDocument().remove( 0, 1 );
            }
            catch( BadLocationException e1 )
            {
            }
        }
    }

    /**
     * Chooses the form of refStepText. Plain mode always gets HTML, because prepareEditor converts
     * the whole block with html2text. HTML mode gets the body content of HTML text, or plain text
     * converted in the client's default font.
     */
    private String getRefStepContentForInsert()
    {
        if( !htmlMode )
        {
            if( refStepTextIsHTML )
            {
                return refStepText;
            }
            else
            {
                return HtmlConverter.text2html( refStepText, null );
            }
        }
        else
        {
            if( refStepTextIsHTML )
            {
                return getBodyContent( refStepText );
            }
            else
            {
                return HtmlConverter.text2html( refStepText, getStartClass().getDefaultFont() );
            }
        }
    }

    /**
     * Parses htmlText into a new document with the browser configuration, ignoring any charset
     * directive, and writes only the body element in inline mode. Parse and write errors are
     * logged, and whatever was produced is returned.
     */
    private static String getBodyContent( String htmlText )
    {
        InetHtmlDocument doc = new InetHtmlDocument();
        doc.setDocumentProperty( InetHtmlDocument.PROPERTY_CONFIGURATION, InetHtmlConfiguration.getBrowserConfig() );
        doc.putProperty( "IgnoreCharsetDirective", Boolean.TRUE );
        try
        {
            doc.parse( new StringReader( htmlText ), 0 );
        }
        catch( Exception e )
        {
            Logger.error( e );
        }

        StringWriter out = new StringWriter();
        Element body = ElementUtils.getBodyElement( doc );
        InetHtmlWriter writer = new InetHtmlWriter( out, body );
        writer.setInlineMode( true );

        try
        {
            writer.write();
        }
        catch( Exception e )
        {
            Logger.error( e );
        }
        return out.toString();
    }

    private void addToSender( String display, String mailAdress, int key, Vector<DataObject> vec )
    {
        if( mailAdress == null )
        {
            return;
        }
        if( mailAdress.indexOf( ';' ) > -1 )
        {
            mailAdress = mailAdress.substring( 0, mailAdress.indexOf( ';' ) );
        }
        if( mailAdress.length() < 7 )
        {
            return;
        }
        DataObject userAdressDao = new DataObject( key, display, 3 );
        Object[] objects = userAdressDao.getObjects();
        userAdressDao.getObjects()[2] = "";
        objects[0] = "";
        userAdressDao.getObjects()[1] = mailAdress;
        vec.addElement( userAdressDao );
    }

    /**
     * Sends to the ticket user only: To gets the user's address, and Cc and Bcc are cleared.
     */
    private void setToUser()
    {
        userFieldAn.getSearchPane().getSearchField().setText( userEmAdr );
        userFieldCC.getSearchPane().getSearchField().setText( "" );
        userFieldBCC.getSearchPane().getSearchField().setText( "" );

        updateSummaryTextFieldText();
    }

    /**
     * Fills all three fields from the filtered lists. To falls back to the ticket user's address
     * when its list is null, and a null Cc list clears the Cc field.
     */
    private void setToAll()
    {
        if( adrAn == null )
        {
            userFieldAn.getSearchPane().getSearchField().setText( userEmAdr );
        }
        else
        {
            setAdrs( userFieldAn, adrAn );
        }
        setAdrs( userFieldCC, adrCc );
        if( adrBcc != null )
        {
            setAdrs( userFieldBCC, adrBcc );
            // A non-empty Bcc list whose field is not on screen triggers a relayout.
            if( adrBcc != null && adrBcc.size() > 0 && !userFieldBCC.getSearchPane().getSearchField().isShowing() )
            {
                produceLayOut();
            }
        }
        else
        {
            userFieldBCC.getSearchPane().getSearchField().setText( "" );
        }

        updateSummaryTextFieldText();
    }
    
    /**
     * Joins with ", "; a null list gives an empty string.
     */
    private String emailListToString(List<String> list) {
        StringBuilder sb = new StringBuilder();
        if (list != null) {
            for( int i =0; i< list.size(); i++) {
                if (i > 0) sb.append(", ");
                sb.append(list.get(i));
            }
        }
        return sb.toString();
    }

    /**
     * Replaces the whole field text, so earlier entries in the field are lost.
     */
    private void setAdrs( SearchFieldController controller, ArrayList<String> list )
    {
        controller.getSearchPane().getSearchField().setText( emailListToString(list) );
    }

    /**
     * Rebuilds the panel for currentFieldLayoutState: the fixed rows, one row per plugin, and a
     * final FILL row for the split. E.g. the full state with two plugins gives 8 rows: sender 0,
     * To 1, Cc 2, Bcc 3, subject 4, plugins 5 and 6, editor 7. The folded state with two plugins
     * gives 6 rows, with the subject at 2.
     */
    private void produceLayOut()
    {
        int rowCount;
        switch( currentFieldLayoutState )
        {
            case FOLDED_UP:
            case EDITING_NO_CC_NO_BCC:
                rowCount = DEFAULT_ROW_COUNT - 2;
                break;

            default:
            case EDITING_WITH_CC_WITH_BCC:
                rowCount = DEFAULT_ROW_COUNT;
                break;
        }
        rows = new double[rowCount + additionalPluginComponents.size() + 1];
        Arrays.fill( rows, TableLayout.PREFERRED );
        // Only the last row stretches, so the editor and preview take all spare height.
        rows[rows.length - 1] = TableLayout.FILL;
        tablelayout.setRow( rows );

        // Row 0 holds the sender label in column 0.
        JComponent component = absender.getLeftComponent();
        contentPane.add( component, "0,0" );
        final UserModel user = getStartClass().getSessionOwner();
        // The toggle sets or clears the renderer's personal prefix, stores the state and repaints
        // the combo. The listener is built on each call but attached only when the toggle is first
        // created.
        ActionListener personalButtonListener = new ActionListener()
        {

            public void actionPerformed( ActionEvent e )
            {
                boolean personalSelected = ( (JToggleButton)e.getSource() ).isSelected();
                if( personalSelected )
                {
                    AbsenderRenderer.setPrefixString( user );
                }
                else
                {
                    AbsenderRenderer.setPrefixString( null );
                }
                getStartClass().setUserOption( SENDER_PERSONAL, String.valueOf( personalSelected ) );
                absender.getRightComponent().repaint();
            }
        };
        if( personalButton == null )
        {
            personalButton = (JToggleButton)HelpDeskClient.getToolBarImageButton( "user_16.png",
                                                                                  SENDER_PERSONAL,
                                                                                  7,
                                                                                  personalButtonListener );
        }
        // A stored "true" restores the personal prefix and the toggle's selection.
        if( Boolean.TRUE.toString().equals( getStartClass().getUserOption( SENDER_PERSONAL ) ) )
        {
            AbsenderRenderer.setPrefixString( user );
            personalButton.setSelected( true );
        }

        if( absenderAuswahl == null )
        {
            // Created once; later calls only hand the same toggle to it again.
            absenderAuswahl = new SwitchInsertModePanel( absender, personalButton, null );
        }
        else
        {
            absenderAuswahl.setAdditionalComponent( personalButton );
        }
        // With the time toggle on, the sender spans columns 1 to 3, the minutes components are
        // added from column 4, and the minutes field moves to columns 5 to 6 at 70 pixels wide.
        // With the toggle off, the sender spans 1 to 6 and the minutes components are removed.
        String constraints = "1,0" + ( zeitSwitch.isSelected() ? ",3,0" : ",6,0" );
        contentPane.add( absenderAuswahl, constraints );
        if( zeitSwitch.isSelected() )
        {
            minuteField.addComponentsToTableLayOut( 4, 0, contentPane, 2 );
            contentPane.remove( minuteField.getField() );
            contentPane.add( minuteField.getField(), "5,0,6,0" );
            minuteField.getField().setPreferredSize( new Dimension( 70,
                                                                    minuteField.getField().getPreferredSize().height ) );
            minuteField.setVisible( zeitSwitch.isSelected() );
        }
        else
        {
            minuteField.removeComponentsFrom( contentPane );
        }

        // The label is sized once from the "MailEmpf" text plus 10 pixels, at the height of a
        // single search line; later text changes keep that size.
        if( lblAn == null )
        {
            lblAn = new JLabel( HelpDeskClient.getTranslation( "MailEmpf" ) );
            int longWidth = lblAn.getPreferredSize().width;
            lblAn.setPreferredSize( new Dimension( longWidth + 10,
                                                   SearchPane.SINGLE_LINE_FIELD_PREFERRED_HEIGHT ) );
        }
        boolean hasCCorBCC = userFieldCC.getSearchPane().getSearchField().getUserIdents().size() > 0
                             || userFieldCC.getSearchPane().getSearchField().getText().length() > 0;
        hasCCorBCC |= userFieldBCC.getSearchPane().getSearchField().getUserIdents().size() > 0
                      || userFieldBCC.getSearchPane().getSearchField().getText().length() > 0;
        // The label reads "MailEmpf" while folded with Cc or Bcc content, since the summary then
        // includes those; otherwise it reads the To text.
        lblAn.setText( ( ( currentFieldLayoutState == FOLDED_UP && hasCCorBCC ) ? HelpDeskClient.getTranslation( "MailEmpf" )
                        : HelpDeskClient.getTranslation( AN_COMMAND ) )
                          + ":" );

        if( lblAnPanel == null )
        {
            lblAnPanel = wrapInPanel( lblAn );
        }
        contentPane.add( lblAnPanel, "0,1" );
        // Folded: the summary takes columns 1 to 5 and the Cc/Bcc button column 6. To only: the To
        // field takes columns 1 to 5 next to the button. Full: To spans columns 1 to 6 and the
        // button is removed.
        switch( currentFieldLayoutState )
        {
            case FOLDED_UP:
                contentPane.add( empfaengerSummaryTextField, "1,1,5,1" );
                contentPane.remove( userFieldAn.getSearchPane() );
                if( btnShowBCCPanel == null )
                {
                    btnShowBCCPanel = wrapInPanel( btnShowBCC );
                }
                contentPane.add( btnShowBCCPanel, "6,1" );
                break;
                case EDITING_NO_CC_NO_BCC:
                    contentPane.remove( empfaengerSummaryTextField );
                    contentPane.add( userFieldAn.getSearchPane(), "1,1,5,1" );
                    // The field's height is fitted to its bubbles after it is placed.
                    resizeUserField(userFieldAn);
                    if( btnShowBCCPanel == null )
                    {
                        btnShowBCCPanel = wrapInPanel( btnShowBCC );
                    }
                    contentPane.add( btnShowBCCPanel, "6,1" );
                    break;
            case EDITING_WITH_CC_WITH_BCC:
                contentPane.remove( empfaengerSummaryTextField );
                contentPane.add( userFieldAn.getSearchPane(), "1,1,6,1" );
                resizeUserField(userFieldAn);
                if( btnShowBCCPanel != null )
                {
                    contentPane.remove( btnShowBCCPanel );
                }
                break;
        }

        // Cc in row 2 and Bcc in row 3 appear only in the full state; leaving that state removes
        // their labels and fields.
        if( haveCcField() )
        {
            if( lblCC == null )
            {
                lblCC = new JLabel( "Cc:" );
            }

            if( lblCCPanel == null )
            {
                lblCCPanel = wrapInPanel( lblCC );
            }
            contentPane.add( lblCCPanel, "0,2" );
            contentPane.add( userFieldCC.getSearchPane(), "1,2,6,2" );
            resizeUserField(userFieldCC);
        }
        else
        {
            if( lblCCPanel != null )
            {
                contentPane.remove( lblCCPanel );
                contentPane.remove( userFieldCC.getSearchPane() );
            }
        }

        if( haveBccField() )
        {
            if( lblBCC == null )
            {
                lblBCC = new JLabel( "Bcc:" );
            }

            if( lblBCCPanel == null )
            {
                lblBCCPanel = wrapInPanel( lblBCC );
            }
            // haveCcField and haveBccField test the same state, so Bcc always lands in row 3 when
            // shown.
            String bccRow = haveCcField() ? "3" : "2";
            contentPane.add( lblBCCPanel, "0," + bccRow );
            contentPane.add( userFieldBCC.getSearchPane(), "1," + bccRow + ",6," + bccRow );
        }
        else
        {
            if( lblBCCPanel != null )
            {
                contentPane.remove( lblBCCPanel );
                contentPane.remove( userFieldBCC.getSearchPane() );
            }
        }

        // The subject row follows the recipient rows: row 2 with one recipient row, row 4 with
        // three. Plugin rows follow it, and the split takes the row after them.
        int currentRow = 0;
        switch( currentFieldLayoutState )
        {
            default:
            case FOLDED_UP:
                currentRow = 2;
                break;
                case EDITING_NO_CC_NO_BCC:
                    currentRow = 2;
                    break;

            case EDITING_WITH_CC_WITH_BCC:
                currentRow = 4;
                break;
        }
        final String layout0 = "0," + currentRow;
        final String layout1 = "1," + currentRow + ",6," + currentRow;
        contentPane.add( subject.getDescriptionComponent(), layout0 );
        contentPane.add( subject.getValueComponent(), layout1 );
        for( AdditionalComponentHandler handler : additionalPluginComponents )
        {
            currentRow++;
            contentPane.add( handler.getComponent(), "0," + currentRow + ",6," + currentRow );
        }

        currentRow++;
        contentPane.add( verticalSplit, "0," + currentRow + ",6," + currentRow );
        // validate lays out the changed constraints before the summary measures its own width.
        contentPane.validate();

        updateSummaryTextFieldText();
        contentPane.repaint();
    }

    /**
     * Fits the multi-line field's height to its content. It first grows the field without limit,
     * then measures where the document ends and shrinks to the bottom of that line. An empty field
     * is left unchanged.
     */
    private void resizeUserField(final SearchFieldController fieldController) {
        UserSearchComponent field = fieldController.getSearchPane().getSearchField();
        int documentLength = field.getStyledDocument().getLength();
        
        if (documentLength == 0) return;
        
        try {
            fieldController.resizeMultiLineField(Integer.MAX_VALUE);
            Rectangle modelToView = field.modelToView(documentLength);
            fieldController.resizeMultiLineField(modelToView.y + modelToView.height);
        } catch (BadLocationException e1) {
            e1.printStackTrace();
        }
    }
    
    /**
     * Puts c at the top of a BorderLayout panel so it keeps its preferred height when the table
     * row is taller.
     */
    private Component wrapInPanel( JComponent c )
    {
        JPanel p = new JPanel( new BorderLayout() );
        p.add( c, BorderLayout.NORTH );
        return p;
    }

    /**
     * Cc and Bcc are shown together, and only in the full state.
     */
    private boolean haveCcField()
    {
        return currentFieldLayoutState == EDITING_WITH_CC_WITH_BCC;
    }

    private boolean haveBccField()
    {
        return currentFieldLayoutState == EDITING_WITH_CC_WITH_BCC;
    }

    /**
     * Unregisters from the time process, stores the divider, releases the Dispatch move state or
     * the open ticket entry, and removes the text block button. Always allows closing.
     */
    @Override
    public boolean handleDialogClose( boolean cancel, boolean internAction )
    {
        getStartClass().getMainTabPanel().removeFromTimeProcess( this );
        updateDividerSettings();
        if( auftragsDlg instanceof Dispatch )
        {
            ( (Dispatch)auftragsDlg ).setMoveState( true, cancel );
        }
        else
        {
            getStartClass().getMainTabPanel().removeFromOpenTickets( id, this );
        }

        if( textBsteinBtn != null )
        {
            getStartClass().getTextBaustein().removeButton( getName(), textBsteinBtn );
        }

        return true;
    }

    /**
     * Stops polling and shows the message for errorKey: key 1 names the ticket id, key 2 shows
     * fixed text, 0 shows nothing. It then resets the Dispatch move state and closes the window.
     * handleDialogClose calls setMoveState a second time, with cancel true.
     */
    private void dialogClose( int errorKey )
    {
        aktiv = false;

        switch( errorKey )
        {
            case 1:
                JOptionPane.showMessageDialog( this,
                                               HelpDeskClient.getCombinedTranslation( "msgAuftragAuto", String.valueOf( id ) ),
                                               HelpDeskClient.getTranslation( "msgAuftragAutoTit" ),
                                               JOptionPane.ERROR_MESSAGE );
                break;
            case 2:
                JOptionPane.showMessageDialog( this,
                                               HelpDeskClient.getTranslation( "msgAuftragNO" ),
                                               HelpDeskClient.getTranslation( "msgAuftragAutoTit" ),
                                               JOptionPane.ERROR_MESSAGE );
                break;
        }

        if( auftragsDlg instanceof Dispatch )
        {
            ( (Dispatch)auftragsDlg ).setMoveState( true, false );
        }

        handleDialogClose( true, false );
        getWindowReferenz().closeWindow();
    }

    public static boolean checkAddressString( String adrStr )
    {
        if( adrStr == null || adrStr.length() < 6 )
        {
            return false;
        }

        int addIndex = adrStr.indexOf( '@' );
        int dotIndex = adrStr.lastIndexOf( '.' );

        return addIndex > 0 && dotIndex > addIndex + 1 && adrStr.length() > dotIndex + 2;
    }

    /**
     * Checks in order: the To address, a non-empty body, the minutes value required under option
     * 8388608, and no negative minutes. The first failure shows a message, focuses the field where
     * there is one, and returns false.
     */
    private boolean checkEmailData()
    {
        String anString = getValueAsString( this.userFieldAn );
        if( !checkAddressString( anString ) )
        {
            JOptionPane.showMessageDialog( this,
                                           HelpDeskClient.getCombinedTranslation( "msgEmailAdr", HelpDeskClient.getTranslation( "Empfaenger" ) ),
                                           HelpDeskClient.getTranslation( "msgEmailTit" ),
                                           JOptionPane.ERROR_MESSAGE );
            userFieldAn.getSearchPane().getSearchField().requestFocus();
            return false;
        }
        if( !UtilSpellAndEditor.containsText( bearbeitungsText ) )
        {
            JOptionPane.showMessageDialog( this,
                                           HelpDeskClient.getTranslation( "msgEmailLeer" ),
                                           HelpDeskClient.getTranslation( "msgUnvollstaendig" ),
                                           JOptionPane.ERROR_MESSAGE );
            return false;
        }
        Number num = (Number)( (JFormattedTextField)minuteField.getField() ).getValue();
        if( num == null && getStartClass().isOptionSet( 8388608 ) )
        {
            JOptionPane.showMessageDialog( this,
                                           HelpDeskClient.getCombinedTranslation( "msgLeerePflicht",
                                                                                  HelpDeskClient.getTranslation( "min" ) ),
                                           HelpDeskClient.getTranslation( "msgLeereAnfSendenTit" ),
                                           JOptionPane.ERROR_MESSAGE );
            minuteField.getField().requestFocusInWindow();
            return false;
        }
        if( num != null && num.intValue() < 0 )
        {
            JOptionPane.showMessageDialog( this,
                                           HelpDeskClient.getTranslation( "ungueltig" ),
                                           HelpDeskClient.getTranslation( "msgLeereAnfSendenTit" ),
                                           JOptionPane.ERROR_MESSAGE );
            minuteField.getField().requestFocusInWindow();
            return false;
        }

        return true;
    }

    /**
     * Collects the field's bubbles and raw entries and joins them with ", ".
     */
    private String getValueAsString( SearchFieldController field )
    {
        StringBuffer anAddresses = new StringBuffer();
        ArrayList<String> adrs = new ArrayList<String>();
        addAdditionalAddressesFromSearchField( field, adrs );
        addAddresses( adrs, anAddresses );
        return anAddresses.toString();
    }

    /**
     * Sends the mail with target status folgeStatus and an optional extra action, -1 meaning none.
     * It validates sender, plugin data and fields, and authorizes first for Dispatch parents. It
     * then builds the optional parameters and runs the SendMail command in a pool worker,
     * inserting the new step into the ticket dialogs and closing this dialog on success.
     */
    private void sendMail( final int folgeStatus, int additinalAction )
    {
        Object absenderObj = absenderAuswahl.getValue();
        // A combo entry gives its address and the renderer's alias; typed text is used for both;
        // an empty choice stops with a message.
        if( absenderObj instanceof DataObject )
        {
            DataObject sender = (DataObject)absenderObj;
            derAbsender = (String)sender.getObjects()[1];
            absenderAlias = AbsenderRenderer.getDisplayString( sender );
        }
        else if( absenderObj == null || absenderObj.toString().trim().length() == 0 )
        {
            JOptionPane.showMessageDialog( this,
                                           HelpDeskClient.getCombinedTranslation( "msgEmailAdr",
                                                                                  HelpDeskClient.getTranslation( "Absender" ) ),
                                           HelpDeskClient.getTranslation( "msgEmailTit" ),
                                           JOptionPane.ERROR_MESSAGE );
            return;
        }
        else
        {
            derAbsender = absenderAlias = absenderObj.toString();
        }

        // Any plugin content handler can veto the send.
        for( AdditionalComponentHandler handler : additionalPluginComponents )
        {
            if( handler instanceof PluginEmailContentHandler )
            {
                if( !( (PluginEmailContentHandler)handler ).checkData() )
                {
                    return;
                }
            }
        }


        if( checkEmailData() )
        {
            setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );

            // Polling ignores the dialog from here on.
            aktiv = false;

            // Dispatch parents, except for status 400, first check that the parent still shows
            // this ticket, then authorize through the Dispatch dialog while the LockPane blocks
            // input. A negative result stops sending: -1 closes with error 1, -2 and -4 show
            // messages, and other negative values stop without a message.
            if( auftragsDlg instanceof Dispatch && folgeStatus != 400 )
            {
                Number aufnr = (Number)auftragsDlg.getField( TBLAUF_AUFNR ).getValue();
                if( aufnr == null || aufnr.intValue() != id )
                {
                    dialogClose( 1 );
                    return;
                }
                try
                {
                    int plausi = LockPane.callAndWait( this, new AsyncWorker<Integer, Void>()
                    {

                        @Override
                        public Integer call() throws Exception
                        {
                            return ( (Dispatch)auftragsDlg ).autorisieren( folgeStatus, false, this, null, false );
                        }

                        @Override
                        public void onSuccess( Integer t )
                        {
                        }

                        @Override
                        public void onFailure( Throwable caught )
                        {
                        }
                    } ).intValue();
                    if( plausi < 0 )
                    {
                        if( plausi == -1 )
                        {
                            dialogClose( 1 );
                        }
                        else if( plausi == -2 )
                        {
                            JOptionPane.showMessageDialog( this,
                                                           HelpDeskClient.getTranslation( "msgKeineRess" ),
                                                           HelpDeskClient.getTranslation( "msgKeineRessTit" ),
                                                           JOptionPane.ERROR_MESSAGE );
                        }
                        else if( plausi == -4 )
                        {
                            JOptionPane.showMessageDialog( this,
                                                           HelpDeskClient.getTranslation(
                                                                                          "msgLeerenAuftragAutoris" ),
                                                           HelpDeskClient.getTranslation( "msgUnvollstaendig" ),
                                                           JOptionPane.ERROR_MESSAGE );
                        }
                        return;
                    }
                }
                catch( Exception caught )
                {
                    JOptionPane.showMessageDialog( this,
                                                   UtilFunctions.getMessageFromError( caught ),
                                                   HelpDeskClient.getTranslation( "Fehler" ),
                                                   JOptionPane.ERROR_MESSAGE );
                    HelpDeskClient.stacktraceOut( caught, "Email", getStartClass() );
                    return;
                }
            }


            // Open ticket dialog of an Auftragsbearbeitung parent; it receives the new step
            // afterwards.
            final Auftragsbearbeitung bearbeitungDialog = ( auftragsDlg instanceof Auftragsbearbeitung ) ? getStartClass().getMainTabPanel().getOrderDialog( id )
                            : null;

            // Name and value pairs passed to the command after the nine fixed parameters.
            final ArrayList<Object[]> optionaleParameter = new ArrayList<Object[]>();

            // Non-Dispatch parents tell the ticket references that the dialog closes, and also
            // that processing finished when an extra action is sent. Failures here are only
            // printed.
            if( !( auftragsDlg instanceof Dispatch ) )
            {
                try
                {
                    getStartClass().getMainTabPanel().getTicketReferences( id ).noticeClose( this, false );
                }
                catch( Exception ex )
                {
                    ex.printStackTrace();
                }
                if( additinalAction != -1 )
                {
                    try
                    {
                        getStartClass().getMainTabPanel().getTicketReferences( id ).noticeFinished();
                    }
                    catch( Exception ex )
                    {
                        ex.printStackTrace();
                    }
                }
            }
            boolean htmlText = bearbeitungsText.isHtml();
            int masterStatus = -1;
            int abrechnungsRessource = 0;
            JFormattedTextField tf = (JFormattedTextField)minuteField.getField();

            // Work time ends now and starts zeit minutes earlier; e.g. 15 minutes put von 900000
            // ms before bis. Only a visible field with a positive value adds Zeit and, when there
            // is a resource, ResID and Stundensatz from the resource's objects[1].
            Timestamp bis = new Timestamp( System.currentTimeMillis() );
            Timestamp von = new Timestamp( bis.getTime() );
            if( tf.isVisible() && tf.getValue() != null )
            {
                Number zeit = (Number)tf.getValue();
                if( zeit.intValue() > 0 )
                {
                    DbFieldValues dbf = auftragsDlg.getField( TBLAUF_RES );
                    DataObject resource = (dbf != null) ? (DataObject)dbf.getValue() : null;
                    von.setTime( bis.getTime() - ( ( ( (long)zeit.intValue() ) ) * 60000 ) );
                    optionaleParameter.add( new Object[]{"Zeit", zeit} );
                    if( resource != null )
                    {
                        abrechnungsRessource = resource.key;
                        optionaleParameter.add( new Object[]{"ResID", Integer.valueOf( abrechnungsRessource )} );
                        optionaleParameter.add( new Object[]{"Stundensatz",
resource.getObjects()[1]} );
                    }
                }
            }
            // AktID carries the extra action, and HtmlMsg marks an HTML body.
            if( additinalAction != -1 )
            {
                optionaleParameter.add( new Object[]{"AktID", Integer.valueOf( additinalAction )} );
            }
            if( htmlText )
            {
                optionaleParameter.add( new Object[]{"HtmlMsg", Integer.valueOf( 1 )} );
            }

            Auftragsbearbeitung masterBearbeitungDialog = null;
            // For a bundle child, the master status comes from the master's open dialog or from
            // getBundleStatus, and AufID identifies the child.
            if( id != bunid )
            {
                masterBearbeitungDialog = getStartClass().getMainTabPanel().getOrderDialog( bunid );
                if( masterBearbeitungDialog != null )
                {
                    masterStatus = masterBearbeitungDialog.getCurrentStatus();
                }
                else
                {
                    int[] status_res = getStartClass().getBundleStatus( bunid );
                    masterStatus = status_res[0];
                }

                optionaleParameter.add( new Object[]{"AufID", new Integer( id )} );
                optionaleParameter.add( new Object[]{"masterStatus", new Integer( masterStatus )} );
            }
            // Cc and Bcc are sent only when non-empty.
            String ccValue = getValueAsString( this.userFieldCC ).trim();
            if( ccValue.length() > 0 )
            {
                optionaleParameter.add( new Object[]{"CC", ccValue} );
            }
            String bccValue = getValueAsString( this.userFieldBCC ).trim();
            if( bccValue.length() > 0 )
            {
                optionaleParameter.add( new Object[]{"BCC", bccValue.trim()} );
            }

            // The open ticket dialog prepares for the mail: status 300 and above calls
            // preMailingDataSave, and lower statuses set change version -2.
            if( bearbeitungDialog != null )
            {
                if( folgeStatus >= 300 )
                {
                    bearbeitungDialog.preMailingDataSave();
                }
                else
                {
                    bearbeitungDialog.setChangeVersion( -2 );
                }
            }
            // Stores the subject type for the next dialog.
            getStartClass().setUserOption( SUBJECT_TYPE, subject.getSubjectType() );
            // Final copies for the worker's anonymous class.
            final int billingResource = abrechnungsRessource;
            final int statusMaster = masterStatus;
            final Auftragsbearbeitung dialogOfMasterTicket = masterBearbeitungDialog;
            LockPane.callInPool( this, new DefaultAsyncWorker<ResultSet, ResultSet>( HelpDeskClient.getTranslation( "Senden" ),
                                                                                    true,
                                                                                    this ) {

                @Override
                public ResultSet call() throws Exception
                {
                    // Plugins may append optional parameters here. That is why the parameter count
                    // below is computed after this loop: nine fixed parameters plus the list size.
                    for( AdditionalComponentHandler handler : additionalPluginComponents )
                    {
                        if( handler instanceof PluginEmailContentHandler )
                        {
                            ( (PluginEmailContentHandler)handler ).emailSendExecution( bearbeitungsText,
                                                                                       optionaleParameter,
                                                                                       this );
                        }
                    }

                    CommandHandler.PreparedStatementWrapper pst = getStartClass().getCommandHandler().getPreparedStatement( "HDS",
                                                                                                                            "SendMail",
                                                                                                                            9
                                                                                                                                + optionaleParameter.size(),
                                                                                                                            false );
                    pst.setObject( "BunID", new Integer( bunid ) );
                    pst.setObject( "MsgText", bearbeitungsText.getText() );
                    pst.setObject( "Betreff", subject.getSubject() );
                    pst.setObject( "Absender", derAbsender );
                    pst.setObject( "AbsenderAlias", absenderAlias );
                    pst.setObject( "Empfaenger", getValueAsString( userFieldAn ).trim() );
                    pst.setObject( "targetStatus", new Integer( folgeStatus ) );
                    pst.setObject( "UsrID", new Integer( getStartClass().getSessionOwner().getUsrId() ) );
                    pst.setObject( "hdsession", getStartClass().getSessionID() );
                    for( int i = 0; i < optionaleParameter.size(); i++ )
                    {
                        pst.setObject( optionaleParameter.get( i )[0].toString(),
                                       optionaleParameter.get( i )[1] );
                    }

                    // The first result row supplies ReaID to the step listeners, and later ReaID,
                    // Text and Version to onSuccess.
                    JJResultSet rs = pst.executeQuery();
                    rs.next();
                    for( AdditionalComponentHandler handler : additionalPluginComponents )
                    {
                        if( handler instanceof PluginStepEditing )
                        {
                            ( (PluginStepEditing)handler ).stepFinished( bunid, rs.getInt( "ReaID" ), this );
                        }
                    }
                    return rs;
                }

                // Logs and shows the error; the dialog stays open.
                @Override
                public void onFailure( Throwable ex )
                {
                    HelpDeskClient.stacktraceOut( ex, "Email", getStartClass() );
                    JOptionPane.showMessageDialog( Email.this,
                                                   UtilFunctions.getMessageFromError( ex ),
                                                   HelpDeskClient.getTranslation( "Fehler" ),
                                                   JOptionPane.ERROR_MESSAGE );

                }

                // Builds the email step from the result row, with action -7, the send time range,
                // the recipients and the billing resource, and hides it in the filter with flag 2.
                @Override
                public void onSuccess( ResultSet rs )
                {
                    try
                    {
                        CachedDataDisposer cache = getStartClass().getDataCache();
                        ReaStep step = new ReaStep( getStartClass(),
                                                    bearbeitungDialog,
                                                    rs.getInt( "ReaID" ),
                                                    subject.getSubject(),
                                                    rs.getString( "Text" ),
                                                    htmlText,
                                                    true,
                                                    true,
                                                    cache.getAction( -7 ),
                                                    null,
                                                    von,
                                                    bis,
                                                    getStartClass().getUserDisplayName(),
                                                    derAbsender,
                                                    getValueAsString( userFieldAn ).trim(),
                                                    getValueAsString( userFieldCC ).trim(),
                                                    getValueAsString( userFieldBCC ).trim(),
                                                    billingResource );
                        step.setFilterFlag( 2 );
                        // With an extra action, the email step is replaced by a bare step for
                        // action 2.
                        if( additinalAction != -1 )
                        {
                            step = new ReaStep( getStartClass(),
                                                null,
                                                -1,
                                                null,
                                                null,
                                                false,
                                                false,
                                                false,
                                                cache.getAction( 2 ),
                                                null,
                                                null,
                                                null,
                                                null,
                                                null,
                                                null,
                                                null,
                                                null,
                                                0 );
                            step.setFilterFlag( 2 );
                        }
                        int versionsStand = rs.getInt( "Version" );
                        // A bundle child's open master dialog gets the step with the master
                        // status; the child dialog then gets a non-editable clone, so the two
                        // dialogs do not share one step object.
                        if( id != bunid && dialogOfMasterTicket != null )
                        {
                            dialogOfMasterTicket.insertEmailStep( step, versionsStand, statusMaster, false );
                            if( bearbeitungDialog != null )
                            {
                                step = step.clone();
                                step.setEditableButton( false );
                            }
                        }
                        // Without an open ticket dialog, an Auftragsbearbeitung parent's ticket is
                        // reloaded by the list. When there is no list or it does not reload, a new
                        // thread forces a refresh cycle.
                        if( bearbeitungDialog != null )
                        {
                            bearbeitungDialog.insertEmailStep( step, versionsStand, folgeStatus, true );
                        }
                        else if( auftragsDlg instanceof Auftragsbearbeitung )
                        {
                            if( auftragsListe == null
                                || !auftragsListe.reloadOrderIfNecessary( id, folgeStatus ) )
                            {
                                (new Thread()
                                                                                {

                                                    @Override
                                                    public void run()
                                                    {
                                                        getStartClass().forceRefreshCycle();
                                                    }
                                                }).start();
                            }
                        }

                    }
                    catch( SQLException e )
                    {
                        HelpDeskClient.stacktraceOut( e, "Email", getStartClass() );
                        JOptionPane.showMessageDialog( Email.this,
                                                       UtilFunctions.getMessageFromError( e ),
                                                       HelpDeskClient.getTranslation( "Fehler" ),
                                                       JOptionPane.ERROR_MESSAGE );
                        return;
                    }
                    finally
                    {
                        // The result set and its statement are closed in every case, and close
                        // errors are ignored. After an SQLException the method returns before
                        // dialogClose, so the dialog stays open.
                        try
                        {
                            Statement st = rs.getStatement();
                            rs.close();
                            st.close();
                        }
                        catch( Throwable e )
                        {
                        }
                    }
                    if( auftragsDlg instanceof Dispatch && folgeStatus == 400 )
                    {
                    }
                    // Closes without an error message.
                    dialogClose( 0 );
                }
            } );
        }
    }

    /**
     * Dispatches toolbar and menu commands. Each send command picks its status and extra action;
     * the others toggle views or fill recipients.
     */
    public void actionPerformed( ActionEvent evt )
    {

        String actcom = evt.getActionCommand();
        if( SEND_COMMAND.equals( actcom ) )
        {
            sendMail( 211, -1 );
        }
        else if( SEND_END_LATER_COMMAND.equals( actcom ) )
        {
            sendMail( 293, -1 );
        }
        else if( SEND_END_COMMAND.equals( actcom ) )
        {
            sendMail( 300, 2 );
        }
        else if( SENDEN_AUTORISIEREN.equals( actcom ) )
        {
            sendMail( 100, -1 );
        }
        else if( SENDEN_LOESCHEN.equals( actcom ) )
        {
            sendMail( 400, 7 );
        }
        else if( SHOW_TIMEFIELD.equals( actcom ) )
        {
            // The time toggle is stored as "EMtime" and changes the sender row, hence the
            // relayout.
            minuteField.setVisible( zeitSwitch.isSelected() );
            getStartClass().setUserOption( "EMtime", String.valueOf( zeitSwitch.isSelected() ) );
            produceLayOut();
        }
        else if( PASTE_CONTENT.equals( actcom ) )
        {

            // Copies content from the preview editor into the message editor, then focuses the
            // message editor once pending events are done.
            bearbeitungsText.insertFrom( previewPane.getEditor() );

            SwingUtilities.invokeLater( new Runnable()
            {

                public void run()
                {
                    bearbeitungsText.requestFocus();
                }
            } );
        }
        else if( "Hilfe".equals( actcom ) )
        {
            help();
        }
        else if( "Vorschau".equals( actcom ) )
        {
            configPreviewPanel( previewButton.isSelected() );
        }
        else if( "VorschauAus".equals( actcom ) )
        {
            configPreviewPanel( false );
            previewButton.setSelected( false );
        }
        else if( EMAIL_TO_USER_COMMAND.equals( actcom ) )
        {
            setToUser();
        }
        else if( "EmailSendAll".equals( actcom ) )
        {
            setToAll();
        }
        else
        {
            HelpDeskClient.debugOut( this, "unhandled Command: " + actcom, true );
        }
    }

    /**
     * Showing the preview restores the stored divider share (default 66 percent, applied as 0.66)
     * and records prev as the view option. Hiding it stores the divider first, records "f" and
     * collapses the divider. The paste button follows the visibility.
     */
    private void configPreviewPanel( boolean visible )
    {
        if( visible )
        {
            verticalSplit.setDividerSize( 5 );
            double doubl = getStartClass().getUserProfilInt( VIEW_SPLIT_KEY, 66 );
            doubl = doubl / 100;
            verticalSplit.setDividerLocation( doubl );
            getStartClass().setUserOption( VIEW_CONFIG_NAME, prev );
        }
        else
        {
            updateDividerSettings();
            getStartClass().setUserOption( VIEW_CONFIG_NAME, "f" );
            verticalSplit.setDividerSize( 0 );
        }
        pasteButton.setEnabled( visible );
        previewPane.setVisible( visible );
    }

    /**
     * Stores the divider as a percent of the usable height, only when it lies more than 10 pixels
     * from either end. E.g. height 605, divider size 5 and location 400 give 400*100/600 = 66.67,
     * stored as 67. Results are clamped to 10..90.
     */
    private void updateDividerSettings()
    {
        if( verticalSplit.getDividerLocation() > 10
            && verticalSplit.getDividerLocation() < verticalSplit.getHeight() - 10 )
        {
            double vp_d = verticalSplit.getDividerLocation() * 100.0
                          / ( verticalSplit.getHeight() - verticalSplit.getDividerSize() );
            long vp = Math.round( vp_d );
            if( vp > 90 )
            {
                vp = 90;
            }
            else if( vp < 10 )
            {
                vp = 10;
            }
            getStartClass().setUserOption( VIEW_SPLIT_KEY, String.valueOf( vp ) );
        }
    }

    /**
     * Builds the send button, as a drop-down when the popup gets any item.
     */
    private JComponent getSendenButton( boolean dispatch )
    {
        String dispatcherCommand = SEND_END_COMMAND;
        JPopupMenu pop = new JPopupMenu();
        // Dispatch: with access to action 2 the popup offers authorize-and-send; otherwise that
        // becomes the main command. Access to action 7 adds send-and-delete.
        if( dispatch )
        {
            if( getStartClass().checkAktionAccess( 2 ) )
            {
                pop.add( HelpDeskClient.getMenuItem( SENDEN_AUTORISIEREN, this ) );
            }
            else
            {
                dispatcherCommand = SENDEN_AUTORISIEREN;
            }
            if( getStartClass().checkAktionAccess( 7 ) )
            {
                pop.add( HelpDeskClient.getMenuItem( "delete_16.gif", SENDEN_LOESCHEN, this ) );
            }
        }
        else
        {
            // Other parents, only for a ticket that is not a bundle child and with access to
            // action 2: a plain send item, plus one item per available action whose resulting
            // status lies in 300..399 and is accessible. Each such item sends with that status and
            // action.
            if( getStartClass().checkAktionAccess( 2 ) && id == bunid )
            {
                pop.add( HelpDeskClient.getMenuItem( "email_16.gif", SEND_COMMAND, this ) );

                ActionModel[] actionList = ( (Auftragsbearbeitung)auftragsDlg ).getCurrentAvailableActions();
                for( ActionModel act : actionList )
                {
                    StatusModel stat = act.getResultingStatus();
                    if( stat.getStatusId() >= 300 && stat.getStatusId() < 400
                        && getStartClass().checkAktionAccess( act.getActionId() ) )
                    {
                        String text = HelpDeskClient.getCombinedTranslation( "Senden_Ende_Aktion", act.getName() );
                        ImageIcon ico = null;
                        if( stat.getImageName() != null && stat.getImageName().length() > 4 )
                        {
                            ico = ResourceCache.getResourceImage( stat.getImageName() );
                        }
                        final int resultingStatus = stat.getStatusId();
                        final int actionToPerform = act.getActionId();
                        JMenuItem menItem = new JMenuItem( new AbstractAction()
                        {
                            public void actionPerformed( ActionEvent e )
                            {
                                sendMail( resultingStatus, actionToPerform );
                            }
                        } );
                        menItem.setText( text );
                        menItem.setIcon( ico );
                        pop.add( menItem );
                    }
                }
                // Only when such action items exist does a send-later item follow, its text
                // formatted with the "opt_reaktZeit" property (default "14").
                if( pop.getComponentCount() > 1 )
                {
                    pop.add( HelpDeskClient.getMenuItem( null,
                                                         HelpDeskClient.getCombinedTranslation( "BeedenIn",
                                                                                                getStartClass().getInstanceProperty( "opt_reaktZeit",
                                                                                                                                     "14" ) ),
                                                         SEND_END_LATER_COMMAND,
                                                         this ) );
                }
            }
        }
        // The main button sends with the Dispatch default command or with SEND_COMMAND.
        AbstractButton btn = HelpDeskClient.getToolBarImageButton( "email_24.gif",
                                                                   (dispatch) ? dispatcherCommand : SEND_COMMAND,
                                                                   10,
                                                                   this );
        if( pop.getComponentCount() > 0 )
        {
            btn.setName( "SendenDropDown" );
            DropDownButton ddb = new DropDownButton( btn, pop );
            ddb.addActionListener( this );
            return ddb;
        }

        btn.setName( "SendenOnly" );
        return btn;
    }

    public void dialogActionImpl( int typ )
    {
    }

    /**
     * Shows the preview unless the stored view option is "f".
     */
    public void firstVisibleCall()
    {
        boolean visible = !"f".equals( getStartClass().getUserOption( VIEW_CONFIG_NAME ) );
        if( visible )
        {
            previewButton.setSelected( true );
        }
        configPreviewPanel( visible );
    }

    @Override
    public void setWindowReferenz( SubWindow subw )
    {
        // Tells each plugin the ticket id and keeps focus on the editor.
        super.setWindowReferenz( subw );
        Integer key = Integer.valueOf( id );
        for( AdditionalComponentHandler handler : additionalPluginComponents )
        {
            handler.setCurrentKey( key );
        }
        ComponentFocusator.assureFocusation( subw, bearbeitungsText );
    }


    public void neu() {}

    public void save()
    {
    }

    public void delete() {}

    public void print() {}

    public void help()
    {
        getStartClass().showHelp( "orderbuttonanswer", this );
    }

    /**
     * Fills the text block popup just before it opens.
     */
    public void popupMenuWillBecomeVisible( PopupMenuEvent e )
    {
        if( e.getSource() == textbPopup )
        {
            configTextBausteinPopup( textbPopup, bearbeitungsText, getName() );
        }
    }

    @Override
    public void handleReConnect()
    {
    }

    /**
     * While the dialog is active, adds this ticket id to the polling request.
     */
    public void timeProcessPut( Properties list )
    {
        if( aktiv )
        {
            Auftragsbearbeitung.addToKey( list, String.valueOf( id ) );
        }
    }

    /**
     * Checks the ticket version on each poll. The version comes from the open ticket dialog or,
     * without one, from the answer for this id read up to its first ';'. The first value becomes
     * the baseline. A changed version refreshes the preview from the server with the steps shown
     * so far, unless the ticket can no longer be edited, which closes the dialog.
     */
    public void timeProcessGet( Properties answers )
    {

        if( aktiv )
        {
            Auftragsbearbeitung bearbeitungDialog = getStartClass().getMainTabPanel().getOrderDialog( id );
            int currentVersion;
            String information;
            if( bearbeitungDialog != null )
            {
                // A negative dialog version triggers the editability check. Because dieVersion is
                // assigned here, the comparison below matches, so the refresh runs only for
                // versions taken from the answers.
                currentVersion = dieVersion = bearbeitungDialog.getVersion();
                if( dieVersion < 0 )
                {
                    handleDialogChanges();
                }
            }
            else
            {
                information = answers.getProperty( String.valueOf( id ) );
                currentVersion = UtilFunctions.getIntValueFromString( -1, information.indexOf( ';' ), information );
            }
            if( dieVersion == -1 )
            {
                dieVersion = currentVersion;
            }
            else if( dieVersion == currentVersion || handleDialogChanges() )
            {
            }
            else
            {
                dieVersion = currentVersion;

                TicketValues config = new TicketValues( Integer.valueOf( id ),
                                                        true,
                                                        null ,
                                                        getStartClass() );
                // The steps already displayed go into the fetch so the history refresh builds on
                // them.
                Vector<ReaStep> steps = previewPane.getDisplayedSteps();
                for( int i = 0; i < steps.size(); i++ )
                {
                    StepWrapper step = new StepWrapper( steps.get( i ), steps.get( i ).getAttachments() != null );
                    config.addStep( step );
                }
                HistoryDataFetcher.refreshData( config );
                updateReaSteps( config );
            }
        }
    }

    /**
     * Closes with error 2 and returns true when the ticket can no longer be edited.
     */
    private boolean handleDialogChanges()
    {
        if( !getStartClass().isEditable( id ) )
        {
            dialogClose( 2 );
            return true;
        }
        return false;
    }

    /**
     * Asks for confirmation before closing only when the editor holds text.
     */
    @Override
    public boolean handleDialogChange( boolean closeAction )
    {
        if( UtilSpellAndEditor.containsText( bearbeitungsText ) )
        {
            ClosingMsgObserver.getInstance().noticeMsgBoxShown();
            return JOptionPane.showConfirmDialog( this,
                                                  HelpDeskClient.getTranslation( "msgCloseReally" ),
                                                  HelpDeskClient.getTranslation( "BenachrichtiClose" ),
                                                  JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION;
        }
        return true;
    }

    public Properties getAllFieldValues()
    {
        return aufProps;
    }

    /**
     * Text field that shows all recipients on one line, shortened to fit its width, with a rounded
     * badge counting the hidden addresses.
     */
    private static class SummaryTextField extends JTextField
    {

        /**
         * Badge text; null or empty hides the badge.
         */
        private String othersDisplayString;


        @Override
        public void paint( Graphics g )
        {
            // The badge is drawn over the text at the right edge: a rounded rectangle 10 pixels
            // wider than the text, whose height is rounded down to even (height 25 gives (20/2)*2
            // = 20), then the text in white with its baseline set to centre it vertically.
            super.paint( g );
            if( othersDisplayString != null && othersDisplayString.length() > 0 )
            {
                g.setColor( Constants.MARK_COLOR );
                Graphics2D g2 = (Graphics2D)g.create();
                g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
                g2.setRenderingHint( RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON );

                FontMetrics fm = g.getFontMetrics( g.getFont() );
                int w = fm.stringWidth( othersDisplayString );

                int parentHeight = getHeight();
                int rectWidth = w + 10;
                int rectHeight = ( ( parentHeight - 5 ) / 2 ) * 2;
                g2.fill( new RoundRectangle2D.Float( getWidth() - rectWidth - 5,
                                                     3,
                                                     rectWidth,
                                                     rectHeight,
                                                     rectHeight - 4,
                                                     rectHeight - 4 ) );

                g.setColor( Color.WHITE );
                int x = getWidth() - rectWidth;
                int y = ( parentHeight - fm.getHeight() ) / 2 + fm.getAscent();
                BasicGraphicsUtils.drawString( this, (Graphics2D)g, othersDisplayString, x, y ); // the public form of the JDK's internal drawString
            }
        }

        /**
         * Builds "To; Cc: ...; Bcc: ..." and counts the Cc and Bcc entries by ", ". While the text
         * is wider than the field minus the badge reserve, the last ", " or "; " segment moves
         * into otherAddresses. E.g. To "a, b", Cc "c", Bcc "d" cut after "a, b" leaves "; Cc: c;
         * Bcc: d", counted as 2 others: 1 Bcc and 1 Cc.
         */
        private void updateText( String anStr, String ccStr, String bccStr )
        {
            StringBuilder sb = new StringBuilder();
            sb.append( anStr );
            int numberOfCc = 0;
            if( ccStr.length() > 0 )
            {
                if( sb.length() > 0 )
                {
                    sb.append( "; " );
                }
                sb.append( "Cc: " + ccStr );
                numberOfCc = ccStr.split( ", " ).length;
            }
            int numberOfBcc = 0;
            if( bccStr.length() > 0 )
            {
                if( sb.length() > 0 )
                {
                    sb.append( "; " );
                }
                sb.append( "Bcc: " + bccStr );
                numberOfBcc = bccStr.split( ", " ).length;
            }
            String str = sb.toString();

            Rectangle2D b = getFont().getStringBounds( str, new FontRenderContext( null, false, true ) );
            FontRenderContext frc = new FontRenderContext( null, false, true );
            double protoBubbleWidth = 30;
            String otherAddresses = "";
            // The reserve starts at 30 pixels. It is then set from the badge translation that
            // matches the lists present, formatted with "888" counts, plus 34 pixels. Later rounds
            // measure the text with "..." appended. A zero width, before layout, skips the
            // shortening.
            while( b.getWidth() > getWidth() - protoBubbleWidth && getWidth() > 0 )
            {
                if( numberOfCc == 0
                    && numberOfBcc == 0 )
                {
                    protoBubbleWidth = 4 + getFont().getStringBounds( HelpDeskClient.getCombinedTranslation( "MailOthersWithout",
                                                                                                             "888" ),
                                                                      frc ).getWidth() + 30;
                }
                else
                {
                    if( numberOfCc != 0
                        && numberOfBcc != 0 )
                    {
                        protoBubbleWidth = 4 + getFont().getStringBounds( HelpDeskClient.getTranslation( "MailOthersWithCcAndBcc",
                                                                                                         new String[]{"888", "888", "888"},
                                                                                                         null ),
                                                                          frc ).getWidth() + 30;
                    }
                    else
                    {
                        protoBubbleWidth = 4 + getFont().getStringBounds( HelpDeskClient.getTranslation( "MailOthersWithBcc",
                                                                                                         new String[]{"888",
                                                                                                                      "888"},
                                                                                                         null ),
                                                                          frc ).getWidth() + 30;
                    }
                }
                final int lastComma = Math.max( str.lastIndexOf( ", " ), str.lastIndexOf( "; " ) );
                // With no separator left, the whole text is hidden.
                if( lastComma < 0 )
                {
                    otherAddresses = str + otherAddresses;
                    str = "";
                    break;
                }
                else
                {
                    otherAddresses = str.substring( lastComma ) + otherAddresses;
                    str = str.substring( 0, lastComma );
                }
                b = getFont().getStringBounds( str + "...", frc );
            }
            if( otherAddresses.length() > 0 )
            {
                str += "...";
                // A leading separator yields an empty first element, so one is subtracted.
                int othersAltogether = otherAddresses.split( "[,;] " ).length;
                if( otherAddresses.startsWith( "," ) || otherAddresses.startsWith( ";" ) )
                {
                    othersAltogether--;
                }
                // Hidden entries are taken from the end, so Bcc entries are counted first and Cc
                // entries after them; which of the two are among them picks the badge text.
                int bccInOthers = (othersAltogether >= numberOfBcc) ? numberOfBcc : othersAltogether;
                int ccInOthers = (othersAltogether >= numberOfBcc + numberOfCc) ? numberOfCc
                                : othersAltogether - numberOfBcc;

                if( bccInOthers > 0 )
                {
                    if( ccInOthers > 0 )
                    {
                        othersDisplayString = HelpDeskClient.getTranslation( "MailOthersWithCcAndBcc",
                                                                             new String[]{"" + othersAltogether,
                                                                                          "" + ccInOthers,
                                                                                          "" + bccInOthers},
                                                                             null );
                    }
                    else
                    {
                        othersDisplayString = HelpDeskClient.getTranslation( "MailOthersWithBcc",
                                                                             new String[]{"" + othersAltogether,
                                                                                          "" + bccInOthers},
                                                                             null );
                    }
                }
                else
                {
                    if( ccInOthers > 0 )
                    {
                        othersDisplayString = HelpDeskClient.getCombinedTranslation( "MailOthersWithCc",
                                                                                     othersAltogether + "",
                                                                                     ccInOthers + "" );
                    }
                    else
                    {
                        othersDisplayString = HelpDeskClient.getCombinedTranslation( "MailOthersWithout",
                                                                                     othersAltogether + "" );
                    }
                }
            }
            else
            {
                othersDisplayString = null;
            }
            // The field shows the shortened text, and repaint redraws the badge.
            setText( str );
            repaint();
        }
    }

}
