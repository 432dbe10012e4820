package com.inet.helpdesk.plugins.process.client;

import com.inet.helpdesk.core.ClientLogger;
import com.inet.helpdesk.core.TicketVetoException;
import com.inet.helpdesk.core.model.TicketViewModel;
import com.inet.helpdesk.core.provider.HelpdeskConfigurationProvider;
import com.inet.helpdesk.core.provider.TicketViewModelProvider;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.dialogs.orderdata.PluginDbFieldValueFactory;
import com.inet.helpdesk.plugin.ActionListProvider;
import com.inet.helpdesk.plugin.annotations.Inject;
import com.inet.helpdesk.plugins.process.client.i18n.Msg;
import com.inet.helpdesk.rpc.JsonRpcClient;
import com.inet.helpdesk.shared.model.DataObjectDescription;
import com.inet.helpdesk.util.Logging;
import com.inet.id.GUID;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * This action list can be enabled in the toolbar by adding the custom attribute "actionListProviderClass"
 * with the name of the provider class to an action.
 */
public abstract class AbstractAvailableProcessActionListProvider implements ActionListProvider {

    private final ProcessDataHandler dataHandler;
    private final TicketViewModelProvider ticketProvider;
    private final HelpdeskConfigurationProvider configProvider;
    private final Msg msg;
    private final ProcessChangeConfirmDialog confirmDialog;
    
    private final ClientLogger logger;
    private JsonRpcClient rpcClient;
    
    /**
     * Create a new Action Provider
     * 
     * @param dataHandler the {@link ProcessDataHandler}
     * @param ticketProvider the {@link TicketViewModelProvider}
     * @param configProvider {@link HelpdeskConfigurationProvider}
     * @param msg the message construction facility for this process
     * @param confirmDialog an instance of that class because it will warn the user that he will lose his data if he's
     *        changing a process
     * @param logger the {@link ClientLogger}
     * @param rpcClient the {@link JsonRpcClient} used to load the processes
     */
    @Inject
    public AbstractAvailableProcessActionListProvider( ProcessDataHandler dataHandler, 
    		TicketViewModelProvider ticketProvider,
    		HelpdeskConfigurationProvider configProvider, 
    		Msg msg, 
    		ProcessChangeConfirmDialog confirmDialog,
    		ClientLogger logger,
    		JsonRpcClient rpcClient) {
        this.dataHandler = dataHandler;
        this.ticketProvider = ticketProvider;
        this.configProvider = configProvider;
        this.msg = msg;
        this.confirmDialog = confirmDialog;
        this.logger = logger;
        this.rpcClient = rpcClient;
    }

    /* (non-Javadoc)
     * @see com.inet.helpdesk.plugin.ActionListProvider#getActions()
     */
    @Override
    public List<Action> getActions() {
        List<Action> actions = new ArrayList<Action>();

        // Reads the saved process, not the edited one; null means the ticket has no process.
        Object process = ticketProvider.getCurrentTicketViewModel().getOriginalValue( "process.processfield" );
        // The removal entry carries a null process id and is only offered when there is a process
        // to remove.
        if( process != null ) {
        	// give the possibility of removing the process
            actions.add( new ChangeProcessAction( msg.getMsg( "LabelNoProcess" ), null, ticketProvider, configProvider, confirmDialog ) );
        }
        try {
        	// Loads all processes from the server; on IOException the whole list, including the
        	// removal entry, is dropped and null is returned.
        	DataObjectDescription[] processes = rpcClient.invoke("com.inet.helpdesk.plugins.ticketprocess.server.plugin.process.DBAccessor/getIdNamePairs", null, DataObjectDescription[].class);
            DefaultMutableTreeNode tree = PluginDbFieldValueFactory.transformProcessesToTree(processes);

            // The root's empty name is never shown; only its content is.
            FolderNonAction root = new FolderNonAction("");
            iterateThroughTreeAddingActionsOrNonActions(root, tree, process);
            // the root folder itself is not shown, only its content
            actions.addAll(root.getSubfolders());// folders: first
            actions.addAll(root.getActions());// then actions from root-folder

            return actions;
        } catch( IOException e ) {
            Logging.getStatic().error( e, "Prozess" );
            return null;
        }
    }

