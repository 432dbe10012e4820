/*
 * Shows a preview pane for the ticket, inquiry or email steps selected in a helpdesk dialog. A row
 * of toggle buttons switches between CardLayout cards: the order text, the step history,
 * annotations and any plugin panels. setCall and setRequest take the current selection and start a
 * PreviewDataFetcher thread for the text views. The fetcher's result comes back through
 * setDisplayStep, which ignores any fetcher marked invalid in the meantime. The chosen view key is
 * stored as a user option, and displayedViewTyp (the wanted view) is kept apart from nowShowing
 * (the card actually shown).
 */
package com.inet.helpdesk.dialogs.orderdata.preview;

import com.inet.editor.HtmlConverter;
import com.inet.helpdesk.DataChangeEvent;
import com.inet.helpdesk.components.TextAreaImplementierung;
import com.inet.helpdesk.components.auftrag.ReaStep;
import com.inet.helpdesk.components.editor.SimpleEditor;
import com.inet.helpdesk.components.locking.PartialLockHandler;
import com.inet.helpdesk.core.DataChangeListener;
import com.inet.helpdesk.core.control.ActivationButtonSupport;
import com.inet.helpdesk.core.control.AdditionalComponentHandler;
import com.inet.helpdesk.core.control.DataPanelController;
import com.inet.helpdesk.core.model.ActionModel;
import com.inet.helpdesk.core.provider.ResourceCache;
import com.inet.helpdesk.dialogs.AuftragsListe;
import com.inet.helpdesk.dialogs.EditorText;
import com.inet.helpdesk.dialogs.Email;
import com.inet.helpdesk.dialogs.HelpDeskDialog;
import com.inet.helpdesk.dialogs.orderdata.inquiry.Inquiry;
import com.inet.helpdesk.dialogs.orderdata.model.TicketProcessingModelImpl;
import com.inet.helpdesk.plugin.InjectableInstance;
import com.inet.helpdesk.util.CommandHandler;
import com.inet.helpdesk.util.UtilFunctions;
import com.inet.helpdesk.util.UtilSpellAndEditor;
import com.inet.html.InetHtmlDocument;
import com.inet.plugin.extensionpoint.abstracts.AdditionalDataPanelExtension;

