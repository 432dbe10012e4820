/*
 * Builds HTML and plain-text copies of a knowledge base article's solution, with embedded image
 * attachments inlined as base64 data URLs. handleRequest loads the article through the base class
 * permission check and expands the stored solution with TicketTextFunctions. It then passes the
 * HTML to inlineEmbeddedImages, which first builds a map from normalized attachment references to
 * data URLs and then rewrites each img src whose normalized value is a key in that map. Map keys
 * and looked-up src values both go through normalizeAttachmentReference with the session root URL,
 * so different spellings of a reference to one file can still match.
 */
package com.inet.helpdesk.plugins.knowledgebase.server.handler;

import com.inet.editor.HtmlConverter;
import com.inet.helpdesk.config.AppDataLocation;
import com.inet.helpdesk.core.TicketTextFunctions;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.plugins.attachments.server.AttachmentService;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentFileRow;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentRow;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentDescription;
import com.inet.helpdesk.plugins.knowledgebase.KnowledgeBaseServerPlugin;
import com.inet.helpdesk.plugins.knowledgebase.api.Article;
import com.inet.helpdesk.plugins.knowledgebase.api.KnowledgeBaseAttachmentConnector;
import com.inet.helpdesk.plugins.knowledgebase.server.handler.data.CopyArticleSolutionRequestData;
import com.inet.helpdesk.plugins.knowledgebase.server.handler.data.CopyArticleSolutionResponseData;
import com.inet.http.ClientMessageException;
import com.inet.http.servlet.SessionStore;
import com.inet.http.utils.MimeTypes;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HTTP-Handler that returns HTML and text representations of an article solution.
 */
