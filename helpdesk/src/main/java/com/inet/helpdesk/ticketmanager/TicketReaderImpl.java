package com.inet.helpdesk.ticketmanager;

import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.config.HDConfigKeys.ENDUSER_EMAIL_FILTER_MODE;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.ticketmanager.PluggableTicketSearchTag;
import com.inet.helpdesk.core.ticketmanager.ReaStepEmailAddresses;
import com.inet.helpdesk.core.ticketmanager.SlaveInfo;
import com.inet.helpdesk.core.ticketmanager.TicketEmailSenderInformation;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.model.BundleStepsFilter;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketPermissionContext;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSlaveForEnduser;
import com.inet.helpdesk.core.ticketmanager.model.argcontainers.ReaStepEmailUsersVO;
import com.inet.helpdesk.core.ticketmanager.model.tickets.SearchTagTicketTags;
import com.inet.helpdesk.ticketmanager.dao.TicketReadDAO;
import com.inet.helpdesk.ticketmanager.internal.ReaStepEmailUsersCreator;
import com.inet.helpdesk.ticketmanager.search.TicketSearchDataCache;
import com.inet.helpdesk.ticketmanager.search.TicketSearchEngine;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;

/**
 * Read access to tickets, REA-steps and bundles. Enduser reads of a slave ticket are returned
 * combined with the master of its bundle.
 */
public class TicketReaderImpl
{

  private final TicketReadDAO readDAO;

  private final TicketSearchDataCache searchDataCache;

  private final TicketSearchEngine searchEngine;

  private static final ConfigValue<ENDUSER_EMAIL_FILTER_MODE> EMAIL_INTERNAL_IS_WHITELIST = new ConfigValue<>(
      HDConfigKeys.EMAIL_INTERNAL_ADDRESSES_MODE );

  private static final ConfigValue<ArrayList<String>> EMAIL_INTERNAL_ADDRESSES = new ConfigValue<>(
      HDConfigKeys.EMAIL_INTERNAL_ADDRESSES_LIST );

  public TicketReaderImpl( TicketReadDAO readDAO, TicketSearchDataCache searchDataCache,
                           TicketSearchEngine searchEngine )
  {
    // All three dependencies are checked here, so the other methods use them without null checks.
    if( readDAO == null )
    {
      throw new IllegalArgumentException( "DAO must not be null" );
    }
    if( searchDataCache == null )
    {
      throw new IllegalArgumentException( "search data cache must not be null" );
    }
    if( searchEngine == null )
    {
      throw new IllegalArgumentException( "search engine must not be null" );
    }
    this.readDAO = readDAO;
    this.searchDataCache = searchDataCache;
    this.searchEngine = searchEngine;
  }

  /**
   * The cache receives the search tags and ticket tags that are registered with the plugin manager
   * at the time init runs.
   */
  public void init()
  {
    ServerPluginManager spm = ServerPluginManager.getInstance();
    List<PluggableTicketSearchTag> pluggableTicketSearchTags = spm.get( PluggableTicketSearchTag.class );
    List<SearchTagTicketTags.TicketTag> ticketTags = spm.get( SearchTagTicketTags.TicketTag.class );
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    List<PluggableTicketSearchTag<Object>> searchTags = (List)pluggableTicketSearchTags;
    searchDataCache.init( readDAO, searchTags, ticketTags );
  }

  public @Nonnull IndexSearchEngine<Integer> getSearchEngine()
  {
    return searchEngine.getSearchEngine();
  }

  public @Nonnull IndexSearchEngine<SlaveInfo> getSlaveInfoEngine()
  {
    return searchEngine.getSlaveInfoEngine();
  }

  public @Nonnull IndexSearchEngine<Integer> getReaStepSearchEngine()
  {
    return searchEngine.getReaStepSearchEngine();
  }

  /**
   * Reads a ticket identified by <code>ticketID</code> from the helpdesk.
   *
   * @param ticketId the ID of the ticket to be fetched.
   * @return a single VO which holds the data of the fetched ticket, or <code>null</code> if no ticket with that ID
   *         exists.
   */
  public TicketVO getTicket( int ticketId, TicketPermissionContext context )
  {
    // A missing ticket returns null before the context is checked, so a null context throws only
    // for existing tickets.
    TicketVOSingle ticket = readDAO.getTicket( ticketId );
    if( ticket == null )
    {
      return null;
    }
    throwIfContextIsNull( context );
    // An enduser never gets a slave ticket on its own. It is wrapped with its master, and null is
    // returned if the master cannot be read.
    if( context.hasEnduserAccessToTicket() && ticket.isSlaveInBundle() )
    {
      // return slave ticket with master information
      TicketVOSingle master = readDAO.getTicket( ticket.getBundleID() );
      if( master == null )
      {
        HDLogger.error( String.format( "Master ticket %d of slave ticket %d does not exists!", ticket.getBundleID(),
                                       ticket.getID() ) );
        return null;
      }
      return TicketVOSlaveForEnduser.create( ticket, master );
    }
    return ticket;
  }

