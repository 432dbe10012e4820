package com.inet.helpdesk.plugins.setupwizard.migrators.reports;

import com.inet.id.GUID;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.job.JobDefinition;

import java.io.File;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Updates task planner tasks that contain links to reports automatically
 */
public class ReportTaskPathMigrator {

    /**
     * Relink all tasks that contain links to moved reports
     * @param rptDir Report root directory used to resolve relative report paths
     * @param movedTree Map of old to new file paths (absolute)
     * @param summary MigrationLog instance for detailed patch work summary
     */
    public void relinkTaskReports(Path rptDir, Map<Path, Path> movedTree, MigrationLog summary) {
        TaskPlanner planner = TaskPlanner.getInstance();
        // Every task is scanned. Tasks whose definition can no longer be loaded are skipped.
        for (GUID taskId : planner.getAllTaskIDs()) {
            TaskDefinition taskDef = planner.getTaskDefinition( taskId );
            if (taskDef == null) {
                continue;
            }

            boolean dirty = false;
            for (JobDefinition job : taskDef.getJobs()) {
                // Only jobs of the "report" extension carry a "reports" property that is
                // interpreted here.
                if (!"report".equals( job.getExtensionName() )) {
                    continue;
                }
                // relink reports
                String paths = job.getProperty( "reports" );
                // Links with other schemes are left unchanged. Only "file:" links can be mapped to
                // paths in movedTree.
                if (!hasFilePrefix(paths)) {
                    continue; // only file: jobs are supported
                }
                Path oldPath = toReportPath( stripFilePrefix(paths) );
                // A path the filesystem rejects skips this job instead of aborting the whole
                // relink.
                if (oldPath == null) {
                    continue;
                }
                // An exact key in movedTree wins. Otherwise a relative "reports..." path is tried
                // against rptDir.
                oldPath = resolveReportPath( rptDir, oldPath, movedTree );
                if (movedTree.containsKey( oldPath )) {
                    // looks like we have a match
                    String newPaths = "file:" + movedTree.get( oldPath ).toString();
                    // The new link is the absolute target with the prefix restored. Example:
                    // "file:reports/a.rpt" with rptDir /repo becomes the key /repo/reports/a.rpt;
                    // if that maps to /repo/New/a.rpt, the link becomes "file:/repo/New/a.rpt".
                    job.setProperty( "reports", newPaths );
                    dirty = true;
                    // Logged before updateTask runs. A rejected update therefore adds an exception
                    // entry after this one.
                    summary.logTaskPlannerPatch(taskId.toString(), paths, newPaths, true);
                }
            }
            // Each task is saved once, after all of its jobs were checked, and only if one of them
            // changed.
            if (dirty) {
                try {
                    planner.updateTask( taskId, taskDef );
                } catch (IllegalArgumentException e) {
                    summary.logException( e );
                }
            }
        }
    }

    /**
     * Resolves a given path to its absolute form if it is recognized as a relative report path that locates
     * in the report repository.
     *
     * @param rptDir The report root directory
     * @param p The report path to be resolved
     * @param movedTree A rename map from old to new paths (absolute)
     * @return The resolved path (or the original path, if it does not need to be resolved)
     */
    private Path resolveReportPath(Path rptDir, Path p, Map<Path, Path> movedTree) {
        // map try relative path first (sub-repos e.g.)
        if (!movedTree.containsKey( p ) && isRelativeReportPath(p)) {
            // try to resolve new report relative path
            Path absP = rptDir.resolve( p ).toAbsolutePath();
            // The absolute form is used only if it is a known key. Otherwise the original path is
            // returned unchanged.
            if (movedTree.containsKey( absP )) {
                p = absP;
            }
        }
        return p;
    }

    /**
     * Checks whether a given path is recognized as a relative path that locates inside a report
     * repository.
     *
     * @param p The path to check
     * @return true, if it looks like a report path
     */
    private boolean isRelativeReportPath(Path p) {
        if (p.isAbsolute()) {
            return false;
        }
        // The first name element decides. For example, "Reports2/x.rpt" also qualifies, because
        // the match is a case-insensitive prefix.
        Path rootPath = p.getName( 0 ); // get first element of relative path

        // only relative paths starting with "reports" (case insensitive) are recognized
        if (rootPath.toString().toLowerCase().startsWith("reports")) {
            return true;
        }
        return false;
    }

    /**
     * Filter the given file paths and return the intersection with used-by-any-task-planner-task-reports
     *
     * @param allReports Paths, that are filtered
     * @return The paths, that exist as task linked reports
     */
    public List<Path> filterReferencedReports(List<Path> allReports) {
        List<Path> reports = new ArrayList<>();
        List<Path> taskReports = collectTaskReportPaths();
        for(Path path : allReports)
        {
            // Plain Path equality is used, so a relative task path never matches an absolute
            // report path.
            if(taskReports.contains( path ))
                reports.add( path );
        }
        return reports;
    }

    /**
     * Collects all report paths in Task planner tasks (distinct)
     *
     * @return Distinct file paths that are linked in any task planner task
     */
    private List<Path> collectTaskReportPaths() {
        List<Path> taskReports = new ArrayList<>();

        TaskPlanner planner = TaskPlanner.getInstance();
        for (GUID taskId : planner.getAllTaskIDs()) {
            TaskDefinition taskDef = planner.getTaskDefinition( taskId );
            if (taskDef == null) {
                continue;
            }
            for (JobDefinition job : taskDef.getJobs()) {
                if (!"report".equals( job.getExtensionName() )) {
                    continue;
                }
                String paths = job.getProperty( "reports" );
                if (!hasFilePrefix(paths)) {
                    continue; // only file: jobs are collected
                }

                Path oldPath = toReportPath( stripFilePrefix(paths) );
                if (oldPath == null) {
                    continue;
                }

                // Duplicates are dropped while the first-seen order is kept.
                if (!taskReports.contains( oldPath )) {
                    taskReports.add( oldPath );
                }
            }
        }

        return taskReports;
    }

    /**
     * Converts the string to a {@linkplain Path} for better consumption by the task patcher
     *
     * @param s The string that represents a file path
     * @return The parsed path, null if an error occurred
     */
    private Path toReportPath(String s) {
        if (s == null) {
            return null;
        }

        try {
            // The conversion can throw InvalidPathException for characters the default filesystem
            // rejects. Such a path yields null.
            return (new File( s )).toPath();
        } catch (InvalidPathException e) {
            // illegal path are just ignored
            return null;
        }
    }

    /**
     * Checks whether a given path refers to a linked file
     * @param s The path to check
     * @return True, if it is linked as file
     */
    public static boolean hasFilePrefix(String s) {
        // Case-sensitive: "FILE:" is not treated as a file link.
        return s.startsWith( "file:" );
    }

    /**
     * Removes the file prefix from a given path
     * @param s The path with file prefix
     * @return The raw path
     */
    public static String stripFilePrefix(String s) {
        // replaceFirst takes a regex, but "file:" has no metacharacters. After hasFilePrefix it
        // removes exactly the prefix, for example "file:C:/r/a.rpt" becomes "C:/r/a.rpt".
        return s.replaceFirst( "file:", "" );
    }

}
