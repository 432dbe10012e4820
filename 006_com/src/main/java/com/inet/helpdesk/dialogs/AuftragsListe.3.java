package com.inet.helpdesk.dialogs;
import com.inet.guilib.AsyncWorker;
import com.inet.guilib.LockPane;
import com.inet.helpdesk.components.table.JTableImplementierung;
import com.inet.helpdesk.core.model.StatusModel;
import com.inet.helpdesk.core.provider.TicketViewModelProvider;
import com.inet.helpdesk.db.CachedDataDisposer;
import com.inet.helpdesk.db.DataHandler;
import com.inet.helpdesk.dialogs.orderdata.DialogStateExecuter;
import com.inet.helpdesk.dialogs.orderdata.model.ClassificationModel;
import com.inet.helpdesk.dialogs.orderdata.model.CustomerModel;
import com.inet.helpdesk.dialogs.orderdata.model.ItilModel;
import com.inet.helpdesk.dialogs.orderdata.model.PriorityModel;
import com.inet.helpdesk.dialogs.orderdata.model.ResourceModel;
import com.inet.helpdesk.dialogs.orderdata.model.TicketProcessingModelImpl;
import com.inet.helpdesk.dialogs.orderdata.model.UserModel;
import com.inet.helpdesk.dialogs.orderdata.model.UsergroupModel;
import com.inet.helpdesk.dialogs.orderdata.preview.AuftragsPreView;
import com.inet.helpdesk.dialogs.orderdata.threadactions.CancelListener;
import com.inet.helpdesk.dialogs.orderdata.threadactions.CancelSearchExecution;
import com.inet.helpdesk.dialogs.orderdata.threadactions.ListDialog;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.OrderDataTableModel;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.OrderOverviewDialogCoordinator;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.TicketBuilder;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.treeconfiguration.OrderTreeBuilder;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.treeconfiguration.OrderTreeNode;
import com.inet.helpdesk.dialogs.workflow.WorkFlowProcessing;
import com.inet.helpdesk.shared.rpc.QueryParameter;
import com.inet.helpdesk.shared.rpc.RPCUtils;
import com.inet.helpdesk.shared.util.SqlUtilities;
import com.inet.helpdesk.util.CommandHandler;
import com.inet.helpdesk.util.UtilFunctions;
import com.inet.jj.cli.JJResultSet;

import inet.HelpDeskClient;

import java.awt.CardLayout;
import java.util.ArrayList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

public class AuftragsListe extends HelpDeskDialog implements TreeSelectionListener, ListSelectionListener, DialogStateExecuter, ListDialog, CancelListener, TicketViewModelProvider
{

	private ArrayList<TicketProcessingModelImpl> listSelection = new ArrayList<TicketProcessingModelImpl>();

	private final OrderOverviewDialogCoordinator settings;

	/** the pane to switch the views */
	private JPanel dataPanel;

	private CardLayout dataPanCardlayout;

	private OrderTreeNode nodeToSelect;

	private JTableImplementierung tabelle;

	private OrderDataTableModel ticketDataModel;

	private WorkFlowProcessing workFlowPanel;

	private JToggleButton[] viewButtons;

	private DataHandler prioritaetenDH, statusDH, orteDH, resourcenDH, itilDH, benutzergrDH, klassifizierungDH;

	private AuftragsPreView previewPane;

	/** orders that are selected again after the list was loaded */
	private ArrayList<TicketProcessingModelImpl> selectedOrders;

	/** cached data used to build the tickets */
	private CachedDataDisposer cache;

	/** used to build the where part of the queries */
	private SqlUtilities sqlUtils;

	/**
	 * Stops the running search on the server and empties the table. Key 0 only clears the tree
	 * selection. Key 1 also rebuilds the tree from a root of type 3 and selects the matching view
	 * button.
	 */
	@Override
	public void cancelCalled(int key)
	{
		getStartClass().startThread(new CancelSearchExecution(getStartClass().getSessionID(), getStartClass().getCommandHandler()));
		ticketDataModel.clear();
		if (key == 0)
		{
			getTree().getSelectionModel().clearSelection();
		}
		else if (key == 1)
		{
			DefaultTreeModel model = new DefaultTreeModel(new DefaultMutableTreeNode(OrderTreeBuilder.createRootNode(3)), false);
			getTree().setModel(model);

			viewButtons[3].setSelected(true);
			settings.setTreeStructure(3);
			getTree().requestFocus();

		}
	}

