/*
 * Handles the upload of form archives in the ticket form administration. handle resolves the
 * target folder, using the root when no folder id is given, and passes the request attachments to
 * iterateParts. importFolder and importWidget are the GenericImportHandler callbacks for folder
 * entries and single zipped forms. importWidget rebuilds an HDForm from a JSON entry plus optional
 * icon and per-field image entries, then either renames it, overwrites a same-named form, or only
 * records the name clash. In validate-first mode nothing is written, and the real pass runs only
 * when the dry run found no clashes.
 */
package com.inet.helpdesk.plugins.forms.client.handler.config;

import com.inet.helpdesk.plugins.forms.client.data.config.ImportFormRequest;
import com.inet.helpdesk.plugins.forms.client.data.config.ImportFormResponse;
import com.inet.helpdesk.plugins.forms.client.handler.AbstractTicketFormsHandler;
import com.inet.helpdesk.plugins.forms.server.FormsServerPlugin;
import com.inet.helpdesk.plugins.forms.server.api.FormsManager;
import com.inet.helpdesk.plugins.forms.server.api.model.FormDir;
import com.inet.helpdesk.plugins.forms.server.api.model.HDForm;
import com.inet.helpdesk.plugins.forms.server.api.model.IconProvider;
import com.inet.helpdesk.plugins.forms.server.internal.persistence.PersistedForm;
import com.inet.html.utils.Logger;
import com.inet.http.ClientMessageException;
import com.inet.http.utils.MimeTypes;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.usersorgroupsselection.UsersOrGroupsSelection;
import com.inet.remote.gui.modules.importexport.GenericImportHandler;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * the class for uploaded form archives in the ticketform administration.
 *
 */
public class ImportForm extends AbstractTicketFormsHandler<ImportFormRequest, ImportFormResponse> implements GenericImportHandler<FormDir, HDForm>
{
  public String getMethodName()
  {
    return "ticketforms.importform";
  }

  @Override
  public ImportFormResponse handle( HttpServletRequest req, HttpServletResponse resp, ImportFormRequest input ) throws IOException
  {
    FormsManager formsManager = ServerPluginManager.getInstance().getSingleInstance( FormsManager.class );

    // These accumulators are handed to iterateParts, which fills them. The same objects are reused
    // by the second pass, which is why the count and errors are reset there.
    List<String> errorMessages = new ArrayList<>();
    List<String> existingPaths = new ArrayList<>();
    AtomicInteger importedCount = new AtomicInteger( 0 );

    boolean validateFirst = input.isValidateFirst();
    boolean forceOverwrite = input.isForceOverwrite();


    GUID folderId = formsManager.getRootFolderID();
    // A missing or empty folder id means the archive goes into the root folder.
    if( !StringFunctions.isEmpty( input.getFolderId() ) )
    {
      folderId = GUID.valueOf( input.getFolderId() );
    }
    FormDir folder = formsManager.getFolder( folderId );
    // An id naming no stored folder is rejected before any archive is read, with the requested id
    // as the cause message.
    if( folder == null )
    {
      throw new ClientMessageException( "current folder does not exist", new FileNotFoundException( input.getFolderId() ) );
    }

    iterateParts( req, input.getAttachments(), errorMessages, existingPaths, importedCount, validateFirst, forceOverwrite, folder );

    if( validateFirst )
    {
      // Clashing names found in the dry run are returned to the client together with the dry-run
      // errors and count, so it can decide whether to force an overwrite; nothing has been stored
      // at this point.
      if( !existingPaths.isEmpty() )
      {
        return new ImportFormResponse( errorMessages, existingPaths, importedCount.get() );
      }
      else
      {
        //validation has been successful -> import for real
        errorMessages.clear();
        importedCount.set( 0 ); //reset it to 0 as its actually set in the first call to iterateParts
        // The second pass keeps forceOverwrite but switches validation off, so importFolder and
        // importWidget now create and update data. existingPaths is empty here because this branch
        // only runs when the dry run collected none.
        iterateParts( req, input.getAttachments(), errorMessages, existingPaths, importedCount, false, forceOverwrite, folder );
      }
    }

    // Clash paths are only reported by the validation return above; after a real import the list
    // is dropped and null is sent instead.
    return new ImportFormResponse( errorMessages, null, importedCount.get() );
  }

