package com.inet.helpdesk.plugins.process.client;

import com.inet.helpdesk.core.ClientLogger;
import com.inet.helpdesk.core.control.PluginDataChangeListener;
import com.inet.helpdesk.core.control.PluginDataChangeProvider;
import com.inet.helpdesk.plugin.annotations.Inject;
import com.inet.helpdesk.plugin.annotations.Singleton;
import com.inet.helpdesk.plugin.process.model.ProcessDataVO;
import com.inet.helpdesk.plugin.process.model.TaskVO;
import com.inet.helpdesk.plugins.ticketprocess.server.plugin.process.DBAccessor;
import com.inet.helpdesk.rpc.JsonRpcClient;
import com.inet.helpdesk.shared.model.DataObjectDescription;
import com.inet.id.GUID;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.annotation.Nonnull;

/**
 * The ProcessDataCache stores currently existing processes and caches lists of names and display strings for
 * high performance request
 *
 */
@Singleton
public class ProcessDataHandler implements DBAccessor, PluginDataChangeProvider
{

    /**
     * The map is keyed by process GUID. Deleted processes stay in it, flagged invalid, until the
     * next full reload.
     */
    @Nonnull
    private final DBAccessor serverAccess;

    @Nonnull
    private final ClientLogger logger;

    @Nonnull
    private TreeMap<GUID, ProcessDataVO> processes = new TreeMap<>();

    /**
     * cache data descriptions
     */
    private TreeMap<Integer, DataObjectDescription> processDescriptions = new TreeMap<>();

    /**
     * Listeners are held in a HashSet, so adding the same listener twice registers it only once.
     */
    private Set<PluginDataChangeListener> listeners = new HashSet<>();

    /**
     * the cached server version
     */
    private long cachedVersion = -1;

    @Inject
    public ProcessDataHandler( @Nonnull JsonRpcClient rpc, ClientLogger logger )
    {
        super();
        this.logger = logger;
        serverAccess = rpc.createRPCProxy( DBAccessor.class );
        // The cache is filled eagerly here. If the server cannot be reached, cachedVersion stays
        // -1 and every read falls through to the server proxy.
        cacheProcesses();
    }

    /**
     * return the version of the cached data at the point the data was requested from the server
     * 
     * @return the cached data version, or -1 if the cache is invalid
     */
    public long getCachedVersion()
    {
        return cachedVersion;
    }

    /**
     * Invalidates the cache, reloads the data from the server and notifies all listeners
     */
    public void updateData()
    {
        // The version must be reset first. Otherwise cacheProcesses sees a valid version and
        // returns without reloading.
        cachedVersion = -1;
        cacheProcesses();
        if( listeners.size() > 0 )
        {
            for( PluginDataChangeListener l : listeners )
            {
                l.notifyDataChange();
            }
        }
    }


