/*
 * Builds and wires the server-side ticket manager. create() checks that the database connection is
 * up, then builds the DAOs, search cache and engine, permission and action checkers, reader and
 * manipulators, passing each into the ones that need it. Before the DAOs are initialised, it
 * rejects plug-in registrations whose field, attribute, search-tag or ticket-tag keys collide or
 * use a reserved name. The finished parts are returned in TicketManagerComponentsImpl. General
 * callers get a permission-checking reader wrapper, and system code gets a reader that reads as an
 * artificial supporter. The maintenance methods implemented here lock one ticket at a time with a
 * ServerLock while writing, clear its cache entries, and in some cases record changes with a
 * TicketChangeCollector to hand to the shared event handler.
 */
package com.inet.helpdesk.ticketmanager;

import com.inet.error.BaseErrorCode;
import com.inet.error.ErrorCode;
import com.inet.field.Field;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.ticketmanager.PluggableTicketSearchTag;
import com.inet.helpdesk.core.ticketmanager.SlaveInfo;
import com.inet.helpdesk.core.ticketmanager.TicketActionChecker;
import com.inet.helpdesk.core.ticketmanager.TicketEmailSenderInformation;
import com.inet.helpdesk.core.ticketmanager.TicketLinking;
import com.inet.helpdesk.core.ticketmanager.TicketMaintenance;
import com.inet.helpdesk.core.ticketmanager.TicketManagerComponents;
import com.inet.helpdesk.core.ticketmanager.TicketManagerFactory;
import com.inet.helpdesk.core.ticketmanager.TicketManagerVetoPower;
import com.inet.helpdesk.core.ticketmanager.TicketManipulator;
import com.inet.helpdesk.core.ticketmanager.TicketPermissionChecker;
import com.inet.helpdesk.core.ticketmanager.TicketReader;
import com.inet.helpdesk.core.ticketmanager.TicketReaderForSystem;
import com.inet.helpdesk.core.ticketmanager.extension.TicketSubOperations;
import com.inet.helpdesk.core.ticketmanager.model.BundleStepsFilter;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketAttributes;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketPermissionContext;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.argcontainers.ProcessingTime;
import com.inet.helpdesk.core.ticketmanager.model.argcontainers.ReaStepEmailUsersVO;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEventListener;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepAttribute;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepField;
import com.inet.helpdesk.core.ticketmanager.model.tickets.SearchTagTicketTags;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttribute;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.core.ticketmanager.model.tickets.generated.GeneratedAttributeChangeEventSender;
import com.inet.helpdesk.core.ticketview.GlobalSearchViewDefinition;
import com.inet.helpdesk.ticketmanager.access.TicketActionCheckerImpl;
import com.inet.helpdesk.ticketmanager.access.TicketPermissionCheckerImpl;
import com.inet.helpdesk.ticketmanager.dao.TicketReadDAO;
import com.inet.helpdesk.ticketmanager.dao.TicketReadDAOImpl;
import com.inet.helpdesk.ticketmanager.dao.TicketReadDAOWithCache;
import com.inet.helpdesk.ticketmanager.dao.TicketWriteDAO;
import com.inet.helpdesk.ticketmanager.internal.IDGenerator;
import com.inet.helpdesk.ticketmanager.internal.IndexUpdateAndEvents;
import com.inet.helpdesk.ticketmanager.internal.TicketChangeCollector;
import com.inet.helpdesk.ticketmanager.internal.TicketPreconditionChecks;
import com.inet.helpdesk.ticketmanager.internal.generated.GeneratedAttributeChangeEventSenderImpl;
import com.inet.helpdesk.ticketmanager.search.TicketSearchDataCache;
import com.inet.helpdesk.ticketmanager.search.TicketSearchEngine;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.lib.i18n.DisplayableKey;
import com.inet.logging.LogManager;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.command.SearchExpression;
import com.inet.search.index.IndexSearchEngine;
import com.inet.thread.ServerLock;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import srv.ServerInitializer;

/**
 * Server internal factory for creating the ticket manager components.
 */
public class TicketManagerFactoryImpl implements TicketManagerFactory
{

    /**
     * Keys that no registered ticket field, attribute or pluggable search tag may use. They are
     * checked during create(), so adding a key here makes startup fail for any plug-in that
     * already registers it.
     */
    private static final List<String> RESERVED_TICKET_KEYS = Collections.unmodifiableList(Arrays.asList("bundleslave",
                                                                                                        "reasteptext",
                                                                                                        "tickettags"));

