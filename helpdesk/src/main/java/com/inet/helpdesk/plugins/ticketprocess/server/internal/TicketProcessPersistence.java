/*
 * Stores ticket processes and the folder tree that groups them in two database tables, opening a
 * fresh connection for every call. A process is saved as UTF-8 JSON in the Data column keyed by
 * its UUID. A folder row holds its UUID, parent UUID, name and a JSON list of process GUIDs.
 * loadFolders reads the flat rows into DataRow objects and buildTree links them into
 * MutableProcessFolder objects under the first row without a parent. SQL failures are rethrown as
 * PersistenceException.
 */
package com.inet.helpdesk.plugins.ticketprocess.server.internal;

import com.inet.error.PersistenceException;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcess;
import com.inet.helpdesk.plugins.ticketprocess.server.plugin.TicketProcessPlugin;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.plugin.ServerPluginManager;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;

/**
 *  Loads from/save to database.
 *
 */
public class TicketProcessPersistence {

  private Connection getConnection() throws IllegalStateException, SQLException {
    // The factory is looked up on each call; every caller closes the connection through
    // try-with-resources.
    ConnectionFactory connectionFactory = ServerPluginManager.getInstance().getSingleInstance(ConnectionFactory.class);
    return connectionFactory.getConnection();
  }

  @SuppressWarnings({"PMD.DataflowAnomalyAnalysis", "PMD.AvoidInstantiatingObjectsInLoops"})
  public Map<GUID, TicketProcess> loadProcesses() {
    Map<GUID, TicketProcess> cache = new HashMap<>();

    String loadQuery = "SELECT Data FROM tblTicketProcesses";
    try (Connection connection = getConnection(); PreparedStatement preparedStatement = connection.prepareStatement(loadQuery);
         ResultSet rs = preparedStatement.executeQuery()) {

      while (rs.next()) {
        // Caught per row so one unreadable process is logged and skipped without stopping the
        // load.
        try {
          TicketProcess process = new Json().fromJson(new String(rs.getBytes(1), StandardCharsets.UTF_8), TicketProcess.class, new HashMap<>(), null);
          cache.put(process.getId(), process);
        } catch (JsonException | IllegalStateException ex) {
          // incompatible or corrupted data
          TicketProcessPlugin.LOGGER.error(ex);
          TicketProcessPlugin.LOGGER.error("Incompatible or corrupted Process: " + new String(rs.getBytes(1), StandardCharsets.UTF_8));
        }
      }
    } catch (SQLException e) {
      throw new PersistenceException(e);
    }
    return cache;
  }

  public MutableProcessFolder loadFolders() {
    List<DataRow> folderList = new ArrayList<>();
    String loadQuery = "SELECT * FROM tblProcessFolders";
    try (Connection connection = getConnection(); PreparedStatement preparedStatement = connection.prepareStatement(loadQuery);
         ResultSet rs = preparedStatement.executeQuery()) {

      while (rs.next()) {
        // The Processes column holds a JSON list that is read as GUIDs in stored order.
        List<GUID> processes = new Json().fromJson(new String(rs.getBytes("Processes"), StandardCharsets.UTF_8), List.class, new Type[] { GUID.class });
        GUID id = GUID.valueOf(rs.getString("FolderUUID"));
        String parentUuid = rs.getString("ParentUUID");
        // A null ParentUUID marks a candidate for the root folder.
        GUID parent = parentUuid == null ? null : GUID.valueOf(parentUuid);
        String name = rs.getString("Name");
        folderList.add(new DataRow(id, name, parent, processes));
      }
    } catch (SQLException e) {
      throw new PersistenceException(e);
    }
    // Returns null when no row lacks a parent.
    return buildTree(null, null, folderList);
  }

  /*
   * Build the tree structure from the flatten SQL data
   */
  private MutableProcessFolder buildTree(MutableProcessFolder parent, DataRow current, List<DataRow> folderList)
  {
    if(current == null) {
      Optional<DataRow> root = folderList.stream().filter(r -> r.parent == null).findFirst();
      if(root.isEmpty()) {
        return null;
      }
      current = root.get();
      // Other folders keep a null name if one is stored; only the root is given an empty name.
      if(current.name == null) {
        // the main folder has no name
        current.name = "";
      }
    }
    MutableProcessFolder folder = new MutableProcessFolder(current.id, current.name, parent, current.processes);
    // Scans the whole row list for each folder, so building costs grow with the square of the
    // folder count.
    folderList.stream().filter(r -> r.parent != null && r.parent.equals(folder.getId())).forEach(r -> folder.getSubFolders().add(buildTree(folder, r, folderList)));
    return folder;
  }

