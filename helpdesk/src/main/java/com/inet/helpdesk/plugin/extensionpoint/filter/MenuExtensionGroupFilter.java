package com.inet.helpdesk.plugin.extensionpoint.filter;

import com.inet.helpdesk.plugin.extensionpoint.MainMenuExtension;
import com.inet.plugin.extensionpoint.abstracts.MenuExtension;

/**
 * Accepts the main menu extensions of a given menu group.
 */
public class MenuExtensionGroupFilter implements ExtensionFilter<MenuExtension> {

    private final String group;

    /**
     * @param group the group of the menu, e.g. "GROUP_TEMPLATE"
     */
    public MenuExtensionGroupFilter( String group ) {
        this.group = group;
    }

    @Override
    public boolean accept( MenuExtension extension ) {
        return extension instanceof MainMenuExtension && group != null && group.equals( ((MainMenuExtension)extension).getGroup() );
    }
}
