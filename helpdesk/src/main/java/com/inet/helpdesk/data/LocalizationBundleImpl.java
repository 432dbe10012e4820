/*
 * Adapts the localization bundle interface onto LocalizationImpl: both getTranslation variants
 * delegate to its shared static instance, while getInstance builds a LocalizationImpl for the
 * requested locale.
 */
package com.inet.helpdesk.data;

import com.inet.classloader.I18nMessages;
import com.inet.helpdesk.core.data.LocalizationBundle;
import com.inet.helpdesk.core.model.general.Localization;
import com.inet.helpdesk.i18n.LocalizationImpl;

import java.util.Locale;

/**
 * The {@link LocalizationBundle} implementation
 */
public class LocalizationBundleImpl implements LocalizationBundle {

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTranslation( String key )
    {
        return LocalizationImpl.getStaticInstance().getTranslation( key );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTranslation( String msgID, Object[] msgParameter, I18nMessages resBun )
    {
        return LocalizationImpl.getStaticInstance().getTranslation( msgID, msgParameter, resBun );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Localization getInstance( Locale locale )
    {
        // Nothing is cached, so each call returns a new object.
        return new LocalizationImpl( locale );
    }
}
