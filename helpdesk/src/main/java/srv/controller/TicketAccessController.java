/*
 * Tracks which client sessions hold each ticket bundle open: at most one session per bundle writes
 * and any number read. Access requests map a ticket to its bundle, update the bundle's occupants,
 * and notify registered listeners with a fresh snapshot. The same occupancy drives one stopwatch
 * per user and bundle. A stopwatch starts automatically when a user enters a bundle. It stops
 * after a cooldown once that user's last session leaves, booking the processing time as a ticket
 * action. Shared maps are guarded by the instance lock, which the public mutators, the
 * ticket-event helpers and the timer tasks all take.
 */
package srv.controller;

import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.config.stopwatch.StopWatchSetting;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.TicketAccessInfo;
import com.inet.helpdesk.core.data.TicketAccessInformations;
import com.inet.helpdesk.core.data.TicketAccessInformationsProvider;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketPermissionContext;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.argcontainers.ProcessingTime;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.ChangedTicketVO;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEvent;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEventListener;
import com.inet.helpdesk.shared.util.TypespecificIntMap;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.permissions.AccessDeniedException;
import com.inet.thread.EventDispatcher;
import com.inet.thread.timer.DefaultTimer;
import com.inet.thread.timer.DefaultTimerTask;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import srv.ListResultSet;
import srv.ServerUtilities;
import srv.controller.ticket.Auftrag;

/**
 * Also listens to ticket events, so bundling and changed stopwatch settings are reflected in the
 * open bundles and running stopwatches.
 */
public class TicketAccessController implements TicketAccessInformationsProvider, TicketEventListener {

  /**
   * Request flags: addSession tests the write flag as a bit but the read flag by equality, so a
   * request of 3 is handled as a write only.
   */
  private static final int REQUEST_READ = 1;

  private static final int REQUEST_WRITE = 2;

  /**
   * STOP_THRESHOLD Zeit im Millisekunden
   */
  private static long STOP_THRESHOLD = 30000;

  /*
   * The number of milliseconds that a ticket entry must be open or selected until this is defined as a read ticket.
   */
  public static long SET_UNREAD_DELAY_MS = 5000;

  /**
   * Converts the configured seconds into the static delay in milliseconds, for example "7" becomes
   * 7000. A value that does not parse is logged and the previous delay stays. Only tasks scheduled
   * after a change use the new delay.
   */
  private static final ConfigValue<Integer> DELAY_READ_SECONDS = new ConfigValue<>(HDConfigKeys.SET_READ_DELAY_SECONDS) {

    @Override
    protected void setValue(@Nullable String strValue) throws IllegalArgumentException {
      try {
        // The long literal makes the multiplication run in long arithmetic rather than int.
        SET_UNREAD_DELAY_MS = Integer.valueOf(strValue) * 1000L;
      } catch (NumberFormatException ex) {
        HDLogger.warn(ex);
      }
    }
  };

  /**
   * Diese Liste wird zum zwischenspeichern des Maps@Cleint benötigt. So kann die Liste auch verändert werden, auch wenn ein Clinet die Session verlassen hat.
   */
  private TypespecificIntMap<OpenedBuendel> theOpenedTickets;

  /**
   * Receives both access-changed and stopwatch-changed events; listeners are registered through
   * the public add and remove methods.
   */
  private final EventDispatcher<TicketAccessChangedListener> eventDispatcher = new EventDispatcher<>();

  /**
   * Clientseitig wird bei jedem "accessTicketRead/Write" und "leaveTicket/-s" der Session id als parameter übergeben
   */
  private final Map<String, ClientSession> clientSessions = Collections.synchronizedMap(new HashMap<>());

  /**
   * Passed to the private stopStopWatch; only an automatic stop is subject to the active-time
   * check before time is booked.
   */
  private static final byte STOP_MANUALLY = 1;

  private static final byte STOP_AUTOMATIC = 2;

  /**
   * Keyed by stopWatchKey, "bundleId_userGuid", so all sessions of one user share a single watch
   * per bundle.
   */
  private final Map<String, ActiveStopWatch> stopWatches = Collections.synchronizedMap(new HashMap<>());

  /**
   * Pending delayed mark-as-read tasks, keyed by the client id directly followed by the ticket id;
   * leaveTickets builds the same key to cancel them.
   */
  private final Map<String, TimerTask> client_delayedSetUnreads = Collections.synchronizedMap(new HashMap<>());

  /**
   * Daemon timer, so it does not keep the JVM alive; one thread runs all delayed mark-as-read
   * tasks.
   */
  private Timer client_delayedSetUnreadsTimer = new Timer(true);

  /**
   * Constructor.
   */
  public TicketAccessController() {
    theOpenedTickets = new TypespecificIntMap<>();
  }

  /**
   * Resolves the ticket to its bundle with the system reader and lazily creates the bundle entry.
   * Returns true only when the session is, or has just become, the writer; returns false for an
   * unknown ticket. Callers must already hold the lock, because the method is synchronized and
   * re-entered from synchronized methods.
   */
  private synchronized boolean buendelAccess(ClientSession session, int orderID, int request) {
    TicketVO t = TicketManager.getReaderForSystem().getTicket(orderID);
    if (t == null) {
      HDLogger.error("Ticket not found: " + orderID);
      return false;
    }
    int bunId = t.getBundleID();
    OpenedBuendel ob = theOpenedTickets.get(bunId);
    if (ob == null) {
      ob = new OpenedBuendel(bunId);
      theOpenedTickets.put(bunId, ob);
    }
    try {
      return ob.addSession(session, request, orderID);
    } finally {
      // Drops an entry that ended up empty, for example one created for a denied write request on
      // a bundle nobody had open, so empty bundles never linger.
      if (ob.occupantsCount() == 0) {
        theOpenedTickets.remove(bunId);
      }
    }
  }

