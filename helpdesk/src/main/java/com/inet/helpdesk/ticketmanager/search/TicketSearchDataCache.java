package com.inet.helpdesk.ticketmanager.search;

import com.inet.cache.MemorySize;
import com.inet.cache.MemoryStoreMap;
import com.inet.editor.HtmlConverter;
import com.inet.field.Field;
import com.inet.helpdesk.core.ticketmanager.PluggableTicketSearchTag;
import com.inet.helpdesk.core.ticketmanager.SlaveInfo;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.TicketManagerVetoPower;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.tickets.SearchTagTicketTags;
import com.inet.helpdesk.core.ticketmanager.model.tickets.SearchTagTicketTags.TicketTag;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttribute;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttributeHasAttachments;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.core.ticketmanager.search.SearchTagBundleSlave;
import com.inet.helpdesk.ticketmanager.dao.TicketReadDAO;
import com.inet.helpdesk.ticketmanager.dao.TicketReadDAOWithCache;
import com.inet.helpdesk.ticketmanager.internal.TicketChangeCollector;
import com.inet.id.GUID;
import com.inet.plugin.DynamicExtension;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.veto.VetoManager;
import com.inet.plugin.veto.VetoType;
import com.inet.search.AbstractSearchDataCache;
import com.inet.search.SearchDataCacheChangeListener;
import com.inet.search.SearchTag;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition.SearchTermOperator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * SearchDataCache for {@link TicketVO ticket entries} in a {@link TicketManager}.
 */
public class TicketSearchDataCache extends AbstractSearchDataCache<Integer> {

  private TicketReadDAO readDAO;

  private TicketReadDAO readDAOWithoutCache;

  private boolean useCachedDAO = true;

  private List<SearchTag> allSearchTags;

  private List<PluggableTicketSearchTag> pluggableSearchTags;

  private List<TicketTag> ticketTags;

  private SlaveInfoSearchDataCache slaveInfoSearchDataCache;

  private StepSearchDataCache stepSearchDataCache;

  private static Map<String, TicketField> TICKET_FIELD_MAP;

  private static final DynamicExtension<TicketField> TICKET_FIELDS =
      new DynamicExtension<TicketField>(TicketField.class)
      {
        @Override
        public void valuesChanged(List<TicketField> values)
        {
          HashMap<String, TicketField> fieldMap =
              new HashMap<>();
          values.forEach(field -> fieldMap.put(field.getKey(), field));

          // The map is built first and then swapped in as a whole, so readers never see a
          // half-filled map. A later key that repeats an earlier one wins.
          TICKET_FIELD_MAP = fieldMap;
        }
      };

  private static Map<String, TicketAttribute> TICKET_ATTRIBUTE_MAP;

  private static final DynamicExtension<TicketAttribute> TICKET_ATTRIBUTES =
      new DynamicExtension<TicketAttribute>(TicketAttribute.class)
      {
        @Override
        public void valuesChanged(List<TicketAttribute> values)
        {
          HashMap<String, TicketAttribute> fieldMap =
              new HashMap<>();
          values.forEach(field -> fieldMap.put(field.getKey(), field));

          TICKET_ATTRIBUTE_MAP = fieldMap;
        }
      };

