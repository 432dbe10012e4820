package com.inet.helpdesk.dialogs.orderdata;

import com.inet.guilib.AsyncWorker;
import com.inet.guilib.LockPane;
import com.inet.helpdesk.core.TicketActionsHandler;
import com.inet.helpdesk.core.TicketSelectionChangeEvent;
import com.inet.helpdesk.core.TicketSelectionChangeListener;
import com.inet.helpdesk.core.TicketVetoException;
import com.inet.helpdesk.core.VetoableTicketActionEvent;
import com.inet.helpdesk.core.VetoableTicketActionListener;
import com.inet.helpdesk.core.VetoableTicketDataChangeEvent;
import com.inet.helpdesk.core.VetoableTicketDataChangeListener;
import com.inet.helpdesk.core.model.ActionModel;
import com.inet.helpdesk.core.model.ResourceMembershipInformations;
import com.inet.helpdesk.core.model.TicketViewModel;
import com.inet.helpdesk.dialogs.HelpDeskDialog;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.DefaultTicketSelectionChangeListener;
import com.inet.helpdesk.plugin.InjectableInstance;
import com.inet.helpdesk.plugin.InjectingFactory;
import com.inet.helpdesk.plugin.PluginManager;
import com.inet.helpdesk.plugin.extensionpoint.TicketSelectionChangeListenerExtension;
import com.inet.helpdesk.plugin.extensionpoint.TicketVetoableActionListenerExtension;
import com.inet.helpdesk.plugin.extensionpoint.TicketVetoableChangeListenerExtension;
import com.inet.helpdesk.shared.model.DataObjectDescription;

import inet.HelpDeskClient;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.SwingUtilities;

/**
 * Contains the current tickets for this dialog and a list of available actions.
 */
public class OrderProcessingOptions implements TicketActionsHandler {

  /**
   * Client instance.
   */
  private HelpDeskClient client;

  private TicketController dialogStateController;

  /**
   * Available actions.
   */
  private ArrayList<ActionModel> currentActions = new ArrayList<>();

  private ArrayList<ActionModel> additionalActions = new ArrayList<>();

  /**
   * Available actions before veto.
   */
  private ArrayList<ActionModel> currentOrdersActions = new ArrayList<>();


  /**
   * The listeners in this list will be informed when the current selection of tickets changes.
   */
  private final ArrayList<TicketSelectionChangeListener> changeListeners = new ArrayList<>();

  private final ArrayList<VetoableTicketDataChangeListener> vetoListeners = new ArrayList<>();

  private final ArrayList<VetoableTicketActionListener> vetoActionListeners = new ArrayList<>();

  private boolean[] actionsAvailable = new boolean[0];

  private boolean quickticketPossible;

  private boolean workflowPossible;

  /**
   * The number of ITIL links.
   */
  private int itilLinkCount;

  /**
   * Whether the ITIL slave functions are enabled.
   */
  private boolean itilSlaveState;

  /**
   * The number of selected tickets.
   */
  private int ticketCount = 0;

  private final HelpDeskDialog parentDialog;

  /**
   * Class constructor.
   *
   * @param client client reference
   * @param dialogStateController reference to the controller of the dialog state
   * @param defaultListener default Listener for update data
   * @param parentDialog the parent dialog
   */
  public OrderProcessingOptions(HelpDeskClient client, TicketController dialogStateController, DefaultTicketSelectionChangeListener defaultListener,
                                HelpDeskDialog parentDialog) {
    this.dialogStateController = dialogStateController;
    this.client = client;
    this.parentDialog = parentDialog;
    defaultListener.setTicketDataChangeHandler(this);
    addTicketChangedListener(defaultListener);
  }

