package com.inet.helpdesk.plugins.ticketprocess.server.internal;

import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcess;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcessFolder;
import com.inet.id.GUID;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * This class allows manipulation of process-folders. It is a mutable version of the folder that can be converted into
 * an immutable {@link TicketProcessFolder}.
 */
public class MutableProcessFolder {

  private GUID id;

  private String name;

  private MutableProcessFolder parent;

  /**
   * Starts empty so that find, findProcess and toImmutable can iterate without a null check;
   * setSubFolders(null) would break them.
   */
  private List<MutableProcessFolder> subFolders = new ArrayList<>();

  private List<GUID> processes;

  public MutableProcessFolder(GUID id, String name, MutableProcessFolder parent, List<GUID> processes) {
    super();
    // Id, name and the process list are required. Parent may be null, which marks the root folder.
    Objects.requireNonNull(id);
    Objects.requireNonNull(name);
    Objects.requireNonNull(processes);
    this.id = id;
    this.name = name;
    this.parent = parent;
    // The list is stored as given, not copied. removeProcess changes it, so it must be mutable.
    this.processes = processes;
  }

  /**
   * @return the id
   */
  public GUID getId() {
    return id;
  }

  /**
   * @return the name
   */
  public String getName() {
    return name;
  }

  /**
   * @param name the name to set
   */
  public void setName(String name) {
    this.name = name;
  }

  /**
   * @return the parent
   */
  public MutableProcessFolder getParent() {
    return parent;
  }

  /**
   * @param parent the parent to set
   */
  public void setParent(MutableProcessFolder parent) {
    this.parent = parent;
  }

  /**
   * @return the processes
   */
  public List<GUID> getProcesses() {
    return processes;
  }

  /**
   * @param processes the processes to set
   */
  public void setProcesses(List<GUID> processes) {
    this.processes = processes;
  }

  /**
   * @return the subFolders
   */
  public List<MutableProcessFolder> getSubFolders() {
    return subFolders;
  }

  /**
   * @param subFolders the subFolders to set
   */
  public void setSubFolders(List<MutableProcessFolder> subFolders) {
    this.subFolders = subFolders;
  }

  /**
   * Finds a folder in this folder (or sub folder)
   * 
   * @param folderId the ID of the folder. If null and this is the root-folder, the root-folder is returned.
   * @return the folder or null, if the folder is unknown in this folder.
   */
  public MutableProcessFolder find(GUID folderId) {
    // A null id matches only the root. Below the root, the search falls through, and because
    // id.equals(null) is false it ends in null.
    if (folderId == null && parent == null) {
      return this;
    }
    if (id.equals(folderId)) {
      return this;
    } else {
      // Depth-first search; the first match wins.
      for (MutableProcessFolder f : subFolders) {
        MutableProcessFolder sub = f.find(folderId);
        if (sub != null) {
          return sub;
        }
      }
    }
    return null;
  }

  /**
   * Removes the process from the structure.
   *
   * @param processId the id of the process to remove
   * @return the folder it was removed from or null, if the process is unknown.
   */
  public MutableProcessFolder removeProcess(GUID processId) {
    MutableProcessFolder folder = findProcess(processId);
    if (folder != null) {
      // Removes one occurrence from the first folder found. Duplicates in other folders remain.
      folder.getProcesses().remove(processId);
      return folder;
    }
    return null;
  }

  /**
   * Convert this structure into an immutable one.
   * 
   * @param processMap All processes of the system
   * @return the immutable folder
   */
  TicketProcessFolder toImmutable(Map<GUID, TicketProcess> processMap) {
    List<TicketProcessFolder> subs = subFolders.stream()
                                               .map(sub -> sub.toImmutable(processMap))
                                               .collect(Collectors.toList());
    // Ids missing from processMap are dropped silently, so the immutable folder holds only known
    // processes, in list order.
    List<TicketProcess> processObjects = processes.stream()
                                                  .map(pId -> processMap.get(pId))
                                                  .filter(Objects::nonNull)
                                                  .collect(Collectors.toList());
    return new TicketProcessFolder(id, name, subs, processObjects);
  }

  /**
   * Searches for a process Id in this tree structure
   * 
   * @param id the id to look for
   * @return the Folder which contains the process or null, if unknown
   */
  public MutableProcessFolder findProcess(GUID id) {
    // The folder's own list is checked before sub folders, so an id in both a parent and a child
    // reports the parent.
    if (processes.contains(id)) {
      return this;
    }
    for (MutableProcessFolder sub : subFolders) {
      MutableProcessFolder subresult = sub.findProcess(id);
      if (subresult != null) {
        return subresult;
      }
    }
    return null;
  }

}