  /**
   * Initialize this cache.
   * @param readDAO the DAO for reading access. Must not be null.
   * @param pluggableSearchTags the list of entities that contain dynamic search tags. Must not be null.
   * @param ticketTags the list of all ticket tags. Must not be null.
   */
  public void init( TicketReadDAO readDAO,
                    List<PluggableTicketSearchTag<Object>> pluggableSearchTags,
                    List<TicketTag> ticketTags )
  {
    if( readDAO == null )
    {
      throw new IllegalArgumentException( "DAO must not be null" );
    }
    if( pluggableSearchTags == null )
    {
      throw new IllegalArgumentException( "list of pluggable ticket search tags must not be null" );
    }
    if( ticketTags == null )
    {
      throw new IllegalArgumentException( "list of ticket tags must not be null" );
    }
    // A non-null readDAO marks the cache as initialized, so init may succeed only once.
    if( this.readDAO != null )
    {
      throw new IllegalStateException( "already initialized" );
    }

    this.readDAO = readDAO;
    // Bulk iteration needs a DAO that bypasses the cache. A plain DAO serves both roles.
    if( readDAO instanceof TicketReadDAOWithCache )
    {
      this.readDAOWithoutCache = ((TicketReadDAOWithCache)readDAO).getInstanceWithoutCache();
    }
    else
    {
      this.readDAOWithoutCache = readDAO;
    }

    // Copies are kept, so later changes to the caller's lists do not change the tags this cache
    // indexes.
    this.pluggableSearchTags = Collections.unmodifiableList( new ArrayList<>( pluggableSearchTags ) );
    this.ticketTags = Collections.unmodifiableList( new ArrayList<>( ticketTags ) );

    // The static field and attribute maps are filled now instead of waiting for the first
    // extension change, because toMap reads them for every entry.
    TICKET_FIELDS.valuesChanged( DynamicExtensionManager.getInstance().get( TicketField.class ) );
    TICKET_ATTRIBUTES.valuesChanged( DynamicExtensionManager.getInstance().get( TicketAttribute.class ) );

    List<TicketAttribute<?>> indexedAttributes = DynamicExtensionManager.getInstance().get( TicketAttribute.class ).stream()
                                                                        .filter( f -> ((Field)f).getSearchTag() != null ).map( f -> (TicketAttribute<?>)f )
                                                                        .collect( Collectors.toList() );
    List<TicketField<?>> indexedFields = DynamicExtensionManager.getInstance().get( TicketField.class ).stream()
                                                                .filter( f -> ((Field)f).getSearchTag() != null ).map( f -> (TicketField<?>)f )
                                                                .collect( Collectors.toList() );

    List<SearchTag> tags = indexedFields.stream().map( Field::getSearchTag ).collect( Collectors.toList() );
    tags.addAll( indexedAttributes.stream().map( Field::getSearchTag ).collect( Collectors.toList() ) );
    tags.add( new SearchTagBundleSlave() ); // add extra tag for sub tickets (bundled tickets)
    tags.add( SearchTagTicketTags.INSTANCE ); // add extra tag for ticket tags
    for( PluggableTicketSearchTag<Object> pst : pluggableSearchTags )
    {
      tags.add( pst.getSearchTag() );
      // Each change of a pluggable value is forwarded as a change of just that one tag key for the
      // ticket.
      pst.addValueChangeListener( (ticketID, oldValue, newValue) -> {
        String searchTagKey = pst.getSearchTag().getTag();
        Map<String, Object> oldData = Collections.singletonMap( searchTagKey, oldValue );
        Map<String, Object> newData = Collections.singletonMap( searchTagKey, newValue );
        for( SearchDataCacheChangeListener<Integer> listener : getListeners() )
        {
          listener.entryChanged( ticketID, oldData, newData );
        }
      } );
    }
    // Tag order: field tags, attribute tags, the bundle-slave tag, the ticket-tags tag, then one
    // tag per pluggable source.
    allSearchTags = Collections.unmodifiableList( tags );
    slaveInfoSearchDataCache = new SlaveInfoSearchDataCache();
    stepSearchDataCache = new StepSearchDataCache();
  }

  /**
   * Get list of all defined search tags for ticket fields and attributes, bundled tickets, ticket tags and pluggable search tags.
   * @return the list of all ticket (or slave) related search tags.
   */
  List<SearchTag> getInitialSearchTags()
  {
    return allSearchTags;
  }

