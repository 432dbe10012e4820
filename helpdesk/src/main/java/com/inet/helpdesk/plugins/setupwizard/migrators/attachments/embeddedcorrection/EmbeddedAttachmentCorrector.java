package com.inet.helpdesk.plugins.setupwizard.migrators.attachments.embeddedcorrection;

import com.inet.mail.api.MailAttachmentUtilities;
import com.inet.helpdesk.plugins.attachments.server.mail.HtmlEncoder;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentFilePathBuilder;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentOwnerType;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentType;
import com.inet.helpdesk.plugins.attachments.shared.model.AttachmentKey;
import com.inet.helpdesk.plugins.setupwizard.HelpDeskSetupWizardPlugin;
import com.inet.helpdesk.plugins.setupwizard.migrators.database.HdDatabaseCheck;
import com.inet.plugin.ServerPluginManager;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.api.StepExecutionProgressInfo;
import com.inet.setupwizard.api.StepExecutionProgressListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.annotation.Nonnull;

/**
 * Corrects the isEmbedded flag of old attachments.
 */
public class EmbeddedAttachmentCorrector
{
    /**
     * Information about the attachments of one owner.
     */
    private class OwnerGroup
    {

        /**
         * The ticket or kb article id.
         */
        int ownerId = -1;

        /**
         * All attachments that are associated with the owner.
         */
        List<AttachmentRef> attachments = new ArrayList<>();

    }

    /**
     * Information about an attachment.
     */
    private class AttachmentRef
    {

        /**
         * The attachment id.
         */
        int attachmentId;

        /**
         * The step id the attachment belongs to, -1 for attachments at order level.
         */
        int secondId;

        /**
         * The displayed file name of the attachment.
         */
        String filename;

    }

    /**
     * These five statement fields are assigned only inside correctEmbeddedAttachments and are
     * closed when it returns. The helper methods that read them work only during that call.
     */
    private PreparedStatement markEmbeddedStatement;

    private PreparedStatement orderNameStatement;

    private PreparedStatement realisationStatement;

    private PreparedStatement problemStatement;

    private PreparedStatement solutionStatement;

    private final StepExecutionProgressListener progressListener;

    /**
     * Creates an EmbeddedAttachmentCorrector.
     * 
     * @param progressListener listener to notify about execution progress.
     */
    public EmbeddedAttachmentCorrector( @Nonnull StepExecutionProgressListener progressListener )
    {
        this.progressListener = progressListener;
    }

