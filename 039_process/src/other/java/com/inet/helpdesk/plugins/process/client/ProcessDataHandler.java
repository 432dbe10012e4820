/*
 * Keeps the server's process list and id/name descriptions in a client-side cache and answers
 * DBAccessor queries from it whenever it is loaded, falling back to the RPC proxy when it is not.
 * cachedVersion holds the server data version of the last complete load, or -1; every cached read
 * first calls cacheProcesses, which only contacts the server while that value is -1. updateData
 * resets it, reloads and then notifies the registered PluginDataChangeListeners. Writes go to the
 * server first and then patch the cache, while the per-ticket task, process and start-date calls
 * pass straight through to the proxy.
 */
package com.inet.helpdesk.plugins.process.client;

import com.inet.helpdesk.core.ClientLogger;
import com.inet.helpdesk.core.control.PluginDataChangeListener;
import com.inet.helpdesk.core.control.PluginDataChangeProvider;
import com.inet.helpdesk.plugin.annotations.Inject;
import com.inet.helpdesk.plugin.annotations.Singleton;
import com.inet.helpdesk.plugins.process.DBAccessor;
import com.inet.helpdesk.plugins.process.model.ProcessDataVO;
import com.inet.helpdesk.plugins.process.model.TaskVO;
import com.inet.helpdesk.rpc.JsonRpcClient;
import com.inet.helpdesk.shared.model.DataObjectDescription;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

@Singleton()
public class ProcessDataHandler implements DBAccessor, PluginDataChangeProvider
{

  /*
   * The server proxy for communication with the server to get the process data
   */
  private final DBAccessor serverAccess;


  private final ClientLogger logger;

  /**
   * Cache for the processes
   */
  private TreeMap<Integer, ProcessDataVO> processes = new TreeMap<>();
  /**
   * Keyed by each description's getKeyValue; being a TreeMap, getIdNamePairs returns the
   * descriptions in ascending key order.
   */
  private TreeMap<Integer, DataObjectDescription> processDescriptions = new TreeMap<>();
  /**
   * Listeners told after every updateData, such as ProcessFieldDataBuilder, which registers itself
   * here.
   */
  private Set<PluginDataChangeListener> listeners = new HashSet<>();

  /*
   * The version of the cached process data, -1 if the process data are not cached
   */
  private long cachedVersion = -1;

  /**
   * Create a new handler
   * @param rpc the rpcclient needed for communication to the server
   */
  @Inject
  public ProcessDataHandler(JsonRpcClient rpc, ClientLogger logger)
  {
    this.logger = logger;
    // The proxy sends each DBAccessor call to the server; it must exist before cacheProcesses runs
    // on the next line, because loading goes through it.
    serverAccess = rpc.createRPCProxy( DBAccessor.class );
    cacheProcesses();
  }


  public long getCachedVersion() {
      return cachedVersion;
  }

  public void updateData() {
      // Clearing the version first is what makes cacheProcesses reload rather than return at once;
      // listeners are notified even if that reload failed.
      cachedVersion = -1;
      cacheProcesses();
    if ( listeners.size() > 0 ) {
      for ( PluginDataChangeListener l : listeners ) {
        l.notifyDataChange();
      }
    }
  }

  /**
   * Cache the process data from the server
   */
  private void cacheProcesses() {
      // A loaded cache is never refreshed here; only updateData or resetTicketsInInvalidState can
      // set the version back to -1.
      if (cachedVersion >= 0) {
          return;
      }
    try {
      // Reading the version before the lists means a change made between the calls carries a newer
      // number than the one stored, so a later version comparison still triggers a reload.
      long version = getServerDataVersion();
      ProcessDataVO[] dbProcesses = serverAccess.getAllProcesses();
      // A null answer leaves the previously cached processes in place.
      if ( dbProcesses != null ) {
          synchronized (processes) {
              processes.clear();
              for ( ProcessDataVO process : dbProcesses ) {
                processes.put( process.getId(), process );
              }
          }
      }
      DataObjectDescription[] descs = serverAccess.getIdNamePairs();
      synchronized (processDescriptions) {
          processDescriptions.clear();
          for (DataObjectDescription desc: descs) {
              processDescriptions.put(desc.getKeyValue(), desc);
          }
      }
      // The version is stored only after both lists are loaded; an IOException leaves it at -1, so
      // the next read retries and falls back to the server meanwhile.
      cachedVersion = version;
    } catch (IOException e) {
      cachedVersion = -1;
      logger.error( e, "ProcessDataHandler" );
    }
  }