  /**
   * Get cache entry content as map based on ticket properties, attributes, and pluggable properties.
   * <p>
   * <b>Note:</b> this method uses the decorated {@link #readDAO} whenever possible,
   * while {@link #iterator()} does not.
   * </p>
   *
   * @param ticketID of the ticket. Must not null.
   * @return a map containing the properties, attributes and pluggable properties of the ticket, or null if the ticket does not exist.
   */
  @Override
  public Map<String, Object> getCacheEntry( @Nonnull Integer ticketID )
  {
    TicketReadDAO dao = useCachedDAO ? readDAO : readDAOWithoutCache;
    TicketVO ticket = TicketChangeCollector.loadTicketData( dao, ticketID );
    if( ticket == null )
    {
      return null;
    }
    return toMap( ticket, dao.getReaStepIDsForTicket( ticket.getID() ) );
  }

  public @Nonnull Iterator<Integer> iterator()
  {
    // A full re-index reads every ticket through the uncached DAO, so getCacheEntry also bypasses
    // the decorated DAO while this iterator is live. The flag is set back only when hasNext
    // returns false, so an iteration that is not run to its end leaves later lookups uncached.
    useCachedDAO = false;
    return new Iterator<>()
    {
      private final Iterator<Integer> it = readDAOWithoutCache.getTicketIdIterator();

      @Override
      public boolean hasNext()
      {
        boolean hasNext = it.hasNext();
        if( !hasNext )
        {
          useCachedDAO = true;
        }
        return hasNext;
      }

      @Override
      public Integer next()
      {
        return it.next();
      }
    };
  }

  /**
   * Ticket has been created, update this cache.
   * @param ticketData the new data of the ticket. Must not be null.
   */
  public void ticketCreated( @Nonnull TicketDataForIndexingVO ticketData )
  {
    TicketVO ticket = ticketData.getTicket();
    Map<String, Object> data = toMap( ticketData );
    for( SearchDataCacheChangeListener<Integer> listener : getListeners() )
    {
      listener.entryAdded( ticket.getID(), data );
    }
    // Each step of the new ticket is also announced to the step cache listeners, keyed by step ID.
    for( Entry<Integer, ReaStepIndexData> entry : ticketData.getReaStepData().entrySet() )
    {
      Integer reaStepID = entry.getKey();
      data = toMap( entry.getValue() );
      for( SearchDataCacheChangeListener<Integer> listener : stepSearchDataCache.getListeners() )
      {
        listener.entryAdded( reaStepID, data );
      }
    }
  }

  /**
   * Ticket has been deleted, update this cache.
   * @param ticketData the old data of the ticket. Must not be null.
   */
  public void ticketDeleted( @Nonnull TicketDataForIndexingVO ticketData )
  {
    TicketVO ticket = ticketData.getTicket();
    Map<String, Object> data = toMap( ticketData );
    Integer ticketID = ticket.getID();
    for( SearchDataCacheChangeListener<Integer> listener : getListeners() )
    {
      listener.entryRemoved( ticketID, data );
    }
    // The slave entry is looked up in the index rather than taken from the ticket data. A ticket
    // that was never a slave, or a blocked lookup, sends no slave removal.
    SlaveInfo slave = getOldSlaveInfo( ticketID );
    if( slave != null )
    {
      // Slave entries are keyed by their SlaveInfo and carry only the ticket ID under "aufid".
      data = toSlaveInfoMap( ticketID );
      for( SearchDataCacheChangeListener<SlaveInfo> listener : slaveInfoSearchDataCache.getListeners() )
      {
        listener.entryRemoved( slave, data );
      }
    }
    for( Entry<Integer, ReaStepIndexData> entry : ticketData.getReaStepData().entrySet() )
    {
      Integer reaStepID = entry.getKey();
      data = toMap( entry.getValue() );
      for( SearchDataCacheChangeListener<Integer> listener : stepSearchDataCache.getListeners() )
      {
        listener.entryRemoved( reaStepID, data );
      }
    }
  }

