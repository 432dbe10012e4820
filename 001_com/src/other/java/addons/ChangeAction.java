/*
 * Lets the user replace the action recorded on a selected row of the order dialog's history table.
 * init registers this object as a selection listener on that table. getComponent builds the button
 * or menu item that valueChanged later enables or disables, storing the selected step only when
 * its action id is 1, 2 or at least 9. Triggering the component filters the client's available
 * actions by their resulting status and shows the modal NewActionSelectionBox. If the user
 * confirms, the "ChangeAction" statement is executed and the in-memory step is updated.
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
 * Ändert die Aktion eines ausgewählten Eintrags der Historie.<br>
 * Änderbar sind Einträge mit den Aktionen 1, 2 und ab 9.<br>
 */
public class ChangeAction implements ActionListener, Addon, ListSelectionListener {
	/**
	 * TableLayout sizes for the selection dialog: a preferred-size cell, a 10-pixel gap, then
	 * another preferred-size cell. The label sits at 0,0, the combo box at 2,0, and the button
	 * panel spans row 2.
	 */
	private final static double[] COLUMNS = {TableLayout.PREFERRED,10.0,TableLayout.PREFERRED};
	private final static double[] ROWS = {TableLayout.PREFERRED,10.0,TableLayout.PREFERRED};
	private Auftragsbearbeitung parentDlg;
	private HelpDeskClient instance;
	private JComponent showComponente;
	private Historie historie;
	/**
	 * History row the component acts on. It is null when nothing is selected or when the selected
	 * row's action may not be changed, and actionPerformed reads it.
	 */
	private ReaStep currentStep;

	/**
	 * The cast relies on checkConfiguration having accepted only an Auftragsbearbeitung dialog.
	 */
	public void init(final HelpDeskClient instance, final HelpDeskDialog parentDialog, final String additinalSettings) {
		this.instance = instance;
    parentDlg = (Auftragsbearbeitung)parentDialog;
    historie = parentDlg.getReaTable();
    historie.getTable().getSelectionModel().addListSelectionListener(this);
	}
  
	@Override
	public void valueChanged(final ListSelectionEvent e) {
		// Events fired while the selection is still adjusting are skipped, so the step is looked
		// up once per finished change.
		if (!e.getValueIsAdjusting()) {
			final DefaultListSelectionModel selmod = (DefaultListSelectionModel)e.getSource();
			if (selmod.isSelectionEmpty()) {
				showComponente.setEnabled(false);
				currentStep = null;
			}
			else {
				// With several rows selected, only the lowest index counts.
				final int selection = selmod.getMinSelectionIndex();
				currentStep = historie.getReaStepAt(selection);
				final ActionModel aktion      = currentStep.getAktion();
				// Example: action id 5 disables the component and clears the step, while ids 2, 9
				// or 12 enable it.
				if (aktion.getActionId() < 9 && aktion.getActionId() != 1  && aktion.getActionId() != 2) {
					showComponente.setEnabled(false);
					currentStep = null;
				} 
				else showComponente.setEnabled(true);
			} 
		} 
	}

	@Override
	public String getHelpFile() {
		return "orderchangeaction";
	}

	@Override
	public String getTitle() {
		return null;
	}

	/**
	 * requestedTyp 2 or 3 yields a button and 1 yields a menu item; any other value throws. A
	 * button with an icon and an empty tooltip shows only the icon, and without an icon its text
	 * is the tooltip.
	 */
	public JComponent getComponent(final int requestedTyp, final ImageIcon icon, final String tooltip) throws Exception {
		if(requestedTyp==2 || requestedTyp == 3) {
			final JButton but = new JButton();
			if(icon!=null) {
				but.setIcon(icon);
				if(tooltip.length()>0)
					but.setText(tooltip);
			}
			else 
				but.setText(tooltip);
			but.addActionListener(this);
			showComponente = but;
		}
		else if(requestedTyp==1) {
			final JMenuItem menItem = new JMenuItem(tooltip,icon);
			menItem.addActionListener(this);
			showComponente = menItem;
		}
		else
			throw new Exception("Unsupported configuration typ");
		// The component starts disabled until valueChanged sees a changeable row.
		showComponente.setEnabled(false);
		return showComponente;
	}

	@Override
	public Object getFieldValue(final String[] fieldName) {
		return null;
	}

	@Override
	public void actionPerformed(final ActionEvent event) {
		if(event.getSource() == showComponente) {
			//Zusammenstellung mit möglichen Statusänderungen
			final Vector<ActionModel> allActions = instance.getAvailableActions();
			final Vector<ActionModel> actions = new Vector<ActionModel>();    
			for(int i=0; i<allActions.size(); i++) {
				final ActionModel aktion  = allActions.elementAt(i);
				// Only actions whose resulting status id is -100, or from 100 to 299, are offered.
				// For example, 150 is kept while 50 and 300 are dropped.
				final int folgeStatus = aktion.getResultingStatus().getStatusId();
				if(folgeStatus < 300 && (folgeStatus==-100 || folgeStatus > 99))
					actions.addElement(aktion);
			}
      // The dialog is owned by the order dialog's window reference, falling back to the client's
      // main frame.
      Frame frm = parentDlg.getWindowReferenz();
      if(frm==null)
          frm = instance.getFrame();
			// The constructor shows a modal dialog, so it returns only after the user has closed
			// it, and okValue then holds the outcome.
			final NewActionSelectionBox nasb = new NewActionSelectionBox(frm,actions,currentStep.getAktion().getActionId());
			if(nasb.okValue) {
				final ActionModel action = nasb.getCurrentActionKey();
				   CommandHandler.PreparedStatementWrapper pst = null;
					try{
						// The four parameters are, in order: the new action id, the ticket id, the
						// session user's id and the history row id.
						pst = instance.getCommandHandler().getPreparedStatement("HDS","ChangeAction",4, false);
						pst.setInt(1,action.getActionId());
						pst.setInt(2,parentDlg.getCurrentTicketViewModel().getTicketId());
						pst.setInt(3, instance.getSessionOwner().getUsrId());
						pst.setInt(4,currentStep.getReaId());
						pst.execute();
						// The step and table are updated only after execute returns. If the
						// statement throws, the old action stays and the error is reported
						// instead.
						currentStep.setAktion(action);
						historie.repaint();
					}
					catch(Exception e){ HelpDeskClient.stacktraceOut(e,"Daten laden",instance);}
					finally{try{pst.close();}catch(Throwable e1){}}
			}
		}
	}

