// Stand-in for the platform's notification group, written from the program's calls; not the maker's code.
package com.inet.notification;

import java.net.URL;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.plugin.NamedExtension;

/**
 * A group of notifications that a user can switch on and off; registered as extension.
 */
public interface NotificationGroup extends NamedExtension {

    /**
     * @return the display name
     */
    String getDisplayName();

    /**
     * @return the parent group or null
     */
    LocalizedKey getParentGroup();

    /**
     * @return the icon
     */
    URL getIconURL();

    /**
     * @return whether the user may switch the group
     */
    boolean canBeConfiguredByUser();

    /**
     * @return whether the group is on for the web notifications by default
     */
    boolean isDefaultActiveForWebnotifications();
}