    /**
     * Performs the correction of the isEmbedded columns of the tblAttachments table.
     *
     * @param connection the database connection
     * @throws SQLException if the correction fails
     * @throws UnsupportedEncodingException most likely never occurs because utf-8 is included in every java dist
     */
    public void correctEmbeddedAttachments( Connection connection ) throws SQLException, UnsupportedEncodingException
    {
        boolean hasKB = hasKnowledgeBaseTable( connection );
        int countTicketOwnerWithEmbeddables =
            countOwnersWithEmbeddable( connection, AttachmentType.TicketAttachment.getId() );
        // KB owners are counted only when tblKnowledgeBase exists. The id 18 must match the one
        // bound for the second query and the one used for the AttachmentKey.
        final int countKBOwnerWithEmbeddables = (hasKB ? countOwnersWithEmbeddable( connection, 18 ) : 0);
        // The sum is the shared denominator of both progress values. Each listener returns early
        // when its own count is 0, so it never divides by 0.
        final int countOwnerWithEmbeddables = countTicketOwnerWithEmbeddables + countKBOwnerWithEmbeddables;
        // This is called once per flushed group. The first flush is the empty placeholder group
        // and arrives with 0, which i > 0 skips. For example, 3 ticket owners give calls with 0,
        // 1, 2 and 3.
        Consumer<Integer> progressTicketListener = ( i) -> {
            if( i > 0 && countTicketOwnerWithEmbeddables > 0 )
            {
                // For example, 40 of 40 ticket owners done with 10 KB owners still pending gives
                // 40 * 100 / 50 = 80 percent.
                int progress = (i * 100) / countOwnerWithEmbeddables;
                progressListener.progressInfoUpdated( new StepExecutionProgressInfo( progress,
                                                                                   () -> HelpDeskSetupWizardPlugin.MSG.getMsg( "attachmentEmbeddedCorrection.processedTickets",
                                                                                                                              i,
                                                                                                                              countTicketOwnerWithEmbeddables ) ) );
            }
        };
        BiConsumer<Integer, Integer> progressKBArticleListener = ( i, j) -> {
            // This clamps the ticket count so that a -1 start value adds nothing to the offset.
            i = Math.max( i, 0 );
            if( j > 0 && countKBOwnerWithEmbeddables > 0 )
            {
                // KB progress continues after the ticket part. 40 ticket owners, 10 KB owners and
                // j = 5 give (40 + 5) * 100 / 50 = 90 percent.
                int progress = ((i + j) * 100) / countOwnerWithEmbeddables;
                progressListener.progressInfoUpdated( new StepExecutionProgressInfo( progress,
                                                                                   () -> HelpDeskSetupWizardPlugin.MSG.getMsg( "attachmentEmbeddedCorrection.processedKbArticles",
                                                                                                                              j,
                                                                                                                              countKBOwnerWithEmbeddables ) ) );
            }
        };
        // This statement is reused for the KB pass with only the type parameter changed. The ORDER
        // BY is required because the loops flush a group whenever ownerId changes. An owner spread
        // over several runs would be processed and counted more than once.
        try( PreparedStatement attachmentStatement =
            connection.prepareStatement( "SELECT attachmentId, ownerId, secondId, filename"
                + " FROM tblAttachments" + " WHERE isEmbedded = 0 AND type = ?"
                + " ORDER BY ownerId" ); // sort by ownerId so that the attachments of one owner are read in one group
             PreparedStatement markEmbeddedStatement =
            connection.prepareStatement( "UPDATE tblAttachments SET isEmbedded = 1 WHERE attachmentID = ?" );
             PreparedStatement orderNameStatement =
            connection.prepareStatement( "SELECT Auftrag FROM tblAuftraege WHERE AufID = ?" );
             PreparedStatement realisationStatement =
            connection.prepareStatement( "SELECT was, Auftrag, AktID" + " FROM tblRealisierung"
                + " LEFT JOIN tblAuftraege ON tblRealisierung.ReaID=tblAuftraege.AnfReaID" + " WHERE ReaID = ?" ) )
        {
            // These are published to fields so the helper methods can use them. They are closed at
            // the end of this try block.
            this.markEmbeddedStatement = markEmbeddedStatement;
            this.orderNameStatement = orderNameStatement;
            this.realisationStatement = realisationStatement;

            attachmentStatement.setFetchSize( 500 ); // don't read too many attachment entries at once
            attachmentStatement.setInt( 1, AttachmentType.TicketAttachment.getId() );
            // This starts at -1 because the first ownerId change flushes the empty placeholder
            // group and increments the count to 0.
            int doneTicketOwners = -1;
            // This is a placeholder with ownerId -1 and no attachments, so processing it touches
            // no rows.
            OwnerGroup group = new OwnerGroup();
            try( ResultSet rs = attachmentStatement.executeQuery() )
            {
                while( rs.next() )
                {
                    if( rs.getInt( "ownerId" ) != group.ownerId )
                    {
                        // the entry for this attachment has a different ownerId as the attachments before
                        // that means the owner of all attachments before is finished and can be processed now
                        processOwnerGroup( group );
                        progressTicketListener.accept( ++doneTicketOwners );

                        group = new OwnerGroup();
                        group.ownerId = rs.getInt( "ownerId" );
                    }

                    AttachmentRef ref = new AttachmentRef();
                    ref.attachmentId = rs.getInt( "attachmentId" );
                    // The file name is read as raw bytes and decoded as UTF-8. A NULL filename
                    // column throws NullPointerException here.
                    ref.filename = new String( rs.getBytes( "filename" ), "UTF-8" );
                    ref.secondId = rs.getInt( "secondId" );
                    group.attachments.add( ref );
                }
                // This flushes the last group, which the loop never reaches. With no rows it
                // processes only the empty placeholder, and the listener receives 0.
                processOwnerGroup( group );
                progressTicketListener.accept( ++doneTicketOwners );
            }
            if( hasKB )
            {
                // When the tables exist but the plugin is not loaded, KB attachments keep
                // isEmbedded = 0 and the article texts stay unchanged.
                if( ServerPluginManager.getInstance().isPluginLoaded( "knowledgebase" ) )
                {
                    group = new OwnerGroup();
                    // Both statements are updatable because updateKnowledgeBaseArticle writes the
                    // rewritten text back through updateRow on their result sets.
                    try( PreparedStatement problemStatement =
                        connection.prepareStatement( "SELECT problem FROM tblKnowledgeBaseProblem WHERE articleId = ?",
                                                     ResultSet.TYPE_FORWARD_ONLY,
                                                     ResultSet.CONCUR_UPDATABLE );
                         PreparedStatement solutionStatement =
                        connection.prepareStatement( "SELECT solution FROM tblKnowledgeBase WHERE articleId = ?",
                                                     ResultSet.TYPE_FORWARD_ONLY,
                                                     ResultSet.CONCUR_UPDATABLE ) )
                    {
                        this.solutionStatement = solutionStatement;
                        this.problemStatement = problemStatement;
                        SetupLogger.LOGGER.info( "Update Knowledgebase article embeded attachments" );
                        attachmentStatement.setInt( 1, 18 ); // fetch attachments of a kb article
                        int doneKBOwners = -1;
                        // The ticket result set is already closed at this point, so the shared
                        // statement can be executed again.
                        try( ResultSet rs = attachmentStatement.executeQuery() )
                        {
                            while( rs.next() )
                            {
                                if( rs.getInt( "ownerId" ) != group.ownerId )
                                {
                                    // the entry for this attachment has a different ownerId as the attachments before
                                    // that means the owner of all attachments before is finished and can be processed now
                                    updateKnowledgeBaseArticle( group );
                                    // The final ticket count is passed so the KB percentage starts
                                    // where the ticket percentage ended.
                                    progressKBArticleListener.accept( doneTicketOwners, ++doneKBOwners );

                                    group = new OwnerGroup();
                                    group.ownerId = rs.getInt( "ownerId" );
                                }

                                AttachmentRef ref = new AttachmentRef();
                                ref.attachmentId = rs.getInt( "attachmentId" );
                                ref.filename = new String( rs.getBytes( "filename" ), "UTF-8" );
                                ref.secondId = rs.getInt( "secondId" );
                                group.attachments.add( ref );
                            }
                            // This flushes the last article. With no KB rows, only the placeholder
                            // with ownerId -1 is queried, which finds no match and writes nothing.
                            updateKnowledgeBaseArticle( group );
                            progressKBArticleListener.accept( doneTicketOwners, ++doneKBOwners );
                        }
                    }
                }
                else
                {
                    SetupLogger.LOGGER.warn( "Skipped correction of embedded knowledgebase attachments"
                        + " because the knowledgebase plugin is not active." );
                }
            }
        }

    }

