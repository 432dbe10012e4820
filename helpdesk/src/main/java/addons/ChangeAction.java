/*
 * Lets the user replace, after the fact, the action recorded on a work step picked in the order
 * dialog's history table. init takes the parent as an Auftragsbearbeitung and listens to its
 * history table's selection. valueChanged enables the control built by getComponent only for steps
 * whose action id is 1, 2 or 9 and up, and remembers that step. A click opens a modal
 * NewActionSelectionBox of candidate actions; on confirmation a prepared statement stores the new
 * action id for the step's id, and the table is repainted. getComponent has to be called before
 * the first selection change, because valueChanged uses the control it stores.
 */
package addons;

import com.inet.helpdesk.components.ComponentFocusator;
import com.inet.helpdesk.components.ControllerButtonPanel;
import com.inet.helpdesk.components.auftrag.Historie;
import com.inet.helpdesk.components.auftrag.ReaStep;
import com.inet.helpdesk.core.components.SizesAndPositionFunctions;
import com.inet.helpdesk.core.model.ActionModel;
import com.inet.helpdesk.dialogs.Auftragsbearbeitung;
import com.inet.helpdesk.dialogs.HelpDeskDialog;
import com.inet.helpdesk.util.Addon;
import com.inet.helpdesk.util.CommandHandler;
import com.inet.helpdesk.util.EscapeSupport;
import com.inet.helpdesk.util.RegisterKeyFunctions;
import com.inet.helpdesk.util.UtilFunctions;

import inet.HelpDeskClient;

import info.clearthought.layout.TableLayout;
import info.clearthought.layout.TableLayoutConstants;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.DefaultListSelectionModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Diese Klasse kann die Aktion eines ausgewaehlten Bearbeitungsschritts
 * nachtraeglich umwandeln.
 */
public class ChangeAction implements ActionListener, Addon, ListSelectionListener
{
  
  /**
   * Three columns: the label, a 10-unit gap, then the combo box; ROWS holds the field row, a gap,
   * then the button panel spanning all columns.
   */
  private static final double[] COLUMNS = {TableLayoutConstants.PREFERRED, 10, TableLayoutConstants.PREFERRED};
  private static final double[] ROWS = {TableLayoutConstants.PREFERRED, 10, TableLayoutConstants.PREFERRED};
  
  /**
   * Set in init by a cast that only succeeds for Auftragsbearbeitung, the same condition
   * checkConfiguration tests.
   */
  private Auftragsbearbeitung parentDlg;
  private HelpDeskClient instance;
  /**
   * Control from the latest getComponent call; actionPerformed reacts only to events whose source
   * is this object.
   */
  private JComponent showComponente;
  private Historie historie;
  /**
   * Step whose action may be replaced, or null when nothing convertible is selected.
   */
  private ReaStep currentStep;
  
  /**
   * Standardkonstruktor
   *
   */
  public ChangeAction()
  {
  }
  
  /**
   * Nur zur Addoninitalisierung gedacht, instance != null ist dann gegeben!
   * @param instance HelpDeskClient
   * @param parent HelpDeskDialog von wo die Auswahlbox gestartet wird
   * @param additinalSettings zusaetzliche Einstellungen
   */
  public void init( HelpDeskClient instance, HelpDeskDialog parent, String additinalSettings )
  {
    this.instance=instance;
    // Throws ClassCastException for any other dialog type.
    parentDlg=(Auftragsbearbeitung)parent;
    historie=parentDlg.getReaTable();
    // From here on, every change of the history selection calls valueChanged.
    historie.getTable().getSelectionModel().addListSelectionListener(this);
  }
  
  /* (non-Javadoc)
   * @see javax.swing.event.ListSelectionListener#valueChanged(javax.swing.event.ListSelectionEvent)
   */
  public void valueChanged( ListSelectionEvent e )
  {
    // Intermediate events while the user drags a selection are skipped; only the settled selection
    // counts.
    if(!e.getValueIsAdjusting())
    {
      // Assumes the table uses a DefaultListSelectionModel; any other model type makes this cast
      // fail.
      DefaultListSelectionModel selmod=(DefaultListSelectionModel)e.getSource();
      if(selmod.isSelectionEmpty())
      {
        showComponente.setEnabled(false);
        currentStep=null;
      }
      else 
      {
        // With several rows selected only the lowest index is used, e.g. rows 3 to 5 act on row 3.
        int selection=selmod.getMinSelectionIndex();
        currentStep=historie.getReaStepAt(selection);
        ActionModel aktion=currentStep.getAktion();
        // nur Aktionen ab Id 9 sowie die Aktionen 1 und 2 sind umwandelbar
        if(aktion.getActionId()>=9 || aktion.getActionId()==1 || aktion.getActionId()==2)
          showComponente.setEnabled(true);
        else 
        {
          // Ids 3 to 8 end here, as do zero and negative ids; e.g. id 5 disables the control and
          // clears the step.
          showComponente.setEnabled(false);
          currentStep=null;
        }
      }
    }
  }
  
