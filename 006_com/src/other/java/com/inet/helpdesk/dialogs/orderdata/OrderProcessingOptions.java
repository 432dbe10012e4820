/*
 * Coordinates the order details dialog's components around the current ticket selection and the
 * set of ticket actions it offers. setCurrentTicket drives each selection change: the action state
 * is reset, selection listeners get a first pass in which they can veto actions, add actions or
 * disable workflows, quicktickets and ITIL slave functions, and the remaining actions are then
 * gathered. The dialog controller is reset next, listeners get a second pass to see the finished
 * state, and the controller makes its final update. Plugin listeners are created by class name
 * through an injecting factory that can inject this object. Separate vetoable listeners can reject
 * data changes and ticket actions by throwing TicketVetoException.
 */
package com.inet.helpdesk.dialogs.orderdata;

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

/**
 * This class is a mediator object that offers the different GUI components of the
 * order details dialog/panel a communication infrastructure.
 */
public class OrderProcessingOptions implements TicketActionsHandler
{

  public OrderProcessingOptions(HelpDeskClient clientInstance,
                                TicketController dialogStateController,
                                DefaultTicketSelectionChangeListener defaultListener,
                                HelpDeskDialog parentDialog)
  {
    this.dialogStateController = dialogStateController;
    this.clientInstance = clientInstance;
    this.parentDialog = parentDialog;
    // The default listener gets this object as its handler before it is registered, so it can
    // report data changes from its first event onward.
    defaultListener.setTicketDataChangeHandler(this);
    // Registered here, so the default listener is always notified before any plugin listener added
    // later.
    addTicketChangedListener(defaultListener);
  }

  /**
   * Adds further listeners for a ticket change.
   *
   * @param targetExtension the point in the plugin concept that the search results should come from.
   */
  public void addSelectionChangeListeners(Class<? extends TicketSelectionChangeListenerExtension> targetExtension)
  {
    try
    {
      // Plugin listeners built by this factory can have this mediator injected into them.
      InjectingFactory injector = clientInstance.createInjectingFactory(new InjectableInstance(this));
      PluginManager manager = clientInstance.getPluginManager();
      List<TicketSelectionChangeListenerExtension> extensions = manager.getExtensionsByPoint(targetExtension);

      for (TicketSelectionChangeListenerExtension extension : extensions)
      {
        String className = extension.getListenerClass();
        try
        {
          // A failure for one listener class is logged and the loop moves on to the next
          // extension. A failure while looking up the extensions is caught by the outer handler
          // instead, and then no plugin listener is added.
          TicketSelectionChangeListener listener = injector.createAndInjectInstance(className);
          addTicketChangedListener(listener);
        }
        catch (Throwable th)
        {
          System.out.println("Error incetion TicketSelectionChangeListener -" + className + "-");
          HelpDeskClient.stacktraceOut(th, "Add Plugin Listener", clientInstance);
        }
      }
    }
    catch (Throwable err)
    {
      HelpDeskClient.stacktraceOut(err, "getExtensionsByPoint", clientInstance);
    }
  }

  /**
   * Adds further listeners for a change in ticket data.
   *
   * @param targetExtension the point in the plugin concept that the search results should come from.
   */
  public void addVetoableChangeListenes(Class<? extends TicketVetoableChangeListenerExtension> targetExtension)
  {
    try
    {
      InjectingFactory injector = clientInstance.createInjectingFactory(new InjectableInstance(this));
      PluginManager manager = clientInstance.getPluginManager();
      List<TicketVetoableChangeListenerExtension> vetoExtensions = manager.getExtensionsByPoint(targetExtension);

      for (TicketVetoableChangeListenerExtension extension : vetoExtensions)
      {
        String className = extension.getListenerClass();
        try
        {
          VetoableTicketDataChangeListener listener = injector.createAndInjectInstance(className);
          addVetoableDataChangeListener(listener);
        }
        catch (Throwable th)
        {
          HelpDeskClient.stacktraceOut(th, "Add Plugin Listener", clientInstance);
        }
      }
    }
    catch (Throwable err)
    {
      HelpDeskClient.stacktraceOut(err, "getExtensionsByPoint", clientInstance);
    }
  }