	/**
	 * resets the list and the tree and shows the error to the user
	 * 
	 * @param error
	 *            exception to show
	 */
	public void showGlobalError(Throwable error)
	{
		settings.setSilentTicketReplace(false);
		if (ticketDataModel != null)
			ticketDataModel.clear();
		DefaultTreeModel model = new DefaultTreeModel(new DefaultMutableTreeNode(OrderTreeBuilder.createRootNode(4)), false);
		getTree().setModel(model);

		viewButtons[3].setSelected(true);
		settings.setTreeStructure(3);

		// A lost connection with exactly the message "No valid Connection" resets the views
		// without showing a dialog.
		if (!(error instanceof IllegalStateException && "No valid Connection".equals(error.getMessage())))
		{
			JOptionPane.showMessageDialog(this, UtilFunctions.getMessageFromError(error), HelpDeskClient.getTranslation("Fehler"), JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Fills the table from a finished list query and always closes both handles. Any error,
	 * including the passed-in exception, resets the views through showGlobalError.
	 */
	@Override
	public void loadListDaten(CommandHandler.PreparedStatementWrapper pstList, JJResultSet rsList, Throwable exception)
	{
		// This is queued on the event thread, so isTableShowing still reports the old state until
		// it runs.
		if (!settings.isTableShowing())
		{
			// switch to the table view later on the event thread
			SwingUtilities.invokeLater(new Runnable()
			{

				public void run()
				{
					dataPanCardlayout.show(dataPanel, "Auftraege");
					setDefaultFocusableComponent(tabelle);
					settings.setTableShowing(true);
					previewPane.setCall(null, false);
				}
			});
		}
		try
		{
			if (exception != null)
				throw exception;
			// This is a one-shot mode. It is turned off below, so the next load rebuilds the table
			// from scratch.
			if (settings.isSilentTicketReplace())
			{
				// update the shown tickets in place and remove those that were not delivered again
				TicketProcessingModelImpl anzeigeWert = previewPane.getCurrentCall();
				ArrayList<TicketProcessingModelImpl> allShownTickets = new ArrayList<TicketProcessingModelImpl>();
				for (int i = 0; i < ticketDataModel.getRowCount(); i++)
				{
					TicketProcessingModelImpl ticket = ticketDataModel.getTicketAtRow(i);
					if (ticket != null)
					{
						allShownTickets.add(ticket);
						// Every shown ticket starts with the flag false. A ticket whose flag is
						// still false after the rows are read is removed below.
						ticket.setUnchecked(false);
					}
				}
				boolean modelChanged = false;
				// sort directives have to be obtained before inserting rows
				int[] sortOrder = ticketDataModel.getSortingDirective(true);
				// Index 0 is the column and index 1 the direction. A direction of 0 means the
				// table is unsorted and is stored as column -1.
				int sortColumn = sortOrder[1] != 0 ? sortOrder[0] : -1;
				settings.setPrimaryTableSortDirective(sortColumn, sortOrder[1]);
				// A secondary directive is only kept when there is a primary one.
				if (sortColumn > -1)
				{
					sortOrder = ticketDataModel.getSortingDirective(false);
					settings.setSecondaryTableSortDirective(sortOrder[0], sortOrder[1]);
				}
				while (rsList.next())
				{
					int aufID = rsList.getInt("AufID");
					// Existing ticket objects are updated in place so references held elsewhere,
					// such as the previewed ticket, stay valid.
					TicketProcessingModelImpl auf = findAuftrag(aufID);
					if (auf == null)
					{
						modelChanged = true;
						auf = TicketBuilder.getTicket(rsList, null, cache, settings, getStartClass().getPluginManager());
						ticketDataModel.addRow(auf);
					}
					else
					{
						TicketBuilder.getTicket(rsList, auf, cache, settings, getStartClass().getPluginManager());
					}
				}
				ticketDataModel.setSortingStatus(sortOrder[0], sortOrder[1]);
				// now search removed ones
				settings.setSilentTicketReplace(false);
				for (int i = 0; i < allShownTickets.size(); i++)
				{
					if (!allShownTickets.get(i).isUnchecked())
					{
						// If the previewed ticket disappears, nothing is reselected. Removing any
						// other ticket counts as a change.
						if (anzeigeWert == allShownTickets.get(i))
							anzeigeWert = null;
						else
							modelChanged = true;
						ticketDataModel.removeTicket(allShownTickets.get(i));
					}
				}
				// After a change the previewed ticket is selected again so the selection follows
				// it to its new row.
				if (modelChanged && anzeigeWert != null)
					ticketDataModel.selectRow(anzeigeWert);
				tabelle.repaint();
			}
			else
			{
				ticketDataModel.clear();
				while (rsList.next())
				{
					TicketProcessingModelImpl auf = TicketBuilder.getTicket(rsList, null, cache, settings, getStartClass().getPluginManager());
					ticketDataModel.addRow(auf);
				}
				// scroll back to the top
				JScrollBar sb = tabelle.getScrollPane().getVerticalScrollBar();
				if (sb.isVisible() && sb.getValue() > 0)
					sb.setValue(0);
			}
			if (selectedOrders != null)
			{
				int selectionCount = 0;
				for (int i = 0; i < selectedOrders.size(); i++)
					if (ticketDataModel.selectRow(selectedOrders.get(i)))
						selectionCount++;
				tabelle.ensureSelectionIsVisible();
				// The preview is only filled when exactly one order was selected again and the
				// table card was not yet marked as showing.
				if (!settings.isTableShowing() && selectionCount == 1)
				{
					SwingUtilities.invokeLater(new Runnable()
					{

						public void run()
						{
							previewPane.setCall(listSelection.get(0), false);
						}
					});
				}
			}

		}
		catch (Throwable e)
		{
			showGlobalError(e);
			HelpDeskClient.stacktraceOut(e, "AuftragsListe mode: " + settings.getTreeStructure() + " " + settings.isSilentTicketReplace(), getStartClass());
		}
		finally
		{
			// The handles are closed separately so a failure on one does not skip the other.
			try
			{
				rsList.close();
			}
			catch (Throwable e)
			{
			}
			try
			{
				pstList.close();
			}
			catch (Throwable e)
			{
			}
		}
	}

	/**
	 * shows the workflow view and loads its data
	 * 
	 * @param key
	 *            node key
	 */
	private void loadWorkflowDaten(Object key)
	{
		if (settings.isTableShowing())
		{
			dataPanCardlayout.show(dataPanel, "Workflows");
			setDefaultFocusableComponent(workFlowPanel.getDefaultFocusableComponent());
			settings.setTableShowing(false);
		}
		previewPane.setCall(null, false);
		workFlowPanel.loadData(key);

	}

	/**
	 * Moves each selected ticket in status 103 to status 100. This is skipped when a tab keyed
	 * "101_" plus the ticket id is already open, or when the resource does not allow editing.
	 */
	private void setUnreadStatus()
	{
		ArrayList<TicketProcessingModelImpl> auftraege = getSelectedTickets();
		if (auftraege == null)
			return;
		for (int i = 0; i < auftraege.size(); i++)
		{
			final TicketProcessingModelImpl auf = auftraege.get(i);
			StatusModel status = auf.getStatus();
			if (status.getStatusId() == 103 && !getStartClass().getMainTabPanel().existsKey("101_" + auf.getTicketId()))
			{
				ResourceModel resource = auf.getResource();
				if (getStartClass().isEditable(103, resource.getResourceId()))
				{
					LockPane.callInPool(this, new AsyncWorker<Void, Void>()
					{

						@Override
						public Void call() throws Exception
						{
							// A non-null answer from the server blocks the change. Its text
							// reaches the user through onFailure as an information message.
							String serverAnswer = getStartClass().checkTicketOpen(auf.getTicketId());
							if (serverAnswer != null)
								throw new IllegalStateException(HelpDeskClient.getCombinedTranslation("BearbeitenImposible", auf.getTicketId().toString(), serverAnswer));
							getStartClass().setBuendelStatus(auf.getTicketId(), 100, 0, 0);
							getStartClass().forceRefreshCycle();
							// The local model is updated only after the server call and refresh
							// succeed, so a failure leaves the old status shown.
							auf.setStatus(cache.getStatus(100));
							return null;
						}

						@Override
						public void onFailure(Throwable ex)
						{
							JOptionPane.showMessageDialog(AuftragsListe.this, ex.getMessage(), "Information", JOptionPane.INFORMATION_MESSAGE);
						}

						@Override
						public void onSuccess(Void arg0)
						{
							tabelle.repaint();
						}
					});
				}
			}
		}
	}

	/** reloads the ticket with the given id in the table, otherwise the workflow view */
	protected void quickTicketExecuted(int id)
	{
		if (settings.isTableShowing())
		{
			loadAuftrag(id);
		}
		else
		{
			// nodeToSelect must be set whenever the workflow view is showing.
			loadWorkflowDaten(nodeToSelect.getKeyValue());
		}
	}

	/**
	 * load data of a single ID
	 * 
	 * @param id
	 * @return <code>false</code> if a shown ticket was not found again and removed
	 */
	private boolean loadAuftrag(int id)
	{
		CommandHandler.PreparedStatementWrapper pstList = null;
		JJResultSet rsList = null;
		boolean found = true;
		try
		{
			TicketProcessingModelImpl auf = findAuftrag(id);
			QueryParameter[] tableSql = settings.getTableSql();
			if (settings.getTreeStructure() == 0)
			{
				pstList = getStartClass().getCommandHandler().getPreparedStatement("HDS", "AdminEdit_IO", 1, false);
				QueryParameter param = new QueryParameter("AufID", new Integer[] { id });
				// The ticket id is appended after the current table filters. For example, 2
				// filters give an array of 3 with AufID at index 2, and no filters give an array
				// of 1.
				QueryParameter[] newParams = new QueryParameter[tableSql != null ? tableSql.length + 1 : 1];
				if (tableSql != null && tableSql.length > 0)
				{
					System.arraycopy(tableSql, 0, newParams, 0, tableSql.length);
				}
				newParams[newParams.length - 1] = param;
				pstList.setObject("ResID", RPCUtils.toJson(newParams));
			}
			else
			{
				// restrict the query to this ticket
				String additional = " AND tblAuftraege.AufID = " + id;

				pstList = getStartClass().getCommandHandler().getPreparedStatement("HDS", "AdminEdit_IS", 2, false);
				String where = QueryParameter.convertToWherePart(sqlUtils, tableSql);
				// Tree structure 1 limits the query to status above 299, and every other structure
				// to status above 99.
				if (settings.getTreeStructure() == 1)
					where = "AND tblBuendel.Status > 299 " + where + additional;
				else
					where = "AND tblBuendel.Status > 99 " + where + additional;
				pstList.setObject("where", where);
				pstList.setObject("SearchID", getStartClass().getSessionID().toString());
			}
			rsList = pstList.executeQuery();
			boolean triggerNewSort = false;
			// sort directives have to be obtained before inserting rows
			int[] sortOrder = ticketDataModel.getSortingDirective(true);
			int sortColumn = sortOrder[1] != 0 ? sortOrder[0] : -1;
			settings.setPrimaryTableSortDirective(sortColumn, sortOrder[1]);
			if (sortColumn > -1)
			{
				sortOrder = ticketDataModel.getSortingDirective(false);
				settings.setSecondaryTableSortDirective(sortOrder[0], sortOrder[1]);
			}
			if (rsList.next())
			{
				if (auf == null)
				{
					auf = TicketBuilder.getTicket(rsList, null, cache, settings, getStartClass().getPluginManager());
					ticketDataModel.addRow(auf);
				}
				else
					TicketBuilder.getTicket(rsList, auf, cache, settings, getStartClass().getPluginManager());

			}
			else
			{
				// If a shown ticket no longer matches the query, it is removed from the table.
				if (auf != null)
				{
					ticketDataModel.removeTicket(auf);
					found = false;
				}
			}
			if (triggerNewSort)
				ticketDataModel.setSortingStatus(sortOrder[0], sortOrder[1]);
		}
		catch (Exception e)
		{
			HelpDeskClient.stacktraceOut(e, "AuftragsListe", getStartClass());
		}
		finally
		{
			// The handles are still null if building the query failed. The empty catch also
			// absorbs that case.
			try
			{
				rsList.close();
			}
			catch (Throwable e)
			{
			}
			try
			{
				pstList.close();
			}
			catch (Throwable e)
			{
			}
		}
		return found;
	}

	public int getCurrentSelection()
	{
		if (settings.isTableShowing())
		{
			// Returns -1 unless exactly one ticket is selected.
			return listSelection.size() == 1 ? listSelection.get(0).getTicketId() : -1;
		}
		return workFlowPanel.getSelectedTicketId();
	}

	public Object getFieldValue(String[] fieldname)
	{
		if (settings.isTableShowing())
		{// table view
			// Field names are pairs of table and column. Anything other than a single selected
			// ticket, or a name that is not a pair, yields null.
			if (listSelection.size() == 1 && fieldname != null && fieldname.length == 2)
			{
				if ("tblAuftraege".equals(fieldname[0]))
				{
					if (TBLAUF_RES[1].equals(fieldname[1]))
					{
						ResourceModel resource = listSelection.get(0).getResource();
						return resourcenDH.getDao(resource.getResourceId());
					}
					if (TBLAUF_KATEG[1].equals(fieldname[1]))
						return listSelection.get(0).getData().getCategory();
					if (TBLAUF_DEADL[1].equals(fieldname[1]))
						return listSelection.get(0).getData().getDeadline();
					if (TBLAUF_ITI[1].equals(fieldname[1]))
					{
						ItilModel itil = listSelection.get(0).getItilData().getItilType();
						return itilDH.getDao(itil.getItilId());
					}
					if (TBLAUF_KLA[1].equals(fieldname[1]))
					{
						ClassificationModel classification = listSelection.get(0).getClassification();
						return klassifizierungDH.getDao(classification.getClassificationId());
					}
					if (TBLAUF_SPEZ[1].equals(fieldname[1]))
						return listSelection.get(0).getData().getIdentifier();
					if (TBLAUF_SUBJ[1].equals(fieldname[1]))
						return listSelection.get(0).getData().getSubject();
					if (TBLAUF_PRIO[1].equals(fieldname[1]))
					{
						PriorityModel priority = listSelection.get(0).getPriority();
						return prioritaetenDH.getDao(priority.getPriorityId());
					}
					if (TBLAUF_AUFNR[1].equals(fieldname[1]))
						return listSelection.get(0).getTicketId();
					if (TBLAUF_WORKFLOW[1].equals(fieldname[1]))
						return listSelection.get(0).getData().getWorkFlowId();
					if (TBLAUF_AUFTRAG[1].equals(fieldname[1]))
						return previewPane.getEditorContentForCall(listSelection.get(0), new EditorText("Hallo Welt", false));
				}
				else if ("tblBuendel".equals(fieldname[0]))
				{
					if (TBLBUN_STATUS[1].equals(fieldname[1]))
					{
						StatusModel status = listSelection.get(0).getStatus();
						return statusDH.getDao(status.getStatusId());
					}
					if (TBLBUN_BUN1[1].equals(fieldname[1]))
						return listSelection.get(0).getData().getCustomizationField1();
					if (TBLBUN_BUN2[1].equals(fieldname[1]))
						return listSelection.get(0).getData().getCustomizationField2();
					if (TBLBUN_BUN3[1].equals(fieldname[1]))
						return listSelection.get(0).getData().getCustomizationField3();
					if (TBLBUN_BUN4[1].equals(fieldname[1]))
						return listSelection.get(0).getData().getCustomizationField4();
					if (TBLBUN_ZEIT[1].equals(fieldname[1]))
						return listSelection.get(0).getData().getTargetTime();
				}
				else if ("tblUser".equals(fieldname[0]))
				{
					UserModel ticketOwner = listSelection.get(0).getTicketOwner();
					// A ticket without an owner yields null for every user column.
					if (ticketOwner == null)
						return null;
					if (TBLUSER_NAME[1].equals(fieldname[1]))
						return ticketOwner.getUsername();
					if (TBLUSER_GEB[1].equals(fieldname[1]))
					{
						CustomerModel customer = ticketOwner.getCustomer();
						return orteDH.getDao(customer.getCustomerId());
					}
					if (TBLUSER_BGR[1].equals(fieldname[1]))
					{
						UsergroupModel usergroup = ticketOwner.getUsergroup();
						return benutzergrDH.getDao(usergroup.getGroupId());
					}
					if (TBLUSER_TELE[1].equals(fieldname[1]))
						return ticketOwner.getTelefon();
					if (TBLUSER_ABT[1].equals(fieldname[1]))
						return ticketOwner.getDepartment();
					if (TBLUSER_KST[1].equals(fieldname[1]))
						return ticketOwner.getCostcenter();
					if (TBLUSER_FREI1[1].equals(fieldname[1]))
						return ticketOwner.getCustomizationField1();
					if (TBLUSER_FREI2[1].equals(fieldname[1]))
						return ticketOwner.getCustomizationField2();
					if (TBLUSER_FREI3[1].equals(fieldname[1]))
						return ticketOwner.getCustomizationField3();
					if (TBLUSER_FREI4[1].equals(fieldname[1]))
						return ticketOwner.getCustomizationField4();
					if (TBLUSER_FREI5[1].equals(fieldname[1]))
						return ticketOwner.getCustomizationField5();
					if (TBLUSER_COMPI[1].equals(fieldname[1]))
						return ticketOwner.getComputername();
				}
				// Reached when the table or column is not handled here.
				HelpDeskClient.debugOut(this, "Value not found: " + fieldname[0] + " " + fieldname[1], false);
			}
			return null;
		}
		else
		{
			return workFlowPanel.getFieldValue(fieldname);
		}
	}

	/**
	 * Changes only the ticket object in memory. The workflow view keeps no ticket list, so nothing
	 * happens there.
	 */
	protected void setBearbeiter(int id, String bearbeiter)
	{
		// only the table view holds the tickets
		if (settings.isTableShowing())
		{
			TicketProcessingModelImpl auf = findAuftrag(id);
			if (auf != null)
				auf.getData().setLastProcessor(bearbeiter);
		}

	}

}
