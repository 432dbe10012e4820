/*
 * Decides, for a single selected ticket, which edits the processing dialog allows. It does this by
 * scanning the actions the state coordinator offers. The constructor builds an
 * OrderProcessingOptions around TicketProcessingRules for the session owner, then registers
 * selection, deadline, change and action listeners, most of them drawn from plugin extension
 * points; close removes them again. resetDialog folds the available actions into the first
 * ticket's TicketStateData flags and passes the action list to the dialog's finishSteps.
 * finalDialogUpdate only refreshes the toolbar.
 */
package com.inet.helpdesk.dialogs.orderdata.processing;

import com.inet.helpdesk.core.model.ActionModel;
import com.inet.helpdesk.core.model.TicketViewModel;
import com.inet.helpdesk.dialogs.Auftragsbearbeitung;
import com.inet.helpdesk.dialogs.orderdata.AbstractTicketController;
import com.inet.helpdesk.dialogs.orderdata.DeadlineChecker;
import com.inet.helpdesk.dialogs.orderdata.OrderProcessingOptions;
import com.inet.helpdesk.dialogs.orderdata.TicketStateData;
import com.inet.helpdesk.dialogs.orderdata.model.TicketProcessingModelImpl;
import com.inet.helpdesk.dialogs.orderdata.model.UserModelWithPermission;
import com.inet.helpdesk.plugin.extensionpoint.TicketProcessingPresenterExtension;
import com.inet.helpdesk.plugin.extensionpoint.TicketProcessingVetoableActionListenerExtension;
import com.inet.helpdesk.plugin.extensionpoint.TicketProcessingVetoableChangeListenerExtension;
import com.inet.helpdesk.plugins.process.client.NextTaskCommand;
import com.inet.helpdesk.shared.model.Status;

import inet.HelpDeskClient;

public class TicketProcessingController extends AbstractTicketController
{
	private final HelpDeskClient          instance;

	/**
	 * Built once in the constructor and handed out by getStateCoordinator; its listeners stay
	 * registered until close is called.
	 */
	private final OrderProcessingOptions       stateCordinator;

	private final Auftragsbearbeitung     processingDialog;

	private final UserModelWithPermission executingUser;

	public TicketProcessingController( HelpDeskClient service,
			Auftragsbearbeitung processing )
	{
		super( service, processing );
		instance = service;
		processingDialog = processing;
		executingUser = service.getSessionOwner();
		// The rules are built from the session owner fetched on the line above, so that assignment
		// has to come first.
		stateCordinator = new OrderProcessingOptions( service, this, new TicketProcessingRules( executingUser), processing );
		stateCordinator.addSelectionChangeListeners( TicketProcessingPresenterExtension.class );
		stateCordinator.addVetoableDataChangeListener( new DeadlineChecker( processing ) );
		stateCordinator.addVetoableChangeListenes(TicketProcessingVetoableChangeListenerExtension.class);
		stateCordinator.addVetoableActionListeners(TicketProcessingVetoableActionListenerExtension.class);
	}

	@Override
	public void resetDialog( TicketViewModel[] values )
	{
		// Flags are computed only for exactly one ticket; with zero or several tickets neither the
		// state data nor the dialog's steps are touched.
		if(values.length == 1)
		{
			ActionModel[] actList = stateCordinator.getAvailableActions();
			TicketStateData accessData = ((TicketProcessingAdapter)values[0]).getTicketAccessState();
			// Deletable starts false and becomes true again only if some action leads to a deleted
			// status; every other flag is only ever switched on here.
			accessData.setDeletable( false );
			for ( ActionModel hdAct : actList )
			{
				// Actions with ids 5, 6, -9, -11, -12 and -14 are skipped and add no flag at all.
				if(5 != hdAct.getActionId() && -12 != hdAct.getActionId() && -14 != hdAct.getActionId()
						&& -9 != hdAct.getActionId() && -11 != hdAct.getActionId() && 6 != hdAct.getActionId())
				{
					int status = hdAct.getResultingStatus().getStatusId();
					if(hdAct.getActionId() == -10)
					{
						accessData.setOwnerChangeable( true );
						accessData.setWriteAccess( true );
					}
					else if(hdAct.getActionId() == -15)
					{
						accessData.setItilChangeable( true );
						accessData.setWriteAccess( true );
					}
					else if(hdAct.getActionId() == -2)
					{
						accessData.setReactivatable( true );
						accessData.setWriteAccess( true );
					}

					// These status checks run independently of the id checks above, so one action
					// can set flags from both: an action with id -2 and a non-deleted resulting
					// status of 350 makes the ticket reactivatable, writable and, unless it is a
					// NextTaskCommand, finishable.
					if(Status.isDeletedStatus( status ))
					{
						accessData.setDeletable( true );
						accessData.setWriteAccess( true );
					}
					else if(status >= 300)
					{
						if ( !( hdAct instanceof NextTaskCommand ) )
						{
							accessData.setFinishable( true );
						}
						accessData.setWriteAccess( true );
					}
					else if((status >= 100 && status < 300) || (status == -100  && !hdAct.isIntern() && hdAct.isActionExecutableInBearbeitung()))
					{
						accessData.setWriteAccess( true );
					}
				}
			}
			// Text editability is asked of the client only after some action granted write access,
			// using the first ticket's current status id and resource id.
			if(accessData.hasWriteAccess())
				accessData.setTextChangeable( instance.isTextEditable(values[0].getStatus().getStatusId(),values[0].getResource().getResourceId()));
			processingDialog.finishSteps( actList );
		}
	}

	@Override
	public void finishreactivation( TicketProcessingModelImpl[] oldValue )
	{
	}

	@Override
	public OrderProcessingOptions getStateCoordinator()
	{
		return stateCordinator;
	}

	@Override
	public void finalDialogUpdate( TicketViewModel[] tickets )
	{
		updateToolbar( tickets );
	}

	@Override
	public void close()
	{
		stateCordinator.removeListeners();
	}
}
