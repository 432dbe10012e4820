/*
 * Keeps the list of actions offered for the currently selected tickets and lets registered
 * listeners narrow or extend it. When a selection arrives, every valid action the client may use
 * is first marked allowed. Selection listeners (the default one plus plugin-created ones) then
 * call veto, add and the disable methods on this object. After that the filtered list is rebuilt,
 * the dialog controller is reset, listeners get a completion call and the controller makes a final
 * update. Veto listeners for field changes and for ticket actions are kept in separate lists, and
 * each can stop a change by throwing TicketVetoException.
 */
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

/**
 *
 * Klasse zur Verwaltung der Aktionen, die auf einem Auftrag
 * ausgeführt werden können oder nicht.
 * Listener können einzelne Aktionen verbieten oder zusätzliche Aktionen
 * hinzufügen, damit am Ende nur die erlaubten Aktionen in der Liste
 * eingestellt werden.
 *
 */
public class OrderProcessingOptions implements TicketActionsHandler {

    /**
     * Source of the data cache with the global action list, the access checks, the plugin manager
     * and the main tab panel used throughout this class.
     */
    private HelpDeskClient clientInstance;

    /**
     * Reset and then finally updated by fireChangedEvent around the listener calls for each new
     * selection.
     */
    private TicketController dialogStateController;

    /** Liste erlaubter Aktionen */
    private ArrayList<ActionModel> currentActions = new ArrayList<>();

    /**
     * Actions contributed by listeners through add during the current selection. They are cleared
     * at each new selection, and resetActions appends them after the allowed base actions.
     */
    private ArrayList<ActionModel> additionalActions = new ArrayList<>();
    /** Liste der Aktionen für den aktuellen Auftrag */
    private ArrayList<ActionModel> currentOrdersActions = new ArrayList<>();

    /**
     * Notified in registration order, so the default listener registered in the constructor runs
     * before any plugin listener.
     */
    private final ArrayList<TicketSelectionChangeListener> changeListeners = new ArrayList<>();
    /**
     * Consulted by ticketChanged before a field value change; the first one to throw
     * TicketVetoException stops the rest.
     */
    private final ArrayList<VetoableTicketDataChangeListener> vetoListeners = new ArrayList<>();
    /**
     * Consulted by fireTicketAction before a ticket action; the first one to throw
     * TicketVetoException stops the rest.
     */
    private final ArrayList<VetoableTicketActionListener> vetoActionListeners = new ArrayList<>();

    /**
     * boolean-Flags, die zu jeder Aktion des aktuellen Auftrags
     * besagen, ob diese Aktion durchführbar ist.
     */
    private boolean[] actionsAvailable = new boolean[]{};

    /**
     * Both flags are reset to true for each new selection. Listeners clear them through
     * disableQuicktickets and disableWorkflows, and the public checks also require exactly one
     * loaded ticket.
     */
    private boolean quickticketPossible;
    private boolean workflowPossible;

    /**
     * Starts at zero for each selection and sums the addToItilLinks calls. itilSlaveState starts
     * true and is cleared by disableItilSlaveFunctions.
     */
    private int itilLinkCount;
    private boolean itilSlaveState;

    /** Anzahl der geladenen Tickets */
    private int ticketCount = 0;
    
    /**
     * Injected alongside this object into the plugin action listeners created by
     * addVetoableActionListeners.
     */
    private final HelpDeskDialog parentDialog;

    /**
     * Constructor.
     *
     * @param clientInstance die Instanz des Helpdesk Objektes.
     * @param dialogStateController der Controller des Dialogzustands
     * @param defaultListener der Standard-Listener für Ticketwechsel
     * @param parentDialog der übergeordnete Dialog
     */
    public OrderProcessingOptions(HelpDeskClient clientInstance, TicketController dialogStateController, DefaultTicketSelectionChangeListener defaultListener, HelpDeskDialog parentDialog) {

        this.dialogStateController = dialogStateController;
        this.clientInstance = clientInstance;
        this.parentDialog = parentDialog;

        // The default listener gets this object as its handler and is registered here. Because the
        // constructor runs first, it is the first entry in changeListeners.
        defaultListener.setTicketDataChangeHandler(this);

        addTicketChangedListener(defaultListener);
    }