  /**
   * Builds a display path by walking up the parent chain until a folder has no parent or cannot be
   * found. Ancestors with empty names are skipped, but the start folder's own name is always used.
   * Example: form "Order" in "Sub", under "Main", under an unnamed root gives "Main  /  Sub  /
   * Order". If the start folder name is empty and it has no named ancestor, the result is just
   * "Order".
   */
  private String createPathOfForm( FormDir folder, HDForm form, FormsManager formsManager )
  {
    FormDir parent = folder;
    String parentPath = folder.getName();
    while( parent != null && parent.getParentId() != null )
    {
      parent = formsManager.getFolder( parent.getParentId() );
      if( parent != null && !parent.getName().isEmpty() )
      {
        parentPath = parent.getName() + "  /  " + parentPath;
      }
    }
    parentPath = parentPath + ( parentPath.isEmpty() ? "" : "  /  " ) + form.getName();
    return parentPath;
  }

  /**
   * Generates a unique name for the given form if there is a form with the same name already existing in the current
   * folder.
   *
   * @param form the form
   * @param folder the current folder
   * @param formsManager the forms manager to get the forms and folders structure
   * @return a unique name that is different to the name of every other form in the current folder.
   */
  private String generateUniqueName( HDForm form, FormDir folder, FormsManager formsManager )
  {
    Set<String> existingNames = formsManager.listFormsInFolder( folder.getFolderID() ).stream()
                                            .filter( p -> !p.getId().equals( form.getId() ) )//don't check form with the same id (if overwrite is activated)
                                            .map( HDForm::getName )
                                            .map( String::toLowerCase ) // in lowercase, so we can easily compare custom names later
                                            .collect( Collectors.toSet() );

    String name = form.getName();
    // A form without a name gets "form" as the base for the candidates below.
    if( StringFunctions.isEmpty( name ) )
    {
      name = "form";
    }

    int i = 1;
    String newName = name;
    // Returns the name unchanged when it does not clash. Otherwise each candidate is built from
    // the base name, not from the previous candidate. With "Order" and "Order <suffix>" taken, the
    // first try is "Order <suffix>" (i is 1, no number), and the next is "Order <suffix> (2)". The
    // suffix text is a localized message.
    while( existingNames.contains( newName.toLowerCase() ) )
    {
      newName = name + " " + FormsServerPlugin.MSG.getMsg( "import.namesuffix" ) + ( i == 1 ? "" : " (" + String.valueOf( i ) + ")" );
      i++;
    }

    return newName;
  }

  /**
   * Maps an archive directory to a form folder. Sharings come from an optional "folder.sharings"
   * entry under currentPath; if that JSON fails to parse, the error is logged and the folder is
   * treated as having no sharings. Without a parent folder, only a fresh id is returned and
   * nothing is stored. A child folder is matched by exact, case-sensitive name. A match is reused
   * and, outside validation, renamed and re-shared. A missing folder is created outside
   * validation; in validation mode the returned new id names no stored folder.
   */
  @Override
  public GUID importFolder( boolean validateFirst, ZipFile zipFile, String path, FormDir currentfolder, String currentPath ) throws IOException
  {
    List<UsersOrGroupsSelection.SelectedMember> sh = null;
    FormsManager formsManager = FormsManager.getInstance();
    GUID currentFolderId;
    ZipEntry folderSharings = zipFile.getEntry( currentPath + "folder.sharings" );
    if( folderSharings != null )
    {
      try( InputStream sharingsStream = zipFile.getInputStream( folderSharings ) )
      {
        // The element type is passed separately so the list is filled with SelectedMember objects
        // rather than generic maps.
        sh = new Json().fromJson( sharingsStream, List.class, new Type[] { UsersOrGroupsSelection.SelectedMember.class } );
      }
      catch( JsonException ex )
      {
        Logger.error( ex );
      }
    }
    String folderName = path;
    if( currentfolder == null )
    {
      currentFolderId = GUID.generateNew();
    }
    else
    {
      Optional<FormDir> findAny = currentfolder.getChildren().stream().filter( f -> f.getName().equals( folderName ) ).findAny();
      if( !findAny.isPresent() )
      {
        if( !validateFirst )
        {
          currentFolderId = formsManager.createFolder( new FormDir( path, currentfolder.getFolderID(), sh ) );
        }
        else
        {
          currentFolderId = GUID.generateNew();
        }
      }
      else
      {
        currentFolderId = findAny.get().getFolderID();
        if( !validateFirst )
        {
          formsManager.updateFolder( currentFolderId, folderName, sh );
        }
      }
    }
    return currentFolderId;
  }

