/*
 * Provides the modal editor for helpdesk processes: a sorted list of process names on the left,
 * the task graph of the selected process in the center, and a validation status line with buttons
 * at the bottom. List selection loads a process by name into processComp, and edits made there
 * come back as property events that turn the shared Command.SAVE action on. stateChanged then
 * recomputes which commands are enabled and revalidates. Whenever SAVE is enabled, any switch away
 * from the current process (new, duplicate, close, reselect) first asks to save or reset, and
 * continues only from that operation's success callback. All database work runs through call(),
 * which hands a MyCallback to LockPane.
 */
package com.inet.helpdesk.plugins.process.client.gui;

import com.inet.guilib.AsyncCallback;
import com.inet.guilib.AsyncWorker;
import com.inet.guilib.LockPane;
import com.inet.helpdesk.core.ClientLogger;
import com.inet.helpdesk.core.TicketVetoException;
import com.inet.helpdesk.core.components.EditableList;
import com.inet.helpdesk.core.provider.HelpdeskProvider;
import com.inet.helpdesk.plugin.ExtensionComponentFactory;
import com.inet.helpdesk.plugin.InjectingFactory;
import com.inet.helpdesk.plugin.PluginManager;
import com.inet.helpdesk.plugin.extensionpoint.CustomResourceExtension;
import com.inet.helpdesk.plugins.process.client.Command;
import com.inet.helpdesk.plugins.process.client.ProcessReloadListener;
import com.inet.helpdesk.plugins.process.client.ProcessUtils;
import com.inet.helpdesk.plugins.process.client.i18n.Msg;
import com.inet.helpdesk.plugins.process.model.ActionVO;
import com.inet.helpdesk.plugins.process.model.ProcessDataVO;
import com.inet.helpdesk.plugins.process.model.TaskVO;
import com.inet.helpdesk.plugins.process.shared.ProcessToolbarExtension;
import com.inet.helpdesk.plugins.process.shared.ProcessValidator;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The dialog for processing all {@link ProcessComp} related functions.
 */
public class ProcessDialog extends JDialog implements ActionListener, ChangeListener, Constants {

	/**
	 * Receives errors through logError, such as failures while creating a new process.
	 */
	private final ClientLogger logger;

	private StatusLabel statusLabel;
	private EditableList processList;
	private ProcessComp processComp;
	private HelpdeskProvider provider;
	private Msg msg;
	private PluginManager pluginManager;
	private InjectingFactory factory;
	/**
	 * Set in initGUI once at least one ProcessToolbarExtension action is added to the task
	 * toolbar; stays false if there are none.
	 */
	private boolean supportsDynamicResources;
	
	/*
	 * key=plugin ID value={display name, categoryIcon}
	 */
	private Map<String, CustomResourceInfo> resourceTypes = new TreeMap<String, CustomResourceInfo>();
	/**
	 * Fallback name and icon for the null category and for unknown IDs; also the icon for
	 * extensions that have no icon path.
	 */
	private CustomResourceInfo defaultInfo;
	/**
	 * Stays null when no toolbar component is named after Command.DUPLICATE, in which case
	 * setDuplicateButtonEnabled does nothing.
	 */
	private JButton duplicateButton;

	/**
	 * Creates a dialog for all Process related functions.
	 * 
	 * @param provider
	 *            the helpdesk client side implementation.
	 * @param msg
	 *            the localized messages with client assigned keys.
	 * @param pluginManager
	 *            the plugin manager
	 * @param factory
	 *            the CDI factory.
	 * @param logger
	 *            the client logger
	 */
	public ProcessDialog(final HelpdeskProvider provider, final Msg msg, final PluginManager pluginManager,
			final InjectingFactory factory, final ClientLogger logger) {
		super(provider.getConfigurationProvider().getFrame(), msg.getMsg("Processes"), true);
		this.provider = provider;
		this.msg = msg;
		this.pluginManager = pluginManager;
		this.factory = factory;
		this.logger = logger;
		statusLabel = new StatusLabel();
		// The list, processComp and defaultInfo must exist before initGUI, which wraps them in
		// scroll panes and reads defaultInfo.categoryIcon.
		processList = ProcessUtils.createProcessList(this, provider.getComponentProvider());
		processComp = new ProcessComp(this, provider, msg, pluginManager);
		defaultInfo = 
		        new CustomResourceInfo(msg.getMsg("Resources"), provider.getConfigurationProvider().getImage("resources_16.gif"));
		// Order matters: initGUI builds the components, initListeners wires them, and setData
		// loads the names, whose first selection already relies on the listeners.
		initGUI();
		initListeners();
		setData();
	}

    @SuppressWarnings("javadoc")
    public void logError(final Throwable er) {
        this.logger.error(er, "ProcessDialog");
    }