    /**
     * {@inheritDoc}
     */
    @Override
    public TicketManagerComponents create()
    {
        // Fails fast because the ConnectionFactory and both DAOs built below need the database;
        // nothing is constructed while the connection is not yet initialised.
        if (!ServerInitializer.getInstance().isConnectionInitialized())
        {
            throw new IllegalStateException("[TicketManager] Connection to database was not established yet!");
        }
        ServerPluginManager spm = ServerPluginManager.getInstance();
        DynamicExtensionManager dem = DynamicExtensionManager.getInstance();
        ConnectionFactory connectionFactory = spm.getSingleInstance( ConnectionFactory.class );
        // The plain read DAO is kept in its own variable. It is the one initialised with the
        // attribute lists below and the one given to maintenance, while the other parts receive
        // readDAOWithCache built on top of it.
        TicketReadDAOImpl readDAO = new TicketReadDAOImpl( connectionFactory );
        TicketReadDAOWithCache readDAOWithCache = new TicketReadDAOWithCache(readDAO);
        TicketWriteDAO writeDAO = new TicketWriteDAO( connectionFactory, readDAOWithCache );
        IDGenerator idGenerator = new IDGenerator( connectionFactory );
        TicketSearchDataCache searchDataCache = new TicketSearchDataCache();
        TicketSearchEngine searchEngine = new TicketSearchEngine();
        // A single IndexUpdateAndEvents instance is shared by the manipulator, maintenance and
        // generated-attribute sender, and the event listeners are registered on it further down,
        // so all of them report to the same listeners.
        IndexUpdateAndEvents indexUpdateAndEvents = new IndexUpdateAndEvents( searchDataCache );
        TicketPermissionCheckerImpl permissionChecker = new TicketPermissionCheckerImpl( readDAOWithCache );
        TicketReaderImpl reader = new TicketReaderImpl( readDAOWithCache, searchDataCache, searchEngine );
        // Construction order follows the dependencies: the action checker needs the reader and
        // permission checker, and the internal manipulator needs all of them plus both DAOs and
        // the search cache.
        TicketActionCheckerImpl actionChecker = new TicketActionCheckerImpl( reader, permissionChecker );
        TicketManipulatorInternal manipulator =
            new TicketManipulatorInternal( readDAOWithCache, writeDAO, reader, searchDataCache, actionChecker,
                                           permissionChecker );

        // Hands the reader to NewTicketDataConnectorImpl through a static call, outside the
        // returned components.
        NewTicketDataConnectorImpl.setReaderImpl( reader );
        // Supporter-facing manipulator built on top of the internal one; getManipulator() returns
        // it, and maintenance delegates most of its operations to it.
        TicketManipulatorImpl manipulatorCtrl = new TicketManipulatorImpl( manipulator, permissionChecker, actionChecker,
                                                                           readDAOWithCache, writeDAO, indexUpdateAndEvents,
                                                                           idGenerator );
        TicketMaintenance maintenance = new TicketMaintenanceImpl( manipulatorCtrl, readDAO, writeDAO,
                                                                   indexUpdateAndEvents, searchDataCache );

        try
        {
            // The key checks run before the DAOs are initialised with the registered fields and
            // attributes, so a conflicting registration aborts startup first.
            throwIfThereAreProblemsWithKeysOfRegisteredTicketFieldsAndAttributesAndPluggableSearchTags();
            throwIfThereAreProblemsWithKeysOfRegisteredReaStepFieldsAndAttributes();
            throwIfThereAreProblemsWithKeysOfRegisteredTicketTags();

            // Ticket fields come from DynamicExtensionManager, while attributes and rea-step
            // fields come from ServerPluginManager; these are the same sources the key checks
            // read.
            readDAO.init( spm.get( TicketAttribute.class ), spm.get( ReaStepAttribute.class ) );
            writeDAO.init( dem.get( TicketField.class ), spm.get( ReaStepField.class ) );

            // Every TicketEventListener registered with the plug-in manager is attached to the
            // shared event handler.
            spm.get( TicketEventListener.class ).stream().forEach( listener -> indexUpdateAndEvents.registerListener( listener ) );
            reader.init();
        }
        catch( Exception ex )
        {
            // Any failure in the checks or initialisation is logged as fatal to the config logger
            // and then handed to ErrorCode.throwAny, so the caller of create() sees it.
            LogManager.getConfigLogger().fatal( ex );
            ErrorCode.throwAny( ex );
        }

        // create() never calls searchEngine.init itself; that call sits inside the veto power's
        // callback.
        TicketManagerVetoPower vetoPower = createVetoPower( searchEngine, searchDataCache );
        GeneratedAttributeChangeEventSender sender = new GeneratedAttributeChangeEventSenderImpl( indexUpdateAndEvents, readDAOWithCache, reader );
        // The sub-operations are taken from the internal manipulator, not from the
        // supporter-facing one.
        return new TicketManagerComponentsImpl( reader, permissionChecker, actionChecker, vetoPower,
                                                writeDAO, manipulatorCtrl, maintenance, manipulator.getSubOperations(),
                                                sender );
    }


