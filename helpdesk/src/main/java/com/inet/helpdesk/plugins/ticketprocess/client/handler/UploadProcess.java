/*
 * Imports process definitions from uploaded attachments into a target folder and supplies the
 * folder and process callbacks of the generic import handler. handle passes the attachments to
 * iterateParts together with shared lists and a counter that collect error messages, the paths of
 * processes that would clash, and the number imported. In validate-first mode, a dry run that
 * writes nothing is performed first. If that run finds clashes, their paths are returned for
 * confirmation; if it finds none, a second, real pass follows. A clash is a process in the target
 * folder with the same id or with the same name ignoring case. It is either overwritten or avoided
 * by giving the import a new id or a unique name.
 */
package com.inet.helpdesk.plugins.ticketprocess.client.handler;

import com.inet.helpdesk.plugins.ticketprocess.client.data.UploadProcessRequest;
import com.inet.helpdesk.plugins.ticketprocess.client.data.UploadProcessResponse;
import com.inet.helpdesk.plugins.ticketprocess.server.api.TicketProcessManager;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.ProcessCopySupport;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcess;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcessFolder;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.modules.importexport.GenericImportHandler;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

/**
 * Service method to import process files.
 *
 *
 */
public class UploadProcess extends AbstractTicketProcessHandler<UploadProcessRequest, UploadProcessResponse>
    implements GenericImportHandler<TicketProcessFolder, TicketProcess>
{

  @Override
  public String getMethodName()
  {
    return "ticketprocess.uploadprocess";
  }

  @Override
  public UploadProcessResponse handle( HttpServletRequest req, HttpServletResponse resp,
                                       UploadProcessRequest input ) throws IOException
  {
    TicketProcessManager ticketProcessManager =
        ServerPluginManager.getInstance().getSingleInstance( TicketProcessManager.class );

    // The same instances are passed to each iterateParts call, which fills them with messages,
    // clashing paths and the import count.
    List<String> errorMessages = new ArrayList<>();
    List<String> existingProcessPathes = new ArrayList<>();
    AtomicInteger importedProcessesCount = new AtomicInteger( 0 );

    boolean validateFirst = input.isValidateFirst();
    boolean forceOverwrite = input.isForceOverwrite();

    // The root folder is the default target, and a non-empty folder id selects a different one. If
    // the id does not resolve to a folder, the import is refused before any attachment is read.
    TicketProcessFolder folder = ticketProcessManager.getRootFolder();
    if( !StringFunctions.isEmpty( input.getFolderId() ) )
    {
      folder = ticketProcessManager.getFolder( GUID.valueOf( input.getFolderId() ) );
    }

    if( folder == null )
    {
      throw new ClientMessageException( "ticketprocess.error.missingfolder" );
    }

    iterateParts( req, input.getAttachments(), errorMessages, existingProcessPathes, importedProcessesCount,
                  validateFirst, forceOverwrite, folder );

    // The first pass ran in dry mode. If it found clashes, they are returned so the client can
    // confirm them before anything is written.
    if( validateFirst )
    {
      if( !existingProcessPathes.isEmpty() )
      {
        return new UploadProcessResponse( errorMessages, existingProcessPathes, importedProcessesCount.get() );
      }
      // The messages and the count are reset so the real pass does not add to the dry run's
      // results. The clash list needs no reset because it is empty in this branch.
      errorMessages.clear();
      importedProcessesCount.set( 0 );
      iterateParts( req, input.getAttachments(), errorMessages, existingProcessPathes, importedProcessesCount,
                    false, forceOverwrite, folder );
    }
    // The final response carries no clash paths, because writing has already happened.
    return new UploadProcessResponse( errorMessages, null, importedProcessesCount.get() );
  }

  /**
   * Builds a readable path by prefixing parent folder names, stopping at a null parent or at a
   * parent with an empty name. For example, process "P" in folder "B", whose parent is "A", whose
   * own parent has an empty name, gives "A  /  B  /  P". A folder with an empty name of its own
   * gives just "P".
   */
  private String createPathOfProcess( TicketProcessFolder folder, TicketProcess ticketProcess )
  {
    TicketProcessFolder parent = folder;
    String parentPath = folder.getName();
    while( (parent = parent.getParent()) != null && !parent.getName().isEmpty() )
    {
      parentPath = parent.getName() + "  /  " + parentPath;
    }
    parentPath = parentPath + (parentPath.isEmpty() ? "" : "  /  ") + ticketProcess.getName();
    return parentPath;
  }

  /**
   * Finds a name not used by other processes in the folder, comparing case-insensitively and
   * ignoring the process's own id. An empty name falls back to "process". If "Onboarding" and
   * "Onboarding imported" are both taken, the loop tries "Onboarding imported" and then returns
   * "Onboarding imported (2)"; an untaken name is returned unchanged.
   */
  private String generateUniqueName( TicketProcess process, TicketProcessFolder folder )
  {
    Set<String> existingNames = folder.getProcesses()
                                      .stream()
                                      .filter( p -> !p.getId().equals( process.getId() ) )
                                      .map( TicketProcess::getName )
                                      .map( String::toLowerCase )
                                      .collect( Collectors.toSet() );
    String name = process.getName();
    if( StringFunctions.isEmpty( name ) )
    {
      name = "process";
    }
    int i = 1;
    String newName = name;
    while( existingNames.contains( newName.toLowerCase() ) )
    {
      newName = name + " imported" + (i == 1 ? "" : " (" + String.valueOf( i ) + ")");
      i++;
    }
    return newName;
  }

  /**
   * Resolves the folder for a subfolder entry of the archive. An existing subfolder with exactly
   * the same name, compared case-sensitively, is reused. A missing subfolder gets a fresh id, but
   * it is created only outside validate-first mode. A null current folder gets a fresh id and
   * nothing is created.
   */
  @Override
  public GUID importFolder( boolean validateFirst, ZipFile zipFile, String folderName,
                            TicketProcessFolder currentfolder, String currentPath ) throws IOException
  {
    GUID currentFolderId;
    if( currentfolder == null )
    {
      currentFolderId = GUID.generateNew();
    }
    else
    {
      Optional<TicketProcessFolder> findAny = currentfolder.getSubFolders()
                                                           .stream()
                                                           .filter( f -> f.getName().equals( folderName ) )
                                                           .findAny();
      if( !findAny.isPresent() )
      {
        final GUID newFolderId = GUID.generateNew();
        if( !validateFirst )
        {
          TicketProcessManager ticketProcessManager =
              ServerPluginManager.getInstance()
                                                       .getSingleInstance( TicketProcessManager.class );
          currentFolderId = ticketProcessManager.createFolder( newFolderId, currentfolder.getId(), folderName );
        }
        else
        {
          currentFolderId = newFolderId;
        }
      }
      else
      {
        currentFolderId = findAny.get().getId();
      }
    }
    return currentFolderId;
  }

  @Override
  public void importWidget( InputStream inputStream, TicketProcessFolder folder, List<String> existingPathes,
                            boolean validateFirst, boolean forceOverwrite ) throws IOException
  {
    TicketProcessManager ticketProcessManager =
        ServerPluginManager.getInstance().getSingleInstance( TicketProcessManager.class );
    // The stream is read as one process in JSON form, and an empty result is reported as a missing
    // process.
    TicketProcess ticketProcess = new Json().fromJson( inputStream, TicketProcess.class );
    if( ticketProcess == null )
    {
      throw new FileNotFoundException( "No process in file" );
    }

    boolean override = false;
    final GUID ticketProcessId = ticketProcess.getId();
    // An id that already exists in the target folder is recorded as a clash; it is then
    // overwritten or the import is copied under a new id. An id that exists only elsewhere always
    // leads to a copy with a new id, so the process in the other folder is never replaced.
    if( ticketProcessManager.getProcess( ticketProcess.getId() ) != null )
    {
      // id exists
      if( folder != null && folder.getProcesses().stream().anyMatch( p -> p.getId().equals( ticketProcessId ) ) )
      {
        String parentPath = createPathOfProcess( folder, ticketProcess );
        existingPathes.add( parentPath );
        if( forceOverwrite || validateFirst )
        {
          override = true;
        }
        else
        {
          ticketProcess = ProcessCopySupport.copyWithNewIdentity( ticketProcess,
                                                                  GUID.generateNew(),
                                                                  ticketProcess.getName() );
        }
      }
      else
      {
        ticketProcess = ProcessCopySupport.copyWithNewIdentity( ticketProcess,
                                                                GUID.generateNew(),
                                                                ticketProcess.getName() );
      }
    }

    String processName = ticketProcess.getName();
    // The process's own id is excluded from the name search, so a process being overwritten by id
    // does not clash with itself.
    GUID filterId = ticketProcess.getId();
    GUID processFoundId = null;
    if( folder != null )
    {
      Optional<TicketProcess> optional = folder.getProcesses()
                                               .stream()
                                               .filter( p -> !p.getId().equals( filterId ) )
                                               .filter( p -> p.getName().equalsIgnoreCase( processName ) )
                                               .findFirst();
      if( optional.isPresent() )
      {
        processFoundId = optional.get().getId();
      }
    }

    if( (processFoundId != null) )
    {
      // name exists:
      String parentPath = createPathOfProcess( folder, ticketProcess );
      existingPathes.add( parentPath );
      if( forceOverwrite || validateFirst )
      {
        // Overwriting rebuilds the import with the id of the process found by name, so the update
        // below replaces that process. All other fields are taken from the imported file.
        ticketProcess = new TicketProcess( processFoundId,
                                           ticketProcess.getName(),
                                           ticketProcess.getDescription(),
                                           ticketProcess.getActivities(),
                                           ticketProcess.getStart().getId(),
                                           ticketProcess.getParallelTickets(),
                                           ticketProcess.getAutoResourceAccess(),
                                           ticketProcess.canBeChangedWhenActive() );
        override = true;
      }
      else
      {
        // Without overwrite, the import is renamed, for example to "Name imported", so that both
        // processes can exist side by side.
        String uniqueName = generateUniqueName( ticketProcess, folder );
        if( !uniqueName.equalsIgnoreCase( ticketProcess.getName() ) )
        {
          ticketProcess = new TicketProcess( ticketProcess.getId(),
                                             uniqueName,
                                             ticketProcess.getDescription(),
                                             ticketProcess.getActivities(),
                                             ticketProcess.getStart().getId(),
                                             ticketProcess.getParallelTickets(),
                                             ticketProcess.getAutoResourceAccess(),
                                             ticketProcess.canBeChangedWhenActive() );
        }
      }

    }

    // Nothing is written in a dry run. Otherwise, an overwrite updates the matched process, and
    // anything else is created in the folder, which must not be null.
    if( !validateFirst )
    {
      if( override )
      {
        ticketProcessManager.updateProcess( ticketProcess );
      }
      else
      {
        if( folder == null )
        {
          throw new FileNotFoundException( "No folder created" );
        }
        ticketProcessManager.createProcess( ticketProcess, folder.getId() );
      }
    }

  }

  @Override
  public TicketProcessFolder getFolderById( GUID id )
  {
    TicketProcessManager ticketProcessManager =
        ServerPluginManager.getInstance().getSingleInstance( TicketProcessManager.class );
    return ticketProcessManager.getFolder( id );
  }

  /**
   * No extra files are listed for a folder; the empty list is immutable.
   */
  @Override
  public List<String> listOfFilesForFolder()
  {
    return List.of();
  }

}