  @Override
  public List<String> getAllNames() throws IOException
  {
      cacheProcesses();
      if (cachedVersion >= 0) {
          List<String> names = new ArrayList<>();
          synchronized (processes) {
              for (ProcessDataVO process : processes.values()) {
                // Processes marked invalid by delete stay cached but are left out of the names.
                if (process.isValid()) {
                  names.add(process.getName());
                }
              }
        }
          return names;
      }
    return serverAccess.getAllNames();
  }

  @Override
  public ProcessDataVO createByName( String name ) throws IOException
  {
    ProcessDataVO process = serverAccess.createByName( name );
    // When the cache is not loaded the new process is not added here; the next successful load
    // fetches it from the server.
    if (cachedVersion >= 0) {
        synchronized (processes) {
          processes.put( process.getId(), process );
        }
    }
    return process;
  }

  @Override
  public ProcessDataVO findByName( String name ) throws IOException
  {
      cacheProcesses();
      if (cachedVersion >= 0) {
      synchronized (processes) {
        for ( ProcessDataVO process : processes.values() ) {
          // Case-insensitive match; the first valid process in ascending id order wins, and null
          // is returned without asking the server.
          if (name.equalsIgnoreCase( process.getName() ) && process.isValid()) {
            return process;
          }
        }
      }
      return null;
      }
    return serverAccess.findByName( name );
  }

  @Override
  public ProcessDataVO findById( int id ) throws IOException
  {
      cacheProcesses();
      if (cachedVersion >= 0) {
      ProcessDataVO vo;
      synchronized (processes) {
          // Unlike the name lookups, this also returns processes marked invalid.
          vo = processes.get( id );
      }
      return vo;
      }
    return serverAccess.findById( id );
  }

  @Override
  public void save( ProcessDataVO process ) throws IOException
  {
      serverAccess.save(process);
    if (cachedVersion >= 0) {
        synchronized (processes) {
          processes.put( process.getId(), process );
        }
    }
  }

  @Override
  public void delete( ProcessDataVO vo ) throws IOException
  {
      serverAccess.delete(vo);
    if (cachedVersion >= 0) {
        synchronized (processes) {
          ProcessDataVO process = processes.get( vo.getId() );
          if ( process != null ) {
            // Deleted processes are only flagged invalid, so findById and getAllProcesses still
            // return them while getAllNames and findByName skip them.
            process.setValid( false );
          }
        }
      }
  }

  @Override
  public DataObjectDescription[] getIdNamePairs() throws IOException {
      cacheProcesses();
      if (cachedVersion >= 0) {
          DataObjectDescription[] descriptions;
          synchronized (processDescriptions) {
              descriptions = processDescriptions.values().toArray(new DataObjectDescription[processDescriptions.size()]);
          }
          return descriptions;
      }
      return serverAccess.getIdNamePairs();
  }

  @Override
  public ProcessDataVO[] getAllProcesses() throws IOException
  {
      cacheProcesses();
      if (cachedVersion >= 0) {
          synchronized (processes) {
              // The array includes invalid processes, ordered by id.
              return processes.values().toArray( new ProcessDataVO[processes.size()] );
          }
      }
    return serverAccess.getAllProcesses();
  }

  /**
   * Non-Number input, id 0 and an unknown id all give an empty string; for example a Long 5
   * becomes intValue 5 and the name of process 5 from findById.
   */
  public String getProcessNameForID(Object idObject) throws IOException {
    if ( !(idObject instanceof Number) ) {
      return "";
    }
    Number id = (Number)idObject;
    int procID = id.intValue();
    if ( procID == 0 ) {
      return "";
    }
    ProcessDataVO process = findById( procID );
    return process != null ? process.getName() : "";
  }

  @Override
  public String getTicketResetWarningMessage( ProcessDataVO vo ) throws IOException
  {
    return serverAccess.getTicketResetWarningMessage( vo );
  }


  @Override
  public void resetTicketsInInvalidState( ProcessDataVO vo ) throws IOException
  {
      // Resetting the version makes the next read reload from the server, but no listeners are
      // notified here.
      cachedVersion = -1;
      serverAccess.resetTicketsInInvalidState( vo );
  }


  @Override
  public TaskVO getCurrentTaskForTicket( int id ) throws IOException
  {
    return serverAccess.getCurrentTaskForTicket( id );
  }

  @Override
  public void setCurrentTaskForTicket( int id, String taskName ) throws IOException
  {
    serverAccess.setCurrentTaskForTicket( id, taskName );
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

  /**
   * Listeners are kept in a HashSet, so adding the same one twice registers it once.
   */
  public void addPluginDataChangeListener(PluginDataChangeListener listener) {
    listeners.add( listener );
  }


  public void removePluginDataChangeListener(PluginDataChangeListener listener) {
    listeners.remove( listener );
  }


  @Override
  public void updateProcessStartDate( int ticketID, Long date) throws IOException
  {
    serverAccess.updateProcessStartDate( ticketID, date);
  }

}