  /**
   * Adds further listeners for an intended action on a ticket.
   *
   * @param targetExtension the point in the plugin concept that the search results should come from.
   */
  public void addVetoableActionListeners(Class<? extends TicketVetoableActionListenerExtension> targetExtension)
  {
    try
    {
      // Unlike the other two registration methods, action listeners can also have the parent
      // dialog injected.
      InjectingFactory injector = clientInstance.createInjectingFactory(new InjectableInstance(this),
                                                                        new InjectableInstance(parentDialog));
      PluginManager manager = clientInstance.getPluginManager();
      List<TicketVetoableActionListenerExtension> actionExtensions = manager.getExtensionsByPoint(targetExtension);

      for (TicketVetoableActionListenerExtension extension : actionExtensions)
      {
        String className = extension.getListenerClass();
        try
        {
          VetoableTicketActionListener listener = injector.createAndInjectInstance(className);
          addVetoableActionListener(listener);
        }
        catch (Throwable th)
        {
          System.out.println("Error incetion VetoableTicketActionListener -" + className + "-");
          HelpDeskClient.stacktraceOut(th, "Add Plugin Listener", clientInstance);
        }
      }
    }
    catch (Throwable err)
    {
      HelpDeskClient.stacktraceOut(err, "getExtensionsByPoint", clientInstance);
    }
  }

  public void addTicketChangedListener(TicketSelectionChangeListener listener)
  {
    changeListeners.add(listener);
  }

  public void addVetoableDataChangeListener(VetoableTicketDataChangeListener listener)
  {

    vetoListeners.add(listener);
  }

  public void addVetoableActionListener(VetoableTicketActionListener listener)
  {
    vetoActionListeners.add(listener);
  }

  public void removeListeners()
  {
    changeListeners.clear();
    vetoListeners.clear();
    vetoActionListeners.clear();
  }

  public void setCurrentTicket(TicketViewModel[] tickets)
  {
    // A null array throws here before any listener is notified.
    ticketCount = tickets.length;
    fireChangedEvent(new TicketSelectionChangeEvent(tickets));
  }

  public void ticketChanged(TicketViewModel source, String dbColumn, DataObjectDescription oldValue, DataObjectDescription newValue) throws TicketVetoException
  {
    // Listeners run in registration order. The first TicketVetoException thrown ends the loop and
    // reaches the caller, so later listeners never see the change.
    for (VetoableTicketDataChangeListener vetoListener : vetoListeners)
    {


      VetoableTicketDataChangeEvent evt = new VetoableTicketDataChangeEvent(source, dbColumn, oldValue, newValue);
      vetoListener.vetoableValueChange(evt);
    }
  }

  public void fireTicketAction(Object source, TicketViewModel ticket, VetoableTicketActionEvent.ActionType actionType) throws TicketVetoException
  {
    // A TicketVetoException from any listener stops the loop and rejects the action for the
    // caller. Each listener gets its own event object.
    for (VetoableTicketActionListener actionListener : vetoActionListeners)
    {
      VetoableTicketActionEvent evt = new VetoableTicketActionEvent(source, ticket, actionType);
      actionListener.vetoableValueChange(evt);
    }
  }

  /**
   * The order is required. Action state must be reset before the first pass, vetoes and additions
   * from that pass must be collected by resetActions before the controller resets, and
   * ticketConfigComplete must come after that so listeners see the final actions.
   */
  private synchronized void fireChangedEvent(TicketSelectionChangeEvent evt)
  {
    setInitialStateForTicket();
    for (TicketSelectionChangeListener changeListener : changeListeners)
    {
      try
      {
        changeListener.ticketChanged(evt);
      }
      catch (Throwable ex)
      {
        HelpDeskClient.stacktraceOut(ex, "fireChangedEvent", clientInstance);
      }
    }
    resetActions(evt.getTickets());
    dialogStateController.resetDialog(evt.getTickets());
    for (TicketSelectionChangeListener changeListener : changeListeners)
    {
      try
      {
        changeListener.ticketConfigComplete(evt);
      }
      catch (Throwable ex)
      {
        HelpDeskClient.stacktraceOut(ex, "fireChangedEvent", clientInstance);
      }
    }
    dialogStateController.finalDialogUpdate(evt.getTickets());
  }