    /**
     * Erzeugt die Listener aller Plugins des angegebenen Erweiterungspunktes
     * und registriert sie.
     */
    public void addSelectionChangeListeners(Class<? extends TicketSelectionChangeListenerExtension> targetExtension) {

        // A plugin whose class cannot be created, or is not a TicketSelectionChangeListener, is
        // logged and skipped while the others are still registered. An error while obtaining the
        // factory or the extension list is logged, and nothing further is registered.
        try {
            // Created listeners can receive this object by injection, which gives them access to
            // veto, add and the disable methods.
            InjectingFactory injector = clientInstance.createInjectingFactory(new InjectableInstance[]{
                new InjectableInstance(this)
            });
            
            PluginManager manager = clientInstance.getPluginManager();

            List<TicketSelectionChangeListenerExtension> exts = manager.getExtensionsByPoint(targetExtension);
            for (TicketSelectionChangeListenerExtension extension : exts) {
                String className = extension.getListenerClass();
                try {
                    Object listener = injector.createAndInjectInstance(className);
                    addTicketChangedListener((TicketSelectionChangeListener) listener);
                } catch (Throwable th) {
                    System.out.println("Error incetion TicketSelectionChangeListener -" + className + "-");
                    HelpDeskClient.stacktraceOut(th, "Add Plugin Listener", clientInstance);
                }
            }
        } catch (Throwable err) {
            HelpDeskClient.stacktraceOut(err, "getExtensionsByPoint", clientInstance);
        }
    }
    
    /**
     * Loads plugins the same way as addSelectionChangeListeners, registering
     * VetoableTicketDataChangeListener instances for ticketChanged to consult. A failing plugin is
     * only logged.
     */
    public void addVetoableChangeListenes(Class<? extends TicketVetoableChangeListenerExtension> targetExtension) {

        try {
            InjectingFactory injector = clientInstance.createInjectingFactory(new InjectableInstance[]{
                new InjectableInstance(this),
            });

            PluginManager manager = clientInstance.getPluginManager();

            List<TicketVetoableChangeListenerExtension> exts = manager.getExtensionsByPoint(targetExtension);
            for (TicketVetoableChangeListenerExtension extension : exts) {
                String className = extension.getListenerClass();
                try {
                    Object listener = injector.createAndInjectInstance(className);
                    addVetoableDataChangeListener((VetoableTicketDataChangeListener) listener);
                } catch (Throwable th) {
                    HelpDeskClient.stacktraceOut(th, "Add Plugin Listener", clientInstance);
                }
            }
        } catch (Throwable err) {
            HelpDeskClient.stacktraceOut(err, "getExtensionsByPoint", clientInstance);
        }
    }

    /**
     * Listeners created here may receive both this object and the parent dialog by injection. Each
     * one is added to the listeners that fireTicketAction consults.
     */
    public void addVetoableActionListeners(Class<? extends TicketVetoableActionListenerExtension> targetExtension) {

        try {
            InjectingFactory injector = clientInstance.createInjectingFactory(new InjectableInstance[]{
                new InjectableInstance(this),
                new InjectableInstance(parentDialog)
            });
            
            PluginManager manager = clientInstance.getPluginManager();

            List<TicketVetoableActionListenerExtension> exts = manager.getExtensionsByPoint(targetExtension);
            for (TicketVetoableActionListenerExtension extension : exts) {
                String className = extension.getListenerClass();
                try {
                    Object listener = injector.createAndInjectInstance(className);
                    addVetoableActionListener((VetoableTicketActionListener) listener);
                } catch (Throwable th) {
                    System.out.println("Error incetion VetoableTicketActionListener -" + className + "-");
                    HelpDeskClient.stacktraceOut(th, "Add Plugin Listener", clientInstance);
                }
            }
        } catch (Throwable err) {
            HelpDeskClient.stacktraceOut(err, "getExtensionsByPoint", clientInstance);
        }
    }

