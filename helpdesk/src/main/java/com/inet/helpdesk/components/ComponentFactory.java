/*
 * Provides plugins with helpdesk components through HelpdeskComponentProvider. Each factory method
 * returns a newly built component or renderer. getObjectComparator returns the shared static
 * comparator, and help display and window icons are passed on to HelpDeskClient.
 */
package com.inet.helpdesk.components;

import com.inet.editor.BaseEditor;
import com.inet.editor.ScrollPopup;
import com.inet.helpdesk.components.editablelist.DefaultStringCellEditor;
import com.inet.helpdesk.components.editablelist.JListMutable;
import com.inet.helpdesk.components.editor.SimpleEditor;
import com.inet.helpdesk.components.table.DateFormatCellRenderer;
import com.inet.helpdesk.components.table.NumberRenderer;
import com.inet.helpdesk.core.components.AbstractDropDownButton;
import com.inet.helpdesk.core.components.EditableList;
import com.inet.helpdesk.core.components.ToolBarPanel;
import com.inet.helpdesk.core.provider.HelpdeskComponentProvider;
import com.inet.helpdesk.db.FixLengthDocument;
import com.inet.helpdesk.util.UtilSpellAndEditor;
import com.inet.looks.common.PlasticTableCellRenderer;

import inet.HelpDeskClient;

import java.awt.Component;
import java.awt.Window;
import java.util.Comparator;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * create any component needed by a plugin
 * 
 *
 */
public class ComponentFactory implements HelpdeskComponentProvider {

  /**
   * Client used for help display and passed to new editors; it is fixed at construction.
   */
  private final HelpDeskClient instance;

  public ComponentFactory(HelpDeskClient instance) {
    this.instance = instance;
  }

  public ToolBarPanel getToolBar() {
    return new ContextToolbarPanel();
  }
  
  public JMenu getMenu(String text) {
    return new ScrollMenu(text);
  }

  public JPopupMenu getPopupMenu() {
    return new ScrollPopup();
  }

  public EditableList getEditableList() {
    // The model and the list hold references to each other: the model is given the list after the
    // list is built on it, and it accepts objects of any type.
    SharedListModel model = new SharedListModel( new Vector() );
    
    JListMutable lst = new JListMutable( model );
    model.setList( lst, true );
    model.setAceptAllObjects( true );
    // Cells are edited in a text field whose document is a FixLengthDocument with argument 50, and
    // only one entry can be selected at a time.
    lst.setListCellEditor( new DefaultStringCellEditor( new JTextField( new FixLengthDocument( 50 ), null, 0 ) ) );
    lst.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
    lst.setLayoutOrientation( JListMutable.VERTICAL );
    return lst;
  }

  public void showPluginHelp(String pluginID, String fileName, Component owner) {
    instance.showPluginHelp(pluginID, fileName, owner);
  }
  
  public void setDefaultIconToWindow( Window window ){
      // A null window is ignored instead of being passed to the client.
      if (window != null) {
          HelpDeskClient.setMainImagesToFrame( window );
      }
  }
  
  /**
   * {@inheritDoc}
   */
  public DefaultTableCellRenderer getNumberRenderer() {
      return new NumberRenderer();
  }
  
  /**
   * {@inheritDoc}
   */
  public DefaultTableCellRenderer getSimpleRenderer() {
      return new PlasticTableCellRenderer();
  }
  
  /**
   * {@inheritDoc}
   */
  public Comparator< Object> getObjectComparator() {
      // The same static instance is returned on every call, so callers share one comparator.
      return HelpDeskClient.LEXICAL_COMPARATOR;
  }
  
  /**
   * {@inheritDoc}
   */
  public DefaultTableCellRenderer getSpecialDateRenderer() {
      return new DateFormatCellRenderer();
  }
  
  /**
   * {@inheritDoc}
   */
  public AbstractDropDownButton getDropDownButton(AbstractButton but,
      JPopupMenu men) {
    return new DropDownButton( but, men );
  }
  
  
  /**
   * {@inheritDoc}
   */
  public BaseEditor getEditorInstance(){
      // The editor starts with empty text. The client's editor defaults are applied before it is
      // switched to text show mode.
      SimpleEditor msgText = new SimpleEditor(instance, "", null);
      UtilSpellAndEditor.setEditorDefaults(instance,  msgText);
      msgText.setTextShowMode();
      return msgText;
  }
  
}
