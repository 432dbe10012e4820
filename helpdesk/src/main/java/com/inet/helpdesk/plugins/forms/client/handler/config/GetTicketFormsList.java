package com.inet.helpdesk.plugins.forms.client.handler.config;

import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.plugins.forms.client.data.config.GetTicketFormsListRequest;
import com.inet.helpdesk.plugins.forms.client.data.config.GetTicketFormsListResponse;
import com.inet.helpdesk.plugins.forms.client.data.model.FormDescription;
import com.inet.helpdesk.plugins.forms.client.data.model.FormFolderDescription;
import com.inet.helpdesk.plugins.forms.client.handler.AbstractTicketFormsHandler;
import com.inet.helpdesk.plugins.forms.server.api.FormsManager;
import com.inet.helpdesk.plugins.forms.server.api.model.FormDir;
import com.inet.helpdesk.plugins.forms.server.api.model.FormExecutionInfo;
import com.inet.helpdesk.plugins.forms.server.api.model.HDForm;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Stack;

import javax.annotation.Nonnull;

/**
 * The service for listing all ticket forms in the application.
 *
 */
public class GetTicketFormsList extends AbstractTicketFormsHandler<GetTicketFormsListRequest, GetTicketFormsListResponse>
{

  /**
   * Lists the forms and subfolders of the requested folder, or of the root when no folder id is
   * given, optionally filtered by a case-insensitive name search.
   */
  @Override
  public GetTicketFormsListResponse handle( HttpServletRequest req,
                                            HttpServletResponse resp,
                                            GetTicketFormsListRequest payload ) throws IOException
  {
    ArrayList<FormDescription> formList = new ArrayList<>();
    ArrayList<FormFolderDescription> foldersList = new ArrayList<>();
    Stack<FormFolderDescription> folderBreadcrumbs = new Stack<>();

    FormsManager manager = ServerPluginManager.getInstance().getSingleInstance( FormsManager.class );

    String folderId = payload.getFormFolderId();
    List<HDForm> forms = null;
    List<FormDir> subfolders = null;
    String searchTerm = payload.getSearchTerm();
    FormDir rootFolder = manager.getFolderStructure();

    if( !StringFunctions.isEmpty( folderId ) )
    {
      GUID folderGuid = GUID.valueOf( folderId );

      FormDir folder = manager.getFolder( folderGuid );
      // For an unknown folder id, forms and subfolders stay null, so the response lists nothing
      // and still carries the requested id.
      if( folder != null )
      {
        // When the folder or any ancestor matches the search term, everything below it counts as
        // matching.
        if( hasParentMatch( searchTerm, folder, manager ) )
        {
          searchTerm = ""; // do not filter further, return all forms in this folder and all subfolders!
        }
        forms = new ArrayList<>( manager.listFormsInFolder( folderGuid ) );
        subfolders = folder.getChildren();
      }
      // Breadcrumbs are built only for an explicit folder id, so they stay empty at the root.
      getFolderBreadCrumbs( folderGuid, folderBreadcrumbs, manager );
    }
    else
    {
      forms = new ArrayList<>( manager.listFormsInFolder( rootFolder.getFolderID() ) );
      subfolders = rootFolder.getChildren();
      // Reporting the root id keeps the response's current folder set even when none was
      // requested.
      folderId = rootFolder.getFolderID().toString();
    }

    // With getAllForms the forms of the whole subtree are added, and the folder list further down
    // stays empty.
    if(payload.isGetAllForms() && forms != null)
    {
      addFormsFromSubfolders( forms, searchTerm, subfolders, manager );
    }

    //add forms from current folder filtered via searchTerm
    if( forms != null )
    {
      for( HDForm ticketForm : forms )
      {
        boolean hasErrors = false;
        // Any failure during validation, including errors, only flags the form; it is still
        // listed.
        try
        {
          ticketForm.validate();
        }
        catch( Throwable t )
        {
          hasErrors = true;
        }
        // submit type 2: form modifies an existing ticket
        if( payload.isModifyOnly() && ticketForm.getSubmitType() != 2 )
        {
          continue;
        }
        GUID ticketGUID = null;
        // A ticket id of 0 or less means no ticket, and the execution info then carries a null
        // ticket GUID.
        if( payload.getIncludeExecutionIDsForTicket() > 0 )
        {
          TicketVO ticket = TicketManager.getReader().getTicket( payload.getIncludeExecutionIDsForTicket() );
          ticketGUID = ticket.getAttribute( Tickets.ATTRIBUTE_TICKET_GUID );
        }
        // The match is a case-insensitive substring test on the form name, for example "vac"
        // matches "Vacation Request".
        if( !StringFunctions.isEmpty( searchTerm ) )
        {
          if( !ticketForm.getName().toLowerCase().contains( searchTerm.toLowerCase() ) )
          {
            continue;
          }
        }
        String executionInfoId = new FormExecutionInfo( ticketGUID, ticketForm.getId() ).toEncodedString();
        FormDescription formDescription = new FormDescription( ticketForm.getId(), ticketForm.getName(), ticketForm.getTitle(), hasErrors,
                                                               ticketForm.isActivated(), ticketForm.getIcon() != null,
                                                               ticketForm.getSubmitType(), executionInfoId );
        formList.add( formDescription );
      }
    }

    // add folders
    if( subfolders != null && !payload.isGetAllForms() )
    {
      for( FormDir subfolder : subfolders )
      {
        // A subfolder is shown when its name, one of its forms or anything below it matches.
        if( StringFunctions.isEmpty( searchTerm ) || isMatchingFolder( searchTerm, subfolder, manager ) )
        {
          foldersList.add( new FormFolderDescription( subfolder.getFolderID().toString(), subfolder.getName(),
                                                      !subfolder.getChildren().isEmpty(),
                                                      !manager.listFormsInFolder( subfolder.getFolderID() ).isEmpty(),
                                                      subfolder.getSharings() ) );
        }
      }
    }

    // Forms sort by the client-locale collator; equal names fall back to the id string so the
    // order stays stable.
    formList.sort( new Comparator<FormDescription>()
    {
      public int compare( FormDescription o1, FormDescription o2 )
      {
        int compare = Collator.getInstance( ClientLocale.getThreadLocale() ).compare( o1.getName(), o2.getName() );
        if( compare == 0 )
        {
          compare = o1.getId().toString().compareTo( o2.getId().toString() );
        }
        return compare;
      }
    } );
    // Folders sort case-insensitively by name, not with the locale collator, and ties fall back to
    // the id string.
    foldersList.sort( new Comparator<FormFolderDescription>()
    {
      public int compare( FormFolderDescription o1, FormFolderDescription o2 )
      {
        int compare = String.CASE_INSENSITIVE_ORDER.compare( o1.getName(), o2.getName() );
        if( compare == 0 )
        {
          compare = o1.getId().toString().compareTo( o2.getId().toString() );
        }
        return compare;
      }
    } );
    return new GetTicketFormsListResponse( folderId, rootFolder.getFolderID().toString(), formList, foldersList, folderBreadcrumbs );
  }