  @Override
  public void importWidget( InputStream inputStream, FormDir folder, List<String> existingPathes, boolean validateFirst, boolean forceOverwrite )
    throws IOException
  {
    FormsManager formsManager = ServerPluginManager.getInstance().getSingleInstance( FormsManager.class );
    // Entries are read in stream order, so the form JSON and its images may appear in any order;
    // images are matched to fields only after the loop ends.
    ZipInputStream zipInputStream = new ZipInputStream( inputStream );
    ZipEntry entry;

    PersistedForm persistedForm = null;
    IconProvider icon = null;
    Map<String, IconProvider> images = new HashMap<>();
    while( ( entry = zipInputStream.getNextEntry() ) != null )
    {
      if( entry.getName().endsWith( ".json" ) )
      {
        // Every entry ending in ".json" is parsed as the form; if an archive holds several, the
        // last one wins.
        persistedForm = new Json().fromJson( zipInputStream, PersistedForm.class );
      }
      else
      {
        String name = entry.getName();
        if( name.contains( "_icon." ) )
        {
          // The bytes are buffered so openStream can be called any number of times, each call
          // returning a fresh stream over the same data. The MIME type is derived from the entry's
          // file extension.
          ByteArrayOutputStream out = new ByteArrayOutputStream();
          IOFunctions.copyData( zipInputStream, out );
          final String mimeType = MimeTypes.getMimeType( entry.getName() );
          icon = new IconProvider()
          {
            @Override
            public InputStream openStream()
            {
              return new ByteArrayInputStream( out.toByteArray() );
            }

            @Override
            public String getMimeType()
            {
              return mimeType;
            }
          };
        }
        else if( name.contains( "_image_" ) )
        {
          // The field key lies between the first "_image_" (7 characters, hence the +7) and the
          // last dot. For example, "form_image_logo1.png" gives "logo1".
          String fieldKey = name.substring( name.indexOf( "_image_" ) + 7, name.lastIndexOf( "." ) );
          ByteArrayOutputStream out = new ByteArrayOutputStream();
          IOFunctions.copyData( zipInputStream, out );
          final String mimeType = MimeTypes.getMimeType( entry.getName() );
          IconProvider img = new IconProvider()
          {
            @Override
            public InputStream openStream()
            {
              return new ByteArrayInputStream( out.toByteArray() );
            }

            @Override
            public String getMimeType()
            {
              return mimeType;
            }
          };

          images.put( fieldKey, img );
        }
      }
      // Entries whose names match none of the patterns above are skipped without being read.
      zipInputStream.closeEntry();
    }
    // An archive with no JSON entry is rejected even if it contains images.
    if( persistedForm == null )
    {
      throw new ClientMessageException( "No form in file", new FileNotFoundException( "No form in file" ) );
    }

    HDForm form = new HDForm( persistedForm.getName(), persistedForm.getId(), persistedForm.getParentFolderId(), persistedForm.getTitle(),
                              persistedForm.getSections(), persistedForm.isActivated(), icon, persistedForm.getSubmitType(),
                              persistedForm.isShowOnStartPage(), persistedForm.getStartPageLinkName(),
                              persistedForm.getStartPageLinkDescription(), persistedForm.isUseFormLogo(), persistedForm.getMaxAttachmentSizeMb() );
    if( !images.isEmpty() )
    {
      // Only fields carrying an "imageextension" value expect an image. When the matching key is
      // missing, the return only skips that field and a warning is logged, so the form still
      // imports without that image.
      form.getSections().forEach( s -> s.getFields().forEach( f -> {
        if( f.getValues().get( "imageextension" ) != null )
        {
          IconProvider iconProvider = images.get( f.getKey() );
          if( iconProvider == null )
          {
            FormsServerPlugin.LOGGER.warn( "[import] cannot find image for element " + f.getLabel() );
            return;
          }
          f.restoreIcon( iconProvider );
        }
      } ) );
    }

    // The form is re-parented to the target folder, overriding the parent id stored in the
    // archive.
    if( folder != null )
    {
      //make sure we save the form into the correct folder
      form = new HDForm( form.getName(), form.getId(), folder.getFolderID(), form.getTitle(), form.getSections(), form.isActivated(), form.getIcon(),
                         form.getSubmitType(), form.isShowOnStartPage(), form.getStartPageLinkName(), form.getStartPageLinkDescription(),
                         form.isUseFormLogo(), form.getMaxAttachmentSizeMb() );
    }

    boolean override = false;
    GUID formId = form.getId();
    // An id already used anywhere gets a fresh GUID, so importing never replaces a form by id.
    // Replacing happens only through the same-name match below.
    if( formsManager.getForm( formId ) != null )
    {
      //form with same id already exist, create new form-guid
      form = new HDForm( form.getName(), GUID.generateNew(), form.getParentFolderId(), form.getTitle(), form.getSections(), form.isActivated(),
                         form.getIcon(), form.getSubmitType(), form.isShowOnStartPage(), form.getStartPageLinkName(),
                         form.getStartPageLinkDescription(), form.isUseFormLogo(), form.getMaxAttachmentSizeMb() );
    }
    String formName = form.getName();
    GUID formFoundId = null;
    //find form with same name in folder
    if( folder != null )
    {
      // Names are compared ignoring case, and only against forms directly in the target folder;
      // the first match is used.
      Optional<HDForm> optional = formsManager.listFormsInFolder( folder.getFolderID() ).stream().filter( p -> p.getName().equalsIgnoreCase( formName ) ).findFirst();
      if( optional.isPresent() )
      {
        formFoundId = optional.get().getId();
      }
    }

    // The clash path is recorded in both passes. Renaming applies only to a real import without
    // forceOverwrite. Otherwise the imported form takes the existing form's id, so updateForm
    // overwrites it. In the dry run override is set here, but nothing is written.
    if( formFoundId != null )
    {
      String parentPath = createPathOfForm( folder, form, formsManager );
      existingPathes.add( parentPath );
      // a form with the same name exists: rename the imported form unless it should overwrite the existing one
      if( !forceOverwrite && !validateFirst )
      {
        String uniqueName = generateUniqueName( form, folder, formsManager );
        // The form is rebuilt only when generateUniqueName returned a different name; a case-only
        // difference keeps the original.
        if( !uniqueName.equalsIgnoreCase( form.getName() ) )
        {
          form = new HDForm( uniqueName, form.getId(), folder.getFolderID(), form.getTitle(), form.getSections(), form.isActivated(), form.getIcon(),
                             form.getSubmitType(), form.isShowOnStartPage(), form.getStartPageLinkName(), form.getStartPageLinkDescription(),
                             form.isUseFormLogo(), form.getMaxAttachmentSizeMb() );
        }
      }
      else
      {
        form = new HDForm( form.getName(), formFoundId, folder.getFolderID(), form.getTitle(), form.getSections(), form.isActivated(), form.getIcon(),
                           form.getSubmitType(), form.isShowOnStartPage(), form.getStartPageLinkName(), form.getStartPageLinkDescription(),
                           form.isUseFormLogo(), form.getMaxAttachmentSizeMb() );
        override = true;
      }
    }

    // Outside validation, an overwrite updates the matched form, while any other form is created.
    // This needs a target folder, which is why a null folder without a name match fails here.
    if( !validateFirst )
    {
      if( override )
      {
        formsManager.updateForm( form, false );
      }
      else if( folder == null )
      {
        throw new ClientMessageException( "No folder created", new FileNotFoundException( "No folder created" ) );
      }
      else
      {
        formsManager.createForm( form, false );
      }
    }
  }

  @Override
  public FormDir getFolderById( GUID id )
  {
    return FormsManager.getInstance().getFolder( id );
  }

  public List<String> listOfFilesForFolder()
  {
    // This is the same per-folder entry name that importFolder reads the sharings from.
    return List.of( "folder.sharings" );
  }
}
