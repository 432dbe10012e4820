/*
 * Holds a classification's id and display name. The id serves as both classification id and
 * generic key, while sorting goes by name.
 */
package com.inet.helpdesk.dialogs.orderdata.model;

import com.inet.helpdesk.core.model.Classification;
import com.inet.helpdesk.core.model.ImageDisplayables;

import inet.HelpDeskClient;

/**
 * Datentr&auml;ger f&uuml;r ein Kennzeichen.
 */
public class ClassificationModel extends ImageDisplayables implements Comparable<ClassificationModel>, Classification
{
    private final int classificationId;
    private String name;
    
    public ClassificationModel( final int classificationId )
    {
        this.classificationId = classificationId;
    }

    @Override
    public int getClassificationId()
    {
        return classificationId;
    }

    @Override
    public String getName()
    {
        return name;
    }

    public void setName( String name )
    {
        this.name = name;
    }

    @Override
    public int compareTo( final ClassificationModel classificationModel )
    {
        // Equal ids compare as 0; otherwise the client's collator orders the names, so two
        // different ids with equal names also compare as 0.
        if ( getClassificationId() == classificationModel.getClassificationId() )
        {
            return 0;
        }
        return HelpDeskClient.getCollator().compare( getName(), classificationModel.getName() );
    }

    @Override
    public int getKey()
    {
        return getClassificationId();
    }

    /**
     * The deleted state is not stored, so isDeleted stays false whatever is passed here.
     */
    @Override
    public void setDeleted( boolean deleted )
    {
        // not supported
    }

    @Override
    public boolean isDeleted()
    {
        // not supported
        return false;
    }

}
