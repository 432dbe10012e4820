/*
 * Looks up localized messages for an injected locale in the LanguageResources bundle of this
 * package.
 */
package com.inet.helpdesk.plugins.pgp.client.i18n;

import com.inet.helpdesk.core.AbstractMsg;
import com.inet.helpdesk.plugin.annotations.Inject;

import java.util.Locale;

/**
 * Utility to access the Language resources.
 */
public class Msg extends AbstractMsg {

    @Inject
    public Msg( Locale locale ) {
        super( locale );
    }

    @Override
    protected String getBundleBaseName() {
        // getClass uses the runtime class, so a subclass elsewhere loads its own package's bundle.
        return getClass().getPackage().getName() + ".LanguageResources";
    }


}
