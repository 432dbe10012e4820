/*
 * Keeps a client-side copy of the server's process definitions and their id/name descriptions,
 * fetched through an RPC proxy of DBAccessor, and answers reads from that copy once it is loaded.
 * cachedVersion serves as the loaded flag: while it is -1, each read first calls cacheProcesses
 * and, if loading still fails, asks the server directly. Writes go to the server first and then
 * patch the local map only when it is loaded. Delete marks the cached entry invalid instead of
 * removing it, so getAllNames and findByName skip it while findById and getAllProcesses still
 * return it. updateData forces a reload and then notifies listeners; the ticket-related methods
 * forward straight to the server.
 */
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
 * This is basically a cache for the server. It stores all the data of the
 * server processes locally for related requests. For operations where its
 * necessary to store the data, it'll pass it to the server.
 */
@Singleton
public class ProcessDataHandler implements DBAccessor, PluginDataChangeProvider {

    /**
     * Created in the constructor; every call that reaches the server, including the cache loads,
     * goes through this proxy.
     */
    private final DBAccessor serverAccess;

    private final ClientLogger logger;

    /**
     * Keyed by process id and guarded by synchronizing on the map itself; being a TreeMap,
     * getAllProcesses returns entries in GUID order.
     */
    private TreeMap<GUID, ProcessDataVO> processes = new TreeMap<GUID, ProcessDataVO>();

    /**
     * Keyed by each description's key value and fully replaced on every successful load.
     */
    private TreeMap<Integer, DataObjectDescription> processDescriptions = new TreeMap<Integer, DataObjectDescription>();

    /**
     * A HashSet, so registering the same listener twice still notifies it only once per
     * updateData.
     */
    private Set<PluginDataChangeListener> listeners = new HashSet<PluginDataChangeListener>();

    /**
     * -1 means nothing is loaded; a value of 0 or more is the server data version from the last
     * complete load and makes the read methods use the maps.
     */
    private long cachedVersion = -1;

    /**
     * @param rpc the rpc client for the communication with the server
     * @param logger the logger of the client
     */
    @Inject
    public ProcessDataHandler(JsonRpcClient rpc, ClientLogger logger) {
        this.logger = logger;
        this.serverAccess = rpc.createRPCProxy(DBAccessor.class);
        // Loads the cache at construction; an IOException is only logged and leaves the version at
        // -1, so the first read tries again.
        cacheProcesses();
    }

    /**
     * @return the version of the local cached data. It's -1 if no data was
     *         cached yet.
     */
    public long getCachedVersion() {
        return cachedVersion;
    }

    /**
     * Updates the data with the data received from the server.
     */
    public void updateData() {
        // Clearing the version first is required, because cacheProcesses returns at once while a
        // version of 0 or more is set.
        cachedVersion = -1;
        cacheProcesses();
        // Listeners are notified after the reload attempt, whether it succeeded or left the
        // version at -1.
        if (listeners.size() > 0) {
            for (PluginDataChangeListener l : listeners) {
                l.notifyDataChange();
            }
        }
    }