  /**
   * @return Liefert "orderchangeaction" Hilfedateiname
   */
  public String getHelpFile()
  {
    // Same topic key that the selection box's help button passes to showHelp.
    return "orderchangeaction";
  }
  
  /**
   * @return Null, Keine funktion hierfuer invalid
   */
  public String getTitle(){return null;}
  
  /**
   * Every call replaces showComponente, so only the control built last is enabled by the selection
   * and answers clicks; it always starts disabled until a convertible step is selected.
   */
  public JComponent getComponent( int requestedTyp, ImageIcon icon,String tooltip ) throws Exception
  {
    // Typ 2 und 3: Button, Typ 1: Menueeintrag
    if(requestedTyp==2 || requestedTyp==3)
    {
      JButton but=new JButton();
      if(icon!=null)
      {
        but.setIcon(icon);
        if(tooltip.length()>0)
          but.setText(tooltip);
      }else
        but.setText(tooltip);
      but.addActionListener(this);
      showComponente=but;
    }else if(requestedTyp==1)
    {
      JMenuItem menItem=new JMenuItem(tooltip,icon);
      menItem.addActionListener( this );
      showComponente=menItem;
    }else
      throw new Exception("Unsupported configuration typ");
    showComponente.setEnabled(false);
    return showComponente;
  }
  
  /**
   * @param record String[], Enthaelt den Pfad fuer das Datenfeld, Kundenadresse: {"Kunde","Adresse"}
   * Erster Parameter Bereichsname, folgender Parameter Feldname
   * Bereich / Feld fuer das ein Update durchgefuehrt wurde!
   */
  public Object getFieldValue( String[] record )
  {
    // Provides no field values to the host.
    return null;
  }
  
  
  /**
   * @param update int, Aenderungsgrad von 0 / komplett, bis maximal 99999 999fach neu, aktuelle Daten nachladen
   * Daten wurden geaendert, werte aktualisieren
   */
  public void dataChanged( int update ){}
  
  /**
   * @param event ActionEvent
   * Aktion wurde durchgefuehrt, also zum AuswahlDialog springen
   */
  public void actionPerformed( ActionEvent event )
  {
    if(event.getSource()==showComponente)
    {
      // The candidates are filtered by the status each action leads to: -100 is kept, as is 100 to
      // 299; e.g. 150 and -100 pass, while 50 and 300 do not.
      Vector<ActionModel> allActions=instance.getAvailableActions();
      Vector<ActionModel> actions=new Vector<ActionModel>();
      for(int i=0;i< allActions.size();i++)
      {
        ActionModel aktion=allActions.elementAt(i);
        int folgeStatus=aktion.getResultingStatus().getStatusId();
        if(folgeStatus<300 &&  (folgeStatus==-100 || folgeStatus>99))
          actions.addElement(aktion);
      }
      // Prefers the dialog's own window as owner and falls back to the client's main frame.
      Frame frm=parentDlg.getWindowReferenz();
      if(frm==null)
        frm=instance.getFrame();
      // The constructor shows the modal box and returns only once it is closed, so okValue already
      // holds the user's decision on the next line.
      NewActionSelectionBox nasb=new NewActionSelectionBox(frm,actions,currentStep.getAktion().getActionId());
      if(nasb.okValue)
      {
        ActionModel action=nasb.getCurrentActionKey();
        CommandHandler.PreparedStatementWrapper pst=null;
        try
        {
          // Parameter 1 is the new action id and parameter 2 the id of the selected step.
          pst=instance.getCommandHandler().getPreparedStatement("HDS","ChangeAction",2,false);
          pst.setInt(1,action.getActionId());
          pst.setInt(2,currentStep.getReaId());
          pst.execute();
          // The in-memory step changes only after execute succeeded, so on an error the table
          // keeps showing the old action.
          currentStep.setAktion(action);
          historie.repaint();
        }catch(Exception e)
        {
          HelpDeskClient.stacktraceOut(e,"Daten laden", instance );
        }finally
        {
          // Any failure while closing is ignored, including when getPreparedStatement threw and
          // pst is still null.
          try{pst.close();}catch(Throwable t){}          
        }
      }
    }
  }
  