  /**
   * Falls back to the given id itself when the ticket cannot be read, so leave and lookup calls
   * still reach a bundle whose id equals the ticket id.
   */
  private int aufIdToBunId(int aufId) {
    TicketVO ticket = TicketManager.getReaderForSystem().getTicket(aufId);
    if (ticket == null) {
      return aufId;
    }
    return ticket.getBundleID();
  }

  /**
   * Check write access for user.
   *
   * @param user the user
   * @param ticketId the ticket id
   * @return true, if successful
   */
  private boolean checkWriteAccess(UserAccount user, int ticketId) {
    // Runs the permission check as the given user; try-with-resources closes the scope on return
    // or exception.
    try (UserAccountScope scope = UserAccountScope.create(user.getID())) {
      return TicketManager.getTicketPermissionChecker().checkCurrentUserCanWriteTicket(ticketId);
    }
  }

  /**
   * Check supporter write access for user.
   *
   * @param user     the user
   * @param ticketId the ticket id
   * @return true, if successful
   */
  private boolean checkSupporterWriteAccess(UserAccount user, int ticketId) {
    try (UserAccountScope scope = UserAccountScope.create(user.getID())) {
      // A null permission context counts as no access.
      TicketPermissionContext info = TicketManager.getTicketPermissionChecker().getTicketPermissionInfo(ticketId);
      return info != null && info.hasSupporterWriteAccessToTicket();
    }
  }

  /**
   * Not synchronized; returns the live bundle entry itself, or null while nobody has the bundle
   * open.
   */
  @Override
  public TicketAccessInformations getTicketAccessInformations(int ticketId) {
    return theOpenedTickets.get(aufIdToBunId(ticketId));
  }

  /**
   * Ein geöffnetes Ticketbündel
   */
  private class OpenedBuendel implements TicketAccessInformations {

    /**
     * Changed only by handleBundling, when the entry is moved under a new bundle id.
     */
    private int bunId;

    /**
     * The single writing session, or null while the bundle has only readers.
     */
    private ClientSession ownerSession;

    /**
     * Reading sessions. Callers check existsInBundle before adding, which keeps duplicates out and
     * keeps the writer out of this list.
     */
    private ArrayList<ClientSession> otherSessions;

    /**
     * Constructor.
     *
     * @param bunId ID of the bundle
     */
    private OpenedBuendel(int bunId) {
      super();
      otherSessions = new ArrayList<>();
      this.bunId = bunId;
    }

    /**
     * Removes the new writer from the readers so a session is never both. Passing null only clears
     * the writer; putting the old writer back among the readers is left to the caller.
     */
    private void setOwnerSession(ClientSession userSession) {
      if (userSession != null) {
        boolean exists = existsInBundle(userSession) > 0;
        if (exists) {
          otherSessions.remove(userSession);
        }
      }
      ownerSession = userSession;
    }

    /**
     * Write branch: granted only while there is no writer and the user may write; a reader that is
     * promoted is not "new". Read branch: taken only for a plain read request from a session that
     * is absent (-1) or the writer (0). A writer that reads is demoted: it is added to the
     * readers, then the writer slot is cleared. Example: writer S requests write again; nothing
     * changes and true is returned. A write request while another session writes changes nothing
     * and returns false.
     */
    private boolean addSession(ClientSession userSession, int request, int ticketId) {
      boolean isOwner = ownerSession == userSession;
      boolean changed = false;
      boolean newTicketAccess = false;

      // Schreibrecht
      if ((request & REQUEST_WRITE) > 0 && ownerSession == null && checkWriteAccess(userSession.getOwner(), bunId)) {
        isOwner = true;
        changed = true;
        newTicketAccess = existsInBundle(userSession) == -1;
        setOwnerSession(userSession);
      } else if (request == REQUEST_READ && (existsInBundle(userSession) < 1)) {
        otherSessions.add(userSession);
        if (isOwner) {
          setOwnerSession(null);
        } else {
          newTicketAccess = true;
        }
        changed = true;
      }

      // Only an actual change sends an event. Only a session new to the bundle starts the
      // stopwatch, and the ticket id, not the bundle id, is recorded in the session.
      if (changed) {
        sendTicketAccessChangedEvent(bunId);
        if (newTicketAccess) {
          autoStartStopWatch(userSession, bunId);
        }
        userSession.getOpenedTicket().add(ticketId);
      }
      return isOwner;
    }

    /**
     * Wird verwendet um doppelte Einträge zu Verhindern
     *
     * @return Liefert den Listenindex in dem der Eintrag existiert +1, demnach ist (bei 0) der Besitzer, ansonsten die Position +1 der Anderen zu
     *         erkennen
     */
    private int existsInBundle(ClientSession userSession) {
      // Returns 0 for the writer, the reader index plus one, or -1 when absent. Example: readers
      // [A, B] give 2 for B. The writer check comes first, so 0 never means the first reader.
      if (userSession.equals(ownerSession)) {
        return 0;
      }
      if (otherSessions != null) {
        int index = otherSessions.indexOf(userSession);
        if (index > -1) {
          index++;
        }
        // entsprechend der contains Methode vom ArrayList, false wenn -1
        return index;
      }
      return -1;
    }

