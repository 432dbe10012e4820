package com.inet.helpdesk.core.ticketmanager.model;

/**
 * stores all the information that are necessary to check the permissions of a ticket without checking them at the db
 * layer
 */
public class TicketPermissionContext
{

  public enum TicketAccess
  {
    NONE, READ, READWRITE;
  }

  private boolean ticketOwner;

  private boolean isDispatcher;

  private TicketAccess enduserAccess;

  private TicketAccess dispatcherAccess;

  private TicketAccess resourceAccess;

  public TicketPermissionContext( boolean ticketOwner, TicketAccess enduserAccess, TicketAccess resourceAccess,
                                  TicketAccess dispatcherAccess, boolean isDispatcher )
  {
    super();
    this.ticketOwner = ticketOwner;
    this.enduserAccess = enduserAccess;
    this.resourceAccess = resourceAccess;
    this.dispatcherAccess = dispatcherAccess;
    this.isDispatcher = isDispatcher;
  }

  public boolean isTicketOwner()
  {
    return ticketOwner;
  }

  public boolean isDispatcher()
  {
    return isDispatcher;
  }

  /**
   * does the user have any access to ticket? The user might not have higher access rights though.
   *
   * @return true if the user has any access
   */
  public boolean hasAnyAccessToTicket()
  {
    return hasEnduserAccessToTicket() || hasResourceAccessToTicket() || hasDispatcherAccessToTicket();
  }

  /**
   * Enduser access counts only when the user has no resource access and no dispatcher access. For
   * example, enduser READ with resource READ gives false here, while hasAnyAccessToTicket is still
   * true through the resource access.
   */
  public boolean hasEnduserAccessToTicket()
  {
    // someone who doesn't have supporter access rights might be an enduser
    return getEnduserAccess() != TicketAccess.NONE && !hasSupporterAccessToTicket()
        && !hasDispatcherAccessToTicket();
  }

  public boolean hasResourceAccessToTicket()
  {
    return getResourceAccess() != TicketAccess.NONE;
  }

  public boolean hasDispatcherAccessToTicket()
  {
    // Dispatcher access needs both a non-NONE level and the isDispatcher flag. READWRITE with
    // isDispatcher false yields false.
    return getDispatcherAccess() != TicketAccess.NONE && isDispatcher;
  }

  public boolean hasSupporterAccessToTicket()
  {
    return hasResourceAccessToTicket() || hasDispatcherAccessToTicket();
  }

  /**
   * does the user have supporter write access to ticket
   * 
   * @return true if the dispatcher or resource access allows writing
   */
  public boolean hasSupporterWriteAccessToTicket()
  {
    // Unlike hasDispatcherAccessToTicket, this compares the access levels only and does not
    // consult isDispatcher. Dispatcher READWRITE therefore counts here even when isDispatcher is
    // false.
    return getDispatcherAccess() == TicketAccess.READWRITE || getResourceAccess() == TicketAccess.READWRITE;
  }

  /**
   * @return the enduserAccess
   */
  public TicketAccess getEnduserAccess()
  {
    return enduserAccess;
  }

  /**
   * @return the dispatcherAccess
   */
  public TicketAccess getDispatcherAccess()
  {
    return dispatcherAccess;
  }

  /**
   * access role as supporter
   * 
   * @return the resourceAccess
   */
  public TicketAccess getResourceAccess()
  {
    return resourceAccess;
  }

  //
  // predefined Permission Context
  //

  private final static TicketPermissionContext ARTIFICAL_SUPPORTER =
                                                                     new TicketPermissionContext( false,
                                                                                                  TicketAccess.NONE,
                                                                                                  TicketAccess.READWRITE,
                                                                                                  TicketAccess.NONE,
                                                                                                  false );

  /**
   * Only dispatcher READWRITE is set, together with isDispatcher true, so
   * hasDispatcherAccessToTicket and hasSupporterWriteAccessToTicket both hold. Enduser access is
   * false because supporter access exists.
   */
  private final static TicketPermissionContext ARTIFICAL_DISPATCHER =
                                                                      new TicketPermissionContext( false,
                                                                                                   TicketAccess.NONE,
                                                                                                   TicketAccess.NONE,
                                                                                                   TicketAccess.READWRITE,
                                                                                                   true );

  /**
   * Enduser READWRITE with no resource or dispatcher access, so hasEnduserAccessToTicket is true
   * and hasSupporterWriteAccessToTicket is false.
   */
  private final static TicketPermissionContext ARTIFICAL_TICKET_OWNER =
                                                                        new TicketPermissionContext( true,
                                                                                                     TicketAccess.READWRITE,
                                                                                                     TicketAccess.NONE,
                                                                                                     TicketAccess.NONE,
                                                                                                     false );

  /**
   * @return Existing manually constructed TicketPermissionContext object, where everything is possible. Do not
   *         permanently cache it!
   */
  public static TicketPermissionContext artificialFullAccess( boolean ticketIsInquiry )
  {
    // Inquiries get the dispatcher context and dispatched tickets get the resource context. The
    // same shared instances are returned on every call.
    return ticketIsInquiry ? artificialDispatcherForInquiry() : artificialSupporterForDispatchedTicket();
  }

  /**
   * @return Existing manually constructed TicketPermissionContext object, where everything is similar to a supporter's
   *         ability, if he can access both the ticket and all the reasteps. Do not permanently cache it!
   */
  public static TicketPermissionContext artificialSupporterForDispatchedTicket()
  {
    return ARTIFICAL_SUPPORTER;
  }

  /**
   * @return Existing manually constructed TicketPermissionContext object for a dispatcher. Do not permanently cache
   *         it!
   */
  public static TicketPermissionContext artificialDispatcherForInquiry()
  {
    return ARTIFICAL_DISPATCHER;
  }

  /**
   * @return Existing manually constructed TicketPermissionContext object for the ticket owner. Do not permanently
   *         cache it!
   */
  public static TicketPermissionContext artificialTicketOwner()
  {
    return ARTIFICAL_TICKET_OWNER;
  }

}
