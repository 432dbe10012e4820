/*
 * Manages the attachments of knowledge base articles through the attachment service, storing them
 * under the KNOWLEDGE_BASE_ATTACHMENTS owner type with the article id as owner and -1 as step. The
 * class keeps no state: each method looks up its service singletons through ServerPluginManager on
 * every call and wraps any exception in ServerDataException. updateArticleAttachments runs a fixed
 * sequence: delete the listed attachments, duplicate the copied files, store uploads and rewrite
 * embedded image references, convert images in problem and solution, and drop embedded images that
 * neither text references. It then refreshes names, cache and index, and it reuses getAttachments
 * and deleteAttachment for the cleanup.
 */
package com.inet.helpdesk.plugins.knowledgebase.server;

import com.inet.editor.HtmlConverter;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.plugins.attachments.server.AttachmentDuplicator;
import com.inet.helpdesk.plugins.attachments.server.AttachmentService;
import com.inet.helpdesk.plugins.attachments.server.ExternalImageAttachmentAdder;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentFileRow;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentRow;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentDescription;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentOwnerType;
import com.inet.helpdesk.plugins.attachments.shared.model.AttachmentKey;
import com.inet.helpdesk.plugins.knowledgebase.KnowledgeBaseServerPlugin;
import com.inet.helpdesk.plugins.knowledgebase.api.Article;
import com.inet.helpdesk.plugins.knowledgebase.api.KnowledgeBaseAttachment;
import com.inet.helpdesk.plugins.knowledgebase.api.KnowledgeBaseAttachmentConnector;
import com.inet.helpdesk.plugins.knowledgebase.api.KnowledgeBaseConnector;
import com.inet.helpdesk.shared.rpc.LargeContent;
import com.inet.plugin.ServerPluginManager;
import com.inet.shared.http.upload.AttachmentType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class KnowledgeBaseAttachmentConnectorImpl implements KnowledgeBaseAttachmentConnector
{
    /**
     * simple constructor
     */
    public KnowledgeBaseAttachmentConnectorImpl()
    {
        // The constructor only logs the id and sub context of the attachment type constant; it
        // sets up nothing.
        KnowledgeBaseServerPlugin.LOGGER
                .debug("Created attachment meta information for knowledge base (id: " + KNOWLEDGE_BASE_ATTACHMENTS.getId()
                        + ", context: " + KNOWLEDGE_BASE_ATTACHMENTS.getAttachmentSubContext() + " )");
    }

    @Override
    public List<KnowledgeBaseAttachment> getAttachments(int articleId, boolean includeEmbeddedImages) throws ServerDataException
    {
        List<KnowledgeBaseAttachment> retval = new ArrayList<KnowledgeBaseAttachment>();
        
        ServerPluginManager spm = ServerPluginManager.getInstance();

        try
        {
            AttachmentService attachmentService = spm.getSingleInstance(AttachmentService.class);
            // Fetches every attachment row of this one article together with its file row, so each
            // entry pairs metadata with file data.
            Map<AttachmentRow, AttachmentFileRow> fullAttachmentDataFor =
                    attachmentService.getFullAttachmentDataFor(KNOWLEDGE_BASE_ATTACHMENTS, Arrays.asList(new Integer(articleId)));
            for (Map.Entry<AttachmentRow, AttachmentFileRow> entry : fullAttachmentDataFor.entrySet())
            {
                AttachmentRow key = entry.getKey();

                // Embedded images are skipped unless requested; updateArticleAttachments asks for
                // them so its cleanup step can see and remove unreferenced ones.
                if (!includeEmbeddedImages && key.isEmbedded())
                {
                    continue;
                }

                AttachmentFileRow value = entry.getValue();
                AttachmentDescription description = AttachmentService.createDescriptionFrom(key, value);
                // The type is stored as the sub context string, which updateArticleAttachments
                // maps back with getTypeForSubContext; the step is fixed at -1 to match how
                // article attachments are stored.
                KnowledgeBaseAttachment kba = new KnowledgeBaseAttachment(description.getAttachmentType().getAttachmentSubContext(),
                                                                          description.getOwnerId(),
                                                                          -1,
                                                                          description.getFileName(),
                                                                          description.getRESTfulFilePath(),
                                                                          description.getLastModified(),
                                                                          description.getFilesize(),
                                                                          key.isEmbedded());
                retval.add( kba );
            }
        }
        catch (Exception e)
        {
            // Any failure, including the service lookup, is wrapped, so a caller never receives a
            // partly filled list.
            throw new ServerDataException(e);
        }
            
        // Orders by name ignoring case, then by last modified ascending: "b.png" sorts after
        // "A.png", and two "img.png" entries with times 200 and 100 come out as 100, then 200.
        Collections.sort(retval, new Comparator<KnowledgeBaseAttachment>()
        {
            @Override
            public int compare(KnowledgeBaseAttachment o1, KnowledgeBaseAttachment o2)
            {
                int nameCompare = o1.getName().compareToIgnoreCase(o2.getName());
                if (nameCompare != 0)
                {
                    return nameCompare;
                }
                long lmCompare = o1.getLastModified() - o2.getLastModified();
                // The long difference is reduced to its sign instead of being cast to int, because
                // a cast can lose the sign: a difference of 4294967296 cast to int becomes 0.
                return lmCompare == 0 ? 0 : lmCompare < 0 ? -1 : 1;
            }
        });

        return retval;
    }

    @Override
    public void deleteAttachment(int articleId, String fileName) throws ServerDataException
    {
        ServerPluginManager spm = ServerPluginManager.getInstance();

        try
        {
            AttachmentService attachmentService = spm.getSingleInstance(AttachmentService.class);
            // Removes the article's attachment with the given file name at step -1, the step every
            // article attachment is stored with.
            attachmentService.deleteAttachment(KNOWLEDGE_BASE_ATTACHMENTS, articleId, -1, fileName);
        }
        catch (Exception sqle)
        {
            throw new ServerDataException(sqle);
        }
    }

    @Override
    public void deleteAllAttachments(int articleId) throws ServerDataException
    {
        ServerPluginManager spm = ServerPluginManager.getInstance();

        try
        {
            AttachmentService attachmentService = spm.getSingleInstance(AttachmentService.class);
            Map<AttachmentRow, AttachmentFileRow> fullAttachmentDataFor =
                    attachmentService.getFullAttachmentDataFor(KNOWLEDGE_BASE_ATTACHMENTS, Arrays.asList(new Integer(articleId)));
            for (Map.Entry<AttachmentRow, AttachmentFileRow> entry : fullAttachmentDataFor.entrySet())
            {
                AttachmentRow key = entry.getKey();
                // Uses each row's own type, owner and step rather than the article constants, and
                // maps a null step to -1, the same convention the other methods pass.
                attachmentService.deleteAttachment(key.getType(),
                                                   key.getOwnerId(),
                                                   key.getStepId() == null ? -1 : key	.getStepId(),
                                                   key.getFileName());
            }
        }
        catch (Exception sqle)
        {
            throw new ServerDataException(sqle);
        }
    }
    
    @Override
    public void updateArticleAttachments( int articleId, LargeContent[] added, List<KnowledgeBaseAttachment> copied, List<KnowledgeBaseAttachment> deleted ) throws ServerDataException
    {

        ServerPluginManager spm = ServerPluginManager.getInstance();
        
        try
        {
            KnowledgeBaseConnector kbc = spm.getSingleInstance(KnowledgeBaseConnector.class);
            // The article is loaded once, and the later steps edit this copy in memory; it may be
            // saved up to twice before the final cache and index refresh.
            Article article = kbc.getArticle(articleId);

            AttachmentService attachmentService = spm.getSingleInstance(AttachmentService.class);

            if (deleted != null && !deleted.isEmpty())
            {
                for( KnowledgeBaseAttachment del : deleted )
                {
                    // Each entry's type string is mapped back to an owner type, so deleted entries
                    // may belong to owners other than this article.
                    attachmentService.deleteAttachment(AttachmentOwnerType.getTypeForSubContext(del.getType()), del.getId(), del.getStepId(), del.getName() );
                }
            }

            if (copied != null && !copied.isEmpty())
            {
                AttachmentDuplicator attDuplicator = ServerPluginManager.getInstance().getSingleInstance(AttachmentDuplicator.class);
                for (KnowledgeBaseAttachment copy : copied)
                {
                    // Embedded images in the copied list are skipped; only regular file
                    // attachments are duplicated to the article.
                    if (copy.isEmbedded())
                    {
                        continue;
                    }
                    // The source key uses the attachment's own owner type, id and step, since
                    // copied entries can come from another owner such as a ticket.
                    AttachmentKey attKey = new AttachmentKey(AttachmentOwnerType.getTypeForSubContext(copy.getType()),
                            copy.getId(),
                            copy.getStepId(),
                            -1,
                            copy.getName());
                    // A failed copy is logged and swallowed, so the remaining copies and the rest
                    // of the update still run.
                    try
                    {
                        attDuplicator.duplicateAttachments(Collections.singletonList(attKey), KNOWLEDGE_BASE_ATTACHMENTS, articleId, -1, -1);
                    }
                    catch(Throwable t)
                    {
                        KnowledgeBaseServerPlugin.LOGGER.error("Attachment '"+copy.getName()+"' from ticket #"+copy.getId()+" could not be copied to the new article: "+t.getMessage());
                        KnowledgeBaseServerPlugin.LOGGER.error(t);
                    }
                }
            }

            ExternalImageAttachmentAdder attachmentAdder = ServerPluginManager.getInstance().getSingleInstance(ExternalImageAttachmentAdder.class);

            if( added != null && added.length > 0 )
            {
                // add the new ones
                Map<String, String> imageMap = new HashMap<String, String>();
                for( LargeContent data : added )
                {
                    // Each upload is stored under the article at step -1; for embedded images the
                    // upload name is mapped to the stored RESTful path for the HTML rewrite below.
                    AttachmentDescription desc = attachmentAdder.addAttachment( KNOWLEDGE_BASE_ATTACHMENTS, articleId, -1, data );
                    if( data.getContentType() == AttachmentType.EmbeddedImage )
                    {
                        imageMap.put(data.getName(), desc.getRESTfulFilePath());
                    }
                }

                if (!imageMap.isEmpty())
                {
                    if (article.getProblem() != null)
                    {
                        // The text is rewritten through HtmlConverter with the name-to-path map;
                        // the cleanup later keeps only embedded images whose path appears as src
                        // in the text.
                        article.setProblem(HtmlConverter.getCompactHtmlText( article.getProblem(), imageMap, null, true ));
                    }
                    if (article.getSolution() != null)
                    {
                        article.setSolution(HtmlConverter.getCompactHtmlText( article.getSolution(), imageMap, null, true ));
                    }
                    // The article is saved here only when at least one embedded image was
                    // uploaded.
                    kbc.updateArticle(article);
                }
            }

            // convert external images in problem and solution to attachments
            String problem = attachmentAdder.convertExternalImagesToAttachments( KNOWLEDGE_BASE_ATTACHMENTS, articleId, -1,  article.getProblem());
            String solution = attachmentAdder.convertExternalImagesToAttachments( KNOWLEDGE_BASE_ATTACHMENTS, articleId, -1,  article.getSolution());
            // A null result is taken as "nothing converted", so that field keeps its value, and
            // the article is saved only if either text changed.
            if( problem != null || solution != null)
            {
                if( problem != null )
                {
                    article.setProblem( problem );
                }
                if( solution != null )
                {
                    article.setSolution( solution );
                }
                kbc.updateArticle(article);
            }

            // clean up embedded images
            List<KnowledgeBaseAttachment> attachments = getAttachments(articleId, true);
            // Collects the embedded attachments that neither problem nor solution still points to;
            // regular attachments are never added.
            Set<KnowledgeBaseAttachment> deleteable = new HashSet<KnowledgeBaseAttachment>();
            for (KnowledgeBaseAttachment kba : attachments)
            {
                if (!kba.isEmbedded())
                    continue;

                // check problem & solution
                String attSrc = "src=\"" + kba.getServerpath() + "\"";
                // Null texts become empty strings so the contains checks below cannot throw.
                String artProblem = article.getProblem() == null ? "" : article.getProblem();
                String artSolution = article.getSolution() == null ? "" : article.getSolution();

                // The match is exact on the double-quoted form: a path /kb/img.png counts as used
                // only if the text contains src="/kb/img.png".
                if (artProblem.contains(attSrc) || artSolution.contains(attSrc))
                {
                    continue;
                }

                deleteable.add(kba);
            }

            if (!deleteable.isEmpty())
            {
                for (KnowledgeBaseAttachment att : deleteable)
                {
                    // Deletion goes through this class's own deleteAttachment, using the
                    // attachment's owner id and name.
                    deleteAttachment(att.getId(), att.getName());
                }
            }

            // Attachment names are refreshed only after all adds, copies and deletes, so they
            // reflect the final set.
            KnowledgeBaseUtils.updateAttachmentNames(article);

            // Cache and index are refreshed last so they see the final article text and
            // attachments.
            kbc.updateArticleCacheAndIndex(articleId);

        } 
        catch( Exception sqle )
        {
            // Any failure is wrapped; changes made by earlier steps are not undone here.
            throw new ServerDataException( sqle );
        }

    }

}