    /**
     * Compares by account id, so any session of the same user counts; the stopwatch logic relies
     * on this.
     */
    private boolean userHasOpenedTicket(UserAccount account) {
      if (ownerSession != null && ownerSession.getOwner().getID().equals(account.getID())) {
        return true;
      }
      if (otherSessions.stream().anyMatch(s -> s.getOwner().getID().equals(account.getID()))) {
        return true;
      }

      return false;
    }

    /**
     * Returns whether anything was removed. Removing the writer leaves the slot empty and does not
     * promote a reader.
     */
    private boolean removeSession(ClientSession sessionToRemove) {
      boolean changed = false;
      if (sessionToRemove.equals(ownerSession)) {
        setOwnerSession(null);
        changed = true;
      }
      if (otherSessions != null && otherSessions.remove(sessionToRemove)) {
        changed = true;
      }
      return changed;
    }

    /**
     * The writer, if any, plus the number of readers; zero means the entry should be removed from
     * the map.
     */
    private int occupantsCount() {

      int count = ownerSession != null ? 1 : 0;

      if (otherSessions != null) {
        count += otherSessions.size();
      }

      return count;

    }

    /**
     * Matches by numeric session id rather than by object, and skips null readers.
     */
    @Override
    public boolean isInTicket(int sessionId) {
      if (ownerSession != null && ownerSession.getSessionID() == sessionId) {
        return true;
      } else if (otherSessions != null) {
        for (int i = 0; i < otherSessions.size(); i++) {
          ClientSession clientSession = otherSessions.get(i);
          if (clientSession != null && clientSession.getSessionID() == sessionId) {
            return true;
          }
        }
      }
      return false;
    }

    @Override
    public String getTicketOwnerName() {
      if (ownerSession != null) {
        return ownerSession.getOwner().getDisplayName();
      }
      // An empty name means no writer.
      return "";
    }

    @Override
    public int getTicketOwnerSessionId() {
      if (ownerSession != null) {
        return ownerSession.getSessionID();
      }
      // 0 means no writer.
      return 0;
    }

  }

  /**
   * The session is created on first use and dropped again by the recount if, for example, the
   * ticket did not exist.
   */
  @Override
  public synchronized void accessTicketRead(String clientID, int ticket) {

    ClientSession session = findOrCreateClientSessionForCurrentUser(clientID);

    buendelAccess(session, ticket, REQUEST_READ);

    // Recounting after every access keeps clientSessions limited to sessions that occupy at least
    // one bundle.
    updateSessionOpenedTicketsCountAndDropIfZero(clientID, session);
  }

  @Override
  public synchronized boolean accessTicketWrite(String clientID, int ticket) {

    ClientSession session = findOrCreateClientSessionForCurrentUser(clientID);

    // True when this session writes the bundle, including when it already did.
    boolean writeAccess = buendelAccess(session, ticket, REQUEST_WRITE);
    updateSessionOpenedTicketsCountAndDropIfZero(clientID, session);
    return writeAccess;
  }

  /**
   * Unknown client ids are ignored.
   */
  @Override
  public synchronized void leaveTickets(String clientID, int... tickets) {

    ClientSession session = clientSessions.get(clientID);

    if (session == null) {
      return;
    }

    for (int ticket : tickets) {
      /**
       * Achtung, beim Ticket verlassen kann das Ticket um ein bundle mittlerweile geändert sein. Das nachträgliche Suchen in den Buendel
       * sorgt dafür, dass doppelte Einträge am Ende möglichst egal sind (solange entweder der Owner oder eine andere Session geschlossen
       * wird)
       */

      int bunId = aufIdToBunId(ticket);
      OpenedBuendel ob = theOpenedTickets.get(bunId);
      if (ob != null) {
        // The bundle is removed when empty before the event is sent, so listeners receive null
        // access info for it.
        boolean changed = ob.removeSession(session);
        if (ob.occupantsCount() == 0) {
          theOpenedTickets.remove(bunId);
        }
        if (changed) {
          sendTicketAccessChangedEvent(bunId);
          // Starts the cooldown that may stop this user's stopwatch.
          stopStopWatchIfIsLastSessionOfUser(session, bunId);
        }
      }
      // Cancels a pending mark-as-read, so leaving within the delay leaves the reply step unread.
      String mapKey = clientID + ticket;
      TimerTask timer = client_delayedSetUnreads.get(mapKey);
      if (timer != null) {
        timer.cancel();
        client_delayedSetUnreads.remove(mapKey);
      }
      session.getOpenedTicket().remove(ticket);
    }
    // Drops the client session once it occupies no bundle.
    updateSessionOpenedTicketsCountAndDropIfZero(clientID, session);
  }

  /**
   * Scans every open bundle, so the count reflects the current bundles rather than the recorded
   * ticket ids.
   */
  private void updateSessionOpenedTicketsCountAndDropIfZero(String clientID, ClientSession session) {
    session.setCountOfOpenOrders(
        (int)theOpenedTickets.getValueList().stream().filter(ob -> ob.existsInBundle(session) != -1).count());
    if (session.getCountOfOpenOrders() == 0) {
      clientSessions.remove(clientID);
    }
  }

