/*
 * Wraps another QuickTicketPersistence and answers repeated reads of quick tickets, their int IDs
 * and the folder structure from memory, forwarding every other call unchanged. Quick tickets and
 * int IDs are kept in two MemoryStoreMaps with a 30-minute timeout, while the folder tree is a
 * single field loaded on first use. Each write is passed to the wrapped persistence first, and the
 * affected cached entries are dropped afterwards so the next read reloads them. The quick-ticket
 * map is also emptied whenever the TicketField extensions change.
 */
package com.inet.helpdesk.plugins.quickticket;

import com.inet.cache.MemoryStoreMap;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.plugins.quickticket.api.MutableApplicableActionData;
import com.inet.helpdesk.plugins.quickticket.api.QuickTicketFolderStructureVO;
import com.inet.helpdesk.plugins.quickticket.api.QuickTicketFolderVO;
import com.inet.helpdesk.plugins.quickticket.api.QuickTicketVO;
import com.inet.id.GUID;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.remote.gui.angular.usersorgroupsselection.UsersOrGroupsSelection;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

/**
 * Cache decorator for {@link QuickTicketPersistence} with caching of Qt and int-Id.
 * <p>
 * The time-out is set to 1800s.<br>
 * The quick-ticket cache is cleared when the ticket field extensions change.
 */
public class QuickTicketPersistenceWithCache implements QuickTicketPersistence {

    /**
     * Quick tickets by ID; only non-null results are stored, so an unknown ID reaches the wrapped
     * persistence on every load.
     */
    private final MemoryStoreMap<GUID, QuickTicketVO> qtCache;
    private final MemoryStoreMap<GUID, Integer> qtIntIdCache;
    /**
     * Whole folder tree: null until the first loadFolderStructure, and reset to null after each
     * folder write so the next read reloads it.
     */
    private QuickTicketFolderStructureVO cachedFolderStructure;
    private final QuickTicketPersistence persistence;

    /**
     * Wrap a persistence instance to cache load queries.
     *
     * @param persistence the persistence to decorate.
     */
    public QuickTicketPersistenceWithCache( QuickTicketPersistence persistence ) {

        // A null delegate would only fail later on the first call, so it is rejected here.
        if (persistence == null) {
            throw new IllegalArgumentException( "persistence must not be null" );

        } else if (persistence instanceof QuickTicketPersistenceWithCache) {
            // Wrapping another cache is refused so that no two cache layers keep separate copies
            // of the same data.
            throw new IllegalArgumentException( "double cache for quick-ticket" );
        }

        this.persistence = persistence;

        this.qtCache = new MemoryStoreMap<>();
        // TimeUnit turns 30 minutes into 1800 seconds; toSeconds returns a long, hence the int
        // cast.
        this.qtCache.setTimeout( (int)TimeUnit.MINUTES.toSeconds( 30 ), true );

        this.qtIntIdCache = new MemoryStoreMap<>();
        this.qtIntIdCache.setTimeout( (int)TimeUnit.MINUTES.toSeconds( 30 ), true );

        // Only the quick-ticket cache is cleared on TicketField extension changes; cached int IDs
        // are kept.
        DynamicExtensionManager.getInstance().registerListener( TicketField.class,
                event -> this.qtCache.clear() );
    }

    @Override
    public QuickTicketVO load( GUID quickTicketID ) {
        QuickTicketVO quickTicket = qtCache.get( quickTicketID );

        // A miss and an unknown ID both give null here, so both fall through to the wrapped
        // persistence.
        if (quickTicket == null) {
            quickTicket = persistence.load( quickTicketID );

            if (quickTicket != null) {
                qtCache.put( quickTicketID, quickTicket );
            }
        }

        return quickTicket;
    }

    @Override
    public List<GUID> listAll() {
        return this.persistence.listAll();
    }

    @Override
    public void saveNew( GUID quickTicketID,
                         String quickTicketName,
                         MutableTicketData mutableTicketData,
                         ExtensionArguments extArgs,
                         List<MutableApplicableActionData> applicableActionData ) {

        persistence.saveNew( quickTicketID, quickTicketName, mutableTicketData, extArgs, applicableActionData );
    }

    @Override
    public void save( GUID quickTicketID,
                      String quickTicketName,
                      MutableTicketData mutableTicketData,
                      ExtensionArguments extArgs,
                      List<MutableApplicableActionData> applicableActionData ) {

        persistence.save( quickTicketID, quickTicketName, mutableTicketData, extArgs, applicableActionData );
        // Eviction comes after the write, so if the write throws, the cached value stays; if it
        // succeeds, the next load reads the new state.
        qtCache.remove( quickTicketID );
    }

    @Override
    public void delete( GUID quickTicketID ) {

        persistence.delete( quickTicketID );

        qtCache.remove( quickTicketID );
        // Both maps are cleared because a deleted quick ticket has neither a ticket nor an int ID
        // to serve.
        qtIntIdCache.remove( quickTicketID );
    }

    @Override
    public Integer getIntID( GUID quickTicketID ) {
        Integer intID = qtIntIdCache.get( quickTicketID );

        if (intID == null) {
            intID = persistence.getIntID( quickTicketID );
            if (intID != null) {
                qtIntIdCache.put( quickTicketID, intID );
            }
        }

        return intID;
    }

    @Override
    public <R> R inTransaction( Callable<R> operation ) {
        return persistence.inTransaction( operation );
    }

    @Override
    public QuickTicketFolderVO loadFolder( GUID folderID ) {
        // Served from the cached tree rather than the wrapped loadFolder; an ID missing from the
        // tree yields null.
        QuickTicketFolderStructureVO.NodeVO node = loadFolderStructure().find( folderID );
        return node == null ? null : node.getFolder();
    }

    @Override
    public QuickTicketFolderStructureVO loadFolderStructure() {
        if (cachedFolderStructure == null) {
            cachedFolderStructure = persistence.loadFolderStructure();
        }
        return cachedFolderStructure;
    }

    @Override
    public List<GUID> listQuickTicketsInFolder( GUID folderID ) {
        return persistence.listQuickTicketsInFolder( folderID );
    }

    @Override
    public void setFolder( GUID quickTicketID, GUID folderID ) {
        persistence.setFolder( quickTicketID, folderID );
    }

    @Override
    public void saveNewFolder( GUID parentFolderID, GUID folderID, String folderName, @Nullable List<UsersOrGroupsSelection.SelectedMember> folderPermission ) {
        persistence.saveNewFolder( parentFolderID, folderID, folderName, folderPermission );
        // Dropping the tree forces the next loadFolderStructure or loadFolder to read it again,
        // including the new folder.
        cachedFolderStructure = null;
    }

    @Override
    public void saveFolder( GUID parentFolderID, GUID folderID, String folderName, @Nullable List<UsersOrGroupsSelection.SelectedMember> folderPermission ) {
        persistence.saveFolder( parentFolderID, folderID, folderName, folderPermission );
        cachedFolderStructure = null;
    }

    @Override
    public void deleteFolder( GUID folderID ) {
        persistence.deleteFolder( folderID );
        cachedFolderStructure = null;
    }
}
