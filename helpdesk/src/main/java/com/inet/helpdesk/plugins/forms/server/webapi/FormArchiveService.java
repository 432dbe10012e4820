/*
 * Exports forms and folder trees from the forms store as archives, and imports such archives back
 * after planning every change before any write. Each import payload is either a single form
 * archive or a ZIP of form entries plus folder.name and folder.sharings metadata. It is decoded
 * into ArchiveForm and FolderArchive records keyed by folder path, under per-request count, byte
 * and decode budgets. importDecoded then plans folders parent-first, plans forms under the
 * conflict policy and validates each resulting form; preview stops there. A commit creates or
 * updates folders, refreshes their targets and writes forms, and any RuntimeException undoes the
 * changes recorded in ImportChanges. The shared FolderArchive map carries the names and targets
 * that planning fills in and that applying and reporting later read.
 */
package com.inet.helpdesk.plugins.forms.server.webapi;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.plugins.forms.server.api.FormsManager;
import com.inet.helpdesk.plugins.forms.server.api.model.FormDir;
import com.inet.helpdesk.plugins.forms.server.api.model.HDForm;
import com.inet.helpdesk.plugins.forms.server.archive.FormArchiveCodec;
import com.inet.helpdesk.plugins.forms.server.archive.FormArchiveLimitException;
import com.inet.helpdesk.plugins.forms.server.archive.FormArchiveLimits;
import com.inet.helpdesk.plugins.forms.server.core.FormActionPolicy;
import com.inet.helpdesk.plugins.forms.server.core.FormRuleValidator;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.remote.gui.angular.usersorgroupsselection.UsersOrGroupsSelection;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Imports and exports Helpdesk Forms archives.
 */
public final class FormArchiveService {

  /**
   * Store used for every lookup, create, update and delete during export, import and rollback.
   */
  @Nonnull
  private final FormsManager formsManager;
  /**
   * Per-form check that receives the form as it will be persisted and the folder it will land in;
   * FormRuleValidator.validate is handed this callback in validatePlans.
   */
  @Nonnull
  private final BiConsumer<HDForm, FormDir> formValidator;
  /**
   * Supplies the permitted action IDs passed to FormRuleValidator when each planned form is
   * checked.
   */
  @Nonnull
  private final Supplier<List<Integer>> allowedActionIds;
  /**
   * Caps on archive count, per-archive and total bytes, export size and decode work, shared by
   * every read and write path.
   */
  @Nonnull
  private final FormArchiveLimits archiveLimits;

  /**
   * Policy used when an incoming form or folder name already exists.
   */
  @JsonData
  public enum ConflictPolicy {
    /**
     * Rejects the whole import as soon as an incoming folder or form matches an existing one.
     */
    FAIL,
    /**
     * Reuses matching existing folders and updates a matching form in place under its existing ID.
     */
    OVERWRITE,
    /**
     * Gives every incoming form a fresh ID and free name, and places colliding folders under a
     * renamed new folder.
     */
    COPY
  }

  /**
   * Import operation planned or performed for a source form.
   */
  @JsonData
  public enum ImportOperation {
    /**
     * Planned when no existing form matches by ID or by target-folder name.
     */
    CREATE,
    /**
     * Planned when an existing form matched; the resulting ID is the existing form's ID.
     */
    OVERWRITE,
    /**
     * Planned for every form under the COPY policy, whether or not it collided.
     */
    COPY
  }

  /**
   * Mapping between an incoming source entry and the persisted form.
   */
  @JsonData
  public static final class ImportItem {
    @Nonnull
    private final String sourceName;
    @Nonnull
    private final GUID targetFolderId;
    @Nonnull
    private final GUID resultingFormId;
    @Nonnull
    private final String resultingFormName;
    @Nonnull
    private final ImportOperation operation;

    /**
     * Instances are built only by PlannedForm.toItem, so every field reflects the final plan,
     * including resolved folder targets.
     */
    private ImportItem( @Nonnull String sourceName, @Nonnull GUID targetFolderId, @Nonnull GUID resultingFormId,
                        @Nonnull String resultingFormName, @Nonnull ImportOperation operation ) {
      this.sourceName = Objects.requireNonNull( sourceName, "sourceName" );
      this.targetFolderId = Objects.requireNonNull( targetFolderId, "targetFolderId" );
      this.resultingFormId = Objects.requireNonNull( resultingFormId, "resultingFormId" );
      this.resultingFormName = Objects.requireNonNull( resultingFormName, "resultingFormName" );
      this.operation = Objects.requireNonNull( operation, "operation" );
    }

    public @Nonnull String getSourceName() {
      return sourceName;
    }

    public @Nonnull GUID getTargetFolderId() {
      return targetFolderId;
    }

    public @Nonnull GUID getResultingFormId() {
      return resultingFormId;
    }

    public @Nonnull String getResultingFormName() {
      return resultingFormName;
    }

    public @Nonnull ImportOperation getOperation() {
      return operation;
    }
  }

  /**
   * Result of a prepare or commit operation.
   */
  @JsonData
  public static final class ImportResult {
    private final boolean preview;
    @Nonnull
    private final List<ImportItem> items;
    private final int createdFolderCount;

    /**
     * The item list is copied, so later changes to the caller's list are not visible in the
     * result.
     */
    private ImportResult( boolean preview, @Nonnull List<ImportItem> items, int createdFolderCount ) {
      this.preview = preview;
      this.items = List.copyOf( items );
      this.createdFolderCount = createdFolderCount;
    }

    public boolean isPreview() {
      return preview;
    }

