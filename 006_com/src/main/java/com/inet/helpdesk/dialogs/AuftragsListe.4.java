package com.inet.helpdesk.dialogs;

import com.inet.helpdesk.components.auftrag.ReaStep;
import com.inet.helpdesk.components.table.JTableImplementierung;
import com.inet.helpdesk.core.control.AdditionalTicketTableColumn;
import com.inet.helpdesk.core.provider.TicketViewModelProvider;
import com.inet.helpdesk.db.CachedDataDisposer;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.db.DbFieldValuesFactory;
import com.inet.helpdesk.dialogs.orderdata.DialogStateExecuter;
import com.inet.helpdesk.dialogs.orderdata.displaycomponents.TimelineDataLoader;
import com.inet.helpdesk.dialogs.orderdata.model.ClassificationModel;
import com.inet.helpdesk.dialogs.orderdata.model.PriorityModel;
import com.inet.helpdesk.dialogs.orderdata.model.ResourceModel;
import com.inet.helpdesk.dialogs.orderdata.model.TicketProcessingModelImpl;
import com.inet.helpdesk.dialogs.orderdata.preview.AuftragsPreView;
import com.inet.helpdesk.dialogs.orderdata.threadactions.CancelListener;
import com.inet.helpdesk.dialogs.orderdata.threadactions.ListDialog;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.OrderDataTableColumnModel;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.OrderOverviewDialogCoordinator;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.treeconfiguration.OrderTreeBuilder;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.treeconfiguration.OrderTreeNode;
import com.inet.helpdesk.dialogs.subdlgs.MandatoryFieldPanel;
import com.inet.helpdesk.util.CommandHandler;
import com.inet.helpdesk.util.UtilFunctions;

import inet.HelpDeskClient;
import java.util.ArrayList;
import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSplitPane;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