    /**
     * Duplicates are not filtered, so a listener added twice is notified twice.
     */
    public void addTicketChangedListener(TicketSelectionChangeListener listener) {
        changeListeners.add(listener);
    }

    public void addVetoableDataChangeListener(VetoableTicketDataChangeListener listener) {
        vetoListeners.add(listener);
    }

    public void addVetoableActionListener(VetoableTicketActionListener listener) {
        vetoActionListeners.add(listener);
    }
    /**
     * Clears all three lists, including the default selection listener from the constructor. That
     * listener is then no longer notified unless it is registered again.
     */
    public void removeListeners() {
        changeListeners.clear();
        vetoListeners.clear();
        vetoActionListeners.clear();
    }

    /**
     * Methode zur Änderung der aktuellen Tickets.
     * Zunächst wird der Ausgangszustand der Aktionen neu erstellt,
     * dann werden die Listener benachrichtigt und die Buttonstates neu bewertet.
     *
     * @param tickets neu selektierte Tickets
     */
    public void setCurrentTicket(TicketViewModel[] tickets) {
        // The tickets array must not be null, since its length is read. The count gates
        // workflowsPossible and quickticketsPossible, which both need exactly one ticket.
        this.ticketCount = tickets.length;

        final TicketSelectionChangeEvent evt = new TicketSelectionChangeEvent(tickets);

        fireChangedEvent(evt);
    }

    /**
     * Each veto listener gets its own event for the same change. A TicketVetoException from any of
     * them propagates to the caller, and the remaining listeners are not asked.
     */
    public void ticketChanged(TicketViewModel source, String dbColumn, DataObjectDescription oldValue, DataObjectDescription newValue) throws TicketVetoException {
        for (VetoableTicketDataChangeListener vetoListener : vetoListeners) {
            final VetoableTicketDataChangeEvent evt = new VetoableTicketDataChangeEvent(
                    source,
                    dbColumn, oldValue, newValue);
            
            vetoListener.vetoableValueChange(evt);
        }
    }
    
    public void fireTicketAction(Object source, TicketViewModel ticket, VetoableTicketActionEvent.ActionType actionType) throws TicketVetoException {
        // Delegates with an empty text.
        fireTicketAction(source, ticket, actionType, "");
    }
    
    public void fireTicketAction(Object source, TicketViewModel ticket, VetoableTicketActionEvent.ActionType actionType, String text) throws TicketVetoException {
        try {
            // The listener loop runs inside an AsyncWorker passed to LockPane.callAndWait.
            // Exceptions thrown out of that call are examined in the catch block.
            LockPane.callAndWait(clientInstance, new AsyncWorker<Void, Void>() {
                
                @Override
                public Void call() throws Exception {
                    for (VetoableTicketActionListener actionListener : vetoActionListeners) {
                        final VetoableTicketActionEvent evt = new VetoableTicketActionEvent(source, ticket, actionType, text);

                        actionListener.vetoableValueChange(evt);
                    }
                    return null;
                }
                
                @Override
                public void onSuccess(Void param) {
                }
                
                @Override
                public void onFailure(Throwable caught) {
                }
            });
        } catch (Exception e) {
            // A veto raised by a listener arrives as the cause of the caught exception and is
            // rethrown unwrapped. Any other failure becomes an IllegalStateException.
            if(e.getCause() instanceof TicketVetoException)
                throw (TicketVetoException)e.getCause();
            throw new IllegalStateException("unexpected", e);
        }
    }

