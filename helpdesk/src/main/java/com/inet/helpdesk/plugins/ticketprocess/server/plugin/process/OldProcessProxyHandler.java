/*
 * Exposes the ticket process plugin through the older DBAccessor remote interface by translating
 * TicketProcess, Activity and ActivityTransition objects into ProcessDataVO, TaskVO and LinkVO
 * objects on each call, reading from the TicketProcessManager singleton and the ticket managers
 * each time. Read paths walk the folder tree from the root: processesInFolder, subfolderContaining
 * and folderPathFor find a process and build its backslash-separated folder path, then
 * voFromProcess and setTasksAndLinks build the view objects. Write paths look up an action and
 * hand it to the ticket manipulator. The only instance state is the version counter.
 */
package com.inet.helpdesk.plugins.ticketprocess.server.plugin.process;

import com.inet.helpdesk.core.data.ServerOptions;
import com.inet.helpdesk.core.servlets.rpc.ProxyPacketHandler;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.TicketReaderForSystem;
import com.inet.helpdesk.core.ticketmanager.fields.MandatoryFieldsManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.argcontainers.ProcessingTime;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.plugin.process.model.LinkVO;
import com.inet.helpdesk.plugin.process.model.ProcessDataVO;
import com.inet.helpdesk.plugin.process.model.ResourceVO;
import com.inet.helpdesk.plugin.process.model.TaskVO;
import com.inet.helpdesk.plugins.ticketprocess.server.api.ActivityTransitionAction;
import com.inet.helpdesk.plugins.ticketprocess.server.api.ProcessTools;
import com.inet.helpdesk.plugins.ticketprocess.server.api.TicketProcessManager;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.Activity;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.ActivityTransition;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.ProcessValueReference;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcess;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcessFolder;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.condition.ProcessTickets;
import com.inet.helpdesk.plugins.ticketprocess.server.plugin.TicketProcessPlugin;
import com.inet.helpdesk.shared.model.Actions;
import com.inet.helpdesk.shared.model.DataObjectDescription;
import com.inet.helpdesk.shared.model.Status;
import com.inet.helpdesk.usersandgroups.HDFieldLocator;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;

