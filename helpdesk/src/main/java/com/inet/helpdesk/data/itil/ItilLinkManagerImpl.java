/*
 * Keeps ITIL master–slave ticket links in the tblItilLinks table and mirrors them in an in-memory
 * ItilLinkCache, which every read method queries. connectionCreated is the only place the cache is
 * assigned, so it must run before any other method. The three mutating methods change rows through
 * an updatable result set and update the cache while holding the write lock. They also collect
 * per-ticket link-count differences, which they turn into an ItilLinkChangeEvent for registered
 * listeners after unlocking. Readers take the read lock, so they never see the cache halfway
 * through a change.
 */
package com.inet.helpdesk.data.itil;

import com.inet.error.PersistenceException;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionCreationListener;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.ItilLinkManager;
import com.inet.helpdesk.core.error.HelpDeskErrorCodes;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilManager;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilVO;
import com.inet.helpdesk.core.ticketmanager.model.ActionCheckError;
import com.inet.helpdesk.core.ticketmanager.model.TicketPermissionContext;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttribute;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.ServerPluginManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.Nonnull;

import srv.mail.Mail;

/**
 * An internal manager to validate, control and get access to internal Itil Link relations.
 *
 */
public class ItilLinkManagerImpl implements ItilLinkManager, ConnectionCreationListener {

  /**
   * Looks up the link row of one slave; both the linking and the single-removal paths reuse it as
   * an updatable cursor.
   */
  private static final String SELECT_ITIL_LINK = "Select * From tblItilLinks Where SlaveAufID = ?";

  /**
   * Copy-on-write list, so notifyListeners can iterate while other threads register or unregister
   * listeners.
   */
  private final CopyOnWriteArrayList<ItilLinkChangeListener> listeners = new CopyOnWriteArrayList<>();
  /**
   * Guards the cache together with the database changes: writers hold the write lock across the
   * SQL work and the cache update, and the getters hold the read lock.
   */
  private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
  private final ReentrantReadWriteLock.ReadLock readLock = lock.readLock();
  private final ReentrantReadWriteLock.WriteLock writeLock = lock.writeLock();

  /**
   * Rebuilt from scratch on each connectionCreated call; the getters dereference it, so they
   * depend on that call having happened.
   */
  private ItilLinkCache cache;

  /**
   * Builds a new cache and fills it with every row of tblItilLinks while other threads are locked
   * out. On SQLException the error is logged, and the new cache keeps only the rows read before
   * the failure.
   */
  @Override
  public void connectionCreated() {
    try {
      writeLock.lock();
      cache = new ItilLinkCache();

      try (Connection con = getConnection();
          Statement stm = con.createStatement();
          ResultSet rs = stm.executeQuery("Select * From tblItilLinks")) {
        while (rs.next()) {
          int masterID = rs.getInt("MasterAufID");
          int slaveID = rs.getInt("SlaveAufID");
          cache.addLink(masterID, slaveID);
        }
      } catch (SQLException ex) {
        HDLogger.fatal(ex);
      }
    } finally {
      writeLock.unlock();
    }
  }

  /**
   * A null listener is ignored. The list does not check for duplicates, so a listener added twice
   * is notified twice.
   */
  @Override
  public void registerListener(ItilLinkChangeListener listener) {
    if (listener != null) {
      listeners.add(listener);
    }
  }

  @Override
  public void unregisterListener(ItilLinkChangeListener listener) {
    if (listener != null) {
      listeners.remove(listener);
    }
  }

  /** Create an {@link ItilLinkChangeEvent} and fire it to all listeners */
  private void notifyListeners(@Nonnull Map<Integer, Integer> changedTicketLinkCountDiff) {
    // Only tickets whose net difference is non-zero become entries. For example, a slave moved
    // from master 5 to master 7 yields {5:-1, 7:+1}, while the slave's own count stays at 1 and
    // produces no entry.
    Map<Integer, ItilCountChange> changedItils = new HashMap<>();
    for (Map.Entry<Integer, Integer> en : changedTicketLinkCountDiff.entrySet()) {
      if (en.getValue() != 0) {
        Integer ticketId = en.getKey();
        // The new count is read from the cache after the change, and the old count is derived from
        // it. For example, a master that now has 3 slaves with a diff of +1 had 2 before.
        int newCount = getItilLinkCount(ticketId);
        int oldCount = newCount - en.getValue();
        changedItils.put(ticketId, new ItilCountChange(oldCount, newCount));
      }
    }
    ItilLinkChangeEvent event = new ItilLinkChangeEvent(changedItils);
    for (ItilLinkChangeListener l : listeners) {
      // Each listener's failure is caught and logged, so one throwing listener does not keep the
      // remaining listeners from being notified.
      try {
        l.dataChanged(event);
      } catch (Throwable t) {
        HDLogger.error(t);
      }
    }
  }

