package com.inet.helpdesk.dialogs;
import com.inet.helpdesk.components.auftrag.ReaStep;
import com.inet.helpdesk.core.model.CategoryModel;
import com.inet.helpdesk.core.model.StatusModel;
import com.inet.helpdesk.core.provider.TicketViewModelProvider;
import com.inet.helpdesk.db.CachedDataDisposer;
import com.inet.helpdesk.db.DataHandler;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.db.DbFieldValuesFactory;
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
import com.inet.helpdesk.dialogs.orderdata.threadactions.ListDialog;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.OrderDataTableModel;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.OrderOverviewDialogCoordinator;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.TicketBuilder;
import com.inet.helpdesk.dialogs.subdlgs.MandatoryFieldPanel;
import com.inet.helpdesk.dialogs.workflow.WorkFlowProcessing;
import com.inet.helpdesk.shared.rpc.QueryParameter;
import com.inet.helpdesk.shared.rpc.RPCUtils;
import com.inet.helpdesk.shared.util.SqlUtilities;
import com.inet.helpdesk.util.CommandHandler;
import com.inet.helpdesk.util.UtilFunctions;
import com.inet.jj.cli.JJResultSet;

import inet.HelpDeskClient;
import java.util.ArrayList;
import javax.swing.JOptionPane;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionListener;

/**
 * Ticket list dialog that shows tickets as a table or in a workflow panel, and writes missing
 * mandatory values back to the database.
 */