    public @Nonnull List<ImportItem> getItems() {
      return items;
    }

    /**
     * Stays 0 for previews because no folder is written; on commit it counts only folders that did
     * not exist yet.
     */
    public int getCreatedFolderCount() {
      return createdFolderCount;
    }

    /**
     * Counts every planned form, so overwrites and copies are included as well as creations.
     */
    public int getImportedCount() {
      return items.size();
    }
  }

  /**
   * Creates an archive service.
   *
   * @param formsManager the forms manager
   */
  public FormArchiveService( @Nonnull FormsManager formsManager ) {
    // Default validation calls validateInFolder with the planned target folder of each form.
    this( formsManager, ( form, folder ) -> form.validateInFolder( folder ), FormActionPolicy::allowedActionIds,
          FormArchiveLimits.defaults() );
  }

  /**
   * Creates an archive service with explicit limits.
   *
   * @param formsManager the forms manager
   * @param archiveLimits limits for archive I/O
   */
  public FormArchiveService( @Nonnull FormsManager formsManager, @Nonnull FormArchiveLimits archiveLimits ) {
    this( formsManager, ( form, folder ) -> form.validateInFolder( folder ), FormActionPolicy::allowedActionIds,
          archiveLimits );
  }

  /**
   * Package-private variants accept a validator that ignores the target folder; they are adapted
   * to the two-argument form further down.
   */
  FormArchiveService( @Nonnull FormsManager formsManager, @Nonnull Consumer<HDForm> formValidator ) {
    this( formsManager, formValidator, FormActionPolicy::allowedActionIds, FormArchiveLimits.defaults() );
  }

  FormArchiveService( @Nonnull FormsManager formsManager, @Nonnull Consumer<HDForm> formValidator,
                      @Nonnull Supplier<List<Integer>> allowedActionIds ) {
    this( formsManager, formValidator, allowedActionIds, FormArchiveLimits.defaults() );
  }

  FormArchiveService( @Nonnull FormsManager formsManager, @Nonnull Consumer<HDForm> formValidator,
                      @Nonnull Supplier<List<Integer>> allowedActionIds, @Nonnull FormArchiveLimits archiveLimits ) {
    // Wraps the single-argument validator so the folder argument is dropped.
    this( formsManager, ( form, folder ) -> formValidator.accept( form ), allowedActionIds, archiveLimits );
  }

  FormArchiveService( @Nonnull FormsManager formsManager, @Nonnull BiConsumer<HDForm, FormDir> formValidator,
                      @Nonnull Supplier<List<Integer>> allowedActionIds, @Nonnull FormArchiveLimits archiveLimits ) {
    this.formsManager = Objects.requireNonNull( formsManager, "formsManager" );
    this.formValidator = Objects.requireNonNull( formValidator, "formValidator" );
    this.allowedActionIds = Objects.requireNonNull( allowedActionIds, "allowedActionIds" );
    this.archiveLimits = Objects.requireNonNull( archiveLimits, "archiveLimits" );
  }

  /**
   * Writes one form archive.
   *
   * @param output destination stream
   * @param form form to export
   * @throws IOException if encoding fails
   */
  public void writeForm( @Nonnull OutputStream output, @Nonnull HDForm form ) throws IOException {
    FormArchiveCodec.writeForm( output, form, archiveLimits );
  }

  /**
   * Writes a folder ZIP archive without the optional top-level folder directory.
   *
   * @param output destination stream
   * @param folder folder to export
   * @param includeSubfolders whether to include descendants
   * @throws IOException if encoding fails
   */
  public void writeFolderBundle( @Nonnull OutputStream output, @Nonnull FormDir folder, boolean includeSubfolders )
          throws IOException {
    Objects.requireNonNull( output, "output" );
    Objects.requireNonNull( folder, "folder" );
    // The size cap sits below the ZIP stream, so it counts compressed output and throws once the
    // export exceeds getMaxExportBytes.
    try ( ZipOutputStream zip = new ZipOutputStream( new FormArchiveCodec.LimitedOutputStream(
            output, archiveLimits.getMaxExportBytes() ) ) ) {
      // Empty parent path places the folder's own forms at the ZIP root, which readArchive maps
      // back to the import target.
      writeFolderContents( zip, folder, "", includeSubfolders );
    }
  }

  /**
   * Decodes one form archive.
   *
   * @param input source stream
   * @return restored form
   * @throws IOException if input is not a valid form archive
   */
  public @Nonnull HDForm readForm( @Nonnull InputStream input ) throws IOException {
    return FormArchiveCodec.readForm( input, archiveLimits );
  }

