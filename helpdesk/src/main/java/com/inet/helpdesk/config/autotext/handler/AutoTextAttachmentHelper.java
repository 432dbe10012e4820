/*
 * Stores and maintains the attachment files of autotexts through the attachments plugin's
 * services, which are looked up from the ServerPluginManager on each call. Every attachment is
 * kept under the autotext owner type, with the autotext id as owner and -1 as step. Reads return
 * the rows as SavedAttachmentData. Adding or duplicating attachments also rewrites the image
 * references of the form ownerId/fileName in the autotext's HTML and then saves the autotext again
 * through AutoTextManager. Only the two delete methods first check that the "attachments" plugin
 * is loaded; when it is not, they return without doing anything.
 */
package com.inet.helpdesk.config.autotext.handler;

import com.inet.editor.HtmlConverter;
import com.inet.error.PersistenceException;
import com.inet.helpdesk.config.AppDataLocation;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.ticketmanager.model.AutoTextManager;
import com.inet.helpdesk.core.ticketmanager.model.AutoTextVO;
import com.inet.helpdesk.plugins.attachments.server.AttachmentDuplicator;
import com.inet.helpdesk.plugins.attachments.server.AttachmentService;
import com.inet.helpdesk.plugins.attachments.server.ExternalImageAttachmentAdder;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentFileRow;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentRow;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentDescription;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentFilePathBuilder;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentOwnerType;
import com.inet.helpdesk.plugins.attachments.shared.model.AttachmentKey;
import com.inet.helpdesk.plugins.ticketlist.api.data.SavedAttachmentData;
import com.inet.helpdesk.shared.rpc.LargeContent;
import com.inet.http.utils.MimeTypes;
import com.inet.lib.util.StringFunctions;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.ServerPluginManager;
import com.inet.shared.http.upload.AttachmentType;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

/**
 * Helper to handle autotext attachments. 
 * 
 *
 */
public class AutoTextAttachmentHelper {

    /**
     * Returns a list of all attachments that belong to a specific autotext
     * @param autoTextId the autotext were the attachments of should be retrieved
     * @return the attachments as SavedAttachmentData-List
     */
    public static List<SavedAttachmentData> getAutoTextAttachments( int autoTextId ){
        AttachmentService attService = (AttachmentService)ServerPluginManager.getInstance().getSingleInstance( AttachmentService.class );
        
        try{
            ArrayList<SavedAttachmentData> attachments = new ArrayList<>();
            // The lookup uses the autotext id as the only owner id. Only the keys of the returned
            // map are read, so the file rows are ignored, and the MIME type is derived from the
            // file name alone.
            Map<AttachmentRow, AttachmentFileRow> fullAttachmentData = attService.getFullAttachmentDataFor( AttachmentOwnerType.AutoTextAttachment, 
                                                                                       Collections.singletonList( autoTextId) );
            for(AttachmentRow row : fullAttachmentData.keySet()){
                 attachments.add(new SavedAttachmentData( row.getOwnerId(), row.getStepId(), row.getAdditionalId(), row.getType().getId(), 
                                                          row.getFileName(), MimeTypes.getMimeType(row.getFileName()), row.getFileLength(), row.getLastModified(),
                                                          row.isEmbedded(), false ));
            }
            
            return attachments;
        } catch ( SQLException ex ) {
            // The SQLException is wrapped in the unchecked PersistenceException, so this method
            // declares no checked exception.
            throw new PersistenceException( ex );
        }
    }

