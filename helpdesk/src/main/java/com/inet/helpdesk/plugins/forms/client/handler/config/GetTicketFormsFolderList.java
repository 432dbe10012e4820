/*
 * Builds a flat list of all form folders with an indent level, for a selection list. The root
 * comes first at level 0 under a localized label. A depth-first walk then adds each folder's
 * subfolders, sorted by name with the client locale's collator, each one level deeper than its
 * parent. Each option is tagged "emptyFolder" when the folder has neither subfolders nor forms,
 * and "folder" otherwise.
 */
package com.inet.helpdesk.plugins.forms.client.handler.config;

import com.inet.field.SelectOption;
import com.inet.helpdesk.plugins.forms.client.data.config.GetTicketFormsFolderListResponse;
import com.inet.helpdesk.plugins.forms.client.handler.AbstractTicketFormsHandler;
import com.inet.helpdesk.plugins.forms.server.FormsServerPlugin;
import com.inet.helpdesk.plugins.forms.server.api.FormsManager;
import com.inet.helpdesk.plugins.forms.server.api.model.FormDir;
import com.inet.http.servlet.ClientLocale;
import com.inet.plugin.ServerPluginManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The service for listing all ticket form folders in the application.
 *
 */
public class GetTicketFormsFolderList extends AbstractTicketFormsHandler<Void, GetTicketFormsFolderListResponse>
{

  @Override
  public GetTicketFormsFolderListResponse handle( HttpServletRequest req,
                                                  HttpServletResponse resp,
                                                  Void payload ) throws IOException
  {
    FormsManager formsManager = ServerPluginManager.getInstance().getSingleInstance( FormsManager.class );
    ArrayList<SelectOption> subOptions = new ArrayList<>();

    FormDir rootFolder = formsManager.getFolderStructure();
    // The root only counts as empty when it has no direct forms and no child folders; forms
    // further down are not checked.
    boolean hasNoForms = formsManager.listFormsInFolder( rootFolder.getFolderID() ).isEmpty();
    subOptions.add( new SelectOption( rootFolder.getFolderID().toString(), FormsServerPlugin.MSG_CLIENT.getMsg( "ticketforms.folder.root" ),
                                      rootFolder.getChildren().isEmpty() && hasNoForms ? "emptyFolder" : "folder", 0 ) );
    browseFolder( rootFolder, subOptions, 1, formsManager );

    return new GetTicketFormsFolderListResponse( subOptions );
  }

  /**
   * Add all sub-folders of the given folder to the suboptions array.
   *
   * @param parentFolder The forms folder
   * @param subOptions the represented folder options
   * @param level the indent level
   * @param manager the forms manager
   */
  private void browseFolder( FormDir parentFolder, ArrayList<SelectOption> subOptions, int level, FormsManager manager )
  {
    // The children are copied before sorting so the list held by the FormDir is not reordered.
    List<FormDir> subFolders = new ArrayList<>( parentFolder.getChildren() );
    // Collator ordering follows the request locale, so accented and mixed-case names sort as users
    // of that language expect rather than by raw character codes.
    subFolders.sort( Comparator.comparing( FormDir::getName, Collator.getInstance( ClientLocale.getThreadLocale() ) ) );
    for( FormDir folder : subFolders )
    {
      boolean hasNoForms = manager.listFormsInFolder( folder.getFolderID() ).isEmpty();
      subOptions.add( new SelectOption( folder.getFolderID().toString(), folder.getName(),
                                        folder.getChildren().isEmpty() && hasNoForms ? "emptyFolder" : "folder", level ) );
      // Recursing right after adding a folder places its descendants directly below it. Example:
      // root (0), "A" (1), "A/x" (2), "B" (1). Each folder costs one listFormsInFolder call.
      browseFolder( folder, subOptions, level + 1, manager );
    }
  }

  public String getMethodName()
  {
    return "ticketforms.getformsfolderlist";
  }

}
