package com.inet.helpdesk.plugins.forms.client.data.model;

import com.inet.annotations.JsonData;

/**
 * Reduced version to only have the neccessary data available for the browser.
 */
@JsonData
public class FilteredFormDescription {

    private String id;

    private String name;

    private String path;

    /**
     * The only value that can change after construction.
     */
    private boolean useFormLogo;

    /**
     * Default, public constructor that creates a version of the form that can be used by the end-user.
     *
     * @param id   the formId
     * @param name the From name
     */
    public FilteredFormDescription(String id, String name, String path, boolean useFormLogo) {
        this.id = id;
        this.name = name;
        this.path = path;
        this.useFormLogo = useFormLogo;
    }

    /**
     * useFormLogo is false here.
     */
    public FilteredFormDescription(String id, String name, String path) {
        this(id, name, path, false);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public boolean isUseFormLogo() {
        return useFormLogo;
    }

    public void setUseFormLogo(boolean useFormLogo) {
        this.useFormLogo = useFormLogo;
    }
}
