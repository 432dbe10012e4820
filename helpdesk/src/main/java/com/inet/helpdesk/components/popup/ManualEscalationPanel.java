package com.inet.helpdesk.components.popup;

import com.inet.helpdesk.components.TextAreaImplementierung;

import inet.HelpDeskClient;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ManualEscalationPanel extends JPanel {

   /**
    * necessary for version check
    */
   private static final long serialVersionUID = 1L;
   /**
    * Textarea for the comment
    */
   private TextAreaImplementierung textArea;
   /**
    * Checkbox for the status change question
    */
   private JCheckBox chkKeepStatus;

   static final double[] COLUMN = {
         TableLayout.FILL, };

   /**
    * Rows are a 10px gap, the label, a gap, the text area taking the remaining height, a gap, then
    * the checkbox. Components are placed as "column,row", so "0,3" is the text area row.
    */
   static final double[] ROWS = {
         10, TableLayout.PREFERRED, 10, TableLayout.FILL, 10, TableLayout.PREFERRED };

   public ManualEscalationPanel() {
      setName("pnlManualEscalation");
      // The TableLayout set below replaces this layout before any component is added.
      setLayout(new BorderLayout());
      textArea = new TextAreaImplementierung(-1);
      textArea.setName("txtAreaManualEscalation");
      chkKeepStatus = new JCheckBox(HelpDeskClient.getTranslation("noStatusChange"));
      chkKeepStatus.setName("chkKeepStatus");
      
      setLayout(new TableLayout(COLUMN, ROWS));
      setOpaque(false);

      add(new JLabel(HelpDeskClient.getTranslation("Kommentar")), "0,1");
      
      add(textArea, "0,3");
      
      // Gives the text area a preferred size of 12 lines by 60 columns.
      textArea.getComponent().setRows(12);    
      textArea.getComponent().setColumns(60);

      add(chkKeepStatus, "0,5");

   }
   /**
    * Returns the comment-text
    * @return The comment-text
    */
   public String getCommentText() {
      return textArea.getText();
   }
   /**
    * Sets the value of the textarea which should be displayed
    * @param text
    */
   public void setCommentText(String text) {
      textArea.setText(text);
   }
   /**
    * Gets the status if the checkbox is selected
    * @return the status if the checkbox is selected
    */
   public boolean isKeepStatus() {
      return chkKeepStatus.isSelected();
   }
   /**
    * Sets the status for the checkbox
    * @param keepStatus
    */
   public void setKeepStatus(boolean keepStatus) {
      chkKeepStatus.setSelected(keepStatus);
   }
}