  private void throwIfContextIsNull( TicketPermissionContext context )
  {
    if( context == null )
    {
      throw new IllegalArgumentException( "Context must not be null!" );
    }
  }

  /**
   * Fetches a single REA-step from the helpdesk db.
   * <p>
   * This does not include the step text, if you want to access a text use {@link #getReaStepText(int)} instead.
   *
   * @param reaStepID the ID of the REA-step to be fetched.
   * @return the REA-step object with specified ID, or null if no REA-step with that id exists.
   */
  public ReaStepVO getReaStep( int reaStepID )
  {
    return readDAO.getReaStep( reaStepID );
  }

  /**
   * Fetches a text-object with specified id from the db.
   *
   * @param reaStepId The ID of the REA-step whose text is sought.
   * @return the text-object with the specified id, or null if no text was found.
   */
  public ReaStepTextVO getReaStepText( int reaStepId )
  {
    return readDAO.getReaStepText( reaStepId );
  }

  /**
   * Fetches all REA-steps of the specified Ticket.
   * <p>
   * If the ticketID references a ticket bundle, the REA-steps of all bundled tickets are fetched.
   *
   * @param ticketId the ID of the ticket, for which REA-steps are sought.
   * @param context the {@link TicketPermissionContext} containing all the needed information to check permissions
   * @return a List which may be empty, sorted by descending REA-step ID.
   */
  public @Nonnull List<ReaStepVO> getReaStepsForTicket( int ticketId, TicketPermissionContext context,
                                                        BundleStepsFilter stepsFilter )
  {
    // A null context throws IllegalArgumentException inside getTicket for an existing ticket, and
    // a missing ticket throws here. The context is therefore non-null below.
    TicketVO ticket = getTicket( ticketId, context );
    if( ticket == null )
    {
      throw new IllegalArgumentException( "Ticket does not exist: " + ticketId );
    }
    // An enduser on a bundled ticket falls through to the bundle path below. For endusers
    // stepsFilter is never consulted.
    if( context.hasEnduserAccessToTicket() )
    {
      if( ticket.isUnbundled() )
      {
        List<ReaStepVO> stepsForTicket = readDAO.getReaStepsForTicket( ticketId );

        return sortByID( filterStepsNotVisibleForEnduser( stepsForTicket, ticket ) );
      }
    }
    else if( ticket.isUnbundled() || stepsFilter == BundleStepsFilter.WITHOUT_BUNDLE_STEPS || ticket.isSlaveInBundle() )
    {
      // Non-endusers get only the ticket's own steps for unbundled tickets, for slaves, or when
      // bundle steps are excluded. Only a master with bundle steps requested goes on to the bundle
      // path.
      return sortByID( readDAO.getReaStepsForTicket( ticketId ) );
    }
    // Reached by endusers of any bundled ticket and by other users viewing a master with bundle
    // steps.
    List<ReaStepVO> stepsFromBundle = loadReaStepsFromBundle( ticket, context );
    if( context.hasEnduserAccessToTicket() )
    {
      return sortByID( filterStepsNotVisibleForEnduser( stepsFromBundle, ticket ) );
    }
    else
    {
      return sortByID( stepsFromBundle );
    }
  }

  private List<ReaStepVO> sortByID( List<ReaStepVO> reaStepList )
  {
    // Sorts by descending ID, so steps 7, 3, 9 become 9, 7, 3. The list is sorted in place and
    // also returned.
    Collections.sort( reaStepList, ( o1, o2 ) -> {
      return Integer.valueOf( o2.getID() ).compareTo( o1.getID() );
    } );
    return reaStepList;
  }

