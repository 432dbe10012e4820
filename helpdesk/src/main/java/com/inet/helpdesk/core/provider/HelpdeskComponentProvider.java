/*
 * Interface through which the helpdesk UI obtains its Swing pieces: comparators, table cell
 * renderers, toolbar, menus, drop-down buttons, an editable list and an editor. It also opens
 * plugin help and sets the default window icon, so callers never build these pieces themselves.
 */
package com.inet.helpdesk.core.provider;

import com.inet.editor.BaseEditor;
import com.inet.helpdesk.core.components.AbstractDropDownButton;
import com.inet.helpdesk.core.components.EditableList;
import com.inet.helpdesk.core.components.ToolBarPanel;

import java.awt.Component;
import java.awt.Window;
import java.util.Comparator;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Provides specific editor components
 *
 *
 */
public interface HelpdeskComponentProvider
{
  public Comparator<Object> getObjectComparator();

  public DefaultTableCellRenderer getSimpleRenderer();

  public DefaultTableCellRenderer getSpecialDateRenderer();

  public DefaultTableCellRenderer getNumberRenderer();

  public ToolBarPanel getToolBar();

  public JPopupMenu getPopupMenu();

  public JMenu getMenu(String whichMenu);

  /**
   * Returns a drop-down button that pairs the given button with the given popup menu.
   */
  public AbstractDropDownButton getDropDownButton(AbstractButton button, JPopupMenu menu);

  public EditableList getEditableList();

  /**
   * Opens the help for the given key and subpath, using parent as the owning component.
   */
  public void showPluginHelp(String helpKey, String subpath, Component parent);

  public void setDefaultIconToWindow(Window window);

  public BaseEditor getEditorInstance();
}
