package com.inet.helpdesk.plugins.ticketprocess.server.plugin.process;

import com.inet.helpdesk.plugin.process.model.ProcessDataVO;
import com.inet.helpdesk.plugin.process.model.TaskVO;
import com.inet.helpdesk.shared.model.DataObjectDescription;
import com.inet.id.GUID;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The server side DB-access API for processes (and tasks).
 * @see DataObjectDescription
 * @see ProcessDataVO
 * @see TaskVO
 * @see com.inet.helpdesk.shared.model.Actions
 */
public interface DBAccessor {

    /**
     * Get all names of processes and sort alphabetically.
     * @return all names of processes as a list of strings
     */
    List<String> getAllNames() throws IOException;

    /**
     * Create a ProcessDataVO from a given name.
     * @param processName String the process name
     * @return ProcessDataVO with the given name if it doesn't exist already, otherwise null
     */
    ProcessDataVO createByName(String processName) throws IOException;

    /**
     * Get a process by a given name of it.
     * @param processName String the process name.
     * @return ProcessDataVO with the given name, if the process exist, otherwise null.
     */
    ProcessDataVO findByName(String processName) throws IOException;

    /**
     * Get a process by a given id.
     * @param id GUID the unique id for a process.
     * @return ProcessDataVO with the given id, if the process exist, otherwise null.
     */
    ProcessDataVO findById(GUID id) throws IOException;

    /**
     * Save a given process in the DB, create or change this process.
     * @param processDataVO process to be saved
     */
    void save(ProcessDataVO processDataVO) throws IOException;

    /**
     * Delete a given Process, if it exist.
     * @param processDataVO process to be deleted
     */
    void delete(ProcessDataVO processDataVO) throws IOException;

    /**
     * Gets all process names and unique ids in the DB.
     * @return array of DataObjectDescriptions with name / id of each process in the database
     */
    DataObjectDescription [] getIdNamePairs() throws IOException;

    /**
     * Gets all processes in the DB.
     * @return array of ProcessDataVOs of all processes in the database
     */
    ProcessDataVO[] getAllProcesses() throws IOException;

    /**
     * Gets all troubled tickets if necessary, parameters from a given ProcessDataVO are affected
     * 
     * @param processDataVO the process to be changed.
     * @return warning message containing number of troubled tickets
     */
    String getTicketResetWarningMessage(ProcessDataVO processDataVO) throws IOException;

    /**
     * Resets troubled tickets in the invalid process flow caused by changes to the given ProcessDataVO object parameters.
     * @param processDataVO the process to be changed.
     */
    void resetTicketsInInvalidState(ProcessDataVO processDataVO) throws IOException;

    /**
     *
     * Find current ticket task for a given ticket id.
     * @param ticketId int the id of the ticket.
     * @return the corresponding task for the given ticket
     * @throws IOException
     */
    TaskVO getCurrentTaskForTicket(int ticketId) throws IOException;

    /**
     * Get current process for a ticket.
     * @param ticketId int the id of the current ticket.
     * @return ProcessDataVO the process for the ticket
     */
    ProcessDataVO getCurrentProcessForTicket(int ticketId) throws IOException;

    /**
     * Get the current data version from the server.
     * @return actual data version id.
     */
    long getServerDataVersion() throws IOException;

    /**
     * Update the process start date for a given ticket.
     * @param ticketId int the id of the ticket with a changed startDate.
     * @param newStartDate, the new start date for the ticket.
     */
    void updateProcessStartDate(int ticketId, @Nullable Long newStartDate) throws IOException;

    /**
     * Apply an action for a given ticket,
     * if it is a next task action
     * (it means an action with a given task identifier, that will convert the actual task to the new one).
     * @param ticketId the id of the ticket made to change.
     * @param aktion the id of the action that will be performed on a given ticket
     * @param nameOfTaskHasChanged the name of the current task that will be applied on a given ticket
     * @param text the text of the current action
     * @param dueDate the due date which is assigned with the new task
     */
    void applyActionForTicket(int ticketId, int aktion, String nameOfTaskHasChanged, String text, Timestamp dueDate) throws IOException;

    /**
     * Assigns the process with the given name to the ticket. Like every method here, it can throw
     * IOException, because the client reaches this interface through a JSON-RPC proxy.
     */
    void updateProcessOfTicket(int ticketId, String newProcessName) throws IOException;

    /**
     * Declared never null, so callers can use the map without a null check. The same IOException
     * rule applies to this remote call.
     */
    @Nonnull
    Map<Integer, String[]> getProcessAndTaskForAllTickets(int[] ticketIds) throws IOException;

    /**
     * Returns column names. The client resolves each one with getFieldByColumn and asks the user
     * for those values before committing a next-task action. It passes the target task name of the
     * NextTaskCommand as taskName. The ticket id is boxed here, unlike the int ids of the other
     * methods.
     */
    List<String> getInfoAboutFieldsToChangeBeforeNextTaskAction(Integer ticketId, int actionId, String taskName) throws IOException;

}
