package com.inet.helpdesk.plugins.forms.server.api;

import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.model.argcontainers.ProcessingTime;
import com.inet.helpdesk.plugins.forms.server.api.model.FormDir;
import com.inet.helpdesk.plugins.forms.server.api.model.HDForm;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.usersorgroupsselection.UsersOrGroupsSelection;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * 
 * API which the FormsPlugin makes available.
 */
public interface FormsManager
{
  // ******************
  // * GENERAL ACCESS *
  // ******************

  /**
   * Get Singleton instance of {@link FormsManager}.
   *
   * @return FormsManager.
   */
  public static FormsManager getInstance()
  {
    // Whatever the plugin system registered for FormsManager.class is returned; nothing is cached
    // here, so every call asks the plugin manager again.
    ServerPluginManager pluginManager = ServerPluginManager.getInstance();
    // The lookup is keyed by the interface class, so callers get the registered implementation
    // rather than a new object.
    return pluginManager.getSingleInstance(FormsManager.class);
  }

  // ***********************
  // * FORM OPERATIONS *
  // ***********************

  public @Nullable
  HDForm getForm(GUID formId);

  /**
   * Creates and saves a new form in the FormsManager.
   *
   * @param formular The form to be saved in the FormsManager.
   * @param checkPermissions whether the permissions are checked.
   * @return The ID that was generated for the new form.
   */
  public GUID createForm(HDForm formular, boolean checkPermissions);

  /**
   * Creates and saves a new form in the FormsManager. Also checks permissions.
   *
   * @param formular The form to be saved in the FormsManager.
   * @return The ID that was generated for the new form.
   */
  public default GUID createForm(HDForm formular)
  {
    // Callers that omit the flag get permission checking, so skipping the checks has to be asked
    // for explicitly with false.
    return createForm(formular, true);
  }

  /**
   * Updates an existing form in the FormsManager.
   *
   * @param formular The existing form to be updated.
   */
  public default void updateForm(HDForm formular)
  {
    // Same default as createForm: the one-argument form always checks permissions.
    updateForm(formular, true);
  }

  /**
   * Updates an existing form in the FormsManager.
   *
   * @param formular The existing form to be updated.
   * @param checkPermissions whether the permissions are checked.
   */
  public void updateForm(HDForm formular, boolean checkPermissions);

  /**
   * Deletes an existing form from the FormsManager.
   *
   * @param formId The ID of the form to be deleted.
   */
  public void deleteForm(GUID formId);
  
  /**
   * Set an existing form from the FormsManager to another folder.
   *
   * @param formId The ID of the form.
   * @param targetFolderId The target folder where the form should be moved
   */
  public void moveForm(GUID formId, GUID targetFolderId);

  /**
   * Apply a form and create a ticket.
   *
   * @param formValues - Map containing all field keys and values of the form.
   * @param formKey - Form that should be applied.
   * @param ticketGuid - Ticket that should be used for the action of this form.
   * @param ticketNumber - the ticket number used if a new ticket is created.
   * @param extensionArguments - the ExtensionArguments used for the ticket actions if a ticket is created.
   * @param processingTime - the ProcessingTime used for the ticket actions if a ticket is created.
   * @param sendNotifications - send notifications
   * @return The ticket number for further work
   */
  public int applyForm( Map<String, String> formValues,
                        GUID formKey,
                        @Nullable GUID ticketGuid,
                        int ticketNumber,
                        @Nullable ExtensionArguments extensionArguments,
                        @Nullable ProcessingTime processingTime,
                        boolean sendNotifications );

  /**
   * Check if the user is allowed applying the given form.
   *
   * @param formGUID - the form to check.
   */
  public void checkCanApplyForm(GUID formGUID);

  /**
   * Check if the user is allowed editing the given ticket with the given form.
   *
   * @param formGUID - the form to check.
   * @param ticketGuid - the ticket to check
   */
  public void checkCanApplyForm(GUID formGUID, @Nullable GUID ticketGuid);



  // ***********************
  // * FolderS OPERATIONS *
  // ***********************

  /**
   * The folder structure.
   * 
   * @return a folder node containing all children and its forms.
   */
  public FormDir getFolderStructure();
  
  /**
   * Returns the folder with the given id.
   * 
   * @param folderId guid of the folder
   * @return FormDir
   */
  public @Nullable FormDir getFolder(GUID folderId);
  
  /**
   * Creates and saves a new folder in the FormsManager.
   * 
   * @param newFolder the folder to be created.
   * @return The ID that was generated for the new folder.
   */
  public GUID createFolder(FormDir newFolder);
  
  /**
   * Moves a existing folder.
   *
   * @param folderId The guid of the folder to move.
   * @param targetFolderGuid The guid of the target folder.
   * @param newFolderName The new name of the source folder.
   */
  public void moveFolder( GUID folderId, GUID targetFolderGuid, String newFolderName );
  
  /**
   * Deletes an existing folder from the FormsManager.
   *
   * @param folderId The guid of the folder to be deleted.
   */
  public void deleteFolder(GUID folderId);

  /**
   * Returns a list of forms that are in the given folder. These are only the forms in the folder and not its subfolders.
   * 
   * @param folderId guid of the folder
   * @return a list of forms that are in the given folder or an empty List
   */
  public List<HDForm> listFormsInFolder( GUID folderId );

  /**
   * return a guid of the root folder.
   * @return the guid of the root folder
   */
  @Nonnull
  public GUID getRootFolderID();

  /**
   * Returns a list of all forms.
   *
   * @return a list of all forms in this model. Possibly empty list.
   */
  public List<HDForm> getAllForms();

  /**
   * copy the folder from source to target folder
   * @param sourceFolderGUID - the folder to copy
   * @param targetFolderGUID - the folder to copy into
   */
  void copyFolder( @Nonnull GUID sourceFolderGUID, @Nonnull GUID targetFolderGUID );

  /**
   * Change the name and the member access list for a already existing folder
   *
   * @param folderGUID - the GUID for the folder we want to change
   * @param folderName - the new name for the folder
   * @param members - the member access list for the folder
   */
  void updateFolder( @Nonnull GUID folderGUID,
                     @Nonnull String folderName,
                     @Nullable List<UsersOrGroupsSelection.SelectedMember> members );

  /**
   * Change the properties for a already existing folder
   *
   * @param folderGUID - the GUID for the folder we want to change
   * @param parentFolderGUID - the GUID of the parent folder
   * @param folderName - the new name for the folder
   * @param members - the member access list for the folder
   */
  void updateFolder( @Nonnull GUID folderGUID,
                     @Nonnull GUID parentFolderGUID,
                     @Nonnull String folderName,
                     @Nullable List<UsersOrGroupsSelection.SelectedMember> members );

  /**
   * Retrieves a list of availlable forms within a specific folder.
   * If the user has the permissions to add/edit/review all forms this is also permitted
   * inside of not shared folders
   * 
   * @param folderGUID - the folder to list
   * @return list of shared forms, unshared forms when user is allowed to modify all forms
   */
  List<HDForm> listAnyViewableFormSharedInFolder( GUID folderGUID );
}