    /**
     * Counts owners with non embedded attachments of the given type.
     * 
     * @param connection the database connection
     * @param attachmentType the type of attachments to search for
     * @return count of owners with non embedded attachments
     * @throws SQLException if the database query failed
     */
    private int countOwnersWithEmbeddable( Connection connection, int attachmentType ) throws SQLException
    {
        try( PreparedStatement attachmentCountStatement =
            connection.prepareStatement( "SELECT COUNT(DISTINCT ownerId)"
                + " FROM tblAttachments WHERE isEmbedded = 0 AND type = ?" ) )
        {
            attachmentCountStatement.setInt( 1, attachmentType );
            try( ResultSet rs = attachmentCountStatement.executeQuery() )
            {
                if( rs.next() )
                {
                    return rs.getInt( 1 );
                }
                else
                {
                    return 0;
                }
            }
        }
    }

    /**
     * Checks if the KB table exist
     *
     * @param connection the database connection
     * @return true only if the table exist
     * @throws SQLException if something went wrong
     */
    private boolean hasKnowledgeBaseTable( Connection connection ) throws SQLException
    {
        return HdDatabaseCheck.tableExists( connection, "tblKnowledgeBase" );
    }

    /**
     * Process one step and checks each contained attachment if it is embedded in the comment.
     * 
     * @param group wich is contains all information to to check the comment of the realization
     * @throws SQLException if the database query failed
     * @throws UnsupportedEncodingException should never be thrown
     */
    private void processOwnerGroup( OwnerGroup group ) throws SQLException, UnsupportedEncodingException
    {
        // The text is fetched again for every attachment, even when several attachments share a
        // step. An attachment counts as embedded when any source variant occurs in that text. A
        // NULL text marks nothing.
        for( AttachmentRef ref : group.attachments )
        {
            int secondId = ref.secondId;
            String comment;
            if( secondId == -1 )
            {
                comment = getOrderName( group.ownerId ); // the attachment is at order level and not at ticket step level
            }
            else
            {
                comment = getReaStepContent( secondId ); // the attachment is at ticket step level
            }

            List<String> varianten = buildSourceVariants( group, ref );
            if( comment != null && varianten.stream().anyMatch( s -> comment.contains( s ) ) )
            {
                markAttachmentEmbedded( ref );
            }
        }
    }

