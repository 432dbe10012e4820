package com.inet.helpdesk.core.ticketmanager;

import com.inet.error.ErrorCode;
import com.inet.helpdesk.core.ticketmanager.extension.TicketSubOperations;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.core.ticketmanager.model.tickets.generated.GeneratedAttributeChangeEventSender;
import com.inet.plugin.ServerPluginManager;

/**
 * Provides methods to access the Ticket Manager. Only a single interface is returned, depending on the use case.
 * <p>
 * The components are created lazily on first access through the {@link TicketManagerFactory}.
 *
 */
public class TicketManager {

  /**
   * The instance of the ticket manager components as a singleton.
   */
  private static volatile TicketManagerComponents INSTANCE;

  /**
   * Returns methods which are responsible for handling Vetos related to the ticket manager.
   *
   * @return a class which exposes methods for handling vetos of the ticket manager
   */
  public static TicketManagerVetoPower getVetoPower() {
    // Every accessor goes through getInstance(), so the first call from any of them creates all
    // components at once.
    return getInstance().getVetoPower();
  }

  /**
   * Returns methods which are responsible for manipulating the ticket data like creating, editing or deleting tickets.
   *
   * @return a class which exposes methods for manipulating tickets
   */
  public static TicketManipulator getManipulator() {
    return getInstance().getManipulator();
  }

  /**
   * Returns methods which are responsible for reading the ticket data and provide an interface to query common data like fields.
   *
   * @return the read only implementation for providing access to basic ticket data
   */
  public static TicketReader getReader() {
    return getInstance().getReader();
  }

  /**
   * Returns methods which are responsible for reading the ticket data on behalf of the system.
   *
   * @return the ticket reader for the system
   */
  public static TicketReaderForSystem getReaderForSystem() {
    return getInstance().getReaderForSystem();
  }

  /**
   * Returns methods which are responsible for checking if an action can be performed on the
   * {@link com.inet.helpdesk.core.ticketmanager.model.tickets.TicketVOSingle TicketVOSingle} with the help of their
   * {@link com.inet.helpdesk.core.ticketmanager.model.tickets.TicketActionKey TicketActionKeys}.
   * <p>
   * The implementations provide methods for {@link com.inet.helpdesk.core.ticketmanager.model.TicketVO TicketVOs} to check if the action is available in all
   * {@link com.inet.helpdesk.core.ticketmanager.model.tickets.TicketVOSingle TicketVOSingles}.
   *
   * @return an implementation of {@link TicketActionChecker}
   */
  public static TicketActionChecker getTicketActionChecker() {
    return getInstance().getActionChecker();
  }

  /**
   * Provides methods to check if specific operations can be performed for a given GUID and Ticket ID.
   *
   * @return the implementation of {@link TicketPermissionChecker}
   */
  public static TicketPermissionChecker getTicketPermissionChecker() {
    return getInstance().getTicketPermissionChecker();
  }

  /**
   * Returns methods which are responsible for certain maintenance activities which may be helpful when running the ticket manager.
   * <p>
   * For more details on the methods available see {@link TicketMaintenance}.
   *
   * @return the implementation of the maintenance interface
   */
  public static TicketMaintenance getMaintenance() {
    return getInstance().getMaintenance();
  }

  /**
   * Returns an extending interface which allows extending the Ticket Manager.
   *
   * @return returns an instance of the {@link ExtendingTicketManager} class, which exposes methods which are meant to be used when extending the Ticket Manager
   *         itself.
   */
  public static ExtendingTicketManager extending() {
    // A new, stateless object on each call. It reaches the components only when one of its methods
    // delegates to getInstance().
    return new ExtendingTicketManager();
  }

  /**
   * Retrieves the manager for managing linkage between tickets.
   *
   * @return the instance of the ticket linking manager
   */
  public static TicketLinking getTicketLinking() {
    return getInstance().getTicketLinking();
  }

  /**
   * Lazily creates the ticket manager components with the {@link TicketManagerFactory} registered at the {@link ServerPluginManager}.
   *
   * @return the ticket manager components instance as returned by the factory
   */
  private static TicketManagerComponents getInstance() {
    // Double-checked locking. The outer check skips the lock once the instance exists, and the
    // inner check makes sure only one thread calls factory.create().
    if (INSTANCE == null) {
      synchronized (TicketManager.class) {
        if (INSTANCE == null) {
          try {
            ServerPluginManager spm = ServerPluginManager.getInstance();
            final TicketManagerFactory factory = spm.getSingleInstance(TicketManagerFactory.class);
            // INSTANCE is assigned only after create() returns. If it fails, the field stays null
            // and the next call tries again.
            INSTANCE = factory.create();
          } catch (Throwable ex) {
            // Any Throwable from the plugin lookup or from the factory is handed to
            // ErrorCode.throwAny instead of being swallowed.
            ErrorCode.throwAny(ex);
          }
        }
      }
    }
    return INSTANCE;
  }

  /**
   * Not instantiable; all access is through the static methods.
   */
  private TicketManager() {
    // no implementation
  }

  /**
   * This class defines the methods which are exposed through the {@link TicketManager#extending()} method and are used for extending the functionality of the
   * ticket manager.
   */
  public static class ExtendingTicketManager {

    public TicketField<Object> getField(String key) {
      // Reads the field from Tickets directly, so this call does not trigger creation of the
      // ticket manager components.
      return Tickets.getFieldByKey(key);
    }

    /**
     * Like the other accessors, this creates the components on first use.
     */
    public TicketSubOperations getTicketInnerOperations() {
      return TicketManager.getInstance().getTicketInnerOperations();
    }

    public GeneratedAttributeChangeEventSender getGeneratedAttributeEventSender() {
      return TicketManager.getInstance().getGeneratedAttributeEventSender();
    }
  }
}