  /**
   * Ticket has been updated, update the index of this cache.
   * @param oldTicketData the old data of the ticket. Must not be null.
   * @param newTicketData the new data of the ticket. Must not be null.
   */
  public void ticketUpdated( @Nonnull TicketDataForIndexingVO oldTicketData,
                             @Nonnull TicketDataForIndexingVO newTicketData )
  {
    Integer ticketID = oldTicketData.getTicket().getID();
    Map<String, Object> oldData = toMap( oldTicketData );
    Map<String, Object> newData = toMap( newTicketData );
    boolean newAttachmentFlagValue = newTicketData.getTicket().hasAttachments();
    for( SearchDataCacheChangeListener<Integer> listener : getListeners() )
    {
      // Before the real change, each listener is told that the attachment value opposite to the
      // new flag is gone (old data holds it, new data is empty). Only then is the full old/new
      // change reported.
      removeValueOppositeToNewAttachmentFlag( listener, ticketID, newAttachmentFlagValue );
      listener.entryChanged( ticketID, oldData, newData );
    }
    // The slave index needs an update whenever the ticket is a slave before or after the change.
    if( oldTicketData.getTicket().isSlaveInBundle() || newTicketData.getTicket().isSlaveInBundle() )
    {
      // ticket is/was slave, so we must update/add/remove slave info index entry
      TicketVO ticket = newTicketData.getTicket();
      SlaveInfo newSlave;
      if( ticket.isSlaveInBundle() )
      { // if this is a slave, then fetch the master info
        TicketVO master = TicketManager.getReaderForSystem().getTicket( ticket.getBundleID() );
        GUID ownerID = master.getOwnerID();
        newSlave = new SlaveInfo( ticket.getID(), ticket.getBundleID(), ownerID, ticket.getResourceID() );
      }
      else
      { // if no longer slave, it may have been slave before, so we must remove the entry anyway
        newSlave = null;
      }
      // This is the entry currently in the slave index, which may differ from what the old ticket
      // data says. Listeners are called only if it differs from the entry computed for the new
      // state.
      SlaveInfo oldSlave = getOldSlaveInfo( ticketID );
      if( !Objects.equals( newSlave, oldSlave ) )
      {
        Map<String, Object> data = toSlaveInfoMap( ticketID );
        for( SearchDataCacheChangeListener<SlaveInfo> listener : slaveInfoSearchDataCache.getListeners() )
        {
          // On a change of bundle, the old entry is removed before the new one is added. A ticket
          // that left its bundle has a null newSlave and only gets a removal.
          if( oldSlave != null )
          {
            listener.entryRemoved( oldSlave, data );
          }
          if( newSlave != null )
          {
            listener.entryAdded( newSlave, data );
          }
        }
      }
    }
    for( Entry<Integer, ReaStepIndexData> entry : newTicketData.getReaStepData().entrySet() )
    {
      Integer reaStepID = entry.getKey();
      // A step that is new in this update has no old data and is reported as a change from an
      // empty map. Only steps in the new data are visited.
      oldData = toMap( oldTicketData.getReaStepData().get( reaStepID ) );
      newData = toMap( entry.getValue() );
      for( SearchDataCacheChangeListener<Integer> listener : stepSearchDataCache.getListeners() )
      {
        listener.entryChanged( reaStepID, oldData, newData );
      }
    }
  }

  /**
   * Mark the ticket tag deadline indexing of a ticket as "failed". This will trigger "entryChanged" events for all listeners with
   * an empty old data map and tickettags set to "2".
   *
   * @param ticketID of the ticket that must be re-indexed later.
   */
  public void indexTicketTagDeadlineFailed( int ticketID )
  {
    Map<String, Object> oldData = new HashMap<>();
    Map<String, Object> newData = new HashMap<>();
    // The old data map stays empty, so this change only sets the tag value and removes nothing.
    newData.put( "tickettags", 2 );
    for( SearchDataCacheChangeListener<Integer> listener : getListeners() )
    {
      listener.entryChanged( ticketID, oldData, newData );
    }
  }