    /**
     * Loads processes and their descriptions from the server if the cache is invalid
     */
    private void cacheProcesses()
    {
        // Any non-negative version means the cache is valid. Only -1 marks it invalid.
        if( cachedVersion >= 0 ) //data is still valid
            return;
        try
        {
            // The version is read before the data. If the server changes while the data is
            // fetched, the cached version stays below the server's, so the next higher version
            // reported triggers another reload. It is stored only after all data was fetched.
            long version = getServerDataVersion();
            ProcessDataVO[] dbProcesses = serverAccess.getAllProcesses();
            // A null result leaves the previously cached processes untouched.
            if( dbProcesses != null )
            {
                synchronized( processes )
                {
                    processes.clear();
                    for( ProcessDataVO process : dbProcesses )
                    {
                        processes.put( process.getId(), process );
                    }
                }
            }
            //update description as well
            DataObjectDescription[] descs = serverAccess.getIdNamePairs();
            synchronized( processDescriptions )
            {
                processDescriptions.clear();
                for( DataObjectDescription desc : descs )
                {
                    processDescriptions.put( desc.getKeyValue(), desc );
                }
            }
            cachedVersion = version;
        }
        catch( IOException e )
        {
            // IOExceptions are only logged here. Callers never see them and fall back to the
            // server, as the version is set back to -1.
            cachedVersion = -1;
            logger.error( e, "ProcessDataHandler" );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> getAllNames() throws IOException
    {
        cacheProcesses();
        // With an invalid cache the names come straight from the server, unfiltered by this class.
        if( cachedVersion >= 0 )
        {
            List<String> names = new ArrayList<String>();
            synchronized( processes )
            {
                for( ProcessDataVO process : processes.values() )
                {
                    // Processes marked invalid by delete are left out of the name list, although
                    // getAllProcesses still returns them.
                    if( process.isValid() )
                    {
                        names.add( process.getName() );
                    }
                }
            }
            return names;
        }
        return serverAccess.getAllNames();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ProcessDataVO createByName( String name ) throws IOException
    {
        // The server call comes first. If it throws, the cache is not changed.
        ProcessDataVO process = serverAccess.createByName( name );
        //add process to cache
        if( cachedVersion >= 0 )
        {
            synchronized( processes )
            {
                processes.put( process.getId(), process );
            }
        }
        return process;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ProcessDataVO findById( GUID id ) throws IOException
    {
        // A null id returns null without contacting the server.
        if( id == null )
        {
            return null;
        }
        cacheProcesses();
        if( cachedVersion >= 0 )
        {
            ProcessDataVO vo;
            synchronized( processes )
            {
                // This may return a process that delete has flagged invalid.
                vo = processes.get( id );
            }
            return vo;
        }
        return serverAccess.findById( id );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void save( ProcessDataVO process ) throws IOException
    {
        serverAccess.save( process );
        if( cachedVersion >= 0 )
        {
            synchronized( processes )
            {
                processes.put( process.getId(), process );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void delete( ProcessDataVO vo ) throws IOException
    {
        serverAccess.delete( vo );
        if( cachedVersion >= 0 )
        {
            synchronized( processes )
            {
                ProcessDataVO process = processes.get( vo.getId() );
                if( process != null )
                {
                    // The entry is kept and flagged invalid rather than removed, so lookups by id
                    // still resolve it. The description map is not touched, so getIdNamePairs
                    // keeps listing it until the next reload.
                    process.setValid( false );
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DataObjectDescription[] getIdNamePairs() throws IOException
    {
        cacheProcesses();
        if( cachedVersion >= 0 )
        {
            synchronized( processDescriptions )
            {
                // Returns a new array ordered by the integer key of each description.
                return processDescriptions.values().toArray( new DataObjectDescription[processDescriptions.size()] );
            }
        }
        return serverAccess.getIdNamePairs();
    }

    /**
     * @return An array with all processes, including invalid ones
     * @throws IOException
     */
    @Override
    public ProcessDataVO[] getAllProcesses() throws IOException
    {
        cacheProcesses();
        if( cachedVersion >= 0 )
        {
            synchronized( processes )
            {
                // Includes invalid processes. The array is ordered by GUID.
                return processes.values().toArray( new ProcessDataVO[processes.size()] );
            }
        }
        return serverAccess.getAllProcesses();
    }

    /**
     * Finds the current name for the given process ID
     * 
     * @param idObject The id is normally a GUID of type object
     * @return The name of the process if it could be found, or an empty String
     * @throws IOException
     */
    public String getProcessNameForID( Object idObject ) throws IOException
    {
        if( idObject == null )
            return "";

        // An unknown id yields an empty string, the same as a null id.
        ProcessDataVO process = findById( ProcessUtils.convertToGUID( idObject ) );
        return process != null ? process.getName() : "";
    }

    /**
     * @param vo
     * @throws IOException
     */
    @Override
    public String getTicketResetWarningMessage( ProcessDataVO vo ) throws IOException
    {
        return serverAccess.getTicketResetWarningMessage( vo );
    }

    /**
     * @param vo
     * @throws IOException
     */
    @Override
    public void resetTicketsInInvalidState( ProcessDataVO vo ) throws IOException
    {
        // This only marks the cache invalid. The next read reloads it, and no listener is notified
        // here.
        cachedVersion = -1;
        serverAccess.resetTicketsInInvalidState( vo );
    }

    @Override
    public TaskVO getCurrentTaskForTicket( int id ) throws IOException
    {
        return serverAccess.getCurrentTaskForTicket( id );
    }

    @Override
    public ProcessDataVO getCurrentProcessForTicket( int id ) throws IOException
    {
        return serverAccess.getCurrentProcessForTicket( id );
    }

    @Override
    public long getServerDataVersion() throws IOException
    {
        return serverAccess.getServerDataVersion();
    }

    @Override
    public void addPluginDataChangeListener( PluginDataChangeListener listener )
    {
        listeners.add( listener );
    }

    @Override
    public void removePluginDataChangeListener( PluginDataChangeListener listener )
    {
        listeners.remove( listener );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateProcessStartDate( int ticketID, Long date ) throws IOException
    {
        serverAccess.updateProcessStartDate( ticketID, date );
    }

    @Override
    public Integer applyActionForTicket( int ticketId, int actid, String toTaskName, String text,
                                         Timestamp bisDatum, int minutes ) throws IOException
    {
        return serverAccess.applyActionForTicket( ticketId, actid, toTaskName, text, bisDatum, minutes );
    }

    @Override
    public void updateProcessOfTicket( int ticketID, String processGUID ) throws IOException
    {
        serverAccess.updateProcessOfTicket( ticketID, processGUID );
    }

    @Override
    @Nonnull
    public Map<Integer, String[]> getProcessAndTaskForAllTickets( int[] ticketIds ) throws IOException
    {
        return serverAccess.getProcessAndTaskForAllTickets( ticketIds );
    }

    @Override
    public List<String> getInfoAboutFieldsToChangeBeforeNextTaskAction( Integer ticketId, int actid,
                                                                        String toTaskName ) throws IOException
    {
        return serverAccess.getInfoAboutFieldsToChangeBeforeNextTaskAction( ticketId, actid, toTaskName );
    }

    @Override
    public List<String> getInfoAboutFieldsToChangeBeforeApplyingProcess( Integer ticketId,
                               String processID ) throws IOException
    {
        return serverAccess.getInfoAboutFieldsToChangeBeforeApplyingProcess( ticketId, processID );
    }
}