  /**
   * Atomically prepares or applies one or more ZIP/form archive payloads.
   *
   * @param archives source archives
   * @param targetFolderId target helpdesk Forms folder
   * @param conflictPolicy conflict policy
   * @param preview when true, validate only
   * @return import plan or result
   * @throws IOException if archives cannot be read
   */
  public @Nonnull ImportResult importArchives( @Nonnull List<byte[]> archives, @Nonnull GUID targetFolderId,
                                               @Nonnull ConflictPolicy conflictPolicy, boolean preview )
          throws IOException {
    Objects.requireNonNull( archives, "archives" );
    Objects.requireNonNull( targetFolderId, "targetFolderId" );
    Objects.requireNonNull( conflictPolicy, "conflictPolicy" );
    // The count is checked before any decoding so an oversized request fails without reading
    // payloads.
    if( archives.size() > archiveLimits.getMaxArchives() ) {
      throw new FormArchiveLimitException( "Too many form archives in one import request" );
    }

    FormDir target = formsManager.getFolder( targetFolderId );
    if( target == null ) {
      throw new FileNotFoundException( "Target folder does not exist: " + targetFolderId );
    }

    List<ArchiveForm> formArchives = new ArrayList<>();
    Map<String, FolderArchive> folders = new HashMap<>();
    // Root entry under the empty path stands for the import target; folderOrRoot falls back to it
    // for forms and folders whose parent path has no entry.
    folders.put( "", new FolderArchive( "", null, null, target ) );
    long totalArchiveBytes = 0;
    // One decode budget is shared across all archives in the request, so decode work accumulates
    // over all payloads rather than resetting per archive.
    FormArchiveCodec.DecodeBudget requestBudget = new FormArchiveCodec.DecodeBudget( archiveLimits );
    for( int i = 0; i < archives.size(); i++ ) {
      byte[] archive = Objects.requireNonNull( archives.get( i ), "archives[" + i + "]" );
      // Both limits are checked before decoding; with a 10 MB total limit, archives of 6 MB then 5
      // MB fail on the second because 6 + 5 > 10.
      if( archive.length > archiveLimits.getMaxArchiveBytes()
              || totalArchiveBytes + archive.length > archiveLimits.getMaxTotalArchiveBytes() ) {
        throw new FormArchiveLimitException( "Form archive upload exceeds configured limit" );
      }
      totalArchiveBytes += archive.length;
      readArchive( archive, "archive" + i, formArchives, folders, requestBudget );
    }
    return importDecoded( formArchives, folders, target, conflictPolicy, preview );
  }

  /**
   * Streaming variant. It enforces the configured archive count and total byte limits.
   *
   * @param archives source streams
   * @param targetFolderId target helpdesk Forms folder
   * @param conflictPolicy conflict policy
   * @param preview when true, validate only
   * @return import plan or result
   * @throws IOException if archives cannot be read
   */
  public @Nonnull ImportResult importArchives( @Nonnull Iterable<? extends InputStream> archives,
                                               @Nonnull GUID targetFolderId, @Nonnull ConflictPolicy conflictPolicy,
                                               boolean preview ) throws IOException {
    Objects.requireNonNull( archives, "archives" );
    Objects.requireNonNull( targetFolderId, "targetFolderId" );
    Objects.requireNonNull( conflictPolicy, "conflictPolicy" );

    FormDir target = formsManager.getFolder( targetFolderId );
    if( target == null ) {
      throw new FileNotFoundException( "Target folder does not exist: " + targetFolderId );
    }

    List<ArchiveForm> formArchives = new ArrayList<>();
    Map<String, FolderArchive> folders = new HashMap<>();
    folders.put( "", new FolderArchive( "", null, null, target ) );
    // Counts streams as they are pulled, so an Iterable of unknown size is stopped one past the
    // maximum.
    int count = 0;
    // One aggregate shared by all wrapped streams, so the total byte limit applies to the request
    // as a whole.
    AggregateLimit aggregate = new AggregateLimit( archiveLimits.getMaxTotalArchiveBytes() );
    FormArchiveCodec.DecodeBudget requestBudget = new FormArchiveCodec.DecodeBudget( archiveLimits );
    for( InputStream archive : archives ) {
      count++;
      if( count > archiveLimits.getMaxArchives() ) {
        throw new FormArchiveLimitException( "Too many form archives in one import request" );
      }
      Objects.requireNonNull( archive, "archive" );
      // Closing the wrapper also closes the caller's stream, because FilterInputStream.close
      // closes the wrapped stream.
      try( InputStream input = new AggregateLimitInputStream( archive, aggregate ) ) {
        readArchive( input, "archive" + ( count - 1 ), formArchives, folders, requestBudget );
      }
    }
    return importDecoded( formArchives, folders, target, conflictPolicy, preview );
  }

  private @Nonnull ImportResult importDecoded( @Nonnull List<ArchiveForm> formArchives,
                                               @Nonnull Map<String, FolderArchive> folders,
                                               @Nonnull FormDir target, @Nonnull ConflictPolicy conflictPolicy,
                                               boolean preview ) {
    // Planning order matters: folder targets must be set before planForms reads them for name
    // lookups.
    List<FolderArchive> newFolders = planFolders( folders, target, conflictPolicy );
    List<PlannedForm> plans = planForms( formArchives, folders, conflictPolicy );
    // Validation runs for previews and commits alike and throws before any write, so a rule
    // failure leaves the store untouched.
    validatePlans( plans );

    if( !preview ) {
      ImportChanges changes = new ImportChanges();
      try {
        int createdFolders = applyFolders( newFolders, folders, changes );
        // Reloads folder targets so toItem reports persisted folder IDs and state rather than
        // planned ones.
        refreshFolderTargets( folders );
        applyForms( plans, changes );
        List<ImportItem> items = plans.stream().map( PlannedForm::toItem ).toList();
        return new ImportResult( false, items, createdFolders );
      } catch( RuntimeException exception ) {
        rollback( changes );
        throw exception;
      }
    }
    // Preview items report planned folder targets, which for new folders carry generated IDs that
    // are never persisted.
    List<ImportItem> items = plans.stream().map( PlannedForm::toItem ).toList();
    return new ImportResult( true, items, 0 );
  }

