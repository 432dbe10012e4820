/*
 * Serves a download of either one form or a whole form folder, chosen by the request parameters. A
 * non-empty form id exports that form as a zip archive with a .form name. Otherwise a folder is
 * looked up, falling back to the root folder, and passed to writeFullZip from
 * GenericExportHandler. The remaining overrides give that interface a folder's forms, its
 * subfolders, its sharing list and each form's archive contents.
 */
package com.inet.helpdesk.plugins.forms.client.handler.config;

import com.inet.helpdesk.plugins.forms.client.handler.AbstractTicketFormsHandler;
import com.inet.helpdesk.plugins.forms.server.FormsServerPlugin;
import com.inet.helpdesk.plugins.forms.server.api.FormsManager;
import com.inet.helpdesk.plugins.forms.server.api.model.FormDir;
import com.inet.helpdesk.plugins.forms.server.api.model.HDForm;
import com.inet.helpdesk.plugins.forms.server.api.model.IconProvider;
import com.inet.helpdesk.plugins.forms.server.internal.FormsPersistence;
import com.inet.helpdesk.plugins.forms.server.internal.persistence.PersistedForm;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.io.FastBufferedOutputStream;
import com.inet.lib.json.Json;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.usersorgroupsselection.UsersOrGroupsSelection;
import com.inet.remote.gui.modules.importexport.GenericExportHandler;
import com.inet.shared.servlet.ServletUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nonnull;

/**
 * Handles the export of a form or a form folder as download
 */
public class ExportForm extends AbstractTicketFormsHandler<Void, Void> implements GenericExportHandler<FormDir, HDForm>
{

  /**
   * {@inheritDoc}
   */
  @Override
  public String getMethodName()
  {
    return "ticketforms.exportform";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Void handle( HttpServletRequest request, HttpServletResponse response, Void input ) throws IOException
  {
    String id = request.getParameter( "formid" );
    String folder = request.getParameter( "folderid" );
    String subfolder = request.getParameter( "includesubfolder" );
    // The request is rejected only when both parameters are absent. An empty formid with no
    // folderid still passes and exports the root folder, because the branch below tests for
    // emptiness rather than null.
    if( id == null && folder == null )
    {
      // No id is known at this point, so the message shows "-" in its place.
      throw new ClientMessageException(
        FormsServerPlugin.MSG_CLIENT.getMsg( "forms.error.nosuchform", "-" ), new FileNotFoundException() );
    }

    FormsManager formsManager = ServerPluginManager.getInstance().getSingleInstance( FormsManager.class );

    // A non-empty form id wins even when folderid is also sent, so the folder parameters are read
    // only on this path.
    if( StringFunctions.isEmpty( id ) )
    {
      // Only the exact string "true" includes subfolders; a missing value or "TRUE" gives false.
      boolean includeFolder = "true".equals( subfolder );
      GUID folderId = formsManager.getRootFolderID();
      if( !StringFunctions.isEmpty( folder ) )
      {
        folderId = GUID.valueOf( folder );
      }
      FormDir formDir = formsManager.getFolder( folderId );
      if( formDir == null )
      {
        throw new ClientMessageException( FormsServerPlugin.MSG_CLIENT.getMsg( "forms.error.nosuchform",
                                                                               "Folder " + folderId ),
                                          new FileNotFoundException() );
      }
      writeFullZip( response, "forms", formDir, includeFolder );
      return null;
    }

    HDForm form = formsManager.getForm( GUID.valueOf( id ) );

    if( form == null )
    {
      throw new ClientMessageException( FormsServerPlugin.MSG_CLIENT.getMsg( "forms.error.nosuchform", id ) );
    }
    // The download name is the form name passed through filterString with ".form" appended.
    ServletUtils.setContentDisposition( response, GenericExportHandler.filterString( form.getName() ) + ".form", false );
    // writeWidgetData only finishes the zip and leaves the stream open, so the try-with-resources
    // here closes the buffered wrapper once the archive is written.
    try ( FastBufferedOutputStream out = new FastBufferedOutputStream( response.getOutputStream() ) )
    {
      writeWidgetData( out, form );
    }
    
    return null;
  }

  @Override
  public void writeFolderDataToZip( ZipOutputStream zip, FormDir folder, String subPath ) throws IOException
  {
    // The inherited folder data is written first; then a "folder.sharings" JSON entry is added
    // under the same subPath. A null list adds no entry, but an empty list is still written.
    GenericExportHandler.super.writeFolderDataToZip( zip, folder, subPath );
    List<UsersOrGroupsSelection.SelectedMember> sharings = folder.getSharings();
    if( sharings != null )
    {
      zip.putNextEntry( new ZipEntry( subPath + "folder.sharings" ) );
      new Json().toJson( sharings, zip );
      zip.closeEntry();
    }

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void writeWidgetData( OutputStream out, HDForm form ) throws IOException
  {
    PersistedForm persistedForm = new PersistedForm( form );
    // The zip is finished but never closed, so the caller's stream stays open; ExportForm.handle
    // closes it afterwards.
    ZipOutputStream zip = new ZipOutputStream( out );

    //make form.json file
    zip.putNextEntry( new ZipEntry( "form.json" ) );
    // form.json is always the first entry, followed by the optional icon and then the field
    // images.
    new Json().toJson( persistedForm, zip );
    zip.closeEntry();

    IconProvider formIcon = form.getIcon();
    if( formIcon != null )
    {
      zip.putNextEntry( new ZipEntry( persistedForm.getIconName() ) );
      try ( InputStream in = formIcon.openStream() )
      {
        IOFunctions.copyData( in, zip );
      }
      zip.closeEntry();
    }

    // The lambda cannot throw a checked IOException, so a failure leaves this method as an
    // UncheckedIOException, not as the declared IOException.
    persistedForm.getSections().forEach( s -> s.getFields().forEach( f -> {
      // A field gets an image entry only when it has an "imageextension" value and a non-null
      // image. The entry name comes from the form id, the field and that extension.
      String extension = f.getValues().get( "imageextension" );
      if( extension != null )
      {
        IconProvider image = f.getImage();
        if( image != null )
        {
          try
          {
            zip.putNextEntry( new ZipEntry( FormsPersistence.getImageFileName( form.getId(), f, extension ) ) );
            try ( InputStream in = image.openStream() )
            {
              IOFunctions.copyData( in, zip );
            }
            zip.closeEntry();
          }
          catch( IOException e )
          {
            throw new UncheckedIOException( e );
          }
        }
      }
    } ) );
    // finish writes the zip's closing directory without closing the underlying stream.
    zip.finish();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public short getMethodType()
  {
    // Replaces the value 1 returned by AbstractTicketFormsHandler.
    return 2;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<HDForm> getWidgetsFromFolder( FormDir folder )
  {
    return FormsManager.getInstance().listFormsInFolder( folder.getId() );
  }

  /**
   * {@inheritDoc}
   */
  @SuppressWarnings( "null" )
  @Override
  @Nonnull
  public List<@Nonnull FormDir> getSubFoldersFromFolder( FormDir folder )
  {
    return folder.getChildren();
  }
}