	/**
	 * Creates the GUI and assigns all actions and listeners.
	 */
	private void initGUI() {
		((JComponent) getContentPane()).setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		getContentPane().setLayout(new BorderLayout(10, 10));

		JPanel pLeft = new JPanel(new BorderLayout(10, 10)) {
			@Override
			public Dimension getPreferredSize() {
				return new Dimension(250, super.getPreferredSize().height);
			}
		};
		JScrollPane spLeft = new JScrollPane(processList);
		spLeft.getViewport().setBackground(processList.getBackground());

		JComponent toolBar = ProcessUtils.createToolbar(this);
		pLeft.add(toolBar, BorderLayout.NORTH);
		Component[] components = toolBar.getComponents();
		for (Component component : components) {
            // Finds the duplicate button by component name so doDuplicate can disable it while a
            // copy is being made.
            if (component.getName().equals(Command.DUPLICATE.name())) {
                duplicateButton = (JButton) component;
            }
        }
		pLeft.add(spLeft, BorderLayout.CENTER);

		getContentPane().add(pLeft, BorderLayout.WEST);

		JPanel pRigth = new JPanel(new BorderLayout(10, 10));

		JToolBar toolbar = (JToolBar) ProcessUtils
				.createTaskToolbar(this);
		// Registers the reload listener for processComp with the injecting factory before the
		// toolbar extension actions are created.
		factory.setupSingletonInstance(new ProcessReloadListener(processComp));
        ExtensionComponentFactory componentFactory = new ExtensionComponentFactory(pluginManager, factory);
		for (Action lazyAction : componentFactory.createLazyActions(ProcessToolbarExtension.class)) {
		    toolbar.add(lazyAction);
		    // One toolbar extension action is enough to switch dynamic resources on.
		    supportsDynamicResources = true;
		}
		
		for (CustomResourceExtension cre : pluginManager.getExtensionsByPoint(CustomResourceExtension.class)) {
		    String pluginID = pluginManager.getPluginIDForExtension(cre);
		    ImageIcon categoryIcon = defaultInfo.categoryIcon;
		    
		    if (cre.getIconPath() != null) {
		        // Extensions without an icon path keep the default resources icon.
		        categoryIcon = componentFactory.createLazyIcon(cre);
		    }
		    CustomResourceInfo info = new CustomResourceInfo(cre.getCategoryName(), categoryIcon);
		    resourceTypes.put(pluginID, info);
		}
		
		pRigth.add(toolbar, BorderLayout.NORTH);

		pRigth.add(new JScrollPane(processComp), BorderLayout.CENTER);

		getContentPane().add(pRigth, BorderLayout.CENTER);

		JPanel pSouth = new JPanel(new BorderLayout(0, 0));
		pSouth.add(statusLabel, BorderLayout.CENTER);
		pSouth.add(ProcessUtils.createButtonBar(this), BorderLayout.EAST);

		getContentPane().add(pSouth, BorderLayout.SOUTH);

	}

	/**
	 * Init all Listener.
	 */
	private void initListeners() {

		// close event
		final WindowAdapter windowListener = new WindowAdapter() {
			public void windowClosing(final WindowEvent e) {
				final ProcessDataVO vo = getCurrentProcessVO();
				// SAVE being enabled marks unsaved changes; without a loaded process or changes
				// the dialog closes right away.
				if (vo != null && Command.SAVE.getAction().isEnabled()) {
					final Boolean b = ProcessUtils.processSaveConfirmDialog(ProcessDialog.this);
					// A null answer means the user cancelled, so the dialog stays open.
					if (b != null) {
						if (b) {
							call(new MyCallback<Void, Void>() {
								public Void call() throws Exception {
									ProcessUtils.getDBAccessor().save(vo);
									return null;
								}

								public void onSuccess(final Void t) {
									// Closes only after a successful save; on failure MyCallback
									// shows the error and the dialog stays open.
									actionCloseWindow();
								}
							});
						} else {
							actionCloseWindow();
						}
					}
				} else {
					actionCloseWindow();
				}
			}
		};
		addWindowListener(windowListener);

		// escape event
		KeyStroke ksEscape = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(ksEscape, "escape");
		getRootPane().getActionMap().put("escape", new AbstractAction() {
			public void actionPerformed(final ActionEvent e) {
				// Escape reuses the close handler so unsaved changes are offered for saving here
				// as well; the handler never reads its event, so null is fine.
				windowListener.windowClosing(null);
			}
		});

		// F1 - help
		KeyStroke ksHelp = KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0);
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(ksHelp, "help");
		getRootPane().getActionMap().put("help", Command.HELP.getAction());

