/*
 * Imports uploaded help desk forms into a target form folder, either as single form archives or as
 * ZIP files whose directory tree is rebuilt as form folders. The request entry point can first run
 * a validation pass that changes nothing and only collects errors and name clashes, and it runs
 * the real import pass only when that pass finds neither. Each upload goes through handleUpload,
 * which either decodes it directly or unpacks a ZIP into a temp file and walks its entries.
 * Per-entry work is split between importFolder and importWidget. Size, entry and archive-count
 * limits are tracked in thread-local budgets that live for one request pass.
 */
package com.inet.helpdesk.plugins.forms.client.handler.config;

import com.inet.helpdesk.plugins.forms.client.data.config.ImportFormRequest;
import com.inet.helpdesk.plugins.forms.client.data.config.ImportFormResponse;
import com.inet.helpdesk.plugins.forms.client.handler.AbstractTicketFormsHandler;
import com.inet.helpdesk.plugins.forms.server.FormsServerPlugin;
import com.inet.helpdesk.plugins.forms.server.api.FormsManager;
import com.inet.helpdesk.plugins.forms.server.api.model.FormDir;
import com.inet.helpdesk.plugins.forms.server.api.model.HDForm;
import com.inet.helpdesk.plugins.forms.server.archive.FormArchiveCodec;
import com.inet.helpdesk.plugins.forms.server.archive.FormArchiveLimits;
import com.inet.html.utils.Logger;
import com.inet.http.ClientMessageException;
import com.inet.http.upload.AttachmentDescription;
import com.inet.http.utils.MimeTypes;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.RemoteGuiServerPlugin;
import com.inet.remote.gui.angular.usersorgroupsselection.UsersOrGroupsSelection;
import com.inet.remote.gui.modules.importexport.GenericImportHandler;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.Part;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.annotation.Nonnull;

/**
 * Handler to import a form or a whole folder structure.
 *
 */
public class ImportForm extends AbstractTicketFormsHandler<ImportFormRequest, ImportFormResponse> implements GenericImportHandler<FormDir, HDForm> {

  /**
   * Per-thread decode budget that handle creates for one pass; importWidget passes it to the codec
   * so all forms decoded in that pass share it.
   */
  private final ThreadLocal<FormArchiveCodec.DecodeBudget> decodeBudget = new ThreadLocal<>();
  /**
   * Running count of compressed upload bytes read in the current pass, shared by copyLimited and
   * RequestLimitInputStream and checked against the request-wide total limit.
   */
  private final ThreadLocal<AtomicLong> requestCompressedBytes = new ThreadLocal<>();
  /**
   * Number of uploads seen in the current pass, checked against the maximum archive count in
   * handleUpload.
   */
  private final ThreadLocal<AtomicInteger> requestArchiveCount = new ThreadLocal<>();

