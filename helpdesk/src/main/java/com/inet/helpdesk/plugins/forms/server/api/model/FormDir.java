package com.inet.helpdesk.plugins.forms.server.api.model;

import com.inet.id.GUID;
import com.inet.remote.gui.angular.usersorgroupsselection.UsersOrGroupsSelection;
import com.inet.remote.gui.modules.importexport.ExportableWidget;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

/**
 * Structure of a folder with forms. Folder are able to e shared with users to grant permission.
 */
@Immutable
public class FormDir implements ExportableWidget
{

  /**
   * There are no setters. After construction, the only state change is through the lists copied in
   * the constructors.
   */
  private String name;

  private GUID folderID;

  @Nullable
  private GUID parentId;

  @Nonnull
  private List<FormDir> children = new ArrayList<>();

  @Nullable
  private List<UsersOrGroupsSelection.SelectedMember> sharings;

  /**
   * Create a new folder.
   *
   * @param name the name of the new folder
   * @param parent the parent of the folder
   */
  public FormDir( String name, @Nonnull GUID parent )
  {
    this( name, parent, null );
  }

  /**
   * Create a new folder.
   *
   * @param name the name of the new folder
   * @param parent the parent of the folder
   * @param sharings the new folders sharing
   */
  public FormDir( String name, @Nonnull GUID parent, List<UsersOrGroupsSelection.SelectedMember> sharings )
  {
    // The short constructors require a parent but never set folderID, so it stays null. find()
    // calls folderID.equals, so it needs a folder built with the full constructor.
    Objects.requireNonNull( parent );
    this.name = name;
    this.parentId = parent;
    if( sharings != null )
    {
      // The list is copied so later changes to the caller's list do not reach this folder. A null
      // argument keeps sharings null, so getSharings can report "none set" separately from an
      // empty list.
      this.sharings = new ArrayList<>( sharings );
    }
  }

  /**
   * Create a folder with all its data.
   *
   * @param name the name of the folder
   * @param folderID the id of the folder
   * @param parentId the id of the parent folder
   * @param children the sub folders
   * @param sharings the folders sharing
   */
  public FormDir( String name, GUID folderID, @Nullable GUID parentId, @Nonnull List<FormDir> children,
                  @Nullable List<UsersOrGroupsSelection.SelectedMember> sharings )
  {
    this.name = name;
    this.folderID = folderID;
    this.parentId = parentId;
    if( sharings != null )
    {
      this.sharings = new ArrayList<>( sharings );
    }
    // Children are copied, so a null list throws NullPointerException here.
    this.children = new ArrayList<>( children );
  }

  /**
   * @return the id of the parent folder
   */
  public GUID getParentId()
  {
    return parentId;
  }

  /**
   * @return the sub folders
   */
  public List<FormDir> getChildren()
  {
    // This is a read-only view over the internal copy. Callers cannot add or remove subfolders
    // through it.
    return Collections.unmodifiableList( children );
  }

  /**
   * @return the name of the folder
   */
  public String getName()
  {
    return name;
  }

  /**
   * @return the id of this folder
   */
  public GUID getFolderID()
  {
    return folderID;
  }

  /**
   * Gets the {@link #sharings} for this directory.
   *
   * @return unmodifiable sharings or null, if none are set
   */
  @Nullable
  public List<UsersOrGroupsSelection.SelectedMember> getSharings()
  {
    // Null is passed through unchanged, so an unset sharing and an empty sharing stay
    // distinguishable.
    return sharings == null ? null : Collections.unmodifiableList( sharings );
  }

  /**
   * Search recursive the folder structure from starting folder for a folder by id.
   *
   * @param folderId id of the folder to find
   * @return the folder or null, if not found
   */
  @Nullable
  public FormDir find( GUID folderId )
  {
    // The search is depth-first. This folder is tested before its children, and children are
    // searched in list order.
    if( this.folderID.equals( folderId ) )
    {
      return this;
    }
    // The stream is lazy, so findFirst stops at the first child subtree that returns a match.
    // Later siblings are not searched.
    Optional<FormDir> findFirst = children.stream().map( f -> f.find( folderId ) )
                                          .filter( Objects::nonNull )
                                          .findFirst();
    if( findFirst.isPresent() )
    {
      return findFirst.get();
    }
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public GUID getId()
  {
    // The export id is the folder id, so it is null for folders built with the short constructors.
    return folderID;
  }
}