    /**
     * Synchronized so two selections cannot interleave their steps on the shared state. The order
     * matters: listeners can only veto after setInitialStateForTicket has built the base list, and
     * resetActions runs after every ticketChanged call so that their vetoes and additions are
     * reflected.
     */
    private synchronized void fireChangedEvent(TicketSelectionChangeEvent evt) {
        setInitialStateForTicket();

        for (TicketSelectionChangeListener changeListener : changeListeners) {
            try {
                // An exception from one listener is logged and does not stop the others.
                changeListener.ticketChanged(evt);
            } catch (Throwable ex) {
                HelpDeskClient.stacktraceOut(ex, "fireChangedEvent", clientInstance);
            }
        }
        // zurueck zum aktuellen zustand
        resetActions(evt.getTickets());

        // The controller is reset only after the available action list has been rebuilt, so it
        // sees the vetoed state.
        dialogStateController.resetDialog(evt.getTickets());

        for (TicketSelectionChangeListener changeListener : changeListeners) {
            try {
                // This second pass runs after the dialog reset, so listeners act on the already
                // configured dialog.
                changeListener.ticketConfigComplete(evt);
            } catch (Throwable ex) {
                HelpDeskClient.stacktraceOut(ex, "fireChangedEvent", clientInstance);
            }
        }

        // Quicktickets are blocked when a listener disabled them or when the selection is not
        // exactly one ticket. For example, with two tickets the button on the first ticket is
        // disabled even without any listener call. A null or empty ticket array skips this step.
        if (!quickticketsPossible() && (evt.getTickets() != null) && (evt.getTickets().length > 0)) {
            evt.getTickets()[0].setToolbarButtonEnabled("QuickiDefTit", false);
        }

        dialogStateController.finalDialogUpdate(evt.getTickets());
    }

    @Override
    public ActionModel getActionAt(int index) {
        if ((index > -1) && (index < currentOrdersActions.size())) {
            return currentOrdersActions.get(index);
        } //if
        return null;
    }

    @Override
    public int getActionCount() {
        return currentOrdersActions.size();
    }

    @Override
    public void veto(ActionModel... actions) {
        // Matches by action id against the base list and only turns flags from true to false, so a
        // vetoed action stays vetoed until the next selection. For example, base ids [3,5,9] with
        // all flags true become [true,false,true] after veto(5). With no arguments nothing
        // changes.
        boolean debugFlag = false;
        try {
            // When this system property equals yes, each pass over the action with id 7 appends a
            // stack trace to deletelog.txt in the working directory. The trace shows the entry's
            // current flag and the result of this veto call. An error opening the file is ignored.
            debugFlag = "yes".equals(System.getProperty("debug.debugdeletebuttonstate"));
        } catch (Exception e) {
        }

        for (int i = 0; i < currentOrdersActions.size(); ++i) {
            if (debugFlag){
                if(currentOrdersActions.get(i).getActionId() == 7){
                    boolean vetoing = false;
                    for (ActionModel action : actions) {
                        if(action.getActionId()==currentOrdersActions.get(i).getActionId()){
                            vetoing = true;
                        }
                    }
                    try (PrintStream log = new PrintStream(new FileOutputStream("deletelog.txt", true))) {
                        new Throwable("In OPO: "+ actionsAvailable[i]+ " -> "+!vetoing).printStackTrace(log);
                    } catch (FileNotFoundException ex) {
                    }
                }
            }
            // Already-vetoed entries are skipped, and the inner loop stops at the first matching
            // id.
            if (actionsAvailable[i]) {
                for (ActionModel action : actions) {
                    if (action.getActionId() == currentOrdersActions.get(i).getActionId()) {
                        // ist vorhanden -> verbieten
                        actionsAvailable[i] = false;
                        break;
                    } //if
                } //for jede verbotene Aktion
            }
        } //for jede Aktion
    }

    @Override
    public void add(ActionModel doublet) {
        // Null is ignored and duplicates are not checked. Added actions are not subject to veto,
        // because resetActions appends them after the filtered base list.
        if (doublet != null) {
            additionalActions.add(doublet);
        } //if
    }

