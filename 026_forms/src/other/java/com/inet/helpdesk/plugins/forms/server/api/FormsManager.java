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
 * A Manager to manage forms. Allows to add, edit and remove forms as well as to use the forms for creation, action or custom rules.
 * Each form might only exist once. If you want to use a form from the gui, use the same object instance by calling getForm.
 * Then use the {@link #updateForm(HDForm)} to write it back to the plugin.
 */
public interface FormsManager
{
  /**
   * @param formID the id of the form
   * @return the found from from the plugin
   */
  @Nullable
  HDForm getForm( GUID formID );

  /**
   * Create a form.
   *
   * @param form form to create
   * @param sendNotification true, if notifications should be send to the users which are affected by the new form or folder
   * @return the id of the new created form
   */
  GUID createForm( HDForm form, boolean sendNotification );

  /**
   * Create a form and send notifications to the users which are affected by the new form.
   *
   * @param form form to create
   * @return the id of the new created form
   */
  default GUID createForm( HDForm form )
  {
    // Notifications are on by default. Call the two-argument overload with false to create a form
    // silently.
    return createForm( form, true );
  }

  /**
   * Update a form.
   *
   * @param form to update
   */
  default void updateForm( HDForm form )
  {
    // This mirrors createForm(HDForm): the single-argument update always notifies the users
    // affected by changed folders. Code that writes back a form obtained from getForm without
    // wanting notifications must call updateForm(form, false) directly.
    updateForm( form, true );
  }

  /**
   * Update a form.
   *
   * @param form to update
   * @param sendNotification true, when notifications should be send to the users which are affected by the changed folders
   */
  void updateForm( HDForm form, boolean sendNotification );

  /**
   * Remove a form.
   *
   * @param formID the id of the form to remove
   */
  void deleteForm( GUID formID );

  /**
   * Apply a form to a ticket or to ticket creation.
   *
   * @param jsFormData javascript data as created by the js method generateDataString
   * @param formID guid of the form
   * @param ticketID guid of the ticket to extend with the form
   * @param scope Ticket or TicketAction
   * @param extension arguments for apply form
   * @param readArgs changes
   * @param performValidation true, if values should be validated
   * @return Uid (applied form instance), -1 if nothing applied, -2 if validation failed, -3 if form can not be applied
   */
  int applyForm( Map<String, String> jsFormData, GUID formID, @Nullable GUID ticketID, int scope,
                 @Nullable ExtensionArguments extension, @Nullable ProcessingTime readArgs, boolean performValidation );

  /**
   * @return the structure of the folders
   */
  FormDir getFolderStructure();

  /**
   * @param folderID of the folder to get
   * @return the folder, null when not found
   */
  @Nullable
  FormDir getFolder( GUID folderID );

  /**
   * Create a new folder.
   *
   * @param folder the folder to create, it's parent is used for the location in the folder structure
   * @return the id of the new folder
   */
  GUID createFolder( FormDir folder );

  /**
   * Move a folder to another location in the folder structure.
   *
   * @param folderID the id of the folder to move
   * @param newParentID the id of the new parent folder
   * @param name the new name of the folder
   */
  void moveFolder( GUID folderID, GUID newParentID, String name );

  /**
   * Remove a folder. A folder must not contain any forms before it can be removed.
   *
   * @param folderID id of the folder to remove
   */
  void deleteFolder( GUID folderID );

  /**
   * List all forms in a viewable folder.
   *
   * @param folderID id of the folder
   * @return all forms which are in the folder
   */
  List<HDForm> listFormsInFolder( GUID folderID );

  /**
   * List all forms which can be viewed by the user, but does not have the permission to edit it.<br>
   * This method search only at the top level of the folder, it does not search in sub folders.
   *
   * @param folderID the id of the folder to get the shared forms
   * @return list of forms or an empty list
   */
  List<HDForm> listAnyViewableFormSharedInFolder( GUID folderID );

  /**
   * @return the singleton instance
   */
  static FormsManager getInstance()
  {
    // The interface has no implementation of its own. The instance comes from whichever plugin
    // registers FormsManager with ServerPluginManager, and it is looked up again on every call.
    // Unlike TaskPlannerNotifier.getInstance, this method is not annotated @Nullable.
    return ServerPluginManager.getInstance().getSingleInstance( FormsManager.class );
  }

  /**
   * Check if the current user can apply the form.
   *
   * @param formID the form to check
   * @throws TicketException if the current user is not allowed to apply the form.
   */
  void checkCanApplyForm( GUID formID );

  /**
   * Check if the current user can apply the form for the given tickets.
   *
   * @param formID the form to check
   * @param ticketID the optional ticket to extend via the form
   * @throws TicketException if the current user is not allowed to apply the form.
   */
  void checkCanApplyForm( GUID formID, @Nullable GUID ticketID );

  /**
   * @return the fixed UUID of the root folder that is used for the SharingFields
   */
  @Nonnull
  GUID getRootFolderID();

  /**
   * @return list of deleted and undeleted forms
   */
  List<HDForm> getAllForms();

  /**
   * Move a form to another folder.
   *
   * @param formID the id of the {@link HDForm}
   * @param parentFolderID the new parent folder
   */
  void moveForm( GUID formID, GUID parentFolderID );

  /**
   * Creates a copy of the whole folder structure including all the {@link HDForm}-configs.
   *
   * @param sourceFolderID id of the folder to copy
   * @param targetParentID location of the new structure
   */
  void copyFolder( @Nonnull GUID sourceFolderID, @Nonnull GUID targetParentID );

  /**
   * Updates a {@link FormDir} with the changed name and sharings to the database.
   *
   * @param folderID the {@link GUID} of the {@link FormDir} that should be updated
   * @param name the new name
   * @param sharings new or changed sharings
   */
  void updateFolder( @Nonnull GUID folderID, @Nonnull String name, @Nullable List<UsersOrGroupsSelection.SelectedMember> sharings );

}