    /**
     * Check key of the registered ticket tags. Keys must be unique.
     */
    private void throwIfThereAreProblemsWithKeysOfRegisteredTicketTags()
    {
        // Ticket tag keys are Integers from DisplayableKey, so they are checked separately from
        // the String keys of fields and attributes.
        List<SearchTagTicketTags.TicketTag> ticketTags =ServerPluginManager.getInstance().get(SearchTagTicketTags.TicketTag.class);

        List<Integer> allKeys = ticketTags.stream()
                                             .map(DisplayableKey::getKey)
                                             .collect( Collectors.toList() );

        // Duplicates are found by comparing the list size with the distinct count. For keys [1, 2,
        // 1] the size is 3 and the distinct count is 2, so the exception is thrown and its message
        // lists all keys, duplicates included.
        long distinctKeysCount = allKeys.stream().distinct().count();

        if (allKeys.size() != distinctKeysCount)
        {
            throw new IllegalArgumentException("Keys among registered ticket tags must be unique. "
                                                   + "Keys of registered ticket tags: " + allKeys);
        }
    }

	/**
	 * Returns a veto power whose callback takes a reindex flag. Each call initialises the search
	 * engine with the given data cache. When the flag is true, it also starts asynchronous
	 * reindexing of both the ticket index and the slave-info index.
	 */
	public static TicketManagerVetoPower createVetoPower(TicketSearchEngine searchEngine, TicketSearchDataCache searchDataCache)
	{
		TicketManagerVetoPower vetoPower = new TicketManagerVetoPower( reindex ->
        {
            try
            {
                searchEngine.init( searchDataCache );
                if( reindex )
                {
                    searchEngine.getSearchEngine().reIndexAsync();
                    searchEngine.getSlaveInfoEngine().reIndexAsync();
                }
            }
            catch( IOException ex )
            {
                // An IOException from init or reindexing leaves the callback wrapped in
                // UncheckedIOException, with the original as its cause.
                throw new UncheckedIOException( ex );
            }
        } );
		return vetoPower;
	}


    /**
	 * @throws IllegalArgumentException if keys among registered ticket fields and attributes are not unique or if there is a reserved key among them
	 */
    private void throwIfThereAreProblemsWithKeysOfRegisteredTicketFieldsAndAttributesAndPluggableSearchTags()
    {
        ServerPluginManager spm = ServerPluginManager.getInstance();
        DynamicExtensionManager dem = DynamicExtensionManager.getInstance();

        // Ticket field keys come from DynamicExtensionManager, the same source writeDAO.init uses,
        // whereas attribute and search-tag keys come from ServerPluginManager.
        List<TicketField> ticketFields = Collections.unmodifiableList( dem.get( TicketField.class ) );
        List<String> fieldKeys = ticketFields.stream()
                .map( Field::getKey )
                .collect( Collectors.toList() );
        List<TicketAttribute> ticketAttributes = Collections.unmodifiableList( spm.get( TicketAttribute.class ) );
        List<String> attributeKeys = ticketAttributes.stream()
                .map( Field::getKey )
                .collect( Collectors.toList() );
        List<PluggableTicketSearchTag> pluggableSearchTags = Collections.unmodifiableList( spm.get( PluggableTicketSearchTag.class ) );
        // A pluggable search tag contributes the tag text of its search tag as its key, so that
        // text may not equal any field or attribute key.
        List<String> pluggableSearchTagKeys = pluggableSearchTags.stream()
                .map( pst -> pst.getSearchTag().getTag() )
                .collect( Collectors.toList() );

        // All three key kinds go into one list, so a clash is caught both within one kind and
        // across kinds. For example, a field and an attribute both keyed "x" give size 2 but
        // distinct count 1.
        List<String> allRegisteredKeys = new ArrayList<>();
        allRegisteredKeys.addAll( fieldKeys );
        allRegisteredKeys.addAll( attributeKeys );
        allRegisteredKeys.addAll( pluggableSearchTagKeys );

        // Uniqueness uses String equality, so keys that differ only in case count as distinct.
        long distinctKeysCount = allRegisteredKeys.stream().distinct().count();
        if (allRegisteredKeys.size() != distinctKeysCount)
        {
            String msgPartWithKeys = String.format( "Keys of registered fields: %s. Keys of registered attributes: %s. Keys of registered pluggable search tags: %s.",
                                                    fieldKeys,
                                                    attributeKeys,
                                                    pluggableSearchTagKeys );
            throw new IllegalArgumentException( "Keys among registered ticket fields and attributes and pluggable search tags must be unique. "
                                                    + msgPartWithKeys );
        }

		List<String> foundReservedKeys = new ArrayList<>();
		// Each reserved key is lowercased and looked up with exact equality, so only a registered
		// key written entirely in lowercase matches. All matches are collected, so the message
		// names every reserved key in use, not just the first.
		for( String reservedKey : RESERVED_TICKET_KEYS )
		{
			if( allRegisteredKeys.contains( reservedKey.toLowerCase() ) )
			{
				foundReservedKeys.add( reservedKey );
			}
		}
		if( !foundReservedKeys.isEmpty() )
		{
			String msg = String.format( "Registered ticket fields and attributes may not have keys that are reserved: %s",
										foundReservedKeys );
			throw new IllegalArgumentException(msg);
		}
    }