  @Override
  public ActionModel getActionAt(int index)
  {
    // Out-of-range indexes give null rather than an exception. The index points into the full list
    // of valid actions, not the filtered list from getAvailableActions.
    if (index > -1 && index < currentOrdersActions.size())
    {
      return currentOrdersActions.get(index);
    }
    return null;
  }

  @Override
  public int getActionCount()
  {
    return currentOrdersActions.size();
  }

  /*
   * If the system property "debug.debugdeletebuttonstate" is "yes", every veto check of the
   * action with id 7 is logged with a stack trace to deletelog.txt.
   */
  @Override
  public void veto(ActionModel ...  actions)
  {
    boolean debugFlag = false;
    try
    {
      debugFlag = "yes".equals(System.getProperty("debug.debugdeletebuttonstate"));
    }
    catch (Exception ex)
    { }

    // actionsAvailable runs in parallel with currentOrdersActions. The loop expects at least as
    // many flags as there are actions.
    for (int i = 0; i < currentOrdersActions.size(); i++)
    {
      if (debugFlag)
      {
        if (currentOrdersActions.get(i).getActionId() == 7)
        {
          boolean vetoing = false;
          for (ActionModel action : actions)
          {
            if (action.getActionId() == currentOrdersActions.get(i).getActionId())
            {
              vetoing = true;
            }
          }
          try (PrintStream log = new PrintStream(new FileOutputStream("deletelog.txt", true)))
          {
            new Throwable("In OPO: " + actionsAvailable[i] + " -> " + !vetoing).printStackTrace(log);
          }
          catch (FileNotFoundException ex)
          { }
        }
      }
      // Vetoes add up until the next selection change. For example, with valid action ids 1, 2 and
      // 3, veto(id 2) leaves flags true, false, true. A second veto of 2 finds nothing more to
      // change.
      if (actionsAvailable[i])
      {
        for (ActionModel action : actions)
        {
          if (action.getActionId() == currentOrdersActions.get(i).getActionId())
          {
            actionsAvailable[i] = false;
            break;
          }
        }
      }
    }
  }

  @Override
  public void add(ActionModel doublet)
  {
    // Null is ignored and duplicates are not checked. Added actions skip the veto filter because
    // veto only looks at currentOrdersActions.
    if (doublet != null)
    {
      additionalActions.add(doublet);
    }
  }

  private void setInitialStateForTicket()
  {
    currentOrdersActions.clear();
    additionalActions.clear();
    // Only actions whose isValid is true become candidates. Their order here fixes the indexes
    // that veto, isAvailable and getActionAt use.
    ArrayList<ActionModel> allActions = clientInstance.getDataCache().getActionsList();
    for (ActionModel action : allActions)
    {
      if (action.isValid())
      {
        currentOrdersActions.add(action);
      }
    }
    // The array is only reallocated when the count changes. It is refilled with true below in
    // either case.
    if (actionsAvailable.length != currentOrdersActions.size())
    {
      actionsAvailable = new boolean[currentOrdersActions.size()];
    }
    for (int i = 0; i < actionsAvailable.length; i++)
    {
      //first set all actions to "possible"
      actionsAvailable[i] = true;
    }
    // Each new selection starts with all these capabilities enabled and no ITIL links counted.
    // Listeners may then disable them or add links during the first pass.
    quickticketPossible = true;
    workflowPossible = true;
    itilLinkCount = 0;
    itilSlaveState = true;
  }

  /**
   * Refreshes the list of possible actions already in tune with a ticket list.
   *
   * @param tickets the selected tickets
   */
  private void resetActions(TicketViewModel[] tickets)
  {
    try
    {
      // The filtered valid actions come first, then the added ones. For example, flags true,
      // false, true over actions A, B, C plus add(D) give A, C, D.
      currentActions.clear();
      for (int i = 0; i < currentOrdersActions.size(); i++)
      {
        if (actionsAvailable[i])
        {
          currentActions.add(currentOrdersActions.get(i));
        }
      }
      currentActions.addAll(additionalActions);
    }
    catch (Exception ex)
    {
      HelpDeskClient.stacktraceOut(ex, "order data configuration", clientInstance);
    }
  }