    /**
     * Add attachments to autotext and setup external images.
     * 
     * @param autoTextId id of autotext
     * @param attachments to be added
     * @param duplicatedAutoTextId will be not-null if the attachment is being added to a duplicated autotext (extra work is needed for that
     * because the html also should be duplicated properly)
     * @throws Throwable if something goes wrong
     */
    public static void addAttachmentsToAutotext( int autoTextId, List<LargeContent> attachments, Integer duplicatedAutoTextId )
                    throws Throwable {
        ExternalImageAttachmentAdder attachmentAdder =
            (ExternalImageAttachmentAdder)ServerPluginManager.getInstance().getSingleInstance( ExternalImageAttachmentAdder.class );
        
        // Collects the upload name and RESTful path of each embedded image stored below, and is
        // handed to HtmlConverter.getCompactHtmlText together with the content.
        Map<String, String> imageMap = new HashMap<String, String>();
        //add attachments
        if(attachments != null && attachments.size() > 0) {
            for( LargeContent data : attachments ) {
                // Each uploaded content is stored with step -1. Only entries of type EmbeddedImage
                // are recorded in imageMap; other attachments are just stored.
                AttachmentDescription desc = attachmentAdder.addAttachment( AttachmentOwnerType.AutoTextAttachment, autoTextId, -1, data );
                if(data.getContentType() == AttachmentType.EmbeddedImage){
                    imageMap.put( data.getName(), desc.getRESTfulFilePath() );
                }
            }
        }
                
        //replace inline images
        AutoTextManager man = ServerPluginManager.getInstance().getSingleInstance( AutoTextManager.class );
        // The autotext is read again after its attachments are stored. If its content is empty,
        // the method ends here and the autotext is not updated.
        AutoTextVO autoTextVO = man.get(autoTextId);
        String contentText = autoTextVO.getContentText();
        if( !StringFunctions.isEmpty( contentText ) ) {
            
            // For a duplicate, each embedded attachment of the source autotext has its path
            // rewritten to the target id. For example, with source 7, target 12 and file logo.png,
            // "7/logo.png" becomes "12/logo.png". Pattern.quote makes the file name match
            // literally in the regex, and Matcher.quoteReplacement keeps a '$' or '\' in the name
            // from being read as a group reference.
            if( duplicatedAutoTextId != null ) {
                AttachmentService attachmentService =
                    (AttachmentService)ServerPluginManager.getInstance().getSingleInstance( AttachmentService.class );
                Map<AttachmentRow, AttachmentFileRow> fullAttachmentData = attachmentService.getFullAttachmentDataFor(
                                                                                                                      AttachmentOwnerType.AutoTextAttachment,
                                                                                                                      Arrays.asList( duplicatedAutoTextId ) );
                for( AttachmentRow att : fullAttachmentData.keySet() ) {
                    if( att.isEmbedded() ) {
                        contentText =
                            contentText.replaceAll( att.getOwnerId() + "/" + Pattern.quote( att.getFileName() ),
                                                    autoTextId + "/" + Matcher.quoteReplacement( att.getFileName() ) );
                    }
                }
            }
            
            // The compacted HTML is then scanned for external images, which become attachments of
            // this autotext. A null result means nothing changed, so the compacted text is kept.
            contentText = HtmlConverter.getCompactHtmlText( contentText, imageMap, null, true );
            String changed = attachmentAdder.convertExternalImagesToAttachments( AttachmentOwnerType.AutoTextAttachment, autoTextId, -1, contentText );
            if(changed != null) {
                contentText = changed;
            }
            // The value object is rebuilt with all fields of the loaded autotext except the new
            // content text. It is stored with false as the second argument of update, while
            // addDuplAttachmentsToAutotext uses the one-argument form.
            man.update( AutoTextVO.of( autoTextId, autoTextVO.getUserId(), autoTextVO.getLabel(), autoTextVO.getTyp(), contentText, autoTextVO.getShortcut(), autoTextVO.getGroupLabel(), autoTextVO.getMemberships() ), false);
        }
    }
    
    /**
     * @param autoTextId since it is a duplication the autotext-id has already been changed (its the target id)
     * @param duplAutotextId the autotext-id that should be duplicated (its the src id)
     * @throws SQLException if something goes wrong with the DB
     */
    public static void addDuplAttachmentsToAutotext( int autoTextId, Integer duplAutotextId ) throws SQLException {
        AttachmentService attachmentService =
            (AttachmentService)ServerPluginManager.getInstance().getSingleInstance( AttachmentService.class );
        AttachmentDuplicator duplicator =
            (AttachmentDuplicator)ServerPluginManager.getInstance().getSingleInstance( AttachmentDuplicator.class );
        // Reads the attachments of the source autotext, not of the target. The target must already
        // exist, because its content is loaded and overwritten below.
        Map<AttachmentRow, AttachmentFileRow> fullAttachmentData = attachmentService.getFullAttachmentDataFor(
                                                                                                              AttachmentOwnerType.AutoTextAttachment,
                                                                                                              Arrays.asList( duplAutotextId ) );
        HashMap<@Nonnull AttachmentKey, @Nonnull AttachmentKey> keyMap = new HashMap<>();
        // Each attachment is duplicated on its own with step -1, so every source key can be paired
        // with the key of its copy in keyMap.
        for( AttachmentRow att : fullAttachmentData.keySet() ) {
            //duplicat all attachments for this autotext
            List<AttachmentKey> duplicateAttachments =
                duplicator.duplicateAttachments( Arrays.asList( att.getAttachmentKey() ), AttachmentOwnerType.AutoTextAttachment,
                                                 autoTextId, -1, -1 );
            // Because only one key is passed to duplicateAttachments, the first returned key is
            // taken as its copy.
            keyMap.put( att.getAttachmentKey(), duplicateAttachments.get( 0 ) );
        }

        //adjust html data so it points to the new duplicated images
        AutoTextManager man = ServerPluginManager.getInstance().getSingleInstance( AutoTextManager.class );
        AutoTextVO autoTextVO = man.get( autoTextId );
        String contentText = autoTextVO.getContentText();
        Set<AttachmentKey> keySet = keyMap.keySet();
        // Each rewrite takes both the owner id and the file name from the new key. For example,
        // the pair (7, a.png) to (12, a.png) turns "7/a.png" into "12/a.png". The same quoting as
        // in addAttachmentsToAutotext keeps file names literal.
        for( AttachmentKey attachmentKey : keySet ) {
            AttachmentKey attachmentKey2 = keyMap.get( attachmentKey );
            //just change the owner-id and the filename.
            contentText = contentText.replaceAll( attachmentKey.getOwnerId() + "/" + Pattern.quote( attachmentKey.getFileName() ),
                                                  attachmentKey2.getOwnerId() + "/" + Matcher.quoteReplacement( attachmentKey2.getFileName() ) );
        }

        // Unlike addAttachmentsToAutotext, the content is stored without compaction or conversion
        // of external images, and also when no key was rewritten.
        man.update( AutoTextVO.of( autoTextId, autoTextVO.getUserId(), autoTextVO.getLabel(),
                                   autoTextVO.getTyp(), contentText, autoTextVO.getShortcut(), autoTextVO.getGroupLabel(),
                                   autoTextVO.getMemberships() ) );
    }
    