    /**
     * Setzt die Aktionen eines Auftrages auf den Ausgangszustand zurück und
     * erlaubt zunächst alle Aktionen.
     */
    private void setInitialStateForTicket() {
        // Both lists are cleared first so that actions and additions from the previous selection
        // do not carry over.
        currentOrdersActions.clear();
        additionalActions.clear();

        // alle globalen Aktionen fuehren erstmal zum currentOrdersActions
        final ArrayList<ActionModel> allActions = clientInstance.getDataCache().getActionsList();

        for (final ActionModel action : allActions) {

            // mit diesem Test wird Global verboten/verfügbar so dargestellt
            if (action.isValid() && clientInstance.checkAktionAccess(action.getActionId())) {
                currentOrdersActions.add(action);
            } //if
        }

        // The flag array is reallocated only when the size changes and is then refilled with true.
        // This keeps it parallel, index by index, to currentOrdersActions.
        if (actionsAvailable.length != currentOrdersActions.size()) {
            actionsAvailable = new boolean[currentOrdersActions.size()];
        }

        for (int i = 0; i < actionsAvailable.length; i++) {
            actionsAvailable[i] = true;
        }
        // Per-selection capabilities start permissive, and listeners restrict them during
        // ticketChanged.
        this.quickticketPossible = true;
        this.workflowPossible = true;
        this.itilLinkCount = 0;
        this.itilSlaveState = true;
    } //setInitialStateForTicket

    /**
     * Methode zum Regenerieren der aktuellen Buttonleiste.
     *
     * @param tickets das aktuelle Array selektierter Tickets
     */
    private void resetActions(TicketViewModel[] tickets) {
        try {
            // For example, base actions [A,B,C] with flags [true,false,true] and additions [D]
            // yield [A,C,D]. A failure is logged and leaves whatever was added up to that point.
            currentActions.clear();

            for (int i = 0; i < currentOrdersActions.size(); ++i) {
                if (actionsAvailable[i]) {
                    currentActions.add(currentOrdersActions.get(i));
                } //if
            }
            // per Plugin hinzugefuegte Aktionen
            currentActions.addAll(additionalActions);

        } catch (Exception ex) {
            // Fehlerbehandlung
            HelpDeskClient.stacktraceOut(ex, "order data configuration", clientInstance);
        }
    } //resetActions

    public ActionModel[] getAvailableActions() {
        // Returns a new array, so callers cannot change the internal list through it.
        return currentActions.toArray(new ActionModel[currentActions.size()]);
    }

    public boolean workflowsPossible() {
        // Requires exactly one loaded ticket and that no listener called disableWorkflows during
        // this selection.
        return workflowPossible && (ticketCount == 1);
    }

    @Override
    public void disableWorkflows() {
        workflowPossible = false;
    }

    public boolean quickticketsPossible() {
        return quickticketPossible && (ticketCount == 1);
    }

    @Override
    public void disableQuicktickets() {
        quickticketPossible = false;
    }

    public int getItilLinkCount() {
        return itilLinkCount;
    }

    /**
     * True unless a listener called disableItilSlaveFunctions during the current selection.
     */
    public boolean slavesSelected() {
        return itilSlaveState;
    }

    public void addToItilLinks(int count) {
        itilLinkCount += count;
    }

    @Override
    public void disableItilSlaveFunctions() {
        itilSlaveState = false;
    }

    public ResourceMembershipInformations getMembershipInformations() {
        return clientInstance.getDataCache().getResourceMemberships();
    }
    
    public boolean isTicketInAccess(Number ticketId) {
        // The ticket id is appended to a fixed prefix, and the resulting key is looked up among
        // the main tab panel's keys.
        String key = "101_" + ticketId;
        return clientInstance.getMainTabPanel().existsKey(key);
    }

    /**
     * These package-private setters replace the base list and the flag array directly. veto,
     * isAvailable and resetActions read the flags by position in the base list, so both must be
     * set with matching lengths.
     */
    void setCurrentOrdersActions(ActionModel... actions) {
        currentOrdersActions = new ArrayList<>();
        currentOrdersActions.addAll(Arrays.asList(actions));
    }

    boolean isAvailable(int index) {
        return actionsAvailable[index];
    }

    void setAvailable(boolean[] availability) {
        actionsAvailable = availability;
    }
        
}
