/*
 * Task Planner job that attaches content to one asset, taken from a local file, from every regular
 * file directly inside a local folder, or from a URL. The constructor copies the asset id and
 * source out of the job definition. run then looks up the writable asset, checks the source again
 * and streams each input through one AssetAttachmentWriter. Any exception on the way is wrapped in
 * a TaskExecutionException. getAsset and getWriter are protected hooks, so a subclass can replace
 * asset lookup or writing without changing run.
 */
package com.inet.helpdesk.plugins.inventory.server.taskplanner.job.addattachment;

import com.inet.helpdesk.plugins.inventory.server.api.model.AssetView;
import com.inet.helpdesk.plugins.inventory.server.taskplanner.AssetAttachmentWriter;
import com.inet.helpdesk.plugins.inventory.server.taskplanner.AssetTaskPlannerSupport;
import com.inet.helpdesk.plugins.inventory.server.taskplanner.i18n.InventoryTaskPlannerMsg;
import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.job.ConditionDefinition;
import com.inet.taskplanner.server.api.job.Job;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.job.JobResultContainer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Comparator;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

public class AddAttachmentToAssetJob extends Job {

  private final String assetId;

  private final String source;

  public AddAttachmentToAssetJob(JobDefinition definition) {
    super(definition.getCondition());
    assetId = definition.getProperty("assetId");
    source = definition.getProperty(AddAttachmentToAssetJobFactory.SOURCE);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected boolean evaluateCondition(ConditionDefinition condition) {
    // Returns false for any condition, which matches the empty ConditionInfo the factory declares.
    return false;
  }

  @SuppressFBWarnings(value = {"PATH_TRAVERSAL_IN",
                               "URLCONNECTION_SSRF_FD"},
                      justification = "CONFIGURATION protects local paths; supporter-only URL fetching matches AddAttachmentToTicketJob.")
  @Override
  protected JobResultContainer run() throws TaskExecutionException {
    try {
      AssetView asset = getAsset();
      // Passing false rejects any placeholder still left in the source, since it can no longer be
      // resolved at run time; the same call also repeats the permission check for local paths.
      AddAttachmentToAssetJobFactory.validateSource(source, false);
      AssetAttachmentWriter writer = getWriter();
      File file = new File(source);
      if (file.isDirectory()) {
        // Only regular files directly in the folder are taken, and subfolders are not descended
        // into; listFiles returns null on an I/O error, which is reported as unreadable.
        File[] files = file.listFiles(File::isFile);
        if (files == null) {
          throw new IllegalArgumentException(InventoryTaskPlannerMsg.MSG.getMsg("AssetAttachment.unreadable", source));
        }
        // Sorting by name makes the write order stable, e.g. b.txt and a.txt are written as a.txt,
        // then b.txt.
        Arrays.sort(files, Comparator.comparing(File::getName));
        for (File child : files) {
          addFile(asset, child, writer);
        }
      } else if (file.isFile()) {
        addFile(asset, file, writer);
      } else {
        // A source that is neither an existing file nor a folder is treated as a URL; a
        // MalformedURLException ends up wrapped by the catch below.
        URL url = new URL(source);
        URLConnection connection = url.openConnection();
        String path = url.getPath();
        String filename = path.substring(path.lastIndexOf('/') + 1);
        if (filename.isEmpty()) {
          filename = "attachment";
        }
        try (InputStream inputStream = connection.getInputStream()) {
          // URLConnection reports 0 as the last-modified time when the server does not send one.
          writer.write(asset, filename, connection.getLastModified(), inputStream);
        }
      }
      setProgress(100);
      // Produces no result, consistent with the empty result flavor list in the factory.
      return null;
    } catch (Exception e) {
      throw new TaskExecutionException(e);
    }
  }

  /**
   * Names the attachment after the file and uses its timestamp; the stream is closed even if the
   * write fails.
   */
  private void addFile(AssetView asset, File file, AssetAttachmentWriter writer) throws Exception {
    try (InputStream inputStream = new FileInputStream(file)) {
      writer.write(asset, file.getName(), file.lastModified(), inputStream);
    }
  }

  protected AssetView getAsset() {
    return AssetTaskPlannerSupport.writableAsset(assetId);
  }

  protected AssetAttachmentWriter getWriter() {
    return new AssetAttachmentWriter();
  }
}
