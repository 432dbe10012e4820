/*
 * Keeps the help desk forms and their folder tree in memory and mirrors every change to JSON
 * entries under "forms/forms" and "forms/folders" in the recovery-enabled persistence. The
 * constructor runs init, which reads all stored forms into a concurrent map keyed by GUID. It then
 * rebuilds the folder tree from the parent ids stored with each folder, and creates a root shared
 * with all users when none is stored. Form writes go to storage first, then to the map, then to
 * icon and field image entries, which are named from the form id so they can be found and pruned
 * by search. Folder operations locate nodes with MutableFolder.find from the root and hand out
 * immutable FormDir copies.
 */
package com.inet.helpdesk.plugins.forms.server.internal;

import com.inet.error.PersistenceException;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.plugins.forms.server.api.model.FormDir;
import com.inet.helpdesk.plugins.forms.server.api.model.FormField;
import com.inet.helpdesk.plugins.forms.server.api.model.HDForm;
import com.inet.helpdesk.plugins.forms.server.api.model.IconProvider;
import com.inet.helpdesk.plugins.forms.server.internal.persistence.PersistedFolder;
import com.inet.helpdesk.plugins.forms.server.internal.persistence.PersistedForm;
import com.inet.helpdesk.plugins.forms.server.internal.persistence.PersistenceIconProvider;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.lib.util.IOFunctions;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.remote.gui.angular.usersorgroupsselection.UsersOrGroupsSelection;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.ui.Type;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

/**
 * Persistence Layer for the forms and its folder structure
 *
 */
public class FormsPersistence
{

  /**
   * Set by init, and every folder lookup starts here through find, so a folder not reachable from
   * this node is invisible to the other methods.
   */
  private MutableFolder rootFolder; // this structure should not leak outside the persistence layer

  /**
   * Cache of parsed forms keyed by form id; init replaces it as a whole once loading is finished.
   */
  private Map<GUID, PersistedForm> formulars;

  private Persistence persistence = Persistence.getRecoveryEnabledInstance();

  private PersistenceEntry persistence_forms = persistence.resolve( "forms/forms" );

  private PersistenceEntry persistence_folders = persistence.resolve( "forms/folders" );

  public FormsPersistence()
  {
    init();
  }

  void init()
  {
    // Filled as a local map and assigned to the field only at the end of init, so the field never
    // holds a half-loaded set.
    ConcurrentHashMap<GUID, PersistedForm> formulars = new ConcurrentHashMap<>();
    persistence_forms.getChildren().forEach( formEntry -> {
      // Only "<id>.json" entries describe forms; icon and image entries stored in the same
      // directory are skipped here.
      if( !formEntry.getName().endsWith( ".json" ) )
      {
        return;
      }
      GUID id = null;
      try
      {
        // Strips the five characters of ".json" and parses the rest, so "N.json" gives the id
        // parsed from N; a name that does not parse leaves id null and the entry is skipped.
        id = GUID.valueOf( formEntry.getName().substring( 0, formEntry.getName().length() - 5 ) );
      }
      catch( IllegalArgumentException e )
      {
        //
      }
      if( id == null )
      {
        return;
      }
      try (InputStream in = formEntry.getInputStream())
      {
        PersistedForm form = new Json().fromJson( in, PersistedForm.class );
        formulars.put( id, form );
        // Fields that carry an image extension get their image provider reattached from the stored
        // image entry, using the id inside the parsed form.
        form.getSections().forEach( s -> s.getFields().forEach( f -> restoreImageFromPersistence( form.getId(), f ) ) );
      }
      catch( JsonException ex )
      {
        // Unparseable JSON is logged and its entry deleted, so it is not hit again on the next
        // load; an IOException only logs and keeps the entry.
        HDLogger.warn( "Form " + id + " is corrupted and is discarded" );
        HDLogger.warn( ex );
        try
        {
          formEntry.deleteValue();
        }
        catch( Exception ex2 )
        {
          HDLogger.error( ex2 );
        }
      }
      catch( IOException e )
      {
        HDLogger.error( "Form " + id + " cannot be read" );
        HDLogger.error( e );
      }
    } );

    // Reset so that a repeated init does not keep an old root; if no stored folder lacks a parent
    // it stays null and a new root is made below.
    rootFolder = null;
    Map<GUID, MutableFolder> folders = new HashMap<>();
    // Entries arrive in any order, so a child read before its parent is parked here under the
    // parent id; for example child C read before parent P waits under P's id until P is read and
    // adopts it.
    Map<GUID, List<MutableFolder>> parentToChildMap = new HashMap<>();
    persistence_folders.getChildren().forEach( folderEntry -> {
      if( !folderEntry.getName().endsWith( ".json" ) )
      {
        return;
      }
      GUID id = null;
      try
      {
        id = GUID.valueOf( folderEntry.getName().substring( 0, folderEntry.getName().length() - 5 ) );
      }
      catch( IllegalArgumentException e )
      {
        //
      }
      if( id == null )
      {
        return;
      }
      try (InputStream in = folderEntry.getInputStream())
      {
        PersistedFolder folder = new Json().fromJson( in, PersistedFolder.class );
        MutableFolder mutableFolder = new MutableFolder( id, folder.getName() );
        mutableFolder.setSharings( folder.getSharings() );
        if( folder.getParent() != null )
        {
          GUID parentID = folder.getParent();
          MutableFolder parentFolder = folders.get( parentID );
          if( parentFolder != null )
          {
            parentFolder.getChildren().add( mutableFolder );
            mutableFolder.setParent( parentFolder );
          }
          else
          {
            List<MutableFolder> children = parentToChildMap.computeIfAbsent( parentID, k -> new ArrayList<>() );
            children.add( mutableFolder );
          }
        }
        else
        {
          // A folder without a parent becomes the root; if several have none, the last one read
          // wins.
          rootFolder = mutableFolder;
        }

        folders.put( id, mutableFolder );

        // Adopts children that were read before this folder and parked under its id.
        List<MutableFolder> list = parentToChildMap.get( id );
        if( list != null )
        {
          list.forEach( sub -> {
            mutableFolder.getChildren().add( sub );
            sub.setParent( mutableFolder );
          } );
        }
      }
      catch( JsonException ex )
      {
        HDLogger.error( "Folder " + id + " is corrupted and is discarded" );
        HDLogger.error( ex );
        try
        {
          folderEntry.deleteValue();
        }
        catch( Exception ex2 )
        {
          HDLogger.error( ex2 );
        }
      }
      catch( IOException e )
      {
        HDLogger.error( "Folder " + id + " cannot be read" );
        HDLogger.error( e );
      }
    } );

    // With no stored root, a root named "" is created, shared with the all-users group, and saved
    // at once so the next init finds it.
    if( rootFolder == null )
    {
      rootFolder = new MutableFolder( GUID.generateNew(), "" );
      rootFolder.setSharings( List.of( new UsersOrGroupsSelection.SelectedMember( Type.group, UsersAndGroups.GROUPID_ALLUSERS ) ) );
      saveFolderInDB( rootFolder );
    }

    this.formulars = formulars;
  }

