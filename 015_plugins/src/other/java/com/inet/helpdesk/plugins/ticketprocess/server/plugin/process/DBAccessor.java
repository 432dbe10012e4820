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
 * Every operation can throw IOException, which callers must handle or pass on.
 */
public interface DBAccessor {

  List<String> getAllNames() throws IOException;

  ProcessDataVO createByName( String name ) throws IOException;

  ProcessDataVO findByName( String name ) throws IOException;

  ProcessDataVO findById( GUID id ) throws IOException;

  void save( ProcessDataVO process ) throws IOException;

  void delete( ProcessDataVO processToDelete ) throws IOException;

  DataObjectDescription[] getIdNamePairs() throws IOException;

  ProcessDataVO[] getAllProcesses() throws IOException;

  /**
   * Checks if some tickets with current process in inconsistent state.
   * The inconsistent state means that there are some tickets where field tasks in
   * IssueProcess table refers to task that was already deleted from current process.
   *
   * @param process the process to check
   * @return warning message about affected tickets
   */
  String getTicketResetWarningMessage( ProcessDataVO process ) throws IOException;

  void resetTicketsInInvalidState( ProcessDataVO process ) throws IOException;

  TaskVO getCurrentTaskForTicket( int ticketID ) throws IOException;

  ProcessDataVO getCurrentProcessForTicket( int ticketID ) throws IOException;

  long getServerDataVersion() throws IOException;

  /**
   * The start date is nullable, so implementations must accept null as well as a value.
   */
  void updateProcessStartDate( int processID, @Nullable Long startDate ) throws IOException;

  /**
   * The result is a boxed Integer rather than an int, so callers should allow for null.
   */
  Integer applyActionForTicket( int ticketID, int actionID, String entryID, String modificationHash, Timestamp updateDate, int executionID ) throws IOException;

  void updateProcessOfTicket( int ticketID, String processID ) throws IOException;

  /**
   * Declared non-null, so callers can use the returned map without a null check, even when the
   * ticket ID array is empty.
   */
  @Nonnull Map<Integer, String[]> getProcessAndTaskForAllTickets( int[] ticketIDs ) throws IOException;

  List<String> getInfoAboutFieldsToChangeBeforeNextTaskAction( Integer idActionNext, int processId, String entryId ) throws IOException;
}
