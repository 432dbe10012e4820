/*
 * Creates or updates the knowledge base tables in the database configured under "HDS" and, on a
 * fresh install, fills them with sample articles. hasPendingTasks asks for a run when the
 * structure checker reports a change or no HDS database is configured. execute checks whether
 * tblKnowledgeBase exists before DBUpdateBackdoor runs; this decides whether samples are created
 * afterwards. It then records the structure state and initializes the connector. doCreateSamples
 * picks a category and calls importSample for each numbered sample JSON. When the attachments
 * plugin is loaded, importSample copies each sample image referenced in the solution into an
 * attachment.
 */
package com.inet.helpdesk.plugins.knowledgebase.setup;

import com.inet.classloader.LoaderUtils;
import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.config.DatabaseConfigInfo;
import com.inet.helpdesk.config.DatabaseConfigInfoList;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.data.DBUpdateBackdoor;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.utils.DatabaseVersionChecker;
import com.inet.helpdesk.plugins.knowledgebase.KnowledgeBaseServerPlugin;
import com.inet.helpdesk.plugins.knowledgebase.api.Article;
import com.inet.helpdesk.plugins.knowledgebase.api.KnowledgeBaseAttachmentConnector;
import com.inet.helpdesk.plugins.knowledgebase.api.KnowledgeBaseConnector;
import com.inet.helpdesk.plugins.knowledgebase.server.KnowledgeBaseConnectorImpl;
import com.inet.helpdesk.plugins.knowledgebase.server.KnowledgeBaseUtils;
import com.inet.helpdesk.plugins.setupwizard.steps.database.HdDatabaseCheck;
import com.inet.helpdesk.shared.rpc.LargeContent;
import com.inet.http.servlet.ClientLocale;
import com.inet.lib.json.Json;
import com.inet.lib.util.IOFunctions;
import com.inet.plugin.Executable;
import com.inet.plugin.ServerPluginManager;
import com.inet.setupwizard.api.AutoSetupStep;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepExecutionProgressInfo;
import com.inet.setupwizard.api.StepKey;
import com.inet.shared.http.upload.AttachmentType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Sets up the kb mainly by creating the DB tables.
 */
public class KnowledgeBaseSetupStep extends AutoSetupStep
{
  /**
   * Group 1 is "<img" plus whitespace and anything up to src=", group 2 the src value, and group 3
   * the closing quote; for '<img class="x" src="pic.png">', group 2 is "pic.png". Since "." does
   * not match line breaks, a tag split across lines is not matched.
   */
  private Pattern kbSampleImage = Pattern.compile("(<img\\s.*?src=\")([^\"]*?)(\")");
  
  /**
   * Connector initialized in execute after the tables are updated.
   */
  private KnowledgeBaseConnectorImpl knowledgeBaseConnector;
  
  /**
   * Creates an instance of {@link KnowledgeBaseSetupStep}. 
   * 
   * @param knowledgeBaseConnector the knowledgebase connector
   */
  public KnowledgeBaseSetupStep( KnowledgeBaseConnectorImpl knowledgeBaseConnector )
  {
    this.knowledgeBaseConnector = knowledgeBaseConnector;
  }

  @Override
  public StepKey stepKey()
  {
    return new StepKey( "knowledgebase.setup");
  }

  @Override
  public String getStepDisplayName()
  {
    return KnowledgeBaseServerPlugin.MSG.getMsg( "setup.displayname" );
  }

  @Override
  public boolean hasPendingTasks()
  {
    // A reported structure change alone is enough to ask for a run, before the configuration is
    // read.
    boolean databaseStructureChanged = new DatabaseVersionChecker().isDatabaseStructureChanged(KnowledgeBaseServerPlugin.class);
    if( databaseStructureChanged )
    {
      return true;
    }
    String dbConfigs = ConfigurationManager.getInstance().getCurrent().get(HDConfigKeys.DB_CONFIGS.getKey());
    if( dbConfigs == null || dbConfigs.isEmpty() )
    {
      return true; // no database configured yet
    }
    // The configuration is JSON; only the "HDS" entry matters here.
    DatabaseConfigInfoList list = new Json().fromJson(dbConfigs, DatabaseConfigInfoList.class);
    DatabaseConfigInfo dbInfo = list.get("HDS");
    if( dbInfo == null )
    {
      return true; // no database configured yet
    }
    return false;
  }