public class AuftragsListe extends HelpDeskDialog implements TreeSelectionListener,
		ListSelectionListener, DialogStateExecuter, ListDialog, CancelListener, TicketViewModelProvider {

	private ArrayList<TicketProcessingModelImpl> listSelection = new ArrayList<TicketProcessingModelImpl>();

	private final OrderOverviewDialogCoordinator settings;

	private OrderDataTableModel ticketDataModel;

	private WorkFlowProcessing workFlowPanel;

	private DataHandler prioritaetenDH;
	private DataHandler statusDH;
	private DataHandler orteDH;
	private DataHandler resourcenDH;
	private DataHandler itilDH;
	private DataHandler benutzergrDH;
	private DataHandler klassifizierungDH;
	private DataHandler kategorienDH;

	private AuftragsPreView previewPane;

	private CachedDataDisposer cache;

	private SqlUtilities sqlUtils;

	/**
	 * Reloads one ticket from the database into the table. Returns false only when a ticket
	 * already in the table no longer matches the query and was removed from it. Every other
	 * outcome, including a logged exception, returns true.
	 */
	private boolean loadAuftrag(int aufid) {
		CommandHandler.PreparedStatementWrapper pstList = null;
		JJResultSet rsList = null;
		try {
			final TicketProcessingModelImpl auf = findAuftrag(aufid);
			QueryParameter[] tableSql = settings.getTableSql();
			final boolean triggerNewSort;
			QueryParameter param;
			if (settings.getTreeStructure() == 0) {
				pstList = getStartClass().getCommandHandler().getPreparedStatement("HDS", "AdminEdit_IO", 1, false);
				param = new QueryParameter("AufID", new Integer[] {aufid});

				// The AufID filter always takes the last slot. For example, 3 table parameters
				// give 4 entries, with AufID at index 3.
				final QueryParameter[] newParams =
						new QueryParameter[tableSql != null ? tableSql.length + 1 : 1];
				if (tableSql != null && tableSql.length > 0) {
					System.arraycopy(tableSql, 0, newParams, 0, tableSql.length);
				}
				newParams[newParams.length - 1] = param;
				pstList.setObject("ResID", RPCUtils.toJson(newParams));
			} else {
				final String additional = " AND tblAuftraege.AufID = " + aufid;

				pstList = getStartClass().getCommandHandler().getPreparedStatement("HDS", "AdminEdit_IS", 2, false);
				String wherePart = QueryParameter.convertToWherePart(sqlUtils, tableSql);
				// Tree structure 1 keeps rows with status above 299, and any other non-zero value
				// keeps rows above 99.
				if (settings.getTreeStructure() == 1) {
					wherePart = "AND tblBuendel.Status > 299 " + wherePart + additional;
				} else {
					wherePart = "AND tblBuendel.Status > 99 " + wherePart + additional;
				}
				pstList.setObject("where", wherePart);
				pstList.setObject("SearchID", getStartClass().getSessionID().toString());
			}
			rsList = pstList.executeQuery();

			triggerNewSort = false;
			int[] sortOrder = ticketDataModel.getSortingDirective(true);
			int sortColumn;
			// A direction of 0 means no primary sort, recorded as column -1. The secondary
			// directive is only stored when a primary one exists.
			if (sortOrder[1] != 0) {
				sortColumn = sortOrder[0];
			} else {
				sortColumn = -1;
			}

			settings.setPrimaryTableSortDirective(sortColumn, sortOrder[1]);
			if (sortColumn > -1) {
				sortOrder = ticketDataModel.getSortingDirective(false);
				settings.setSecondaryTableSortDirective(sortOrder[0], sortOrder[1]);
			}

			if (rsList.next()) {
				if (auf != null) {
					TicketBuilder.getTicket(rsList, auf, cache, settings, getStartClass().getPluginManager());
				} else {
					final TicketProcessingModelImpl ticket =
							TicketBuilder.getTicket(rsList, null, cache, settings, getStartClass().getPluginManager());
					ticketDataModel.addRow(ticket);
				}
			} else {
				// If no row matched and the ticket was not in the table, nothing changes.
				if (auf != null) {
					ticketDataModel.removeTicket(auf);
					return false;
				}
			}

			if (triggerNewSort) {
				ticketDataModel.setSortingStatus(sortOrder[0], sortOrder[1]);
			}
		} catch (Exception e) {
			HelpDeskClient.stacktraceOut(e, "AuftragsListe", getStartClass());
		} finally {
			// Either handle may still be null if the failure happened early, so close errors are
			// swallowed.
			try {
				rsList.close();
			} catch (Throwable e1) {
			}
			try {
				pstList.close();
			} catch (Throwable e1) {
			}
		}
		return true;
	}

	@Override
	public int getCurrentSelection() {
		// Table mode reports a ticket only when exactly one is selected, otherwise -1.
		if (settings.isTableShowing()) {
			return listSelection.size() == 1 ? listSelection.get(0).getTicketId() : -1;
		}
		return workFlowPanel.getSelectedTicketId();
	}

	/**
	 * The name must hold exactly two entries, a table name and a column name. The column is
	 * matched against index 1 of the column constants.
	 */
	@Override
	public Object getFieldValue(String[] name) {
		if (settings.isTableShowing()) {
			// Without exactly one selected ticket no field value exists.
			if (listSelection.size() != 1 || name == null || name.length != 2) {
				return null;
			}
			if ("tblAuftraege".equals(name[0])) {
				if (TBLAUF_RES[1].equals(name[1])) {
					final ResourceModel resource = listSelection.get(0).getResource();
					return resourcenDH.getDao(resource.getResourceId());
				} else if (TBLAUF_KATEG[1].equals(name[1])) {
					final CategoryModel category = listSelection.get(0).getCategory();
					if (category != null) {
						return kategorienDH.getDao(category.getCategoryId());
					}
					return null;
				} else if (TBLAUF_DEADL[1].equals(name[1])) {
					return listSelection.get(0).getData().getDeadline();
				} else if (TBLAUF_ITI[1].equals(name[1])) {
					final ItilModel itil = listSelection.get(0).getItilData().getItilType();
					return itilDH.getDao(itil.getItilId());
				} else if (TBLAUF_KLA[1].equals(name[1])) {
					final ClassificationModel classification = listSelection.get(0).getClassification();
					return klassifizierungDH.getDao(classification.getClassificationId());
				} else if (TBLAUF_SPEZ[1].equals(name[1])) {
					return listSelection.get(0).getData().getIdentifier();
				} else if (TBLAUF_SUBJ[1].equals(name[1])) {
					return listSelection.get(0).getData().getSubject();
				} else if (TBLAUF_PRIO[1].equals(name[1])) {
					final PriorityModel priority = listSelection.get(0).getPriority();
					return prioritaetenDH.getDao(priority.getPriorityId());
				} else if (TBLAUF_AUFNR[1].equals(name[1])) {
					return listSelection.get(0).getTicketId();
				} else if (TBLAUF_WORKFLOW[1].equals(name[1])) {
					return listSelection.get(0).getData().getWorkFlowId();
				} else if (TBLAUF_AUFTRAG[1].equals(name[1])) {
					return previewPane.getEditorContentForCall(listSelection.get(0), new EditorText("Hallo Welt", false));
				}
			} else if ("tblBuendel".equals(name[0])) {
				if (TBLBUN_STATUS[1].equals(name[1])) {
					final StatusModel status = listSelection.get(0).getStatus();
					return statusDH.getDao(status.getStatusId());
				} else if (TBLBUN_BUN1[1].equals(name[1])) {
					return listSelection.get(0).getData().getCustomizationField1();
				} else if (TBLBUN_BUN2[1].equals(name[1])) {
					return listSelection.get(0).getData().getCustomizationField2();
				} else if (TBLBUN_BUN3[1].equals(name[1])) {
					return listSelection.get(0).getData().getCustomizationField3();
				} else if (TBLBUN_BUN4[1].equals(name[1])) {
					return listSelection.get(0).getData().getCustomizationField4();
				} else if (TBLBUN_ZEIT[1].equals(name[1])) {
					return listSelection.get(0).getData().getTargetTime();
				}
			} else if ("tblUser".equals(name[0])) {
				final UserModel ticketOwner = listSelection.get(0).getTicketOwner();
				// Without a ticket owner, every user column yields null.
				if (ticketOwner == null) {
					return null;
				}
				if (TBLUSER_NAME[1].equals(name[1])) {
					return ticketOwner.getUsername();
				} else if (TBLUSER_GEB[1].equals(name[1])) {
					final CustomerModel customer = ticketOwner.getCustomer();
					return orteDH.getDao(customer.getCustomerId());
				} else if (TBLUSER_BGR[1].equals(name[1])) {
					final UsergroupModel usergroup = ticketOwner.getUsergroup();
					return benutzergrDH.getDao(usergroup.getGroupId());
				} else if (TBLUSER_TELE[1].equals(name[1])) {
					return ticketOwner.getTelefon();
				} else if (TBLUSER_ABT[1].equals(name[1])) {
					return ticketOwner.getDepartment();
				} else if (TBLUSER_KST[1].equals(name[1])) {
					return ticketOwner.getCostcenter();
				} else if (TBLUSER_FREI1[1].equals(name[1])) {
					return ticketOwner.getCustomizationField1();
				} else if (TBLUSER_FREI2[1].equals(name[1])) {
					return ticketOwner.getCustomizationField2();
				} else if (TBLUSER_FREI3[1].equals(name[1])) {
					return ticketOwner.getCustomizationField3();
				} else if (TBLUSER_FREI4[1].equals(name[1])) {
					return ticketOwner.getCustomizationField4();
				} else if (TBLUSER_FREI5[1].equals(name[1])) {
					return ticketOwner.getCustomizationField5();
				} else if (TBLUSER_COMPI[1].equals(name[1])) {
					return ticketOwner.getComputername();
				}
			}
			// Unmatched table or column names are logged and yield null.
			HelpDeskClient.debugOut(this, "Value not found: " + name[0] + " " + name[1], false);
			return null;
		}
		return workFlowPanel.getFieldValue(name);
	}

	protected void setBearbeiter(int aufCounter, String txBearbeiter) {
		// Only the table view keeps models to update. Unknown ticket ids are ignored.
		if (settings.isTableShowing()) {
			final TicketProcessingModelImpl auf = findAuftrag(aufCounter);
			if (auf != null) {
				auf.getData().setLastProcessor(txBearbeiter);
			}
		}
	}

	/**
	 * Returns 0 when there is nothing to fill in, 1 when the user filled every gap and the values
	 * were saved, and -1 when saving is blocked.
	 */
	private int ensureMandatoryFieldsSet(ArrayList<TicketProcessingModelImpl> auf) {
		if (settings.isTableShowing() && hasMandatoryFields(2)) {
			final ArrayList<DbFieldValues> problems = new ArrayList<DbFieldValues>();
			// The loop runs one step more than DB_MANDATORY_FIELD has entries. Step 0 always
			// checks the resource column, and step i checks DB_MANDATORY_FIELD[i - 1]. For
			// example, 5 configured fields give 6 checks.
			for (int i = 0; i <= DB_MANDATORY_FIELD.length; i++) {
				if (i == 0 || isMandatoryField(i - 1, 2)) {
					final String[] checkColumn;
					if (i == 0) {
						checkColumn = TBLAUF_RES;
					} else {
						checkColumn = DB_MANDATORY_FIELD[i - 1];
					}
					for (int n = 0; n < auf.size(); n++) {
						if (!hasValidValue(auf.get(n), checkColumn)) {
							// The input panel only handles a single ticket. With several tickets,
							// the first gap shows a warning naming that ticket and aborts with -1.
							if (auf.size() > 1) {
								JOptionPane.showMessageDialog(this,
										HelpDeskClient.getCombinedTranslation("msgUnvollstaendigAuf",
												String.valueOf(auf.get(n).getTicketId())),
										HelpDeskClient.getTranslation("msgUnvollstaendig"),
										JOptionPane.WARNING_MESSAGE);
								return -1;
							}
							final DbFieldValues feld = DbFieldValuesFactory.createDbFieldValues(
									0,
									checkColumn, getStartClass(), null, this);
							// The prefilled value comes from the current list selection, not from
							// the passed list.
							feld.setValue(getFieldValue(checkColumn));
							problems.add(feld);
						}
					}
				}
			}
			if (problems.size() > 0) {
				final MandatoryFieldPanel eingabeAuforderung =
						new MandatoryFieldPanel(getStartClass().getFrame(), this, problems, true);
				if (eingabeAuforderung.allValuesSet()) {
					final ArrayList<DbFieldValues> problemsBun = new ArrayList<DbFieldValues>();
					final TicketProcessingModelImpl auf0 = auf.get(0);
					// Iterates backwards so that removing tblBuendel entries does not shift the
					// indices still to be visited.
					for (int i = problems.size() - 1; i >= 0; i--) {
						if ("tblBuendel".equals(problems.get(i).getTableName())) {
							problemsBun.add(problems.remove(i));
						}
					}
					if (problems.size() > 0) {
						// tblAuftraege rows are keyed by AufID. The tblBuendel rows below are
						// keyed by BunID, but both use the same ticket id.
						updateData(problems, " WHERE AufID = " + auf0.getTicketId(), auf0.getTicketId());
						for (int i = 0; i < problems.size(); i++) {
							final String colName = problems.get(i).getColumnName();
							final Object value = problems.get(i).getValue();

							try {
								if (TBLAUF_ITI[1].equals(colName)) {
									// The step text takes the old name from auf0 before
									// showMandatoryValues replaces it, so this must stay ahead of
									// that call.
									ReaStep step = new ReaStep(getStartClass(), this, -1,
											auf0.getItilData().getItilType().getName() + " -> " + value
													, null, false, false, false,
											cache.getAction(-15),
											null, null, null, null, null, null, null, null, 0, null);
									getStartClass().getMainTabPanel()
											.addRealisierung(this, auf0.getTicketId(), false, false, step);

								} else if (TBLAUF_PRIO[1].equals(colName)) {
									ReaStep step = new ReaStep(getStartClass(), this, -1,
											auf0.getPriority().getName() + " -> " + value
											, null, false, false, false,
											cache.getAction(3),
											null, null, null, null, null, null, null, null, 0, null);
									getStartClass().getMainTabPanel()
											.addRealisierung(this, auf0.getTicketId(), false, false, step);

								}
							} catch (Exception e) {
								HelpDeskClient.stacktraceOut(e, "AuftragsListe", getStartClass());
							}

							showMandatoryValues(auf0, "tblAuftraege", colName, value);
						}
					}
					if (problemsBun.size() > 0) {
						updateData(problemsBun, " WHERE BunID = " + auf0.getTicketId(), auf0.getTicketId());
						for (int i = 0; i < problemsBun.size(); i++) {
							showMandatoryValues(auf0, "tblBuendel", problemsBun.get(i).getColumnName(),
									problemsBun.get(i).getValue());
						}
					}
					return 1;
				}
				// Reached when the panel closed without all values set, and nothing is saved.
				return -1;
			}
		}
		return 0;
	}

	/**
	 * Writes every entry into one UPDATE of the table named by the first entry. The list must be
	 * non-empty, and all entries must share that table.
	 */
	private void updateData(ArrayList<DbFieldValues> missingMandatoryData, String where, int relatedTicketId) {
		CommandHandler.PreparedStatementWrapper pst = null;
		final StringBuffer valueBuffer = new StringBuffer();
		valueBuffer.append(missingMandatoryData.get(0).getTableName())
				.append(" SET ").append(missingMandatoryData.get(0).getColumnName())
				.append(" = ?");
		// Builds text like "tbl SET a = ?, b = ?" followed by the where clause.
		for (int i = 1; i < missingMandatoryData.size(); i++) {
			valueBuffer.append(", ").append(missingMandatoryData.get(i).getColumnName())
					.append(" = ?");
		}
		valueBuffer.append(where);
		try {
			pst = getStartClass().getCommandHandler().getPreparedStatement("HDS", "MetaUpdateCommand",
					missingMandatoryData.size() + 4, true);

			pst.setObject(1, valueBuffer.toString());
			pst.setInt(2, 2);
			pst.setInt(3, getStartClass().getSessionOwner().getUsrId());
			pst.setBoolean(4, false);
			int i;
			final int offset = 5;
			for (i = 0; i < missingMandatoryData.size(); i++) {
				final Object obj = missingMandatoryData.get(i).getValue();
				if (obj instanceof DataObject) {
					// A key of -333 sends the object's value string instead of its numeric key.
					if (((DataObject) obj).key != -333) {
						pst.setInt(i + offset, ((DataObject) obj).key);
					} else {
						pst.setObject(i + offset, ((DataObject) obj).getValueString());
					}
				} else {
					pst.setObject(i + offset, obj);
				}
			}
			pst.execute();
		} catch (Exception er) {
			// Failures are reported to the user and not rethrown. The caller still mirrors the
			// values into the model.
			HelpDeskClient.stacktraceOut(er, "AuftragsListe", getStartClass());
			JOptionPane.showMessageDialog(this, UtilFunctions.getMessageFromError(er),
					HelpDeskClient.getTranslation("Fehler"), JOptionPane.ERROR_MESSAGE);
		} finally {
			try {
				pst.close();
			} catch (Throwable e) {
			}
		}
	}

	/**
	 * Copies saved values into the in-memory ticket so the list matches the database. Lookup
	 * columns expect a DataObject, and only the category value may be null.
	 */
	private void showMandatoryValues(TicketProcessingModelImpl auf, String dbTable, String dbColumn,
			Object value) {
		if ("tblAuftraege".equals(dbTable)) {
			if (TBLAUF_RES[1].equals(dbColumn)) {
				final DataObject dao = (DataObject) value;
				auf.setResource((ResourceModel) cache.getResource(dao.key));
			} else if (TBLAUF_KATEG[1].equals(dbColumn)) {
				final DataObject dao = (DataObject) value;
				if (dao != null) {
					auf.setCategory(cache.getCategory(dao.key));
				}
			} else if (TBLAUF_ITI[1].equals(dbColumn)) {
				final DataObject dao = (DataObject) value;
				auf.getItilData().setItilType(cache.getItilTyp(dao.key));
			} else if (TBLAUF_KLA[1].equals(dbColumn)) {
				final DataObject dao = (DataObject) value;
				auf.setClassification((ClassificationModel) cache.getClassification(dao.key));
			} else if (TBLAUF_SPEZ[1].equals(dbColumn)) {
				auf.getData().setIdentifier(value.toString());
			} else if (TBLAUF_PRIO[1].equals(dbColumn)) {
				final DataObject dao = (DataObject) value;
				auf.setPriority((PriorityModel) cache.getPriority(dao.key));
			}
		} else if ("tblBuendel".equals(dbTable)) {
			if (TBLBUN_BUN1[1].equals(dbColumn)) {
				auf.getData().setCustomizationField1(value.toString());
			} else if (TBLBUN_BUN2[1].equals(dbColumn)) {
				auf.getData().setCustomizationField2(value.toString());
			} else if (TBLBUN_BUN3[1].equals(dbColumn)) {
				auf.getData().setCustomizationField3(value.toString());
			} else if (TBLBUN_BUN4[1].equals(dbColumn)) {
				auf.getData().setCustomizationField4(value.toString());
			} else if (TBLBUN_ZEIT[1].equals(dbColumn)) {
				auf.getData().setTargetTime((Number) value);
			}
		}
	}

}