  /**
   * Adds the selection change listeners provided by the plugins of the given extension point.
   *
   * @param targetExtension  the extension point that provides the listeners
   */
  public void addSelectionChangeListeners(Class<? extends TicketSelectionChangeListenerExtension> targetExtension) {
    try {
      InjectingFactory injector = client.createInjectingFactory(new InjectableInstance[]{new InjectableInstance(this)});
      PluginManager manager = client.getPluginManager();
      List<TicketSelectionChangeListenerExtension> ext = manager.getExtensionsByPoint(targetExtension);
      for (TicketSelectionChangeListenerExtension e : ext) {
        String className = e.getListenerClass();
        try {
          Object listener = injector.createAndInjectInstance(className);
          addTicketChangedListener((TicketSelectionChangeListener) listener);
        } catch (Throwable t) { // NOSONAR client component should not fail on extensions
          System.out.println("Error incetion TicketSelectionChangeListener -" + className + "-");
          HelpDeskClient.stacktraceOut(t, "Add Plugin Listener", client);
        }
      }
    } catch (Throwable err) { // NOSONAR client component should not fail on extensions
      HelpDeskClient.stacktraceOut(err, "getExtensionsByPoint", client);
    }
  }

  /**
   * Adds the vetoable data change listeners provided by the plugins of the given extension point.
   * These listeners can reject changes of ticket values.
   *
   * @param targetExtension the extension point that provides the listeners
   */
  public void addVetoableChangeListenes(Class<? extends TicketVetoableChangeListenerExtension> targetExtension) {
    try {
      InjectingFactory injector = client.createInjectingFactory(new InjectableInstance[]{new InjectableInstance(this)});
      PluginManager manager = client.getPluginManager();
      List<TicketVetoableChangeListenerExtension> ext = manager.getExtensionsByPoint(targetExtension);

      for (TicketVetoableChangeListenerExtension e : ext) {
        String className = e.getListenerClass();
        try {
          Object listener = injector.createAndInjectInstance(className);
          addVetoableDataChangeListener((VetoableTicketDataChangeListener) listener);
        } catch (Throwable t) { // NOSONAR client component should not fail on extensions
          HelpDeskClient.stacktraceOut(t, "Add Plugin Listener", client);
        }
      }
    } catch (Throwable err) { // NOSONAR client component should not fail on extensions
      HelpDeskClient.stacktraceOut(err, "getExtensionsByPoint", client);
    }
  }

  /**
   * Adds the vetoable action listeners provided by the plugins of the given extension point.
   * These listeners can reject actions on a ticket.
   *
   * @param targetExtension the extension point that provides the listeners
   */
  public void addVetoableActionListeners(Class<? extends TicketVetoableActionListenerExtension> targetExtension) {
    try {
      InjectingFactory injector = client.createInjectingFactory(new InjectableInstance[]{new InjectableInstance(this),
              new InjectableInstance(parentDialog)});
      PluginManager manager = client.getPluginManager();
      List<TicketVetoableActionListenerExtension> ext = manager.getExtensionsByPoint(targetExtension);
      for (TicketVetoableActionListenerExtension e : ext) {
        String className = e.getListenerClass();
        try {
          Object listener = injector.createAndInjectInstance(className);
          addVetoableActionListener((VetoableTicketActionListener) listener);
        } catch (Throwable t) { // NOSONAR client component should not fail on extensions
          System.out.println("Error incetion VetoableTicketActionListener -" + className + "-");
          HelpDeskClient.stacktraceOut(t, "Add Plugin Listener", client);
        }
      }
    } catch (Throwable err) { // NOSONAR client component should not fail on extensions
      HelpDeskClient.stacktraceOut(err, "getExtensionsByPoint", client);
    }
  }

  /**
   * Adds a TicketSelectionChangeListener which will be notified when another ticket or tickets are selected.
   *
   * @param listener the listener
   */
  public void addTicketChangedListener(TicketSelectionChangeListener listener) {
    changeListeners.add(listener);
  }

  /**
   * Adds a VetoableTicketDataChangeListener which will be notified when a ticket value is changing.
   *
   * @param listener the listener
   */
  public void addVetoableDataChangeListener(VetoableTicketDataChangeListener listener) {
    vetoListeners.add(listener);
  }

  /**
   * Adds a VetoableTicketActionListener which will be notified when an action on a ticket is fired.
   *
   * @param listener the listener
   */
  public void addVetoableActionListener(VetoableTicketActionListener listener) {
    vetoActionListeners.add(listener);
  }

  /**
   * Removes all registered listeners.
   *
   */
  public void removeListeners() {
    changeListeners.clear();
    vetoListeners.clear();
    vetoActionListeners.clear();
  }

