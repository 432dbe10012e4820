/*
 * Describes, validates and builds the job that adds attachments to an asset. getInformation offers
 * an asset id field, a help label and a source field that accepts every available protocol.
 * validate checks the asset id and the source at save time, where placeholders are allowed.
 * createInstanceFrom turns the stored definition into an AddAttachmentToAssetJob. validateSource
 * is package-visible so that the job can run the same checks at run time with placeholders
 * forbidden. The summary shows the raw asset id and source, and availability is delegated to
 * AssetTaskPlannerSupport.
 */
package com.inet.helpdesk.plugins.inventory.server.taskplanner.job.addattachment;

import com.inet.helpdesk.plugins.inventory.server.taskplanner.AssetTaskPlannerSupport;
import com.inet.helpdesk.plugins.inventory.server.taskplanner.i18n.InventoryTaskPlannerMsg;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.field.FileOrFolderField;
import com.inet.taskplanner.server.api.field.LabelField;
import com.inet.taskplanner.server.api.job.ConditionInfo;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.job.JobFactory;
import com.inet.taskplanner.server.api.job.JobInfo;
import com.inet.taskplanner.server.api.job.JobSummaryInfo;
import com.inet.taskplanner.server.api.result.ResultFlavor;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/** Task Planner job factory for adding attachments to an asset. */
public class AddAttachmentToAssetJobFactory extends JobFactory<AddAttachmentToAssetJob> {

  /** The extension name. */
  public static final String EXTENSION_NAME = "taskplanner.helpdesk.inventory.addattachment";

  /** The attachment source: a local file or folder, or a URL. */
  public static final String SOURCE = "attachmentSource";

  public AddAttachmentToAssetJobFactory() {
    super(EXTENSION_NAME);
  }

  @Override
  public JobInfo getInformation(@Nullable GUID taskID) {
    List<Field> fields = new ArrayList<>();
    fields.add(AssetTaskPlannerSupport.assetIdField());
    // Help text shown above the source field, with an empty label.
    fields.add(new LabelField("sourceHelp", "", InventoryTaskPlannerMsg.MSG.getMsg("AssetAttachment.sourceHelp")));
    FileOrFolderField source = new FileOrFolderField(SOURCE,
                                                     InventoryTaskPlannerMsg.MSG.getMsg("AssetAttachment.source"));
    // Offers every protocol the field supports, so users can enter remote sources as well as local
    // paths.
    source.setProtocols(FileOrFolderField.getAllAvailableProtocols());
    fields.add(source);
    return new JobInfo(getExtensionName(),
                       InventoryTaskPlannerMsg.MSG.getMsg("AssetAttachment.jobName"),
                       InventoryTaskPlannerMsg.MSG.getMsg("AssetAttachment.jobDescription"),
                       AssetTaskPlannerSupport.icon(),
                       "taskplanner.job.add-attachment-to-asset",
                       new ConditionInfo(new ArrayList<>()),
                       fields,
                       new ArrayList<>());
  }

  /**
   * Nothing to check, as the job info declares no condition fields.
   */
  @Override
  protected void validateCondition(@Nonnull JobDefinition definition) throws ValidationException {

  }

  @Override
  protected void validate(@Nonnull JobDefinition definition, @Nullable GUID taskID) throws ValidationException {
    // Reads the asset id under the literal key assetId, the same key the job constructor uses.
    AssetTaskPlannerSupport.validateAssetId(definition.getProperty("assetId"));
    validateSource(definition.getProperty(SOURCE), true);
  }

  @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN",
                      justification = "CONFIGURATION is checked before resolving this local path, as in AddAttachmentToTicketJobFactory.")
  static void validateSource(String source, boolean allowPlaceholder) throws ValidationException {
    if (source == null || source.isBlank()) {
      throw new ValidationException(new String[]{InventoryTaskPlannerMsg.MSG.getMsg("AssetAttachment.sourceRequired")});
    }
    if (AssetTaskPlannerSupport.hasExpression(source)) {
      if (!allowPlaceholder) {
        throw new ValidationException(new String[]{InventoryTaskPlannerMsg.MSG.getMsg("AssetAttachment.unresolved")});
      }
      return;
    }
    String lower = source.toLowerCase(Locale.ROOT);
    boolean remote = lower.startsWith("drive:") || lower.startsWith("http:") || lower.startsWith("https:")
                     || lower.startsWith("ftp:") || lower.startsWith("ftps:");
    // Any source without one of these prefixes is treated as a local path and requires the
    // CONFIGURATION permission, e.g. C:\data\manual.pdf or /srv/files.
    if (!remote && !SystemPermissionChecker.checkAccess(Permission.CONFIGURATION)) {
      throw new ValidationException(new String[]{InventoryTaskPlannerMsg.MSG.getMsg("AssetAttachment.sourcePermission")});
    }
    // A path that does not exist is still accepted if it parses as a URL; otherwise it is reported
    // as unreadable, e.g. a missing notes.txt with no scheme fails here.
    if (!new File(source).exists()) {
      try {
        new URL(source);
      } catch (MalformedURLException e) {
        throw new ValidationException(new String[]{InventoryTaskPlannerMsg.MSG.getMsg("AssetAttachment.unreadable",
                                                                                      source)});
      }
    }
  }

  @Override
  protected AddAttachmentToAssetJob createInstanceFrom(@Nonnull JobDefinition definition, @Nullable GUID taskID) {
    return new AddAttachmentToAssetJob(definition);
  }

  @Override
  public List<ResultFlavor> getResultFlavors(JobDefinition jobDefinition) {
    // The job publishes no results to later actions.
    return List.of();
  }

  @Nullable
  @Override
  public JobSummaryInfo getSummary(@Nonnull JobDefinition jobDefinition) {
    // Shows the stored values as entered, including any unresolved placeholders.
    return new JobSummaryInfo(List.of(new SummaryEntry(InventoryTaskPlannerMsg.MSG.getMsg("AssetTask.assetId"),
                                                       jobDefinition.getProperty("assetId")),
                                      new SummaryEntry(InventoryTaskPlannerMsg.MSG.getMsg("AssetAttachment.source"),
                                                       jobDefinition.getProperty(SOURCE))), List.of());
  }

  @Override
  public boolean isAvailable() {
    // The factory is offered only when the shared support reports the inventory as available.
    return AssetTaskPlannerSupport.isAvailable();
  }
}
