package com.inet.helpdesk.plugins.setupwizard.migrators.reports;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Container class that generates and stores summary lines for supported file changes.
 */
public class MigrationLog {

    /**
     * Entries keep insertion order. Nothing is ever removed.
     */
    private List<String> entries = new ArrayList<>();

    public MigrationLog() {
    }

    /**
     * Adds a simple message to the log
     * @param msg The message to add
     */
    public void addLine(String msg) {
        // Only this method drops null or blank input. The log* methods always add an entry.
        if (msg == null || msg.trim().isEmpty()) {
            return;
        }
        entries.add( msg );
    }

    /**
     * Adds a "Move" entry to the log
     *
     * @param fromPath The path that is moved
     * @param toPath The path to which the other path was moved
     * @param fromExists The result of the operation regarding path to
     * @param toExists The result of the operation regarding path from
     */
    public void logMove(String fromPath, String toPath, boolean fromExists, boolean toExists) {
        // format:
        // [MOVE] (ORIGIN_STATE) old_path (TARGET_STATE) target
        StringBuilder sb = new StringBuilder();
        // No space follows the closing brackets, for example "[MOVE] (DELETED)/a/b.rpt
        // (CREATED)/c/b.rpt".
        sb.append("[MOVE] ")
            .append("(")
            .append(toExists ? "DELETED" : "FAILED TO DELETE")
            .append(")").append(fromPath)
            .append(" (").append(fromExists ? "CREATED" : "FAILED TO CREATE").append(")").append(toPath);
        entries.add(sb.toString());
    }

    /**
     * Adds a "Copy" entry to the log
     *
     * @param fromPath The path that is moved
     * @param toPath The path to which the other path was moved
     * @param fromExists The result of the operation regarding path to
     */
    public void logCopy(String fromPath, String toPath, boolean fromExists) {
        // format:
        // [COPY] (COPIED_FROM) old_path (TO) target
        StringBuilder sb = new StringBuilder();
        // Example: "[COPY] (COPIED FROM)/a/b.rpt (TO)/c/b.rpt".
        sb.append("[COPY] ")
                .append("(").append(fromExists ? "COPIED FROM" : "FAILED TO COPY FROM").append(")").append(fromPath)
                .append(" (TO)").append(toPath);
        entries.add(sb.toString());
    }

    public void logMoveMissingSource(String path) {
        logMissingSource(path, true);
    }

    public void logCopyMissingSource(String path) {
        logMissingSource(path, false);
    }

    /**
     * Shared by both public variants. isMove only selects the operation name shown twice in the
     * entry.
     */
    private void logMissingSource(String path, boolean isMove) {
        // format:
        // [MOVE/COPY] (FAILED TO MOVE/COPY BECAUSE OF NOT EXISTING SOURCE FILE) <path>
        String opName = isMove ? "MOVE" : "COPY";
        StringBuilder sb = new StringBuilder();
        sb.append("[").append(opName).append("] ")
                .append("(FAILED TO ").append(opName).append(" BECAUSE OF NOT EXISTING SOURCE FILE")
                .append(")").append(path);
        entries.add(sb.toString());
    }

    /**
     * Adds a "Delete" entry to the log
     *
     * @param path The path to delete
     * @param didDelete Result of the delete operation
     */
    public void logDelete(String path, boolean didDelete) {
        // format:
        // [DELETE] (DELETED) old_path
        StringBuilder sb = new StringBuilder();
        sb.append("[DELETE] ")
                .append("(").append(didDelete ? "DELETED" : "FAILED TO DELETE").append(")").append(path)
                .append("");
        entries.add(sb.toString());
    }

    /**
     * Adds a "Create" entry to the log if a folder has been created
     *
     * @param path The path that was created
     * @param didCreate Result of the create operation
     */
    public void logCreate(String path, boolean didCreate) {
        // format:
        // [CREATE] (CREATED) path
        StringBuilder sb = new StringBuilder();
        sb.append("[CREATE] ")
                .append("(").append(didCreate ? "CREATED" : "FAILED TO CREATE").append(")").append(path)
                .append("");
        entries.add(sb.toString());
    }