  /**
   * Sets the currently selected tickets and informs the selection change listeners.
   *
   * @param tickets tickets
   */
  public void setCurrentTicket(TicketViewModel[] tickets) {
    ticketCount = tickets.length;
    fireChangedEvent(new TicketSelectionChangeEvent(tickets));
  }

  /**
   * Checks the possibility to change the given ticket value.
   *
   * @param source ticket
   * @param dbColumn database column which is suppose to change
   * @param oldValue old value of the database column
   * @param newValue new value for the database column
   * @throws TicketVetoException if the data change is not allowed
   */
  public void ticketChanged(TicketViewModel source, String dbColumn, DataObjectDescription oldValue,
                            DataObjectDescription newValue) throws TicketVetoException {
    for (VetoableTicketDataChangeListener vetoListener : vetoListeners) {
      VetoableTicketDataChangeEvent evt = new VetoableTicketDataChangeEvent(source, dbColumn, oldValue, newValue);
      vetoListener.vetoableValueChange(evt);
    }
  }

  /**
   * Checks the possibility to make the known Action on the given ticket.
   *
   * @param source       the action source
   * @param ticket       the ticket for the action
   * @param actionType   the action type
   * @throws TicketVetoException if the action is not allowed
   */
  public void fireTicketAction(Object source, TicketViewModel ticket, VetoableTicketActionEvent.ActionType actionType) throws TicketVetoException {
    fireTicketAction(source, ticket, actionType, "");
  }

  /**
   * Checks the possibility to make the known Action on the given ticket.
   *
   * @param source       the action source
   * @param ticket       the ticket for the action
   * @param actionType   the action type
   * @param text         optional text ot the action
   * @return  the created reastep id, or -1 if none was created
   * @throws TicketVetoException if the action is not allowed
   */
  public int fireTicketAction(final Object source, final TicketViewModel ticket, final VetoableTicketActionEvent.ActionType actionType, final String text) throws TicketVetoException {
    // Stays -1 unless a listener returns another id. When several listeners return ids, the last
    // one wins.
    final AtomicInteger createdReaStepId = new AtomicInteger(-1);
    try {
      LockPane.callAndWait(parentDialog, new AsyncWorker<Void, Void>() {
        @Override
        public Void call() throws Exception {
          // Each listener gets a new event. A veto thrown by one listener stops the loop, so later
          // listeners are not asked.
          for (VetoableTicketActionListener actionListener : vetoActionListeners) {
            VetoableTicketActionEvent evt = new VetoableTicketActionEvent(source, ticket, actionType, text);
            int reastep = actionListener.vetoableValueChange(evt);
            if (reastep != -1) {
              createdReaStepId.set(reastep);
            }
          }
          return null;
        }
        public void onSuccess(Void unused) {
        }
        public void onFailure(Throwable caught) {
        }
      });
    } catch (Exception e) {
      // A listener's veto arrives as the cause of the exception from callAndWait. It is rethrown
      // unwrapped so callers see TicketVetoException. Anything else becomes an
      // IllegalStateException.
      if (e.getCause() instanceof TicketVetoException) {
        throw (TicketVetoException) e.getCause();
      }
      throw new IllegalStateException("unexpected", e);
    }
    return createdReaStepId.intValue();
  }

