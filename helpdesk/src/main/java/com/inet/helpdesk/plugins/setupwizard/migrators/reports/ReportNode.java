/*
 * Holds one entry of a report tree: its own id, the id of its parent, a title, a description, an
 * optional report name and a list of child nodes. Children are added one at a time, and callers
 * read them back through the same list object.
 */
package com.inet.helpdesk.plugins.setupwizard.migrators.reports;

import java.util.ArrayList;
import java.util.List;

public class ReportNode {

  private int id, parentId;
  private String title, description, reportName;
  /**
   * getChildren returns this list itself, so changes a caller makes to it change this node.
   */
  private List<ReportNode> children = new ArrayList<>();

  public ReportNode(int id, int parentId, String title, String description, String reportName) {
    this.id = id;
    this.parentId = parentId;
    setTitle(title);
    setDescription(description);
    setReportName(reportName);
  }

  public List<ReportNode> getChildren()
  {
    return children;
  }

  public String getReportName() {
    return reportName;
  }

  public void setReportName(String reportName) {
    this.reportName = reportName;
  }

  public boolean hasReportName() {
    // A name that is null, empty or only whitespace such as "  " counts as absent.
    return reportName != null && !reportName.trim().isEmpty();
  }

  public String getDescription()
  {
    return description;
  }

  public void setDescription(String description)
  {
    // A null description is stored as an empty string, so getDescription never returns null.
    this.description = description != null ? description : "";
  }

  public String getTitle()
  {
    return title;
  }

  public void setTitle(String title)
  {
    this.title = title != null ? title : "";
  }

  public int getId()
  {
    return id;
  }

  public int getParentId()
  {
    return parentId;
  }

  public boolean hasChildren() {
    return !children.isEmpty();
  }

  public void addChild(ReportNode childNode) {
    children.add(childNode);
  }
}