  /**
   * Validates the master and every slave before taking the lock, so an invalid ID throws before
   * anything is written. Each slave is then either moved from its previous master or inserted as a
   * new link. A slave already linked to this master is left unchanged. The returned value is the
   * retVal initialised to 0.
   */
  @Override
  public int linkItilSlavesToItilMaster(int itilMasterID,
                                        @Nonnull Set<Integer> itilSlaveIDs,
                                        @Nonnull String producerEmail) {
    // The result picks which permission check checkItilsAreSlave applies to each slave.
    boolean primaryHasWriteAccesElseRead = checkItilIsMaster(itilMasterID);
    checkItilsAreSlave(itilSlaveIDs, primaryHasWriteAccesElseRead);

    int retVal = 0;
    boolean changes = false;
    // Accumulates per-ticket count changes across the loop. For example, linking new slaves 21 and
    // 22 to master 10 gives {10:2, 21:1, 22:1}.
    Map<Integer, Integer> changedTicketLinkCountDiff = new HashMap<>();
    try {
      writeLock.lock();

      // The scroll-sensitive, updatable cursor lets the loop update, insert or delete link rows
      // directly through the result set instead of issuing separate statements.
      try (
          Connection con = getConnection();
          PreparedStatement pstmSelect = con.prepareStatement(SELECT_ITIL_LINK,
                                                              ResultSet.TYPE_SCROLL_SENSITIVE,
                                                              ResultSet.CONCUR_UPDATABLE)) {

        for (int slaveID : itilSlaveIDs) {
          pstmSelect.setInt(1, slaveID);

          try (ResultSet rs = pstmSelect.executeQuery()) {
            // Only the first matching row is read. A slave is treated as linked if any row has it
            // as SlaveAufID.
            boolean alreadyLinkedToMaster = rs.next();
            if (alreadyLinkedToMaster) {
              int previousMasterID = rs.getInt("MasterAufID");
              // On a move the slave keeps exactly one master, so only the two masters' counts
              // change.
              if (previousMasterID != itilMasterID) {
                rs.updateInt("MasterAufID", itilMasterID);
                rs.updateRow();
                storeItilCountDiff(previousMasterID, -1, changedTicketLinkCountDiff);
                storeItilCountDiff(itilMasterID, 1, changedTicketLinkCountDiff);
                cache.removeLink(previousMasterID, slaveID);
                cache.addLink(itilMasterID, slaveID);
                changes = true;
              }
            } else {
              // With no existing row, the insert row of the empty result set is used to create the
              // link.
              rs.moveToInsertRow();
              rs.updateInt("MasterAufID", (int)itilMasterID);
              rs.updateInt("SlaveAufID", (int)slaveID);
              rs.insertRow();
              storeItilCountDiff(itilMasterID, 1, changedTicketLinkCountDiff);
              storeItilCountDiff(slaveID, 1, changedTicketLinkCountDiff);
              cache.addLink(itilMasterID, slaveID);
              changes = true;
            }
          }
        }

        // The mail is sent only when at least one row changed, and it is sent while the write lock
        // is still held. Any exception from it is logged and does not undo the database changes.
        if (changes) {
          try {
            Hashtable ht = new Hashtable();
            ht.put("aufid", String.valueOf(itilMasterID));
            Mail.send(ht, 15, producerEmail);
          } catch (Exception ex) {
            HDLogger.error(ex);
          }
        }
      } catch (SQLException ex) {
        throw PersistenceException.createWithCode(ex, HelpDeskErrorCodes.SQL_EXECUTION_ERROR);
      }
    } finally {
      writeLock.unlock();
    }
    // Listeners are called after the write lock is released, so their code does not run while
    // holding the write lock.
    if (changes) {
      notifyListeners(changedTicketLinkCountDiff);
    }
    return retVal;
  }