  /**
   * @param form Form to be added in persistence
   */
  public void addForm( HDForm form )
  {
    // Same path as an update: the entry is written under the form's id, so adding an existing id
    // overwrites it.
    updateForm( form );

  }

  /**
   * @param formID of the form
   * @return Form with the given id, or null
   */
  @Nullable
  public HDForm getForm( GUID formID )
  {
    PersistedForm form = formulars.get( formID );
    if( form == null )
    {
      return null;
    }
    // The icon provider is only created when the stored icon entry exists; otherwise the form is
    // returned with a null icon.
    IconProvider icon = null;
    if( form.getIconName() != null )
    {
      PersistenceEntry entry = persistence_forms.resolve( form.getIconName() );
      if( entry.exists() )
      {
        icon = new PersistenceIconProvider( entry, () -> form.getIconName() );
      }
    }
    return new HDForm( form.getName(), formID, form.getParentFolderId(), form.getTitle(), form.getSections(),
                       form.isActivated(), icon, form.getSubmitType(), form.isShowOnStartPage(),
                       form.getStartPageLinkName(), form.getStartPageLinkDescription(), form.isUseFormLogo(),
                       form.getMaxAttachmentSizeMb() );
  }

  /**
   * Updates or adds the given form.
   * 
   * @param formular the form to write
   */
  public void updateForm( HDForm formular )
  {
    PersistedForm newPersistedForm = new PersistedForm( formular );
    PersistenceEntry entry = persistence_forms.resolve( newPersistedForm.getId().toString() + ".json" );
    try (OutputStream out = entry.getOutputStream())
    {
      new Json().toJson( newPersistedForm, out );
    }
    catch( IOException e )
    {
      throw new PersistenceException( e );
    }

    // The previous cached form is fetched before it is replaced so its icon name can be compared
    // with the new one.
    PersistedForm oldForm = formulars.get( formular.getId() );
    formulars.put( formular.getId(), newPersistedForm );

    // Removes the old icon entry when the name changed, including when the new form has no icon
    // name at all.
    if( oldForm != null && oldForm.getIconName() != null
        && !oldForm.getIconName().equals( newPersistedForm.getIconName() ) )
    {
      PersistenceEntry resolve = persistence_forms.resolve( oldForm.getIconName() );
      resolve.deleteValue();
    }

    // A PersistenceIconProvider already reads from storage and is not copied again; any other
    // provider's stream is copied into the entry named by the new icon name.
    if( formular.getIcon() != null && !( formular.getIcon() instanceof PersistenceIconProvider ) )
    {
      PersistenceEntry iconEntry = persistence_forms.resolve( newPersistedForm.getIconName() );

      try (OutputStream out = iconEntry.getOutputStream();
          InputStream in = formular.getIcon().openStream())
      {
        IOFunctions.copyData( in, out );
      }
      catch( IOException e )
      {
        throw new PersistenceException( e );
      }
    }

    // Collects the image entry names the new form still refers to; the cleanup loop at the end
    // deletes every other image entry of this form.
    Set<String> knownImages = new HashSet<>();
    newPersistedForm.getSections().forEach( s -> s.getFields().forEach( f -> {
      String imageextension = (String)f.getValues().get( "imageextension" );
      if( imageextension != null && f.getImage() != null )
      {
        String imagename = getImageFileName( formular.getId(), f, imageextension );
        knownImages.add( imagename );

        if( !( f.getImage() instanceof PersistenceIconProvider ) )
        {
          PersistenceEntry iconEntry = persistence_forms.resolve( imagename );

          try (OutputStream out = iconEntry.getOutputStream();
              InputStream in = f.getImage().openStream())
          {
            IOFunctions.copyData( in, out );
          }
          catch( IOException e )
          {
            throw new PersistenceException( e );
          }

          // convert a normal IconProvider to a PersistenceIconProvider after it was persisted
          restoreImageFromPersistence( newPersistedForm.getId(), f );
        }
      }
    } ) );

    // cleanup
    for( PersistenceEntry imageEntry : persistence_forms.search( formular.getId().toString() + "_image_*" ) )
    {
      // For example, changing a field's extension from png to jpg leaves "<id>_image_<key>.png"
      // unreferenced, and it is deleted here.
      if( !knownImages.contains( imageEntry.getName() ) )
      {
        imageEntry.deleteValue();
      }
    }

  }

