package com.inet.helpdesk.plugins.ticketprocess.client.data;

import com.inet.annotations.JsonData;

/**
 * Information about a process folder.
 * 
 *
 */
@JsonData
public class ProcessFolderDescription
{

  /**
   * Folder ids are plain strings, unlike the GUID ids of processes.
   */
  private String id;

  private String name;

  /**
   * True means the folder holds no processes. Sub-folders are reported separately, so an empty
   * folder can still have sub-folders.
   */
  private boolean hasNoProcesses;

  private boolean hasSubFolders;

  /**
   * Create a new {@link ProcessFolderDescription}.
   * 
   * @param id of the folder.
   * @param name the name of the folder.
   * @param hasNoProcesses flag if the folder contains no processes.
   * @param hasSubFolders flag if sub-folders exist.
   */
  public ProcessFolderDescription( String id, String name, boolean hasNoProcesses, boolean hasSubFolders )
  {
    this.id = id;
    this.name = name;
    this.hasNoProcesses = hasNoProcesses;
    this.hasSubFolders = hasSubFolders;
  }

  /**
   * @return id
   */
  public String getId()
  {
    return id;
  }

  /**
   * @return name
   */
  public String getName()
  {
    return name;
  }
}