  /**
   * Throws on the first slave that does not exist, is an ITIL master type, is a bundle slave,
   * belongs to a process, or fails the permission check. Slaves with no ITIL ID skip every check
   * after the existence test.
   */
  private void checkItilsAreSlave(Set<Integer> itilSlaveIDs, boolean primaryHasWriteAccesElseRead) {
    for (Integer slaveId : itilSlaveIDs) {
      TicketVO ticket = TicketManager.getReader().getTicket(slaveId);
      if (ticket == null) {
        throw new IllegalArgumentException("Ticket with id #" + slaveId + " does not exist");
      }
      Integer itilID = ticket.getItilID();
      if (itilID == null) {
        continue;
      }
      ItilVO itilVO = ItilManager.getInstance().get(itilID);
      if (itilVO.isMasterType()) {
        throw new IllegalArgumentException(Tickets.MSG.getMsg("itilLink.isMasterNotSlave", ticket.getID()));
      }
      if (ticket.isSlaveInBundle()) {
        throw new IllegalArgumentException(Tickets.MSG.getMsg("itilLink.isSlaveTicket", ticket.getID()));
      }
      // The process check runs only when the process.activity attribute is registered. It rejects
      // a ticket that has either the activity or the main-ticket attribute set.
      TicketAttribute<Object> processAttribute = (TicketAttribute<Object>)Tickets.getAttributeByKey("process.activity");
      if (processAttribute != null && (ticket.getAttribute(processAttribute) != null
          || ticket.getAttribute(Tickets.getAttributeByKey("process.mainticketid")) != null)) {
        throw new IllegalArgumentException(Tickets.MSG.getMsg("itilLink.isInProcess", ticket.getID()));
      }
      // If the master passed the action check, supporter access to each slave is required.
      // Otherwise each slave must itself pass the same action check.
      if (primaryHasWriteAccesElseRead) {
        TicketPermissionContext info = TicketManager.getTicketPermissionChecker().getTicketPermissionInfo(slaveId);
        if (info == null || !info.hasSupporterAccessToTicket()) {
          throw new AccessDeniedException(Tickets.MSG.getMsg("itilLink.accessDenied"));
        }
      } else {
        ActionCheckError error = TicketManager.getTicketActionChecker().checkAction(ActionManager.getInstance().get(-15), ticket.getID());
        if (error != null) {
          throw new AccessDeniedException(error.getErrorMessage(), error.getErrorCode());
        }
      }
    }
  }

  /**
   * Returns true only when the master has an ITIL master type, is not a bundle slave and passes
   * the action check. It returns false when the ticket has no ITIL ID, or when it fails the action
   * check but the user has resource access to it. Any other failure throws.
   */
  private boolean checkItilIsMaster(int masterId) {
    TicketVO ticket = TicketManager.getReader().getTicket(masterId);
    if (ticket == null) {
      throw new IllegalArgumentException("Ticket with id #" + masterId + " does not exist");
    }
    if (ticket.getItilID() == null) {
      return false;
    }
    ItilVO itilVO = ItilManager.getInstance().get(ticket.getItilID());
    if (!itilVO.isMasterType()) {
      throw new IllegalArgumentException(Tickets.MSG.getMsg("itilLink.isSlaveNotMaster", ticket.getID()));
    }
    if (ticket.isSlaveInBundle()) {
      throw new IllegalArgumentException(Tickets.MSG.getMsg("itilLink.isSlaveTicket", ticket.getID()));
    }
    // A failed action check is tolerated only with resource access, which downgrades the slave
    // checks to the per-slave action check.
    ActionCheckError error = TicketManager.getTicketActionChecker().checkAction(ActionManager.getInstance().get(-15), ticket.getID());
    if (error != null) {
      TicketPermissionContext ticketPermissionInfo = TicketManager.getTicketPermissionChecker().getTicketPermissionInfo(masterId);
      if (ticketPermissionInfo != null && ticketPermissionInfo.hasResourceAccessToTicket()) {
        return false;
      }
      throw new AccessDeniedException(error.getErrorMessage(), error.getErrorCode());
    }
    return true;
  }

  /**
   * Adds diffChange to the running total for ticketId, starting from 0 if the ticket has no entry
   * yet.
   */
  private void storeItilCountDiff(int ticketId, int diffChange, Map<Integer, Integer> changedTicketLinkCountDiff) {
    Integer diff = changedTicketLinkCountDiff.get(ticketId);
    if (diff == null) {
      diff = 0;
    }
    diff += diffChange;
    changedTicketLinkCountDiff.put(ticketId, diff);
  }

  /**
   * Deletes the slave's link row, if any. Both the master and the slave lose one link, so each
   * gets -1. When the slave has no row, nothing changes and no event is fired.
   */
  @Override
  public int removeLinkFromItilSlaveToItilMaster(int itilSlaveID) {
    int retVal = 0;
    boolean changes = false;
    Map<Integer, Integer> changedTicketLinkCountDiff = new HashMap<>();
    try {
      writeLock.lock();
      try (
          Connection con = getConnection();
          PreparedStatement pstmSelect = con.prepareStatement(SELECT_ITIL_LINK, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE)) {

        pstmSelect.setInt(1, (int)itilSlaveID);
        try (ResultSet rs = pstmSelect.executeQuery()) {
          if (rs.next()) {
            int itilMasterID = rs.getInt("MasterAufID");
            // The master ID is read before deleteRow, because the row's values are no longer
            // available once it has been deleted.
            rs.deleteRow();

            storeItilCountDiff(itilMasterID, -1, changedTicketLinkCountDiff);
            storeItilCountDiff(itilSlaveID, -1, changedTicketLinkCountDiff);
            cache.removeLink(itilMasterID, itilSlaveID);
            changes = true;
          }
        }

      } catch (SQLException ex) {
        throw PersistenceException.createWithCode(ex, HelpDeskErrorCodes.SQL_EXECUTION_ERROR);
      }
    } finally {
      writeLock.unlock();
    }
    if (changes) {
      notifyListeners(changedTicketLinkCountDiff);
    }
    return retVal;
  }