		processList.addMouseListener(new MouseAdapter() {
			public void mouseReleased(final MouseEvent e) {
				// Checked on both press and release because platforms differ on which mouse event
				// is the popup trigger.
				openPopup(e);
			}

			public void mousePressed(final MouseEvent e) {
				openPopup(e);
			}

			private void openPopup(final MouseEvent e) {
				if (e.isPopupTrigger()) {
					JPopupMenu popup = new JPopupMenu();
					for (final Command c : new Command[] { Command.NEW, Command.DUPLICATE, Command.SAVE,
							Command.DELETE }) {
						popup.add(new AbstractAction(msg.getMsg(c.getI18n()), null) {
							{
								// The command name becomes the action command, which
								// actionPerformed turns back into the enum with Command.valueOf.
								putValue(ACTION_COMMAND_KEY, c.name());
								putValue(SMALL_ICON, c.getAction().getValue(SMALL_ICON));
							}

							@Override
							public void actionPerformed(final ActionEvent ae) {
								ProcessDialog.this.actionPerformed(ae);
							}

							@Override
							public boolean isEnabled() {
								// Mirrors the shared command action at the moment the menu asks,
								// so menu items match the toolbar state.
								return c.getAction().isEnabled();
							}
						});
					}
					popup.addSeparator();
					popup.add(new AbstractAction(msg.getMsg("Rename"), null) {
						{
							// Computed once when the menu is built; the menu is rebuilt for every
							// trigger.
							setEnabled(processList.getSelectedIndex() != -1);
						}

						@Override
						public void actionPerformed(final ActionEvent ae) {
							final int selIndex = processList.getSelectedIndex();
							if (selIndex != -1) {
								processList.editCellAt(selIndex, null);
							}
						}
					});
					popup.show(processList, e.getX(), e.getY());
				}
			}
		});

		processList.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