  @Override
  public synchronized void leaveAllTickets(String clientID) {
    ClientSession session = clientSessions.get(clientID);

    if (session == null) {
      return;
    }

    // Hier sollte die Liste zwischengespeichert werden, da sonst das
    // Leave
    // die Liste beeinflusst auf der nachher agiert werden muss
    int[] tickets = new int[session.getOpenedTicket().size()];
    int i = 0;
    for (Integer integer : session.getOpenedTicket()) {
      tickets[i++] = integer;
    }
    // Re-enters the lock, which Java monitors allow, and ends by dropping the session.
    leaveTickets(clientID, tickets);
  }

  @Override
  public TicketAccessInfo getTicketAccessInfo(int ticketID) {
    return getTicketAccessInfo_BunID(aufIdToBunId(ticketID));
  }

  /**
   * Resolves all bundle ids that are locked by a user.
   *
   * @return set of locked bundle ids (resolvable against {@link com.inet.helpdesk.core.ticketmanager.model.TicketVO}).
   */
  @Override
  public synchronized @Nonnull Set<Integer> getAllLockedTicketBundleIds() {
    // Only bundles with a writer count as locked; bundles held open only by readers are left out.
    Set<Integer> lockedBundleIds = new HashSet<>();
    for (OpenedBuendel openedBuendel : theOpenedTickets.getValueList()) {
      if (openedBuendel.ownerSession != null) {
        lockedBundleIds.add(openedBuendel.bunId);
      }
    }
    return lockedBundleIds;
  }

  /**
   * Not synchronized. Returns null for an unknown client or when the user has no watch; because
   * the key uses the user, every session of that user sees the same watch.
   */
  @Override
  public StopWatch getStopWatchInfo(int ticketID, String clientID) {
    ClientSession session = clientSessions.get(clientID);
    if (session == null) {
      return null;
    }

    ActiveStopWatch activeStopWatch = stopWatches.get(stopWatchKey(session, aufIdToBunId(ticketID)));
    if (activeStopWatch != null) {
      return activeStopWatch.watch;
    }

    return null;
  }

  /**
   * Builds a snapshot: the reader list is copied before streaming, and null entries are skipped.
   * Returns null when the bundle is not open.
   */
  private TicketAccessInfo getTicketAccessInfo_BunID(int bunId) {
    OpenedBuendel cache = theOpenedTickets.get(bunId);
    if (cache == null) {
      return null;
    } else {
      TicketAccessInfo.TicketAccessor writeSession = cache.ownerSession == null
          ? null
          : createTicketAccessor(cache.ownerSession);
      ArrayList<ClientSession> otherSessions = new ArrayList<>(cache.otherSessions);
      List<TicketAccessInfo.TicketAccessor> readSessions =
          otherSessions.stream().filter(Objects::nonNull).map(this::createTicketAccessor).collect(Collectors.toList());
      return new TicketAccessInfo(writeSession, readSessions);
    }
  }

  @Override
  public void addTicketAccessChangedListener(TicketAccessChangedListener listener) {
    eventDispatcher.registerListener(listener);
  }

  @Override
  public void removeTicketAccessChangedListener(TicketAccessChangedListener listener) {
    eventDispatcher.unregisterListener(listener);
  }

  /**
   * A new session is bound to the user current at creation; later calls with the same client id
   * reuse it without checking the user again.
   */
  private @Nonnull ClientSession findOrCreateClientSessionForCurrentUser(@Nonnull String clientID) {
    ClientSession session = clientSessions.get(clientID);
    if (session == null) {
      session = ClientSession.create(UserManager.getInstance().getCurrentUserAccount(), clientID);
      clientSessions.put(clientID, session);
    }
    return session;
  }

  /**
   * Carries user id, session id, display name and client id, so one user's sessions stay
   * distinguishable.
   */
  private TicketAccessInfo.TicketAccessor createTicketAccessor(ClientSession session) {
    return new TicketAccessInfo.TicketAccessor(session.getOwner().getID(), session.getSessionID(), session.getOwner().getDisplayName(),
        session.getClientID());
  }

  /**
   * Checks in this order: supporter write permission (AccessDeniedException), the user has the
   * bundle open in some session (IllegalStateException), no running watch (false), and the setting
   * allows a watch (true after starting).
   */
  @Override
  public synchronized boolean startStopWatch(GUID userId, int ticketId) {
    UserAccount userAccount = UserManager.getInstance().getUserAccount(userId);
    int bunId = aufIdToBunId(ticketId);
    if (!checkSupporterWriteAccess(userAccount, ticketId)) {
      throw new AccessDeniedException();
    }
    OpenedBuendel openedBuendel = theOpenedTickets.get(bunId);
    if (openedBuendel == null || !openedBuendel.userHasOpenedTicket(userAccount)) {
      throw new IllegalStateException("User is not logged into ticket");
    }
    String key = stopWatchKey(userId, bunId);
    ActiveStopWatch existingWatch = stopWatches.get(key);
    if (existingWatch != null) {
      //Stopwatch is already running
      return false;
    }

    if (TicketAccessInformationsProvider.stopWatchIsActiveFor(userAccount, bunId)) {
      startStopWatchNow(userId, bunId);
      return true;
    }
    //Stopwatch is not supported or not allowed to run
    return false;
  }

  /**
   * A manual stop always books time, even before the active time; it is a no-op when no watch
   * runs.
   */
  @Override
  public synchronized void stopStopWatch(GUID userId, int ticketId) {
    int bunId = aufIdToBunId(ticketId);
    String key = stopWatchKey(userId, bunId);
    ActiveStopWatch existingWatch = stopWatches.get(key);
    if (existingWatch == null) {
      return;
    }
    stopStopWatch(userId, bunId, existingWatch, System.currentTimeMillis(), STOP_MANUALLY);
  }

