package com.inet.helpdesk.plugins.ticketprocess.client.data;

import com.inet.annotations.JsonData;

import java.util.List;

/**
 * Response to an uploaded process.
 * 
 *
 */
@JsonData
public class UploadProcessResponse
{
  /**
   * Each message belongs to one process that could not be uploaded.
   */
  private List<String> errorMessages;

  /**
   * Processes already present that an upload would replace.
   */
  private List<String> existingProcessPaths;

  /**
   * Counts successful imports only, independent of the two lists.
   */
  private int importedProcessesCount;

  /**
   * Create a new {@link UploadProcessResponse}.
   * 
   * @param errorMessages the error messages of the processes that could not be uploaded
   * @param existingProcessPaths the paths of the processes that would have been overwritten
   * @param importedProcessesCount the number of imported processes.
   */
  public UploadProcessResponse( List<String> errorMessages, List<String> existingProcessPaths,
                                int importedProcessesCount )
  {
    this.errorMessages = errorMessages;
    this.existingProcessPaths = existingProcessPaths;
    this.importedProcessesCount = importedProcessesCount;
  }
}
