package com.inet.helpdesk.config.mailtemplates.data;

import com.inet.annotations.JsonData;

/**
 * Used for moving the mail templates.
 * Default the sourcelang is "default", means the property files without language code in the extension.
 */
@JsonData
public class MoveMailTemplateRequest {
    /**
     * Each side, target and source, names a set, a language and a template name, and the source
     * language may be "default".
     */
    private String targetset;
    private String targetlang;
    private String targetname;
    private String sourceset;
    private String sourcelang;
    private String sourcename;
    /**
     * False when the client JSON omits it; read through isDeleteSource.
     */
    private boolean deletesource;

    MoveMailTemplateRequest() {
    }

    public String getTargetSet() {
        return targetset;
    }

    public String getSourceSet() {
        return sourceset;
    }

    public String getSourceLang() {
        return sourcelang;
    }

    public String getSourceName() {
        return sourcename;
    }

    public boolean isDeleteSource() {
        return deletesource;
    }

    public String getTargetLang() {
        return targetlang;
    }

    public String getTargetName() {
        return targetname;
    }
}
