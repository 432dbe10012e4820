/*
 * Serves the process data remote interface over JDBC: it reads and writes process rows in
 * tblProzesse, whose Data column holds the whole process as JSON, and it reads or changes the
 * process and task of ticket rows in tblBuendel. init must run before any data method, since every
 * method takes a fresh connection from the factory it stores. Each method runs its statements and
 * releases them through close in a finally block or try-with-resources, and wraps any failure in
 * an IOException. save and delete bump the version controller, which getServerDataVersion reports,
 * while the ticket updates do not.
 */
package com.inet.helpdesk.plugins.process.server;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.servlets.rpc.ProxyPacketHandler;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.plugins.process.DBAccessor;
import com.inet.helpdesk.plugins.process.model.ActionVO;
import com.inet.helpdesk.plugins.process.model.ProcessDataVO;
import com.inet.helpdesk.plugins.process.model.ResourceVO;
import com.inet.helpdesk.plugins.process.model.TaskVO;
import com.inet.helpdesk.plugins.process.shared.ProcessValidator;
import com.inet.helpdesk.shared.model.DataObjectDescription;
import com.inet.helpdesk.shared.model.Status;
import com.inet.helpdesk.shared.rpc.RPCUtils;
import com.inet.lib.json.Json;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Packet handler for the process data.
 */
public class ProcessPacketHandler extends ProxyPacketHandler implements DBAccessor {

    private static final String FILTER = "geloescht=0";

    /**
     * Only rows with the deleted flag unset; getAllNames lists them, and createByName uses this
     * query as the updatable cursor it inserts through.
     */
    private static final String PROCESS_SELECT = "select * from tblProzesse where geloescht=0";

    private static final String PROCESS_BY_NAME = "select * from tblProzesse where Name=? and geloescht=0";

    /**
     * Has no deleted filter, so findById also returns soft-deleted rows and rows saved as invalid.
     */
    private static final String PROCESS_BY_ID = "select * from tblProzesse where ProID=?";

    private static final String ALL_ACTIVE_RESOURCES = "select * from tblRessourcen where geloescht=0";

    private static final String ALL_ACTIONS = "select AktId, Status from tblAktionen";

    /**
     * Includes deleted rows; getIdNamePairs and getAllProcesses list every stored process.
     */
    private static final String ALL_PROCESSES = "select * from tblProzesse";

    private static final String PROCESS_DELETE = "update tblProzesse set geloescht=1 where ProID=?";

    /**
     * The geloescht parameter is filled from the negated validity flag, so saving an invalid
     * process sets the same flag that delete sets.
     */
    private static final String PROCESS_UPDATE = "update tblProzesse set Name=?, Data=?, geloescht=? where ProID=?";

    /**
     * Status below 300 marks an open ticket, matching the rule in recomputeEndActions that
     * statuses from 300 on are closed.
     */
    private static final String TICKETS_IN_PROCESS = "select Task from tblBuendel where Status < 300 and ProID=?";

    /**
     * Column 1 is the ticket's current task name and column 2 the JSON of the process the ticket
     * belongs to.
     */
    private static final String PROCESS_DATA_FOR_TICKET =
                                                        "select Task, Data from tblBuendel INNER JOIN tblProzesse ON tblBuendel.ProID = tblProzesse.ProID WHERE tblBuendel.BunID = ?";

    private static final String GET_TICKETS_IN_PROCESS = "select BunID, Task from tblBuendel where ProID=?";

    /**
     * Ends before the value list; resetTicketsToFirstTask appends a "(?,...)" group with one
     * placeholder per task name.
     */
    private static final String GET_TICKETS_IN_PROCESS_AND_TASK =
                                                                "select BunID, Task from tblBuendel where ProID=? AND Task IN ";

    /**
     * Null until init is called; every data method dereferences it.
     */
    private ConnectionFactory connectionFactory;

    /**
     * Bumped after each successful save or delete, so clients can compare getServerDataVersion
     * with what they loaded.
     */
    private final UpdateController versionController;