    /**
     * Pulls the processes from the server to store them locally.
     */
    private void cacheProcesses() {
        if (cachedVersion >= 0) {
            // the data is already cached
            return;
        }
        try {
            // The version is read before the lists are fetched but stored only after both
            // succeeded. From then on, the read methods treat the maps as the cache.
            long version = getServerDataVersion();
            ProcessDataVO[] dbProcesses = serverAccess.getAllProcesses();
            // When the server returns null for the processes, the previous process map is kept,
            // while the descriptions are still replaced and the version is still set.
            if (dbProcesses != null) {
                synchronized (processes) {
                    processes.clear();
                    for (ProcessDataVO process : dbProcesses) {
                        processes.put(process.getId(), process);
                    }
                }
            }
            DataObjectDescription[] descs = serverAccess.getIdNamePairs();
            synchronized (processDescriptions) {
                processDescriptions.clear();
                for (DataObjectDescription desc : descs) {
                    processDescriptions.put(desc.getKeyValue(), desc);
                }
            }
            cachedVersion = version;
        } catch (IOException e) {
            // An exception after the process map was replaced leaves the maps partly updated, but
            // the -1 version routes all reads to the server until a load completes.
            cachedVersion = -1;
            logger.error(e, "ProcessDataHandler");
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> getAllNames() throws IOException {
        cacheProcesses();
        // Same pattern as the other reads: with the cache loaded, the answer comes from the map;
        // otherwise the server is asked.
        if (cachedVersion >= 0) {
            List<String> names = new ArrayList<String>();
            synchronized (processes) {
                for (ProcessDataVO process : processes.values()) {
                    // Processes flagged invalid by delete are left out of the names.
                    if (process.isValid()) {
                        names.add(process.getName());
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
    public ProcessDataVO createByName(String name) throws IOException {
        ProcessDataVO process = serverAccess.createByName(name);
        // When nothing is cached, the new process is not stored here; the next full load fetches
        // it from the server.
        if (cachedVersion >= 0) {
            synchronized (processes) {
                processes.put(process.getId(), process);
            }
        } 
        return process;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ProcessDataVO findByName(String name) throws IOException {
        cacheProcesses();
        if (cachedVersion >= 0) {
            synchronized (processes) {
                for (ProcessDataVO process : processes.values()) {
                    // The match ignores case and skips invalid entries; if several names match,
                    // the first in GUID order wins.
                    if (name.equalsIgnoreCase(process.getName()) && process.isValid()) {
                        return process;
                    }
                }
            }
            return null;
        }
        return serverAccess.findByName(name);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ProcessDataVO findById(GUID id) throws IOException {
        cacheProcesses();
        if (cachedVersion >= 0) {
            synchronized (processes) {
                // Returns null for an unknown id, and may return a process that delete has flagged
                // invalid.
                return processes.get(id);
            }
        }
        return serverAccess.findById(id);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void save(ProcessDataVO process) throws IOException {
        // The server is called first, so if it throws, the cache stays unchanged.
        serverAccess.save(process);
        if (cachedVersion >= 0) {
            synchronized (processes) {
                processes.put(process.getId(), process);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void delete(ProcessDataVO vo) throws IOException {
        serverAccess.delete(vo);
        if (cachedVersion >= 0) {
            synchronized (processes) {
                ProcessDataVO process = processes.get(vo.getId());
                if (process != null) {
                    // The entry stays in the map but is flagged invalid, so name-based lookups
                    // stop finding it.
                    process.setValid(false);
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DataObjectDescription[] getIdNamePairs() throws IOException {
        cacheProcesses();
        if (cachedVersion >= 0) {
            synchronized (processDescriptions) {
                // The copy into a new array is made under the lock, giving callers a snapshot that
                // later cache changes do not affect.
                return processDescriptions.values().toArray(new DataObjectDescription[processDescriptions.size()]);
            }
        }
        return serverAccess.getIdNamePairs();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ProcessDataVO[] getAllProcesses() throws IOException {
        cacheProcesses();
        if (cachedVersion >= 0) {
            synchronized (processes) {
                return processes.values().toArray(new ProcessDataVO[processes.size()]);
            }
        }
        return serverAccess.getAllProcesses();
    }
    
    /**
     * @param idObject the id of the process
     * @return the name of the Process with id idObject, or "" if there is no
     *         such process or idObject is null.
     * @throws IOException
     */
    public String getProcessNameForID(Object idObject) throws IOException {
        if (idObject == null) {
            // A null id yields the empty string, as does an id that findById cannot resolve.
            return "";
        }
        ProcessDataVO process = findById(ProcessUtils.convertToGUID(idObject));
        return process != null ? process.getName() : "";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTicketResetWarningMessage(ProcessDataVO vo) throws IOException {
        return serverAccess.getTicketResetWarningMessage(vo);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void resetTicketsInInvalidState(ProcessDataVO vo) throws IOException {
        // Clearing the version before the server call makes the next read reload everything, even
        // if this call throws.
        cachedVersion = -1;
        serverAccess.resetTicketsInInvalidState(vo);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TaskVO getCurrentTaskForTicket(int id) throws IOException {
        return serverAccess.getCurrentTaskForTicket(id);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ProcessDataVO getCurrentProcessForTicket(int id) throws IOException {
        return serverAccess.getCurrentProcessForTicket(id);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getServerDataVersion() throws IOException {
        // Always asks the server; this value is what cacheProcesses stores as the cached version.
        return serverAccess.getServerDataVersion();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addPluginDataChangeListener(PluginDataChangeListener listener) {
        listeners.add(listener);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removePluginDataChangeListener(PluginDataChangeListener listener) {
        listeners.remove(listener);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateProcessStartDate(int ticketID, Long date) throws IOException {
        serverAccess.updateProcessStartDate(ticketID, date);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void applyActionForTicket(int ticketId, int actid, String toTaskName, String text, Timestamp bisDatum)
            throws IOException {
        serverAccess.applyActionForTicket(ticketId, actid, toTaskName, text, bisDatum);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateProcessOfTicket(int ticketID, String processGUID) throws IOException {
        serverAccess.updateProcessOfTicket(ticketID, processGUID);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public Map<Integer, String[]> getProcessAndTaskForAllTickets(int[] ticketIds) throws IOException {
        return serverAccess.getProcessAndTaskForAllTickets(ticketIds);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> getInfoAboutFieldsToChangeBeforeNextTaskAction(Integer ticketId, int actid, String toTaskName) throws IOException {
        return serverAccess.getInfoAboutFieldsToChangeBeforeNextTaskAction(ticketId, actid, toTaskName);
    }
}
