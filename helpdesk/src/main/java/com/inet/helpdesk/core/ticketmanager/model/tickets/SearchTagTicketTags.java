package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilManager;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.lib.i18n.DisplayableKey;
import com.inet.lib.i18n.DisplayableMapCache;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javax.annotation.Nonnull;

/**
 * {@link SearchTag} for the "tickettags" field. For fields, which are only accessible for supporters, there is no
 * implementation in this project. Therefore this class has to be created for core tags.
 *
 */
public class SearchTagTicketTags extends SearchTag
{

  /**
   * Bundled tag
   */
  public static final int TAG_BUNDLED = 0;

  /**
   * Itil master tag
   */
  public static final int TAG_ITIL_MASTER = 1;

  /**
   * Deadline failed tag
   */
  public static final int TAG_DEADLINE_FAILED = 2;

  /**
   * Auto escalated tag
   */
  public static final int TAG_AUTO_ESCALATED = 3;

  /**
   * Authorized tag
   */
  public static final int TAG_AUTHORIZED = 4;

  /**
   * Unauthorized tag
   */
  public static final int TAG_UNAUTHORIZED = 5;

  /**
   * Linked tickets exists.
   */
  public static final int TAG_LINKED = 6;

  /** The unique key of the tag. */
  public static final String KEY = "tickettags";

  /** The single instance. */
  public static final SearchTagTicketTags INSTANCE = new SearchTagTicketTags();


  /**
   * Filled on the first getMapData call from the registered TicketTag implementations, then reused
   * for the lifetime of the class.
   */
  private static List<TicketTag> ticketTags;


  /**
   * Collect the ticket tags.<br>
   * This is only used for the registration.
   *
   * @return list of all TicketTag
   */
  public static @Nonnull List<TicketTag> getTagsForRegistration()
  {
    // The tag constants 0 to 6 become the integer keys of the search map. Each checker gets one
    // ticket and returns true when that tag applies.
    List<TicketTag> tagList = new ArrayList<>();
    tagList.add( new CoreTicketTag( TAG_BUNDLED, ticket -> !ticket.isUnbundled() ) );
    tagList.add( new CoreTicketTag( TAG_ITIL_MASTER, ticket -> {
      Integer itilId = ticket.getItilID();
      // A ticket without an ITIL ID can never count as an ITIL master.
      if( itilId == null )
      {
        return false;
      }
      // Also false when the ITIL ID does not resolve to an entry.
      ItilVO itil = ItilManager.getInstance().get( itilId );
      return itil != null && itil.isMasterType();
    } ) );
    tagList.add( new CoreTicketTag( TAG_DEADLINE_FAILED, ticket -> {
      Long deadline = ticket.getDeadline();
      // Compared with the clock at check time, so the tag can change while the ticket does not. A
      // ticket without a deadline never counts as failed.
      return deadline != null && deadline < System.currentTimeMillis();
    } ) );
    tagList.add( new CoreTicketTag( TAG_AUTO_ESCALATED, ticket -> {
      return ticket.isAutoEscalated();
    } ) );
    tagList.add( new CoreTicketTag( TAG_AUTHORIZED, ticket -> {
      return ticket.isDispatched();
    } ) );
    // Authorized and unauthorized are exact complements, so every ticket carries exactly one of
    // the two.
    tagList.add( new CoreTicketTag( TAG_UNAUTHORIZED, ticket -> {
      return !ticket.isDispatched();
    } ) );
    tagList.add( new CoreTicketTag( TAG_LINKED, ticket -> {
      Set<Integer> linked = ticket.getLinkedTickets();
      // A null set and an empty set both mean not linked.
      return (linked != null && !linked.isEmpty());
    } ) );
    return tagList;
  }

  /**
   * Tag for a ticket
   *
   */
  public interface TicketTag extends DisplayableKey<Integer>
  {

    /**
     * Check for this tag
     * 
     * @param ticket
     * @return true if ticket has tag
     */
    boolean checkFor( TicketVO ticket );

  }

  /**
   * Implementation for core tags.
   *
   */
  private static class CoreTicketTag implements SearchTagTicketTags.TicketTag
  {

    private Function<TicketVO, Boolean> tagChecker;

    private Integer key;

    /**
     * Default constructor.
     *
     * @param key the key of tag
     * @param tagChecker lambda function to check for tag
     */
    public CoreTicketTag( int key, Function<TicketVO, Boolean> tagChecker )
    {
      // Boxed once, so getKey hands out the same Integer on every call.
      this.key = Integer.valueOf( key );
      this.tagChecker = tagChecker;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Integer getKey()
    {
      return key;
    }

    /**
     * {@inheritDoc}
     */
    public String getDisplayName()
    {
      // The display name key is the tag key plus the tag number, e.g. "tickettags.2" for the
      // deadline tag.
      return HDFieldDisplayNameProvider.getStaticTicketFieldDisplayName( KEY + "." + getKey() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean checkFor( TicketVO ticket )
    {
      // The Boolean result is unboxed here, so a checker must not return null.
      return tagChecker.apply( ticket );
    }
  }

  /**
   * The tag itself. We need lazy loading because of
   * {@link HDFieldDisplayNameProvider#getStaticTicketFieldDisplayName(String)} is not initialized at this time.
   */
  public SearchTagTicketTags()
  {
    // The display name is passed as a supplier, so it is resolved only when first needed.
    super( KEY, SearchDataType.IntegerMap, false, 100,
           () -> HDFieldDisplayNameProvider.getStaticTicketFieldDisplayName( KEY ) );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Map<Integer, String> getMapData()
  {
    // Read into a local once, so the null check and the use see the same list.
    List<TicketTag> tags = ticketTags;
    if( tags == null )
    {
      tags = ticketTags = ServerPluginManager.getInstance().get( TicketTag.class );
    }
    return DisplayableMapCache.getMap( tags, this, 0 );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isTextSearchEnabled()
  {
    // Text search on tags is offered only to supporters.
    return HDUsersAndGroups.isSupporter();
  }

}
