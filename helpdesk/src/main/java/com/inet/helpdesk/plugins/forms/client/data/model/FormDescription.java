package com.inet.helpdesk.plugins.forms.client.data.model;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * Reduced version to only have the neccessary data available for the browser.
 */
@JsonData
public class FormDescription {

    private GUID id;

    private String name;

    private String title;

    private boolean hasErrors;

    private boolean activated;

    private boolean hasIcon;

    private boolean useFormLogo;

    private int submitType;

    private String executionInfoId;

    /**
     * Create a non-final form from a given Form definition, for the use by the browser.
     *
     * @param id the formId
     * @param name the From name
     * @param hasIcon   if the form has an icon
     */
    public FormDescription(GUID id, String name, String title, boolean hasErrors, boolean activated, boolean hasIcon, int submitType) {
        // executionInfoId stays null.
        this(id, name, title, hasErrors, activated, hasIcon, submitType, null);
    }

    /**
     * Create a non-final form from a given Form definition, for the use by the browser.
     *
     * @param id the formId
     * @param name the From name
     * @param hasIcon   if the form has an icon
     */
    public FormDescription(GUID id, String name, String title, boolean hasErrors, boolean activated, boolean hasIcon, int submitType,
                           String executionInfoId) {
        this.id = id;
        this.name = name;
        this.title = title;
        this.hasErrors = hasErrors;
        this.activated = activated;
        this.hasIcon = hasIcon;
        this.submitType = submitType;
        this.executionInfoId = executionInfoId;
        // Neither constructor takes the logo flag. It stays false until setUseFormLogo is called.
        this.useFormLogo = false;
    }

    public GUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isUseFormLogo() {
        return useFormLogo;
    }

    public void setUseFormLogo(boolean useFormLogo) {
        this.useFormLogo = useFormLogo;
    }
}