  private void writeFolderContents( @Nonnull ZipOutputStream zip, @Nonnull FormDir folder, @Nonnull String parentPath,
                                    boolean includeSubfolders ) throws IOException {
    for( HDForm form : formsManager.listFormsInFolder( folder.getFolderID() ) ) {
      // Each form is encoded into memory first so the ZIP entry receives the complete form archive
      // bytes.
      ByteArrayOutputStream formBytes = new ByteArrayOutputStream();
      FormArchiveCodec.writeForm( formBytes, form, archiveLimits );
      // Forms are named by their ID under the parent path; on import the entry's parent path
      // selects the folder.
      zip.putNextEntry( new ZipEntry( parentPath + form.getId() ) );
      zip.write( formBytes.toByteArray() );
      zip.closeEntry();
    }
    if( !includeSubfolders ) {
      return;
    }
    for( FormDir child : folder.getChildren() ) {
      // Subfolders are keyed by ID, not name; the display name travels in folder.name, and
      // folder.sharings is written only when sharings exist.
      String childPath = parentPath + child.getId() + "/";
      zip.putNextEntry( new ZipEntry( childPath ) );
      zip.closeEntry();
      putText( zip, childPath + "folder.name", child.getName() );
      if( child.getSharings() != null ) {
        putJson( zip, childPath + "folder.sharings", child.getSharings() );
      }
      writeFolderContents( zip, child, childPath, true );
    }
  }

  private void readArchive( byte[] archive, @Nonnull String sourceName, @Nonnull List<ArchiveForm> forms,
                            @Nonnull Map<String, FolderArchive> folders, FormArchiveCodec.DecodeBudget budget )
          throws IOException {
    readArchive( new ByteArrayInputStream( archive ), sourceName, forms, folders, budget );
  }

  private void readArchive( @Nonnull InputStream input, @Nonnull String sourceName, @Nonnull List<ArchiveForm> forms,
                            @Nonnull Map<String, FolderArchive> folders, FormArchiveCodec.DecodeBudget budget )
          throws IOException {
    // All entries are read into memory under the limits and shared budget before being
    // interpreted.
    Map<String, byte[]> entries = FormArchiveCodec.readEntries( input, archiveLimits, budget );
    if( entries.isEmpty() ) {
      throw new IOException( "Empty or unrecognized form archive: " + sourceName );
    }

    int formCountBefore = forms.size();
    boolean folderMetadataFound = false;
    // A top-level form.json marks a single-form archive; it is placed in the import target and any
    // other entries are ignored.
    if( entries.containsKey( "form.json" ) ) {
      forms.add( new ArchiveForm( sourceName, "", FormArchiveCodec.readFormEntries( entries ) ) );
      return;
    }

    for( Map.Entry<String, byte[]> entry : entries.entrySet() ) {
      String path = normalize( entry.getKey() );
      // First pass decodes forms only; directory entries and folder metadata are left for the
      // second pass.
      if( path.isEmpty() || path.endsWith( "/" )
              || path.endsWith( "folder.name" )
              || path.endsWith( "folder.sharings" ) ) {
        continue;
      }
      // The entry's parent directory becomes the folder key, for example "abc/form1" belongs to
      // folder path "abc".
      String parent = parentOf( path );
      if( isHidden( path ) ) {
        continue;
      }
      try {
        HDForm form = FormArchiveCodec.readForm( new ByteArrayInputStream( entry.getValue() ), archiveLimits, budget );
        forms.add( new ArchiveForm( path, parent, form ) );
      } catch( FormArchiveLimitException ex ) {
        throw ex;
      } catch( IOException ex ) {
        throw new IOException( "Invalid form entry '" + entry.getKey() + "' in " + sourceName, ex );
      }
    }
    // Second pass collects folder metadata, creating a FolderArchive for each directory that
    // carries folder.name or folder.sharings; directories without metadata get no entry, so their
    // forms fall back to the import target.
    for( Map.Entry<String, byte[]> entry : entries.entrySet() ) {
      String path = normalize( entry.getKey() );
      if( path.endsWith( "folder.name" ) ) {
        folderMetadataFound = true;
        String folderPath = parentOf( path );
        FolderArchive folder = folders.computeIfAbsent( folderPath, p -> new FolderArchive( p, null, null, null ) );
        folder.name = new String( entry.getValue(), StandardCharsets.UTF_8 );
      } else if( path.endsWith( "folder.sharings" ) ) {
        folderMetadataFound = true;
        String folderPath = parentOf( path );
        FolderArchive folder = folders.computeIfAbsent( folderPath, p -> new FolderArchive( p, null, null, null ) );
        try {
          // Parsed as a list of SelectedMember; sharingsPresent records that the archive carried
          // the entry, which later triggers an update of an existing folder.
          folder.sharings = new Json().fromJson( new ByteArrayInputStream( entry.getValue() ), List.class,
                  new Type[] { UsersOrGroupsSelection.SelectedMember.class } );
          folder.sharingsPresent = true;
        } catch( JsonException ex ) {
          throw new IOException( "Invalid folder.sharings at '" + entry.getKey() + "'", ex );
        }
      }
    }
    // A ZIP that yields neither a form nor folder metadata is rejected rather than silently
    // importing nothing.
    if( forms.size() == formCountBefore && !folderMetadataFound ) {
      throw new IOException( "Unrecognized form archive: " + sourceName );
    }
  }

  /**
   * Running byte total shared by all streams of one streaming import.
   */
  static final class AggregateLimit {
    private final long maximum;
    private long count;

    AggregateLimit( long maximum ) {
      this.maximum = maximum;
    }

    private void charge( int bytes ) throws IOException {
      if( bytes <= 0 ) {
        return;
      }
      // Compares against maximum - bytes so count + bytes cannot overflow; with maximum 100, count
      // 95 and bytes 10, 95 > 90 throws.
      if( count > maximum - bytes ) {
        throw new FormArchiveLimitException( "Form archive upload exceeds configured limit" );
      }
      count += bytes;
    }
  }