	/**
	 * Dialogs other than Auftragsbearbeitung are rejected with a translated error naming this
	 * class.
	 */
	public void checkConfiguration(final HelpDeskDialog parentDialog) throws IllegalArgumentException {
		if(!(parentDialog instanceof Auftragsbearbeitung))
			throw new IllegalArgumentException(HelpDeskClient.getCombinedTranslation("AddonError", this.getClass().getName()));
	}

	@Override
	public void dataChanged(final int how) {}

	/**
	 * Modal chooser listing the filtered actions, with the step's current action preselected. It
	 * returns its result through okValue and getCurrentActionKey.
	 */
	class NewActionSelectionBox extends JDialog implements ActionListener, ItemListener,EscapeSupport  {
	  private static final long serialVersionUID = 1L;
		/**
		 * This becomes true only through the OK button, or Enter while button 4 is enabled.
		 */
		private boolean okValue = false;
	  private JComboBox aktionenCombo;
	  private ControllerButtonPanel buttonPanel;
	  /**
	   * Action id of the step being edited. itemStateChanged compares against it to decide the
	   * save button state.
	   */
	  private int currentKeyValue;
	  private JRootPane pane;

	  NewActionSelectionBox(final Frame frm,final Vector<ActionModel> aktionen,final int currentValue) {
	    super(frm, HelpDeskClient.getCombinedTranslation("Change", HelpDeskClient.getTranslation("AktBezeichnung")), true);
	    currentKeyValue = currentValue;
	    final JPanel panel = new JPanel(new TableLayout(COLUMNS,ROWS));
	    panel.setBorder(UtilFunctions.DIALOG_CENTER_BORDER);
	    panel.add(new JLabel(HelpDeskClient.getTranslation("AktBezeichnung")),"0,0");
	    panel.add(aktionenCombo = new JComboBox(aktionen),"2,0");
	    buttonPanel = new ControllerButtonPanel(100,this);
	    panel.add(buttonPanel,"0,2,2,2");
	    getContentPane().add(panel);
      pane = getRootPane();

      // Enter closes with success only while button 4 is enabled, so pressing Enter without a
      // changed selection does nothing.
      getRootPane().getActionMap().put("submit",new AbstractAction() {
                                  private static final long serialVersionUID = 1L;
                                  @Override
		                              public void actionPerformed(final ActionEvent e) {
                                    if(buttonPanel.getButton(4).isEnabled())
                                      cleanUp(true);
                                  }
                                });
      getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),"submit");
      RegisterKeyFunctions.registerEscape(this);
	    pack();
	    SizesAndPositionFunctions.setRelativeLocation(frm, this);
	    // The current action is selected before the item listener is added, so this initial
	    // selection does not call itemStateChanged. If the current id is not among the offered
	    // actions, no listener is added and the save state is left as the panel made it.
	    for(int i=0; i<aktionen.size(); i++)
        if(aktionen.elementAt(i).getActionId() == currentValue) {
          aktionenCombo.setSelectedIndex(i);
          aktionenCombo.addItemListener(this);
          buttonPanel.setSaveButtonState(0);
          break;
        }
      // Button 32 of the panel receives focus when the dialog opens.
      ComponentFocusator.assureFocusation(this,buttonPanel.getButton(32));
	    setVisible(true);
	  }

	public JComponent getRegistrationComponent() {
      return pane;
    }

	/**
	 * Closing with Escape counts as cancelling, leaving okValue false.
	 */
	public void escape() {
      cleanUp(false);
    }

    /**
     * okValue is set before the dialog is hidden, so the caller already sees the outcome when the
     * blocking setVisible call returns.
     */
    private void cleanUp(final boolean success) {
      okValue = success;
      setVisible(false);
      dispose();
    }

    public ActionModel getCurrentActionKey() {
      return (ActionModel)aktionenCombo.getSelectedItem();
    }

    @Override
	public void itemStateChanged(final ItemEvent e) {
      // Example: if the current id is 9, choosing 12 sets state 4, and choosing 9 again sets state
      // 0.
      final ActionModel aktion = (ActionModel)aktionenCombo.getSelectedItem();
      if(aktion.getActionId()==currentKeyValue)
        buttonPanel.setSaveButtonState(0);
      else 
        buttonPanel.setSaveButtonState(4);
    }

	  @Override
	public void actionPerformed(final ActionEvent evt) {
      // The button panel reports OK, cancel and help through these action command strings.
      final String actionCommand = evt.getActionCommand();
      if("BUTTON_OK".equals(actionCommand))
        cleanUp(true);
      else if("BUTTON_CANCEL".equals(actionCommand))
          cleanUp(false);
      else if("BUTTON_HELP".equals(actionCommand))
          instance.showHelp("orderchangeaction",this);
    }
  }
}