  @Override
  public void execute( EmptyStepConfig stepConfig, Map<String, String> metaData ) throws StepExecutionException
  {
    // Reads the same HDS entry that hasPendingTasks checks.
    String dbConfigs = ConfigurationManager.getInstance().getCurrent().get(HDConfigKeys.DB_CONFIGS.getKey());
    DatabaseConfigInfoList list = new Json().fromJson(dbConfigs, DatabaseConfigInfoList.class);
    DatabaseConfigInfo dbInfo = list.get("HDS");
    boolean kbTableExists = false;
    try
    {
      // The JDBC driver class is loaded through LoaderUtils before DriverManager is asked for a
      // connection.
      LoaderUtils.classForName(dbInfo.getDriverClassName(), this);
      try (Connection connection = DriverManager.getConnection(dbInfo.getUrl(), dbInfo.getUser(), dbInfo.getDecodedPassword());)
      {
        // Checked before updateDB runs below, so the result tells whether the knowledge base table
        // existed before this setup.
        kbTableExists = HdDatabaseCheck.tableExists(connection, "tblKnowledgeBase");
      }
    }
    catch (Throwable t)
    {
      // A failure here is only logged; kbTableExists stays false, so samples will be created.
      SetupLogger.LOGGER.error(t);
    }
    // Samples are only added for a fresh table, so rerunning the step against an existing database
    // does not add them again.
    boolean createSamples = !kbTableExists;

    try
    {
      DBUpdateBackdoor dbUpdater = ServerPluginManager.getInstance().getSingleInstance(DBUpdateBackdoor.class);

      // Each update event is reported at progress 0, with the job name resolved lazily in the
      // thread's client locale.
      dbUpdater.updateDB(dbInfo, KnowledgeBaseServerPlugin.class, null, null, (event) -> {
        getStepExecutionProgressListener().progressInfoUpdated(new StepExecutionProgressInfo(0, ()-> {
          return event.getCurrentJobName(ClientLocale.getThreadLocale());
        }));
      });

      // Records the structure state in the same DatabaseVersionChecker that hasPendingTasks
      // queries.
      new DatabaseVersionChecker().markDatabaseStructureChanged(KnowledgeBaseServerPlugin.class);
      // Initialized after the tables exist and before the samples, which are created through the
      // connector.
      knowledgeBaseConnector.initialize();
    }
    catch (Throwable t)
    {
      throw new StepExecutionException(t);
    }
    // Runs outside the try above; doCreateSamples wraps its own failures.
    if (createSamples)
    {
      doCreateSamples();
    }
  }

  private void doCreateSamples() throws StepExecutionException
  {
    try
    {
      // Category choice: "Software" first, then "Sonstiges", then the first value the HashMap
      // yields, whose order is not defined. With no categories, catId stays 0.
      HashMap<String, Integer> categories = KnowledgeBaseUtils.collectCategories(null);
      int catId = 0;
      Integer software = categories.get("Software");
      if( software != null )
      {
        catId = software;
      }
      if( catId <= 0 )
      {
        Integer sonstiges = categories.get("Sonstiges");
        if( sonstiges != null )
        {
          catId = sonstiges;
        }
      }
      if( catId <= 0 )
      {
        if (!categories.isEmpty())
        {
          catId = categories.values().iterator().next();
        }
      }

      // Sample files are numbered 1 to 14; importSample skips any number whose file is missing.
      int sampleCount = 14;
      for (int i = 1; i <= sampleCount; i++)
      {
        // Effectively final copy of i for the message lambda.
        Integer currentSample = i;
        // Progress covers the second half of the bar: i=1 gives 50 and i=14 gives
        // 50+round(13/14*50)=96.
        getStepExecutionProgressListener().progressInfoUpdated(new StepExecutionProgressInfo(50 + (int)Math.round(((double)(i - 1) / (double)sampleCount) * 50d), ()-> {
          return KnowledgeBaseServerPlugin.MSG.getMsg("setup.samples.creation", currentSample);
        }));
        importSample(catId, i);
      }
    }
    catch (Throwable t)
    {
      throw new StepExecutionException(t);
    }
  }
  
