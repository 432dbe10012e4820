package com.inet.helpdesk.core.model;

/**
 * A model object that is shown by an image: status, priority, classification, ITIL type, resource.
 */
public abstract class ImageDisplayables {

    private String imageName;

    /**
     * @return the name of the image, null for none
     */
    public String getImageName() {
        return imageName;
    }

    /**
     * @param imageName the name of the image, null for none
     */
    public void setImageName( String imageName ) {
        this.imageName = imageName;
    }
}