    /**
     * Deletes the specified autotext-attachments
     * 
     * @param autoTextId id of the AutoText attachments
     * @param attachmentNames the attachments to delete
     * @throws IOException thrown on internal error from plugin
     */
    public static void deleteAutoTextAttachments( int autoTextId, List<String> attachmentNames ) throws IOException {
        ServerPluginManager spm = ServerPluginManager.getInstance();
        // An empty name list or a missing attachments plugin ends the method without calling the
        // service. Names are deleted one at a time under this autotext id with step -1.
        if( !attachmentNames.isEmpty() && spm.isPluginLoaded( "attachments" ) ) {
            AttachmentService attService = (AttachmentService)spm.getSingleInstance( AttachmentService.class );
            for( String fileName : attachmentNames ) {
                attService.deleteAttachment( AttachmentOwnerType.AutoTextAttachment, autoTextId, -1, fileName);
            }
        }
    }   
    
    /**
     * Deletes all autotext-attachments of the given autotextId
     * 
     * @param autoTextId id of the AutoText attachments
     * @throws Exception if something goes wrong
     */
    public static void deleteAllAutoTextAttachments( int autoTextId ) throws Exception {
        ServerPluginManager spm = ServerPluginManager.getInstance();
        if( !spm.isPluginLoaded( "attachments" ) ) {
            return;
        }
        AttachmentService attService = (AttachmentService)spm.getSingleInstance( AttachmentService.class );
        // Every stored file name for this autotext with step -1 is listed first, and then each one
        // is deleted individually.
        List<String> allFileNames = attService.getFileNamesFromAttachments( AttachmentOwnerType.AutoTextAttachment, autoTextId, -1 );
        for( String fileName : allFileNames ) {
            attService.deleteAttachment( AttachmentOwnerType.AutoTextAttachment, autoTextId, -1, fileName);
        }
    }
    
    /**
     * Converts a {@link SavedAttachmentData} to a {@link LargeContent}
     * @param attachmentData the data to convert
     * @return the new large-content-object or null if something went wrong while converting
     * @throws SQLException of the files could not be read
     */
    public static LargeContent convertToLargeContent(SavedAttachmentData attachmentData) throws SQLException {
        if(attachmentData != null) {
            AttachmentService attService = (AttachmentService)ServerPluginManager.getInstance().getSingleInstance( AttachmentService.class );
            // Builds a RESTful path of the form
            // "Attachments/<subContext>/<ownerId>/<stepId>/<fileName>/" from the saved data and
            // converts it back to a key. The attachment sub-context is resolved from the type id.
            AttachmentKey key = AttachmentFilePathBuilder.convertRestfulPathToKey( "Attachments/" + 
                        AttachmentOwnerType.getTypeForId( attachmentData.getTypeId() ).getAttachmentSubContext() + "/" + attachmentData.getOwnerId() +
                        "/" + attachmentData.getStepId() + "/" + attachmentData.getFileName() + "/" );
            final AttachmentRow row = attService.getAttachment( key );
            
            if( row != null ) {
                // The stored file is located by the row's checksum and length. If any of the
                // lookups (row, file, persistence entry) yields null, the method returns null.
                AttachmentFileRow file = attService.getAttachmentFile( row.getChecksum(), row.getFileLength() );
                
                if( file != null ) {
                    final PersistenceEntry entry = AppDataLocation.getAttachmentFile( file.getFilePath() );
                    
                    if( entry != null ) {
                        // The stream is opened only when the provider is asked for it. An opening
                        // error is logged and produces a null stream instead of an exception. The
                        // size comes from the row's recorded file length.
                        LargeContent lc = new LargeContent(new LargeContent.InputStreamProvider() {
                            
                            @Override
                            public InputStream getStream() {
                                try {
                                    return entry.getInputStream();
                                } catch( Exception e ) {
                                    HDLogger.error( e );
                                    return null;
                                }
                            }
                            
                            @Override
                            public long getSize() {
                                return row.getFileLength();
                            }
                        });
                        // The content type is always Signature, whatever the saved type id is. The
                        // valueOf/name round trip yields the same constant.
                        lc.setContentType( AttachmentType.valueOf(AttachmentType.Signature.name()));
                        lc.setLastModified( attachmentData.getLastModified() );
                        lc.setName( attachmentData.getFileName() );
                        return lc;
                    }    
                }
            }
            
            
        }
        
        return null;
    }
}