  public ActionModel[] getAvailableActions()
  {
    // The list is copied into a new array, so changing the returned array does not change the
    // stored actions.
    return currentActions.toArray(new ActionModel[currentActions.size()]);
  }

  public boolean workflowsPossible()
  {
    // A selection of several tickets never allows workflows, even when no listener disabled them.
    // With no selection, ticketCount is 0, so this is false as well.
    return workflowPossible && ticketCount == 1;
  }

  @Override
  public void disableWorkflows()
  {
    workflowPossible = false;
  }

  public boolean quickticketsPossible()
  {
    return quickticketPossible && ticketCount == 1;
  }

  @Override
  public void disableQuicktickets()
  {
    quickticketPossible = false;
  }

  public int getItilLinkCount()
  {
    return itilLinkCount;
  }

  public boolean slavesSelected()
  {
    // This starts true for each selection and becomes false only through
    // disableItilSlaveFunctions.
    return itilSlaveState;
  }

  public void addToItilLinks(int count)
  {
    // Counts from every listener that calls this during one selection are summed, and the sum is
    // reset to 0 on the next selection.
    itilLinkCount += count;
  }

  @Override
  public void disableItilSlaveFunctions()
  {
    itilSlaveState = false;
  }

  public ResourceMembershipInformations getMembershipInformations()
  {
    return clientInstance.getDataCache().getResourceMemberships();
  }

  /**
   * Determines if a tab for a ticket exists in the main tab panel.
   *
   * @param ticketId the number of a ticket
   * @return true: it exists, false: otherwise
   */
  public boolean isTicketInAccess(Number ticketId)
  {
    // A null id produces the key "101_null" instead of failing.
    String key = "101_" + ticketId;
    return clientInstance.getMainTabPanel().existsKey(key);
  }

  /**
   * Replaces the list of actions of the current tickets.
   *
   * @param actions the new actions
   */
  void setCurrentOrdersActions(ActionModel... actions)
  {
    // Only the action list is replaced here; the availability flags must be set to match through
    // setAvailable.
    this.currentOrdersActions = new ArrayList<>();
    this.currentOrdersActions.addAll(Arrays.asList(actions));
  }
  /**
   * @param index of the action possibility
   * @return if an action is still allowed
   */
  boolean isAvailable(int index)
  {
    // Unlike getActionAt, an out-of-range index throws ArrayIndexOutOfBoundsException here.
    return actionsAvailable[index];
  }

  /**
   * @param availability the availability flag per action
   */
  void setAvailable(boolean[] availability)
  {
    // The array is stored as given, so later vetoes write into the caller's array.
    this.actionsAvailable = availability;
  }

  private HelpDeskClient clientInstance;
  private TicketController dialogStateController;
  /**
   * This holds the result of the last resetActions, which getAvailableActions copies from.
   */
  private ArrayList<ActionModel> currentActions = new ArrayList<>();
  private ArrayList<ActionModel> additionalActions = new ArrayList<>();
  private ArrayList<ActionModel> currentOrdersActions = new ArrayList<>();
  private final ArrayList<TicketSelectionChangeListener> changeListeners = new ArrayList<>();
  private final ArrayList<VetoableTicketDataChangeListener> vetoListeners = new ArrayList<>();
  private final ArrayList<VetoableTicketActionListener> vetoActionListeners = new ArrayList<>();
  /**
   * One flag for each entry of currentOrdersActions, at the same index. It starts empty so the
   * first reset allocates it.
   */
  private boolean[] actionsAvailable = {};
  private boolean quickticketPossible;
  private boolean workflowPossible;
  private int itilLinkCount;
  private boolean itilSlaveState;
  /**
   * This is set from the length of the last selection and limits workflows and quicktickets to a
   * selection of exactly one ticket.
   */
  private int ticketCount = 0;
  private final HelpDeskDialog parentDialog;
}
