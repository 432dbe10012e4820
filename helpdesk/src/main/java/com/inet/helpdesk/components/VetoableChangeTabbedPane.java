package com.inet.helpdesk.components;

import java.beans.PropertyVetoException;

import javax.swing.JTabbedPane;

/**
 * Vor dem Tabwechsel wird ein VetoableChange "TabIndex" gefeuert; ein <b>VetoableChangeListener</b> kann den Wechsel
 * per Veto verhindern.
 */
public class VetoableChangeTabbedPane extends JTabbedPane 
{
    private static final long serialVersionUID = 1L;

    public void setSelectedIndex(int index)
    {
      try
      {
        int currentIndex = getSelectedIndex();
        if (currentIndex==index) return;

        // A veto here leaves the selection unchanged. With no tab selected, the old value is null.
        fireVetoableChange("TabIndex", currentIndex>-1 ? getComponentAt(currentIndex):null, index>-1 ? getComponentAt(index):null);
        super.setSelectedIndex(index);
        // Sent after the switch with null values. A veto here is ignored and the new tab stays
        // selected.
        fireVetoableChange("TabIndex", null, null);
      }
      catch (PropertyVetoException ex)
      { 
        return; 
      }
    }
}
