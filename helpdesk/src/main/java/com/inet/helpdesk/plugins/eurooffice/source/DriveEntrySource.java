/*
 * Serves Drive entries to the office editor. The reference's resource id is resolved through
 * Drive, and an entry is usable only if it exists and has the content feature. Access rests on two
 * roles from Drive's permission checker: EDITOR makes the document editable, and either EDITOR or
 * VIEWER grants reading. Methods taking a user GUID run inside a user account scope opened from
 * it. Final saves replace the entry's content; intermediate saves are ignored.
 */
package com.inet.helpdesk.plugins.eurooffice.source;

import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.feature.Content;
import com.inet.helpdesk.plugins.eurooffice.server.data.OpenDocumentRequest;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

/**
 * {@link DocumentSource} that resolves documents stored as entries of the Drive shelf.
 */
public class DriveEntrySource implements DocumentSource {

  private static final Logger LOG = Logger.getLogger( DriveEntrySource.class.getName() );

  @Override
  public @Nonnull String getSourceType() {
    return "drive-entry";
  }

  @Override
  public @Nonnull DocumentInfo describeDocument( @Nonnull OpenDocumentRequest request ) throws IOException {
    // Runs in the caller's current user context; no scope is opened here.
    DriveEntry entry = Drive.getInstance().resolve( request.getResourceId() );
    if( entry == null || !entry.exists() || !entry.hasFeature( DriveEntry.CONTENT ) ) {
      throw new IOException( "Drive entry not found or not editable." );
    }
    // EDITOR is checked first and reused as the editable flag; VIEWER is queried only when EDITOR
    // is missing.
    boolean hasEditAccess = Drive.getInstance().getPermissionChecker().hasPermission( entry.getID(), false, "EDITOR" );
    if( !hasEditAccess && !Drive.getInstance().getPermissionChecker().hasPermission( entry.getID(), false, "VIEWER" ) ) {
      throw new IOException( "No read access to Drive entry." );
    }
    // The reference takes its file name from the entry, not from the request, and has no secondary
    // id.
    return createDocumentInfo( new DocumentReference( "drive-entry", request.getResourceId(), null, entry.getName() ), entry, hasEditAccess );
  }

  @Override
  public @Nonnull DocumentInfo describeDocumentFor( @Nonnull String userGuid, @Nonnull DocumentReference reference ) throws IOException {
    try (UserAccountScope scope = userScope( userGuid )) {
      DriveEntry entry = Drive.getInstance().resolve( reference.getResourceId() );
      if( entry == null || !entry.exists() || !entry.hasFeature( DriveEntry.CONTENT ) ) {
        throw new IOException( "Drive entry not found." );
      }
      // Rebuilds the reference from the entry's current name and reports editable without any
      // permission check.
      return createDocumentInfo( new DocumentReference( "drive-entry", reference.getResourceId(), null, entry.getName() ), entry, true );
    }
  }

  @Override
  public @Nonnull InputStream openStream( @Nonnull String userGuid, @Nonnull DocumentReference reference ) throws IOException {
    try (UserAccountScope scope = userScope( userGuid )) {
      DriveEntry entry = Drive.getInstance().resolve( reference.getResourceId() );
      if( entry == null || !entry.exists() || !entry.hasFeature( DriveEntry.CONTENT ) ) {
        throw new IOException( "Drive entry not found." );
      }
      // Safe to fetch after the CONTENT feature check above; the caller must close the returned
      // stream.
      InputStream stream = entry.getFeature( Content.class ).getInputStream();
      if( stream == null ) {
        throw new IOException( "No Drive entry content available." );
      }
      return stream;
    }
  }

  @Override
  public void saveDocument( @Nonnull String userGuid, @Nonnull DocumentReference reference, @Nonnull InputStream content, @Nonnull SaveType saveType ) throws IOException {
    if( !saveType.isFinal() ) {
      return;
    }
    try (UserAccountScope scope = userScope( userGuid )) {
      DriveEntry entry = Drive.getInstance().resolve( reference.getResourceId() );
      if( entry == null || !entry.exists() || !entry.hasFeature( DriveEntry.CONTENT ) ) {
        throw new IOException( "Drive entry not found." );
      }
      // The incoming stream is handed over directly, with no temp copy, unlike the attachment
      // source.
      entry.getFeature( Content.class ).setInputStream( content, null );
    } catch( RuntimeException ex ) {
      // Only runtime failures are logged and wrapped; the not-found IOException above passes
      // through unlogged.
      LOG.log( Level.WARNING, "Unexpected error writing Drive entry content for " + reference.getResourceId(), ex );
      throw new IOException( ex );
    }
  }

  @Override
  public boolean canRead( @Nonnull String userGuid, @Nonnull DocumentReference reference ) {
    try (UserAccountScope ignored = userScope( userGuid )) {
      // Checks permission by resource id alone without resolving the entry; either role grants
      // read.
      return Drive.getInstance().getPermissionChecker().hasPermission( reference.getResourceId(), false, "EDITOR" )
          || Drive.getInstance().getPermissionChecker().hasPermission( reference.getResourceId(), false, "VIEWER" );
    } catch( RuntimeException ex ) {
      // Any runtime failure, including an unparsable GUID while opening the scope, counts as no
      // access and is logged only at FINE.
      LOG.log( Level.FINE, "Cannot re-check Drive read permission for user " + userGuid, ex );
      return false;
    }
  }

  @Override
  public boolean canWrite( @Nonnull String userGuid, @Nonnull DocumentReference reference ) {
    try (UserAccountScope ignored = userScope( userGuid )) {
      // Only the EDITOR role grants write access; VIEWER is not enough.
      return Drive.getInstance().getPermissionChecker().hasPermission( reference.getResourceId(), false, "EDITOR" );
    } catch( RuntimeException ex ) {
      LOG.log( Level.FINE, "Cannot re-check Drive write permission for user " + userGuid, ex );
      return false;
    }
  }

  private static @Nonnull UserAccountScope userScope( @Nonnull String userGuid ) {
    return UserAccountScope.create( GUID.valueOf( userGuid ) );
  }

  private static @Nonnull DocumentInfo createDocumentInfo( @Nonnull DocumentReference reference, @Nonnull DriveEntry entry, boolean editable ) throws IOException {
    // Requires only an extension ("Plan.ODS" gives "ods"); a name without one fails, and the
    // supported list is not checked.
    String fileType = DocumentTypes.getExtension( entry.getName() );
    if( fileType == null ) {
      throw new IOException( "Unsupported Drive file type." );
    }
    // Size comes from the content feature; title and MIME type come from the entry name.
    return new DocumentInfo( reference, entry.getName(), fileType, DocumentTypes.getMimeType(entry.getName()), entry.getFeature( Content.class ).getSize(),
        entry.getLastModified(), editable );
  }
}