  /**
   * Builds "<formId>_image_<fieldKey>.<ext>", for form G, key "logo" and extension "png" giving
   * "G_image_logo.png"; the "<formId>_image_" prefix is what the cleanup searches match.
   */
  public static String getImageFileName( GUID formId, FormField f, String imageextension )
  {
    return formId.toString() + "_image_" + f.getKey() + "." + imageextension;
  }

  /**
   * Only acts on fields with an "imageextension" value; when the image entry is missing it passes
   * null to restoreIcon.
   */
  private void restoreImageFromPersistence( GUID formId, FormField field )
  {
    String ext = (String)field.getValues().get( "imageextension" );
    if( ext != null )
    {
      IconProvider icon = null;
      String imagename = getImageFileName( formId, field, ext );
      PersistenceEntry entry = persistence_forms.resolve( imagename );
      if( entry.exists() )
      {
        icon = new PersistenceIconProvider( entry, () -> imagename );
      }
      field.restoreIcon( icon );
    }
  }

  /**
   * Delete this form
   * 
   * @param formID to delete
   */
  public void deleteForm( GUID formID )
  {
    // Storage is cleared before the cache entry is removed because deleteFormFromDB reads the
    // cached form to learn its icon name.
    deleteFormFromDB( formID );
    formulars.remove( formID );
  }

  private void deleteFormFromDB( GUID formID )
  {
    PersistedForm oldForm = formulars.get( formID );
    if( oldForm != null && oldForm.getIconName() != null )
    {
      PersistenceEntry resolve = persistence_forms.resolve( oldForm.getIconName() );
      resolve.deleteValue();
    }
    // Removes all field images of the form by name prefix, whether or not the cached form still
    // lists them.
    for( PersistenceEntry imageEntry : persistence_forms.search( formID.toString() + "_image_*" ) )
    {
      imageEntry.deleteValue();
    }

    PersistenceEntry entry = persistence_forms.resolve( formID.toString() + ".json" );
    entry.deleteValue();
  }

  /**
   * @return the root folder
   */
  public FormDir getRootFolder()
  {
    // Copies the whole tree on each call, so callers cannot change the internal structure.
    return rootFolder.toImmutable();
  }

  /**
   * @param folderID the id of the folder to find
   * @return immutable folder with the given id
   */
  public FormDir getFolder( GUID folderID )
  {
    // Returns null when no folder in the tree has the given id.
    MutableFolder folder = rootFolder.find( folderID );
    if( folder != null )
    {
      return folder.toImmutable();
    }
    return null;
  }