			public void valueChanged(final ListSelectionEvent e) {
				if (!e.getValueIsAdjusting()) {
					final int selIndex = processList.getSelectedIndex();
					if (selIndex != -1) {
					    // Before the new process loads, remembers the name of the task selected in
					    // the outgoing process, keyed by its ID, or null when no task is selected.
					    final ProcessDataVO procVO = getCurrentProcessVO();
					    if (procVO != null) {
					        
					        final TaskComp selTask = ProcessUtils.getSelectedTaskComp(processComp);
					        final Integer key = Integer.valueOf(procVO.getId());
					        final String value = selTask != null ? selTask.getTaskVO().getName() : null;
					        processComp.getSelectedTaskMap().put(key, value);
					    }

						// Looks the process up by the display name in the list row, so list names
						// must be unique.
						final String name = (String) processList.getModel().getElementAt(selIndex);
						call(new MyCallback<ProcessDataVO, Void>() {
							public ProcessDataVO call() throws Exception {
								return ProcessUtils.getDBAccessor().findByName(name);
							}

							public void onSuccess(final ProcessDataVO vo) {
								// The property listener is detached while the new process loads,
								// so load-time events cannot enable SAVE; the state is then reset
								// to unchanged before the listener is attached again.
								processComp.removePropertyChangeListener(propListener);
								processComp.setProcessVO(vo);
								stateChanged(new ProcessEvent("CHANGE_PROCESS_STATE", Boolean.FALSE));
								processComp.addPropertyChangeListener(propListener);
							}
						});
					} else {
						// With no selection the editor is cleared and only the command states are
						// refreshed.
						processComp.setProcessVO(null);
						stateChanged(new ProcessEvent(""));
					}
				}
			}
		});
		
		processComp.addPropertyChangeListener(propListener);
	}

	/*
	 * ui processComponent event
	 */
	private PropertyChangeListener propListener = new PropertyChangeListener() {

		@Override
		public void propertyChange(final PropertyChangeEvent evt) {
			if ("CHANGE_PROCESS_STATE".equals(evt.getPropertyName())) {
				// The new value is expected to be a Boolean, because stateChanged casts the event
				// source to Boolean for this name.
				stateChanged(new ProcessEvent("CHANGE_PROCESS_STATE", evt.getNewValue()));
			} else if ("PROP_OPEN_TASK".equals(evt.getPropertyName())) {
				// The new value may be a TaskComp to edit, or something else for a new task; see
				// actionOpenTaskDialog.
				actionOpenTaskDialog(evt.getNewValue());
			} else if ("CHANGE_TASK_SELECTION".equals(evt.getPropertyName())) {
				ProcessUtils.updateGUI(processComp);
				stateChanged(new ProcessEvent(""));
			}
		}
	};

	/**
	 * Sets the data.
	 */
	private void setData() {
		call(new MyCallback<List<String>, Void>() {
			public List<String> call() throws Exception {
				// Resources are loaded in the same locked call before the process names; the
				// return value is not used here.
				processComp.getRessources();
				final List<String> names = ProcessUtils.getDBAccessor().getAllNames();
				return names;
			}

			public void onSuccess(final List<String> names) {
				for (String name : names) {
					processList.addValue(name);
				}
				processList.sort();
				if (!names.isEmpty()) {
					// Selecting the first row fires the selection listener, which loads that
					// process; an empty list leaves the editor blank.
					processList.setSelectedIndex(0);
				}
			}
		});
	}

	/**
	 * Gets the StatusLabel.
	 * 
	 * @return the label
	 */
	public StatusLabel getStatusLabel() {
		return statusLabel;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent
	 * )
	 */
	public void actionPerformed(final ActionEvent e) {
		// Command.valueOf throws IllegalArgumentException for action commands that are not Command
		// names; the default branch covers enum constants with no case here.
		final Command command = Command.valueOf(e.getActionCommand());
		switch (command) {
		case NEW:
			actionNew();
			break;
		case DUPLICATE:
			actionDuplicate();
			break;
		case SAVE:
			actionSave();
			break;
		case DELETE:
			actionDelete();
			break;
		case HELP:
			actionHelp();
			break;
		case NEW_TASK:
			actionOpenTaskDialog(null);
			break;
		case CANCEL:
			actionCloseWindow();
			break;
		case OK:
			actionOK();
			break;
		case COPY_TASK:
		case EDIT_TASK:
		case DELETE_TASK:
		case SET_START:
			// Task commands are sent on with the selected TaskComp as the event source; they do
			// nothing when no task is selected.
			final TaskComp selTask = ProcessUtils.getSelectedTaskComp(processComp);
			if (selTask != null) {
				processComp.actionPerformed(new ActionEvent(selTask, e.getID(), e.getActionCommand()));
			}
			break;
		case PASTE_TASK:
		case EXPAND:
		case REDUCE:
        case UNDO:
        case REDO:
			processComp.actionPerformed(e);
			break;
		default:
			throw new IllegalArgumentException("unknown command '" + command.name() + "'");
		}
	}

	private void actionHelp() {
		provider.getComponentProvider().showPluginHelp("process", "index.html", this);
	}

	/**
	 * The action 'new'.
	 */
	private void actionNew() {
		// With unsaved changes the user chooses save (true), discard (false) or cancel (null); the
		// new process is created only from the success callback of the save or reset.
		if (Command.SAVE.getAction().isEnabled()) {
			final Boolean b = ProcessUtils.processSaveConfirmDialog(this);
			if (b != null) {
				ActionListener alNotify = new ActionListener() {
					public void actionPerformed(final ActionEvent e) {
						call(createByNameCallback());
					}
				};

				if (b) {
					actionSave(alNotify);
				} else {
					actionReset(alNotify);
				}
			}
		} else {
			call(createByNameCallback());
		}
	}
	
	private AsyncCallback<ProcessDataVO, Void> createByNameCallback() {
		return new MyCallback<ProcessDataVO, Void>() {
			public ProcessDataVO call() throws Exception {
				// Reads the current names from the database so getUnlikeName can pick one that
				// does not collide with them.
				List<String> names = ProcessUtils.getDBAccessor().getAllNames();
				String newName = ProcessUtils.getUnlikeName(msg.getMsg("Process"),
						names.toArray(new String[0]));
				final ProcessDataVO createVO = ProcessUtils.getDBAccessor()
						.createByName(newName);
				// Each new process starts with a single start task named from the Task message,
				// holding copies of every action flagged as a main action.
				TaskVO taskVO = new TaskVO();
				taskVO.setStart(true);
				taskVO.setName(msg.getMsg("Task"));
				for (ActionVO actionVO : ProcessUtils.getAllActions(provider.getDataProvider())) {
					if (actionVO.isMainAction()) {
						taskVO.getActions().add(actionVO.copy());
					}
				}
				createVO.getTasks().add(taskVO);
				// Saved right away, so the new process exists in the database before it appears in
				// the list.
				ProcessUtils.getDBAccessor().save(createVO);
				return createVO;
			}

			public void onFailure(final Throwable caught) {
				logError(caught);
			}

			public void onSuccess(final ProcessDataVO vo) {
				processList.addValue(vo.getName());
				// New entries are appended at the end; selecting that row loads the process
				// through the selection listener, and the inline editor opens so the user can
				// rename it.
				int index = processList.getModel().getSize() - 1;
				processList.setSelectedIndex(index);
				processList.ensureIndexIsVisible(index);
				processList.editCellAt(index, null);
				stateChanged(new ProcessEvent("CHANGE_PROCESS_STATE", Boolean.FALSE));
				ProcessUtils.reloadList(ProcessDialog.this, processList);
			}
		};
	}

	/**
	 * The action 'save'.
	 * 
	 * @param notify
	 *            the notify listener for several cases. E.g. calls of
	 *            {@link #actionNew()}, {@link #actionOK()}.
	 */
	private void actionSave(final ActionListener... notify) {
		final ProcessDataVO vo = getCurrentProcessVO();
		if (vo != null) {
		    MyCallback<Void, Void> save = new MyCallback<Void,Void>() {
                @Override
                public Void call() throws Exception {
                    // A non-null message code means saving would touch tickets in states the
                    // changed process no longer allows, so the user must confirm first.
                    final String msgCode = ProcessUtils.getDBAccessor().getTicketResetWarningMessage(vo);
                    if(msgCode != null) {
                        // Carries the dialog answer from the invokeAndWait runnable back to this
                        // thread, which waits until the user has answered.
                        final AtomicInteger optionResult = new AtomicInteger();
                        // Swing is used here inside call() of the LockPane, so the dialog is created on the EDT.
                        SwingUtilities.invokeAndWait(new Runnable() {
                            public void run()
                            {
                                optionResult.set(JOptionPane.showConfirmDialog(
                                        ProcessDialog.this, 
                                        msg.getMsg(msgCode, new Object[]{vo.getName()}),
                                        msg.getMsg("ProcessSaveResetTaskTitle"),
                                        JOptionPane.YES_NO_OPTION,
                                        JOptionPane.QUESTION_MESSAGE));
                            }});
                        
                        if(optionResult.get() == JOptionPane.YES_OPTION) {
                            try {
                                // On Yes the affected tickets are reset before the process itself
                                // is saved.
                                ProcessUtils.getDBAccessor().resetTicketsInInvalidState(vo);
                            } catch (IOException e) {
                                throw e;
                            }
                        } else {
                            // On No the save is aborted by this exception, which onFailure below
                            // swallows without an error dialog.
                            throw new TicketVetoException();
                        }
                    }
                    ProcessUtils.getDBAccessor().save(vo);
                    return null;
                }

                public void onSuccess(final Void t) {
                    stateChanged(new ProcessEvent("CHANGE_PROCESS_STATE", Boolean.FALSE));
                    if (notify != null) {
                        for (ActionListener al : notify) {
                            // Notify listeners run only after a successful save, so follow-up
                            // actions such as closing never happen on failure.
                            al.actionPerformed(null); // call after save, if properly saved
                        }
                    }
                    // Refreshes the list after a save, for instance when the process name changed.
                    ProcessUtils.reloadList(ProcessDialog.this, processList);
                }
                
                public void onFailure(Throwable th)
                {
                    if(th instanceof TicketVetoException) {
                        // The user declined the ticket reset, so nothing is shown and the list is
                        // left as it is.
                        return;
                    }
                    super.onFailure(th);
                    // Other failures show the error and reload the list so it matches the stored
                    // data again.
                    ProcessUtils.reloadList(ProcessDialog.this, processList);
                }
            };
			call(save);
		}
	}

	/**
	 * The action 'delete'
	 */
	private void actionDelete() {
		final ProcessDataVO vo = getCurrentProcessVO();
		if (vo != null) {
			int result = JOptionPane.showConfirmDialog(ProcessDialog.this,
					msg.getMsg("ProcessDelete", new Object[] { vo.getName() }), msg.getMsg("ProcessDeleteTitle"),
					JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
			// Any answer other than Yes, including closing the dialog, cancels the delete.
			if (result != JOptionPane.YES_OPTION) {
				return;
			}
			
			call(new MyCallback<Void, Void>() {
				public Void call() throws Exception {
					ProcessUtils.getDBAccessor().delete(vo);
					// Also drops the remembered task selection for the deleted process ID.
					processComp.getSelectedTaskMap().remove(Integer.valueOf(vo.getId()));
					return null;
				}

				public void onSuccess(final Void t) {
					processComp.setProcessVO(null);
					deleteAndSetNewSelection();
				}
			});
		} else {
			// With no process loaded only the selected list row is removed.
			deleteAndSetNewSelection();
		}
	}

	/**
	 * A action 'duplicate'.
	 */
	private void actionDuplicate() {
		if (getCurrentProcessVO() != null) {
			// Same save, discard or cancel prompt as actionNew; the copy is made after the save or
			// reset has succeeded.
			if (Command.SAVE.getAction().isEnabled()) {
				final Boolean b = ProcessUtils.processSaveConfirmDialog(this);
				if (b != null) {
					ActionListener alNotify = new ActionListener() {
						public void actionPerformed(final ActionEvent e) {
							doDuplicate();
						}
					};

					if (b) {
						actionSave(alNotify);
					} else {
						actionReset(alNotify);
					}
				}
			} else {
				doDuplicate();
			}
		}
	}
	
    /**
     * Enables or disables the duplicate button on the EDT.
     * @param enabled  the state
     */
    private void setDuplicateButtonEnabled(final boolean enabled)
    {
        if (duplicateButton != null)
        {
            // Uses invokeLater because it is called from doDuplicate's call(), which runs off the
            // EDT.
            SwingUtilities.invokeLater(new Runnable()
            {

                public void run()
                {
                    duplicateButton.setEnabled(enabled);
                    
                }});
        }
    }
	
	private void doDuplicate() {
		final ProcessDataVO vo = getCurrentProcessVO();
		// May be null here when the reset or save before it left no loaded process.
		if (vo == null) {
			return;
		}
		
		call(new MyCallback<ProcessDataVO, Void>() {
			public ProcessDataVO call() throws Exception {

			    // Runs off the EDT inside call(), so the button change is posted with invokeLater;
			    // it is re-enabled in onSuccess and onFailure.
			    setDuplicateButtonEnabled(false);
			    List<String> names = ProcessUtils.getDBAccessor().getAllNames();
				String newName = ProcessUtils.getUnlikeName(msg.getMsg("Process"),
						names.toArray(new String[0]));
				// createByName reserves a fresh ID and unique name; the copy takes both, so the
				// source process keeps its own row.
				final ProcessDataVO newVO = ProcessUtils.getDBAccessor()
						.createByName(newName);
				final ProcessDataVO copy = vo.copy();
				copy.setId(newVO.getId());
				copy.setName(newVO.getName());
				ProcessUtils.getDBAccessor().save(copy);
				return copy;
			}

			public void onSuccess(final ProcessDataVO copy) {
				processList.addValue(copy.getName());
				int index = processList.getModel().getSize() - 1;
				processList.setSelectedIndex(index);
				processList.ensureIndexIsVisible(index);
				processList.editCellAt(index, null);
				stateChanged(new ProcessEvent("CHANGE_PROCESS_STATE", Boolean.FALSE));
				ProcessUtils.reloadList(ProcessDialog.this, processList);
				// The button is enabled again on both success and failure, so a failed copy cannot
				// leave it disabled.
				setDuplicateButtonEnabled(true);
			}

			public void onFailure(final Throwable th) {
				super.onFailure(th);
				setDuplicateButtonEnabled(true);
			}
		});
	}

	/**
	 * Deletes the current selected process and sets a new selection.
	 */
	private void deleteAndSetNewSelection() {
		int selIndex = processList.getSelectedIndex();
		if (selIndex != -1) {
			// Removes the selected row, if any, before SAVE is reset to unchanged.
			processList.removeValueAt(selIndex);
		}

		stateChanged(new ProcessEvent("CHANGE_PROCESS_STATE", Boolean.FALSE));

		int size = processList.getModel().getSize();
		if (size > 0) {
			// Moves to the previous row, or to the first row when there is none. Example: rows A,
			// B, C with C (index 2) removed leaves size 2 and selects B at index 1; with A (index
			// 0) removed, prevIndex is -1, so index 0 (now B) is selected.
			int prevIndex = selIndex - 1;
			if (prevIndex >= 0 && prevIndex < size) {
				selIndex = prevIndex;
			} else if (selIndex < 0 || selIndex >= size) {
				selIndex = 0;
			}
			processList.setSelectedIndex(selIndex);
			processList.ensureIndexIsVisible(selIndex);
		}
	}

	/**
	 * Opens a task dialog for entering or editing a task.
	 * 
	 * @param source
	 *            the {@link TaskComp} to edit, or <code>null</code> or a
	 *            mouse event for creating a new Task.
	 */
	private void actionOpenTaskDialog(final Object source) {
		// A TaskComp source means edit; null (toolbar) or a MouseEvent (new task at the click
		// point) means create.
		TaskComp taskComp = source instanceof TaskComp ? (TaskComp) source : null;

		boolean bNew = taskComp == null;

		TaskDialog d = new TaskDialog(provider, processComp, bNew ? null : taskComp.getTaskVO(), msg);
		d.pack();
		d.setLocationRelativeTo(ProcessDialog.this);
		d.setVisible(true);
		// Read right after setVisible returns; a null result is treated as cancel and changes
		// nothing.
		TaskVO result = d.getTaskVO();
		if (result != null) {
			if (bNew) {
				// A new task becomes the start task only when the process view has no components
				// yet.
				result.setStart(processComp.getComponentCount() == 0);
				Point location = source instanceof MouseEvent ? ((MouseEvent) source).getPoint() : null;
				TaskComp newTaskComp = processComp.addTaskComp(result, location);
				newTaskComp.setSelected(true);
				processComp.scrollRectToVisible(newTaskComp.getBounds());
			} else {
				result.setStart(taskComp.getTaskVO().isStart());
				String oldName = taskComp.getTaskVO().getName();
				String newName = result.getName();
				// Keeps links valid by replacing the old task name with the new one in every link
				// before the edited task is put in place; the start flag is kept from the old
				// task.
				ProcessUtils.renameInLinks(oldName, newName, processComp.getLinkVOs());
				taskComp.setTaskVO(result);
			}
			ProcessUtils.updateGUI(processComp);
		}
	}

	/**
	 * Closes the window.
	 */
	private void actionCloseWindow() {
		dispose();
	}

	/**
	 * The action OK.
	 */
	private void actionOK() {
		// Closes only after a successful save; a declined ticket reset or a failed save leaves the
		// dialog open.
		if (Command.SAVE.getAction().isEnabled()) {
			actionSave(new ActionListener() {
				public void actionPerformed(final ActionEvent e) {
					actionCloseWindow();
				}
			});
		} else {
			actionCloseWindow();
		}
	}

	/**
	 * Reset the target name.
	 * 
	 * @param notify
	 *            the notify listener for several cases. E.g. calls of
	 *            {@link #actionNew()}, {@link #actionDuplicate()}.
	 */
	private void actionReset(final ActionListener... notify) {
		final ProcessDataVO vo = getCurrentProcessVO();
		if(vo != null) {
			call(new MyCallback<ProcessDataVO, Void>() {
				public ProcessDataVO call() throws Exception {
					// Reloads the stored version by ID, but only its name is copied back, into
					// both the current object and its list row.
					return ProcessUtils.getDBAccessor().findById(vo.getId());
				}
	
				public void onSuccess(final ProcessDataVO oldVO) {
					int selIndex = processList.getSelectedIndex();
					if (oldVO != null && selIndex != -1) {
						vo.setName(oldVO.getName());
						processList.setValueAt(oldVO.getName(), selIndex);
					}
					// Marks the process as unchanged even when the stored version was not found or
					// no row is selected.
					stateChanged(new ProcessEvent("CHANGE_PROCESS_STATE", Boolean.FALSE));
					processList.repaint();
					if (notify != null) {
						for (ActionListener al : notify) {
							al.actionPerformed(null); // call after reset, if properly restored
						}
					}
				}
			});
		}
	}

	/**
	 * Action on changing the target selection.
	 * 
	 * @param rowIndex
	 *            the selected row index to change to.
	 */
	private void actionChangeSelection(final int rowIndex) {
		// Reached through a CHANGE_SELECTION event; after a successful save or reset the requested
		// row is selected, while cancel keeps the current row.
		final Boolean b = ProcessUtils.processSaveConfirmDialog(this);
		if (b != null) {
			ActionListener alNotify = new ActionListener() {
				public void actionPerformed(final ActionEvent e) {
					processList.setSelectedIndex(rowIndex);
				}
			};

			if (b) {
				actionSave(alNotify);
			} else {
				actionReset(alNotify);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * javax.swing.event.ChangeListener#stateChanged(javax.swing.event.ChangeEvent
	 * )
	 */
	public void stateChanged(final ChangeEvent event) {
		// Only ProcessEvent instances are handled; other ChangeEvents are ignored.
		if (event instanceof ProcessEvent) {
			final ProcessEvent e = (ProcessEvent) event;
			if ("CHANGE_PROCESS_STATE".equals(e.getName())) {
				// The event source carries the new dirty flag for CHANGE_PROCESS_STATE; events
				// with other names leave SAVE as it was.
				Command.SAVE.getAction().setEnabled(((Boolean) e.getSource()).booleanValue());
			} else if ("CHANGE_SELECTION".equals(e.getName())) {
				actionChangeSelection(((Integer) e.getSource()).intValue());
			}
			final ProcessDataVO currentVO = getCurrentProcessVO();
			final boolean notNull = currentVO != null;
			// SAVE stays enabled only if it already was and a process is loaded.
			Command.SAVE.getAction().setEnabled(Command.SAVE.getAction().isEnabled() && notNull);
			Command.DELETE.getAction().setEnabled(notNull);
			Command.DUPLICATE.getAction().setEnabled(notNull);
			Command.NEW_TASK.getAction().setEnabled(notNull);
			final TaskComp selTask = ProcessUtils.getSelectedTaskComp(processComp);
			boolean selected = notNull && selTask != null;
			Command.COPY_TASK.getAction().setEnabled(selected);
			Command.DELETE_TASK.getAction().setEnabled(selected);
			Command.EDIT_TASK.getAction().setEnabled(selected);
			// The && short-circuits, so selTask is only read when a task is selected; an existing
			// start task cannot be set as start again.
			Command.SET_START.getAction().setEnabled(
					selected && !selTask.getTaskVO().isStart());
			// Paste needs a loaded process and a task copied earlier; existsCopyTaskVO is static,
			// so the copied task is not bound to this dialog.
			Command.PASTE_TASK.getAction().setEnabled(notNull && ProcessComp.existsCopyTaskVO());
			boolean exists = notNull && !currentVO.getTasks().isEmpty();
			Command.EXPAND.getAction().setEnabled(exists);
			Command.REDUCE.getAction().setEnabled(exists);

			// Example: a loaded process named Intake gives the title "Processes - [Intake]"; with
			// none loaded only the base title remains.
			setTitle(msg.getMsg("Processes") + (notNull ? " - [" + currentVO.getName() + "]" : ""));
			validateStatus();
		}
	}

	/**
	 * Validates the process and shows errors in {@link #statusLabel}.
	 * 
	 * @return <code>true</code> if valid
	 */
	public boolean validateStatus() {
		String error = null;
		try {
			// Called with the current process, which may be null when none is loaded.
			ProcessValidator.State validState = ProcessValidator.validate(getCurrentProcessVO());
			error = validState.getMsgId();
			if (error != null) {
				error = msg.getMsg(error, validState.getArgs());
			}
		} catch (RuntimeException ex) {
			// A RuntimeException from validation is reported with its message as the error text.
			error = ex.getMessage();
		}
		// With no error the label gets a null TEXT message; the return value is true only in that
		// case.
		statusLabel.setMessage(error, error != null ? StatusLabel.Type.ERROR : StatusLabel.Type.TEXT);
		return error == null;
	}

	/**
	 * Gets the selected process.
	 * 
	 * @return the process or <code>null</code>
	 */
	public ProcessDataVO getCurrentProcessVO() {
		return processComp.getProcessVO();
	}

	/**
     * @return the msg
     */
    public Msg getMsg() {
        return msg;
    }

    /**
     * @return the supportsDynamicResources
     */
    public boolean isDynamicResourcesSupported() {
        return supportsDynamicResources;
    }

    /**
	 * Gets a list of resource categories.
	 * 
	 * @return the list; the first entry is <code>null</code> for the
	 *         default category
	 */
	public List<String> getResourceTypeIDs() {
		final Set<String> keySet = resourceTypes.keySet();
		// Sized for the null default entry plus one slot per plugin. Example: plugins b and a give
		// null, a, b, because the TreeMap keys are sorted.
		final ArrayList<String> list = new ArrayList<String>(keySet.size() + 1);
		list.add(null);
		list.addAll(keySet);
		return list;
	}

	/**
	 * Gets a name for the given category ID. The default name if given category
	 * is <code>null</code> or not known.
	 * 
	 * @param id
	 *            the category ID
	 * @return the category name
	 */
	public String getNameForResourceTypeID(final String id) {
	    // A null ID selects the default entry; an unknown ID finds nothing and also falls back to
	    // the default name.
	    CustomResourceInfo info = id != null ? resourceTypes.get(id) : defaultInfo;
	    
	    if (info != null && info.displayName != null) {
	        return info.displayName;
	    }
	    return defaultInfo.displayName;
	}

	/**
	 * Gets a icon for the given category ID. The default icon if given category
	 * is <code>null</code> or not known.
	 * 
	 * @param id
	 *            the category ID
	 * @return the category icon
	 */
	public ImageIcon getIconForResourceTypeID(final String id) {
	    CustomResourceInfo info = id != null ? resourceTypes.get(id) : defaultInfo;
	    
        // Extension entries without an icon fall back to the default icon, like unknown and null
        // IDs.
        if (info != null && info.categoryIcon != null) {
            return info.categoryIcon;
        }
        return defaultInfo.categoryIcon;
	}
	
	private <T, V> void call(final AsyncCallback<T, V> callback)
    {
        // Every asynchronous database step goes through this method, so LockPane is always given
        // this dialog as owner.
        LockPane.call(this, callback);
    }
	
	/**
	 * Base callback for all database work here, set to sleep time 0 and worker type OFF;
	 * subclasses override call and onSuccess, and failures show an exception dialog unless
	 * onFailure is overridden.
	 */
	private class MyCallback<T, V> extends AsyncCallback<T, V> {
        
        MyCallback() {
            super(0);
            setType(AsyncWorker.Type.OFF);
        }
        
        public int getSleepTime() {
            return 0;
        }
		
		@Override
		public T call() throws Exception {
            return null;
		}

        @Override
        public void onSuccess(T t) {
        }
        
        public void onFailure(final Throwable th) {
			ProcessUtils.showException(ProcessDialog.this, th);
		};
		
    }

	/**
	 * Display name and icon of one resource category; the outer class reads both fields directly.
	 */
	private static class CustomResourceInfo {
	    
	    private String displayName;
	    private ImageIcon categoryIcon;
	    
        public CustomResourceInfo(String displayName, ImageIcon categoryIcon) {
            super();
            this.displayName = displayName;
            this.categoryIcon = categoryIcon;
        }
	}
}