  /**
   * Returns the name of this service method.
   * @return the method name
   */
  public String getMethodName() {
    // Fixed service method name under which this handler is registered.
    return "ticketforms.importform";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ImportFormResponse handle( HttpServletRequest req, HttpServletResponse resp, ImportFormRequest input ) throws IOException {
    // Resolves the target folder: the root folder unless the request names one; an unknown ID ends
    // the request with a client message before any upload is read.
    FormsManager formsManager = ServerPluginManager.getInstance().getSingleInstance( FormsManager.class );
    List<String> errorMessages = new ArrayList<>();
    List<String> existingPathes = new ArrayList<>();
    AtomicInteger importedCount = new AtomicInteger( 0 );

    boolean validateFirst = input.isValidateFirst();
    boolean forceOverwrite = input.isForceOverwrite();

    GUID folderId = formsManager.getRootFolderID();
    if( !StringFunctions.isEmpty( input.getFolderId() ) ) {
      folderId = GUID.valueOf( input.getFolderId() );
    }
    FormDir folder = formsManager.getFolder( folderId );
    if( folder == null ) {
      throw new ClientMessageException( "current folder does not exist", new FileNotFoundException( input.getFolderId() ) );
    }

    // The budgets are bound to the current thread, so the finally block must clear them; otherwise
    // a pooled request thread would carry used counters into the next request.
    FormArchiveLimits limits = FormArchiveLimits.defaults();
    try {
      beginRequestBudget( limits );
      iterateParts( req, input.getAttachments(), errorMessages, existingPathes, importedCount, validateFirst, forceOverwrite, folder );
      // Two-phase mode: the first pass only simulates. If it finds no errors and no name clashes,
      // the uploads are read again and really imported. Otherwise the clashes are returned so the
      // client can ask the user, and nothing is written.
      if( validateFirst ) {
        if( errorMessages.isEmpty() && existingPathes.isEmpty() ) {
          // If there are no errors, we can import the files now. If there are Duplicates we have to show a dialog in the client first.
          errorMessages.clear();
          importedCount.set( 0 );
          // Fresh counters for the import pass; reusing the validation counters would count every
          // upload twice. For example, with an archive limit of 3 and 3 uploads, the validation
          // pass ends at count 3, and the first upload of the import pass would reach 4 and be
          // rejected.
          beginRequestBudget( limits );
          iterateParts( req, input.getAttachments(), errorMessages, existingPathes, importedCount, false, forceOverwrite, folder );
        } else {
          // If there are already errors we stop now and do not import any file
          return new ImportFormResponse( errorMessages, existingPathes, importedCount.get() );
        }
      }
      // the final response, here all files have been imported
      return new ImportFormResponse( errorMessages, null, importedCount.get() );
    } finally {
      decodeBudget.remove();
      requestCompressedBytes.remove();
      requestArchiveCount.remove();
    }
  }

  /**
   * Replaces all three thread-local budgets with new, zeroed ones.
   */
  private void beginRequestBudget( @Nonnull FormArchiveLimits limits ) {
    decodeBudget.set( new FormArchiveCodec.DecodeBudget( limits ) );
    requestCompressedBytes.set( new AtomicLong() );
    requestArchiveCount.set( new AtomicInteger() );
  }

  @Override
  public void iterateParts( HttpServletRequest req, List<AttachmentDescription> attachments, List<String> errorMessages,
                            List<String> existingPathes, AtomicInteger importedCount, boolean validateFirst, boolean forceOverwrite, FormDir folder )
  {
    // Upload parts are looked up by position: the attachment at index 0 must arrive in the part
    // named "attachment0", and so on.
    for( int index = 0; index < attachments.size(); index++ ) {
      AttachmentDescription attachment = attachments.get( index );
      try {
        Part part = req.getPart( "attachment" + index );
        handleUpload( attachment, part, folder, errorMessages, existingPathes, importedCount, validateFirst, forceOverwrite );
      } catch( Exception exception ) {
        RemoteGuiServerPlugin.LOGGER.warn( exception );
        errorMessages.add( RemoteGuiServerPlugin.MSG.getMsg( "genericimport.import.error", attachment.getName() ) );
      }
    }
  }

  @Override
  public void handleUpload( AttachmentDescription attDesc, Part part, FormDir folder, List<String> errorMessages, List<String> existingPathes,
                            AtomicInteger importedCount, boolean validateFirst, boolean forceOverwrite ) throws IOException
  {
    if( part == null ) {
      throw new IOException( "Missing form import upload part" );
    }

    FormArchiveLimits limits = FormArchiveLimits.defaults();
    // When handleUpload runs outside handle, no budget exists yet on this thread, so one is
    // created lazily here. It is not removed afterwards by this method.
    AtomicInteger archiveCount = requestArchiveCount.get();
    if( archiveCount == null ) {
      beginRequestBudget( limits );
      archiveCount = requestArchiveCount.get();
    }
    // The counter is raised before the check, so with a limit of 5 the sixth upload in a pass is
    // rejected.
    if( archiveCount.incrementAndGet() > limits.getMaxArchives() ) {
      throw new ClientMessageException( "Too many form archives were uploaded.", new IOException( "archive count exceeds configured limit" ) );
    }

    // The part's reported size allows an early reject; the real byte counts are enforced again
    // while reading.
    long declaredSize = part.getSize();
    if( declaredSize > limits.getMaxArchiveBytes() ) {
      throw new ClientMessageException( "The form archive exceeds the configured limit.", new IOException( "compressed archive is too large" ) );
    }

    // An upload counts as a ZIP if either the part's content type or the MIME type guessed from
    // the file name is application/zip; anything else is decoded as a single form archive.
    boolean zipUpload = "application/zip".equals( part.getContentType() ) || "application/zip".equals( MimeTypes.getMimeType( attDesc.getName() ) );
    if( !zipUpload ) {
      // The non-ZIP stream is wrapped so its bytes count toward the request-wide compressed total
      // while the codec reads it; the import counter rises only in the real pass.
      try( InputStream stream = new RequestLimitInputStream( part.getInputStream(), requestCompressedBytes.get(), limits.getMaxTotalArchiveBytes() ) ) {
        importWidget( stream, folder, existingPathes, validateFirst, forceOverwrite );
        if( !validateFirst ) {
          importedCount.incrementAndGet();
        }
      }
      return;
    }

    // ZipFile needs a file with random access, so the upload is first copied to a temp file under
    // both the per-archive and the request-wide byte limits.
    File tempFile = File.createTempFile( "widgetimport", ".zip" );
    try {
      try( FileOutputStream out = new FileOutputStream( tempFile ); InputStream in = part.getInputStream() ) {
        copyLimited( in, out, limits.getMaxArchiveBytes(), requestCompressedBytes.get(), limits.getMaxTotalArchiveBytes() );
      }

      try( ZipFile zipFile = new ZipFile( tempFile ) ) {
        Enumeration<? extends ZipEntry> entries = zipFile.entries();
        int entryCount = 0;
        while( entries.hasMoreElements() ) {
          ZipEntry nextEntry = entries.nextElement();
          // The entry count is checked before the entry is processed, so an archive with too many
          // entries fails as a whole; the exception is thrown outside the per-entry catch.
          if( ++entryCount > limits.getMaxEntries() ) {
            throw new ClientMessageException(
                "The form archive contains too many entries.",
                new IOException( "ZIP entry count exceeds configured limit" ) );
          }
          // Unsafe names such as absolute paths or ".." parts fail here and are reported for this
          // entry only, through the catch below.
          String entryName = normalizeLegacyEntryName( nextEntry.getName() );
          try {
            // String.split without a limit drops the trailing empty part, so a directory entry
            // "Sales/" gives just ["Sales"]. A file entry "Sales/Sub/Order" gives three parts: two
            // folder steps and one form.
            String[] pathparts = entryName.split( "/" );
            // Every entry walks its folder chain again from the target folder, so importFolder
            // runs for each prefix of each entry and finds folders that already exist by name.
            GUID currentFolderId = folder.getId();
            for( int i = 0; i < pathparts.length; i++ ) {
              String path = pathparts[i];
              // In the validation pass, folders that would be created get new IDs that are not
              // stored, so this lookup returns null below them, and forms there are checked with a
              // null folder.
              FormDir currentfolder = getFolderById( currentFolderId );
              if( currentfolder == null && !validateFirst ) {
                //currentfolder should only be null in the simulation - e. g. when the importfolder does not exist yet
                throw new ClientMessageException( "no current folder", new FileNotFoundException() );
              }
              // Only the last part of a non-directory entry is a form; every earlier part, and
              // every part of a directory entry, is a folder step.
              if( i == pathparts.length - 1 && !nextEntry.isDirectory() ) {
                // Metadata files are skipped by leaving the path loop, so they are neither
                // imported nor counted.
                if(path.startsWith("._") || path.equals(".DS_Store") || path.equals("folder.name") || listOfFilesForFolder().contains(path)) {
                  // exclude all files which not belongs to a folder on the server, files which starts with '._' or '.DS_Store' or 'folder.name'
                  break;
                }
                try( InputStream entryStream = zipFile.getInputStream( nextEntry ) ) {
                  importWidget( entryStream, currentfolder, existingPathes, validateFirst, forceOverwrite );
                }
                if( !validateFirst ) {
                  importedCount.incrementAndGet();
                }
              } else {
                // Leaving the loop here skips the whole entry, including any forms below such a
                // system folder.
                if(path.equals("__MACOSX") || path.equals(".Trashes")) {
                  // exclude all files which not belongs to a folder on the server, in this case an OSX or Windows folder
                  break;
                }
                StringBuilder currentPath = new StringBuilder();
                for( int p = 0; p <= i; p++ ) {
                  currentPath.append( pathparts[p] ).append( '/' );
                }
                // A "folder.name" file inside the directory overrides the folder's display name.
                // Its lookup path uses the raw ZIP names, e.g. "Sales/folder.name".
                // Normalizing only swaps separators, so the prefix of the raw name has the same length.
                String rawPath = nextEntry.getName().substring( 0, currentPath.length() );
                ZipEntry folderNameEntry = zipFile.getEntry( rawPath + "folder.name" );
                if( folderNameEntry != null ) {
                  // The folder's display name becomes the full text of folder.name, read under the
                  // per-entry size limit; importFolder then matches existing subfolders by that
                  // name instead of the directory name.
                  path = readLimitedText( zipFile.getInputStream( folderNameEntry ), limits.getMaxEntryBytes() );
                }
                // The returned ID becomes the parent for the next path part of this entry.
                currentFolderId = importFolder( validateFirst, zipFile, path, currentfolder, rawPath );
              }
            }
          } catch( Exception exception ) {
            RemoteGuiServerPlugin.LOGGER.debug( exception );
            errorMessages.add( RemoteGuiServerPlugin.MSG.getMsg( "genericimport.import.error", attDesc.getName() + " (" + nextEntry.getName() + ")" ) +
                               ": " + exception.getMessage() );
          }
        }
      }
    } finally {
      // The temp file is removed even when reading fails; if the delete fails, removal is left to
      // JVM exit.
      if( !tempFile.delete() ) {
        tempFile.deleteOnExit();
      }
    }
  }

  /**
   * Converts backslashes to slashes and rejects empty names, names starting with a slash, and any
   * empty, "." or ".." part. For example "Sales\\Order" becomes "Sales/Order", while "a//b" or
   * "x/../y" are rejected. A single trailing slash is allowed and kept.
   */
  private static String normalizeLegacyEntryName( String entryName ) throws IOException {
    if( entryName == null || entryName.isEmpty() ) {
      throw new IOException( "Empty form archive entry name" );
    }
    String normalized = entryName.replace( '\\', '/' );
    if( normalized.startsWith( "/" ) ) {
      throw new IOException( "Unsafe form archive entry path" );
    }
    String withoutTrailingSlash = normalized.endsWith( "/" ) ? normalized.substring( 0, normalized.length() - 1 ) : normalized;
    // The limit -1 keeps empty parts, so doubled slashes are caught here instead of being dropped
    // by split.
    for( String component : withoutTrailingSlash.split( "/", -1 ) ) {
      if( component.isEmpty() || ".".equals( component ) || "..".equals( component ) ) {
        throw new IOException( "Unsafe form archive entry path: " + entryName );
      }
    }
    return normalized;
  }

  /**
   * Copies the whole upload while counting two totals: bytes of this archive against maximum, and
   * bytes of the whole pass in the shared counter against totalMaximum. The shared counter is
   * raised before the check, so bytes of a rejected chunk stay counted.
   */
  private static void copyLimited( InputStream input, FileOutputStream output, long maximum, AtomicLong total, long totalMaximum )
      throws IOException
  {
    byte[] buffer = new byte[ 8192 ];
    long count = 0;
    int read;
    while( ( read = input.read( buffer ) ) != -1 ) {
      count += read;
      long requestTotal = total.addAndGet( read );
      if( count > maximum || requestTotal > totalMaximum ) {
        throw new ClientMessageException( "The form archive exceeds the configured limit.",
            new IOException( "compressed archive request budget is exceeded" ) );
      }
      output.write( buffer, 0, read );
    }
  }

  /**
   * Reads a small archive entry fully into memory and decodes it as UTF-8, failing once it passes
   * maximum bytes; it closes the given stream.
   */
  private static String readLimitedText( InputStream input, long maximum ) throws IOException {
    try( InputStream in = input; ByteArrayOutputStream output = new ByteArrayOutputStream() ) {
      copyLimited( in, output, maximum );
      return output.toString( StandardCharsets.UTF_8 );
    }
  }

  /**
   * In-memory variant for single entries: only the per-entry limit applies, not the request-wide
   * compressed total.
   */
  private static void copyLimited( InputStream input, ByteArrayOutputStream output, long maximum ) throws IOException {
    byte[] buffer = new byte[ 8192 ];
    long count = 0;
    int read;
    while( ( read = input.read( buffer ) ) != -1 ) {
      count += read;
      if( count > maximum ) {
        throw new ClientMessageException( "The form archive entry exceeds the configured limit.",
            new IOException( "archive entry is too large" ) );
      }
      output.write( buffer, 0, read );
    }
  }

  /**
   * Same bounded in-memory read as readLimitedText, but returns the raw bytes, as needed by the
   * JSON parser in importFolder.
   */
  private static byte[] readLimitedBytes( InputStream input, long maximum ) throws IOException {
    try( InputStream in = input; ByteArrayOutputStream output = new ByteArrayOutputStream() ) {
      copyLimited( in, output, maximum );
      return output.toByteArray();
    }
  }

  /**
   * Counts bytes read through it into the shared request total and fails once that total passes
   * maximum. It has no per-archive limit of its own.
   */
  private static final class RequestLimitInputStream extends FilterInputStream {
    private final AtomicLong total;
    private final long maximum;

    private RequestLimitInputStream( InputStream input, AtomicLong total, long maximum ) {
      super( input );
      this.total = total;
      this.maximum = maximum;
    }

    @Override
    public int read() throws IOException {
      int value = super.read();
      // End of stream (-1) is not counted; each byte actually read adds one.
      if( value >= 0 && total.incrementAndGet() > maximum ) {
        throw new ClientMessageException( "The form archive exceeds the configured limit.",
            new IOException( "compressed archive request budget is exceeded" ) );
      }
      return value;
    }

    @Override
    public int read( byte[] buffer, int offset, int length ) throws IOException {
      int read = super.read( buffer, offset, length );
      // Only positive reads are counted, so -1 at end of stream and zero-length reads leave the
      // total unchanged.
      if( read > 0 && total.addAndGet( read ) > maximum ) {
        throw new ClientMessageException( "The form archive exceeds the configured limit.",
            new IOException( "compressed archive request budget is exceeded" ) );
      }
      return read;
    }
  }

  /**
   * Builds the display path shown to the user for a name clash by walking parent IDs up to the
   * top. Names are joined with "  /  ", and ancestors with empty names are skipped. For example,
   * form "Order" in folder "B" under "A" under an unnamed root gives "A  /  B  /  Order".
   */
  private String createPathOfForm( FormDir folder, HDForm form, FormsManager formsManager ) {
    FormDir parent = folder;
    String parentPath = folder.getName();
    while( parent != null && parent.getParentId() != null ) {
      parent = formsManager.getFolder( parent.getParentId() );
      if( parent != null && !parent.getName().isEmpty() ) {
        parentPath = parent.getName() + "  /  " + parentPath;
      }
    }
    // If the chain gave no name at all, the form name is used alone, without a leading separator.
    parentPath = parentPath + ( parentPath.isEmpty() ? "" : "  /  " ) + form.getName();
    return parentPath;
  }

  /**
   * Compares case-insensitively against the other forms in the folder; the form's own ID is
   * excluded so it does not clash with itself.
   */
  private String generateUniqueName( HDForm form, FormDir folder, FormsManager formsManager ) {
    Set<String> existingNames = formsManager.listFormsInFolder( folder.getFolderID() )
        .stream()
        .filter( p -> !p.getId().equals( form.getId() ) )
        .map( HDForm::getName )
        .map( String::toLowerCase )
        .collect( Collectors.toSet() );

    // Add index if needed to generate a new unique name
    String name = form.getName();
    if( StringFunctions.isEmpty( name ) ) {
      name = "form";
    }
    int i = 1;
    String newName = name;
    // With name "Order" and "order" already taken, the first try is "Order" plus the localized
    // suffix; if that is taken too, the next tries add " (2)", " (3)" and so on until a free name
    // is found. The suffix is never combined with " (1)".
    while( existingNames.contains( newName.toLowerCase() ) ) {
      newName = name + " " + FormsServerPlugin.MSG.getMsg( "import.namesuffix" ) + ( i == 1 ? "" : " (" + String.valueOf( i ) + ")" );
      i++;
    }
    return newName;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public GUID importFolder( boolean validateFirst, ZipFile zipFile, String path, FormDir currentfolder, String currentPath ) throws IOException {
    // Sharing settings for the folder come from an optional folder.sharings entry under the same
    // raw ZIP prefix. If the JSON is invalid, the error is only logged and the folder is created
    // or updated with null sharings.
    List<UsersOrGroupsSelection.SelectedMember> sh = null;
    FormsManager formsManager = FormsManager.getInstance();
    ZipEntry folderSharings = zipFile.getEntry( currentPath + "folder.sharings" );
    if( folderSharings != null ) {
      try {
        sh = (List<UsersOrGroupsSelection.SelectedMember>)new Json().fromJson( new ByteArrayInputStream(
        readLimitedBytes( zipFile.getInputStream( folderSharings ), FormArchiveLimits.defaults().getMaxEntryBytes() ) ), List.class,
                        new Type[]{UsersOrGroupsSelection.SelectedMember.class} );
      } catch( JsonException ex ) {
        Logger.error( ex );
      }
    }

    GUID currentFolderId;
    String folderName = path;
    // A null parent only happens in the validation pass below a folder that does not exist yet;
    // the generated ID is a placeholder that is not stored.
    if( currentfolder == null ) {
      currentFolderId = GUID.generateNew();
    } else {
      // Check if current folder has a subfolder with the same name
      Optional<FormDir> findAny = currentfolder.getChildren().stream().filter( f -> f.getName().equals( folderName ) ).findAny();
      if( !findAny.isPresent() ) {
        // current folder has no sub folder with the same name
        if( !validateFirst ) {
          // A new folder is created only in the real pass; validation returns an unsaved generated
          // ID instead.
          currentFolderId = formsManager.createFolder( new FormDir( path, currentfolder.getFolderID(), sh ) );
        } else {
          currentFolderId = GUID.generateNew();
        }
      } else {
        // current folder has a sub folder with the same name
        currentFolderId = findAny.get().getFolderID();
        if( !validateFirst ) {
          formsManager.updateFolder( currentFolderId, folderName, sh );
        }
      }
    }
    return currentFolderId;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void importWidget( InputStream inputStream, FormDir folder, List<String> existingPathes, boolean validateFirst,
                            boolean forceOverwrite ) throws IOException
  {
    FormsManager formsManager = ServerPluginManager.getInstance().getSingleInstance( FormsManager.class );

    HDForm form;
    try {
      FormArchiveLimits limits = FormArchiveLimits.defaults();
      FormArchiveCodec.DecodeBudget budget = decodeBudget.get();
      // Without a thread-local budget, for example when called outside handle and handleUpload,
      // the form is decoded with the limits alone.
      form = budget == null ? FormArchiveCodec.readForm( inputStream, limits ) : FormArchiveCodec.readForm( inputStream, limits, budget );
    } catch( IOException exception ) {
      // All decode failures, including limit violations, become one client message that keeps the
      // original cause.
      throw new ClientMessageException( "The form archive is invalid or exceeds the configured limit.", exception );
    }
    // The form is moved into the target folder by rebuilding it with the folder's ID; every other
    // field is copied unchanged.
    if( folder != null ) {
      form = new HDForm( form.getName(), form.getId(), folder.getFolderID(), form.getTitle(), form.getSections(), form.isActivated(), form.getIcon(),
                         form.getSubmitType(), form.isShowOnStartPage(), form.getStartPageLinkName(), form.getStartPageLinkDescription(),
                         form.isUseFormLogo(), form.getSubmitButtonLabel(), form.getMaxAttachmentSizeMb(),
                         form.getLinkPresetFieldKeys() );
    }

    boolean override = false;

    // change ID if a form with the same ID already exists
    GUID formId = form.getId();
    // A form whose ID already exists anywhere gets a new ID, so importing never silently
    // overwrites a form in another folder.
    if( formsManager.getForm( formId ) != null ) {
      form = new HDForm( form.getName(), GUID.generateNew(), form.getParentFolderId(), form.getTitle(), form.getSections(), form.isActivated(),
                         form.getIcon(), form.getSubmitType(), form.isShowOnStartPage(), form.getStartPageLinkName(),
                         form.getStartPageLinkDescription(), form.isUseFormLogo(), form.getSubmitButtonLabel(),
                         form.getMaxAttachmentSizeMb(), form.getLinkPresetFieldKeys() );
    }

    // check if form name does not already exist in target folder
    String formName = form.getName();
    GUID formFoundId = null;
    // The name clash check is case-insensitive and only looks at the target folder; without a
    // folder there is no check.
    if( folder != null ) {
      Optional<HDForm> optional = formsManager.listFormsInFolder( folder.getFolderID() )
        .stream()
        .filter( p -> p.getName().equalsIgnoreCase( formName ) )
        .findFirst();
      if( optional.isPresent() ) {
        formFoundId = optional.get().getId();
      }
    }

    if( formFoundId != null ) {
      // Every clash is recorded in both passes, but only the validation pass returns these paths
      // to the client.
      String parentPath = createPathOfForm( folder, form, formsManager );
      existingPathes.add( parentPath );

      // In the real pass without force, the form is kept beside the existing one under a unique
      // name. Otherwise it takes over the existing form's ID and replaces it. In the validation
      // pass that replacement is built but never saved.
      if( !forceOverwrite && !validateFirst ) {
        // generate new name to save in another place
        String uniqueName = generateUniqueName( form, folder, formsManager );

        // change the name if needed
        if( !uniqueName.equalsIgnoreCase( form.getName() ) ) {
          form = new HDForm( uniqueName, form.getId(), folder.getFolderID(), form.getTitle(), form.getSections(), form.isActivated(),
                             form.getIcon(),
                             form.getSubmitType(), form.isShowOnStartPage(), form.getStartPageLinkName(), form.getStartPageLinkDescription(),
                             form.isUseFormLogo(), form.getSubmitButtonLabel(), form.getMaxAttachmentSizeMb(),
                             form.getLinkPresetFieldKeys() );
        }
      } else {
        // change form id
        form = new HDForm( form.getName(), formFoundId, folder.getFolderID(), form.getTitle(), form.getSections(), form.isActivated(),
                           form.getIcon(),
                           form.getSubmitType(), form.isShowOnStartPage(), form.getStartPageLinkName(), form.getStartPageLinkDescription(),
                           form.isUseFormLogo(), form.getSubmitButtonLabel(), form.getMaxAttachmentSizeMb(),
                           form.getLinkPresetFieldKeys() );
        override = true;
      }
    }

    // Nothing is written in the validation pass; in the real pass a clash updates the existing
    // form and anything else is created.
    if( !validateFirst ) {
      if( override ) {
        formsManager.updateForm( form, true );
      } else {
        // A form without a target folder can only be created when its folder exists, so in the
        // real pass this is an error.
        if( folder == null ) {
          throw new ClientMessageException( "No folder created", new FileNotFoundException( "No folder created" ) );
        }
        formsManager.createForm( form, true );
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public FormDir getFolderById( GUID id ) {
    // Folder lookup used by handleUpload for each path step; it returns null for folder IDs that
    // were never stored.
    return FormsManager.getInstance().getFolder( id );
  }

  /**
   * Returns the names of archive files that describe a folder and are not imported as forms.
   * @return the list of folder file names
   */
  public List<String> listOfFilesForFolder() {
    // These names are skipped as form entries in handleUpload and read only as folder metadata by
    // importFolder.
    return List.of( "folder.sharings" );
  }
}