  static final class AggregateLimitInputStream extends FilterInputStream {
    private final AggregateLimit aggregate;

    AggregateLimitInputStream( InputStream input, AggregateLimit aggregate ) {
      super( input );
      this.aggregate = aggregate;
    }

    @Override
    public int read() throws IOException {
      // Only real bytes are charged; end of stream returns -1 and charges nothing.
      int value = super.read();
      if( value >= 0 ) {
        aggregate.charge( 1 );
      }
      return value;
    }

    @Override
    public int read( byte[] buffer, int offset, int length ) throws IOException {
      int read = super.read( buffer, offset, length );
      // An end-of-stream result of -1, or a zero-length read, is ignored by charge.
      aggregate.charge( read );
      return read;
    }

    /**
     * Skipping is done by reading so skipped bytes are still charged against the limit instead of
     * bypassing the wrapper.
     */
    @Override
    public long skip( long amount ) throws IOException {
      if( amount <= 0 ) {
        return 0;
      }
      byte[] buffer = new byte[ (int)Math.min( amount, 8192L ) ];
      long skipped = 0;
      while( skipped < amount ) {
        // Reads at most 8192 bytes per step and stops early at end of stream, returning the number
        // actually skipped.
        int read = read( buffer, 0, (int)Math.min( buffer.length, amount - skipped ) );
        if( read < 0 ) {
          break;
        }
        skipped += read;
      }
      return skipped;
    }
  }

  private @Nonnull List<FolderArchive> planFolders( @Nonnull Map<String, FolderArchive> folders,
                                                    @Nonnull FormDir root, @Nonnull ConflictPolicy policy ) {
    List<FolderArchive> result = new ArrayList<>( folders.values() );
    // The root entry is dropped because its target already exists.
    result.removeIf( f -> f.path.isEmpty() );
    // Sorting by slash count and then path puts parents before children, so "a" (depth 0) is
    // planned before "a/b" (depth 1) and the child sees its parent's target.
    result.sort( Comparator.comparingInt( ( FolderArchive f ) -> depth( f.path ) ).thenComparing( f -> f.path ) );

    Map<GUID, Set<String>> siblingNames = new HashMap<>();
    for( FolderArchive folder : result ) {
      FolderArchive parent = folderOrRoot( folders, parentOf( folder.path ) );
      // The parent's target is already set by the sort order; if it were still null, the folder
      // would go under the import target.
      FormDir parentTarget = parent.target == null ? root : parent.target;
      // Without a folder.name entry the last path segment is used, so "x/y" becomes "y".
      String name = folder.name != null && !folder.name.isEmpty() ? folder.name : lastPart( folder.path );
      folder.name = name;
      Set<String> names = siblingNames.computeIfAbsent( parentTarget.getFolderID(), p -> new HashSet<>() );
      // Incoming siblings under the same parent must differ ignoring case under every policy;
      // "Sales" and "sales" are rejected.
      if( !names.add( name.toLowerCase( Locale.ROOT ) ) ) {
        throw new IllegalArgumentException( "Duplicate incoming sibling folder name: " + name );
      }
      // Lookup uses the parent's in-memory children; a planned new parent has no children, so its
      // subfolders never collide.
      FormDir existing = findChild( parentTarget, name );
      if( existing != null && policy == ConflictPolicy.FAIL ) {
        throw new IllegalArgumentException( "Folder already exists: " + name );
      }
      if( existing != null && policy == ConflictPolicy.COPY ) {
        // COPY renames against both existing children and names already planned for this parent,
        // for example "Sales" becomes "Sales (copy)".
        name = uniqueFolderName( parentTarget, name, names );
        names.add( name.toLowerCase( Locale.ROOT ) );
      }
      folder.name = name;
      // OVERWRITE reuses the existing folder; otherwise a not-yet-persisted FormDir with a
      // generated ID is planned, and applyFolders detects it because the store does not know that
      // ID.
      folder.target = existing != null && policy != ConflictPolicy.COPY ? existing
              : new FormDir( name, GUID.generateNew(), parentTarget.getFolderID(), List.of(), folder.sharings );
    }
    return result;
  }

