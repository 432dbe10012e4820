/*
 * Finds knowledge base attachments that data care may remove, using the caller's connection
 * without closing it. A first query selects non-embedded attachments of the knowledge base type
 * whose owner id matches no articleId in tblKnowledgeBase. A second query walks embedded
 * attachments of that type. It collects those whose article the connector cannot return, and those
 * whose file name the problem and solution HTML do not reference. IDs from both passes go into one
 * list.
 */
package com.inet.helpdesk.plugins.knowledgebase.server.datacare;

import com.inet.helpdesk.plugins.attachments.server.ExternalImageAttachmentAdder;
import com.inet.helpdesk.plugins.attachments.server.datacare.AttachmentDataCareExtension;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentOwnerType;
import com.inet.helpdesk.plugins.attachments.shared.model.AttachmentKey;
import com.inet.helpdesk.plugins.knowledgebase.api.Article;
import com.inet.helpdesk.plugins.knowledgebase.api.KnowledgeBaseAttachmentConnector;
import com.inet.helpdesk.plugins.knowledgebase.api.KnowledgeBaseConnector;
import com.inet.plugin.ServerPluginManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class KnowledgeBaseAttachmentDataCareExtension implements AttachmentDataCareExtension
{

    /**
     * {@inheritDoc}
     */
    @Override
    public AttachmentOwnerType getAttachmentType()
    {
        return KnowledgeBaseAttachmentConnector.KNOWLEDGE_BASE_ATTACHMENTS;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Integer> findUnrelatedAttachments( Connection connection ) throws Exception
    {
        List<Integer> attachmentIDs = new ArrayList<>();
        String sql;
        // The owner check for non-embedded attachments is done entirely in SQL by the NOT IN
        // subquery.
        sql = "SELECT attachmentId FROM tblAttachments "
                + "WHERE type = ? AND isEmbedded = 0 AND ownerId NOT IN (SELECT articleId FROM tblKnowledgeBase)";
        try( PreparedStatement pstm = connection.prepareStatement( sql) )
        {
            pstm.setInt( 1, getAttachmentType().getId() );
            try( ResultSet rs = pstm.executeQuery() )
            {
                while( rs.next() )
                {
                    int attId = rs.getInt( 1 );
                    attachmentIDs.add( attId );
                }
            }
        }
        ServerPluginManager mgr = ServerPluginManager.getInstance();
        KnowledgeBaseConnector kbConnector = mgr.getSingleInstance( KnowledgeBaseConnector.class );
        ExternalImageAttachmentAdder externalImageAttAdder = mgr.getSingleInstance( ExternalImageAttachmentAdder.class );
        // Embedded attachments need an HTML check that SQL cannot do, so each row is loaded and
        // its article fetched through the connector.
        sql = "SELECT attachmentId, ownerId, fileName FROM tblAttachments "
                + "WHERE type = ? AND isEmbedded = 1";
        try( PreparedStatement pstm = connection.prepareStatement( sql ) )
        {
            pstm.setInt( 1, getAttachmentType().getId() );
            try( ResultSet rs = pstm.executeQuery() )
            {
                while( rs.next() )
                {
                    int attId = rs.getInt( 1 );
                    Integer ownerId = rs.getInt( 2 );
                    Article article = kbConnector.getArticle( ownerId );
                    // An embedded attachment whose article no longer exists is treated as
                    // unrelated without looking at any content.
                    if( article == null)
                    {
                        attachmentIDs.add(attId);
                    }
                    else
                    {
                        // The file name is read as raw bytes and decoded as UTF-8, so it can be
                        // compared with names found in the HTML.
                        String fileName = new String( rs.getBytes( 3 ), "UTF-8" );
                        // Step id and the other numeric field are -1, and the step id is passed on
                        // as -1 to the reference lookup.
                        AttachmentKey attKey = new AttachmentKey( getAttachmentType(), ownerId, -1, -1, fileName );
                        // The attachment is kept if either field references it. For example, an
                        // image "a.png" used only in the solution fails the first check and passes
                        // the second, so it is not added.
                        if( !isEmbeddedAttachmentReferencedByHtmlContent( attKey, article.getProblem(), externalImageAttAdder ) &&
                            !isEmbeddedAttachmentReferencedByHtmlContent( attKey, article.getSolution(), externalImageAttAdder ) )
                        {
                            attachmentIDs.add( attId );
                        }
                    }
                }
            }
        }
        return attachmentIDs;
    }

    /**
     * Asks ExternalImageAttachmentAdder for the attachment names referenced in the HTML and
     * reports whether the key's file name is one of them.
     */
    private boolean isEmbeddedAttachmentReferencedByHtmlContent( AttachmentKey attKey, String htmlContent,
        ExternalImageAttachmentAdder externalImageAttAdder )
    {
        Set<String> namesOfReferencedAttachments = externalImageAttAdder.findNamesOfReferencedAttachments(
                getAttachmentType(), attKey.getOwnerId(),  attKey.getStepId(), htmlContent );
        return namesOfReferencedAttachments.contains( attKey.getFileName() );
    }

}