    /**
     * Builds a list of possible src details, a embedded file attachment can have.
     *
     * @param group the OwnerGroup
     * @param ref the attachment to check
     * @return list of all possible identifier, one of the in the src attribute can exists
     * @throws UnsupportedEncodingException might not occur, because UTF-8 is present in every java installation
     */
    private List<String> buildSourceVariants( OwnerGroup group, AttachmentRef ref ) throws UnsupportedEncodingException
    {
        // Three spellings of the file name are tried: the normalized, the URL-encoded and the
        // HTML-encoded form. Each is wrapped in src="..." including the closing quote. This way
        // only complete src values match, and a name that is a prefix of another does not.
        int secondId = ref.secondId;
        List<String> variants = new ArrayList<>();
        String normalizeName =
            MailAttachmentUtilities.normalisiertenFileName( ref.filename );
        String oldPath =
            AttachmentFilePathBuilder.getOldAttachmentFilePath( group.ownerId, secondId, normalizeName );
        variants.add( String.format( "src=\"%s\"", oldPath ) );
        // URLEncoder uses form encoding and writes a space as '+'. In a URL path a space is %20,
        // so 'my file.png' becomes 'my%20file.png'.
        String urlEncodeName = URLEncoder.encode( ref.filename, "UTF-8" ).replace( "+", "%20" );
        String oldPath2 =
            AttachmentFilePathBuilder.getOldAttachmentFilePath( group.ownerId, secondId, urlEncodeName );
        variants.add( String.format( "src=\"%s\"", oldPath2 ) );
        String htmlEncodeName = HtmlEncoder.encode( ref.filename, false );
        String oldPath3 =
            AttachmentFilePathBuilder.getOldAttachmentFilePath( group.ownerId, secondId, htmlEncodeName );
        variants.add( String.format( "src=\"%s\"", oldPath3 ) );
        return variants;
    }

    /**
     * Gets the name of the order.
     * 
     * @param orderId of the order
     * @return the name of the order or an empty string if the database entry doesn't exist
     * @throws SQLException if the database query failed
     */
    private String getOrderName( int orderId ) throws SQLException
    {
        // This returns an empty string when no order row exists and null when the Auftrag column
        // is NULL. processOwnerGroup handles both cases.
        orderNameStatement.setInt( 1, orderId );
        try( ResultSet rs = orderNameStatement.executeQuery() )
        {
            if( rs.next() )
            {
                return rs.getString( 1 );
            }
            else
            {
                return "";
            }
        }
    }