  private @Nonnull List<PlannedForm> planForms( @Nonnull List<ArchiveForm> archives,
                                                @Nonnull Map<String, FolderArchive> folders,
                                                @Nonnull ConflictPolicy policy ) {
    List<PlannedForm> plans = new ArrayList<>();
    // Source IDs must be unique over all archives in the request, and resulting IDs must also be
    // unique, so two sources cannot resolve to the same stored form.
    Set<GUID> plannedSourceIds = new HashSet<>();
    Set<GUID> plannedResultingIds = new HashSet<>();
    Map<GUID, Set<String>> plannedNames = new HashMap<>();
    for( ArchiveForm archive : archives ) {
      FolderArchive folder = folderOrRoot( folders, archive.folderPath );
      FormDir target = folder.target;
      HDForm source = archive.form;
      // The ID is looked up across all folders, but the name only in the target folder. If both
      // match, they must be the same form, except under COPY, which creates a new form anyway.
      HDForm existingById = formsManager.getForm( source.getId() );
      HDForm existingByName = findFormByName( target, source.getName() );
      if( policy != ConflictPolicy.COPY && existingById != null && existingByName != null
              && !existingById.getId().equals( existingByName.getId() ) ) {
        throw new IllegalArgumentException( "Form ID and target-folder name resolve to different forms: "
                + source.getName() );
      }
      // A match by ID takes precedence over a match by name in the target folder.
      HDForm conflict = existingById != null ? existingById : existingByName;
      GUID id = source.getId();
      String name = source.getName();
      if( !plannedSourceIds.add( id ) ) {
        throw new IllegalArgumentException( "Duplicate form ID in import: " + id );
      }
      ImportOperation operation;
      if( policy == ConflictPolicy.COPY ) {
        operation = ImportOperation.COPY;
        id = GUID.generateNew();
        // COPY always generates a new ID and a name free both in the store and among forms already
        // planned for this folder.
        name = uniqueName( target, source.getName(), plannedNames.computeIfAbsent( target.getFolderID(),
                k -> new HashSet<>() ) );
      } else if( conflict == null ) {
        operation = ImportOperation.CREATE;
      } else if( policy == ConflictPolicy.FAIL ) {
        throw new IllegalArgumentException( "Form already exists: " + source.getName() );
      } else if( policy == ConflictPolicy.OVERWRITE ) {
        operation = ImportOperation.OVERWRITE;
        id = conflict == null ? id : conflict.getId();
      } else {
        throw new IllegalArgumentException( "Unsupported conflict policy: " + policy );
      }
      // Names are tracked per target folder ignoring case; an OVERWRITE keeps its name even if it
      // repeats, but a second new form with the same name is renamed, except under FAIL, where it
      // is rejected.
      Set<String> names = plannedNames.computeIfAbsent( target.getFolderID(), k -> new HashSet<>() );
      if( !names.add( name.toLowerCase( Locale.ROOT ) ) && operation != ImportOperation.OVERWRITE ) {
        if( policy == ConflictPolicy.FAIL ) {
          throw new IllegalArgumentException( "Duplicate form name in import: " + name );
        }
        name = uniqueName( target, name, names );
        names.add( name.toLowerCase( Locale.ROOT ) );
      }
      // Catches two incoming forms resolving to one stored form, for example one matching it by ID
      // and another by name under OVERWRITE.
      if( !plannedResultingIds.add( id ) ) {
        throw new IllegalArgumentException( "Duplicate resulting form ID in import: " + id );
      }
      plans.add( new PlannedForm( archive, folder, id, name, operation ) );
    }
    return plans;
  }

  private void validatePlans( @Nonnull List<PlannedForm> plans ) {
    for( PlannedForm plan : plans ) {
      FormDir target = Objects.requireNonNull( plan.folder.target, "folder target" );
      // Builds the form exactly as applyForms will persist it, so validation sees the final ID,
      // folder and name.
      HDForm resulting = copyWithIdentity( plan.archive.form, plan.resultingId, target.getFolderID(),
              plan.resultingName );
      FormRuleValidator.validate( resulting, formValidator, target, allowedActionIds );
    }
  }

  /**
   * Incrementally commits folders in parent/child order. {@code allFolders} must already contain planned targets.
   */
  private int applyFolders( @Nonnull List<FolderArchive> folders, @Nonnull Map<String, FolderArchive> allFolders,
                            @Nonnull ImportChanges changes ) {
    int created = 0;
    for( FolderArchive folder : folders ) {
      FormDir target = Objects.requireNonNull( folder.target, "folder target" );
      // A planned target that the store does not know is a new folder; one that exists was reused
      // under OVERWRITE or already existed.
      if( formsManager.getFolder( target.getFolderID() ) == null ) {
        FolderArchive parent = folderOrRoot( allFolders, parentOf( folder.path ) );
        FormDir parentTarget = parent == null ? null : parent.target;
        // Parents are applied earlier in the sorted list, so a new child's parent target already
        // holds the persisted folder and its real ID.
        GUID parentId = parentTarget == null ? formsManager.getRootFolderID() : Objects.requireNonNull( parentTarget,
                "parent target" ).getFolderID();
        GUID id = Objects.requireNonNull( formsManager.createFolder(
                new FormDir( folder.name, parentId, folder.sharings ) ), "created folder id" );
        // Recorded right after creation so rollback deletes the folder even if a later step fails.
        changes.createdFolderIds.add( id );
        FormDir persisted = formsManager.getFolder( id );
        // Falls back to a local FormDir with the created ID if the store returns nothing for it.
        folder.target = persisted == null ? new FormDir( folder.name, id, parentId, List.of(), folder.sharings )
                : persisted;
        created++;
      } else if( folder.sharingsPresent ) {
        changes.updatedFolders.add( new FolderSnapshot( target.getFolderID(), target.getName(), target.getSharings() ) );
        formsManager.updateFolder( target.getFolderID(), folder.name, folder.sharings );
      }
    }
    return created;
  }

  /** Refreshes parent references after newly-created folder IDs are known. */
  private void refreshFolderTargets( @Nonnull Map<String, FolderArchive> folders ) {
    for( FolderArchive folder : folders.values() ) {
      if( folder.path.isEmpty() ) {
        continue;
      }
      FormDir target = Objects.requireNonNull( folder.target, "folder target" );
      // If the store no longer returns the folder, the planned target is kept.
      FormDir refreshed = formsManager.getFolder( target.getFolderID() );
      if( refreshed != null ) {
        folder.target = refreshed;
      }
    }
  }