  private static @Nullable SlaveInfo getOldSlaveInfo( Integer ticketID )
  {
    VetoType currentType = VetoManager.getInstance().getCurrentType();
    // While a veto of a lower type than the ticket manager's is active, the slave index is not
    // searched. A re-index is requested instead and null is returned, so callers see no old slave
    // entry.
    if( currentType != null && currentType.compareTo( TicketManagerVetoPower.TYPE ) < 0 )
    {
      // a veto with a lower type is currently active, so request a re-indexing instead of searching
      TicketManagerVetoPower.requestReIndexing();
      return null;
    }
    SearchCommand command = new SearchCommand( "aufid", SearchTermOperator.Equals, ticketID );
    Set<SlaveInfo> search = TicketManager.getReader().getSlaveInfoEngine().simpleSearch( command );
    // If the index holds several entries for the ticket, the first one returned is used.
    return search.isEmpty() ? null : search.iterator().next();
  }

  /**
   * Remove the value of the attachment flag that is opposite to the new value ({@code newAttachmentFlagValue}).
   * @param listener Which need the new value.
   * @param ticketID Ticket-Id of the ticket.
   * @param newAttachmentFlagValue New value of the attachment flag.
   */
  private void removeValueOppositeToNewAttachmentFlag( SearchDataCacheChangeListener<Integer> listener,
                                                       Integer ticketID,
                                                       boolean newAttachmentFlagValue )
  {
    Map<String, Object> oldData = new HashMap<>();
    oldData.put( "attachments",
                 TicketAttributeHasAttachments.valueAsInt( !newAttachmentFlagValue ) );
    listener.entryChanged(ticketID, oldData, new HashMap<>() );
  }


  private Map<String, Object> toMap( TicketDataForIndexingVO ticketData )
  {
    // Missing step data counts as no steps, so the ticket map gets an empty step ID collection.
    return toMap( ticketData.getTicket(), ticketData.getReaStepData() != null ? ticketData.getReaStepData().keySet() : Set.of());
  }

  @Nonnull
  private Map<String, Object> toMap( TicketVO ticket, Collection<Integer> reaStepIDs )
  {
    return new TicketMap( ticket, reaStepIDs, TICKET_FIELD_MAP, TICKET_ATTRIBUTE_MAP, pluggableSearchTags, ticketTags );
  }

  private Map<String, Object> toSlaveInfoMap( Integer ticketID )
  {
    return Collections.singletonMap( "aufid", ticketID );
  }

  @Nonnull
  private Map<String, Object> toMap( ReaStepIndexData reaStepData )
  {
    // A missing step, missing text or blank text all give an empty map, so listeners get an entry
    // without step text fields.
    if( reaStepData == null )
    {
      return Map.of();
    }
    ReaStepTextVO reaStepText = reaStepData.text();
    if( reaStepText == null )
    {
      return Map.of();
    }
    String textContent = reaStepText.getTextWithoutDuplicate();
    if( textContent.isBlank() )
    {
      return Map.of();
    }
    if( reaStepText.hasHtmlContent() )
    {
      // HTML steps are indexed as plain text. Text without HTML is indexed as stored.
      textContent = HtmlConverter.html2text( textContent );
    }
    return Map.of( "reasteptext", textContent, "reastepactionid", reaStepData.actionID() );
  }

  /**
   * Get the view for the index of the mapping between ticket IDs and their slave tickets.
   * @return the view for the index of the mapping, not null.
   */
  SlaveInfoSearchDataCache getSlaveInfoSearchDataCache()
  {
    return slaveInfoSearchDataCache;
  }

  StepSearchDataCache getStepSearchDataCache()
  {
    return stepSearchDataCache;
  }

  class SlaveInfoSearchDataCache extends AbstractSearchDataCache<SlaveInfo> {

    @Override
    public Map<String, Object> getCacheEntry( @Nonnull SlaveInfo slave )
    {
      return Collections.singletonMap( "aufid", slave.getAufID() );
    }

