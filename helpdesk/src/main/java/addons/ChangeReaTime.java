/*
 * Lets the user change the times, and for most actions the billing resource, of a selected history
 * row, then stores them. valueChanged keeps the selected step and enables the component only for
 * certain action ids. actionPerformed opens a one-date dialog for action 4 and a two-date dialog
 * with resource chooser for other actions. If the user confirms, it runs the "ChangeReaTime"
 * statement and logs the change. getComponent must have produced the component that valueChanged
 * toggles.
 */
package addons;

import com.inet.helpdesk.components.ControllerButtonPanel;
import com.inet.helpdesk.components.OneDateSelection;
import com.inet.helpdesk.components.TwoDatesSelection;
import com.inet.helpdesk.components.auftrag.Historie;
import com.inet.helpdesk.components.auftrag.ReaStep;
import com.inet.helpdesk.core.model.ActionModel;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.dialogs.Auftragsbearbeitung;
import com.inet.helpdesk.dialogs.HelpDeskDialog;
import com.inet.helpdesk.util.Addon;
import com.inet.helpdesk.util.CommandHandler;
import com.inet.helpdesk.util.Logging;
import com.inet.helpdesk.util.UtilFunctions;

import inet.HelpDeskClient;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.Format;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.DefaultListSelectionModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ChangeReaTime implements ActionListener, Addon, ListSelectionListener {
	private Auftragsbearbeitung parentDlg;
	private HelpDeskClient instance;
	private JComponent showComponente;
	private Historie historie;
	/**
	 * Eligible selected history row, or null. actionPerformed reads its dates, action and billing
	 * resource.
	 */
	private ReaStep currentStep;

	public void init(final HelpDeskClient instance, final HelpDeskDialog parentDialog, final String additinalSettings) {
	  this.instance = instance;
	  parentDlg = (Auftragsbearbeitung)parentDialog;
	  historie = parentDlg.getReaTable();
	  historie.getTable().getSelectionModel().addListSelectionListener(this);
	}
	
	@Override
	public void dataChanged(final int how) {
	}

	@Override
	public String getHelpFile() {
		return "orderchangetime";
	}

	@Override
	public String getTitle() {
		return null;
	}

	public void checkConfiguration(final HelpDeskDialog parentDialog) throws IllegalArgumentException {
		if(!(parentDialog instanceof Auftragsbearbeitung))
			throw new IllegalArgumentException(HelpDeskClient.getCombinedTranslation("AddonError", this.getClass().getName()));
	}

	/**
	 * Same mapping as in the other history addons: 2 or 3 gives a button, 1 gives a menu item, and
	 * other values throw.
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
		showComponente.setEnabled(false);
		return showComponente;
	}

	@Override
	public Object getFieldValue(final String[] fieldName) {
		return null;
	}

	/**
	 * Ändert die Zeiten des ausgewählten Eintrags der Historie.
	 */
	@Override
	public void actionPerformed(final ActionEvent event) {
		final Object source = event.getSource();
		if(source== showComponente) {
			// Format 8 renders both the old and the new times in the log message.
			final Format f = HelpDeskClient.getFormatInstance(8);
			String message; 
			Object hourlyRate = null;
			final boolean success;
			final ActionModel aktion = currentStep.getAktion();
			if(aktion.getActionId()==4) {
				final OneDateSelection ods = new OneDateSelection(parentDlg,HelpDeskClient.getTranslation("ChangeReaZeit"),HelpDeskClient.getTranslation("Anfrage"), currentStep.getVon());
				ods.showSelection();
				if(success=ods.okOption()) {
					final Date dt = ods.getTime();
					// The Date objects held by the step are changed in place. The message is built
					// while getBis still holds the old time, so it reads "name: old -> new", and
					// then the end time is set to the same instant.
					currentStep.getVon().setTime(dt.getTime());
					message = aktion.getName()+ ": " + f.format(currentStep.getBis())+ " -> " + f.format(currentStep.getVon());
					currentStep.getBis().setTime(dt.getTime());
				}
				else message = null;
			}
			else {
				// The dialog is seeded with the step's start and end dates. The message for the
				// old range is built from the same getters before showSelection, and the new range
				// is appended after OK.
				final TwoDatesSelection tds = new TwoDatesSelection(parentDlg,"ChangeReaZeit",HelpDeskClient.getTranslation("Aufwand"), currentStep.getVon(), currentStep.getBis(),false);
        final ControllerButtonPanel buttonPanel = tds.getButtonPanel();
        final Action showHelpAction = new AbstractAction(HelpDeskClient.getTranslation("Hilfe")) {
          @Override
          public void actionPerformed(final ActionEvent e) {
            instance.showHelp(getHelpFile(),tds);
          }
        };
        final JButton helpButton = new JButton(showHelpAction);
        // A help button is inserted at column 4 of the dialog's button panel grid. It opens the
        // help page this addon reports.
        UtilFunctions.insertComponent(helpButton, buttonPanel, (GridBagLayout)buttonPanel.getLayout(),4, 0, 1, 1, UtilFunctions.LEFT_ONLY, 0, 0, 0, 10);
				final DbFieldValues resource = instance.getMainTabPanel().getDataField(HelpDeskDialog.TBLAUF_RES, 8,0,null);
				if(aktion.getActionId()!=4) {
				  final JPanel resourceSelection = new JPanel(new BorderLayout());
				  resourceSelection.add("West",resource.getLeftComponent());
				  resourceSelection.add("Center",Box.createHorizontalStrut(10));
				  resourceSelection.add("East",resource.getRightComponent());
				  tds.addAdditionalComponent(resourceSelection);
				}
				// The chooser starts at the step's own billing resource when it is positive,
				// otherwise at the ticket's resource field value.
				if(currentStep.getBillingResource() > 0)
				  resource.setValue(new Integer(currentStep.getBillingResource()));
				else
				  resource.setValue(parentDlg.getFieldValue(HelpDeskDialog.TBLAUF_RES));
				message = aktion.getName()+ ": " + f.format(currentStep.getVon())+ "-" + f.format(currentStep.getBis());
				tds.showSelection();
				if(success=tds.okOption()) {
				  // The chosen entry's key becomes the step's billing resource, and its second
				  // object is sent as the hourly rate.
				  final DataObject res = (DataObject)resource.getValue();
				  currentStep.setBillingResource(res.key);
				  hourlyRate = res.getObjects()[1];
          message += " -> " + f.format(currentStep.getVon())+ "-" + f.format(currentStep.getBis());
			  }
			}
			// success is assigned in each branch from the dialog's OK result, so nothing is stored
			// when the user cancels.
			if(success) {
	      CommandHandler.PreparedStatementWrapper pst = null;
				try{
				  // The statement takes seven named parameters. For action 4, BillingResource is
				  // the step's existing value and HourlyRate stays null.
				  pst = instance.getCommandHandler().getPreparedStatement("HDS","ChangeReaTime",7, false);
					pst.setObject("From",currentStep.getVon());
					pst.setObject("To",currentStep.getBis());
					pst.setObject("BillingResource",Integer.valueOf(currentStep.getBillingResource()));
					pst.setObject("HourlyRate", hourlyRate);
					pst.setObject("ReaID",new Integer(currentStep.getReaId()));
					pst.setObject("TicketID",new Integer(parentDlg.getCurrentOrderID()));
					pst.setObject("AktID",Integer.valueOf(aktion.getActionId()));
					pst.execute();
          // Repaint and logging follow a successful execute. On an exception the error is reported
          // and nothing is logged.
          historie.repaint();
          Logging.getStatic().info(message, "Ticket-Zeiten");

				}
				catch(Exception e){ HelpDeskClient.stacktraceOut(e,"Daten laden",instance);}
        finally{
          try{
          pst.close();}catch(Throwable e){}
        }
			}
		}
	}

  @Override
	public void valueChanged(final ListSelectionEvent e) {
    if (!e.getValueIsAdjusting()) {
      final DefaultListSelectionModel selmod = (DefaultListSelectionModel)e.getSource();
      if (selmod.isSelectionEmpty()) {
        showComponente.setEnabled(false);
        currentStep = null;
      }
      else {
        final int selection = selmod.getMinSelectionIndex();
        currentStep = historie.getReaStepAt(selection);
        ActionModel aktion = null;
        if(currentStep!=null)
            aktion = currentStep.getAktion();

        // Example: id 3 disables the component and clears the step, while ids -7, 4 or 10 enable
        // it. A missing step or action also disables it.
        if(aktion!=null && (aktion.getActionId() >= 9  || aktion.getActionId() == 4  || aktion.getActionId() == 1  || aktion.getActionId() == 2 || aktion.getActionId() == -7 || aktion.getActionId() == -16))
          showComponente.setEnabled(true);
        else {
          showComponente.setEnabled(false);
          currentStep = null;
        }
      } 
    } 
  }
}