  /**
   * Discards the watch without booking any time. A pending cooldown task then finds no watch and
   * does nothing.
   */
  @Override
  public synchronized void cancelStopWatch(GUID userId, int ticketId) {
    int bunId = aufIdToBunId(ticketId);
    String key = stopWatchKey(userId, bunId);
    ActiveStopWatch existingWatch = stopWatches.get(key);
    if (existingWatch == null) {
      return;
    }

    // Listeners receive a null watch to mean stopped.
    stopWatches.remove(key);
    TicketStopWatchChangedEvent event = new TicketStopWatchChangedEvent(bunId, null, userId);
    this.eventDispatcher.dispatchEvent(l -> l.ticketStopWatchChanged(event));
  }

  /**
   * Called for a session newly entering a bundle. Without a watch, one starts only when the
   * setting is AUTOMATIC. With a watch waiting on its cooldown, the cooldown is cancelled, so a
   * user returning within the threshold keeps the watch running.
   */
  private void autoStartStopWatch(ClientSession userSession, int bunId) {
    if (!checkSupporterWriteAccess(userSession.getOwner(), bunId)) {
      return;
    }

    String key = stopWatchKey(userSession, bunId);
    ActiveStopWatch existingWatch = stopWatches.get(key);
    if (existingWatch == null) {
      if (mustAutoStartStopWatch(userSession.getOwner(), bunId)) {
        startStopWatchNow(userSession.getOwner().getID(), bunId);
      }
    } else if (existingWatch.coolDownTask != null) {
      existingWatch.coolDownTask.cancel();
      existingWatch.coolDownTask = null;
    }
  }

  /**
   * Starts the stop watch for the given user without a permission check.
   *
   * @param userId  the GUID of the user that needs to be set as stop watch starter.
   * @param bunId the ticket bundle that gets its stop watch started by the user.
   */
  private void startStopWatchNow(GUID userId, int bunId) {
    // Replaces any existing entry; callers check for a running watch first.
    String stopWatchKey = stopWatchKey(userId, bunId);
    long startTime = System.currentTimeMillis();
    // The active time is the start plus the configured threshold in seconds. For example, 60 gives
    // 60000 ms; automatic stops before that book nothing.
    long delay = CONFIG_WATCH_START_THRESHOLD.get() * 1000;
    StopWatch stopWatch = new StopWatch(startTime, startTime + delay);
    stopWatches.put(stopWatchKey, new ActiveStopWatch(stopWatch));
    TicketStopWatchChangedEvent event = new TicketStopWatchChangedEvent(bunId, stopWatch, userId);
    this.eventDispatcher.dispatchEvent(l -> l.ticketStopWatchChanged(event));
  }

  /**
   * Reads the ticket by bundle id with the non-system reader.
   */
  private boolean mustAutoStartStopWatch(UserAccount owner, int bunId) {
    return TicketAccessInformationsProvider.getStopWatchSettingFor(owner, TicketManager.getReader().getTicket(bunId))
        == StopWatchSetting.AUTOMATIC;
  }

  /**
   * Produces for example "42_" followed by the GUID; handleBundling depends on this prefix format.
   */
  private String stopWatchKey(GUID ownerId, int bunId) {
    return bunId + "_" + ownerId.toString();
  }

  private String stopWatchKey(ClientSession userSession, int bunId) {
    return stopWatchKey(userSession.getOwner().getID(), bunId);
  }

  /**
   * Runs only when the user has no session left in the bundle. The end time is fixed at the moment
   * of leaving, and the stop is deferred by STOP_THRESHOLD (30000 ms). Example: leaving at t and
   * returning at t+10 s cancels the task; returning at t+40 s finds the watch already stopped with
   * end time t.
   */
  private void stopStopWatchIfIsLastSessionOfUser(ClientSession session, int bunId) {
    OpenedBuendel openedBuendel = theOpenedTickets.get(bunId);

    ActiveStopWatch activeStopWatch = stopWatches.get(stopWatchKey(session, bunId));

    if (activeStopWatch != null) {
      if (openedBuendel == null || !openedBuendel.userHasOpenedTicket(session.getOwner())) {
        long watchEndTime = System.currentTimeMillis();
        DefaultTimerTask stopTask = new DefaultTimerTask() {
          @Override
          public void runImpl() throws Throwable {
            // Rechecks under the controller lock, because the user may have come back or the watch
            // may have been stopped in the meantime.
            synchronized (TicketAccessController.this) {
              ActiveStopWatch watch = TicketAccessController.this.stopWatches.get(stopWatchKey(session, bunId));
              if (watch != null) {
                OpenedBuendel openedBuendel = theOpenedTickets.get(bunId);
                if (openedBuendel == null || !openedBuendel.userHasOpenedTicket(session.getOwner())) {
                  stopStopWatch(session.getOwner().getID(), bunId, watch, watchEndTime, STOP_AUTOMATIC);
                }
              }
            }
          }
        };

        // Stored so autoStartStopWatch can cancel the task when the user returns.
        activeStopWatch.coolDownTask = stopTask;
        DefaultTimer.getInstance().schedule(stopTask, STOP_THRESHOLD);
      }
    }
  }

