/*
 * Migrates knowledge base articles whose problem or solution HTML embeds images as data: URLs into
 * separate attachments. execute initializes the connector and reads the articles under a
 * privileged user scope. Each text that contains a data: src is passed to doReplaceImg, which
 * rewrites the marked img tags and collects the decoded image bytes into a list shared by both
 * texts of the article. The article is saved, and the collected images are stored through the
 * KnowledgeBaseAttachmentConnector when the attachments plugin is loaded.
 */
package com.inet.helpdesk.plugins.knowledgebase.setup;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentFilePathBuilder;
import com.inet.helpdesk.plugins.knowledgebase.KnowledgeBaseServerPlugin;
import com.inet.helpdesk.plugins.knowledgebase.api.Article;
import com.inet.helpdesk.plugins.knowledgebase.api.ArticleSearchResult;
import com.inet.helpdesk.plugins.knowledgebase.api.KnowledgeBaseAttachmentConnector;
import com.inet.helpdesk.plugins.knowledgebase.server.KnowledgeBaseConnectorImpl;
import com.inet.helpdesk.shared.rpc.LargeContent;
import com.inet.lib.util.IOFunctions;
import com.inet.mail.api.MailAttachmentUtilities;
import com.inet.plugin.ServerPluginManager;
import com.inet.setupwizard.api.AutoSetupStep;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepKey;
import com.inet.shared.http.upload.AttachmentType;
import com.inet.shared.utils.Version;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Map;
import java.util.stream.Collectors;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * A setup step to migrate base64 embedded images to attachments
 */
public class ImageAttachmentMigrationStep extends AutoSetupStep
{

  /**
   * Connector used both to search the articles and to write back their rewritten texts; execute
   * initializes it before it is used.
   */
  private KnowledgeBaseConnectorImpl knowledgeBaseConnector;

  /**
   * Standard constructor
   * 
   * @param knowledgeBaseConnector to read the articles
   */
  public ImageAttachmentMigrationStep( KnowledgeBaseConnectorImpl knowledgeBaseConnector )
  {
    this.knowledgeBaseConnector = knowledgeBaseConnector;
  }

  @Override
  public StepKey stepKey()
  {
    return new StepKey("knowledgebase.migrate.base64images");
  }

  @Override
  public Version getMigrationVersion()
  {
    return new Version("22.4.266");
  }

  @Override
  public String getStepDisplayName()
  {
    return KnowledgeBaseServerPlugin.MSG.getMsg("knowledgebase.migrate.base64images.displayname");
  }

  @Override
  public boolean hasPendingTasks()
  {
    // Always reports work to do; the step does not itself check whether any article still holds a
    // data: image.
    return true;
  }

  @Override
  public void execute( EmptyStepConfig stepConfig, Map<String, String> metaData ) throws StepExecutionException
  {
    try
    {
      // The connector must be initialized before searchArticles and updateArticle are called on
      // it.
      knowledgeBaseConnector.initialize();

      // Privileged scope for the whole loop, closed by try-with-resources even when an article
      // fails; the current account read next is the one this scope provides.
      try (UserAccountScope priv = UserAccountScope.createPrivileged())
      {
        UserAccount userAccount = UserManager.getInstance().getCurrentUserAccount();
        // Searches with an empty text and Integer.MAX_VALUE as the last argument, then checks
        // every returned article.
        ArticleSearchResult searchResult = knowledgeBaseConnector.searchArticles(userAccount, "", null, -1, null, Integer.MAX_VALUE);
        for (Article article : searchResult.getArticles())
        {

          // One list per article, shared by problem and solution, so getUniqueFileName sees names
          // from both texts; a second image.png in the solution does not reuse the name of one
          // already taken from the problem.
          ArrayList<LargeContent> largeContents = new ArrayList<>();
          // A cheap substring pre-check, so only texts that contain a data: src are rewritten and
          // saved.
          if (article.getProblem().indexOf(" src=\"data:") >= 0)
          {
            String newProblem = doReplaceImg(article.getProblem(), largeContents);
            if (newProblem != null)
            {
              article.setProblem(newProblem);
              // The article is saved as soon as its problem changes; if the solution also changes,
              // it is saved a second time below.
              knowledgeBaseConnector.updateArticle(article);
            }
          }
          if (article.getSolution().indexOf(" src=\"data:") >= 0)
          {
            String newSolution = doReplaceImg(article.getSolution(), largeContents);
            if (newSolution != null)
            {
              article.setSolution(newSolution);
              knowledgeBaseConnector.updateArticle(article);
            }
          }
          
          // Images are only collected when the attachments plugin is loaded, so this list stays
          // empty otherwise.
          if (!largeContents.isEmpty())
          {
            if( ServerPluginManager.getInstance().isPluginLoaded( "attachments" ) )
            {
              KnowledgeBaseAttachmentConnector kbac = ServerPluginManager.getInstance().getSingleInstance(KnowledgeBaseAttachmentConnector.class);
              // All images of the article are handed over in one call under the names that the
              // rewritten src attributes now point to.
              kbac.updateArticleAttachments(article.getArticleId(), largeContents.toArray(new LargeContent[largeContents.size()]), null, null);
            }
          }
        }
      }
    }
    catch (Throwable t)
    {
      // Any failure, including runtime errors, is wrapped so that the setup framework sees the
      // step as failed.
      throw new StepExecutionException(t);
    }
  }