    /**
     * Nodes that allow children become folders and all others are process leaves. A node whose
     * user object is "" (such as the tree root) adds no folder level, so its children land in the
     * current folder.
     */
    private void iterateThroughTreeAddingActionsOrNonActions(FolderNonAction currentFolder,DefaultMutableTreeNode current, Object chosenProcess)
    {
        if (current.getAllowsChildren()) {
            if (!"".equals(current.getUserObject())){
                FolderNonAction subFolder = new FolderNonAction(""+current.getUserObject());
                currentFolder.add(subFolder);
                currentFolder = subFolder;
            }
            // recurse in case of subfolders
            Enumeration<TreeNode> children = current.children();
            while (children.hasMoreElements()) {
                iterateThroughTreeAddingActionsOrNonActions(currentFolder, (DefaultMutableTreeNode) children.nextElement(), chosenProcess);
            }
        } else {
            // the leaves are nodes with DataObjects as userObject describing processes that can be linked to the ticket
            DataObject userObject = (DataObject) current.getUserObject();
            // The leaf's value string is parsed as the process GUID.
            GUID processID = GUID.valueOf(userObject.getValueString());
            ChangeProcessAction changeProcessAction = new ChangeProcessAction( userObject.getDisplayString(), processID, ticketProvider, configProvider, confirmDialog );
            if (chosenProcess != null) {
                // The chosen process may come as a GUID or its string form, so both are compared.
                // The match is marked selected and disabled so the current process cannot be
                // applied again.
                if (processID.equals(chosenProcess) || processID.toString().equals(chosenProcess)) {
                    changeProcessAction.putValue("SwingSelectedKey", Boolean.TRUE);
                    changeProcessAction.setEnabled(false);
                }
            }
            currentFolder.add(changeProcessAction);
        }
    }

    /**
     * Applies a process to the current ticket and commits at once; a null processID removes the
     * process.
     */
    private static class ChangeProcessAction extends AbstractAction {

		private final GUID processID;
        private final TicketViewModelProvider ticketProvider;
		private final ProcessChangeConfirmDialog confirmDialog;
		private String processName;
		private final HelpdeskConfigurationProvider configProvider;

        public ChangeProcessAction( String name, GUID processID, TicketViewModelProvider ticketProvider, HelpdeskConfigurationProvider configProvider, ProcessChangeConfirmDialog confirmDialog ) {
            super( name );
            this.processName=name;
            this.processID = processID;
            this.ticketProvider = ticketProvider;
            this.configProvider = configProvider;
			this.confirmDialog = confirmDialog;
        }

        @Override
        public void actionPerformed( ActionEvent e ) {
            TicketViewModel ticket = ticketProvider.getCurrentTicketViewModel();
            try{
	            // Without a confirm dialog the change is applied without asking.
	            if (confirmDialog != null) {
					Window window = ticket.getParentWindow(); 
					// Falls back to the main frame when the ticket has no window of its own.
					if (window == null) {
						window = configProvider.getFrame();
					}
					// A null name makes the dialog ask about removal. Cancelling throws
					// TicketVetoException, caught below, and the ticket is left untouched.
					confirmDialog.showProcessChangeDialogIfNeeded(window, processID == null ? null : processName, ticketProvider.isChanged()); // will throw exception if user canceled
	            }
	            // Reset before reading the old values, so the restore below uses saved values and
	            // the commit carries only the process change.
	            ticketProvider.resetToSaved(); // revert changes if tickets were changed but not saved... 
	            Object originalValue = ticket.getCurrentValue("process.processfield");
	            // Captured so it can be restored together with the process field if the commit
	            // fails.
	            Object originalResource = ticket.getCurrentValue("tblAuftraege.ResID");
	            DataObject processDataObject = new DataObject(processID ==null?null:processID.toString(), 
	            		processName);
	            ticket.setCurrentValue("process.processfield",processDataObject);
	            ticket.setFieldComponentState( "process.taskfield", 16 );
	            // commit without user confirmation
				if (!ticketProvider.commit(false)) {
					// in case of an error while committing restore original field values
                    ticket.setCurrentValue("process.processfield", originalValue);
                    ticket.setCurrentValue("tblAuftraege.ResID", originalResource);
                }
            }
            catch (TicketVetoException ex) {
            	// ok, stop processing... no changes to field
            }
        }
    }

    /**
     * Folder of the process menu, contains sub folders and process actions. It can not be executed itself.
     */
    public static class FolderNonAction extends AbstractAction {
        List<FolderNonAction> subfolders = new ArrayList<FolderNonAction>();
        List<Action> actions= new ArrayList<Action>();

        public FolderNonAction( String menu ) {
            super(menu);
        }

        @Override
        public void actionPerformed( ActionEvent e ) {
            throw new IllegalStateException("should never call this folder as an action!!!");
        }

        public void add( FolderNonAction subFolder ) {
            subfolders.add(subFolder);
        }

        /**
         * Only process actions can be added as leaves. Both getters return the internal lists, so
         * changes made through them alter the folder.
         */
        public void add( ChangeProcessAction changeProcessAction ) {
            actions.add(changeProcessAction);
        }

        public List<FolderNonAction> getSubfolders()
        {
            return subfolders;
        }

        public List<Action> getActions()
        {
            return actions;
        }

    }
}