import java.awt.Rectangle;
import java.io.IOException;
import java.io.NotActiveException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

	/**
	 * Wrapper for the old API. We do not allow creating, saving or deleting processes via this interface.
	 */
	public class OldProcessProxyHandler extends ProxyPacketHandler implements DBAccessor {

		/**
		 * Counter handed out by getServerDataVersion, starting at 0.
		 */
		private long version = 0;

		@Override
		public Class<?> getRemoteInterface() {
			// Names DBAccessor as the interface this handler answers for.
			return DBAccessor.class;
		}

		@Override
		public List<String> getAllNames() throws IOException {
			TicketProcessManager tpm = ServerPluginManager.getInstance().getSingleInstance(TicketProcessManager.class);
			// Only process names are returned, with no folder path, in the order the manager lists
			// them.
			return tpm.getProcesses().stream().map(TicketProcess::getName).collect(Collectors.toList());
		}

		@Override
		public ProcessDataVO createByName(String name) throws IOException {
			throw new IllegalStateException("create not implemented");
		}

		/**
		 * @return null iff p is null
		 */
		@Nullable
		private ProcessDataVO voFromProcess(@Nullable String folderPath, @Nullable TicketProcess p) {
			// A null process maps to null, so findById passes a null from getProcess straight
			// through.
			if (p == null) {
				return null;
			}
			// Without a folder path the process's folder is searched from the root; when found,
			// the call repeats once with the computed path, which is non-null, so the recursion
			// stops there. If no folder holds the process, the view object is built with a null
			// folder path.
			if (folderPath == null) {
				GUID pId = p.getId();
				TicketProcessManager tpm = ServerPluginManager.getInstance().getSingleInstance(TicketProcessManager.class);
				TicketProcessFolder currentFolder = tpm.getRootFolder();
				TicketProcessFolder containingFolder = subfolderContaining(pId, currentFolder);
				String calculatedFolderPath = folderPathFor(containingFolder);
				if (calculatedFolderPath != null) {
					return voFromProcess(calculatedFolderPath, p);
				}
			}
			ProcessDataVO vo = new ProcessDataVO();
			vo.setId(p.getId());
			vo.setName(p.getName());
			vo.setValid(true);
			vo.setFolderPath(folderPath);
			// Activities of parallel tickets are appended after the main ones so their tasks and
			// links land in the same view object; the copy leaves the process's own list
			// unchanged.
			List<Activity> activities = new ArrayList<>(p.getActivities());
			p.getParallelTickets().forEach(par -> activities.addAll(par.getActivities()));
			// The start activity's id decides which task gets the start flag.
			setTasksAndLinks(vo, activities, p.getStart().getId());
			return vo;
		}

		/**
		 * Builds one TaskVO per activity and one LinkVO per manual transition in a single pass. A
		 * transition can point at an activity mapped later in the list, so each link's target id
		 * is stored in goalActivityIDsForLinks at the same index as the link and the target task
		 * name is filled in only after all activities are mapped.
		 */
		private void setTasksAndLinks(ProcessDataVO vo, List<Activity> activities, GUID startActivity) {
			List<LinkVO> links = new ArrayList<>();
			List<GUID> goalActivityIDsForLinks = new ArrayList<>();
			Map<GUID, String> activityIDsToTaskNames = new HashMap<>();
			List<TaskVO> tasks = activities.stream().map(a -> {
				TaskVO t = new TaskVO();
				// Every task gets the same fixed 100 by 100 box at the origin; no position is
				// taken from the activity.
				t.setBounds(new Rectangle(0, 0, 100, 100));
				t.setStart(Objects.equals(a.getId(), startActivity));
				t.setName(a.getName());
				t.setInfo(a.getDescription());
				ResourceVO res = null;
				// A resource is set only when the incoming data gives the resource GUID a
				// concrete, non-null value whose group exists; otherwise the task's resource stays
				// null.
				ProcessValueReference<GUID, GUID> guid = a.getIncomingTicketData().get(Tickets.FIELD_RESOURCE_GUID);
				if (guid != null && guid.hasConcreteValue() && guid.getValue() != null) {
					UserGroupInfo group = UserGroupManager.getRecoveryEnabledInstance().getGroup(guid.getValue());
					if (group != null) {
						res = new ResourceVO();
						res.setName(group.getName());
						res.setId(group.getValue(HDUsersAndGroups.RES_FIELD_ID));
					}
				}
				t.setResource(res);
				ActionManager instance = ActionManager.getInstance();
				List<ActivityTransition> transitions = a.getFollowUpActivities();
				Set<Integer> transitionActionIDs = new HashSet<>();
				for (ActivityTransition transition: transitions) {
					// Automatic transitions produce no link, and their action ids are not marked
					// as link actions below.
					if (transition.isAutoTransition()) {
						continue;
					}
					LinkVO l = new LinkVO();
					int actionid = transition.getActionid();
					transitionActionIDs.add(actionid);
					l.setActionId(actionid);
					l.setFromTask(t.getName());
					String actionLabel = transition.getActionLabel();
					// A non-blank custom label is used as is; otherwise a label is generated from
					// the action, the transition and the source activity.
					if (actionLabel != null && !actionLabel.isBlank()) {
						l.setCustomTitle(actionLabel);
					} else {
						l.setCustomTitle(ActivityTransitionAction.generateLabelIfEmpty(instance.get(actionid), transition, a));
					}
					// Stored at the same index as the link added just below, so the loop after
					// mapping can pair them.
					goalActivityIDsForLinks.add(transition.getNextActivityId());
					links.add(l);
				}
				// Each possible action id becomes an old-style ActionVO; ids unknown to
				// ActionManager yield null and are filtered out, and an action is flagged as a
				// link action when one of this activity's manual transitions uses it. Example:
				// possible actions 3 and 7 with a manual transition on 7 give two actions, only 7
				// flagged.
				t.setActions(a.getPossibleActions().stream().map(actID -> {
					ActionVO newVO = instance.get(actID);
					if (newVO == null) {
						return null;
					}
					com.inet.helpdesk.plugin.process.model.ActionVO oldVO = new com.inet.helpdesk.plugin.process.model.ActionVO();
					oldVO.setName(newVO.getDisplayValue());
					oldVO.setId(actID);
					oldVO.setEndAction(false);
					oldVO.setLinkAction(transitionActionIDs.contains(actID));
					oldVO.setMainAction(false);
					oldVO.setImageName(null);
					return oldVO;
				}).filter(Objects::nonNull).collect(Collectors.toList()));
				// A finishing activity left with no actions gets a single synthetic end action
				// built from AKTION_BEENDEN, flagged as both end and main action.
				if (a.getType() == Activity.Type.FinishProcess && t.getActions().size() == 0) {
					t.setActions(new ArrayList<com.inet.helpdesk.plugin.process.model.ActionVO>() {
						{
							com.inet.helpdesk.plugin.process.model.ActionVO oldVO = new com.inet.helpdesk.plugin.process.model.ActionVO();
							ActionVO end = instance.get(Actions.AKTION_BEENDEN);
							oldVO.setName(end.getDisplayValue());
							oldVO.setId(end.getId());
							oldVO.setEndAction(true);
							oldVO.setLinkAction(false);
							oldVO.setMainAction(true);
							oldVO.setImageName(null);
							add(oldVO);
						}
					});
				}
				// Remembers the task name per activity id for resolving link targets; a repeated
				// activity id keeps the later name.
				activityIDsToTaskNames.put(a.getId(), t.getName());
				return t;
			}).collect(Collectors.toList());
			vo.setTasks(tasks);
			// Resolves each link's target by index; a target not among the mapped activities is
			// logged and shown as ??? instead of failing the whole view.
			for (int i = 0; i < links.size(); i++) {
				String toTask = activityIDsToTaskNames.get(goalActivityIDsForLinks.get(i));
				if (toTask == null) {
					TicketProcessPlugin.LOGGER.error("unknown activity " + goalActivityIDsForLinks.get(i));
					toTask = "???";
				}
				links.get(i).setToTask(toTask);
			}
			vo.setLinks(links);
		}

		@Override
		public ProcessDataVO findById(GUID pid) throws IOException {
			TicketProcessManager tpm = ServerPluginManager.getInstance().getSingleInstance(TicketProcessManager.class);
			// A null folder path makes voFromProcess search for the process's folder itself.
			return voFromProcess(null, tpm.getProcess(pid));
		}

		@Override
		public void save(ProcessDataVO pd) throws IOException {
			throw new IllegalStateException("save not implemented"); //same as create
		}

		@Override
		public void delete(ProcessDataVO pd) throws IOException {
			throw new IllegalStateException("delete not implemented"); //same as create
		}

		@Override
		public DataObjectDescription[] getIdNamePairs() throws IOException {
			// Builds full view objects for every process just to take id, path and name, so it
			// keeps the order of getAllProcesses.
			ProcessDataVO[] allProcesses = getAllProcesses();
			return Arrays.stream(allProcesses).map(p -> asDataObjectDescription(p)).toArray(DataObjectDescription[]::new);
		}

		private DataObjectDescription asDataObjectDescription(ProcessDataVO p) {
			String folderPath = p.getFolderPath();
			// Folder parts are joined with backslashes, so backslashes inside a process name
			// become slashes and do not read as separators. Example: folder A\B and name x\y give
			// A\B\x/y; an empty folder path gives just the name.
			if (folderPath != null && !folderPath.isEmpty()) {
				folderPath += "\\";
			}
			String name = p.getName().replace('\\', '/');
			return new DataObjectDescription(-333, p.getId().toString(), folderPath + name, "", true);
		}

		private List<ProcessDataVO> processesInFolder(TicketProcessFolder folder) {
			// Depth-first: this folder's processes come first with this folder's path, then the
			// processes of each subfolder in turn.
			List<TicketProcess> processes = new ArrayList<>(folder.getProcesses());
			List<ProcessDataVO> result = processes.stream().map(p -> voFromProcess(folderPathFor(folder), p)).collect(Collectors.toCollection(ArrayList::new));
			folder.getSubFolders().forEach(f -> result.addAll(processesInFolder(f)));
			return result;
		}

		@Nullable
		String folderPathFor(@Nullable TicketProcessFolder folder) {
			if (folder == null) {
				return null;
			}
			return folderPathFor("", folder);
		}

		/**
		 * Walks up the parent chain, prepending each non-empty folder name after a backslash, then
		 * strips the single leading backslash at the root. Example with an unnamed root holding A
		 * holding B: for B the path becomes B, then \B goes up and becomes A\B, then \A\B reaches
		 * the root, which adds nothing and strips it to A\B. The unnamed root alone gives an empty
		 * string.
		 */
		private String folderPathFor(String currentPath, TicketProcessFolder folder) {
			if (folder.getName() != null && !folder.getName().isEmpty()) {
				currentPath = folder.getName() + currentPath;
			}
			if (folder.getParent() != null) {
				return folderPathFor("\\" + currentPath, folder.getParent());
			} else {
				if (currentPath.startsWith("\\")) {
					return currentPath.substring(1);
				}
				return currentPath;
			}
		}

		@Override
		public ProcessDataVO[] getAllProcesses() {
			TicketProcessManager tpm = ServerPluginManager.getInstance().getSingleInstance(TicketProcessManager.class);
			TicketProcessFolder rootFolder = tpm.getRootFolder();
			// Sorts case-insensitively by folder path, a slash, then name, with a null path
			// treated as empty. Example: process X in folder b and process y in folder B compare
			// as b/x and b/y, so X comes first.
			return processesInFolder(rootFolder).stream().sorted(Comparator.comparing(o -> {
				String folderPath = o.getFolderPath();
				if (folderPath == null) {
					folderPath = "";
				}
				return (folderPath + "/" + o.getName()).toLowerCase();
			})).toArray(ProcessDataVO[]::new);
		}

		@Override
		public String getTicketResetWarningMessage(ProcessDataVO selectedProcess) throws IOException {
			throw new IllegalStateException("reset not implemented");
		}

		@Override
		public void resetTicketsInInvalidState(ProcessDataVO selectedProcess) throws IOException {
			throw new IllegalStateException("reset  not implemented");
		}

		@Nullable
		@Override
		public TaskVO getCurrentTaskForTicket(int ticketID) throws IOException {
			// Returns null when the ticket is not found or has no current activity; otherwise a
			// bare task holding only name and info, with the start flag false and no resource or
			// actions.
			TicketVO ticket = TicketManager.getReaderForSystem().getTicket(ticketID);
			if (ticket == null) {
				return null;
			}
			Activity a = TicketProcessManager.getActivityOfTicket(ticket);
			if (a == null) {
				return null;
			}
			TaskVO t = new TaskVO();
			t.setBounds(new Rectangle(0, 0, 100, 100));
			t.setStart(false);
			t.setName(a.getName());
			t.setInfo(a.getDescription());
			return t;
		}

		@Nullable
		@Override
		public ProcessDataVO getCurrentProcessForTicket(int ticketID) throws IOException {
			TicketReaderForSystem tm = TicketManager.getReaderForSystem();
			TicketVO ticket = tm.getTicket(ticketID);
			if (ticket == null) {
				return null;
			}
			TicketProcess processOfTicket = TicketProcessManager.getProcessOfTicket(ticket);
			if (processOfTicket == null) {
				return null;
			}
			// The folder is searched the same way as in voFromProcess; when no folder holds the
			// process, null is passed and voFromProcess repeats the search before building with a
			// null path.
			TicketProcessManager tpm = ServerPluginManager.getInstance().getSingleInstance(TicketProcessManager.class);
			GUID pId = processOfTicket.getId();
			TicketProcessFolder currentFolder = tpm.getRootFolder();
			TicketProcessFolder containingFolder = subfolderContaining(pId, currentFolder);
			return voFromProcess(folderPathFor(containingFolder), processOfTicket);
		}

		/**
		 * Depth-first search that checks a folder's own processes before its subfolders and
		 * returns the first folder directly holding the id, or null when none does.
		 */
		private TicketProcessFolder subfolderContaining(GUID pId, TicketProcessFolder inFolder) {
			if (inFolder.getProcesses().stream().anyMatch(p -> p.getId().equals(pId))) {
				return inFolder;
			}
			return inFolder.getSubFolders().stream().map(f -> subfolderContaining(pId, f)).filter(Objects::nonNull).findFirst().orElse(null);
		}

		@Override
		public long getServerDataVersion() throws IOException {
			// Post-increment: the first call returns 0, the next 1, and so on.
			return version++;
		}

		@Override
		/**
		 * Does nothing; the start date of the current process is not changed.
		 */
		public void updateProcessStartDate(int ticketID, @Nullable Long date) throws IOException {

		}

		@Override
		public Integer applyActionForTicket(int ticketId, int actid, String toTaskName, String text,
				Timestamp bisDatum, int minutes) throws IOException {
			MutableReaStepData mutableReaStepData = new MutableReaStepData();
			ReaStepTextVO textVO = ReaStepTextVO.of(text, true);
			List<ActionVO> actions = TicketManager.getTicketActionChecker().getAllPossibleActionsForTicket(ticketId);
			// Only transition actions currently possible for the ticket qualify, matched by action
			// id and by the name of the activity the transition leads to; of several matches the
			// first is taken, and with none nothing is applied.
			Optional<ActivityTransitionAction> actionToApply = actions.stream().filter(a -> a instanceof ActivityTransitionAction)
					.map(a -> (ActivityTransitionAction) a)
					.filter(a -> a.getId() == actid && toTaskName.equals(a.getTransition().getNextActivity().getName())).findFirst();
			ExtensionArguments args = null;
			// Appointment and resubmission actions pass the appointment date as epoch
			// milliseconds, so bisDatum must be non-null for them.
			if (actid == Actions.AKTION_TERMIN_VEREINBAREN || actid == Actions.AKTION_WIEDERVORLEGEN) {
				args = ExtensionArguments.ofSingleArg(ExtensionArguments.EXTARG_APPOINTMENT, bisDatum.getTime());
			}
			// Escalation and authorization (actions 8, 6, 5 and status 101) need their target resource: the one
			// the next activity assigns, by which ActionTransitionOnProcessExtension matches a transition.
			if (actionToApply.isPresent() && (actid == Actions.AKTION_MANUELL_ESKALIEREN || actid == Actions.AKTION_ESKALIEREN || actid == Actions.AKTION_AUTORISIEREN || actionToApply.get().getStatusID() == Status.MANUELL_ESKALIERT)) {
				Activity next = actionToApply.get().getTransition().getNextActivity();
				// A target is computed only when the next activity sets a resource; the old ticket
				// snapshot is supplied as a callback for references that need the ticket, and the
				// arguments built here replace any set above.
				if (next.getIncomingTicketData().get(Tickets.FIELD_RESOURCE_GUID) != null) {
					try {
						GUID target = ProcessTools.getValueFromProcessTicketData(Tickets.FIELD_RESOURCE_GUID, next.getIncomingTicketData(),
								() -> ProcessTickets.createOldSnapshot(TicketManager.getReaderForSystem().getTicket(ticketId)));
						// Authorization gets authorization data for the target; every other case
						// reaching here gets escalation data for an active ticket.
						args = ExtensionArguments.ofSingleArg(ExtensionArguments.EXTARG_RESOURCE_ACTION_EXTENSION_DATA, actid == Actions.AKTION_AUTORISIEREN
								? ExtensionArguments.ResourceActionExtensionData.forAuthorizationOfTicket(target)
								: ExtensionArguments.ResourceActionExtensionData.forEscalationOfActiveTicket(target, true));
					} catch (NotActiveException e) {
						// the resource comes from a ticket that is not active: the transition is refused for want of one
					}
				}
			}
			// A negative minute count records no processing time; zero or more is stored as
			// effort.
			if (minutes>=0) {
				mutableReaStepData.put(ReaStepVO.FIELD_PROCESSING_TIME, ProcessingTime.ofEffort(minutes));
			}
			ExtensionArguments finalArgs = args;
			// Stays -1 when no transition matched, and that is then the return value; otherwise it
			// holds what applyAction returned.
			AtomicInteger resId = new AtomicInteger(-1);
			actionToApply.ifPresent(a -> resId.set(TicketManager.getManipulator().applyAction(ticketId, mutableReaStepData, textVO, a, finalArgs)));
			return resId.intValue();
		}

		/**
		 * An empty GUID string applies the finish-process action with empty extension arguments, a
		 * null GUID applies the finish-process action with null arguments, and any other GUID
		 * applies the apply-process action for that process unless the ticket already runs it.
		 */
		@Override
		public void updateProcessOfTicket(int ticketID, String processGUID) {

			MutableReaStepData reaStepData = new MutableReaStepData();
			// With this server option flag set, a zero-minute processing time is added to the
			// step.
			if (ServerOptions.isOptionSet(8388608)) {
				reaStepData.put(ReaStepVO.FIELD_PROCESSING_TIME, ProcessingTime.ofEffort(0));
			}
			if ("".equals(processGUID)) {
				// -34: stop process action
				ActionVO stopProcessAction = ActionManager.getInstance().get(TicketProcessManager.ACTION_FINISH_PROCESS);
				TicketManager.getManipulator().applyAction(ticketID, reaStepData, ReaStepTextVO.empty(), stopProcessAction, ExtensionArguments.create());
			} else {
				// -19: apply process action
				ActionVO applyProcessAction = ActionManager.getInstance().get(TicketProcessManager.ACTION_APPLY_PROCESS);
				TicketProcess process = null;
				ExtensionArguments extArgs = null;
				if (processGUID != null) {
					TicketProcessManager tpm = ServerPluginManager.getInstance().getSingleInstance(TicketProcessManager.class);
					GUID processToSet = GUID.valueOf(processGUID);
					process = tpm.getProcess(processToSet);
					// The process is converted into an unmodified active process and passed under
					// EXT_ARG_PROCESS_TO_START.
					extArgs = ExtensionArguments.ofSingleArg(TicketProcessManager.EXT_ARG_PROCESS_TO_START, process.toActiveProcessWithoutModifications());
					TicketProcess currentProcess = TicketProcessManager.getProcessOfTicket(TicketManager.getReaderForSystem().getTicket(ticketID));
					// Reapplying the process the ticket already runs returns early, so applyAction
					// is not called.
					if (currentProcess != null && currentProcess.getId().equals(processToSet)) {
						return;
					}
				} else {
					applyProcessAction = ActionManager.getInstance().get(TicketProcessManager.ACTION_FINISH_PROCESS);
				}
				TicketManager.getManipulator().applyAction(ticketID, reaStepData, ReaStepTextVO.empty(), applyProcessAction, extArgs);
			}

		}

		@Nonnull
		@Override
		public Map<Integer, String[]> getProcessAndTaskForAllTickets(int[] ticketIds) throws IOException {
			// Tickets with no current process or no current activity are left out; each value
			// pairs the process view as JSON with the task name, and a repeated id overwrites its
			// entry.
			Map<Integer, String[]> result = new HashMap<>();
			for (int id: ticketIds) {
				ProcessDataVO currentProcessForTicket = getCurrentProcessForTicket(id);
				if (currentProcessForTicket == null) {
					continue;
				}
				TaskVO currentTaskForTicket = getCurrentTaskForTicket(id);
				if (currentTaskForTicket != null) {
					result.put(id, new String[]{new Json().toJson(currentProcessForTicket),
							currentTaskForTicket.getName()});
				}
			}
			return result;
		}

		@Override
		public List<String> getInfoAboutFieldsToChangeBeforeNextTaskAction(Integer ticketId, int actid, String toTaskName) throws IOException {
			MandatoryFieldsManager mandy = ServerPluginManager.getInstance().getSingleInstance(MandatoryFieldsManager.class);
			TicketVO t = TicketManager.getReaderForSystem().getTicket(ticketId);
			List<ActionVO> actions = TicketManager.getTicketActionChecker().getAllPossibleActionsForTicket(ticketId);
			// Finds the transition the same way applyActionForTicket does; with no match an empty
			// list is returned.
			Optional<ActivityTransitionAction> actionToApply = actions.stream().filter(a -> a instanceof ActivityTransitionAction)
					.map(a -> (ActivityTransitionAction) a)
					.filter(a -> {
						ActivityTransition transition = a.getTransition();
						Activity nextActivity = transition.getNextActivity();
						return a.getId() == actid && toTaskName.equals(nextActivity.getName());
					})
					.findFirst();
			if (!actionToApply.isPresent()) {
				return new ArrayList<>();
			}
			Map<TicketField<?>, String> infoAboutFieldsToChangeBeforeAction = mandy.getInfoAboutFieldsToChangeBeforeAction(t, actionToApply.get());
			// Only the fields that must change are returned, translated to their old database
			// field keys; the texts stored as map values are dropped.
			return infoAboutFieldsToChangeBeforeAction.keySet().stream().map(f -> HDFieldLocator.getOldDbFieldForNewField(f).getKey()).collect(Collectors.toList());
		}

		@Override
		public List<String> getInfoAboutFieldsToChangeBeforeApplyingProcess(Integer ticketId, String processID) throws IOException {
			MandatoryFieldsManager mandy = ServerPluginManager.getInstance().getSingleInstance(MandatoryFieldsManager.class);
			TicketVO t = TicketManager.getReaderForSystem().getTicket(ticketId);
			// Builds the same process extension argument updateProcessOfTicket passes, so the
			// mandatory-field check runs against the apply-process action with that process.
			ExtensionArguments extArgs = ExtensionArguments.create();
			TicketProcessManager ticketProcessManager = ServerPluginManager.getInstance().getSingleInstance(TicketProcessManager.class);
			extArgs.put(TicketProcessManager.EXT_ARG_PROCESS_TO_START, ticketProcessManager.getProcess(GUID.valueOf(processID)).toActiveProcessWithoutModifications());
			Map<TicketField<?>, String> infoAboutFieldsToChangeBeforeAction = mandy.getInfoAboutFieldsToChangeBeforeActionWithExtArgs(t, ActionManager.getInstance().get(TicketProcessManager.ACTION_APPLY_PROCESS), extArgs);
			return infoAboutFieldsToChangeBeforeAction.keySet().stream().map(f -> HDFieldLocator.getOldDbFieldForNewField(f).getKey()).collect(Collectors.toList());
		}
	}