  /**
   * Deletes every row of the given master through the cursor.
   */
  @Override
  public int removeAllLinksToItilMaster(int itilMasterID) {
    int retVal = 0;
    boolean changes = false;
    Map<Integer, Integer> changedTicketLinkCountDiff = new HashMap<>();

    try {
      writeLock.lock();
      try (
          Connection con = getConnection();
          PreparedStatement pstmSelect = con.prepareStatement("Select * From tblItilLinks Where MasterAufID = ?",
                                                              ResultSet.TYPE_SCROLL_SENSITIVE,
                                                              ResultSet.CONCUR_UPDATABLE)) {

        pstmSelect.setInt(1, (int)itilMasterID);
        try (ResultSet rs = pstmSelect.executeQuery()) {
          // Each deleted row adds -1 to the master's total and -1 to its slave. For example, a
          // master with 3 slaves ends with {master:-3, s1:-1, s2:-1, s3:-1}.
          while (rs.next()) {
            int itilSlaveID = rs.getInt("SlaveAufID");
            rs.deleteRow();

            storeItilCountDiff(itilSlaveID, -1, changedTicketLinkCountDiff);
            storeItilCountDiff(itilMasterID, -1, changedTicketLinkCountDiff);
            cache.removeLink(itilMasterID, itilSlaveID);
            changes = true;
          }
        }
      } catch (SQLException ex) {
        throw PersistenceException.createWithCode(ex, HelpDeskErrorCodes.SQL_EXECUTION_ERROR);
      }
    } finally {
      writeLock.unlock();
    }
    if (changes) {
      notifyListeners(changedTicketLinkCountDiff);
    }
    return retVal;
  }

  /**
   * Get the count of links to a master or slave.
   * <ul>
   * <li>If the id is a Master, the number of Slaves linked to this Master is returned</li>
   * <li>If the id is a Slave, then 1 is returned if it is linked to a Master,<br> otherwise 0 is returned</li>
   * </ul>
   *
   * @param ticketID The id of the Master/Slave whos link count is needed.
   * @return See above
   */
  @Override
  public int getItilLinkCount(int ticketID) {
    try {
      // lock waits for any writer, so the cache is never read while it is being changed.
      readLock.lock();
      return cache.getItilLinkCount(ticketID);
    } finally {
      readLock.unlock();
    }
  }

  /**
   * Get a Set of all IDs of tickets that are ItilMasters and are linked to at least one Slave.
   * The Slaves can be looked up for every Master ID using {@link ItilLinkManagerImpl#getItilSlavesLinkedTo(int)}
   *
   * @return a {@link Set} of {@link Integer} Master IDs
   */
  @Override
  public Set<Integer> getItilMastersLinkedToSlaves() {
    try {
      readLock.lock();
      return cache.getItilMastersLinkedToSlaves();
    } finally {
      readLock.unlock();
    }
  }

  /**
   * Get all IDs of Slaves that are linked to the given Master ID.
   * If the IDs do not belong to a master, no Slaves are returned.
   *
   * @param itilMasterID Master ID
   * @return a {@link Set} of {@link Integer}s of IDs of Slaves linked to the Master
   */
  @Override
  public Set<Integer> getItilSlavesLinkedTo(int itilMasterID) {
    try {
      readLock.lock();
      return cache.getItilSlavesLinkedTo(itilMasterID);
    } finally {
      readLock.unlock();
    }
  }

  /** Get a connection to the database
   *
   * @return the connection
   * @throws SQLException if the connection cannot be created
   */
  private Connection getConnection() throws SQLException {
    // The factory is looked up from the plugin manager on every call. Each caller closes the
    // returned connection through try-with-resources.
    ConnectionFactory conFactory = (ConnectionFactory)ServerPluginManager.getInstance().getSingleInstance(ConnectionFactory.class);
    return conFactory.getConnection();
  }

  /** If the given ID belongs to a Slave of a Itil, the ID of the Master is returned.
   * Otherwise null is returned.
   *
   * @param ticketId The Slaves ticket ID
   * @return either the ID of a Master or null
   */
  @Override
  public Integer getItilMasterOf(int ticketId) {
    try {
      readLock.lock();
      return cache.getItilMasterOf(ticketId);
    } finally {
      readLock.unlock();
    }
  }
}