  /**
   * Bundled REA-steps are not stored at the tickets, they are dynamically constructed from all REA-steps from the
   * other tickets in the bundle.
   */
  private List<ReaStepVO> loadReaStepsFromBundle( TicketVO ticket, TicketPermissionContext context )
  {
    // An AtomicInteger holds the value because the lambda below can only capture effectively final
    // variables. It stays 0 when no bundling step is found, so no step is hidden by ID.
    AtomicInteger idOfBundlingStep = new AtomicInteger( 0 );
    List<ReaStepVO> stepsFromBundle = new ArrayList<>();
    // Passing true includes the master ticket, so its steps are collected as well.
    List<TicketVOSingle> ticketsInBundle = readDAO.getTicketsInBundle( ticket.getBundleID(), true );
    for( TicketVOSingle ticketInBundle : ticketsInBundle )
    {
      List<ReaStepVO> reaStepsForTicket = readDAO.getReaStepsForTicket( ticketInBundle.getID() );
      stepsFromBundle.addAll( reaStepsForTicket );
      if( ticketInBundle.getID() == ticket.getID() && ticket.isSlaveInBundle() )
      {
        // Sorting puts the newest step first, so findFirst picks the newest step with action ID
        // -1. Sorting after addAll does not change the order in stepsFromBundle.
        sortByID( reaStepsForTicket );
        Optional<ReaStepVO> first = reaStepsForTicket.stream().filter( step -> step.getActionID() == -1 )
                                                     .findFirst();
        if( first.isPresent() )
        {
          idOfBundlingStep.set( first.get().getID() );
        }
      }
    }

    stepsFromBundle.removeIf( reaStep -> {
      // This check runs first. Steps that originally belonged to this ticket's bundle are always
      // kept, even if they now carry another bundle ID.
      if( reaStep.getOrgBunID() == ticket.getID() )
      {
        return false;
      }
      else if( reaStep.getBunID() != ticket.getBundleID() )
      {
        // these are REA-steps which were attached because a slave ticket
        // was sent to another master, we must not include them
        return true;
      }
      else
      {
        // Non-endusers keep every step of the current bundle. Endusers lose steps that are not
        // bundle-visible and, on a slave, steps older than the bundling step. For example, with
        // bundling step 120, step 115 is hidden and step 130 is kept.
        if( context.hasEnduserAccessToTicket() )
        {
          if( !reaStep.isBundleVisible() )
          {
            return true;
          }
          // for enduser accounts of a slave ticket, hide the bundle steps older than the bundling step
          return reaStep.getID() < idOfBundlingStep.get();
        }
        else
        {
          return false;
        }
      }
    } );

    return stepsFromBundle;
  }

  /**
   * Remove all REA-steps which are not defined as visible, based on configuration for enduser
   */
  private List<ReaStepVO> filterStepsNotVisibleForEnduser( List<ReaStepVO> reaStepsForTicket, final TicketVO ticket )
  {

    UserAccount account;
    String userEmail;
    // The owner's address is resolved once, before filtering. With no owner, or no account for the
    // owner, both account and email stay null.
    if( ticket.getOwnerID() != null )
    {
      account = UserManager.getInstance().getUserAccount( ticket.getOwnerID() );
      if( account != null )
      {
        userEmail = (String)account.getValue( (UserField)UsersAndGroups.FIELD_EMAIL );
      }
      else
      {
        userEmail = null;
      }
    }
    else
    {
      account = null;
      userEmail = null;
    }

    final ActionManager actionManager = ActionManager.getInstance();

    // prepare email filter
    final ENDUSER_EMAIL_FILTER_MODE filterMode = EMAIL_INTERNAL_IS_WHITELIST.get();
    final ArrayList<String> addressList = EMAIL_INTERNAL_ADDRESSES.get();

    reaStepsForTicket.removeIf( step -> {

      // Steps with a hidden action are removed whether or not they are emails.
      if( actionManager.get( step.getActionID() ).isHidden() )
      {
        return true;
      }

      // A step without a sender address is not an email step and is kept.
      if( StringFunctions.isEmpty( step.getEmailSenderAddress() ) )
      {
        return false;
      }
      else
      {
        // this is an email step

        // check with the email filter for enduser (do not allow any emails for enduser with no account)
        if( account == null )
        {
          return true;
        }
        if( filterMode == ENDUSER_EMAIL_FILTER_MODE.ShowAll )
        {
          return false;
        }

        if( filterMode == ENDUSER_EMAIL_FILTER_MODE.Blacklist )
        {
          // Blacklist: the step is removed if any entry appears in the sender, To, CC or BCC text.
          // Null entries are skipped.
          for( String addressOrDomainString : addressList )
          {
            if( addressOrDomainString != null )
            {
              if( containedIn( step.getEmailSenderAddress(), addressOrDomainString ) )
              {
                return true;
              }
              if( containedIn( step.getEmailReceiverAddresses(), addressOrDomainString ) )
              {
                return true;
              }
              if( containedIn( step.getEmailCCAdresses(), addressOrDomainString ) )
              {
                return true;
              }
              if( containedIn( step.getEmailBCCAdresses(), addressOrDomainString ) )
              {
                return true;
              }
            }
          }
          return false;

        }

        // A whitelist match keeps the step at once. In OnlyOwnAndWhitelist a miss falls through to
        // the own-address checks. In plain Whitelist a miss ends in removal.
        if( filterMode == ENDUSER_EMAIL_FILTER_MODE.Whitelist
            || filterMode == ENDUSER_EMAIL_FILTER_MODE.OnlyOwnAndWhitelist )
        {
          for( String addressOrDomainString : addressList )
          {
            if( addressOrDomainString != null )
            {
              if( containedIn( step.getEmailSenderAddress(), addressOrDomainString ) )
              {
                return false;
              }
              if( containedIn( step.getEmailReceiverAddresses(), addressOrDomainString ) )
              {
                return false;
              }
              if( containedIn( step.getEmailCCAdresses(), addressOrDomainString ) )
              {
                return false;
              }
              if( containedIn( step.getEmailBCCAdresses(), addressOrDomainString ) )
              {
                return false;
              }
            }
          }
        }

        if( filterMode == ENDUSER_EMAIL_FILTER_MODE.OnlyOwn
            || filterMode == ENDUSER_EMAIL_FILTER_MODE.OnlyOwnAndWhitelist )
        {

          // In the OnlyOwn modes, steps written by the owner are always kept, whatever their
          // addresses are.
          if( account.getID().equals( step.getUserID() ) )
          {
            // emails sent by this user are allowed
            return false;
          }

          if( StringFunctions.isEmpty( userEmail ) )
          {
            // without address we cannot check if the enduser is referenced in the email
            return true;
          }
          // Only the recipient fields are checked for the owner's address, not the sender.
          if( containedIn( step.getEmailReceiverAddresses(), userEmail ) )
          {
            return false;
          }
          if( containedIn( step.getEmailCCAdresses(), userEmail ) )
          {
            return false;
          }
          if( containedIn( step.getEmailBCCAdresses(), userEmail ) )
          {
            return false;
          }
        }

        // nothing else is allowed
        return true;
      }
    } );
    return reaStepsForTicket;
  }

