package com.inet.helpdesk.core.model;

/**
 * This interface is the definition of the different classification in the helpdesk.
 * 
 *  
 */
public interface Classification extends ModelObject {

    /**
     * get the id of the classification
     * @return the id
     */
    public int getClassificationId();

    /**
     * get the name of the image for the classification
     * @return the name of the image
     */
    public String getImageName();
}