  /**
   * A folder without parent is stored with a NULL ParentUUID, which loadFolders treats as the
   * root.
   */
  public void createFolder(@Nonnull MutableProcessFolder folder)
  {
    try (Connection connection = getConnection(); PreparedStatement preparedStatement = connection.prepareStatement("INSERT INTO tblProcessFolders (FolderUUID, ParentUUID, Name, Processes) VALUES (?,?,?,?)")) {
      preparedStatement.setString(1, folder.getId().toString());
      preparedStatement.setString(2, folder.getParent() == null ? null : folder.getParent().getId().toString());
      preparedStatement.setString(3, folder.getName());
      preparedStatement.setBytes(4, new Json().toJson(folder.getProcesses()).getBytes(StandardCharsets.UTF_8));
      preparedStatement.executeUpdate();
    } catch (SQLException ex) {
      throw new PersistenceException(ex);
    }
  }

  public void deleteFolder(@Nonnull MutableProcessFolder folder)
  {
    // Only this folder's row is deleted; rows of its sub folders stay in the table.
    try (Connection connection = getConnection(); PreparedStatement preparedStatement = connection.prepareStatement("DELETE FROM tblProcessFolders WHERE FolderUUID=?")) {
      preparedStatement.setString(1, folder.getId().toString());
      preparedStatement.executeUpdate();
    } catch (SQLException ex) {
      throw new PersistenceException(ex);
    }
  }

  /**
   * Rewrites parent, name and process list of the row matching the folder's id; the id itself
   * cannot change this way.
   */
  public void updateFolder(@Nonnull MutableProcessFolder folder)
  {
    try (Connection connection = getConnection(); PreparedStatement preparedStatement = connection.prepareStatement("Update tblProcessFolders SET ParentUUID=?, Name=?, Processes=? WHERE FolderUUID=?")) {
      preparedStatement.setString(1, folder.getParent() == null ? null : folder.getParent().getId().toString());
      preparedStatement.setString(2, folder.getName());
      preparedStatement.setBytes(3, new Json().toJson(folder.getProcesses()).getBytes(StandardCharsets.UTF_8));
      preparedStatement.setString(4, folder.getId().toString());
      preparedStatement.executeUpdate();
    } catch (SQLException ex) {
      throw new PersistenceException(ex);
    }
  }

  public void removeProcess(@Nonnull GUID id)
  {
    // Deletes only the process row; folder rows listing this id keep their entry.
    try (Connection connection = getConnection(); PreparedStatement preparedStatement = connection.prepareStatement("DELETE FROM tblTicketProcesses WHERE UUID=?")) {
      preparedStatement.setString(1, id.toString());
      preparedStatement.executeUpdate();
    } catch (SQLException ex) {
      throw new PersistenceException(ex);
    }
  }

  public void updateProcess(@Nonnull TicketProcess process)
  {
    // Replaces the stored JSON of the row whose UUID matches the process id.
    try (Connection connection = getConnection(); PreparedStatement preparedStatement = connection.prepareStatement("UPDATE tblTicketProcesses SET Data=? WHERE UUID=?")) {
      preparedStatement.setBytes(1, new Json().toJson(process).getBytes(StandardCharsets.UTF_8));
      preparedStatement.setString(2, process.getId().toString());
      preparedStatement.executeUpdate();
    } catch (SQLException ex) {
      throw new PersistenceException(ex);
    }
  }

  public void createProcess(@Nonnull TicketProcess process)
  {
    // Inserts a new row, so the process id must not already exist in the table.
    try (Connection connection = getConnection(); PreparedStatement preparedStatement = connection.prepareStatement("INSERT INTO tblTicketProcesses (UUID,Data) VALUES (?,?)")) {
      preparedStatement.setString(1, process.getId().toString());
      preparedStatement.setBytes(2, new Json().toJson(process).getBytes(StandardCharsets.UTF_8));
      preparedStatement.executeUpdate();
    } catch (SQLException ex) {
      throw new PersistenceException(ex);
    }
  }

  /**
   * One flat folder row; fields are mutable so buildTree can give a nameless root an empty name.
   */
  private class DataRow {
    private GUID id;
    private String name;
    private GUID parent;
    private List<GUID> processes = new ArrayList<>();

    private DataRow(GUID id, String name, GUID parent, List<GUID> processes)
    {
      super();
      this.id = id;
      this.name = name;
      this.parent = parent;
      this.processes = processes;
    }
  }
}
