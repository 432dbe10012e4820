/*
 * Marks an IOException as a limit breach and records whether it arose on export.
 */
package com.inet.helpdesk.plugins.forms.server.archive;

import java.io.IOException;

/** Thrown when a form archive limit is exceeded. */
public final class FormArchiveLimitException extends IOException {
    /**
     * LimitedOutputStream sets this to true; the one-argument constructor, used on import, leaves
     * it false.
     */
    private final boolean export;

    public FormArchiveLimitException(String message) {
        this(message, false);
    }

    public FormArchiveLimitException(String message, boolean export) {
        super(message);
        this.export = export;
    }

    public boolean isExport() {
        return export;
    }
}
