/*
 * Serves attachments of inventory assets to the office editor. A reference's resource id and file
 * name become an attachment key of the device-attachment owner type. Permissions are checked
 * through that key's type, and metadata and bytes come from the attachment service. Methods that
 * take a user GUID run inside a user account scope opened from that GUID and closed by
 * try-with-resources, so lookups and checks apply to that user. Intermediate saves are ignored. A
 * final save replaces the attachment and then adds a history step to the matching asset; if that
 * step fails, it is logged and the save stays.
 */
package com.inet.helpdesk.plugins.eurooffice.source;

import com.inet.authentication.AccessForbiddenException;
import com.inet.helpdesk.config.AppDataLocation;
import com.inet.helpdesk.plugins.attachments.server.AttachmentService;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentFileRow;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentRow;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentOwnerType;
import com.inet.helpdesk.plugins.attachments.shared.model.AttachmentKey;
import com.inet.helpdesk.plugins.eurooffice.EuroOfficeServerPlugin;
import com.inet.helpdesk.plugins.eurooffice.server.data.OpenDocumentRequest;
import com.inet.helpdesk.plugins.inventory.server.api.AssetManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetFields;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetView;
import com.inet.helpdesk.plugins.inventory.server.api.model.HistoryStep;
import com.inet.helpdesk.plugins.inventory.server.api.model.MutableAssetData;
import com.inet.helpdesk.shared.rpc.LargeContent;
import com.inet.id.GUID;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.shared.http.upload.AttachmentType;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.util.Collections;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

/**
 * {@link DocumentSource} that resolves documents attached to assets in the Inventory shelf.
 */
public class DeviceAttachmentSource implements DocumentSource {

  private static final Logger LOG = Logger.getLogger( DeviceAttachmentSource.class.getName() );

  @Override
  public @Nonnull String getSourceType() {
    // References built in this class use the same literal, so it must stay equal to this value.
    return "device-attachment";
  }

  @Override
  public @Nonnull DocumentInfo describeDocument( @Nonnull OpenDocumentRequest request ) throws IOException {
    // Unlike the GUID-based methods, this acts for the user already current in the calling
    // context; null means nobody is logged in.
    UserAccount currentUser = UserManager.getInstance().getCurrentUserAccount();
    if( currentUser == null ) {
      throw new IOException( "Login required." );
    }
    // The resource id must be an integer string, because attachmentKey parses it with
    // Integer.valueOf; a non-numeric id throws NumberFormatException, not IOException.
    AttachmentKey key = attachmentKey( new DocumentReference( "device-attachment", request.getResourceId(), request.getSecondaryId(), request.getFileName() ) );
    // The read check comes first; anything it throws ends the call before any metadata is read.
    key.getType().checkPermission( currentUser, key );
    boolean editable;
    try {
      // Write access is only probed: a denied write downgrades the result to read-only instead of
      // failing the open.
      key.getType().checkWritePermission( currentUser, key );
      editable = true;
    } catch( AccessForbiddenException ex ) {
      editable = false;
    }
    return createDocumentInfo( new DocumentReference( "device-attachment", request.getResourceId(), request.getSecondaryId(), request.getFileName() ), editable );
  }

  @Override
  public @Nonnull DocumentInfo describeDocumentFor( @Nonnull String userGuid, @Nonnull DocumentReference reference ) throws IOException {
    try (UserAccountScope scope = userScope( userGuid )) {
      // No permission check is done here and editable is always true; canRead and canWrite are the
      // per-user checks.
      return createDocumentInfo( reference, true );
    }
  }