  private void importSample(int catId, int sampleId) throws IOException, ServerDataException
  {
    KnowledgeBaseConnector kbc = ServerPluginManager.getInstance().getSingleInstance(KnowledgeBaseConnector.class);
    // The path is relative to this class's package, for example samples/sample3.json.
    URL sampleUrl = getClass().getResource("samples/sample" + sampleId + ".json");
    if( sampleUrl == null )
    {
      return;
    }

    try (InputStream articleInput = sampleUrl.openStream())
    {
      Article article = new Json().fromJson(articleInput, Article.class);
      // Editor, timestamp and category from the JSON are overridden so the sample belongs to the
      // chosen category and the current time.
      article.setLastEditorId(0);
      article.setLastModified(System.currentTimeMillis());
      article.setCategoryId(catId);
      int articleId = kbc.createArticle(article);
      // The pin state is applied through savePinState using the id returned by createArticle.
      if (article.isPinned())
      {
        kbc.savePinState(articleId, true);
      }
      try
      {
        // Executable.execute declares no checked exceptions, so IOException and
        // ServerDataException are wrapped in RuntimeException here and unwrapped in the catch
        // below.
        ServerPluginManager.getInstance().runIfPluginLoaded("attachments", () -> new Executable() {
          @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "File path is only filled with hard coded data. No user input is possible." )
          @Override
          public void execute()
          {
            // check for sample images in the article text for embedded images and copy the embedded image to the attachment connector
            Matcher imageMatcher = kbSampleImage.matcher(article.getSolution());
            // Only the solution text is scanned for sample images.
            while (imageMatcher.find())
            {
              String sampleImageName = imageMatcher.group(2);
              try
              {
                // The image is looked up under samples/ next to this class; names with no bundled
                // resource are skipped.
                URL attachment = getClass().getResource("samples/" + sampleImageName);
                if (attachment != null)
                {
                  // The sample name becomes the temp file suffix. The file is deleted in the
                  // finally block once updateArticleAttachments returns, and the provider reads
                  // from this file, so it must be used before then.
                  File tempAttachment = File.createTempFile("knowledgebase", sampleImageName);
                  try
                  {
                    try (FileOutputStream attachmentOutput = new FileOutputStream(tempAttachment); InputStream attachmentInput = attachment.openStream();)
                    {
                      IOFunctions.copyData(attachmentInput, attachmentOutput);
                    }
                    KnowledgeBaseAttachmentConnector kbac = ServerPluginManager.getInstance().getSingleInstance(KnowledgeBaseAttachmentConnector.class);
                    LargeContent[] added = new LargeContent[]{new LargeContent(new LargeContent.InputStreamProvider()
                    {

                      @Override
                      public long getSize()
                      {
                        // The size is taken from the copied temp file.
                        return tempAttachment.length();
                      }

                      @Override
                      public InputStream getStream()
                      {
                        try
                        {
                          return new FileInputStream(tempAttachment);
                        }
                        catch (FileNotFoundException e)
                        {
                          // getStream cannot throw checked exceptions, so a missing file surfaces
                          // as a RuntimeException.
                          throw new RuntimeException(e);
                        }
                      }

                    })};
                    added[0].setContentType(AttachmentType.EmbeddedImage);
                    added[0].setLastModified(System.currentTimeMillis());
                    added[0].setName(sampleImageName);
                    // One call per matched image, each with a single-element array.
                    kbac.updateArticleAttachments(articleId, added, null, null);
                  }
                  finally
                  {
                    tempAttachment.delete();
                  }
                }
              }
              catch (IOException|ServerDataException exc)
              {
                throw new RuntimeException(exc);
              }
            }
          }

        });
      }
      catch (RuntimeException exc)
      {
        // The cause decides the rethrow: IOException and ServerDataException are restored to their
        // declared types, and a runtime cause is thrown directly. Otherwise, including a null
        // cause, the wrapper itself propagates.
        Throwable t = exc.getCause();
        if( t instanceof IOException )
        {
          throw (IOException)t;
        }
        else if( t instanceof ServerDataException )
        {
          throw (ServerDataException)t;
        }
        else if( t instanceof RuntimeException )
        {
          throw (RuntimeException)t;
        }
        throw exc;
      }
    }
  }

  @Override
  public SetupStepPriority getPriority()
  {
    // Ordering value for the setup framework; ImageAttachmentMigrationStep uses 5666.
    return new SetupStepPriority(5555);
  }
  
  @Override
  public InfoMessageGetter getExecutionInfoMessage( EmptyStepConfig stepConfig )
  {
    // The message is resolved each time the getter is called.
    return () -> {
      return KnowledgeBaseServerPlugin.MSG.getMsg("setup.info");
    };
  }
}