  /**
   * Create a folder. Only the name, the parent id and the sharings of the given folder are used.
   * 
   * @param dir that is to copy an persist
   * @return GUID of the new folder
   */
  public GUID createFolder( FormDir dir )
  {
    // The parent must already be in the tree; the new folder always gets a fresh GUID, whatever id
    // the given dir carries.
    MutableFolder parentFolder = rootFolder.find( dir.getParentId() );
    if( parentFolder == null )
    {
      throw new IllegalArgumentException( "Parent folder does not exist: " + dir.getParentId() );
    }

    MutableFolder mutableFolder = new MutableFolder( GUID.generateNew(), dir.getName() );
    mutableFolder.setParent( parentFolder );
    mutableFolder.setSharings( dir.getSharings() );
    // The folder is linked into the tree before it is saved, so saveFolderInDB sees its parent.
    parentFolder.getChildren().add( mutableFolder );
    saveFolderInDB( mutableFolder );
    return mutableFolder.getId();
  }

  private void saveFolderInDB( MutableFolder mutableFolder )
  {
    // Each folder is stored as its own "<id>.json" entry, built from the mutable folder's current
    // state.
    PersistenceEntry resolve = persistence_folders.resolve( mutableFolder.getId().toString() + ".json" );
    try
    {
      try (OutputStream out = resolve.getOutputStream())
      {
        new Json().toJson( new PersistedFolder( mutableFolder ), out );
      }
    }
    catch( IOException e )
    {
      throw new PersistenceException( e );
    }
  }

  /**
   * @param folderId id of the folder to update
   * @param newParent GUID of the new parent folder, may be the same as the existing parent id
   * @param newName of the folder, ignored for the root folder
   * @param sharings new permissions
   */
  public void updateFolder( GUID folderId, GUID newParent, String newName, List<UsersOrGroupsSelection.SelectedMember> sharings )
  {
    MutableFolder folder = rootFolder.find( folderId );
    if( folder == null )
    {
      throw new IllegalArgumentException( "Folder does not exist: " + folderId );
    }
    // For the root, name and parent stay unchanged and only the sharings are replaced.
    if( folder != rootFolder )
    {
      if( !Objects.equals( folder.getParent().getId(), newParent ) )
      {
        MutableFolder newParentfolder = rootFolder.find( newParent );
        if( newParentfolder == null )
        {
          throw new IllegalArgumentException( "New parent not exist: " + newParent );
        }
        // find searches the moved folder's own subtree, itself included, so a target inside it is
        // rejected because the move would cut the subtree off from the root.
        if( folder.find( newParent ) != null )
        {
          throw new IllegalArgumentException( "Folder cannot be moved into itself or its subfolders: " + newParent );
        }

        // Both links change in memory: the folder leaves its old parent's child list, joins the
        // new one and points to its new parent.
        folder.getParent().getChildren().remove( folder );

        newParentfolder.getChildren().add( folder );
        folder.setParent( newParentfolder );
      }

      folder.setName( newName );
    }

    folder.setSharings( sharings );

    saveFolderInDB( folder );
  }

  /**
   * @param folderID to delete.
   */
  public void deleteFolder( GUID folderID )
  {
    MutableFolder folder = rootFolder.find( folderID );
    if( folder == null )
    {
      throw new IllegalArgumentException( "Folder does not exist: " + folderID );
    }

    // The root is the only folder without a parent, and deleting it is refused.
    if( folder.getParent() == null )
    {
      throw new IllegalArgumentException( "Cannot delete the root: " + folderID );
    }
    // Detached first so that lookups from the root no longer reach the folder, then its stored
    // entries are removed.
    folder.getParent().getChildren().remove( folder );
    deleteFolderRecursive( folder );
  }

  /**
   * Deletes the stored entries of all descendants first, then the folder's own entry; the
   * in-memory child lists are left as they are.
   */
  private void deleteFolderRecursive( MutableFolder folder )
  {
    for( MutableFolder child : folder.getChildren() )
    {
      deleteFolderRecursive( child );
    }

    PersistenceEntry entry = persistence_folders.resolve( folder.getId().toString() + ".json" );
    entry.deleteValue();
  }

  /**
   * @param folderID the id of the folder
   * @return the forms directly in the given folder
   */
  public List<HDForm> getFormsInFolder( GUID folderID )
  {
    // Filters the cached forms by parent folder id and rebuilds each through getForm, so icons are
    // resolved the same way as for a single form.
    return formulars.values()
                    .stream()
                    .filter( f -> f.getParentFolderId().equals( folderID ) )
                    .map( pf -> getForm( pf.getId() ) )
                    .toList();
  }

  /**
   * @return all forms
   */
  public List<HDForm> getAllForms()
  {
    return formulars.values().stream().map( pf -> getForm( pf.getId() ) ).toList();
  }

}