  @Override
  public @Nonnull InputStream openStream( @Nonnull String userGuid, @Nonnull DocumentReference reference ) throws IOException {
    try (UserAccountScope scope = userScope( userGuid )) {
      AttachmentService attachmentService = ServerPluginManager.getInstance().getSingleInstance( AttachmentService.class );
      AttachmentRow attachment;
      try {
        // Lookup chain: attachment row, then file record by checksum and length, then stored entry
        // by path, then stream; each missing link raises its own IOException message.
        attachment = attachmentService.getAttachment( attachmentKey( reference ) );
        if( attachment == null ) {
          throw new IOException( "Attachment not found." );
        }
        AttachmentFileRow attachmentFile = attachmentService.getAttachmentFile( attachment.getChecksum(), attachment.getFileLength() );
        if( attachmentFile == null ) {
          throw new IOException( "Attachment file record not found." );
        }
        PersistenceEntry file = AppDataLocation.getAttachmentFile( attachmentFile.getFilePath() );
        if( file == null || !file.exists() ) {
          throw new IOException( "Attachment file not found." );
        }
        InputStream in = file.getInputStream();
        if( in == null ) {
          throw new IOException( "Attachment can not be read." );
        }
        // The stream outlives the user scope closed just after; the caller must close it.
        return in;
      } catch( SQLException ex ) {
        // Wrapped so that only IOException leaves the method, as the interface declares.
        throw new IOException( ex );
      }
    }
  }

  @Override
  public void saveDocument( @Nonnull String userGuid, @Nonnull DocumentReference reference, @Nonnull InputStream content, @Nonnull SaveType saveType ) throws IOException {
    // Returns without reading content, so an intermediate save changes nothing.
    if( !saveType.isFinal() ) {
      return;
    }
    try (UserAccountScope scope = userScope( userGuid )) {
      AttachmentService attachmentService = ServerPluginManager.getInstance().getSingleInstance( AttachmentService.class );
      // Materialise downloaded stream to temp file so we can wrap it in a LargeContent provider
      Path tempFile = Files.createTempFile( "eurooffice-device-save-", ".bin" );
      try {
        // REPLACE_EXISTING is required because createTempFile already created the file; without it
        // Files.copy throws FileAlreadyExistsException.
        Files.copy( content, tempFile, StandardCopyOption.REPLACE_EXISTING );
        // Measured once after the copy so getSize below needs no further disk access.
        long size = Files.size( tempFile );
        LargeContent uploaded = new LargeContent( new LargeContent.InputStreamProvider() {
          @Override
          public long getSize() {
            return size;
          }

          @Override
          public InputStream getStream() {
            try {
              // Each call opens a fresh stream, so the provider can be read more than once while
              // the temp file exists; the override declares no checked exception, hence the wrap.
              return Files.newInputStream( tempFile );
            } catch( IOException ex ) {
              throw new IllegalStateException( ex );
            }
          }
        } );
        uploaded.setName( reference.getFileName() );
        uploaded.setContentType( AttachmentType.Attachment );
        // Integer.parseInt fails on a non-numeric resource id before anything is written; -1
        // matches the value attachmentKey uses in the same slot.
        attachmentService.updateAttachment( AttachmentOwnerType.DeviceAttachment, Integer.parseInt( reference.getResourceId() ), -1, uploaded );
        // Reached only when updateAttachment returns normally, so a failed update writes no
        // history step.
        recordHistoryEntry( userGuid, reference );
      } finally {
        // Runs on success and on failure, so the provider's stream source is gone once this method
        // returns.
        Files.deleteIfExists( tempFile );
      }
    }
  }

  @Override
  public boolean canRead( @Nonnull String userGuid, @Nonnull DocumentReference reference ) {
    // Any RuntimeException maps to false, including an unparsable GUID (thrown while opening the
    // scope), a non-numeric resource id, or a denial from checkPermission.
    try (UserAccountScope scope = userScope( userGuid )) {
      UserAccount currentUser = UserManager.getInstance().getCurrentUserAccount();
      // Null when the GUID belongs to no account, which counts as no access.
      if( currentUser == null ) {
        return false;
      }
      AttachmentKey key = attachmentKey( reference );
      key.getType().checkPermission( currentUser, key );
      return true;
    } catch( RuntimeException ex ) {
      return false;
    }
  }

  @Override
  public boolean canWrite( @Nonnull String userGuid, @Nonnull DocumentReference reference ) {
    try (UserAccountScope scope = userScope( userGuid )) {
      UserAccount currentUser = UserManager.getInstance().getCurrentUserAccount();
      if( currentUser == null ) {
        return false;
      }
      AttachmentKey key = attachmentKey( reference );
      // Same pattern as canRead, but with the write check.
      key.getType().checkWritePermission( currentUser, key );
      return true;
    } catch( RuntimeException ex ) {
      return false;
    }
  }