    /**
     * Requires rea-step field and attribute keys, both taken from ServerPluginManager, to be
     * unique across the combined list. Unlike the ticket check, there are no reserved keys or
     * search tags here; a clash throws IllegalArgumentException listing both key lists.
     */
    private void throwIfThereAreProblemsWithKeysOfRegisteredReaStepFieldsAndAttributes()
    {
        ServerPluginManager spm = ServerPluginManager.getInstance();

        List<ReaStepField> reaStepFields = Collections.unmodifiableList( spm.get( ReaStepField.class ) );
        List<String> fieldKeys = reaStepFields.stream()
                .map( Field::getKey )
                .collect( Collectors.toList() );

        List<ReaStepAttribute> reaStepAttributes = Collections.unmodifiableList( spm.get( ReaStepAttribute.class ) );
        List<String> attributeKeys = reaStepAttributes.stream()
                .map( Field::getKey )
                .collect( Collectors.toList() );

        List<String> fieldAndAttributeKeys = new ArrayList<>();
        fieldAndAttributeKeys.addAll( fieldKeys );
        fieldAndAttributeKeys.addAll( attributeKeys );
        long distinctFieldAndAttributeKeysCount = fieldAndAttributeKeys.stream().distinct().count();
        if (fieldAndAttributeKeys.size() != distinctFieldAndAttributeKeysCount)
        {
            String msg = String.format( "Keys among registered rea-step fields and attributes must be unique. Keys of registered fields: %s. Keys of registered attributes: %s.",
                                        fieldKeys,
                                        attributeKeys );

            throw new IllegalArgumentException( msg );
        }
    }


    /**
     * Implementation for public API interface.
     */
    public static class TicketManagerComponentsImpl implements TicketManagerComponents
    {
        /**
         * Returned by getManipulator() and also given to the ticket linking, so linking changes go
         * through the supporter-facing manipulator.
         */
        private final TicketManipulatorImpl manipulatorForSupporter;
        private final TicketMaintenance maintenance;
        /**
         * Reader for system use, built on the raw TicketReaderImpl rather than on the
         * permission-checking wrapper.
         */
        private TicketReaderForSystem readerForSystem;
        /**
         * Holds the TicketReaderWrapper created in the constructor, not the TicketReaderImpl
         * passed in.
         */
        private TicketReader reader;
        private TicketActionChecker actionChecker;
        private TicketPermissionChecker permissionChecker;
        private TicketManagerVetoPower vetoPower;
        private TicketSubOperations innerOperations;
        private GeneratedAttributeChangeEventSender generatedAttSender;
        private TicketLinkingImpl ticketLinking;

