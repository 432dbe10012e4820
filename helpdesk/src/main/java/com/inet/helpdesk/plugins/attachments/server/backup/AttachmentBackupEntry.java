package com.inet.helpdesk.plugins.attachments.server.backup;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentFileRow;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The entry for a attachment backup task
 */
@JsonData
public class AttachmentBackupEntry
{
  /**
   * Each distinct file is stored once, and its list position is its key in entries.
   */
  private ArrayList<AttachmentFileRow> files = new ArrayList<>();
  /**
   * Keys are indexes into files; each list holds the attachment rows that share the file at that
   * index.
   */
  private HashMap<Integer, ArrayList<AttachmentRowForBackup>> entries = new HashMap<>();

  /**
   * @param files the files
   */
  public void setFiles( ArrayList<AttachmentFileRow> files )
  {
    this.files = files;
  }

  /**
   * @return the files
   */
  public ArrayList<AttachmentFileRow> getFiles()
  {
    return files;
  }

  /**
   * @param entries the entries to set
   */
  public void setEntries( HashMap<Integer, ArrayList<AttachmentRowForBackup>> entries )
  {
    this.entries = entries;
  }

  /**
   * @return the entries
   */
  public HashMap<Integer, ArrayList<AttachmentRowForBackup>> getEntries()
  {
    return entries;
  }

}