public class AuftragsListe extends HelpDeskDialog implements TreeSelectionListener, ListSelectionListener,
                DialogStateExecuter, ListDialog, CancelListener, TicketViewModelProvider{
  
    private ArrayList<TicketProcessingModelImpl> listSelection = new ArrayList<TicketProcessingModelImpl>();
    /**
     * Defines and controls how the display looks. this object just contains data and no ui elements.
     */
    private final OrderOverviewDialogCoordinator settings;
    
    private JSplitPane verticalSplit;
    private int currentVertical;

    private JPopupMenu treePopup;

    private OrderTreeNode nodeToSelect;
      
    private ImageIcon checked;
    private JTableImplementierung tabelle;

    private AuftragsPreView previewPane;
    private AbstractButton buendelnBtn;
    private JRadioButtonMenuItem currentRBMI;

    private ButtonGroup group;
    private String displayableFreiName;
    
    
    private CachedDataDisposer cache;

   
    
    private ArrayList<AdditionalTicketTableColumn> pluginColumns;
    

    
	/**
	 * Returns -1 when saving must stop, 1 when missing values were entered and written, and 0 when
	 * no check applies or nothing is missing. Checks run only while the table is showing and
	 * hasMandatoryFields(2) holds.
	 */
	private int ensureMandatoryFieldsSet(ArrayList<TicketProcessingModelImpl> toCheck) {
		if (settings.isTableShowing() && hasMandatoryFields(2)) {
			ArrayList<DbFieldValues> problems = new ArrayList<DbFieldValues>();
			// Runs one step past DB_MANDATORY_FIELD.length on purpose. Step 0 always checks the
			// resource column, and step i > 0 checks DB_MANDATORY_FIELD[i - 1] only if that field
			// is mandatory for mode 2.
			for (int i = 0; i <= DB_MANDATORY_FIELD.length; i++) {
				if (i == 0 || isMandatoryField(i - 1, 2)) {
					String[] checkColumn = (i == 0) ? TBLAUF_RES : DB_MANDATORY_FIELD[i - 1];
					for (int n = 0; n < toCheck.size(); n++) {
						if (!hasValidValue(toCheck.get(n), checkColumn)) {
							// With several tickets selected there is no input panel. The first
							// ticket with a gap is named in a warning and the whole check aborts.
							if (toCheck.size() > 1) {
								//keine individuellen eingabefelder erlaubt bei mehreren datensaetzen:
								JOptionPane.showMessageDialog(
										this,
										HelpDeskClient.getCombinedTranslation("msgUnvollstaendigAuf", String
												.valueOf(toCheck.get(n).getTicketId())),
										HelpDeskClient.getTranslation("msgUnvollstaendig"), JOptionPane.WARNING_MESSAGE);

								return -1;
							}
							// Only a single ticket gets this far, so each missing column adds one
							// entry, prefilled with the current field value.
							DbFieldValues feld = DbFieldValuesFactory.createDbFieldValues(0, checkColumn,
									getStartClass(), null, this);
							feld.setValue(getFieldValue(checkColumn));
							problems.add(feld);
						}
					}
				}
			}
			if (problems.size() > 0) {
				MandatoryFieldPanel eingabeAuforderung = new MandatoryFieldPanel(getStartClass().getFrame(), this,
								problems, true);
				// If the panel closes without every value set, the result is -1 and nothing is
				// written.
				if (eingabeAuforderung.allValuesSet()) {
					ArrayList<DbFieldValues> problemsBun = new ArrayList<DbFieldValues>();
					//only one item here...

					TicketProcessingModelImpl auf = toCheck.get(0);
					// Walks backwards so that remove(i) does not shift entries not yet visited.
					// tblBuendel entries are split off because they are updated with a different
					// WHERE key.
					for (int i = problems.size() - 1; i >= 0; i--) {
						if ("tblBuendel".equals(problems.get(i).getTableName())) {
							problemsBun.add(problems.remove(i));

						}
					}
					if (problems.size() > 0) {
						// The database is written first. The history step is then built from the
						// model's old name, before showMandatoryValues replaces it, so its text
						// reads "old -> new".
						updateData(problems, " WHERE AufID = " + auf.getTicketId());
						for (int i = 0; i < problems.size(); i++) {
							String colName = problems.get(i).getColumnName();
							Object value = problems.get(i).getValue();
							try {
								if (TBLAUF_ITI[1].equals(colName)) {
									ReaStep step = new ReaStep(getStartClass(), this, -1, auf.getItilData().getItilType().getName() + " -> " + value, null, false, false, false,
											cache.getAction(-15), null, null, null,null, null, null,
											null, null, 0);
									getStartClass().getMainTabPanel().addRealisierung(this, auf.getTicketId().intValue(), false,
											false, null, step);
								} else if (TBLAUF_PRIO[1].equals(colName)) {
									ReaStep step = new ReaStep(getStartClass(), this, -1, auf.getPriority().getName()+" -> "+ value, null, false, false, false,
											cache.getAction(3), null, null, null,null, null, null,
											null, null, 0);
									getStartClass().getMainTabPanel().addRealisierung(this, auf.getTicketId().intValue(), false,
											false, null, step);
								}
							} catch (Exception e) {
								HelpDeskClient.stacktraceOut(e, "AuftragsListe", getStartClass());
							}
							showMandatoryValues(auf,"tblAuftraege",colName,value);
						}
					}
					if (problemsBun.size() > 0) {
						// The bundle row is matched by the ticket id.
						updateData(problemsBun, " WHERE BunID = " + auf.getTicketId());
						for (int i = 0; i < problemsBun.size(); i++) {
							showMandatoryValues(auf,"tblBuendel",problemsBun.get(i).getColumnName(),problemsBun.get(i).getValue());
						}
					}
					
					return 1;
				}
				return -1;
			}
		}
		return 0;
	}

	/**
	 * Builds "<table> SET c1 = ?, c2 = ? <where>". The table and first column come from entry 0,
	 * so the list must be non-empty and all entries must belong to that one table.
	 */
	private void updateData(ArrayList<DbFieldValues> missingMandatoryData, String where) {
		StringBuffer valueBuffer = new StringBuffer();
		valueBuffer.append(missingMandatoryData.get(0).getTableName()).append(" SET ")
				.append(missingMandatoryData.get(0).getColumnName()).append(" = ?");
		for (int i = 1; i < missingMandatoryData.size(); i++) {
			valueBuffer.append(", ").append(missingMandatoryData.get(i).getColumnName()).append(" = ?");
		}
		valueBuffer.append(where);
		CommandHandler.PreparedStatementWrapper pst = null;
		try {
			// Parameter 1 carries the statement text and the values start at 2, hence size + 1
			// parameters. Example: two values give 3 parameters, with the values at 2 and 3.
			pst = getStartClass().getCommandHandler().getPreparedStatement("HDS",
					"MetaUpdateCommand", missingMandatoryData.size() + 1, true);
			pst.setObject(1, valueBuffer.toString());
			for (int i = 0; i < missingMandatoryData.size(); i++) {
				Object obj = missingMandatoryData.get(i).getValue();
				if (obj instanceof DataObject) {
					// A DataObject is bound by its key, except when the key is -333; then its
					// value string is bound instead.
					if (((DataObject) obj).key != -333) {
						pst.setInt(i + 2, ((DataObject) obj).key);
					} else {
						pst.setObject(i + 2, ((DataObject) obj).getValueString());
					}
				} else {
					pst.setObject(i + 2, obj);
				}
			}
			pst.execute();
		} catch (Exception er) {
			HelpDeskClient.stacktraceOut(er, "AuftragsListe", getStartClass());
			JOptionPane.showMessageDialog(this, UtilFunctions.getMessageFromError(er), HelpDeskClient.getTranslation("Fehler"),
							JOptionPane.ERROR_MESSAGE);
		} finally {
			// Errors on close are swallowed.
			try {
				pst.close();
			} catch (Throwable e1) {
				//nicht zu loggen
			}
		}
	}

	/**
	 * Copies written values into the model so the view matches without a reload. Resource, ITIL
	 * type, classification and priority values must be DataObjects, and target time must be a
	 * Number. Unknown columns are ignored.
	 */
	private void showMandatoryValues(TicketProcessingModelImpl auf, String dbTable,String dbColumn, Object value) {
		if ("tblAuftraege".equals(dbTable)) {
			if (TBLAUF_RES[1].equals(dbColumn)) {
				DataObject dao = (DataObject) value;
				auf.setResource((ResourceModel)cache.getResource(dao.key));
			} else if (TBLAUF_KATEG[1].equals(dbColumn)) {
				auf.getData().setCategory(value.toString());
			} else if (TBLAUF_ITI[1].equals(dbColumn)) {
				DataObject dao = (DataObject) value;
				auf.getItilData().setItilType(cache.getItilTyp(dao.key));
			} else if (TBLAUF_KLA[1].equals(dbColumn)) {
				DataObject dao = (DataObject) value;
				auf.setClassification((ClassificationModel)cache.getClassification(dao.key));
			} else if (TBLAUF_SPEZ[1].equals(dbColumn)) {
				auf.getData().setIdentifier(value.toString());
			} else if (TBLAUF_PRIO[1].equals(dbColumn)) {
				DataObject dao = (DataObject) value;
				auf.setPriority((PriorityModel)cache.getPriority(dao.key));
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
				auf.getData().setTargetTime((Number)value);
			}
		}
	}

	/**
	 * Unknown tables or columns return false, so they always count as missing.
	 */
	private boolean hasValidValue(TicketProcessingModelImpl auf, String[] dbColumn) {
		if ("tblAuftraege".equals(dbColumn[0])) {
			if (TBLAUF_RES[1].equals(dbColumn[1])) {
				return auf.getResource().getResourceId()!=0;
			} else if (TBLAUF_KATEG[1].equals(dbColumn[1])) {
				return checkNotEmpty(auf.getData().getCategory());
			} else if (TBLAUF_ITI[1].equals(dbColumn[1])) {
				// ITIL type and priority count as set only when they differ from the system
				// default, which is 0 if the property is absent.
				return auf.getItilData().getItilType().getItilId() != getStartClass().getSystemPropertyInt(
						"opt_ItiID", 0);
			} else if (TBLAUF_KLA[1].equals(dbColumn[1])) {
				return auf.getClassification().getClassificationId() != 0;
			} else if (TBLAUF_SPEZ[1].equals(dbColumn[1])) {
				return checkNotEmpty(auf.getData().getIdentifier());
			} else if (TBLAUF_PRIO[1].equals(dbColumn[1])) {
				return auf.getPriority().getPriorityId() != getStartClass().getSystemPropertyInt(
						"opt_PriID", 0);
			}
		} else if ("tblBuendel".equals(dbColumn[0])) {
			if (TBLBUN_BUN1[1].equals(dbColumn[1])) {
				return checkNotEmpty(auf.getData().getCustomizationField1());
				
			} else if (TBLBUN_BUN2[1].equals(dbColumn[1])) {
				return checkNotEmpty(auf.getData().getCustomizationField2());
				
			} else if (TBLBUN_BUN3[1].equals(dbColumn[1])) {
				return checkNotEmpty(auf.getData().getCustomizationField3());
				
			} else if (TBLBUN_BUN4[1].equals(dbColumn[1])) {
				return checkNotEmpty(auf.getData().getCustomizationField4());
				
			} else if (TBLBUN_ZEIT[1].equals(dbColumn[1])) {
				Number num = auf.getData().getTargetTime();
				// A target time of null or 0 counts as missing.
				return (num != null) && num.intValue()!=0;
			}
		}
		return false;
	}

    /**
     * "etool" is only ever set when absent. "EListS" is reset when absent or when forced, but only
     * a forced call rebuilds the column model and shows the preview.
     */
    private void setDefaults(boolean forced){
        if (getStartClass().getUserOption("etool") == null) {
            getStartClass().setUserOption("etool", "btdtetgfitktlf");
        }

        if (forced || getStartClass().getUserOption("EListS") == null) {
            
            getStartClass().setUserOption("EListS",
                            "0;t;22;1;t;22;3;t;22;2;f;22;13;t;48;5;t;265;4;t;118;6;t;93;12;t;91;8;t;89;7;t;100;36;t;22;37;t;65;38;t;30;9;f;50;10;f;50;11;f;89;14;f;50;15;f;50;16;f;50;17;f;50;18;f;50;19;f;50;20;f;50;21;f;50;22;f;50;23;f;50;24;f;50;25;f;50;26;f;50;27;f;50;28;f;50;29;f;50;30;f;50;31;f;50;32;f;50;33;f;22;34;f;22;35;f;50;39;f;50;40;f;40;41;f;40;42;f;50;43;f;22;44;f;50");

			  //neues modell mit defaultwerten 
            if (forced) {
                tabelle.setColumnModel(OrderDataTableColumnModel.getOrderTableColumnModel(getStartClass(), this, settings.getTableFormattingInfos(), pluginColumns));
				configPreviewPanel(true);
    	        
            }
        }
    }
    

	private void prepareEskalationAndDeadlineDisplay() {
		if (settings.isTableShowing()) {
			new TimelineDataLoader(settings.getTableFormattingInfos(), tabelle, getStartClass()).startIfNeeded(true);
		}
	}

	private void addViewMenu(JPopupMenu pm) {
		addMenue(HelpDeskClient.getTranslation("207"), 1, pm);
		addMenue(getStartClass().getInstanceProperty("xSetx14"), 2, pm);

		addMenue(getStartClass().getInstanceProperty("xSetx1"), 5, pm);

		addMenue(getStartClass().getInstanceProperty("xSetx15"), 4, pm);

		addMenue(getStartClass().getInstanceProperty("xSetx25"), 3, pm);

		addMenue(getStartClass().getInstanceProperty("xSetx16"), 6, pm);
		addMenue(getStartClass().getInstanceProperty("xSetx29"), 7, pm);

		addMenue(displayableFreiName, 8, treePopup);

	}


	private void addMenue(String caption, int selectionComperator, JPopupMenu pm) {
            int val = settings.getPrimaryLevelTyp();
		JMenu men = new JMenu(caption);
		if (val == selectionComperator) {
			men.setIcon(checked);
		}
		addSubMenus(selectionComperator, men);
		pm.add(men);
	}

	private void addMenItem(int primtTyp, int viewTyp, String text, JMenu subMen) {
		// Encodes primary level and view as primary * 10 + view; e.g. primary 2, view 5 gives 25.
		// changeView reads it back from the "TreeSelectionValue_" action command, which works
		// while views stay below 10.
		int value = primtTyp * 10 + viewTyp;
		JRadioButtonMenuItem rbmi = HelpDeskClient
						.getRadioMenuItem(group, text, "TreeSelectionValue_" + String.valueOf(value),
										value == settings.getDisplayType(), this);
		if (rbmi.isSelected()) {
			currentRBMI = rbmi;
		}
		subMen.add(rbmi);
	}

	/**
	 * Each submenu offers every view except its own primary level.
	 */
	private void addSubMenus(int selectionComperator, JMenu subMen) {
		if (selectionComperator != 1)
			addMenItem(selectionComperator, 1, HelpDeskClient.getTranslation("207"), subMen);
		if (selectionComperator != 2)
			addMenItem(selectionComperator, 2, getStartClass().getInstanceProperty("xSetx14"),
							subMen);
		if (selectionComperator != 5)
			addMenItem(selectionComperator, 5, getStartClass().getInstanceProperty("xSetx1"),
							subMen);
		if (selectionComperator != 4)
			addMenItem(selectionComperator, 4, getStartClass().getInstanceProperty("xSetx15"),
							subMen);
		if (selectionComperator != 3)
			addMenItem(selectionComperator, 3, getStartClass().getInstanceProperty("xSetx25"),
							subMen);
		if (selectionComperator != 6)
			addMenItem(selectionComperator, 6, getStartClass().getInstanceProperty("xSetx16"),
							subMen);
		if (selectionComperator != 7)
			addMenItem(selectionComperator, 7, getStartClass().getInstanceProperty("xSetx29"),
							subMen);
		if (selectionComperator != 8)
			addMenItem(selectionComperator, 8, displayableFreiName, subMen);
	}


	private String getMenueDisplayName(String dbfeld) {
		if (dbfeld.endsWith("bunfeld1")) {
			return getStartClass().getInstanceProperty("xSetx17");
		} else if (dbfeld.endsWith("bunfeld2")) {
			return getStartClass().getInstanceProperty("xSetx18");
		} else if (dbfeld.endsWith("bunfeld3")) {
			return getStartClass().getInstanceProperty("xSetx19");
		} else if (dbfeld.endsWith("bunfeld4")) {
			return getStartClass().getInstanceProperty("xSetx20");
		} else if (dbfeld.endsWith(".frei1")) {
			return getStartClass().getInstanceProperty("xSetx2");
		} else if (dbfeld.endsWith(".frei2")) {
			return getStartClass().getInstanceProperty("xSetx3");
		} else if (dbfeld.endsWith(".frei3")) {
			return getStartClass().getInstanceProperty("xSetx4");
		} else if (dbfeld.endsWith(".frei4")) {
			return getStartClass().getInstanceProperty("xSetx5");
		} else if (dbfeld.endsWith(".frei5")) {
			return getStartClass().getInstanceProperty("xSetx6");
		} else if (dbfeld.endsWith(".spezfeld")) {
			return getStartClass().getInstanceProperty("xSetx13");
		} else if (dbfeld.endsWith(".kostenstelle")) {
			return getStartClass().getInstanceProperty("xSetx46");
		} else if (dbfeld.endsWith(".abteilung")) {
			return getStartClass().getInstanceProperty("xSetx45");
		} else if (dbfeld.endsWith(".bearbeiter")) {
			return HelpDeskClient.getTranslation("Men7");
		} else {
			return HelpDeskClient.getTranslation("Auswahl");
		}

	}

    /**
     * Null gives 15, and values of 10 or more pass through. 0 to 4 map to two-digit codes, e.g.
     * "3" gives 12, while 5 to 9 come back unchanged. Non-numeric text throws
     * NumberFormatException.
     */
    public static int getViewOption(String prop){
        int sv = 15;
        if (prop != null) {
            sv = Integer.parseInt(prop);
            if (sv < 10) {
                switch (sv) {
                    case 0:
                        sv = 15;
                        break;

                    case 1:
                        sv = 51;
                        break;

                    case 2:
                        sv = 14;
                        break;

                    case 3:
                        sv = 12;
                        break;
                    case 4:
                        sv = 21;
                        break;
                }
            }
        }
        return sv;
    }


    public void changeView(JRadioButtonMenuItem newSelection) {
        // The check icon moves between parent menus before the early return below.
        JMenu newMen = (JMenu) ((JPopupMenu)newSelection.getParent()).getInvoker();
        JMenu oldMen = (JMenu) ((JPopupMenu)currentRBMI.getParent()).getInvoker();
        if (newMen != oldMen) {
            newMen.setIcon(checked);
            oldMen.setIcon(null);
        }
        // Strips the prefix to recover the code built in addMenItem.
        int newOption = Integer.parseInt(newSelection.getActionCommand().substring("TreeSelectionValue_".length()));
        if (newOption == settings.getDisplayType()) {
            return;
        }
        settings.setDisplayType(newOption);
        getStartClass().setUserOption("ETreeSel", String.valueOf(newOption));
        showView(false);
        
        // Updated only after showView, so the old item is still known during the switch.
        currentRBMI = newSelection;
    }




    @Override
    public void valueChanged(TreeSelectionEvent evt) {
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) evt.getPath().getLastPathComponent();
        // nodeToSelect is stored even when the selection was cleared or the event is consumed.
        nodeToSelect = (OrderTreeNode) node.getUserObject();
        if (evt.getNewLeadSelectionPath() == null || settings.consumeEvent(nodeToSelect)) {
            return;
        }
        if (nodeToSelect.isWorkflowNode()) {
            loadWorkflowDaten(nodeToSelect.getKeyValue());
            // Workflow nodes load workflow data, and bundling stays disabled for them.
            buendelnBtn.setEnabled(false);
        } else {
            prepareLoadList();
            new TimelineDataLoader(settings.getTableFormattingInfos(), tabelle, getStartClass()).startIfNeeded(true);
        }
    }
	  
  
  private void configPreviewPanel(boolean visible) {
    if (visible) {
      verticalSplit.setDividerSize(5);
      // The divider position is kept as a percent of the split height; the default is 60.
      currentVertical = getStartClass().getUserProfilInt("ERechtsSplit", 60);
      double doubl = currentVertical / 100d;
      verticalSplit.setDividerLocation(doubl);
    }
    else {
    	if (verticalSplit.getDividerLocation() > 0) {
    		int height = verticalSplit.getHeight();
    		// Size and visibility are saved only when the split is taller than 100 and the divider
    		// is placed.
    		if (height > 100) {
    			// Adds the divider size back before scaling, and integer division truncates.
    			// Example: divider at 295 in a height of 600 gives 300 * 100 / 600 = 50.
    			int zwischen = (verticalSplit.getDividerLocation() + 5) * 100;
    			int vp = zwischen / height;
      		
			  getStartClass().setUserOption("ERechtsSplit", String.valueOf(vp));
			  getStartClass().setUserOption("EPView", "f");
    		}
    	}
      verticalSplit.setDividerSize(0);
    
    }
    previewPane.setVisible(visible);
    // The preview shows a ticket only when exactly one is selected.
    previewPane.setCall((listSelection.size() == 1?listSelection.get(0):null), false);
    
  }

  private void checkNameChanges() {
      DefaultTreeModel model = (DefaultTreeModel)getTree().getModel();
      // Renames the nodes in place, starting at the root.
      OrderTreeBuilder.renameNodes(model, (DefaultMutableTreeNode)model.getRoot());
  }
}