  /**
   * Add all sub-folder ticket forms that match the search term.
   *
   * @param forms All forms of all folders that match the search criteria.
   * @param searchTerm The search term.
   * @param subfolders The folders to browse through to find matching entries.
   * @param manager The ticket form manager.
   */
  private void addFormsFromSubfolders( List<HDForm> forms, String searchTerm, List<FormDir> subfolders,
                                       FormsManager manager )
  {
    // Depth-first walk over all descendants, appending matching forms to the given list.
    for( FormDir subfolder : subfolders )
    {
      manager.listFormsInFolder( subfolder.getFolderID() ).stream()
             .filter( form -> StringFunctions.isEmpty( searchTerm ) || form.getName().toLowerCase().contains( searchTerm.toLowerCase() ) )
             .forEach( forms::add );

      addFormsFromSubfolders( forms, searchTerm, subfolder.getChildren(), manager );
    }
  }

  /**
   * Determine if the ticket form folder itself or any of the parent folders up to the root match the given filter term.
   *
   * @param searchTerm the search term, null is treated as empty
   * @param folderStructure the folder to start with
   * @param manager the forms manager
   * @return true if the name of the folder or of one of its parent folders contains the search term
   */
  private boolean hasParentMatch( String searchTerm, FormDir folderStructure, FormsManager manager )
  {
    // An empty term is contained in every name, so a null or empty term matches at the first
    // folder.
    if( searchTerm == null )
    {
      searchTerm = "";
    }
    if( folderStructure.getName().toLowerCase().contains( searchTerm.toLowerCase() ) )
    {
      return true;
    }
    if( folderStructure.getParentId() != null )
    {
      // Walks up through the parent ids until a name matches or the root, which has no parent, is
      // reached.
      return hasParentMatch( searchTerm, manager.getFolder( folderStructure.getParentId() ), manager );
    }
    return false;
  }

  /**
   * Returns true if the given ticket form folder or its child folders or forms match the search term.
   * @param searchTerm The search term.
   * @param folder The folder.
   * @param manager The manager.
   * @return true if some child folder matches the search.
   */
  private boolean isMatchingFolder(@Nonnull String searchTerm, FormDir folder, FormsManager manager )
  {
    // Lowercased once and reused for the folder name, the names of its forms and the recursive
    // checks of all child folders.
    String lowerSearchTerm = searchTerm.toLowerCase();
    if( folder.getName().toLowerCase().contains( lowerSearchTerm ) )
    {
      return true;
    }

    List<HDForm> forms = manager.listFormsInFolder( folder.getFolderID() );
    if( forms.stream().anyMatch( p -> p.getName().toLowerCase().contains( lowerSearchTerm ) ) )
    {
      return true;
    }

    for( FormDir ticketFormFolder : folder.getChildren() )
    {
      if( ticketFormFolder.getName().toLowerCase().contains( lowerSearchTerm ) )
      {
        return true;
      }

      if( isMatchingFolder( searchTerm, ticketFormFolder, manager ) )
      {
        return true;
      }
    }

    return false;
  }

  /**
   * Fills the breadcrump navigation of folders to the current folder
   *
   * @param folderGuid guid of folder
   * @param folderBreadcrumbs the breadcrump path to the current folder, parents are inserted at the front
   * @param formsManager the forms manager
   */
  private void getFolderBreadCrumbs( GUID folderGuid, Stack<FormFolderDescription> folderBreadcrumbs, FormsManager formsManager )
  {
    FormDir folder = formsManager.getFolder( folderGuid );
    // A missing folder or a folder with an empty name ends the walk without being added, so
    // neither it nor its ancestors appear.
    if( folder != null && !StringFunctions.isEmpty( folder.getName() ) )
    {
      FormFolderDescription d = new FormFolderDescription( folderGuid.toString(), folder.getName(), !folder.getChildren().isEmpty(),
                                                           !formsManager.listFormsInFolder( folder.getFolderID() ).isEmpty(), folder.getSharings() );
      // Inserting at the front while walking upward orders the list from the topmost ancestor
      // down, for example A, then B, then C for the path A/B/C.
      folderBreadcrumbs.insertElementAt( d, 0 );
      GUID parentFolder = folder.getParentId();
      if( parentFolder != null )
      {
        getFolderBreadCrumbs( parentFolder, folderBreadcrumbs, formsManager );
      }
    }
  }

  public String getMethodName()
  {
    return "ticketforms.getformslist";
  }

}
