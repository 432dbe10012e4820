package com.inet.helpdesk.plugins.knowledgebase.api;

import com.inet.annotations.InternalApi;
import com.inet.authentication.AccessForbiddenException;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentOwnerType;
import com.inet.helpdesk.plugins.attachments.shared.model.AttachmentKey;
import com.inet.helpdesk.plugins.knowledgebase.KnowledgeBaseServerPlugin;
import com.inet.helpdesk.plugins.knowledgebase.server.KnowledgeBaseUtils;
import com.inet.helpdesk.shared.rpc.LargeContent;
import com.inet.http.ClientMessageException;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.List;

/**
 * API for attachments of an knowledge base article.
 *
 */
@InternalApi
public interface KnowledgeBaseAttachmentConnector {

    /**
     * For this owner type, the owner id in an AttachmentKey is the article id, as the permission
     * check below shows.
     */
    AttachmentOwnerType KNOWLEDGE_BASE_ATTACHMENTS = new AttachmentOwnerType( 18, "knowledgebase" ) {
        @Override
        public String getDisplayName() {
            return KnowledgeBaseServerPlugin.MSG.getMsg("datacare.attachment.detail.type.knowledgebase");
        }

        @Override
        public void checkPermission( UserAccount userAccount, AttachmentKey key ) throws AccessForbiddenException {
            // The connector is fetched from the plugin manager on every check rather than held in
            // a field.
            KnowledgeBaseConnector c = ServerPluginManager.getInstance().getSingleInstance( KnowledgeBaseConnector.class );
            try {
                // Read access to the attachment is granted exactly when the caller may read the
                // owning article.
                Article article = c.getArticle( key.getOwnerId() );
                // An AccessForbiddenException from this check propagates to the caller unchanged.
                KnowledgeBaseUtils.checkPermissionToReadArticle( userAccount, article );
            } catch (ServerDataException e) {
                // Any ServerDataException while loading the article becomes a
                // ClientMessageException with a localized message, and the original exception is
                // not attached.
                throw new ClientMessageException( KnowledgeBaseServerPlugin.MSG.getMsg("attachment.cannotaccess") );
            }
        };
    };

    /**
     * Update the attachments of an article. New attachments get saved to the database
     *
     * @param articleId the id of the article
     * @param files all attachments which should be saved
     * @param newAttachments the attachments which should be added
     * @param removedAttachments the attachments which should be removed
     * @throws ServerDataException when try to update an article which does not exists.
     */
    void updateArticleAttachments( int articleId, LargeContent[] files, List<KnowledgeBaseAttachment> newAttachments, List<KnowledgeBaseAttachment> removedAttachments ) throws ServerDataException;

    /**
     * Returns a list of attachments for an knowledge base entry
     *
     * @param articleId the id of the article
     * @param embedded retriever all embedded attachments when <code>true</code> or none embedded when <code>false</code>
     * @return all attachments for the article matching the given embeddnes condition
     */
    List<KnowledgeBaseAttachment> getAttachments( int articleId, boolean embedded) throws ServerDataException;

    /**
     * Deletes the attachment from file system.
     *
     * @param articleId the id of the article
     * @param name the name of the attachment
     * @throws ServerDataException
     */
    void deleteAttachment( int articleId, String name ) throws ServerDataException;

    /**
     * Delete all attachments from an articles.
     *
     * @param articleId the id of the article
     * @throws ServerDataException
     */
    void deleteAllAttachments( int articleId ) throws ServerDataException;

}