    /**
     * Adds a "Create" entry to the log if a file has been created with a different name and/or extension
     *
     * @param path The path that was created
     * @param originalName The original (unconverted) name
     * @param sanitizedName The sanitized (disallowed chars replaced) name
     * @param didCreate Result of the create operation
     */
    public void logCreateConverted(String path, String originalName, String sanitizedName, boolean didCreate) {
        // format:
        // [CREATE] (CREATED) path (DIRECTORY NAME CONVERTED FROM) original_name
        StringBuilder sb = new StringBuilder();
        // Path and sanitized name are joined without a separator. Example: path "/r/", sanitized
        // "A_B", original "A:B" gives "[CREATE] (CREATED)/r/A_B (DIRECTORY NAME CONVERTED
        // FROM)A:B". The suffix appears only when the names differ.
        sb.append("[CREATE] ")
                .append("(").append(didCreate ? "CREATED" : "FAILED TO CREATE").append(")").append(path).append(sanitizedName);
        if (!sanitizedName.equals( originalName )) {
            sb.append(" (DIRECTORY NAME CONVERTED FROM)").append(originalName);
        }
        entries.add(sb.toString());
    }

    /**
     * Adds a "Process" entry to the log
     *
     * @param name The name of the file / folder
     * @param isDirectory If the process failed on a folder (vs files)
     */
    public void logProcessFailure(String name, boolean isDirectory) {
        // format:
        // [PROCESS] (FAILED) old_name
        StringBuilder sb = new StringBuilder();
        sb.append("[PROCESS] ")
                .append("(FAILED TO PROCESS ").append(isDirectory ? "FOLDER" : "REPORT").append(")").append(name)
                .append("");
        entries.add(sb.toString());
    }

    /**
     * Adds a "Exception" entry to the log
     *
     * @param ex The exception that will be added
     */
    public void logException(Exception ex) {
        if (ex == null) {
            return;
        }

        String exMsg = ex.getMessage();
        // Without a message the entry is the full stack trace. With a message it is class name
        // plus message, without a trace.
        if (exMsg == null || exMsg.isEmpty()) {
            // no message available: log the full stack trace instead
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter( sw );
            ex.printStackTrace( pw );

            exMsg = sw.toString();
        } else {
            exMsg = ex.toString();
        }

        entries.add(exMsg);
    }

    /**
     * Retrieves all log entries
     * @return A list of all log entries in order
     */
    public List<String> getSummary() {
        // Returns the backing list itself, so entries added later also appear in a list obtained
        // earlier.
        return entries;
    }

    /**
     * Adds a "Patch" entry to the log if a file has been patched
     *
     * @param path The path that was patched
     * @param didCreate Result of the patch operation
     */
    public void logPatch(String path, boolean didCreate) {
        // format:
        // [PATCH] (PATCHED) old_path
        StringBuilder sb = new StringBuilder();
        sb.append("[PATCH] ")
                .append("(").append(didCreate ? "PATCHED" : "FAILED TO PATCH").append(")").append(path)
                .append("");
        entries.add(sb.toString());
    }

    /**
     * Adds a "TaskPlanner.Patch" entry to the log if a task planner task report link was relinked
     *
     * @param taskID The ID of the patched task
     * @param oldPath The old path (before relink)
     * @param newPath The new path (after relink)
     * @param didPatch Result of the patch operation
     */
    public void logTaskPlannerPatch(String taskID, String oldPath, String newPath, boolean didPatch) {
        // format:
        // [TASK-PLANNER] (PATCHED TASK task_id) old_path (TO) new_path
        StringBuilder sb = new StringBuilder();
        // Example: "[TASK-PLANNER] (PATCHED TASK id)file:old.rpt (TO)file:/new.rpt".
        sb.append("[TASK-PLANNER] ")
                .append("(").append(didPatch ? "PATCHED TASK " : "FAILED TO PATCH TASK ").append(taskID).append(")").append(oldPath)
                .append(" (TO)").append(newPath);
        entries.add(sb.toString());
    }

    /**
     * Adds an "InlineReportLink.Patch" entry to the log if an input parameter was modified in an addon
     *
     * @param addonName The name of the patched addon
     * @param oldPath The old path (before relink)
     * @param newPath The new path (after relink)
     */
    public void logReportLinkAddon(String addonName, String oldPath, String newPath) {
        // format:
        // [REPORT-LINK-ADDON] (PATCHED ADDON addon_name) old_path (TO) new_path
        StringBuilder sb = new StringBuilder();
        // There is no failure variant. Every entry reads PATCHED ADDON.
        sb.append("[REPORT-LINK-ADDON] ")
                .append("(").append("PATCHED ADDON ").append(addonName).append(")").append(oldPath)
                .append(" (TO)").append(newPath);
        entries.add(sb.toString());
    }
}
