/*
 * A JSON-backed snapshot of a folder. It stores the folder's id, name, parent id and sharings,
 * copied from a MutableFolder, and the getters hand them back.
 */
package com.inet.helpdesk.plugins.forms.server.internal.persistence;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.plugins.forms.server.internal.MutableFolder;
import com.inet.id.GUID;
import com.inet.remote.gui.angular.usersorgroupsselection.UsersOrGroupsSelection;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Data representation of the folder managed by the {@link MutableFolder}.
 */
@JsonData
public class PersistedFolder {

  private GUID id;

  private String name;

  private GUID parent;

  /**
   * The empty CopyOnWriteArrayList is a default for JSON-created instances; the public constructor
   * replaces it with the folder's own list.
   */
  private List<UsersOrGroupsSelection.SelectedMember> sharings = new CopyOnWriteArrayList<>();

  @SuppressWarnings("unused")
  private PersistedFolder() {
    // for JSON
  }

  public PersistedFolder(MutableFolder folder) {
    id = folder.getId();
    name = folder.getName();
    // A folder without a parent stores null here instead of dereferencing it.
    parent = folder.getParent() == null ? null : folder.getParent().getId();
    sharings = folder.getSharings();
  }

  public GUID getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public GUID getParent() {
    return parent;
  }

  public List<UsersOrGroupsSelection.SelectedMember> getSharings() {
    return sharings;
  }
}
