package com.inet.helpdesk.plugin.extensionpoint;

import com.inet.plugin.extensionpoint.abstracts.CreateInstanceExtension;
import com.inet.plugin.extensionpoint.abstracts.IconExtension;

/**
 * Provide Informations for a resource
 */
public class CustomResourceExtension extends CreateInstanceExtension implements IconExtension
{

    private String iconPath;

    private String categoryName;

    /**
     * Empty constructor which create an default resource extension
     */
    public CustomResourceExtension()
    {
        // The no-argument constructor leaves name, creation class, icon path and category all
        // null, so both getters here return null for such an instance.
        this( null, null, null, null);
    }

    /**
     * Extension for a resource with creation method.
     *  
     * @param name the name of the resource
     * @param createClass the creation method
     * @param iconFilePath the file path of the resource icon
     * @param category the category of the resource
     */
    public CustomResourceExtension( String name, String createClass, String iconFilePath, String category )
    {
        super( name, createClass );
        // Both values are stored as given without checks; null is accepted and returned unchanged
        // by the getters.
        this.iconPath = iconFilePath;
        this.categoryName = category;
    }

    /**
     * Return the icon path for the specific resource  
     * @return a string with the icon path
     */
    @Override
    public String getIconPath()
    {
        return iconPath;
    }

    /**
     * Return the category name for the specific resource
     * @return string which contains the name of the category
     */
    public String getCategoryName()
    {
        return categoryName;
    }

}