        /**
         *
         * @param reader the implementation for accessing data of tickets
         * @param permissionChecker the implementation to check permission for a ticket
         * @param actionChecker the implementation to check tickets for available actions
         * @param vetoPower the implementation for core privileges
         * @param writeDao Write-DAO
         * @param manipulatorImpl the implementation to manipulate tickets
         * @param maintenance implementation of Ticket-Maintenance
         * @param innerOps inner operations
         * @param generatedAttSender sender for change events of generated attributes
         */
        public TicketManagerComponentsImpl( @Nonnull TicketReaderImpl reader,
                                            TicketPermissionChecker permissionChecker,
                                            TicketActionCheckerImpl actionChecker,
                                            TicketManagerVetoPower vetoPower,
                                            TicketWriteDAO writeDao,
                                            TicketManipulatorImpl manipulatorImpl,
                                            TicketMaintenance maintenance,
                                            TicketSubOperations innerOps,
                                            GeneratedAttributeChangeEventSender generatedAttSender )
        {
            this.generatedAttSender = generatedAttSender;
            // A single wrapper instance is shared by getReader() and the ticket linking, so both
            // apply the same permission checks for the current user.
            TicketReaderWrapper ticketReaderWrapper = new TicketReaderWrapper( reader, permissionChecker );
            this.readerForSystem = new TicketReaderForSystemImpl(reader);
            this.manipulatorForSupporter = manipulatorImpl;
            this.maintenance = maintenance;
            this.actionChecker = actionChecker;
            this.reader = ticketReaderWrapper;
            this.permissionChecker = permissionChecker;
            this.vetoPower = vetoPower;
            this.innerOperations = innerOps;
            this.ticketLinking = new TicketLinkingImpl(ticketReaderWrapper, manipulatorImpl);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public TicketReaderForSystem getReaderForSystem()
        {
            return this.readerForSystem;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public TicketManipulator getManipulator()
        {
            return this.manipulatorForSupporter;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public TicketMaintenance getMaintenance()
        {
            return this.maintenance;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public TicketReader getReader()
        {
            return this.reader;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public TicketActionChecker getActionChecker()
        {
            return this.actionChecker;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public TicketPermissionChecker getTicketPermissionChecker()
        {
            return this.permissionChecker;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public TicketManagerVetoPower getVetoPower()
        {
            return this.vetoPower;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public TicketSubOperations getTicketInnerOperations()
        {
            return this.innerOperations;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public GeneratedAttributeChangeEventSender getGeneratedAttributeEventSender()
        {
            return this.generatedAttSender;
        }

    /**
     * {@inheritDoc}
     */
        @Override
        public TicketLinking getTicketLinking()
        {
            return this.ticketLinking;
        }

    }

    /**
     * Reads without checking the current user's permissions. Single-ticket and step-list reads use
     * an artificial supporter context for dispatched tickets, and the other calls go straight to
     * TicketReaderImpl.
     */
    private static class TicketReaderForSystemImpl implements TicketReaderForSystem
    {
        private TicketReaderImpl reader;

        public TicketReaderForSystemImpl( TicketReaderImpl reader )
        {
            this.reader = reader;
        }

        @Nonnull
        @Override
        public IndexSearchEngine<Integer> getSearchEngine()
        {
            return this.reader.getSearchEngine();
        }

        @Nonnull
        @Override
        public IndexSearchEngine<SlaveInfo> getSlaveInfoEngine()
        {
            return this.reader.getSlaveInfoEngine();
        }

        @Nonnull
        @Override
        public IndexSearchEngine<Integer> getReaStepSearchEngine()
        {
            return this.reader.getReaStepSearchEngine();
        }

        @Override
        public TicketVO getTicket( int ticketID )
        {
            // Passing the artificial context instead of the current user's means the result does
            // not depend on who is logged in.
            return this.reader.getTicket( ticketID, TicketPermissionContext.artificialSupporterForDispatchedTicket() );
        }

        @Override
        public ReaStepVO getReaStep( int reaStepID )
        {
            return this.reader.getReaStep( reaStepID );
        }

        @Override
        public ReaStepTextVO getReaStepText( int reaStepID )
        {
            return this.reader.getReaStepText( reaStepID );
        }

        @Override
        public List<ReaStepVO> getReaStepsForTicket( int ticketID )
        {
            // Bundle steps are always excluded here, unlike TicketReaderWrapper, where the caller
            // chooses the filter.
            return this.reader.getReaStepsForTicket( ticketID,
                                                     TicketPermissionContext.artificialSupporterForDispatchedTicket(),
                                                     BundleStepsFilter.WITHOUT_BUNDLE_STEPS );
        }

        @Override
        public List<TicketVO> getTickets( Collection<Integer> ticketIDs )
        {
            return this.reader.getTickets( ticketIDs, false );
        }

        @Override
        public List<TicketVOSingle> getTicketsInBundle( int bundleID, boolean includeMasterTicket )
        {
            return this.reader.getTicketsInBundle( bundleID, includeMasterTicket );
        }
    }

    /**
     * Bulk deletes, moves, auto-close, the ID-generator reset and applyActionAnlageLoeschen are
     * delegated to the supporter-facing manipulator. Processing-time updates, user-reference
     * removal, cache clearing and deleted-field cleanup work directly on the DAOs.
     */
    private static class TicketMaintenanceImpl implements TicketMaintenance
    {

        private final TicketManipulatorImpl manipulatorImpl;
        /**
         * The plain read DAO, not the readDAOWithCache the other parts use.
         */
        private final TicketReadDAO readDAO;
        private final TicketWriteDAO writeDAO;
        private final IndexUpdateAndEvents indexUpdateAndEvents;
        private final TicketSearchDataCache searchDatacache;

        public TicketMaintenanceImpl( TicketManipulatorImpl manipulatorImpl,
                                      TicketReadDAO readDAO,
                                      TicketWriteDAO writeDAO,
                                      IndexUpdateAndEvents indexUpdateAndEvents,
                                      TicketSearchDataCache searchDatacache )
        {
            this.manipulatorImpl = manipulatorImpl;
            this.readDAO = readDAO;
            this.writeDAO = writeDAO;
            this.indexUpdateAndEvents = indexUpdateAndEvents;
            this.searchDatacache = searchDatacache;
        }

        @Override
        public void deleteTicket( int bundleID )
        {
            this.manipulatorImpl.deleteTicketForever( bundleID );
        }

        @Override
        public void deleteAllTicketsMarkedAsDeleted()
        {
            this.manipulatorImpl.deleteForeverAllTicketsMarkedAsDeleted();
        }

        @Override
        public void deleteTicketsByDate( long lastModified )
        {
            this.manipulatorImpl.deleteTicketsForeverByDate( lastModified );
        }

        @Override
        public void deleteTicketsByID( int fromID, int toID )
        {
            this.manipulatorImpl.deleteTicketsForeverByID( fromID, toID );
        }

        @Override
        public void moveAllTicketsFromDeletedResources( List<Integer> deletedResourceIDs, int targetResID )
        {
            this.manipulatorImpl.moveAllTicketsFromDeletedResources( deletedResourceIDs, targetResID );
        }

        @Override
        public void updateReaStepProcessingTime( int stepID, ProcessingTime processingTime, boolean updateLastChanged )
        {
            // All lookups and validation happen before the lock is taken, so a missing step, an
            // invalid processing time or a missing ticket throws before anything is locked or
            // written.
            ReaStepVO reaStep = readDAO.getReaStep( stepID );
            TicketPreconditionChecks.throwIfReaStepDoesNotExists( reaStep, stepID );
            ReaStepVO.FIELD_PROCESSING_TIME.validate( processingTime );

            int ticketID = reaStep.getBunID();
            TicketVOSingle ticket = readDAO.getTicket( ticketID );
            TicketPreconditionChecks.throwIfTicketDoesNotExists( ticket, ticketID );

            // The lock is taken on the ticket the step belongs to, not on the step itself.
            try ( ServerLock lock = TicketManipulatorSync.getTicketLock( ticket ) )
            {
                // Started before any write so it holds the ticket's earlier state;
                // collectChanges() after the writes yields what changed.
                TicketChangeCollector changeCollector = TicketChangeCollector.start( readDAO, ticket, false );

                writeDAO.updateReaStepProcessingTime( stepID, processingTime );
                // The ticket's summed time is recomputed only after the step's own time has been
                // written, so these two calls must stay in this order.
                writeDAO.updateTicketSumTime( ticketID );
                // With updateLastChanged, the last-changed stamp becomes the processing start: a
                // start of 1000 ms gives 1000. Otherwise it is set to the current time.
                writeDAO.updateLastChanged( ticketID, updateLastChanged ? processingTime.getStart() : System.currentTimeMillis() );

                // Cache entries for both the ticket and the step are cleared after writing and
                // before the change result is handled.
                writeDAO.getCacheCleaner().clearTicket( ticketID );
                writeDAO.getCacheCleaner().clearReaStep( stepID );

                indexUpdateAndEvents.handleTicketChangeCollectorResult( changeCollector.collectChanges(), true );
            }
        }

        @Override
        public void removeReferencesToUserAccountFromAllTicketsAndReaSteps( GUID accountID )
        {
            if( accountID == null )
            {
                throw new IllegalArgumentException( "accountID must not be null" );
            }

            // The lookup uses the recovery-enabled user manager; an unknown account makes the
            // method return without changing anything.
            UserAccount account = UserManager.getRecoveryEnabledInstance().getUserAccount( accountID );
            if( account == null )
            {
                return;
            }
            // The DAO calls below take the numeric helpdesk user ID derived from the account, not
            // the GUID.
            int userID = HDUsersAndGroups.getUserID( account );

            // The affected tickets are listed before anything is removed, since the query finds
            // them through the very references that are about to go.
            List<Integer> idsOfTicketsWithReferences = readDAO.listTicketsWithReferencesToUser( userID );
            // Rea-step references are removed in one call without any ticket lock; only the
            // per-ticket updates below are locked.
            writeDAO.removeReferencesToUserFromAllReaStepsAndClearCache(userID);
            for( int ticketID : idsOfTicketsWithReferences )
            {
                try ( ServerLock lock = TicketManipulatorSync.getTicketLock( ticketID ) )
                {
                    TicketVOSingle ticket = readDAO.getTicket( ticketID );
                    // A listed ticket that can no longer be read still has its references removed,
                    // but without change collection or events.
                    if( ticket == null )
                    {
                        writeDAO.removeReferencesToUserFromTicketAndClearCache( ticketID, userID );
                    }
                    else
                    {
                        // The collector starts before the removal, so the handled result reflects
                        // the references that were removed.
                        TicketChangeCollector changeCollector = TicketChangeCollector.start( readDAO, ticket, false );
                        writeDAO.removeReferencesToUserFromTicketAndClearCache( ticketID, userID );
                        indexUpdateAndEvents.handleTicketChangeCollectorResult( changeCollector.collectChanges(), true );
                    }
                }
            }
        }

        @Override
        public void closeAutoFinishableTickets( long currentTimeMillis )
        {
            this.manipulatorImpl.closeAutoFinishableTickets( currentTimeMillis );
        }

        @Override
        public void applyActionAnlageLoeschen( int ticketID, ReaStepTextVO stepText, String stepDescription )
        {
            this.manipulatorImpl.applyActionAnlageLoeschen( ticketID, stepText, stepDescription );
        }

        @Override
        public void clearAllTicketsInCache()
        {
            writeDAO.getCacheCleaner().clearAllTicketsInCache();
        }

        @Override
        public void deleteDataOfDeletedField( List<TicketField<?>> list )
        {
            // Every deleted field is mapped to null, so one update per ticket clears all of them;
            // an empty list still writes an empty update to each ticket.
            MutableTicketData data = new MutableTicketData();
            list.forEach( f -> data.put( f, null ) );
            // Iterates over every ticket ID in the search data cache, locking and updating one
            // ticket at a time rather than holding one lock for the whole run.
            for( Iterator<Integer> iterator = this.searchDatacache.iterator(); iterator.hasNext(); )
            {
                int ticketId = iterator.next().intValue();
                try( ServerLock ticketLock = TicketManipulatorSync.getTicketLock( ticketId ) )
                {
                    // Attributes are left as they are by passing an empty MutableTicketAttributes.
                    // No change collector or event handling is involved, unlike in the
                    // processing-time update.
                    this.writeDAO.updateTicketData( ticketId, new MutableTicketAttributes(), data );
                    this.writeDAO.getCacheCleaner().clearTicket( ticketId );
                }
            }
        }

        @Override
        public void resetTicketIDGenerator()
        {
            this.manipulatorImpl.resetTicketIDGenerator();
        }

    }

    /**
     * Internal implementation to wrap the reader of the ticket manager
     * and to add permission checks
     */
    private static class TicketReaderWrapper implements TicketReader
    {

        private final TicketReaderImpl reader;
        private final TicketPermissionChecker permissionChecker;

        /**
         * @param reader the reader implementation to wrap
         * @param permissionChecker the permission check implementation
         */
        public TicketReaderWrapper( TicketReaderImpl reader, TicketPermissionChecker permissionChecker )
        {
            this.reader = reader;
            this.permissionChecker = permissionChecker;
        }

        /**
         * {@inheritDoc}
         * @throws AccessDeniedException if the current user has not permission to read the ticket
         */
        @Override
        @Nonnull
        public List<ReaStepVO> getReaStepsForTicket( int ticketID, BundleStepsFilter stepsFilter )
        {
            // A null permission context is let through and passed on as null; access is refused
            // only when a context exists and grants no access.
            TicketPermissionContext info = this.permissionChecker.getTicketPermissionInfo( ticketID );
            if( info != null && !info.hasAnyAccessToTicket() )
            {
                throwAccessForbidden( ticketID );
            }
            return this.reader.getReaStepsForTicket( ticketID, info, stepsFilter );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public List<TicketEmailSenderInformation> getSenderInformationForTicket( int ticketID ) throws ServerDataException
        {
            return this.reader.getSenderInformationForTicket( ticketID );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        @Nonnull
        public IndexSearchEngine<Integer> getSearchEngine()
        {
            return this.reader.getSearchEngine();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        @Nonnull
        public IndexSearchEngine<SlaveInfo> getSlaveInfoEngine()
        {
            return this.reader.getSlaveInfoEngine();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        @Nonnull
        public IndexSearchEngine<Integer> getReaStepSearchEngine()
        {
            return this.reader.getReaStepSearchEngine();
        }

        /**
         * {@inheritDoc}
         * @throws AccessDeniedException if the current user has not permission to read the ticket
         */
        @Override
        public TicketVO getTicket( int ticketID )
        {
            TicketPermissionContext ticketPermissionInfo = this.permissionChecker.getTicketPermissionInfo( ticketID );
            if( ticketPermissionInfo != null && !ticketPermissionInfo.hasAnyAccessToTicket() )
            {
                throwAccessForbidden( ticketID );
            }
            return this.reader.getTicket( ticketID, ticketPermissionInfo );
        }

        /**
         * {@inheritDoc}
         * @throws AccessDeniedException if the current user has not permission to read the ticket the rea-step belongs to
         */
        @Override
        public ReaStepVO getReaStep( int reaStepID )
        {
            if( !this.permissionChecker.checkCurrentUserCanReadReaStep( reaStepID ) )
            {
                // On refusal, the step is still read to get its ticket's ID, which goes into the
                // error message.
                int ticketID = reader.getReaStep( reaStepID ).getOrgBunID();
                throwAccessForbidden( ticketID );
            }
            return this.reader.getReaStep( reaStepID );
        }

        /**
         * {@inheritDoc}
         * @throws AccessDeniedException if the current user has not permission to read the ticket the rea-step belongs to
         */
        @Override
        public ReaStepTextVO getReaStepText( int reaStepID )
        {
            if( !this.permissionChecker.checkCurrentUserCanReadReaStep( reaStepID ) )
            {
                int ticketID = reader.getReaStep( reaStepID ).getOrgBunID();
                throwAccessForbidden( ticketID );
            }
            return this.reader.getReaStepText( reaStepID );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        @Nonnull
        public List<TicketVO> getTickets( Collection<Integer> ticketIDs )
        {
            // Null is rejected explicitly, whereas an empty collection yields an empty list.
            if( ticketIDs == null )
            {
                throw new IllegalArgumentException( "ticketIDs must not be null" );
            }
            List<TicketVO> result = new ArrayList<>( ticketIDs.size() );
            ticketIDs.forEach( ticketID ->
                               {
                                   TicketPermissionContext ticketPermissionInfo =
                                       this.permissionChecker.getTicketPermissionInfo( ticketID );
                                   // Unlike getTicket, a null context here means the ticket is
                                   // skipped. Tickets without access are left out with a warning
                                   // instead of failing the call, so 3 IDs with one forbidden give
                                   // 2 tickets.
                                   if( ticketPermissionInfo != null && ticketPermissionInfo.hasAnyAccessToTicket() )
                                   {
                                       result.add( this.reader.getTicket( ticketID, ticketPermissionInfo ) );
                                   }
                                   else
                                   {
                                       UserAccount account = UserManager.getInstance().getCurrentUserAccount();
                                       HDLogger.warn( String.format( "[PermissionCheck] No access to requested ticket: %d for user %s",
                                                                     ticketID, account == null ? "null" : account.getDisplayName() ) );
                                   }
                               } );
            return result;
        }

        /**
         * Throws a new {@link AccessDeniedException} with an ready-to-use exception message for the current user
         * and the given Ticket-ID
         *
         * @param ticketID the Ticket-ID
         */
        private void throwAccessForbidden( int ticketID )
        {
            UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
            // A missing current user shows as "NULL" in the message instead of causing a failure.
            String name = currentUserAccount == null ? "NULL" : currentUserAccount.getDisplayName();
            throw new AccessDeniedException( Tickets.MSG.getMsg( "error.noTicketAccess", name, ticketID ),
                                             BaseErrorCode.forbidden );
        }

        /**
         * {@inheritDoc}
         * @throws AccessDeniedException if the current user has not permission to read the bundle ticket
         */
        @Override
        public List<TicketVOSingle> getTicketsInBundle( int bundleID, boolean includeMasterTicket )
        {
            // Bundle access uses the boolean read check on the bundle ID rather than the
            // permission context used for single tickets.
            if( !this.permissionChecker.checkCurrentUserCanReadTicket( bundleID ) )
            {
                throwAccessForbidden( bundleID );
            }
            return this.reader.getTicketsInBundle( bundleID, includeMasterTicket );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public ReaStepEmailUsersVO getReaStepEmailUsers( int stepID )
        {
            return this.reader.getReaStepEmailUsers( stepID );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public @Nullable SearchExpression getGlobalSearchExpressionForAllVisibleTickets( GUID accountID, Locale locale )
        {
            // Does not use the wrapped reader; the expression comes from
            // GlobalSearchViewDefinition for the given account and locale, with false as the last
            // argument.
            return GlobalSearchViewDefinition.getGlobalSearchExpressionForAllVisibleTickets(accountID, locale, false);
        }
    }

}