  /**
   * @throws IllegalArgumentException Besitzer ist kein Auftragsbearbeitungsobjekt!
   * Integritaetstest fuer die Konfigurationen
   */
  public void checkConfiguration( HelpDeskDialog parent ) throws IllegalArgumentException
  {
    // Lets the host refuse this addon on any dialog that is not an order dialog before init casts
    // it.
    if(!(parent instanceof Auftragsbearbeitung))
      throw new IllegalArgumentException(HelpDeskClient.getCombinedTranslation("AddonError",this.getClass().getName()));
  }
  
  /**
   * Innere Klasse fuer die Auswahl des Dialoges
   * 
   */
  class NewActionSelectionBox extends JDialog implements ActionListener,ItemListener, EscapeSupport
  {
    private static final long serialVersionUID = 1L;
    /**
     * Becomes true only through OK or Enter; Escape and Cancel leave it false.
     */
    private boolean okValue=false;
    private JComboBox aktionenCombo;
    private ControllerButtonPanel buttonPanel;
    /**
     * Action id of the step as it is now; the save state compares the combo selection against it.
     */
    private int currentKeyValue;
    private JRootPane pane;
    
    /**
     * Standardkonstuktor
     */
    NewActionSelectionBox( Frame frm,Vector<ActionModel> aktionen,int currentValue )
    {
      // The true flag makes the box modal, so setVisible at the end of this constructor blocks.
      super(frm,HelpDeskClient.getCombinedTranslation("Change",HelpDeskClient.getTranslation("AktBezeichnung")),true);
      currentKeyValue=currentValue;
      JPanel panel=new JPanel(new TableLayout(COLUMNS,ROWS));
      panel.setBorder(UtilFunctions.DIALOG_CENTER_BORDER);
      panel.add(new JLabel(HelpDeskClient.getTranslation("AktBezeichnung")),"0,0");
      panel.add(aktionenCombo=new JComboBox(aktionen),"2,0");
      // Its buttons report BUTTON_OK, BUTTON_CANCEL or BUTTON_HELP to actionPerformed below.
      buttonPanel=new ControllerButtonPanel(100,this);
      panel.add(buttonPanel, "0,2,2,2");
      
      getContentPane().add(panel);
      pane = getRootPane();
      
      getRootPane().getActionMap().put("submit", new AbstractAction()
          {
            private static final long serialVersionUID = 1L;
            public void actionPerformed(ActionEvent e)
            {
              // Enter confirms only while the panel's button 4 is enabled; otherwise it does
              // nothing.
              if(buttonPanel.getButton(4).isEnabled())
                cleanUp(true);
            }
          });
      getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "submit");
      RegisterKeyFunctions.registerEscape(this);
      
      pack();
      SizesAndPositionFunctions.setRelativeLocation(frm,this);
      // The item listener is added only after preselecting the current action, so the preselection
      // does not call itemStateChanged; if the current id is not in the list, neither the listener
      // nor the initial save state is set.
      for(int i=0;i<aktionen.size();i++)
        if(aktionen.elementAt(i).getActionId()==currentValue)
        {
          aktionenCombo.setSelectedIndex(i);
          aktionenCombo.addItemListener(this);
          buttonPanel.setSaveButtonState(0);
          break;
        }
      ComponentFocusator.assureFocusation(this, buttonPanel.getButton(32));
      // Blocks until cleanUp hides and disposes the box.
      setVisible( true );
    }
    
    public JComponent getRegistrationComponent(){return pane;}
    public void escape(){cleanUp(false);}
    
    /**
     * Stores the result before hiding, because the caller reads okValue as soon as the blocking
     * setVisible returns.
     */
    private void cleanUp(boolean okValue) {
      this.okValue = okValue;
      setVisible( false );
      dispose();
    }
    
    /**
     * @return ActionModel Aktive Aktion
     */
    public ActionModel getCurrentActionKey(){return (ActionModel)aktionenCombo.getSelectedItem();}
    
    /**
     * ItemListener
     * Enablen der Save taste
     */
    public void itemStateChanged( ItemEvent e )
    {
      ActionModel aktion=(ActionModel)aktionenCombo.getSelectedItem();
      // Choosing the original action again sets state 0; any other action sets state 4.
      if(aktion.getActionId()==currentKeyValue)
        buttonPanel.setSaveButtonState(0);
      else
        buttonPanel.setSaveButtonState(4);
    }
    
    /**
     * Aktionshandler
     */
    public void actionPerformed( ActionEvent evt )
    {
      String actionCommand=evt.getActionCommand();
      if("BUTTON_OK".equals(actionCommand))
        cleanUp(true);
      else if("BUTTON_CANCEL".equals(actionCommand))
        cleanUp(false);
      else if("BUTTON_HELP".equals(actionCommand))
        instance.showHelp("orderchangeaction",this);
    }
  }
  
}