  /**
   * Walks every "<img " tag in the HTML. Each tag marked with data-embeddedimage="true" loses that
   * marker. When the attachments plugin is loaded, an image/ data: src is decoded into a
   * LargeContent added to largeContents and replaced by the image file name. The method returns
   * the rewritten HTML, or null only for null input.
   */
  @SuppressFBWarnings( value = "URLCONNECTION_SSRF_FD", justification = "We open the image data url that is already in the article html and we cut it out eventual." )
  private String doReplaceImg( String sourceHtml, ArrayList<LargeContent> largeContents ) throws ServerDataException
  {
    if( sourceHtml == null )
    {
      return null;
    }
    // The start index moves one past the current tag on each pass, so the same tag is not
    // processed again.
    for( int indexOfStartIMG = 0; (indexOfStartIMG = sourceHtml.indexOf( "<img ", indexOfStartIMG )) >= 0; ++indexOfStartIMG )
    {
      // Searches for ">" after the 5 characters of "<img ". If there is none, indexOf returns -1,
      // the check below is true, and the tag is skipped. The substring taken next excludes the
      // ">".
      int indexOfEndIMG = sourceHtml.indexOf( ">", indexOfStartIMG + 5 );
      if( indexOfEndIMG <= indexOfStartIMG )
      {
        continue;
      }
      // get the image tag
      String imageTag = sourceHtml.substring( indexOfStartIMG, indexOfEndIMG );
      String replacedImageTag = imageTag;

      // if the img tag was marked as embedded image
      int indexEmbeddedImageAttr = imageTag.indexOf( " data-embeddedimage=\"true\"" );
      // Tags without the marker are left unchanged.
      if( indexEmbeddedImageAttr >= 0 )
      {
        // The marker is removed even when the attachments plugin is missing, so the tag is
        // rewritten while its image stays inline.
        replacedImageTag = replacedImageTag.replace( " data-embeddedimage=\"true\"", "" );
        if( ServerPluginManager.getInstance().isPluginLoaded( "attachments" ) )
        {

          // Default name used when the tag has no name attribute.
          String imageName = "image.png";

          int indexOfNameAttr = replacedImageTag.indexOf( " name=\"" );
          if( indexOfNameAttr >= 0 )
          {
            // 7 is the length of ' name="'; for a match at index 10, the value starts at index 17
            // and ends at the next quote.
            int indexOfNameAttrEnd = replacedImageTag.indexOf( "\"", indexOfNameAttr + 7 );
            if( indexOfNameAttrEnd > indexOfNameAttr )
            {
              imageName = replacedImageTag.substring( indexOfNameAttr + 7, indexOfNameAttrEnd );
            }
          }
          // The name is passed through normalisiertenFileName and then made unique against the
          // names already collected for this article.
          imageName = MailAttachmentUtilities.normalisiertenFileName( imageName );
          imageName = AttachmentFilePathBuilder.getUniqueFileName( imageName, largeContents.stream().map( LargeContent::getName ).collect( Collectors.toList() ) );

          // find the src attribute of the image
          int indexOfSrcAttr = replacedImageTag.indexOf( " src=\"" );
          if( indexOfSrcAttr >= 0 )
          {
            // 6 is the length of ' src="', so the value starts right after the opening quote.
            int indexOfSrcAttrEnd = replacedImageTag.indexOf( "\"", indexOfSrcAttr + 6 );
            if( indexOfSrcAttrEnd > indexOfSrcAttr )
            {
              // get the src url
              String imageSource = replacedImageTag.substring( indexOfSrcAttr + 6, indexOfSrcAttrEnd );
              // if it is not an url to any website but a base64 encoded image
              if( imageSource.startsWith( "data:" ) )
              {
                try
                {
                  // A MalformedURLException from an unsupported data: scheme is an IOException and
                  // falls into the catch below, which leaves the tag's src untouched.
                  URL url = new URL( imageSource );
                  URLConnection openConnection = url.openConnection();
                  String contentType = openConnection.getContentType();
                  // Only image content types are migrated; any other data: URL keeps its inline
                  // src.
                  if( contentType.startsWith( "image/" ) )
                  {
                    try (InputStream stream = openConnection.getInputStream())
                    {
                      // The bytes are held in memory, so the provider can hand out a fresh stream
                      // each time getStream is called.
                      byte[] bytes = IOFunctions.readBytes( stream );
                      LargeContent largeContent = new LargeContent( new LargeContent.InputStreamProvider()
                      {

                        @Override
                        public long getSize()
                        {
                          return bytes.length;
                        }

                        @Override
                        public InputStream getStream()
                        {
                          return new ByteArrayInputStream( bytes );
                        }

                      } );
                      largeContent.setContentType( AttachmentType.EmbeddedImage );
                      largeContent.setName( imageName );
                      largeContents.add( largeContent );
                    }

                    // replace the embedded base64 image with a relative url
                    replacedImageTag = replacedImageTag.replace( " src=\"" + imageSource + "\"", " src=\"" + imageName + "\"" );

                  }
                }
                catch (IOException e)
                {
                }
              }
            }
          }
        }
        // replace the image tag in the source code
        sourceHtml = sourceHtml.replace( imageTag, replacedImageTag );
      }
    }
    // Identical tags share one replace call on the whole HTML, so every copy of a tag is rewritten
    // at once.
    return sourceHtml;
  }

  @Override
  public SetupStepPriority getPriority()
  {
    // Ordering value for the setup framework; KnowledgeBaseSetupStep uses 5555.
    return new SetupStepPriority( 5666 );
  }

  @Override
  public InfoMessageGetter getExecutionInfoMessage( EmptyStepConfig stepConfig )
  {
    // The message is looked up each time the getter is called, not when the step is built.
    return () -> {
      return KnowledgeBaseServerPlugin.MSG.getMsg("knowledgebase.migrate.base64images.info");
    };
  }
}
