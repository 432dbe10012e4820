package com.inet.helpdesk.plugins.maintenance.server.datacare.api;

import com.inet.cache.MemoryStoreMap;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.plugins.maintenance.server.datacare.data.DataCareStatusResponseData;
import com.inet.id.GUID;
import com.inet.plugin.NamedExtension;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An interface for an extension that can be run as a Data-Care task.
 *
 */
public interface DataCareTask extends NamedExtension
{

  /**
   * Map holding the status of each running task
   */
  public static final Map<GUID, DataCareStatusResponseData> TASK_STATUSES = new MemoryStoreMap<>( 60000 * 5, true );

  /**
   * Executor service that will continue an asynchronous task.
   */
  public static final ExecutorService EXECUTOR_SERVICE = Executors.newSingleThreadExecutor();

  /**
   * Maximum number of preview entries to return on a trial.
   */
  public static final int MAX_PREVIEW_ENTRIES = 6;

  /**
   * Title of this task.
   *
   * @return an internationalized title
   */
  public String getTitle();

  /**
   * Description of the task.
   *
   * Enhancing the description is recommended to make clear to admins what the task can or will do.
   *
   * @return an internationalized description
   */
  public String getDescription();

  /**
   * Priority during execution.
   * <p>
   * Relative priority during execution.
   *
   * @return integer value between Integer.MAX_VALUE (highest) and Integer.MIN_VALUE(lowest).
   */
  public int getPriority();

  /**
   * The settings available for this task will be displayed in the UI.
   *
   * Can return null.
   *
   * @return A DataCareTaskParameters Object
   */
  public default DataCareTaskParameter getParameter()
  {
    // Null means the task has no settings to show in the UI. Tasks with settings override this
    // method.
    return null;
  }

  /**
   * Called before deletion to provide a preview of possible tasks.
   *
   * <p>
   * Will be called when pre-checking whether or not this task is applicable, and if so provide
   * examples of what would be deleted.
   * </p>
   *
   * @param parameters The parameters set by the use in the frontend
   * @return a preview object indicating instructions and preliminary findings.
   * @throws ServerDataException if anything goes wrong during creation of the preview.
   */
  public DataCarePreview getPreview( HashMap<String, String> parameters ) throws ServerDataException;

  /**
   * Permanently deletes data selected by this extension.
   *
   * <p>
   * Return the GUID of the task if you need to update the running status, or <code>null</code> if the task finished
   * fast.
   * </p>
   *
   * @param parameters The parameters set by the use in the frontend
   * @return <code>null</code> or a valid GUID if the task is executed asynchronously
   * @throws ServerDataException if anything goes wrong during execution of the task.
   */
  public @Nullable GUID executeDelete( HashMap<String, String> parameters ) throws ServerDataException;

  /**
   * Gets the status of a running task.
   *
   * @param taskId The task id.
   * @return The status for the given task id.
   */
  public default @Nonnull DataCareStatusResponseData getStatus( @Nullable GUID taskId )
  {
    // A null id is what executeDelete returns for a task that finished synchronously. It is
    // answered with notFound, and the map is not consulted.
    if (taskId == null) {
      return DataCareStatusResponseData.notFound();
    }

    // An id with no entry in TASK_STATUSES yields notFound rather than null. This holds whether
    // the id was never stored or its entry is gone, so the @Nonnull contract is kept.
    DataCareStatusResponseData status = TASK_STATUSES.get( taskId );
    if (status == null) {
      return DataCareStatusResponseData.notFound();
    }
    return status;
  }
}