  private void applyForms( @Nonnull List<PlannedForm> plans, @Nonnull ImportChanges changes ) {
    for( PlannedForm plan : plans ) {
      HDForm source = plan.archive.form;
      FormDir target = Objects.requireNonNull( plan.folder.target, "folder target" );
      HDForm form = copyWithIdentity( source, plan.resultingId, target.getFolderID(), plan.resultingName );
      if( plan.operation == ImportOperation.OVERWRITE ) {
        // The stored version is captured before overwriting so rollback can put it back.
        HDForm original = formsManager.getForm( plan.resultingId );
        if( original != null ) {
          changes.updatedForms.put( plan.resultingId, original );
        }
        formsManager.updateForm( form, true );
      } else {
        GUID createdId = formsManager.createForm( form, true );
        // If createForm returns no ID, the planned ID is recorded for rollback instead.
        changes.createdFormIds.add( createdId == null ? plan.resultingId : createdId );
      }
    }
  }

  /**
   * Undo runs in reverse of the apply order: forms are deleted newest first, overwritten forms are
   * restored, folder updates are reverted, and created folders are deleted last in reverse, so
   * children go before their parents.
   */
  private void rollback( @Nonnull ImportChanges changes ) {
    for( int index = changes.createdFormIds.size() - 1; index >= 0; index-- ) {
      try {
        formsManager.deleteForm( changes.createdFormIds.get( index ) );
      } catch( RuntimeException ignored ) {
        // Best-effort rollback must preserve the original failure.
      }
    }
    for( Map.Entry<GUID, HDForm> entry : changes.updatedForms.entrySet() ) {
      try {
        formsManager.updateForm( entry.getValue(), true );
      } catch( RuntimeException ignored ) {
        // Best-effort rollback must preserve the original failure.
      }
    }
    for( int index = changes.updatedFolders.size() - 1; index >= 0; index-- ) {
      FolderSnapshot snapshot = changes.updatedFolders.get( index );
      try {
        formsManager.updateFolder( snapshot.id, snapshot.name, snapshot.sharings );
      } catch( RuntimeException ignored ) {
        // Best-effort rollback must preserve the original failure.
      }
    }
    for( int index = changes.createdFolderIds.size() - 1; index >= 0; index-- ) {
      try {
        formsManager.deleteFolder( changes.createdFolderIds.get( index ) );
      } catch( RuntimeException ignored ) {
        // Best-effort rollback must preserve the original failure.
      }
    }
  }

  /**
   * Returns a new form with the given identity and the source's other shown properties, leaving
   * the decoded form unchanged for later steps.
   */
  private static @Nonnull HDForm copyWithIdentity( @Nonnull HDForm form, @Nonnull GUID id, @Nonnull GUID folderId,
                                                   @Nonnull String name ) {
    return new HDForm( name, id, folderId, form.getTitle(), form.getSections(), form.isActivated(), form.getIcon(),
            form.getSubmitType(), form.isShowOnStartPage(), form.getStartPageLinkName(),
            form.getStartPageLinkDescription(), form.isUseFormLogo(), form.getSubmitButtonLabel(),
            form.getMaxAttachmentSizeMb(), form.getLinkPresetFieldKeys() );
  }

  /**
   * Queries the store for the folder's forms on each call and returns the first name match
   * ignoring case.
   */
  private @Nullable HDForm findFormByName( @Nonnull FormDir folder, @Nonnull String name ) {
    for( HDForm form : formsManager.listFormsInFolder( folder.getFolderID() ) ) {
      if( form.getName().equalsIgnoreCase( name ) ) {
        return form;
      }
    }
    return null;
  }

  /**
   * Tries the base name, then "Name (copy)", "Name (copy 2)" and so on; an empty or null name
   * starts from "form".
   */
  private @Nonnull String uniqueName( @Nonnull FormDir folder, @Nullable String name, @Nonnull Set<String> plannedNames ) {
    String base = name == null || name.isEmpty() ? "form" : name;
    String candidate = base;
    int suffix = 1;
    while( containsName( folder, candidate ) || plannedNames.contains( candidate.toLowerCase( Locale.ROOT ) ) ) {
      candidate = base + " (copy" + ( suffix == 1 ? "" : " " + suffix ) + ")";
      suffix++;
    }
    return candidate;
  }

  private static @Nonnull String uniqueFolderName( @Nonnull FormDir parent, @Nonnull String name,
                                                   @Nonnull Set<String> plannedNames ) {
    String candidate = name;
    int suffix = 1;
    // Same suffix sequence as uniqueName, checked against the parent's in-memory children and the
    // planned sibling names.
    while( findChild( parent, candidate ) != null || plannedNames.contains( candidate.toLowerCase( Locale.ROOT ) ) ) {
      candidate = name + " (copy" + ( suffix == 1 ? "" : " " + suffix ) + ")";
      suffix++;
    }
    return candidate;
  }

  private boolean containsName( @Nonnull FormDir folder, @Nonnull String name ) {
    return findFormByName( folder, name ) != null;
  }

  private static @Nullable FormDir findChild( @Nonnull FormDir parent, @Nonnull String name ) {
    for( FormDir child : parent.getChildren() ) {
      if( child.getName().equalsIgnoreCase( name ) ) {
        return child;
      }
    }
    return null;
  }

  private static void putText( @Nonnull ZipOutputStream zip, @Nonnull String name, @Nonnull String value )
          throws IOException {
    zip.putNextEntry( new ZipEntry( name ) );
    zip.write( value.getBytes( StandardCharsets.UTF_8 ) );
    zip.closeEntry();
  }

  private static void putJson( @Nonnull ZipOutputStream zip, @Nonnull String name, @Nonnull Object value )
          throws IOException {
    zip.putNextEntry( new ZipEntry( name ) );
    // Serializes straight into the open ZIP entry without an intermediate buffer.
    new Json().toJson( value, zip );
    zip.closeEntry();
  }

