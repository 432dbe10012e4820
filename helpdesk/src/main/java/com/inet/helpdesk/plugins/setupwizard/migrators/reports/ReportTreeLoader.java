package com.inet.helpdesk.plugins.setupwizard.migrators.reports;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

public class ReportTreeLoader {

    public ReportTreeLoader() {
    }

    /**
     * Load the stored Report directory structure as a flat map of nodes.
     *
     * @return all report nodes by their id
     * @throws SQLException
     */
    public Map<Integer, ReportNode> loadReports(Connection connection) throws SQLException {
        // Keyed by RptID. A later row with the same id replaces the earlier one.
        Map<Integer, ReportNode> reports = new HashMap<>();
        try (Statement statement = connection.createStatement()) {
            // Retrieve the first (flat, not tree) structure from the SQL schema
            try (ResultSet resultSet = statement.executeQuery("SELECT * FROM tblReporte")) {
                while (resultSet.next()) {
                    int id = resultSet.getInt("RptID");
                    // getInt yields 0 for SQL NULL, so a row without a parent points at the root
                    // id 0.
                    int parentId = resultSet.getInt("ParentID");
                    String title = resultSet.getString("Titel");
                    String comment = resultSet.getString("Info");
                    String file = resultSet.getString("ReportName");
                    ReportNode node = new ReportNode(id, parentId, title, comment, file);
                    reports.put(id, node);
                }
            }
        }
        return reports;
    }

    /**
     * Transform the flat structure to a tree.
     *
     * @param reports all report nodes by their id
     * @return the root node or null if there is none
     */
    public ReportNode buildTree(Map<Integer, ReportNode> reports) {
        // Id 0 is the root. Without it, nothing is linked and null is returned.
        ReportNode root = reports.get(0);
        if (root != null) {
            linkChildren(reports);
            normalizeChildren(root);
        }
        return root;
    }

    private void linkChildren(Map<Integer, ReportNode> reports) {
        for (Integer id : reports.keySet()) {
            // The root is skipped so it never becomes its own child.
            if(id == 0) {
                continue;
            }
            ReportNode report = reports.get(id);
            int parentID = report.getParentId();
            ReportNode parent;
            if (reports.containsKey(parentID)) {
                parent = reports.get(parentID);
            } else {
                parent = reports.get(0); // ensure that a report without a parent is added in root directory
            }
            parent.addChild(report);
        }
    }

    /**
     * All nodes that have children and a reportname must be splitet into a directory
     * and a sub report with the report name
     *
     * @param node a node that has at least one child.
     */
    private void normalizeChildren(ReportNode node) {
        // Leaves keep their report name, so only directories that also carry a report are split.
        if (!node.hasChildren()) {
            return;
        }
        // Children are normalized before this node gets its extra child, so the list being
        // iterated is never modified.
        for (ReportNode child : node.getChildren()) {
            normalizeChildren(child);
        }
        if (node.hasReportName()) {
            // Integer.MIN_VALUE marks a generated node. Several generated nodes can share this id,
            // and none of them are put into the map.
            ReportNode subreportNode = new ReportNode(Integer.MIN_VALUE, node.getId(), node.getTitle(), node.getDescription(), node.getReportName());
            node.addChild(subreportNode);
            node.setReportName(null);
        }
    }
}
