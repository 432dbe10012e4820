/*
 * Node of the in-memory form folder tree, holding id, name, parent link, child list and sharings.
 * Parent and child links are set separately, so FormsPersistence has to keep them in step when it
 * builds or moves folders. find searches the subtree depth-first, and toImmutable copies it into
 * FormDir values. Child and sharing lists start as CopyOnWriteArrayList, which permits iteration
 * while the list is changed.
 */
package com.inet.helpdesk.plugins.forms.server.internal;

import com.inet.helpdesk.plugins.forms.server.api.model.FormDir;
import com.inet.id.GUID;
import com.inet.remote.gui.angular.usersorgroupsselection.UsersOrGroupsSelection;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public class MutableFolder
{

  private GUID id;

  private String name;

  // one-to-parent relation
  private MutableFolder parent;

  // one-to-many relation
  private List<MutableFolder> children = new CopyOnWriteArrayList<>();

  /**
   * Starts empty, but setSharings can replace it with any list or with null.
   */
  private List<UsersOrGroupsSelection.SelectedMember> sharings = new CopyOnWriteArrayList<>();

  public MutableFolder( GUID id, String name )
  {
    super();
    this.id = id;
    this.name = name;
  }

  public String getName()
  {
    return name;
  }

  public void setName( String name )
  {
    this.name = name;
  }

  public MutableFolder getParent()
  {
    return parent;
  }

  public void setParent( MutableFolder parent )
  {
    this.parent = parent;
  }

  public List<MutableFolder> getChildren()
  {
    return children;
  }

  /**
   * @param children list to be set
   */
  public void setChildren( List<MutableFolder> children )
  {
    this.children = children;
  }

  /**
   * @return the sharings
   */
  @Nullable
  public List<UsersOrGroupsSelection.SelectedMember> getSharings()
  {
    return sharings;
  }

  public void setSharings( @Nullable List<UsersOrGroupsSelection.SelectedMember> sharings )
  {
    this.sharings = sharings;
  }

  public GUID getId()
  {
    return id;
  }

  /**
   * Clones this folder and its sub folders into immutable structure
   * 
   * @return the cloned structure
   */
  public FormDir toImmutable()
  {
    // Recurses through all children, so the result is a full copy of the subtree; the parent id is
    // null only for a node without a parent.
    List<FormDir> childs = children.stream()
                                   .map( MutableFolder::toImmutable )
                                   .collect( Collectors.toList() );
    return new FormDir( name, id, parent == null ? null : parent.getId(), childs, sharings );
  }

  /**
   * Recursive find a sub folder with the given id
   * 
   * @param folderId the id to find
   * 
   * @return the folder
   */
  @Nullable
  public MutableFolder find( GUID folderId )
  {
    // Checks this node first, then each child subtree in list order, returning the first match or
    // null; the whole subtree is visited when the id is absent.
    if( id.equals( folderId ) )
    {
      return this;
    }

    Optional<MutableFolder> findFirst = children.stream()
                                                .map( f -> f.find( folderId ) )
                                                .filter( Objects::nonNull )
                                                .findFirst();
    if( findFirst.isPresent() )
    {
      return findFirst.get();
    }
    return null;
  }
}
