/*
 * Shows a report description in a read-only, word-wrapped text area, with a checkbox below it that
 * hides or shows the text. The checkbox starts selected. Each toggle changes the visibility of the
 * scroll pane and tells the controller the new state and the checkbox's minimum height, so the
 * dialog can adjust its layout. setText replaces the shown description.
 */
package com.inet.helpdesk.dialogs.reports;

import com.inet.helpdesk.dialogs.reports.i18n.Msg;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class ReportsDescriptionPanel extends JPanel implements ItemListener {
    private JCheckBox descriptionShow;
    private JTextArea textArea;
    private JScrollPane textAreaScrollPane;
    private ReportTreeMainDialog controller; 

    public ReportsDescriptionPanel( ReportTreeMainDialog controller, Msg msg )
    { 
      super();
      
      textArea = new JTextArea();
      
      this.controller = controller;

      
      setLayout( new GridBagLayout() );
      // The scroll pane spans both grid columns and takes all spare space in both directions.
      add( textAreaScrollPane = new JScrollPane(textArea), 
              new GridBagConstraints(0, 0, 2, 1, 1.0, 1.0,
              GridBagConstraints.CENTER, GridBagConstraints.BOTH,
              new Insets( 5, 10, 0, 10 ), 0, 0 ) );
         
      
      descriptionShow = new JCheckBox( "  " + msg.getMsg( "ReportDescription" ), null, true );
      descriptionShow.addItemListener( this );

      textArea.setLineWrap( true );
      textArea.setWrapStyleWord( true );
      textArea.setEditable( false );
      // Three rows fix the text area's preferred height when its content is short.
      textArea.setRows( 3 );
      
      
      add( descriptionShow,
           new GridBagConstraints( 0, 1, 1, 1, 0.0, 0.0,
                                   GridBagConstraints.EAST, GridBagConstraints.NONE,
                                   new Insets( 3, 10, 3, 10 ), 0, 0 ) );
      // This empty label's horizontal weight takes the row's spare width, while the checkbox
      // column, with weight 0, stays only as wide as the checkbox.
      add( new JLabel(" "),
              new GridBagConstraints( 1, 1, 1, 1, 0.5, 0.0,
                                      GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                                      new Insets( 0, 0, 0, 0 ), 0, 0 ) );
      
    }


    // ----------------------
    // INTERFACE ItemListener
    // ----------------------

    public void itemStateChanged( ItemEvent evt )
    {
      boolean visible = evt.getStateChange() == ItemEvent.SELECTED;
      textAreaScrollPane.setVisible(visible);
      // Uses the minimum height of the checkbox rather than of the text area, so the controller
      // gets the height of the part that stays visible.
      controller.onDesriptionPanelVisibilityChanged(visible, descriptionShow.getMinimumSize().height);
    }

    public void setText(String description) {
      textArea.setText( description );
    }
  
}