public class CopyArticleSolution
    extends AbstractKnowledgeBaseHandler<CopyArticleSolutionRequestData, CopyArticleSolutionResponseData>
{
    /**
     * Service name the client calls; getMethodName returns it.
     */
    static final String METHOD_NAME = "web_knowledgebase_copyarticlesolution";

    /**
     * Group 1 is the tag start through "src=", group 2 the opening quote, group 3 the lazily
     * matched value, and group 4 a backreference that makes the closing quote match the opening
     * one; the match ignores case, so IMG and SRC also match.
     */
    private static final Pattern IMAGE_SRC_PATTERN = Pattern.compile( "(?i)(<img\\b[^>]*?\\bsrc\\s*=\\s*)([\"'])(.*?)(\\2)" );

    @Override
    public String getMethodName()
    {
        return METHOD_NAME;
    }

    @Override
    protected CopyArticleSolutionResponseData handleRequest( HttpServletRequest request,
                                                             HttpServletResponse response,
                                                             CopyArticleSolutionRequestData input,
                                                             UserAccount currentUser )
        throws ClientMessageException,
        ServerDataException
    {
        // Throws ClientMessageException when the user may not read the article, before any content
        // is built.
        Article article = getArticleIfPermitted( input.getArticleId(), currentUser );

        String solution = article.getSolution();
        if( StringFunctions.isEmpty( solution ) )
        {
            // An empty or missing solution yields two empty strings rather than null, so callers
            // need no null check.
            return new CopyArticleSolutionResponseData( "", "" );
        }

        // Order matters: images are inlined into the already expanded HTML, and the plain text is
        // derived from that result, so both outputs describe the same content.
        String solutionHtml = TicketTextFunctions.getInlinedHtml( solution, false );
        solutionHtml = inlineEmbeddedImages( input.getArticleId(), solutionHtml );
        String solutionPlain = HtmlConverter.html2text( solutionHtml );
        return new CopyArticleSolutionResponseData( solutionHtml, solutionPlain );
    }

    String inlineEmbeddedImages( int articleId, String html ) throws ServerDataException
    {
        if( StringFunctions.isEmpty( html ) )
        {
            return html;
        }

        Map<String, String> dataUrlsByAttachmentPath = loadEmbeddedImageDataUrls( articleId );
        return replaceReferencedImageSources( html, dataUrlsByAttachmentPath, SessionStore.getRootURL() );
    }

    private Map<String, String> loadEmbeddedImageDataUrls( int articleId ) throws ServerDataException
    {
        ServerPluginManager spm = ServerPluginManager.getInstance();
        // Without the attachments plugin there is nothing to inline, and an empty map makes
        // replaceReferencedImageSources return the HTML unchanged.
        if( !spm.isPluginLoaded( "attachments" ) )
        {
            return Collections.emptyMap();
        }

        AttachmentService attachmentService;
        try
        {
            attachmentService = spm.getSingleInstance( AttachmentService.class );
        }
        catch( IllegalStateException e )
        {
            // A missing service instance is handled like a missing plugin: it is logged at debug
            // level only and no images are inlined.
            KnowledgeBaseServerPlugin.LOGGER.debug( e );
            return Collections.emptyMap();
        }

        try
        {
            // Returns each attachment row of this one article paired with its file row.
            Map<AttachmentRow, AttachmentFileRow> attachmentData =
                attachmentService.getFullAttachmentDataFor( KnowledgeBaseAttachmentConnector.KNOWLEDGE_BASE_ATTACHMENTS,
                                                            List.of( articleId ) );

            Map<String, String> dataUrlsByAttachmentPath = new HashMap<>();
            for( Map.Entry<AttachmentRow, AttachmentFileRow> entry : attachmentData.entrySet() )
            {
                AttachmentRow attachment = entry.getKey();
                // Only attachments flagged as embedded are candidates; ordinary attachments keep
                // their links.
                if( !attachment.isEmbedded() )
                {
                    continue;
                }

                // The MIME type is guessed from the file name, not the file content; a null result
                // or a non-image type skips the attachment.
                String mimeType = MimeTypes.getMimeType( attachment.getFileName() );
                if( mimeType == null || !mimeType.toLowerCase( Locale.ROOT ).startsWith( "image/" ) )
                {
                    continue;
                }

                // Null means the stored file is missing, so any img pointing at it keeps its
                // original src.
                String dataUrl = createDataUrl( entry.getValue(), mimeType );
                if( dataUrl == null )
                {
                    continue;
                }

                addAttachmentReferenceVariants( dataUrlsByAttachmentPath, attachment, entry.getValue(), dataUrl );
            }

            return dataUrlsByAttachmentPath;
        }
        catch( SQLException | IOException e )
        {
            // Database and file read failures are wrapped so that the base class's invoke turns
            // them into a client message.
            throw new ServerDataException( e );
        }
    }

    private String createDataUrl( AttachmentFileRow attachmentFile, String mimeType ) throws IOException
    {
        // A null entry and a non-existent file both lead to null instead of an exception.
        PersistenceEntry file = AppDataLocation.getAttachmentFile( attachmentFile.getFilePath() );
        if( file == null || !file.exists() )
        {
            return null;
        }

        // try-with-resources closes the stream even when reading fails.
        try( InputStream in = file.getInputStream() )
        {
            return createImageDataUrl( mimeType, in );
        }
    }

    static String createImageDataUrl( String mimeType, InputStream in ) throws IOException
    {
        // Reads the whole file into memory. Base64 output is about a third larger than its input,
        // since 3 bytes become 4 characters, so a 300 KB image adds about 400 KB of text to the
        // response.
        return "data:" + mimeType + ";base64," + Base64.getEncoder().encodeToString( IOFunctions.readBytes( in ) );
    }

    private void addAttachmentReferenceVariants( Map<String, String> dataUrlsByAttachmentPath,
                                                 AttachmentRow attachment,
                                                 AttachmentFileRow attachmentFile,
                                                 String dataUrl )
    {
        // Registers the same data URL under the RESTful path, its decoded form and the plain file
        // path, because the stored HTML may use any of them; equal keys just overwrite each other
        // with the same value.
        AttachmentDescription description = AttachmentService.createDescriptionFrom( attachment, attachmentFile );
        addAttachmentReferenceVariant( dataUrlsByAttachmentPath, description.getRESTfulFilePath(), dataUrl );
        addAttachmentReferenceVariant( dataUrlsByAttachmentPath, description.getRESTfulFilePathDecoded(), dataUrl );
        addAttachmentReferenceVariant( dataUrlsByAttachmentPath, description.getFilePath(), dataUrl );
    }

    private void addAttachmentReferenceVariant( Map<String, String> dataUrlsByAttachmentPath,
                                                String attachmentReference,
                                                String dataUrl )
    {
        // Skipped so that an absent variant adds no map key.
        if( StringFunctions.isEmpty( attachmentReference ) )
        {
            return;
        }

        dataUrlsByAttachmentPath.put( normalizeAttachmentReference( attachmentReference, SessionStore.getRootURL() ),
                                      dataUrl );
    }

    static String replaceReferencedImageSources( String html,
                                                 Map<String, String> dataUrlsByAttachmentPath,
                                                 String rootUrl )
    {
        // With no HTML or no known images the input is returned as is.
        if( StringFunctions.isEmpty( html ) || dataUrlsByAttachmentPath == null || dataUrlsByAttachmentPath.isEmpty() )
        {
            return html;
        }

        Matcher matcher = IMAGE_SRC_PATTERN.matcher( html );
        StringBuffer result = new StringBuffer();
        // A match without a map entry gets no appendReplacement call, so its original text is
        // copied by the next append or by appendTail; only known sources are replaced.
        while( matcher.find() )
        {
            String dataUrl = dataUrlsByAttachmentPath.get( normalizeAttachmentReference( matcher.group( 3 ), rootUrl ) );
            if( dataUrl != null )
            {
                // quoteReplacement keeps any '$' or '\' in the tag text from being read as a group
                // reference; the original quote character is reused around the data URL.
                matcher.appendReplacement( result,
                                           Matcher.quoteReplacement( matcher.group( 1 )
                                                                     + matcher.group( 2 )
                                                                     + dataUrl
                                                                     + matcher.group( 2 ) ) );
            }
        }
        matcher.appendTail( result );
        return result.toString();
    }

    static String normalizeAttachmentReference( String attachmentReference, String rootUrl )
    {
        if( attachmentReference == null )
        {
            // Null becomes an empty key, which finds no entry because empty references are never
            // stored.
            return "";
        }

        String normalized = attachmentReference.trim();
        // Strips the server root, so an absolute link and a relative path to the same file
        // normalize alike.
        if( !StringFunctions.isEmpty( rootUrl ) && normalized.startsWith( rootUrl ) )
        {
            normalized = normalized.substring( rootUrl.length() );
        }

        // Leading "../" segments are stripped repeatedly, then leading "./" ones; for example
        // "../../Attachments_7/a.png" becomes "Attachments_7/a.png" here and
        // "/Attachments_7/a.png" below.
        while( normalized.startsWith( "../" ) )
        {
            normalized = normalized.substring( 3 );
        }
        while( normalized.startsWith( "./" ) )
        {
            normalized = normalized.substring( 2 );
        }
        // Two forms are unified in opposite directions: "/Attachments/..." loses its leading
        // slash, while "Attachments_..." gains one.
        if( normalized.startsWith( "/Attachments/" ) )
        {
            normalized = normalized.substring( 1 );
        }
        else if( normalized.startsWith( "Attachments_" ) )
        {
            normalized = "/" + normalized;
        }

        return normalized;
    }
}