import inet.HelpDeskClient;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.sql.ResultSet;
import java.text.Format;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class AuftragsPreView extends JPanel
    implements ItemListener, ListSelectionListener, DocumentListener
{
  private static final long serialVersionUID = 1L;

  /**
   * Value of previewPropertyName for which the caption label keeps its text and is not overwritten
   * with the step header in setCall and setDisplayStep.
   */
  public static final String USER_PREVIEW = "UPView";

  /**
   * User option key for a two-character flag string. The first character is 't' when the
   * original-text box is cleared, and the second is 't' when the header box is set.
   */
  private static final String EMAIL_PREVIEW_CHECKBOXES = "EMchecks";

  /**
   * The preview keys below serve as button keys, CardLayout card names and stored user option
   * values. NO_PREVIEW and AUFTRAGS_TEXT_PREVIEW also serve as the 'f'/'t' flag characters of the
   * email checkbox setting.
   */
  public static final String NO_PREVIEW = "f";

  public static final String AUFTRAGS_TEXT_PREVIEW = "t";

  /**
   * Has no card of its own: cardLayoutShow maps it to the AUFTRAGS_TEXT_PREVIEW card, so it shares
   * the aufText editor.
   */
  public static final String LAST_REA_PREVIEW = "r";

  public static final String ALL_REA_PREVIEW = "b";

  public static final String ANNOTATION_PREVIEW = "n";

  /**
   * Card holding the empty noValuePanel, shown when there is no call or request. It is never
   * stored as the user's preview option.
   */
  public static final String NOTHING_PREVIEW = "nothing";

  /**
   * TableLayout sizes for the caption row, where -1 is fill and -2 is preferred. Odd columns hold
   * the components and even columns are 10px gaps. init clones this array before the Email layout
   * changes it.
   */
  private static final double[] COLUMNS = { 10, -2, 10, -2, 10, -1, 10, -2, 10, -2 };

  private static final double[] ROW = { 10, -2, 10 };

  private HelpDeskClient instance;

  private HelpDeskDialog dlg;

  private JPanel contentPanel;

  private JPanel noValuePanel;

  private TextAreaImplementierung notizen;

  /**
   * Ticket id whose annotation was last loaded into notizen. saveAnnotation only writes when it
   * matches currentCall, and it stays null while a new call is being loaded.
   */
  private Integer annotaionSetter;

  private JSplitPane historienPanel;

  private SimpleEditor aufText;

  private SimpleEditor allReasEditor;

  /**
   * Step id of the text in aufText, or -1 when setPreview(who, was, html) set the text directly.
   */
  private int aufReaId;

  /**
   * Step id of the entry selected in the history list, or -1 when the list has no selection.
   */
  private int stepReaId;

  private CardLayout cardLayout;

  private JLabel description;

  private Format dateFormatter;

  private JCheckBox emailDisplayMode;

  private JCheckBox showHeader;

  private ButtonGroup viewGroup;

  private String previewPropertyName;

  private JList list;

  private TicketProcessingModelImpl currentCall;

  private String currentAnnotationText;

  private Inquiry currentRequest;

  private Vector<com.inet.helpdesk.components.auftrag.ReaStep> currentReaSteps;

  /**
   * The view the user chose, used to decide what to fetch. nowShowing is the card that is actually
   * visible, so LAST_REA_PREVIEW here can go with AUFTRAGS_TEXT_PREVIEW there.
   */
  private String displayedViewTyp;

  private String nowShowing;

  /**
   * Ticket id and last processing time of the last fetch. setCall compares against them to skip
   * refetching an unchanged ticket.
   */
  private Integer aufNr = 0;

  private boolean oderSelectionInSteps = false;

  private boolean showProcessor = false;

  private Object lastChanged = null;

  /**
   * The latest started fetcher. It is set invalid before a new one starts, so that a late result
   * from the old one is dropped by setDisplayStep.
   */
  private PreviewDataFetcher currentWorkingFetcher;

  /**
   * Step list that setDisplayStep shows in the history list, and that valueChanged indexes when
   * the list entries are not ReaStep objects.
   */
  private Vector<StepData> currentAufSteps;

  private List<DataPanelController> additinalPluginPanels;

  /**
   * The plugin panels come from the lazy component factory with the dialog injected as the
   * "DialogBase" instance. Without a plugin class an empty list is used, so the loops over
   * additinalPluginPanels still work.
   */
  public AuftragsPreView( HelpDeskClient instance,
                          HelpDeskDialog dlg,
                          Class<? extends AdditionalDataPanelExtension> additionalPluginPanelClass,
                          String previewPropertyName )
  {
    this.instance = instance;
    this.dlg = dlg;
    this.previewPropertyName = previewPropertyName;
    if( additionalPluginPanelClass != null )
    {
      List<DataPanelController> additinalPluginPanels = instance.createLazyComponentFactory(
                                                                                           new InjectableInstance( "com.inet.helpdesk.core.components.DialogBase",
                                                                                                                   this.dlg ) )
                                                                .createInstances( additionalPluginPanelClass,
                                                                                  DataPanelController.class );
      init( additinalPluginPanels );
    }
    else
    {
      init( new ArrayList<DataPanelController>() );
    }
  }

  private void init( List<DataPanelController> additinalPluginPanels )
  {
    this.additinalPluginPanels = additinalPluginPanels;
    // The array is cloned so that the Email adjustments below don't alter the shared static
    // COLUMNS.
    double[] columns = COLUMNS.clone();
    cardLayout = new CardLayout();
    contentPanel = new JPanel( cardLayout );
    viewGroup = new ButtonGroup();

    aufText = new SimpleEditor( instance, getName(), dlg );
    aufText.setName( "OrderText" );
    UtilSpellAndEditor.setEditorDefaults( instance, aufText );
    aufText.setTextShowMode();
    // Buttons are added in a fixed order: order text, then last step or all steps, then
    // annotations, then plugins. setInitialButton falls back to the first of these.
    if( !( dlg instanceof Email ) )
      addButton( AUFTRAGS_TEXT_PREVIEW,
                 HelpDeskClient.getTranslation( "VorschauAuf" ),
                 null,
                 ResourceCache.getResourceImage( "auftrag_16.gif" ),
                 aufText );

    // An AuftragsListe gets a last-step button with no component, because its card is the order
    // text card. Every other dialog gets the split list/editor history view.
    if( dlg instanceof AuftragsListe )
    {
      addButton( LAST_REA_PREVIEW,
                 HelpDeskClient.getTranslation( "VorschauRea" ),
                 "LastStep",
                 ResourceCache.getResourceImage( "ticket_edit_16.gif" ),
                 null );
    }
    else
    {
      list = new JList();
      list.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
      list.addListSelectionListener( this );

      allReasEditor = new SimpleEditor( instance, getName(), dlg );
      allReasEditor.setName( "StepsText" );

      UtilSpellAndEditor.setEditorDefaults( instance, allReasEditor );
      allReasEditor.setTextShowMode();
      historienPanel = new JSplitPane();
      historienPanel.add( new JScrollPane( list,
                                           JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                                           JScrollPane.HORIZONTAL_SCROLLBAR_NEVER ),
                          "left" );
      historienPanel.add( allReasEditor, "right" );
      historienPanel.setResizeWeight( .25 );
      addButton( ALL_REA_PREVIEW,
                 HelpDeskClient.getTranslation( "VorschauAll" ),
                 null,
                 ResourceCache.getResourceImage( "bulled_list.gif" ),
                 historienPanel );

      // In the Email layout the description in column 3 fills the free width, and columns 0 and 5
      // shrink to preferred size for the checkboxes.
      if( dlg instanceof Email )
      {
        columns[0] = -2.0;
        columns[3] = -1.0;
        columns[5] = -2.0;
      }
    }
    currentAufSteps = new Vector<StepData>();

    dateFormatter = HelpDeskClient.getFormatInstance( 10 );
    setLayout( new BorderLayout() );
    if( dlg instanceof AuftragsListe )
    {
      // Edits to the annotation area are copied into the current call's data by insertUpdate and
      // removeUpdate. saveAnnotation compares that data with the text loaded at setCall.
      notizen = new TextAreaImplementierung( 2500 );
      notizen.getComponent().getDocument().addDocumentListener( this );
      addButton( ANNOTATION_PREVIEW,
                 HelpDeskClient.getTranslation( "VorschauAno" ),
                 null,
                 ResourceCache.getResourceImage( "annotation_16.gif" ),
                 notizen );
    }
    for( DataPanelController additional : additinalPluginPanels )
    {
      // Plugins that support activation buttons supply their own key, tooltip and icon. Other
      // plugins use their panel description both as the key and as the tooltip.
      if( additional instanceof ActivationButtonSupport )
      {
        ActivationButtonSupport btnSup = (ActivationButtonSupport)additional;
        addButton( btnSup.getKey(), btnSup.getTooltip(), null, btnSup.getImage(), additional.getPanel() );
      }
      else
      {
        addButton( additional.getPanelDescription(), additional.getPanelDescription(), null, null, additional.getPanel() );
      }
    }

    JPanel pan = new JPanel( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
    // Email dialogs build the buttons but never show them; the view there is switched only through
    // showPanel, setPreview and setPreViewOption.
    if( !( dlg instanceof Email ) )
    {
      for( Enumeration<AbstractButton> buttons = viewGroup.getElements(); buttons.hasMoreElements(); )
      {
        pan.add( buttons.nextElement() );
        pan.add( Box.createHorizontalStrut( 10 ) );
      }
    }
    JPanel captionPanel = new JPanel( new TableLayout( columns, ROW ) );
    description = new JLabel();

    if( dlg instanceof Email )
    {
      // Default "ff" selects the original-text box and clears the header box. For example, stored
      // "ft" gives original text off and header on, matching what setTextForEmail writes.
      String checkBoxSettings = instance.getUserOption( EMAIL_PREVIEW_CHECKBOXES, "ff" );
      captionPanel.add( description, "3,1" );

      showHeader = new JCheckBox( HelpDeskClient.getTranslation( "Nachrichtenkopfzeile" ) );
      showHeader.setSelected( checkBoxSettings.charAt( 1 ) == 't' );
      showHeader.addItemListener( this );
      showHeader.setName( "chkShowHeader" );
      captionPanel.add( showHeader, "5,1" );

      emailDisplayMode = new JCheckBox( HelpDeskClient.getTranslation( "Originaltext" ) );
      emailDisplayMode.setSelected( checkBoxSettings.charAt( 0 ) != 't' );
      emailDisplayMode.addItemListener( this );
      emailDisplayMode.setName( "chkEmailDisplayMode" );
      captionPanel.add( emailDisplayMode, "7,1" );
    }
    else
    {
      captionPanel.add( pan, "1,1" );
      captionPanel.add( description, "5,1" );
    }

    // Only AuftragsListe and Email dialogs get the close button; the value 3 is passed as it
    // stands.
    if( dlg instanceof AuftragsListe || dlg instanceof Email )
    {
      AbstractButton btn = HelpDeskClient.getToolBarImageButton( "close.png", "VorschauAus", 3, dlg );
      btn.setFocusable( false );
      captionPanel.add( btn, "9,1" );
    }
    noValuePanel = new JPanel();
    // Registers the empty card under NOTHING_PREVIEW, which setPreview, setRequest(null) and
    // setCall(null) switch to.
    contentPanel.add( NOTHING_PREVIEW, noValuePanel );
    add( BorderLayout.NORTH, captionPanel );
    add( BorderLayout.CENTER, contentPanel );
  }

  /**
   * Every button carries a PreviewOptionAction holding its key, which getButton later uses to find
   * it. A card is registered under the key only when comp is given, which leaves LAST_REA_PREVIEW
   * without a card.
   */
  private void addButton( String key, String tooltip, String name, ImageIcon image, JComponent comp )
  {
    JToggleButton btn = new JToggleButton( new PreviewOptionAction( key, this ) );
    btn.setToolTipText( tooltip );
    btn.setIcon( image );
    if( name != null )
    {
      btn.setName( name );
    }
    viewGroup.add( btn );
    if( comp != null )
    {
      contentPanel.add( key, comp );
    }
  }

  /**
   * Falls back from the wanted key to the order text button, and then to the first button in the
   * group. For example, a stored "n" in an Email dialog, which has no annotation button, ends on
   * the first button, the all-steps view. The button's action is fired and then both state fields
   * are set to the key that was actually chosen.
   */
  private void setInitialButton( String key )
  {
    JToggleButton btn = getButton( key );
    if( btn == null )
    {
      btn = getButton( AUFTRAGS_TEXT_PREVIEW );
      key = AUFTRAGS_TEXT_PREVIEW;
      if( btn == null )
      {
        btn = (JToggleButton)viewGroup.getElements().nextElement();
        key = ( (PreviewOptionAction)btn.getAction() ).getKey();
      }
    }
    btn.doClick();
    nowShowing = key;
    displayedViewTyp = key;
  }

  /**
   * A disabled button can't be clicked, so it is marked selected by hand. The view is then
   * switched without reloading text, and the current request or call is redisplayed once.
   */
  public void showPanel( String key )
  {
    JToggleButton button = getButton( key );
    if( button != null && !button.isSelected() )
    {
      if( button.isEnabled() )
      {
        button.doClick();
      }
      else
      {
        button.setSelected( true );
        setPreViewOption( key, false );
        if( currentRequest != null )
          setRequest( currentRequest );
        else
          setCall( currentCall, true );
      }
    }
  }

  public boolean isButtonSelected( String buttonKey )
  {
    JToggleButton button = getButton( buttonKey );
    return button != null && button.isSelected();
  }

  /**
   * Finds the toggle button by comparing buttonKey with each PreviewOptionAction key; returns null
   * when no button has that key.
   */
  private JToggleButton getButton( String buttonKey )
  {
    for( Enumeration<AbstractButton> buttons = viewGroup.getElements(); buttons.hasMoreElements(); )
    {
      JToggleButton button = (JToggleButton)buttons.nextElement();
      PreviewOptionAction prevOption = (PreviewOptionAction)button.getAction();
      if( buttonKey.equals( prevOption.getKey() ) )
        return button;
    }
    return null;
  }

  public Vector<com.inet.helpdesk.components.auftrag.ReaStep> getDisplayedSteps()
  {
    return currentReaSteps;
  }

  /**
   * Replaces the history list while keeping the selection on the step with the same rea id. The
   * listener is removed meanwhile so the swap does not trigger valueChanged. It needs a current
   * selection, because the selected index is read before the swap.
   */
  public void updatePreview( Vector<com.inet.helpdesk.components.auftrag.ReaStep> reas )
  {

    ReaStep step = currentReaSteps.get( list.getSelectedIndex() );
    list.removeListSelectionListener( this );
    list.setListData( reas );

    for( int i = 0; i < reas.size(); i++ )
    {
      if( reas.get( i ).getReaId() == step.getReaId() )
      {
        list.setSelectedIndex( i );
        break;
      }
    }

    currentReaSteps = reas;
    list.addListSelectionListener( this );
  }

  /**
   * Picks the view from the step count: no steps shows the empty card, and one step outside Email
   * dialogs shows it in the order text editor. Two or more steps, or any steps in an Email dialog,
   * fill the history list.
   */
  public void setPreview( Vector<com.inet.helpdesk.components.auftrag.ReaStep> reas, ReaStep toSelect )
  {

    currentReaSteps = reas;
    String prev = null;
    if( reas.size() == 0 )
    {
      prev = NOTHING_PREVIEW;
    }
    else if( reas.size() == 1 && !( dlg instanceof Email ) )
    {
      prev = AUFTRAGS_TEXT_PREVIEW;
      description.setText( HelpDeskClient.getTranslation( "BearbDurch" ) + ":   " + reas.get( 0 ).getWer() );
      aufText.setText( reas.get( 0 ).getWas(), reas.get( 0 ).isHtml() );
      aufReaId = reas.get( 0 ).getReaId();
    }
    else
    {
      prev = ALL_REA_PREVIEW;
      list.setListData( reas );
      int bestPosition = 0;
      // With order selection on, the list selects the last step whose action id is 4, or else the
      // last step. For example, action ids [1,4,2,4,3] select index 3.
      if( oderSelectionInSteps )
      {
        bestPosition = reas.size() - 1;
        for( int i = bestPosition; i > -1; i-- )
        {
          ActionModel aktion = reas.get( i ).getAktion();
          if( aktion.getActionId() == 4 )
          {
            bestPosition = i;
            break;
          }
        }
        list.setSelectedIndex( bestPosition );
      }
      else
      {
        // Selects the last step whose rea id matches toSelect, or else the last step; with no
        // toSelect the first step is selected.
        if( toSelect != null )
        {
          bestPosition = reas.size() - 1;
          for( int i = bestPosition; i > -1; i-- )
          {
            if( toSelect.getReaId() == reas.get( i ).getReaId() )
            {
              bestPosition = i;
              break;
            }
          }
        }
        list.setSelectedIndex( bestPosition );
      }
    }

    setPreViewOption( prev, false );
  }

  public void freeList()
  {
    list.putClientProperty( "noPartialLocking", PartialLockHandler.NO_LOCK_VALUE );
  }

  /**
   * Sets the order text directly, bypassing the fetcher; aufReaId becomes -1 because the text has
   * no step id.
   */
  public void setPreview( String who, String was, boolean html )
  {
    description.setText( HelpDeskClient.getTranslation( "BearbDurch" ) + ":   " + who );
    aufText.setText( was, html );
    aufReaId = -1;
  }

  private void setButtons( boolean enabled )
  {
    for( Enumeration<AbstractButton> buttons = viewGroup.getElements(); buttons.hasMoreElements(); )
    {
      AbstractButton button = buttons.nextElement();
      button.setEnabled( enabled );
    }
  }

  /**
   * Redisplays whatever is current, with the request taking precedence over the call.
   */
  private void resetText()
  {
    if( currentRequest != null )
      setRequest( currentRequest );
    else if( currentCall != null )
    {
      setCall( currentCall, true );
    }
  }

  public void setPreViewOption( String opt, boolean initial )
  {
    setPreViewOption( opt, initial, true );
  }

  /**
   * A choice other than NOTHING_PREVIEW is stored as the user's preference. Picking the view that
   * is already shown only reloads the text. The description label is visible only for the three
   * text views. Callers inside setCall pass resetText false, because resetText calls setCall
   * again.
   */
  private void setPreViewOption( String opt, boolean initial, boolean resetText )
  {

    if( !NOTHING_PREVIEW.equals( opt ) )
    {
      displayedViewTyp = opt;
      instance.setUserOption( previewPropertyName, opt );
    }
    if( opt.equals( nowShowing ) )
    {
      resetText();
      return;
    }
    if( initial )
    {
      setInitialButton( opt );
    }

    boolean descriptionVisibility = AUFTRAGS_TEXT_PREVIEW.equals( opt ) || LAST_REA_PREVIEW.equals( opt )
        || ALL_REA_PREVIEW.equals( opt );
    description.setVisible( descriptionVisibility );
    cardLayoutShow( opt );
    if( resetText )
    {
      resetText();
    }
  }

  /**
   * Switching between "t" and "r" leaves the card as it is, because "r" maps to "t". For example,
   * with nowShowing "t", option "r" returns here and no card is shown again.
   */
  private void cardLayoutShow( String option )
  {
    if( LAST_REA_PREVIEW.equals( option ) )
    {
      option = AUFTRAGS_TEXT_PREVIEW;
    }

    if( option.equals( nowShowing ) )
      return;

    nowShowing = option;
    cardLayout.show( contentPanel, option );
  }

  /**
   * The three lookups below share one rule: only the order text, last step and all-steps views
   * have an editor or step id. The all-steps view uses the history editor and the other two use
   * aufText.
   */
  public SimpleEditor getDisplayingEditor()
  {
    if( !LAST_REA_PREVIEW.equals( displayedViewTyp ) && !AUFTRAGS_TEXT_PREVIEW.equals( displayedViewTyp )
        && !ALL_REA_PREVIEW.equals( displayedViewTyp ) )
    {
      return null;
    }
    if( ALL_REA_PREVIEW.equals( displayedViewTyp ) )
    {
      return allReasEditor;
    }
    return aufText;
  }

  public int getReaId()
  {
    if( !LAST_REA_PREVIEW.equals( displayedViewTyp ) && !AUFTRAGS_TEXT_PREVIEW.equals( displayedViewTyp )
        && !ALL_REA_PREVIEW.equals( displayedViewTyp ) )
    {
      return -1;
    }
    if( ALL_REA_PREVIEW.equals( displayedViewTyp ) )
    {
      return stepReaId;
    }
    return aufReaId;
  }

  /**
   * HTML is reduced to plain text and trimmed before the length test, so an HTML body holding only
   * whitespace counts as empty. Plain text is not trimmed, so a text of spaces counts as text.
   */
  public boolean displaysText()
  {
    if( !LAST_REA_PREVIEW.equals( displayedViewTyp ) && !AUFTRAGS_TEXT_PREVIEW.equals( displayedViewTyp )
        && !ALL_REA_PREVIEW.equals( displayedViewTyp ) )
    {
      return false;
    }

    String displaedText;
    boolean htmlText;
    if( ALL_REA_PREVIEW.equals( displayedViewTyp ) )
    {
      displaedText = allReasEditor.getText();
      htmlText = allReasEditor.isHtml();
    }
    else
    {
      displaedText = aufText.getText();
      htmlText = aufText.isHtml();
    }
    if( htmlText )
    {
      displaedText = HtmlConverter.html2text( displaedText ).trim();
    }
    return displaedText.length() > 0;
  }

  public void setOrderSelection( boolean selected )
  {
    oderSelectionInSteps = selected;
  }

  /**
   * Each new request invalidates any running fetcher. Text views start a fetch keyed by inquiry
   * id, bundle id and step id; other views come back from the empty card if it was showing.
   * Plugins that listen for data changes are told about the bundle's ticket data. A null request
   * disables all view buttons and shows the empty card.
   */
  public void setRequest( Inquiry request )
  {
    currentRequest = request;
    if( request != null )
    {
      setButtons( true );
      if( currentWorkingFetcher != null )
      {
        currentWorkingFetcher.setValid( false );
      }

      if( AUFTRAGS_TEXT_PREVIEW.equals( displayedViewTyp ) || LAST_REA_PREVIEW.equals( displayedViewTyp )
          || ALL_REA_PREVIEW.equals( displayedViewTyp ) )
      {
        currentWorkingFetcher = new PreviewDataFetcher( instance,
                                                        this,
                                                        request.getInquiryID(),
                                                        request.getInquiryBundleID(),
                                                        request.getInquiryStepId(),
                                                        displayedViewTyp );
        currentWorkingFetcher.setActions( instance.getMainTabPanel().getDisplayableActions( dlg ) );
        currentWorkingFetcher.setShowProcessor( showProcessor );
        instance.startThread( currentWorkingFetcher );
      }
      else if( NOTHING_PREVIEW.equals( nowShowing ) )
      {
        setPreViewOption( displayedViewTyp, false );
      }

      for( DataPanelController additional : additinalPluginPanels )
      {
        DataChangeEvent evt = new DataChangeEvent( new Integer( request.getInquiryBundleID() ),
                                                   DataChangeEvent.CHANGES.TICKET_DATA,
                                                   false );
        if( additional instanceof DataChangeListener )
        {
          ( (DataChangeListener)additional ).dataChanged( evt );
        }
      }

      Object betreff = request.getBetreff();
      // Sets the caption to the subject. For the text views setDisplayStep later replaces it with
      // the step header, unless previewPropertyName is USER_PREVIEW.
      description.setText( HelpDeskClient.getTranslation( "DerBetreff" ) + ":   "
                          + ( betreff != null ? betreff.toString() : "" ) );
      description.setBackground( Color.red );
    }
    else
    {

      setButtons( false );
      setPreViewOption( NOTHING_PREVIEW, false );
    }
  }

  /**
   * When the same ticket's order text is already shown, the editor content is reused. Otherwise it
   * is read with the "AuftragsText" statement, taking the "Auftrag" column and an "ishtml" value
   * other than 0 as HTML. If the read fails, the error is logged and textedi is returned
   * unchanged.
   */
  public EditorText getEditorContentForCall( TicketProcessingModelImpl call, EditorText textedi )
  {
    if( currentCall != null && currentCall.getTicketId().equals( call.getTicketId() )
        && AUFTRAGS_TEXT_PREVIEW.equals( displayedViewTyp ) )
    {
      textedi.set( aufText.getText(), aufText.isHtml() );
    }
    else
    {
      ResultSet rs = null;
      CommandHandler.PreparedStatementWrapper pst = null;
      try
      {
        pst = instance.getCommandHandler().getPreparedStatement( "HDS",
                                                                 "AuftragsText",
                                                                 1,
                                                                 false );
        pst.setInt( 1, call.getTicketId().intValue() );

        rs = pst.executeQuery();
        rs.next();
        textedi.set( rs.getString( "Auftrag" ), rs.getInt( "ishtml" ) != 0 );
      }
      catch( Exception e )
      {
        HelpDeskClient.stacktraceOut( e, "AuftragsPreView", instance );
      }
      finally
      {
        try
        {
          rs.close();
        }
        catch( Throwable e )
        {
          ;
        }
        try
        {
          pst.close();
        }
        catch( Throwable e )
        {
          ;
        }
      }
    }
    return textedi;
  }

  public TicketProcessingModelImpl getCurrentCall()
  {
    return currentCall;
  }

  /**
   * Sets the shown order text again, unchanged, so the editor renders it once more.
   */
  public void noticeHighLigthing()
  {
    if( isVisible()
        && ( AUFTRAGS_TEXT_PREVIEW.equals( nowShowing ) || LAST_REA_PREVIEW.equals( nowShowing ) ) )
    {
      String text = aufText.getText();
      boolean html = aufText.isHtml();
      aufText.setText( text, html );
    }
  }

  /**
   * Does nothing while the pane is hidden. Any edited annotation of the previous call is saved
   * before currentCall is replaced, because saveAnnotation reads currentCall.
   */
  public void setCall( TicketProcessingModelImpl call, boolean viewTypChange )
  {
    if( !isVisible() )
      return;
    if( notizen != null )
      saveAnnotation();
    currentCall = call;
    if( call != null )
    {
      annotaionSetter = null;
      setButtons( true );

      if( AUFTRAGS_TEXT_PREVIEW.equals( displayedViewTyp ) || LAST_REA_PREVIEW.equals( displayedViewTyp )
          || ALL_REA_PREVIEW.equals( displayedViewTyp ) )
      {
        // Refetches only on a view change, a different ticket id, or a changed last processing
        // time. The first call always fetches, because aufNr starts at 0 and lastChanged starts as
        // null.
        boolean sameTime = call.getData().getLastProcessingTime().equals( lastChanged );
        if( viewTypChange || !call.getTicketId().equals( aufNr ) || !sameTime )
        {
          if( currentWorkingFetcher != null )
          {
            currentWorkingFetcher.setValid( false );
          }
          aufNr = call.getTicketId();
          lastChanged = call.getData().getLastProcessingTime();
          currentWorkingFetcher = new PreviewDataFetcher( instance,
                                                          this,
                                                          call.getTicketId(),
                                                          call.getTicketId(),
                                                          call.getData().getInquiryStepId(),
                                                          displayedViewTyp );
          currentWorkingFetcher.setActions( instance.getMainTabPanel().getDisplayableActions( dlg ) );
          instance.startThread( currentWorkingFetcher );
        }
      }
      else
      {
        // Views without fetched text need no fetcher, so a running one is invalidated. The caption
        // is built from the call's last processor and processing time, and plugins that handle
        // additional components get the ticket id.
        if( currentWorkingFetcher != null )
        {
          currentWorkingFetcher.setValid( false );
        }
        StepData firstDisplayStep = new StepData();
        firstDisplayStep.setShowProcessor( showProcessor );
        firstDisplayStep.setTime( call.getData().getLastProcessingTime() );
        firstDisplayStep.setProducer( call.getData().getLastProcessor() == null
                                                                               ? ""
                                                                               : call.getData()
                                                                                     .getLastProcessor() );

        StringBuffer buf = new StringBuffer( "<html>" );
        buf.append( firstDisplayStep.getAction() )
           .append( ":&nbsp;&nbsp;&nbsp;<b>" )
           .append( firstDisplayStep.getProducer() )
           .append( "</b>&nbsp;&nbsp;&nbsp;" )
           .append( firstDisplayStep.getTime() != null ? dateFormatter.format( firstDisplayStep.getTime() ) : "" )
           .append( "</html>" );
        for( DataPanelController additional : additinalPluginPanels )
        {
          if( additional instanceof AdditionalComponentHandler )
          {
            ( (AdditionalComponentHandler)additional ).setCurrentKey( call.getTicketId() );
          }
        }

        if( !USER_PREVIEW.equals( previewPropertyName ) )
        {
          description.setText( buf.toString() );
        }

      }

      // Leaves the empty card for the wanted view without resetting the text, since resetText
      // would call setCall again.
      if( NOTHING_PREVIEW.equals( nowShowing ) )
      {
        setPreViewOption( displayedViewTyp, false, false );
      }

      // annotaionSetter stays null while the text is loaded, so the document events raised by
      // setText cause no save. Only afterwards is the loaded text recorded for later comparison.
      if( notizen != null )
      {
        if( call.getData().getAnnotation() != null )
        {
          notizen.setText( call.getData().getAnnotation() );
        }
        else
        {
          if( notizen.getText().length() > 0 )
          {
            notizen.setText( "" );
          }
        }
        currentAnnotationText = notizen.getText();
        annotaionSetter = call.getTicketId();
      }
    }
    else
    {
      setButtons( false );

      setPreViewOption( NOTHING_PREVIEW, false, false );
    }
  }

  /**
   * For HTML the header goes right after the opening body tag, or in front when there is no body
   * tag. Sender, recipient, Cc and subject are escaped before they are inserted. A Cc line is
   * added only when its value is longer than 5 characters. Plain text gets the same lines with
   * newlines.
   */
  private String getTextWithEmailHeader( ReaStep step )
  {
    StringBuilder buf = new StringBuilder();
    if( step.isHtml() )
    {
      String text = step.getWas();
      String endOfText;
      if( text != null && text.length() > 13 )
      {
        int position = text.indexOf( "<body" );
        if( position > -1 )
        {
          position = text.indexOf( '>', position ) + 1;
        }
        else
        {
          position = 0;
        }
        buf.append( text.substring( 0, position ) );
        endOfText = text.substring( position, text.length() );
      }
      else
      {
        endOfText = "";
      }

      buf.append( "<b>" )
         .append( HelpDeskClient.getTranslation( "von" ) )
         .append( ":</b> " );
      UtilFunctions.convertNonHtmlSigns( String.valueOf( step.getEmailAbsender() ), buf );
      buf.append( "<br>" );
      buf.append( "<b>" )
         .append( HelpDeskClient.getTranslation( "Gesendet" ) )
         .append( ":</b> " )
         .append( dateFormatter.format( step.getVon() ) )
         .append( "<br>" );
      buf.append( "<b>" )
         .append( HelpDeskClient.getTranslation( "An" ) )
         .append( ":</b> " );
      UtilFunctions.convertNonHtmlSigns( String.valueOf( step.getEmailAn() ), buf );
      buf.append( "<br>" );
      if( step.getEmailCC() != null && step.getEmailCC().length() > 5 )
      {
        buf.append( "<b>Cc:</b> " );
        UtilFunctions.convertNonHtmlSigns( step.getEmailCC(), buf );
        buf.append( "<br>" );
      }
      if( step.getDescription() != null && step.getDescription().length() > 0 )
      {
        buf.append( "<b>" ).append( HelpDeskClient.getTranslation( "DerBetreff" ) ).append( ":</b> " );
        UtilFunctions.convertNonHtmlSigns( step.getDescription(), buf );
        buf.append( "<br>" );
      }

      buf.append( "<br>" );
      buf.append( endOfText );
    }
    else
    {
      buf.append( HelpDeskClient.getTranslation( "von" ) ).append( ": " ).append( step.getEmailAbsender() ).append( '\n' );
      buf.append( HelpDeskClient.getTranslation( "Gesendet" ) )
         .append( ": " )
         .append( dateFormatter.format( step.getVon() ) )
         .append( '\n' );
      buf.append( HelpDeskClient.getTranslation( "An" ) ).append( ": " ).append( step.getEmailAn() ).append( '\n' );
      if( step.getEmailCC() != null && step.getEmailCC().length() > 5 )
      {
        buf.append( "Cc: " ).append( step.getEmailCC() ).append( '\n' );
      }
      if( step.getDescription() != null && step.getDescription().length() > 0 )
      {
        buf.append( HelpDeskClient.getTranslation( "DerBetreff" ) )
           .append( ": " )
           .append( step.getDescription() )
           .append( '\n' );
      }
      buf.append( '\n' );
      buf.append( step.getWas() );
    }
    return buf.toString();
  }

  /**
   * Like getTextWithEmailHeader, but the header gives action name, date and processor. HTML
   * without a body tag is first put through HtmlConverter.getCompactHtmlText so a body tag can be
   * found.
   */
  private String getTextWithSimpleHeader( ReaStep step )
  {
    StringBuilder buf = new StringBuilder();
    if( step.isHtml() )
    {
      String text = step.getWas();
      String endOfText;
      if( text != null && text.length() > 13 )
      {
        int position = text.indexOf( "<body" );
        if( position == -1 )
        {
          text = HtmlConverter.getCompactHtmlText( text, null );
          position = text.indexOf( "<body" );
        }
        if( position > -1 )
        {
          position = text.indexOf( '>', position ) + 1;
        }
        else
        {
          position = 0;
        }

        buf.append( text.substring( 0, position ) );
        endOfText = text.substring( position, text.length() );
      }
      else
      {
        endOfText = "";
      }

      buf.append( "<b>" )
         .append( HelpDeskClient.getTranslation( "Vorgang" ) )
         .append( ":</b> " )
         .append( step.getAktion().getName() );
      buf.append( HelpDeskClient.getTranslation( "am" ) )
         .append( " " )
         .append( dateFormatter.format( step.getVon() ) );
      buf.append( HelpDeskClient.getTranslation( "_vonWem_" ) ).append( step.getWer() ).append( "<br><br>" );

      buf.append( endOfText );
    }
    else
    {
      buf.append( HelpDeskClient.getTranslation( "Vorgang" ) ).append( ": " ).append( step.getAktion().getName() );
      buf.append( HelpDeskClient.getTranslation( "am" ) )
         .append( " " )
         .append( dateFormatter.format( step.getVon() ) );
      buf.append( HelpDeskClient.getTranslation( "_vonWem_" ) ).append( step.getWer() ).append( "\n\n" );
      buf.append( step.getWas() );
    }
    return buf.toString();
  }

  private void setTextForEmail( final SimpleEditor editor,
                                final ReaStep step,
                                boolean highlightFormat,
                                boolean withHeader )
  {
    // Steps with action id -7 or -9 get the email header, as do action id 4 steps whose recipient
    // is longer than 5 characters. All other steps get the simple header.
    final boolean emailAction = step.getAktion().getActionId() == -7
                                || step.getAktion().getActionId() == -9
                                || ( step.getAktion().getActionId() == 4
                                     && step.getEmailAn() != null
                                     && step.getEmailAn().length() > 5 );

    final String text;
    if( withHeader )
    {
      text = emailAction ? getTextWithEmailHeader( step ) : getTextWithSimpleHeader( step );
    }
    else
    {
      text = step.getWas();
    }

    if( highlightFormat )
    {
      if( step.isHtml() )
      {
        // The editor first loads an empty blue-bordered div, and the step text is then pasted into
        // it. The Runnable queues itself again while the editor's load ID is still below loadID,
        // and does nothing once a newer load has replaced this one.
        int loadID = editor.setTextWithLoadID( "<div style='border:none;border-left:solid blue 1.5pt;padding:0cm 0cm 0cm 4pt;color:rgb(0,0,0);'> </div>",
                                               step.isHtml() );
        // the text is pasted into the quote block once the editor has finished loading it
        SwingUtilities.invokeLater( new Runnable() {

          @Override
          public void run()
          {
            if( editor.getCurrentLoadID() < loadID )
            {
              SwingUtilities.invokeLater( this );
              return;
            }
            if( editor.getCurrentLoadID() == loadID )
            {
              JTextPane textPane = editor.getEditor();
              InetHtmlDocument doc = (InetHtmlDocument)textPane.getDocument();
              doc.putProperty( InetHtmlDocument.PROPERTY_WRITE_HIERARCHY, Boolean.TRUE );
              doc.pasteHTML( text, 0, 0, null );
              textPane.setCaretPosition( 0 );
            }
          }
        } );
      }
      else
      {
        // Plain text is quoted with "> " prefixes and wrapped at 78 characters.
        editor.setText( quoteText( 78, text ), false );
      }
    }
    else
    {
      editor.setText( text, step.isHtml() );
    }

    // Stores the checkbox state in the format init reads. For example, highlight on and header off
    // gives "f" + "f" = "ff".
    String checkBoxes = highlightFormat ? NO_PREVIEW : AUFTRAGS_TEXT_PREVIEW;
    checkBoxes += withHeader ? AUFTRAGS_TEXT_PREVIEW : NO_PREVIEW;
    instance.setUserOption( EMAIL_PREVIEW_CHECKBOXES, checkBoxes );
  }

  /**
   * Prefixes every line with "> " and wraps lines longer than linelength at the last space,
   * dropping that space. For example, with linelength 5, "aaa bbb ccc" becomes "> aaa\n> bbb\n>
   * ccc". A CR before LF is dropped, and a newline at the very end stays in the last line. Any
   * error prints a stack trace and returns the text unchanged.
   */
  private String quoteText( int linelength, String text )
  {
    try
    {
      if( text == null || linelength <= 0 )
        return text;
      StringBuilder buf = new StringBuilder();
      int lastStart = 0;
      int lastBreak = 0;
      char prev = (char)32;
      char c = (char)32;
      for( int i = 0; i < text.length(); i++ )
      {
        prev = c;
        c = text.charAt( i );
        if( Character.isWhitespace( c ) && c != '\n' )
        {
          lastBreak = i;
        }
        if( c == '\n' && i < text.length() - 1 )
        {
          buf.append( "> " );
          // An empty line, such as "\n\n", still gives a lone "> " line.
          if( lastStart < i )
          {
            String subString = text.substring( lastStart, prev == '\r' ? i - 1 : i );
            buf.append( subString );
          }
          buf.append( "\n" );
          lastStart = i + 1;
          lastBreak = i + 1;
        }
        else if( i - lastStart > linelength )
        {
          // With no space since the line start, the line is cut hard at i; otherwise it breaks at
          // the space, and spaceOffs skips that space in the next line.
          int breakPoint = lastBreak != lastStart ? lastBreak : i;
          String subString = text.substring( lastStart, breakPoint );
          buf.append( "> " ).append( subString ).append( "\n" );
          int spaceOffs = lastBreak == lastStart ? 0 : 1;
          lastStart = breakPoint + spaceOffs;
          lastBreak = breakPoint + spaceOffs;
        }
      }
      if( lastStart < text.length() )
        buf.append( "> " ).append( text.substring( lastStart ) );
      return buf.toString();
    }
    catch( Throwable th )
    {
      System.out.println( "Error while quoting text/plain:" );
      th.printStackTrace();
    }
    return text;
  }

  @Override
  public void valueChanged( ListSelectionEvent e )
  {
    ListSelectionModel lsm = list.getSelectionModel();
    if( !lsm.isSelectionEmpty() )
    {
      // Email dialogs index currentReaSteps. Other dialogs index the steps that setPreview listed, or
      // else currentAufSteps, so the list data must come from the same vector.
      if( dlg instanceof Email )
      {
        // In Email dialogs the list holds currentReaSteps. The editor is filled according to the
        // two checkboxes, and the current view is applied again first.
        ReaStep step = currentReaSteps.get( lsm.getMinSelectionIndex() );
        description.setText( HelpDeskClient.getTranslation( "BearbDurch" ) + ":   " + step.getWer() );
        setPreViewOption( displayedViewTyp, false );

        setTextForEmail( allReasEditor, step, emailDisplayMode.isSelected(), showHeader.isSelected() );

        stepReaId = step.getReaId();
      }
      else if( list.getSelectedValue() instanceof ReaStep )
      {
        ReaStep step = currentReaSteps.get( lsm.getMinSelectionIndex() );
        description.setText( HelpDeskClient.getTranslation( "BearbDurch" ) + ":   " + step.getWer() );
        allReasEditor.setText( step.getWas(), step.isHtml() );
        stepReaId = step.getReaId();
      }
      else
      {
        // The list holds StepData from setDisplayStep, so the index maps into currentAufSteps.
        StepData step = currentAufSteps.get( lsm.getMinSelectionIndex() );
        allReasEditor.setText( step.getContent(), step.isHtml() );
        stepReaId = step.getReaId();
      }
    }
    else
    {
      // No selection clears the history editor and resets the selected step id.
      allReasEditor.setText( "", false );
      stepReaId = -1;
    }
  }

  /**
   * Texts with different HTML flags never count as equal. HTML pair are compared as plain text, so
   * markup changes alone don't count as changes.
   */
  private boolean textEqual( String text, boolean html, String textCompare, boolean htmlCompare )
  {
    if( html == htmlCompare )
    {
      if( html )
      {
        text = HtmlConverter.html2text( text );
        textCompare = HtmlConverter.html2text( textCompare );
      }
      return text.equals( textCompare );
    }
    return false;
  }

  /**
   * Synchronized, and ignored once the fetcher was set invalid by a newer setCall or setRequest.
   * Text views replace the editor content only when the step id or the visible text changed, which
   * avoids reloading the same text. After filling the editor or list it shows the wanted view's
   * card.
   */
  public synchronized void setDisplayStep( PreviewDataFetcher data )
  {
    if( data.isValid() )
    {
      if( AUFTRAGS_TEXT_PREVIEW.equals( displayedViewTyp ) || LAST_REA_PREVIEW.equals( displayedViewTyp ) )
      {
        boolean equalText = textEqual( aufText.getText(),
                                       aufText.isHtml(),
                                       data.getStep().getContent(),
                                       data.getStep().isHtml() );
        if( aufReaId != data.getStep().getReaId() || !equalText )
        {
          clearEditors();
          aufText.setText( data.getStep().getContent(), data.getStep().isHtml() );
          aufReaId = data.getStep().getReaId();
        }
      }
      else if( ALL_REA_PREVIEW.equals( displayedViewTyp ) )
      {
        list.setListData( currentAufSteps );
        if( oderSelectionInSteps )
        {
          int bestPosition = currentAufSteps.size() - 1;
          for( int i = bestPosition; i > -1; i-- )
          {
            if( currentAufSteps.get( i ).getAction().getActionId() == 4 )
            {
              bestPosition = i;
              break;
            }
          }
          list.setSelectedIndex( bestPosition );
        }
        else
        {
          // Without order selection, the first step whose action id is not 5 is selected, or index
          // 0 if all of them are 5. For example, action ids [5,5,2] select index 2.
          int bestPosition = 0;
          for( int i = 0; i < currentAufSteps.size(); i++ )
          {
            if( currentAufSteps.get( i ).getAction().getActionId() != 5 )
            {
              bestPosition = i;
              break;
            }
          }
          list.setSelectedIndex( bestPosition );
        }
      }
      if( !USER_PREVIEW.equals( previewPropertyName ) )
      {
        StringBuffer buf = new StringBuffer( "<html>" );
        buf.append( data.getStep().getAction() )
           .append( ":&nbsp;&nbsp;&nbsp;<b>" )
           .append( data.getStep().getProducer() )
           .append( "</b>&nbsp;&nbsp;&nbsp;" )
           .append( data.getStep().getTime() != null ? dateFormatter.format( data.getStep().getTime() ) : "" )
           .append( "</html>" );

        description.setText( buf.toString() );
      }
      cardLayoutShow( displayedViewTyp );
    }
  }

  public String getPreviewOption()
  {
    return displayedViewTyp;
  }

  /**
   * Returns aufText when it is on screen and otherwise the history editor, which is null in
   * AuftragsListe dialogs.
   */
  public SimpleEditor getEditor()
  {
    if( aufText.isShowing() )
    {
      return aufText;
    }
    return allReasEditor;
  }

  /**
   * Fired by the two Email checkboxes. It re-renders the single step in the order text card, or
   * else the selected history step, with the new display flags, which setTextForEmail also stores.
   */
  @Override
  public void itemStateChanged( ItemEvent e )
  {
    if( AUFTRAGS_TEXT_PREVIEW.equals( nowShowing ) )
    {
      setTextForEmail( aufText, currentReaSteps.get( 0 ), emailDisplayMode.isSelected(), showHeader.isSelected() );
      aufReaId = currentReaSteps.get( 0 ).getReaId();
    }
    else
    {
      ListSelectionModel lsm = list.getSelectionModel();
      if( !lsm.isSelectionEmpty() )
      {
        ReaStep step = currentReaSteps.get( lsm.getMinSelectionIndex() );
        setTextForEmail( allReasEditor, step, emailDisplayMode.isSelected(), showHeader.isSelected() );
        stepReaId = step.getReaId();
      }
    }
  }

  /**
   * Writes only when the annotation was loaded for this same ticket, and both the loaded and the
   * current text are non-null and differ. The current text comes from the document listener. The
   * "Annotation" statement takes the text first and the ticket id second.
   */
  private void saveAnnotation()
  {
    if( currentCall != null 
        && currentCall.getTicketId().equals( annotaionSetter ) 
        && currentAnnotationText != null 
        && currentCall.getData().getAnnotation() != null
        && !currentAnnotationText.equals( currentCall.getData().getAnnotation() ) )
    {
      CommandHandler.PreparedStatementWrapper pst = null;
      try
      {
        pst = instance.getCommandHandler().getPreparedStatement( "HDS",
                                                                       "Annotation",
                                                                       2,
                                                                       false );
        pst.setString( 1, notizen.getText() );
        pst.setInt( 2, currentCall.getTicketId().intValue() );
        pst.execute();
      }
      catch( Exception e )
      {
        HelpDeskClient.stacktraceOut( e, "AuftragsPreView", instance );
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
  }

  public void clearEditors()
  {
    aufText.setText( "", false );
    if( allReasEditor != null )
    {
      allReasEditor.setText( "", false );
    }
  }

  /**
   * Keeps the call's annotation in step with every insert or removal in notizen, which
   * saveAnnotation then compares against the loaded text.
   */
  @Override
  public void insertUpdate( DocumentEvent e )
  {
    currentCall.getData().setAnnotation( notizen.getText() );
  }

  @Override
  public void removeUpdate( DocumentEvent e )
  {
    currentCall.getData().setAnnotation( notizen.getText() );
  }

  @Override
  public void changedUpdate( DocumentEvent e )
  {
    ;
  }

  public Vector<StepData> getCurrentAufSteps()
  {
    return currentAufSteps;
  }

  public void setShowProcessor( boolean showProcessor )
  {
    this.showProcessor = showProcessor;
  }

  public HelpDeskDialog getDisplayDialog()
  {
    return dlg;
  }

  /**
   * Package-level access to the Email checkboxes; both are null outside Email dialogs.
   */
  JCheckBox getEmailDisplayMode()
  {
    return emailDisplayMode;
  }

  JCheckBox getShowHeader()
  {
    return showHeader;
  }

}