  /**
   * Removes the watch first, then books the processing time from start to end as action -16 in the
   * user's scope. An automatic stop books only after the active time. Example: start 0, active
   * 60000, automatic end 45000 books nothing, while a manual stop at 45000 books 45 s. Listeners
   * are told in both cases.
   */
  private void stopStopWatch(GUID user, int bunId, ActiveStopWatch watch, long watchEndTime, byte whoStops) {
    stopWatches.remove(stopWatchKey(user, bunId));
    if (whoStops != STOP_AUTOMATIC || watchEndTime > watch.watch.getActiveTime()) {
      try (UserAccountScope scope = UserAccountScope.create(user)) {
        MutableReaStepData reaData = new MutableReaStepData();
        reaData.put(ReaStepVO.FIELD_PROCESSING_TIME, ProcessingTime.of(watch.watch.getStartTime(), watchEndTime));
        TicketManager.getManipulator().applyAction(bunId, reaData, ReaStepTextVO.empty(),
            ActionManager.getInstance().get(-16), null);
      }
    }
    TicketStopWatchChangedEvent event = new TicketStopWatchChangedEvent(bunId, null, user);
    this.eventDispatcher.dispatchEvent(l -> l.ticketStopWatchChanged(event));
  }

  /**
   * coolDownTask is set while an automatic stop is pending and null otherwise.
   */
  private class ActiveStopWatch {
    public DefaultTimerTask coolDownTask;

    private StopWatch watch;

    public ActiveStopWatch(StopWatch watch) {
      this.watch = watch;
    }

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void handleEvent(TicketEvent event) {
    // Only changes with both an old and a new ticket are handled. Bundling is handled only when
    // the old ticket headed its own bundle and the bundle id changed. It runs before the setting
    // check, so occupancy and watches already sit under the new bundle id.
    for (ChangedTicketVO changedTicketVO : event.getChangedTickets()) {
      TicketVO newTicket = changedTicketVO.getNewTicket();
      TicketVO oldTicket = changedTicketVO.getOldTicket();

      if (newTicket != null && oldTicket != null) {
        if (newTicket.getBundleID() != oldTicket.getBundleID() && oldTicket.getBundleID() == oldTicket.getID()) {
          handleBundling(newTicket, oldTicket);
        }
        handleTicketChange(newTicket, oldTicket);
      }
    }
  }

  /**
   * For each occupant, compares the user's stopwatch setting before and after the change. A switch
   * to AUTOMATIC starts a watch, and a switch to OFF stops a running one as an automatic stop, so
   * it books time only past the active time.
   */
  private synchronized void handleTicketChange(TicketVO newTicket, TicketVO oldTicket) {
    //testet ob das ticket zur zeit geöffnet ist
    OpenedBuendel openedBuendel = theOpenedTickets.get(newTicket.getBundleID());
    if (openedBuendel != null) {
      Consumer<ClientSession> check = session -> {
        StopWatchSetting oldS = TicketAccessInformationsProvider.getStopWatchSettingFor(session.getOwner(), oldTicket);
        StopWatchSetting newS = TicketAccessInformationsProvider.getStopWatchSettingFor(session.getOwner(), newTicket);
        if (oldS != StopWatchSetting.AUTOMATIC && newS == StopWatchSetting.AUTOMATIC) {
          autoStartStopWatch(session, newTicket.getBundleID());
        }

        ActiveStopWatch watch = stopWatches.get(stopWatchKey(session, newTicket.getBundleID()));
        if (watch != null && newS == StopWatchSetting.OFF) {
          stopStopWatch(session.getOwner().getID(), newTicket.getBundleID(), watch, System.currentTimeMillis(), STOP_AUTOMATIC);
        }
      };

      if (openedBuendel.ownerSession != null) {
        check.accept(openedBuendel.ownerSession);
      }
      for (ClientSession s : openedBuendel.otherSessions) {
        check.accept(s);
      }
    }
  }

  /**
   * Moves occupancy from the old bundle id to the new one. If the new bundle is not open, the
   * entry is reused under the new id. Otherwise readers are merged without duplicates, and the old
   * writer writes only if the new bundle has none, else it reads. Events go out for both ids; the
   * old id then reports no access.
   */
  private synchronized void handleBundling(TicketVO newTicket, TicketVO oldTicket) {
    //Opened Buendel
    OpenedBuendel openedBuendel = theOpenedTickets.get(oldTicket.getBundleID());
    // The moves in this block run only when the old bundle was open.
    if (openedBuendel != null) {
      OpenedBuendel newOpenedBundle = theOpenedTickets.get(newTicket.getBundleID());
      if (newOpenedBundle == null) {
        openedBuendel.bunId = newTicket.getBundleID();
        theOpenedTickets.put(newTicket.getBundleID(), openedBuendel);
      } else {
        for (ClientSession s : openedBuendel.otherSessions) {
          if (newOpenedBundle.existsInBundle(s) == -1) {
            newOpenedBundle.otherSessions.add(s);
          }
        }
        ClientSession oldOwner = openedBuendel.ownerSession;
        if (oldOwner != null) {
          if (newOpenedBundle.ownerSession == null) {
            newOpenedBundle.setOwnerSession(oldOwner);
          } else if (newOpenedBundle.existsInBundle(oldOwner) == -1) {
            newOpenedBundle.otherSessions.add(oldOwner);
          }
        }
      }
      theOpenedTickets.remove(oldTicket.getBundleID());
      sendTicketAccessChangedEvent(oldTicket.getBundleID());
      sendTicketAccessChangedEvent(newTicket.getBundleID());
    }

    //STOPWATCHES
    Set<String> keySet = new HashSet<>(stopWatches.keySet()); // create a copy for modifications
    for (String watchKey : keySet) {
      if (watchKey.startsWith(oldTicket.getBundleID() + "_")) {
        String userId = watchKey.substring((oldTicket.getBundleID() + "_").length());
        String newKey = newTicket.getBundleID() + "_" + userId;
        // Listeners first see the watch stopped on the old bundle, then, unless a watch already
        // runs there, started on the new one.
        ActiveStopWatch stopWatch = stopWatches.remove(watchKey);
        TicketStopWatchChangedEvent watchEvent = new TicketStopWatchChangedEvent(oldTicket.getBundleID(), null, GUID.valueOf(userId));
        this.eventDispatcher.dispatchEvent(l -> l.ticketStopWatchChanged(watchEvent));

        if (stopWatches.get(newKey) != null) {
          continue; // the new stop watch is favorised over the old one (it is running so it should keep the running state)
        }

        stopWatches.put(newKey, stopWatch);
        TicketStopWatchChangedEvent watchEvent2 = new TicketStopWatchChangedEvent(newTicket.getBundleID(), stopWatch.watch, GUID.valueOf(userId));
        this.eventDispatcher.dispatchEvent(l -> l.ticketStopWatchChanged(watchEvent2));
      }
    }
  }

