/*
 * Lists tickets limited to user groups. When the client has more than one group, a combo box
 * offers each group plus an extra "all" entry. With a single group, a read-only field names it
 * instead. The selected entry becomes both an SQL restriction (getBaseSearchQuery) and a key,
 * either one Integer or an Integer array, which loadData and getDisplayedValue use. Picking
 * another entry reruns the search. timeProcessGet reruns it when the version number in the
 * DIALOG10 answer changes while the list is visible.
 */
package com.inet.helpdesk.dialogs;

import com.inet.helpdesk.core.provider.ResourceCache;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.dialogs.orderdata.inquiry.Inquiry;
import com.inet.helpdesk.dialogs.reports.ReportWindow;
import com.inet.helpdesk.util.ComponentAdjustment;

import inet.HelpDeskClient;

import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Properties;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JTextField;

public class AnfragenListeBenutzergruppe extends AnfragenListe implements ItemListener
{

    private static final long serialVersionUID = 1L;

    /**
     * -1 means no version seen yet. The first version received is then only stored and triggers no
     * reload.
     */
    private int currentVersion = -1;

    private JComboBox<DataObject> bgCombo;

    /**
     * Used instead of the combo when there is only one group, because bgCombo stays null in that
     * case.
     */
    private DataObject currentBg;

    public AnfragenListeBenutzergruppe(HelpDeskClient parent, String dlgName)
    {
        super(parent, dlgName, false);
        Vector<DataObject> bgdat = parent.getBenutzergruppen();
        // elementAt(0) throws if getBenutzergruppen returns an empty vector.
        currentBg = bgdat.elementAt(0);
        if (bgdat.size() > 1)
        {
            // key -333 marks the "all user groups" entry
            DataObject all = new DataObject(-333, HelpDeskClient.getTranslation("Alle"),
                    0);
            // The pseudo entry sits at index 0, so real groups occupy index 1 onwards. The loops
            // in getBaseSearchQuery and getKey skip index 0 for that reason.
            bgdat.insertElementAt(all, 0);
            bgCombo = new JComboBox<DataObject>();
            bgCombo.setModel(new DefaultComboBoxModel<DataObject>(bgdat));
            Dimension dim = bgCombo.getPreferredSize();
            bgCombo.setSize(dim);
            bgCombo.setMaximumSize(dim);
            // Index 1 is the first real group, so the list starts limited to one group rather than
            // all of them.
            bgCombo.setSelectedIndex(1);
            bgCombo.addItemListener(this);
            getToolPanel().addComponent(bgCombo);
        }
        else
        {
            String displayString = currentBg.toString();
            JTextField tf = new JTextField(displayString);
            tf.setEditable(false);
            ComponentAdjustment.setFieldLength(tf, displayString);
            tf.setMaximumSize(tf.getPreferredSize());
            getToolPanel().addComponent( tf);
        }
        setQueryName("BGBuendel",true, null);
        showUserColumn = true;
    }



    @Override
    protected String getBaseSearchQuery()
    {
        // The -333 entry exists only inside the combo, so bgCombo is non-null whenever the branch
        // below runs.
        DataObject dao = bgCombo != null ? (DataObject)bgCombo.getSelectedItem() : currentBg;
        if (dao.key == -333)
        {
            // Example: a combo holding [Alle, 4, 7] yields "AND tblUser.BgrID IN (4, 7)". The
            // separator is added only before items after index 1.
            StringBuilder buf = new StringBuilder("AND tblUser.BgrID IN (");
            for (int i = 1; i < bgCombo.getItemCount(); i++)
            {
                DataObject validItem = bgCombo.getItemAt(i);
                if ( i > 1)
                    buf.append(", ");
                buf.append(validItem.getKeyValue());
            }
            buf.append(')');
            return buf.toString();
        }
        return "AND tblUser.BgrID = " + dao.key;
    }
    
    @Override
    public Object getKey()
    {
        if (bgCombo != null)
        {
            DataObject dao = (DataObject)bgCombo.getSelectedItem();
            if (dao.key == -333)
            {
                // Example: a combo holding [Alle, 4, 7] gives keyCount 2 and keys {4, 7}. The cast
                // assumes getKeyValue returns an Integer.
                int keyCount = bgCombo.getItemCount() - 1;
                Integer[] keys = new Integer[keyCount];
                for (int i = 0; i < keyCount; i++)
                {
                    DataObject validItem = bgCombo.getItemAt(i + 1);
                    keys[i] = (Integer)validItem.getKeyValue();
                }
                return keys;
            }
            // A single group is returned as an Integer, which is how getDisplayedValue tells it
            // apart from the "all" array.
            return new Integer(dao.key);
        }
        return new Integer(currentBg.key);
    }
    
    
    
    @Override
    protected void loadData()
    {
        executeDisplayQuery(getKey(), null);
    }


    public void itemStateChanged(ItemEvent evt)
    {
        if (evt.getStateChange() == ItemEvent.SELECTED)
        {
            executeSearchAgain();
            // Resetting the version means the next timeProcessGet only stores the version and does
            // not rerun the search a second time.
            currentVersion = -1;
        }
    }



    public Icon getIcon()
    {
        return ResourceCache.getResourceImage("ticket_group_list_32.gif");
    }



    @Override
    protected String getDisplayedValue()
    {
        Object displayed = getKey();
        if (displayed instanceof Integer)
            return displayed.toString();
        else
        {
            StringBuilder buf = new StringBuilder();
            // Example: keys {4, 7} give "4,7", with no space, unlike the SQL list.
            for (Integer key : (Integer[])displayed)
            {
                if (buf.length() > 0)
                    buf.append(',');
                buf.append(key);
            }
            return buf.toString();
        }
    }

    public void timeProcessGet(Properties answers)
    {
        String version = answers.getProperty("DIALOG10");
        if (version != null)
        {
            // A non-numeric DIALOG10 value makes parseInt throw NumberFormatException.
            int vers = Integer.parseInt(version);
            if (currentVersion != vers)
            {
                // Reloads only when an earlier version is known, the list is not in search mode
                // and it is on screen. Otherwise the new version is just recorded.
                if (currentVersion > -1 && !isSearchMode() && isShowing())
                {
                    executeSearchAgain();
                }
                currentVersion = vers;
            }
        }
    }



    public void print()
    {
        DefaultListSelectionModel selmod = (DefaultListSelectionModel) tabelle.getSelectionModel();

        // Only the lowest selected row is printed. With no selection, the method returns without a
        // report.
        int selIndex = selmod.getMinSelectionIndex();
        if (selIndex < 0)
            return;
        Inquiry anfrage = (Inquiry) tabelle.getModel().getValueAt(
                selIndex, 0);

        // The report is prompted with the user id of the selected ticket. It is parented to the
        // dialog reference if there is one, else to the main frame.
        new ReportWindow(getStartClass().getReportPrefix() + "AnfragenListe.rpt&prompt0=" + anfrage.getUserId(),
                getJDialogReferenz() != null ? getJDialogReferenz() : getStartClass().getFrame());
    }



    public void help()
    {
        getStartClass().showHelp("supervisorrole", this);
    }

}
