/*
 * Value holder for one default template: an id, a file name and a display name, all set once in
 * the constructor, with no getters or setters.
 */
package com.inet.helpdesk.config.mailtemplates.handler;

import com.inet.annotations.JsonData;

/**
 * This helpclass represents one default {@link MailTemplate}.
 */
@JsonData
public class DefaultTemplateDescription {
    int id;
    String filename;
    String displayname;

    public DefaultTemplateDescription(int id, String filename, String displayname) {
        super();
        this.id = id;
        this.filename = filename;
        this.displayname = displayname;
    }
}