  private static @Nonnull UserAccountScope userScope( @Nonnull String userGuid ) {
    // GUID.valueOf parses the string; each caller closes the scope with try-with-resources.
    return UserAccountScope.create( GUID.valueOf( userGuid ) );
  }

  private void recordHistoryEntry( @Nonnull String userGuid, @Nonnull DocumentReference reference ) {
    try {
      AssetManager assetManager = assetManager();
      // Treats the resource id as the asset's internal integer ID and searches for an asset whose
      // ID equals that string.
      GUID assetGuid = findAssetGuid( assetManager, reference.getResourceId() );
      if( assetGuid == null ) {
        LOG.warning( "Failed to find asset for saved document " + reference.getFileName() + ": internal asset ID=" + reference.getResourceId() );
        return;
      }
      GUID accountGuid = GUID.valueOf( userGuid );
      // The task adds one history step: the asset's int ID, the current time, the saving user's
      // GUID and a localized message naming the file.
      AssetManager.AdditionalTask task = (assetView, historyStepAdder) -> {
        AssetView view = assetView;
        Consumer<HistoryStep> consumer = historyStepAdder;
        consumer.accept( new HistoryStep( view.getIntID(), System.currentTimeMillis(), accountGuid, EuroOfficeServerPlugin.MSG.getMsg( "eurooffice.reastep.document.edited", reference.getFileName() ) ) );
      };
      // No field changes, only the history task is run
      assetManager.updateAsset( assetGuid, new MutableAssetData(), Collections.singletonList( task ) );
    } catch( RuntimeException ex ) {
      // Only runtime failures are caught here; the attachment is already replaced and stays so.
      LOG.log( Level.WARNING, "Failed to create inventory history entry for saved document " + reference.getFileName(), ex );
    }
  }

  /**
   * Package-private and non-static, so a subclass in this package can override how the manager is
   * obtained.
   */
  AssetManager assetManager() {
    return AssetManager.getInstance();
  }

  GUID findAssetGuid( @Nonnull AssetManager assetManager, @Nonnull String internalId ) {
    // With several matches only the first in search order is used; no match yields null.
    return assetManager.getSearchEngine().simpleSearch( new SearchCommand( AssetFields.FIELD_INT_ID.getKey(), SearchCondition.SearchTermOperator.Equals, internalId ) )
        .stream()
        .findFirst()
        .orElse( null );
  }

  private @Nonnull DocumentInfo createDocumentInfo( @Nonnull DocumentReference reference, boolean editable ) throws IOException {
    AttachmentService attachmentService = ServerPluginManager.getInstance().getSingleInstance( AttachmentService.class );
    try {
      // Confirms the attachment exists; size and last-modified come from its row, not from the
      // stored file.
      AttachmentRow attachment = attachmentService.getAttachment( attachmentKey( reference ) );
      if( attachment == null ) {
        throw new IOException( "Attachment not found." );
      }
      // Requires only an extension, lower-cased: "Report.DOCX" gives "docx", while "README" or
      // "name." gives null; isSupported is not consulted, so "photo.png" passes.
      String fileType = DocumentTypes.getExtension( reference.getFileName() );
      if( fileType == null ) {
        throw new IOException( "Unsupported attachment file type." );
      }
      return new DocumentInfo( reference, reference.getFileName(), fileType,
          DocumentTypes.getMimeType(reference.getFileName()), attachment.getFileLength(), attachment.getLastModified(), editable );
    } catch( SQLException ex ) {
      throw new IOException( ex );
    }
  }

  private static @Nonnull AttachmentKey attachmentKey( @Nonnull DocumentReference reference ) {
    // The secondary id is ignored; the key uses the integer resource id, -1 in both middle slots,
    // and the file name.
    return new AttachmentKey( AttachmentOwnerType.DeviceAttachment, Integer.valueOf( reference.getResourceId() ), -1, -1, reference.getFileName() );
  }
}