    public ProcessPacketHandler(UpdateController versionController) {
        this.versionController = versionController;
    }

    public void init(ConnectionFactory connFactory) {
        this.connectionFactory = connFactory;
    }

    @Override
    public Class<?> getRemoteInterface() {
        return DBAccessor.class;
    }

    /**
     * Collects the names of all non-deleted processes, mapping a null name to "" so the list keeps
     * one entry per row.
     */
    @Override
    public List<String> getAllNames() throws IOException {
        List<String> names = new ArrayList<>();

        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            conn = connectionFactory.getConnection();
            stmt = conn.createStatement();
            rs = stmt.executeQuery(PROCESS_SELECT);

            while (rs.next()) {
                String name = rs.getString("Name");
                if (name == null) {
                    name = "";
                }

                names.add(name);
            }

        } catch (Exception ex) {
            throw new IOException(ex);
        } finally {
            close(rs, stmt, conn);
        }

        return names;
    }

    @Override
    public ProcessDataVO createByName(String name) throws IOException {
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            conn = connectionFactory.getConnection();
            stmt = conn.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
            rs = stmt.executeQuery(PROCESS_SELECT);
            rs.moveToInsertRow();
            rs.updateString("Name", name);
            rs.insertRow();

            // The id is read from the last row of the cursor, which is taken to be the row just
            // inserted.
            rs.last();
            int id = rs.getInt("ProID");

            ProcessDataVO result = new ProcessDataVO();
            result.setId(id);
            result.setName(name);

            return result;
        } catch (Exception ex) {
            throw new IOException(ex);
        } finally {
            close(rs, stmt, conn);
        }
    }

    /**
     * Returns the first non-deleted process with this exact name, or null when none matches;
     * errors are logged as well as rethrown.
     */
    @Override
    public ProcessDataVO findByName(String name) throws IOException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = connectionFactory.getConnection();
            stmt = conn.prepareStatement(PROCESS_BY_NAME);
            stmt.setString(1, name);

            rs = stmt.executeQuery();
            if (!rs.next()) {
                return null;
            }

            ProcessDataVO result = toProcessVO(rs);

            return result;
        } catch (Exception ex) {
            HDLogger.error(ex);
            throw new IOException(ex);
        } finally {
            close(rs, stmt, conn);
        }
    }

    /**
     * Returns null when no row has this id; deleted rows are found as well.
     */
    @Override
    public ProcessDataVO findById(int id) throws IOException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = connectionFactory.getConnection();
            stmt = conn.prepareStatement(PROCESS_BY_ID);
            stmt.setInt(1, id);

            rs = stmt.executeQuery();
            if (!rs.next()) {
                return null;
            }

            ProcessDataVO result = toProcessVO(rs);

            return result;
        } catch (Exception ex) {
            throw new IOException(ex);
        } finally {
            close(rs, stmt, conn);
        }
    }

    /**
     * Soft delete: the row stays and only its flag is set, so findById and getAllProcesses still
     * see it.
     */
    @Override
    public void delete(ProcessDataVO vo) throws IOException {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = connectionFactory.getConnection();
            stmt = conn.prepareStatement(PROCESS_DELETE);
            stmt.setInt(1, vo.getId());
            stmt.executeUpdate();

            versionController.notifyChange();
        } catch (Exception ex) {
            throw new IOException(ex);
        } finally {
            close(null, stmt, conn);
        }
    }

    @Override
    public void save(ProcessDataVO vo) throws IOException {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = connectionFactory.getConnection();
            stmt = conn.prepareStatement(PROCESS_UPDATE);
            stmt.setString(1, vo.getName());

            String s = toJSONString(vo);
            // The reader length is the char count of the JSON string, which is what
            // setCharacterStream expects.
            stmt.setCharacterStream(2, new StringReader(s), s.length());
            // An invalid process is stored with geloescht=1 and so drops out of getAllNames and
            // findByName until it is saved as valid again.
            stmt.setBoolean(3, !vo.isValid());
            stmt.setInt(4, vo.getId());

            stmt.executeUpdate();

            versionController.notifyChange();
        } catch (Exception ex) {
            throw new IOException(ex);
        } finally {
            close(null, stmt, conn);
        }
    }

    /**
     * close all
     *
     * @param rs the ResultSet
     * @param stmt the Statement
     * @param conn the Connection
     */
    protected void close(ResultSet rs, Statement stmt, Connection conn) {
        // Each close swallows its own SQLException, so a failure on the result set or statement
        // still lets the connection close. Null arguments are skipped, which lets callers with no
        // result set pass null.
        if (rs != null) {
            try {
                rs.close();
            } catch (SQLException ex) {
                //ignore
            }
        }
        if (stmt != null) {
            try {
                stmt.close();
            } catch (SQLException ex) {
                //ignore
            }
        }
        try {
            if (conn != null && !conn.isClosed()) {
                conn.close();
            }
        } catch (SQLException ex) {
            //ignore
        }
    }

    private static String toJSONString(ProcessDataVO vo) {
        return RPCUtils.toJson(vo);
    }

    /**
     * Reads the row by position as id, name, JSON data and flag, so it depends on the column order
     * of tblProzesse. Tasks and links come from the JSON, while id, name and validity come from
     * the columns. A null Data column leaves tasks and links as a new ProcessDataVO has them.
     */
    private static ProcessDataVO toProcessVO(ResultSet rs) throws SQLException {
        try {
            ProcessDataVO result = new ProcessDataVO();

            int id = rs.getInt(1);
            String name = rs.getString(2);
            if (name == null) {
                name = "";
            }

            result.setId(id);
            result.setName(name);

            Reader reader = rs.getCharacterStream(3);
            if (reader != null) {
                Json json = new Json();
                ProcessDataVO vo = json.fromJson(reader, ProcessDataVO.class);

                // Only tasks and links are copied from the parsed JSON; any id, name or validity
                // inside the JSON is ignored.
                result.setTasks(vo.getTasks());
                result.setLinks(vo.getLinks());
            }

            // The stored flag is inverted here, mirroring save: flag 1 gives valid=false.
            result.setValid(!rs.getBoolean(4));

            return result;
        } catch (Exception ex) {
            HDLogger.error(ex);
            throw new SQLException(ex);
        }
    }

    @Override
    public DataObjectDescription[] getIdNamePairs() throws IOException {
        Map<Integer, Integer> actionIdToResultingStatus = getActionIdsToResultingStatus();

        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            List<Integer> activeResourceIds = getActiveResourceIds();
            conn = connectionFactory.getConnection();
            stmt = conn.prepareStatement(ALL_PROCESSES);
            rs = stmt.executeQuery();
            List<DataObjectDescription> resultList = new ArrayList<>();
            while (rs.next()) {
                ProcessDataVO processVO = toProcessVO(rs);
                recomputeEndActions(actionIdToResultingStatus, processVO);
                DataObjectDescription result = toDataObjectDescription(processVO, activeResourceIds);
                resultList.add(result);
            }
            return resultList.toArray(new DataObjectDescription[0]);
        } catch (Exception ex) {
            throw new IOException(ex);
        } finally {
            close(rs, stmt, conn);
        }
    }

    /**
     * Reads the first column of each non-deleted resource row as its id.
     */
    protected List<Integer> getActiveResourceIds() throws IOException {
        List<Integer> activeResourceIds = new ArrayList<>();

        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = connectionFactory.getConnection();
            stmt = conn.prepareStatement(ALL_ACTIVE_RESOURCES);
            rs = stmt.executeQuery();
            while (rs.next()) {
                activeResourceIds.add(rs.getInt(1));
            }

        } catch (Exception ex) {
            throw new IOException(ex);
        } finally {
            close(rs, stmt, conn);
        }
        return activeResourceIds;
    }

    /**
     * Process actions that are changing the state of the ticket to end actions.
     *
     * @param actionIdToResultingStatus Mapping the action id of a action to the
     *            state that is set to the ticket.
     * @param processVO The process to recompute on.
     */
    protected void recomputeEndActions(Map<Integer, Integer> actionIdToResultingStatus, ProcessDataVO processVO) {
        // Only ever sets the end-action flag and never clears it, and actions with no entry in the
        // map stay as they are. Example: action 7 mapped to status 300 becomes an end action,
        // while an action mapped to 250 is left unchanged.
        List<TaskVO> tasks = processVO.getTasks();
        for (TaskVO task : tasks) {
            List<ActionVO> actions = task.getActions();
            for (ActionVO action : actions) {
                Integer resultingStatus = actionIdToResultingStatus.get(action.getId());

                // statuses from 300 on are closed statuses
                if (resultingStatus != null && resultingStatus.intValue() >= 300) {
                    action.setEndAction(true);
                }
            }
        }
    }

    /**
     * Maps each action id to the status that action gives a ticket, for recomputeEndActions.
     */
    private Map<Integer, Integer> getActionIdsToResultingStatus() throws IOException {
        Map<Integer, Integer> result = new HashMap<>();
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = connectionFactory.getConnection();
            stmt = conn.prepareStatement(ALL_ACTIONS);
            rs = stmt.executeQuery();
            while (rs.next()) {
                result.put(Integer.valueOf(rs.getInt(1)), Integer.valueOf(rs.getInt(2)));
            }
            return result;
        } catch (Exception ex) {
            throw new IOException(ex);
        } finally {
            close(rs, stmt, conn);
        }
    }

    @Override
    public ProcessDataVO[] getAllProcesses() throws IOException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = connectionFactory.getConnection();
            stmt = conn.prepareStatement(ALL_PROCESSES);
            rs = stmt.executeQuery();
            List<ProcessDataVO> resultList = new ArrayList<>();
            while (rs.next()) {
                resultList.add(toProcessVO(rs));
            }
            return resultList.toArray(new ProcessDataVO[resultList.size()]);
        } catch (Exception ex) {
            throw new IOException(ex);
        } finally {
            close(rs, stmt, conn);
        }
    }

    /**
     * A process counts as valid only if its stored flag is set, the validator returns VALID, and
     * the resource of its start task is active.
     */
    private DataObjectDescription toDataObjectDescription(ProcessDataVO process, List<Integer> activeResourceIds) {
        int id = process.getId();
        String name = process.getName();
        boolean valid = process.isValid();
        //recheck if the process is still valid.
        if (valid) {
            valid = ProcessValidator.validate(process) == ProcessValidator.State.VALID;
        }

        // The search stops at the first start task that has a resource. A start task with no
        // resource is skipped, and if no start task has one the process stays invalid. Example:
        // the start task's resource 5 is not among the active ids, so the description says
        // invalid.
        if (valid) {
            valid = false;

            List<TaskVO> taskList = process.getTasks();
            for (TaskVO task : taskList) {
                if (task != null && task.isStart()) {
                    ResourceVO resource = task.getResource();
                    if (resource != null) {
                        valid = activeResourceIds.contains(resource.getId());
                        break;
                    }
                }
            }
        }

        return new DataObjectDescription(id, name, valid);
    }

    @Override
    public String getTicketResetWarningMessage(ProcessDataVO vo) throws IOException {
        if (!isAnyOpenTicketInProcess(vo)) {
            return null;
        }
        recomputeEndActions(getActionIdsToResultingStatus(), vo);
        if (ProcessValidator.validate(vo) != ProcessValidator.State.VALID) {
            return "ProcessSaveAsInvalid";
        }
        if (getTasksToResetForProcess(vo).length > 0) {
            return "ProcessSaveResetTask";
        }
        return null;
    }

    /**
     * True as soon as one ticket of this process has a status below 300.
     */
    protected boolean isAnyOpenTicketInProcess(ProcessDataVO vo) throws IOException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = connectionFactory.getConnection();
            stmt = conn.prepareStatement(TICKETS_IN_PROCESS);
            stmt.setInt(1, vo.getId());
            rs = stmt.executeQuery();
            return rs.next();
        } catch (Exception ex) {
            throw new IOException(ex);
        } finally {
            close(rs, stmt, conn);
        }
    }

    /**
     * Lists the task names of open tickets in this process that match no task name in vo. There is
     * one entry per ticket, so repeats occur. Example: tickets on "Review", "Review" and "Approve"
     * with vo holding only "Review" give ["Approve"]. A null task name never matches, so it is
     * listed too.
     */
    protected String[] getTasksToResetForProcess(ProcessDataVO vo) throws IOException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = connectionFactory.getConnection();
            stmt = conn.prepareStatement(TICKETS_IN_PROCESS);
            stmt.setInt(1, vo.getId());
            rs = stmt.executeQuery();
            List<String> result = new ArrayList<>();
            while (rs.next()) {
                String taskName = rs.getString(1);
                boolean foundTask = false;
                for (TaskVO task : vo.getTasks()) {
                    if (task.getName().equals(taskName)) {
                        foundTask = true;
                        break;
                    }
                }
                if (!foundTask) {
                    result.add(taskName);
                }
            }
            return result.toArray(new String[0]);
        } catch (Exception ex) {
            throw new IOException(ex);
        } finally {
            close(rs, stmt, conn);
        }
    }

    @Override
    public void resetTicketsInInvalidState(ProcessDataVO vo) throws IOException {
        recomputeEndActions(getActionIdsToResultingStatus(), vo);
        if (ProcessValidator.validate(vo) != ProcessValidator.State.VALID) {
            removeTicketsFromProcess(vo);
        } else {
            resetTicketsToFirstTask(vo);
        }
    }

    /**
     * Takes every ticket of the process whatever its status, since this query has no status
     * filter, and clears each one's process id through the ticket manager. Each ticket gets its
     * own update, inside a privileged scope that ends after the loop.
     */
    private void removeTicketsFromProcess(ProcessDataVO vo) throws IOException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try (UserAccountScope scope = UserAccountScope.createPrivileged()) {
            conn = connectionFactory.getConnection();
            stmt = conn.prepareStatement(GET_TICKETS_IN_PROCESS);
            stmt.setInt(1, vo.getId());
            rs = stmt.executeQuery();
            while (rs.next()) {
                int id = rs.getInt(1);
                MutableTicketData ticketData = new MutableTicketData();
                ticketData.put(ProcessServerPlugin.FIELD_PROCESS_ID, null);
                TicketManager.getManipulator().updateTicketData(id, ticketData);
            }
        } catch (Exception ex) {
            throw new IOException(ex);
        } finally {
            close(rs, stmt, conn);
        }
    }

    @SuppressFBWarnings(
                        value = "SQL_INJECTION_JDBC",
                        justification = "The statement without user interaction, containing only well known information.")
    private void resetTicketsToFirstTask(ProcessDataVO vo) throws IOException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try (UserAccountScope scope = UserAccountScope.createPrivileged()) {
            conn = connectionFactory.getConnection();
            // This opens a second connection while conn is still held.
            String[] tasks = getTasksToResetForProcess(vo);
            // Returning here also avoids building an empty "()" list, which would not be valid
            // SQL.
            if (tasks.length == 0) {
                return;
            }
            // The first task flagged as start; it stays null if there is none, and the tickets are
            // then given a null task.
            String startTaskName = null;
            for (TaskVO task : vo.getTasks()) {
                if (task.isStart()) {
                    startTaskName = task.getName();
                    break;
                }
            }
            // Builds one placeholder per task. For 3 tasks, 3 NUL chars become "?,?,?,", the
            // trailing comma is cut, and the result is "(?,?,?)". Parameter 1 is the process id,
            // so the task names bind from index 2.
            StringBuilder tasksString = new StringBuilder("(");
            tasksString.append(new String(new char[tasks.length]).replace("\0", "?,"));
            tasksString.setLength(tasksString.length() - 1);
            tasksString.append(")");
            stmt = conn.prepareStatement(GET_TICKETS_IN_PROCESS_AND_TASK + tasksString.toString());
            stmt.setInt(1, vo.getId());
            for (int i = 0; i < tasks.length; i++) {
                stmt.setString(2 + i, tasks[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                int id = rs.getInt(1);
                // The query has no status filter, so each ticket's status is checked here and only
                // open tickets are moved.
                if (Status.isOpenStatus(TicketManager.getReader().getTicket(id).getStatusID())) {
                    MutableTicketData ticketData = new MutableTicketData();
                    ticketData.put(ProcessServerPlugin.FIELD_PROCESS_TASK, startTaskName);
                    TicketManager.getManipulator().updateTicketData(id, ticketData);
                }
            }
        } catch (Exception ex) {
            throw new IOException(ex);
        } finally {
            close(rs, stmt, conn);
        }
    }

    @Override
    public ProcessDataVO getCurrentProcessForTicket(int id) throws IOException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = connectionFactory.getConnection();
            stmt = conn.prepareStatement(PROCESS_DATA_FOR_TICKET);
            stmt.setInt(1, id);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return null;
            }
            Reader reader = rs.getCharacterStream(2);
            if (reader == null) {
                return null;
            }
            Json json = new Json();
            ProcessDataVO vo = json.fromJson(reader, ProcessDataVO.class);
            if (vo.isValid()) {
                return vo;
            }
        } catch (Exception ex) {
            throw new IOException(ex);
        } finally {
            close(null, stmt, conn);
        }
        return null;
    }

    @Override
    public TaskVO getCurrentTaskForTicket(int id) throws IOException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = connectionFactory.getConnection();
            stmt = conn.prepareStatement(PROCESS_DATA_FOR_TICKET);
            stmt.setInt(1, id);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return null;
            }
            String taskName = rs.getString(1);
            Reader reader = rs.getCharacterStream(2);
            if (reader == null) {
                return null;
            }
            Json json = new Json();
            ProcessDataVO vo = json.fromJson(reader, ProcessDataVO.class);
            if (!vo.isValid()) {
                return null;
            }
            for (TaskVO task : vo.getTasks()) {
                if (task.getName().equals(taskName)) {
                    return task;
                }
            }

        } catch (Exception ex) {
            throw new IOException(ex);
        } finally {
            close(rs, stmt, conn);
        }
        return null;
    }

    @Override
    public long getServerDataVersion() throws IOException {
        return versionController.getVersion();
    }

    @Override
    public void setCurrentTaskForTicket(final int ticketID, final String taskName) throws IOException {
        try (Connection con = connectionFactory.getConnection();
                PreparedStatement pstm = con.prepareStatement("UPDATE tblBuendel SET Task = ? WHERE BunID = ?");) {
            pstm.setString(1, taskName);
            pstm.setInt(2, ticketID);
            pstm.executeUpdate();
        } catch (Exception ex) {
            throw new IOException(ex);
        }
    }

    @Override
    public void updateProcessStartDate(final int ticketID, @Nullable final Long date) throws IOException {
        // A null date clears the column; otherwise the epoch milliseconds become a Timestamp.
        final Timestamp timestamp = date == null ? null : new Timestamp(date.longValue());
        final String sql = "UPDATE tblBuendel SET ProcessStartDate = ? WHERE BunID = ?";
        try (Connection con = connectionFactory.getConnection();
                PreparedStatement pstm = con.prepareStatement(sql);) {
            pstm.setTimestamp(1, timestamp);
            pstm.setInt(2, ticketID);
            pstm.executeUpdate();
        } catch (Exception ex) {
            throw new IOException(ex);
        }
    }
}