  @Override
  public synchronized void markReaStepAsReadDelayed(String clientID, int ticketId, int reaStep) {
    ClientSession session = findOrCreateClientSessionForCurrentUser(clientID);

    int bunId = aufIdToBunId(ticketId);
    try (UserAccountScope scope = UserAccountScope.create(session.getOwner().getID())) {
      TicketPermissionContext info = TicketManager.getTicketPermissionChecker().getTicketPermissionInfo(ticketId);
      if (info == null || (!info.hasSupporterWriteAccessToTicket() && !info.hasEnduserAccessToTicket())) {
        return;
      }
    }
    OpenedBuendel openedBuendel = theOpenedTickets.get(bunId);
    if (openedBuendel == null || !openedBuendel.userHasOpenedTicket(session.getOwner())) {
      accessTicketRead(clientID, ticketId);
    }
    String mapKey = clientID + ticketId;
    TimerTask timer = client_delayedSetUnreads.get(mapKey);
    if (timer != null) {
      timer.cancel();
    }
    if (reaStep != -1) {
      TimerTask task = new TimerTask() {

        @Override
        public void run() {

          // The task removes its map entry only if it is still the registered one, then marks the
          // step read as the session's user; any failure is only logged.
          synchronized (TicketAccessController.this) {
            if (client_delayedSetUnreads.get(mapKey) == this) {
              client_delayedSetUnreads.remove(mapKey);
            }

            try (UserAccountScope scope = UserAccountScope.create(session.getOwner().getID())) {
              TicketManager.getManipulator().markReaStepAsRead(ticketId, reaStep);
            } catch (Throwable ex) {
              HDLogger.warn(ex);
            }
          }
        }
      };
      client_delayedSetUnreadsTimer.schedule(task, SET_UNREAD_DELAY_MS);
      // Storing after scheduling is fine: the lock is still held, and the task must take the same
      // lock before it reads the map.
      client_delayedSetUnreads.put(mapKey, task);
    }
  }

  /**
   * The access info is built when the event is sent. An exception from a listener is logged and
   * does not reach the caller.
   */
  private void sendTicketAccessChangedEvent(int bunId) {
    TicketAccessChangedEvent event = new TicketAccessChangedEvent(bunId, getTicketAccessInfo_BunID(bunId));
    this.eventDispatcher.dispatchEvent(listener -> {
      try {
        listener.ticketAccessChanged(event);
      } catch (Exception ex) {
        HDLogger.error(ex);
      }
    });
  }


  /**
   * Desktop client: its session reports the tickets that it holds open. The session opens each of them (as writer
   * while the bundle has none, else as reader) and leaves those that it no longer reports; closed desktop sessions
   * leave every bundle.
   *
   * @param session the session of the desktop client
   * @param opendOrders the tickets that the client holds open, or null
   * @param daten receives "version;write;count;names" for each reported ticket, or null
   */
  public synchronized void handleOpendOrders(ClientSession session, int[] opendOrders, Properties daten) {
    // Nothing to do when the session held nothing and reports nothing.
    if (session.getCountOfOpenOrders() == 0 && opendOrders == null) {
      return;
    }
    // Closed sessions are gathered first and left afterwards, because leaving changes
    // theOpenedTickets while it is being iterated.
    List<ClientSession> closed = new ArrayList<>();
    for (OpenedBuendel ob : theOpenedTickets.getValueList()) {
      for (ClientSession occupant : occupants(ob)) {
        if (occupant instanceof UserSession && ((UserSession)occupant).isClosed()) {
          closed.add(occupant);
        }
      }
    }
    for (ClientSession closedSession : closed) {
      // Iterates a copy, because leaving removes from the same collection.
      for (Integer ticket : new ArrayList<>(closedSession.getOpenedTicket())) {
        leaveDesktopTicket(closedSession, ticket);
      }
    }
    Set<Integer> reported = new HashSet<>();
    if (opendOrders != null) {
      for (int id : opendOrders) {
        reported.add(id);
      }
    }
    // Leaves tickets the client no longer reports.
    for (Integer ticket : new ArrayList<>(session.getOpenedTicket())) {
      if (!reported.contains(ticket)) {
        leaveDesktopTicket(session, ticket);
      }
    }
    // Tries write first and falls back to read only when write was refused, so a session is never
    // demoted to reader here.
    for (int id : reported) {
      if (!buendelAccess(session, id, REQUEST_WRITE)) {
        buendelAccess(session, id, REQUEST_READ);
      }
      if (daten != null) {
        daten.setProperty(String.valueOf(id), getMessageInformation(session, id));
      }
    }
    // Set to the number of reported ids rather than recounted from the bundles.
    session.setCountOfOpenOrders(reported.size());
  }

