package com.inet.helpdesk.plugins.process.client.i18n;

import com.inet.helpdesk.core.AbstractMsg;
import com.inet.helpdesk.plugin.annotations.Inject;

import java.util.Locale;

/**
 * Messages for the process plugin.
 */
public class Msg extends AbstractMsg {

    /**
     * new {@link Msg}.
     *
     * @param locale the locale
     */
    @Inject
    public Msg( Locale locale ) {
        super( locale );
    }

    /**
     * {@inheritDoc}
     */
    protected String getBundleBaseName() {
        // Message ids passed to getMsg, such as "NextTaskError_Title" and "DefaultTaskTooltip",
        // must exist as keys in this bundle.
        return "com.inet.helpdesk.plugins.process.client.i18n.LanguageResources";
    }
}