  private static @Nonnull String normalize( @Nonnull String path ) {
    // Converts backslashes and strips leading slashes, so "\\a\\b" and "/a/b" both become "a/b".
    String result = path.replace( '\\', '/' );
    while( result.startsWith( "/" ) ) {
      result = result.substring( 1 );
    }
    return result;
  }

  /**
   * The folder at the path, or the import root "" when the archive has no folder there.
   */
  private static @Nullable FolderArchive folderOrRoot( @Nonnull Map<String, FolderArchive> folders, @Nonnull String path ) {
    // The import methods always put the root entry under "", so the fallback finds it there.
    FolderArchive folder = folders.get( path );
    return folder != null ? folder : folders.get( "" );
  }

  private static @Nonnull String parentOf( @Nonnull String path ) {
    // "a/b/c" yields "a/b"; a path without a slash yields "", the import root.
    int slash = path.lastIndexOf( '/' );
    return slash < 0 ? "" : path.substring( 0, slash );
  }

  private static @Nonnull String lastPart( @Nonnull String path ) {
    int slash = path.lastIndexOf( '/' );
    return slash < 0 ? path : path.substring( slash + 1 );
  }

  /**
   * Counts slashes, so "a" has depth 0 and "a/b" depth 1.
   */
  private static int depth( @Nonnull String path ) {
    int depth = 0;
    for( int i = 0; i < path.length(); i++ ) {
      if( path.charAt( i ) == '/' ) {
        depth++;
      }
    }
    return depth;
  }

  private static boolean isHidden( @Nonnull String path ) {
    // Skips form entries where any path segment is a system or resource-fork artifact.
    for( String part : path.split( "/" ) ) {
      if( part.startsWith( "._" ) || part.equals( ".DS_Store" ) || part.equals( "__MACOSX" )
              || part.equals( ".Trashes" ) ) {
        return true;
      }
    }
    return false;
  }

  /**
   * Log of applied changes, kept in apply order so rollback can walk it backwards.
   */
  private static final class ImportChanges {
    @Nonnull
    final List<GUID> createdFolderIds = new ArrayList<>();
    @Nonnull
    final List<GUID> createdFormIds = new ArrayList<>();
    @Nonnull
    final Map<GUID, HDForm> updatedForms = new LinkedHashMap<>();
    @Nonnull
    final List<FolderSnapshot> updatedFolders = new ArrayList<>();
  }

  private static final class FolderSnapshot {
    @Nonnull
    final GUID id;
    @Nonnull
    final String name;
    @Nullable
    final List<UsersOrGroupsSelection.SelectedMember> sharings;

    /**
     * Sharings are copied so the restore uses the values captured before the update.
     */
    FolderSnapshot( GUID id, String name, List<UsersOrGroupsSelection.SelectedMember> sharings ) {
      this.id = Objects.requireNonNull( id, "id" );
      this.name = Objects.requireNonNull( name, "name" );
      this.sharings = sharings == null ? null : List.copyOf( sharings );
    }
  }

  /**
   * One decoded form with the entry path or archive label it came from and the folder path it
   * belongs to.
   */
  private static final class ArchiveForm {
    @Nonnull
    final String sourceName;
    @Nonnull
    final String folderPath;
    @Nonnull
    final HDForm form;

    ArchiveForm( String sourceName, String folderPath, HDForm form ) {
      this.sourceName = Objects.requireNonNull( sourceName, "sourceName" );
      this.folderPath = Objects.requireNonNull( folderPath, "folderPath" );
      this.form = Objects.requireNonNull( form, "form" );
    }
  }

  /**
   * Folder found in an archive, keyed by path; planning fills in its final name and target, and
   * applying replaces the target with the persisted folder.
   */
  private static final class FolderArchive {
    @Nonnull
    final String path;
    @Nullable
    String name;
    @Nullable
    List<UsersOrGroupsSelection.SelectedMember> sharings;
    boolean sharingsPresent;
    @Nullable
    FormDir target;

    FolderArchive( String path, String name,
                   List<UsersOrGroupsSelection.SelectedMember> sharings,
                   FormDir target ) {
      this.path = Objects.requireNonNull( path, "path" );
      this.name = name;
      this.sharings = sharings;
      this.target = target;
    }
  }

  /**
   * Final decision for one incoming form, consumed by validation, applying and reporting.
   */
  private static final class PlannedForm {
    @Nonnull
    final ArchiveForm archive;
    @Nonnull
    final FolderArchive folder;
    @Nonnull
    final GUID resultingId;
    @Nonnull
    final String resultingName;
    @Nonnull
    final ImportOperation operation;

    PlannedForm( ArchiveForm archive, FolderArchive folder, GUID resultingId, String resultingName,
                 ImportOperation operation ) {
      this.archive = Objects.requireNonNull( archive, "archive" );
      this.folder = Objects.requireNonNull( folder, "folder" );
      this.resultingId = Objects.requireNonNull( resultingId, "resultingId" );
      this.resultingName = Objects.requireNonNull( resultingName, "resultingName" );
      this.operation = Objects.requireNonNull( operation, "operation" );
    }

    ImportItem toItem() {
      // Reads the folder's current target, so a commit reports the persisted folder and a preview
      // the planned one.
      FormDir target = Objects.requireNonNull( folder.target, "folder target" );
      return new ImportItem( archive.sourceName, target.getFolderID(), resultingId, resultingName, operation );
    }
  }
}
