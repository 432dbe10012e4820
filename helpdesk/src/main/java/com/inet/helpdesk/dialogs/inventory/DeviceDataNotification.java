package com.inet.helpdesk.dialogs.inventory;

import com.inet.helpdesk.DataChangeEvent;
import com.inet.helpdesk.core.DataChangeListener;
import com.inet.helpdesk.db.Changeable;
import com.inet.helpdesk.db.DataEditHandler;
import com.inet.helpdesk.dialogs.HelpDeskDialog;
import com.inet.helpdesk.util.ChangePermission;

import java.util.ArrayList;

/**
 * This class is used to configure if a {@link DataChangeListener} should receive {@link DataChangeEvent} for device
 * related table actions. E.g. if device or user data changes.
 */
public class DeviceDataNotification implements ChangePermission
{

    private final boolean updatableContent;
    /**
     * Listeners are never removed and duplicates are not checked, so a listener added twice is
     * notified twice.
     */
    private ArrayList<DataChangeListener> listeners = new ArrayList<DataChangeListener>();

    /**
     * Create
     * 
     * @param updatableContent flag that content of the receiver widget can be changed by the user
     */
    public DeviceDataNotification(boolean updatableContent)
    {
        this.updatableContent = updatableContent;
    }

    /**
     * Adds a listener to be called if device or user data is changed.
     * 
     * @param listener the listener to be called
     */
    public void addDataChangeListener(DataChangeListener listener)
    {
        listeners.add(listener);
    }

    /**
     * Fire a DataChangeEvent for a handling of a {@link DataEditHandler}
     * 
     * @param source to create the DataChangeEvent on
     */
    private void fireDataChangeEvent(Object source)
    {
        // Sources that are not a DataEditHandler produce no event.
        if (source instanceof DataEditHandler)
        {
            DataEditHandler handler = (DataEditHandler)source;
            DataChangeEvent.CHANGES type;
            // Device data requires this exact command and a column name that ends
            // TBLGER_MAIN_KEY[1]; unlike the user check below, this test is case-sensitive.
            if ("MetaSelectCommand".equals(handler.getCommandName()) && HelpDeskDialog.TBLGER_MAIN_KEY[1].endsWith(handler.getColumnName()))
            {
                type = DataChangeEvent.CHANGES.DEVICE_DATA;
            }
            else if ("User".equalsIgnoreCase(handler.getCommandName()))
            {
                type = DataChangeEvent.CHANGES.USER_DATA;
            }
            else
                type = DataChangeEvent.CHANGES.UNKNOWN;

            Object key = handler.getCurrentKey();
            // Keys that are null or not an Integer become null.
            if (!(key instanceof Integer))
                key = null;

            // The last flag is true only for updatable content with an Integer key.
            DataChangeEvent evt = new DataChangeEvent((Number)key, type, updatableContent && key != null);
            for (DataChangeListener listner : listeners)
                listner.dataChanged(evt);
        }
    }

    /* (non-Javadoc)
     * @see com.inet.helpdesk.util.ChangePermission#isAllowed(int)
     */
    @Override
    public boolean isAllowed(int changeType)
    {
        // Every change type is refused; this object only observes.
        return false;
    }

    /* (non-Javadoc)
     * @see com.inet.helpdesk.util.ChangePermission#notice(int, java.lang.Object)
     */
    @Override
    public void notice(int changeType, Object source)
    {
        switch (changeType)
        {
            // Only change types 0 and 9 notify listeners; all others are ignored.
            case 0:
            case 9: // falls through
                fireDataChangeEvent(source);
                return;
            default:
                return;
        }
    }

    /* (non-Javadoc)
     * @see com.inet.helpdesk.util.ChangePermission#fieldValueChanged(com.inet.helpdesk.db.Changeable)
     */
    @Override
    public void fieldValueChanged(Changeable changedField)
    {
    }
}