  /**
   * Same steps as the loop in leaveTickets, but on a session object: no delayed read is cancelled
   * and the session is not dropped from clientSessions.
   */
  private void leaveDesktopTicket(ClientSession session, int ticket) {
    int bunId = aufIdToBunId(ticket);
    OpenedBuendel ob = theOpenedTickets.get(bunId);
    if (ob != null) {
      boolean changed = ob.removeSession(session);
      if (ob.occupantsCount() == 0) {
        theOpenedTickets.remove(bunId);
      }
      if (changed) {
        sendTicketAccessChangedEvent(bunId);
        stopStopWatchIfIsLastSessionOfUser(session, bunId);
      }
    }
    session.getOpenedTicket().remove(ticket);
  }

  /**
   * @return the writer first, then the readers
   */
  private List<ClientSession> occupants(OpenedBuendel ob) {
    // The writer, if any, comes first, then the readers in list order; isOrderOpend relies on this
    // order.
    List<ClientSession> sessions = new ArrayList<>();
    if (ob.ownerSession != null) {
      sessions.add(ob.ownerSession);
    }
    sessions.addAll(ob.otherSessions);
    return sessions;
  }

  /**
   * @return "version;write;count;editor;names": the ticket version if the session is among the occupants (else -1),
   *         whether it writes, the count of occupants, the id of the ticket's last editor (-1 if unknown) and the
   *         occupants' names, one a line, the session's own in bold
   */
  private String getMessageInformation(ClientSession session, int ticketId) {
    // The version stays -1 unless the session is an occupant; a null session, as passed by
    // getBuendelOccupant, never is. Example: the sole writer with version 3 and no known editor
    // gives "3;true;1;-1;<b>A</b>".
    int version = -1;
    boolean write = false;
    int count = 0;
    int editor = -1;
    StringBuilder names = new StringBuilder();
    OpenedBuendel ob = theOpenedTickets.get(aufIdToBunId(ticketId));
    TicketVO ticket = TicketManager.getReaderForSystem().getTicket(ticketId);
    if (ticket != null && ticket.getLastEditorID() != null) {
      editor = HDUsersAndGroups.getUserID(ticket.getLastEditorID());
    }
    if (ob != null) {
      write = session != null && session.equals(ob.ownerSession);
      List<ClientSession> sessions = occupants(ob);
      count = sessions.size();
      for (ClientSession occupant : sessions) {
        if (names.length() > 0) {
          names.append('\n');
        }
        if (session != null && session.equals(occupant)) {
          Auftrag auf = ServerUtilities.getOpenOrderController().getAuftrag(ob.bunId);
          // The version comes from the open order of the bundle id and is 0 when none is found.
          version = auf != null ? auf.getVersion() : 0;
          names.append("<b>").append(occupant.getOwner().getDisplayName()).append("</b>");
        } else {
          names.append(occupant.getOwner().getDisplayName());
        }
      }
    }
    return version + ";" + write + ";" + count + ";" + editor + ";" + names;
  }

  /**
   * @param session a session
   * @return the tickets that the session holds open
   */
  public synchronized int[] getOpenedTicketsOfSession(ClientSession session) {
    // Returns a copy as an array, so callers cannot change the session's collection through it.
    return session.getOpenedTicket().stream().mapToInt(Integer::intValue).toArray();
  }

  /**
   * @param aufNr a ticket
   * @return the session ID of the writer of the ticket's bundle, else of its first reader, or -1 if nobody holds it
   */
  public synchronized int isOrderOpend(int aufNr) {
    // The first occupant is the writer when there is one.
    OpenedBuendel ob = theOpenedTickets.get(aufIdToBunId(aufNr));
    if (ob != null) {
      List<ClientSession> sessions = occupants(ob);
      if (!sessions.isEmpty()) {
        return sessions.get(0).getSessionID();
      }
    }
    return -1;
  }

  /**
   * @param aufnr a ticket
   * @return a one-value result set: the access state of the ticket ({@link #handleOpendOrders}) while it has a
   *         writer, else no row
   */
  public synchronized ResultSet getBuendelOccupant(int aufnr) {
    ListResultSet theRS = ServerUtilities.getSingleStringResultSet();
    OpenedBuendel ob = theOpenedTickets.get(aufIdToBunId(aufnr));
    // A writer whose session is closed counts as no writer.
    if (ob != null && ob.ownerSession != null && !(ob.ownerSession instanceof UserSession && ((UserSession)ob.ownerSession).isClosed())) {
      return theRS.setSingleValue(getMessageInformation(null, aufnr), true);
    }
    return theRS.setSingleValue(null, false);
  }

  /**
   * @param orderID a ticket
   * @return the users who hold the ticket's bundle open
   */
  public synchronized ArrayList<UserAccount> getUsersInTicket(int orderID) {
    // One entry per session, so a user with two sessions in the bundle appears twice.
    ArrayList<UserAccount> result = new ArrayList<>();
    OpenedBuendel ob = theOpenedTickets.get(aufIdToBunId(orderID));
    if (ob != null) {
      for (ClientSession occupant : occupants(ob)) {
        result.add(occupant.getOwner());
      }
    }
    return result;
  }
}
