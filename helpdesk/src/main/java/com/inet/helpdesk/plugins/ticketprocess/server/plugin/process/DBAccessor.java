/*
 * Declares the remote contract for reading ticket processes as ProcessDataVO and TaskVO objects
 * and for moving tickets through them. Processes are addressed by GUID or by name, tickets by
 * integer id, and every method declares IOException. OldProcessProxyHandler implements it and
 * reports it as its remote interface; in that implementation the create, save, delete and reset
 * calls throw IllegalStateException.
 */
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

public interface DBAccessor {

	List<String> getAllNames() throws IOException;

	ProcessDataVO createByName(String name) throws IOException;

	ProcessDataVO findById(GUID pid) throws IOException;

	void save(ProcessDataVO pd) throws IOException;

	void delete(ProcessDataVO pd) throws IOException;

	DataObjectDescription[] getIdNamePairs() throws IOException;

	ProcessDataVO[] getAllProcesses() throws IOException;

	String getTicketResetWarningMessage(ProcessDataVO selectedProcess) throws IOException;

	void resetTicketsInInvalidState(ProcessDataVO selectedProcess) throws IOException;

	TaskVO getCurrentTaskForTicket(int ticketID) throws IOException;

	ProcessDataVO getCurrentProcessForTicket(int ticketID) throws IOException;

	long getServerDataVersion() throws IOException;

	void updateProcessStartDate(int ticketID, @Nullable Long date) throws IOException;

	/**
	 * Returns the id that applying the action produced; the shown implementation returns -1 when
	 * no possible transition matches both actionID and toTask.
	 */
	Integer applyActionForTicket(int ticketId, int actionID, String toTask, String message, Timestamp appointmentDate,
			int procTime) throws IOException;

	void updateProcessOfTicket(int ticketID, String processGUID) throws IOException;

	/**
	 * Keyed by ticket id; tickets without a current process or task may be absent, so the map can
	 * be smaller than the input.
	 */
	@Nonnull
	Map<Integer, String[]> getProcessAndTaskForAllTickets(int[] ticketIds) throws IOException;

	List<String> getInfoAboutFieldsToChangeBeforeNextTaskAction(Integer ticketId, int actid, String toTaskName)
			throws IOException;

	List<String> getInfoAboutFieldsToChangeBeforeApplyingProcess(Integer ticketId, String processID) throws IOException;
}
