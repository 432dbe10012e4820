package com.inet.helpdesk.dialogs.email;

import com.inet.helpdesk.core.provider.ResourceCache;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.dialogs.orderdata.model.UserModel;
import com.inet.helpdesk.shared.util.UtilityFunctions;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JList;

/**
 * This class is responsible for the rendering of the different kinds of entries in the sender list.
 */
public class AbsenderRenderer extends DefaultListCellRenderer
{
    /**
     * see {@linkplain #getDisplayString(DataObject)}
     */
    public static final int USER_ADDRESS_KEY = -1;
    /**
     * Ressourcenadresse Absendermailadresse
     */
    public static final int RESOURCE_ADDRESS_KEY = -2;

    private ImageIcon errorIcon = ResourceCache.getResourceImage("delete_16.gif");
    /**
     * The user and prefix are static, so every renderer instance shares them, and setPrefixString
     * changes how all sender lists render.
     */
    private static String prefix;
    private static UserModel user;

    /**
     * @see javax.swing.DefaultListCellRenderer#getListCellRendererComponent(javax.swing.JList, java.lang.Object, int,
     *      boolean, boolean)
     */
    @Override
    public Component getListCellRendererComponent(
            JList list,
            Object value,
            int index,
            boolean isSelected,
            boolean cellHasFocus)
    {
        // A null value is cast without error and rendered as an empty string; any value that is
        // not a DataObject throws ClassCastException here.
        super.getListCellRendererComponent(list, getDisplayString((DataObject)value), index, isSelected, cellHasFocus);

        // Null or invalid entries get the error icon, so a bad sender is visible in the list.
        if (value != null && ((DataObject)value).isValid())
        {
            setIcon(null);
        }
        else
        {
            setIcon(errorIcon);
        }
        return this;
    }

    /**
     * create visual representation of the DataObject value.<br>
     * Keys other than {@linkplain AbsenderRenderer#USER_ADDRESS_KEY} get the display name of the user as prefix;
     * resource addresses only if they don't contain the surname of the user.
     *
     * @param value DataObject
     * @return visual representation
     */
    public static String getDisplayString(DataObject value)
    {
        if (value == null)
            return "";
        else
        {
            String display;
            // This needs a user. Ordinary addresses render as "prefix [address]".
            if (user != null && value.getKeyValue() != USER_ADDRESS_KEY && value.getKeyValue() != RESOURCE_ADDRESS_KEY)
            {
                display = prefix + " [" + value.toString() + ']';
            }
            else if (user != null && value.getKeyValue() == RESOURCE_ADDRESS_KEY
                     && (user.getSurname() == null || value.toString().indexOf(user.getSurname()) == -1))
            {
                display = prefix + " [" + value.toString() + ']';
            }
            else
                display = value.toString();

            return display;
        }
    }

    /**
     * Setzt den String, der bei Absendermailadressen vor die zugehörige Mailadresse hingestellt wird. Pass
     * <code>null</code> to deactivate
     *
     * @param theUser the user whose display name is used as prefix
     */
    public static void setPrefixString(UserModel theUser)
    {
        AbsenderRenderer.user = theUser;
        // With a null user the old prefix is kept, but it is never read, because every use checks
        // that the user is not null.
        if (user != null)
            prefix = UtilityFunctions.getOfficialDisplayNameFor(user.getUsername(), user.getSurname(),
                                                                user.getFirstname());
    }
}
