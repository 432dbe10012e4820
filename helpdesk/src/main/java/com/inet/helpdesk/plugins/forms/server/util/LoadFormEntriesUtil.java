/*
 * Builds a folder tree of the forms that can create a ticket, as a list of entry descriptions.
 * getTicketCreationFormEntries loads the root folder and hands it to
 * buildTicketCreationFormEntryTree. That method lists the viewable forms of one folder and keeps
 * those that pass validation, are activated and submit with CREATE_TICKET. It then recurses into
 * each child folder and nests the result under a folder entry.
 */
package com.inet.helpdesk.plugins.forms.server.util;

import com.inet.helpdesk.plugins.forms.client.data.model.SingleFormEntryDescription;
import com.inet.helpdesk.plugins.forms.server.api.FormsManager;
import com.inet.helpdesk.plugins.forms.server.api.model.FormDir;
import com.inet.helpdesk.plugins.forms.server.api.model.FormSubmitAction;
import com.inet.helpdesk.plugins.forms.server.api.model.HDForm;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

public class LoadFormEntriesUtil
{
  @Nonnull
  public static List<SingleFormEntryDescription> getTicketCreationFormEntries()
  {
    List<SingleFormEntryDescription> entries = new ArrayList<>();
    FormsManager formsManager = ServerPluginManager.getInstance().getSingleInstance( FormsManager.class );
    GUID rootFolderID = formsManager.getRootFolderID();
    FormDir rootFolder = null;
    // Only the root folder lookup runs inside the privileged scope; the scope is closed before the
    // tree is built, so the later form listings run outside it.
    try( UserAccountScope scope = UserAccountScope.createPrivileged() )
    {
      rootFolder = formsManager.getFolder( rootFolderID );
    }

    // Throws a NullPointerException here if the root folder lookup returned null, before any tree
    // is built.
    Objects.requireNonNull( rootFolder );

    entries.addAll( buildTicketCreationFormEntryTree( rootFolder, formsManager ) );

    return entries;
  }

  @Nonnull
  private static List<SingleFormEntryDescription> buildTicketCreationFormEntryTree( @Nonnull FormDir folder, @Nonnull FormsManager manager )
  {
    List<SingleFormEntryDescription> entries = new ArrayList<>();
    List<HDForm> listAllFormShared = manager.listAnyViewableFormSharedInFolder( folder.getFolderID() );

    Stream<HDForm> filteredStream = listAllFormShared.stream().filter( f -> {
      try
      {
        f.validate();
      }
      catch( Throwable e )
      {//if an exception occurs during validation, the form is broken and will not be shown in the list
        return false;
      }

      // The checks run in order: validation first, then activation, then submit type, and any
      // failing check drops the form.
      if( !f.isActivated() )
      {
        return false;
      }

      if( f.getSubmitType() != FormSubmitAction.CREATE_TICKET )
      {
        return false;
      }

      return true;
    } );

    filteredStream.forEach( form -> {
      SingleFormEntryDescription formEntry = new SingleFormEntryDescription( form.getId().toString(), form.getName(), false );
      entries.add( formEntry );
    } );

    // Every child folder gets an entry flagged true as a folder, even when its subtree holds no
    // matching form; within each list, forms come before folders.
    for( FormDir subfolder : folder.getChildren() )
    {
      SingleFormEntryDescription folderEntry = new SingleFormEntryDescription( subfolder.getFolderID().toString(), subfolder.getName(), true );
      folderEntry.getChildren().addAll( buildTicketCreationFormEntryTree( subfolder, manager ) );
      entries.add( folderEntry );
    }
    return entries;
  }
}