  /**
   * Informs all selection change listeners about the new selection and, once no listener is
   * still loading, completes the dialog update on the event dispatch thread.
   *
   * @param evt the selection change event
   */
  private synchronized void fireChangedEvent(final TicketSelectionChangeEvent evt) {
    // The action flags are reset before the listeners run. This lets veto, disable and add calls
    // made during ticketChanged apply to the new selection and not to the previous one.
    setInitialStateForTicket();

    for (TicketSelectionChangeListener changeListener : changeListeners) {
      // One listener's failure is logged so the remaining listeners are still informed.
      try {
        changeListener.ticketChanged(evt);
      } catch (Throwable ex) { // NOSONAR client component should not fail on extensions
        HelpDeskClient.stacktraceOut(ex, "fireChangedEvent", client);
      }
    }

    // This thread keeps rechecking every listener until none reports stillLoading. It then
    // schedules the final update on the event dispatch thread exactly once and ends.
    new Thread(() -> {
      waitLoop: while (true) {
        for (TicketSelectionChangeListener changeListener : changeListeners) {
          if (changeListener.stillLoading()) {
            continue waitLoop;
          }
        }
        // no listener is loading anymore, finish the update on the UI thread

        SwingUtilities.invokeLater(() -> {

          // The action list is rebuilt before the dialog is reset, so the dialog sees only the
          // actions that survived the vetoes.
          resetActions(evt.getTickets());

          dialogStateController.resetDialog(evt.getTickets());

          for (TicketSelectionChangeListener changeListener : changeListeners) {
            try {
              changeListener.ticketConfigComplete(evt);
            } catch (Throwable ex) { // NOSONAR client component should not fail on extensions
              HelpDeskClient.stacktraceOut(ex, "fireChangedEvent", client);
            }
          }

          // This uses the ticket count stored by setCurrentTicket. For any selection other than
          // exactly one ticket, the button on the first ticket is disabled.
          if (!quickticketsPossible()) {
            if (evt.getTickets() != null && evt.getTickets().length > 0) {
              evt.getTickets()[0].setToolbarButtonEnabled("QuickiDefTit", false);
            }
          }

          // This runs last, after all listeners completed their configuration and the toolbar
          // flags were set.
          dialogStateController.finalDialogUpdate(evt.getTickets());

        });
        return;
      }
    }).start();
  }

  @Override
  public ActionModel getActionAt(int index) {
    // Any index outside the list, including a negative one, returns null and does not throw.
    if (index > -1 && index < currentOrdersActions.size()) {
      return currentOrdersActions.get(index);
    } else {
      return null;
    }
  }

  @Override
  public int getActionCount() {
    return currentOrdersActions.size();
  }

  @Override
  public void veto(ActionModel... actions) {
    boolean debugFlag = false;
    try {
      // The delete-button trace is only written when this system property equals "yes".
      debugFlag = "yes".equals(System.getProperty("debug.debugdeletebuttonstate"));
    } catch (Exception e1) {
      // ignore
    }

    for (int i = 0; i < currentOrdersActions.size(); i++) {
      if (debugFlag && currentOrdersActions.get(i).getActionId() == 7) {
        boolean vetoing = false;
        for (ActionModel action : actions) {
          if (action.getActionId() == currentOrdersActions.get(i).getActionId() ) {
            vetoing = true;
          }
        }

        try (PrintStream deleteLog = new PrintStream(new FileOutputStream("deletelog.txt", true))) {
          (new Throwable("In OPO: "+ actionsAvailable[i] + " -> "+!vetoing) ).printStackTrace(deleteLog);
        } catch (FileNotFoundException e) {
          // ignore
        }
      }
      // actionsAvailable is indexed in parallel with currentOrdersActions, matched by action id. A
      // veto only clears flags; it never sets them back. Only setInitialStateForTicket restores
      // them, on the next selection change.
      if (actionsAvailable[i]) {
        for (ActionModel action : actions) {
          if (action.getActionId() == currentOrdersActions.get(i).getActionId()) {
            actionsAvailable[i] = false;
            break;
          }
        }
      }
    }
  }

  @Override
  public void add(ActionModel doublet) {
    // Null actions are ignored. Added actions bypass the veto flags and are appended after the
    // allowed ones in resetActions.
    if (doublet != null) {
      additionalActions.add(doublet);
    }
  }

  /**
   * Sets the initial state of the watched flags, to get the dialog ready for a new ticket selection.
   */
  private void setInitialStateForTicket() {
    currentOrdersActions.clear();
    additionalActions.clear();
    ArrayList<ActionModel> allActions = client.getDataCache().getActionsList();
    int i = 0;
    for (ActionModel action : allActions) {
      // Only valid actions that the client grants access to are candidates for the new selection.
      if (action.isValid() && client.checkAktionAccess(action.getActionId())) {
          currentOrdersActions.add(action);
      }
    }
    // The array is reallocated only when the size changes. It is refilled with true below either
    // way, so no flag carries over from the previous selection.
    if (actionsAvailable.length != currentOrdersActions.size()) {
      actionsAvailable = new boolean[currentOrdersActions.size()];
    }
    for (i = 0; i < actionsAvailable.length; i++) {
      actionsAvailable[i] = true;
    }
    quickticketPossible = true;
    workflowPossible = true;
    itilLinkCount = 0;
    // Each selection starts with quick tickets, workflows and ITIL slave functions allowed and no
    // ITIL links counted. Listeners narrow this during fireChangedEvent.
    itilSlaveState = true;
  }