  private boolean containedIn( String adresses, String email )
  {
    if( !StringFunctions.isEmpty( adresses ) )
    {
      if( adresses.contains( email ) )
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns all tickets in a ticket bundle.
   *
   * @param bundleID the ID of the ticket bundle whose contained tickets are sought after.
   * @param includeMasterTicket if set to false, the master ticket is not included in the resulting list.
   * @return a list of tickets that are part of the ticket bundle that is identified by <code>bundleID</code>. This list
   *         may be empty.
   */
  public List<TicketVOSingle> getTicketsInBundle( int bundleID, boolean includeMasterTicket )
  {
    // Copied into a new ArrayList, so callers can modify the result.
    return new ArrayList<>( readDAO.getTicketsInBundle( bundleID, includeMasterTicket ) );
  }

  /**
   * Returns the tickets with the given ids.
   *
   * @param ticketIds List of all ids of requested tickets
   * @param enduser if <code>true</code> a slave ticket is returned as a TicketVOSlaveForEnduser instead to give an
   *          enduser a master ticket view.
   */
  public List<TicketVO> getTickets( Collection<Integer> ticketIds, boolean enduser )
  {
    List<TicketVO> result = new ArrayList<>();
    // Slaves whose master cannot be found are logged and left out, so the result can be shorter
    // than ticketIds.
    for( TicketVOSingle ticket : readDAO.getTickets( ticketIds ) )
    {
      if( enduser && ticket.isSlaveInBundle() )
      {
        TicketVOSingle master = readDAO.getTicket( ticket.getBundleID() );
        if( master == null )
        {
          HDLogger.error( String.format(
              "Ticket %d is a slave ticket, but the master ticket of the bundle %d cannot be found.", ticket.getID(),
              ticket.getBundleID() ) );
          continue;
        }
        result.add( TicketVOSlaveForEnduser.create( ticket, master ) );
      }
      else
      {
        result.add( ticket );
      }
    }
    return result;
  }

  @Deprecated
  public List<ReaStepEmailAddresses> getReaStepEmailAddresses( int ticketId )
  {
    return readDAO.getAllReaStepEmailAddresses( ticketId );
  }

  public ReaStepEmailUsersVO getReaStepEmailUsers( int stepID )
  {
    return ReaStepEmailUsersCreator.getReaStepEmailUsers( readDAO, stepID );
  }

  public int getBunIdForTicketId( int ticketId )
  {
    return readDAO.getTicket( ticketId ).getBundleID();
  }

  public List<TicketEmailSenderInformation> getSenderInformationForTicket( int ticketID ) throws ServerDataException
  {
    return readDAO.getSenderInformationForTicket( ticketID );
  }

}