    /**
     * Gets the data of a previous step.
     *
     * @param id of the previous ticket step
     * @return the data of the ticket step
     * @throws SQLException if the database query failed
     */
    private String getReaStepContent( int id ) throws SQLException
    {
        realisationStatement.setInt( 1, id );
        String orderOrComment = "";
        try( ResultSet rs = realisationStatement.executeQuery() )
        {
            if( rs.next() )
            {
                // Through the LEFT JOIN, Auftrag comes from the order whose AnfReaID is this step.
                // Without such an order, Auftrag is NULL, and a NULL AktID reads as 0, so the else
                // branch returns 'was'.
                int aktId = rs.getInt( "AktID" );
                orderOrComment = rs.getString( "Auftrag" );
                // only append 'was' for steps with action id -4
                if( aktId == -4 )
                {
                    // String concatenation turns a NULL Auftrag or was into the text "null". That
                    // text only becomes part of the searched content.
                    return orderOrComment + rs.getString( "was" );
                }
                else
                {
                    return orderOrComment == null ? rs.getString( "was" ) : orderOrComment;

                }
            }
            else
            {
                return "";
            }
        }
    }

    /**
     * Marks a single attachment as embedded.
     * 
     * @param ref information about the attachment
     * @throws SQLException if the database query failed
     */
    private void markAttachmentEmbedded( AttachmentRef ref ) throws SQLException
    {
        // The update is idempotent. Marking the same attachment again, which the KB path does once
        // per matching variant, changes nothing further.
        markEmbeddedStatement.setInt( 1, ref.attachmentId );
        markEmbeddedStatement.executeUpdate();
    }

    /**
     * Search for matching attachments in the problem and solution part and update the sources.
     *
     * @param group of article number and attachments
     * @throws SQLException if the database query or update failed
     * @throws UnsupportedEncodingException should never be thrown
     */
    private void updateKnowledgeBaseArticle( OwnerGroup group ) throws SQLException, UnsupportedEncodingException
    {
        // Both result sets stay open until their statement is executed again or closed. They must
        // stay on their row for updateRow below. A missing row or a NULL column gives an empty
        // text.
        solutionStatement.setInt( 1, group.ownerId );
        ResultSet resSolution = solutionStatement.executeQuery();
        String solutionContent = "";
        boolean hasSolution = resSolution.next();
        if( hasSolution )
        {
            solutionContent = resSolution.getString( "solution" );
            if( solutionContent == null )
            {
                solutionContent = "";
            }
        }
        problemStatement.setInt( 1, group.ownerId );
        ResultSet resProblem = problemStatement.executeQuery();
        String problemContent = "";
        boolean hasProblem = resProblem.next();
        if( hasProblem )
        {
            problemContent = resProblem.getString( "problem" );
            if( problemContent == null )
            {
                problemContent = "";
            }
        }
        // This maps each matching src attribute to the new RESTful path. Several variants of one
        // attachment map to the same target.
        Map<String, String> oldToNewMap = new HashMap<>();
        for( AttachmentRef ref : group.attachments )
        {
            int secondId = ref.secondId;
            List<String> varianten = buildSourceVariants( group, ref );

            AttachmentKey attachmentKey = new AttachmentKey( AttachmentOwnerType.getTypeForId( 18 ), // hardcoded KB attachment type id
                                                             group.ownerId,
                                                             secondId,
                                                             -1,
                                                             ref.filename );

            for( String src : varianten )
            {
                if( solutionContent.contains( src ) || problemContent.contains( src ) )
                {
                    oldToNewMap.put( src, AttachmentFilePathBuilder.getRestfulPath( attachmentKey ) );
                    markAttachmentEmbedded( ref );
                }
            }
        }
        // Rows are written back only when at least one variant matched, so articles without a
        // match are not updated.
        if( !oldToNewMap.isEmpty() )
        {
            // the keys already contain the complete src attribute
            for( Map.Entry<String, String> variante : oldToNewMap.entrySet() )
            {
                problemContent = problemContent.replace( variante.getKey(),
                                                         "src=\"" + variante.getValue() + "\"" );
                solutionContent = solutionContent.replace( variante.getKey(),
                                                           "src=\"" + variante.getValue() + "\"" );
            }
            if( hasSolution )
            {
                resSolution.updateString( "solution", solutionContent );
                resSolution.updateRow();
            }
            if( hasProblem )
            {
                resProblem.updateString( "problem", problemContent );
                resProblem.updateRow();
            }
        }
    }

}