  /**
   * Rebuilds the list of available actions from the non-vetoed and the additional actions.
   *
   * @param tickets the selected ticket
   */
  private void resetActions(TicketViewModel[] tickets) {
    try {
      currentActions.clear();
      for (int i = 0; i < currentOrdersActions.size(); i++) {
        // This assumes actionsAvailable is at least as long as currentOrdersActions. An index
        // error here is logged and leaves currentActions partly rebuilt.
        if (actionsAvailable[i]) {
          currentActions.add(currentOrdersActions.get(i));
        }
      }
      // Additional actions follow the allowed ones. An action present in both lists appears twice.
      currentActions.addAll(additionalActions);
    } catch (Exception ex) {
      HelpDeskClient.stacktraceOut(ex, "order data configuration", client);
    }

  }

  public ActionModel[] getAvailableActions() {
    return currentActions.toArray(new ActionModel[currentActions.size()]);
  }

  /**
   * @return true if workflows are currently possible, false no workflows must be selectable
   */
  public boolean workflowsPossible() {
    // Workflows also need exactly one selected ticket. With 0 or 3 tickets this is false even if
    // no listener disabled workflows.
    return workflowPossible && ticketCount == 1;
  }

  /**
   * Disables the workflows.
   *
   */
  @Override
  public void disableWorkflows() {
    workflowPossible = false;
  }

  /**
   * @return true if quick tickets are currently possible, false no quick tickets must be selectable
   */
  public boolean quickticketsPossible() {
    // Like workflowsPossible, this is true only for a single selected ticket.
    return quickticketPossible && ticketCount == 1;
  }

  /**
   * Disables the quick tickets.
   */
  @Override
  public void disableQuicktickets() {
    quickticketPossible = false;
  }

  /**
   * Returns the number of ITIL links.
   * @return the number of ITIL links
   */
  public int getItilLinkCount() {
    return itilLinkCount;
  }

  /**
   * Whether the ITIL slave functions are enabled.
   *
   * @return true if the ITIL slave functions are enabled
   */
  public boolean slavesSelected() {
    return itilSlaveState;
  }

  public void addToItilLinks(int count) {
    // Counts from all listeners add up until setInitialStateForTicket sets the total back to 0.
    itilLinkCount += count;
  }

  /**
   * Disables the ITIL slave functions.
   */
  @Override
  public void disableItilSlaveFunctions() {
    itilSlaveState = false;
  }

  /**
   * Returns the resource membership informations from the data cache.
   *
   * @return the object with the informations
   */
  public ResourceMembershipInformations getMembershipInformations() {
    return client.getDataCache().getResourceMemberships();
  }

  /**
   * Checks whether the main tab panel contains an entry for the given ticket id.
   *
   * @param ticketId the ticket id
   * @return true, if the main tab panel contains the ticket
   */
  public boolean isTicketInAccess(Number ticketId) {
    String key = 101 + "_" + ticketId;
    return client.getMainTabPanel().existsKey(key);
  }

  /**
   * Sets the possible actions.
   *
   * @param actions the actions to set as possible actions
   *
   */
  void setCurrentOrdersActions(ActionModel... actions) {
    // This replaces the list without touching actionsAvailable. setAvailable must supply an array
    // of matching length.
    currentOrdersActions = new ArrayList<>();
    currentOrdersActions.addAll(Arrays.asList(actions));
  }

  /**
   * Returns the availability flag at the given index.
   *
   * @param index index in availability array
   * @return the flag
   *
   */
  boolean isAvailable(int index) {
    return actionsAvailable[index];
  }

  /**
   * Sets the availability array.
   *
   * @param v the availability array
   *
   */
  void setAvailable(boolean[] v) {
    actionsAvailable = v;
  }
}