    public @Nonnull Iterator<SlaveInfo> iterator()
    {
      return readDAOWithoutCache.getSlaveInfoIterator();
    }

    /**
     * This override declares the protected method again inside this package, so the enclosing
     * class may call it on this instance.
     */
    @Override
    protected SearchDataCacheChangeListener<SlaveInfo>[] getListeners()
    {
      return super.getListeners();
    }
  }

  /**
   * Preprocessed plain text content.
   *
   * @param source the original ticket step text VO, which is used to determine if the text has changed.
   * @param text the pre-processed plain text content.
   */
  private record PlainStepText(@Nonnull ReaStepTextVO source,
                               @Nonnull String text) implements MemorySize
  {
    public long getSizeInMemory()
    {
      // The estimate is the aligned size of the record shell plus the size of the converted
      // string.
      return MemorySize.alignObjectSize( 20L )
             + MemorySize.getSizeOfObject( text );
    }
  }

  class StepSearchDataCache extends AbstractSearchDataCache<Integer> {

    private boolean useCachedDAOForSteps = true;

    private final MemoryStoreMap<Integer, PlainStepText> plainTextCache = new MemoryStoreMap<>( 900, true );


    @Override
    public @Nullable Map<String, Object> getCacheEntry( @Nonnull Integer reaStepID )
    {
      // The flag is read once so that the DAO choice and the cache choice agree even if the
      // iterator flips the flag during this call.
      boolean useCache = useCachedDAOForSteps;
      TicketReadDAO dao = useCache ? readDAO : readDAOWithoutCache;
      ReaStepVO reaStep = dao.getReaStep( reaStepID );
      if( reaStep == null )
      {
        return null;
      }
      ReaStepTextVO reaStepText = dao.getReaStepText( reaStepID );
      if( reaStepText == null )
      {
        return null;
      }
      String textContent = getPlainText( reaStepID, reaStepText, useCache );
      if( textContent == null )
      {
        return null;
      }
      return Map.of( "reasteptext", textContent, "reastepactionid", Integer.valueOf( reaStep.getActionID() ) );
    }

    @Nullable
    private String getPlainText( @Nonnull Integer reaStepID, @Nonnull ReaStepTextVO reaStepText, boolean useCache )
    {
      boolean html = reaStepText.hasHtmlContent();
      // The plain text cache is used only for HTML text and only outside a full re-index, so a
      // re-index neither reads from it nor fills it.
      if( html && useCache )
      {
        PlainStepText cached = plainTextCache.get( reaStepID );
        // The cached plain text is reused only when the DAO handed back the very same text object.
        // Any new instance counts as changed text and is converted again.
        if( cached != null && cached.source() == reaStepText )
        {
          return cached.text();
        }
      }
      String textContent = reaStepText.getTextWithoutDuplicate();
      if( textContent.isBlank() )
      {
        return null;
      }
      if( html )
      {
        textContent = HtmlConverter.html2text( textContent );
        if( useCache )
        {
          plainTextCache.put( reaStepID, new PlainStepText( reaStepText, textContent ) );
        }
      }
      return textContent;
    }

    public @Nonnull Iterator<Integer> iterator()
    {
      useCachedDAOForSteps = false;
      return new Iterator<>()
      {
        private final Iterator<Integer> it = readDAOWithoutCache.getReaStepIdIterator();

        @Override
        public boolean hasNext()
        {
          boolean hasNext = it.hasNext();
          if( !hasNext )
          {
            useCachedDAOForSteps = true;
          }
          return hasNext;
        }

        @Override
        public Integer next()
        {
          return it.next();
        }
      };
    }

    /**
     * This override declares the protected method again inside this package, so the enclosing
     * class may call it on this instance.
     */
    @Override
    protected SearchDataCacheChangeListener<Integer>[] getListeners()
    {
      return super.getListeners();
    }
  }
}
