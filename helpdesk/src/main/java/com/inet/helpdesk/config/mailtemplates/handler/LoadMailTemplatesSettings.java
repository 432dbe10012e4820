/*
 * Answers the mail template settings request with the available template sets, the available
 * languages and the name of the active set. Each list puts a "default" entry first, with a
 * localized display name. The active set is read from the recovery configuration when one is set,
 * otherwise from the current configuration.
 */
package com.inet.helpdesk.config.mailtemplates.handler;

import com.inet.classloader.translations.LanguageUtils;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.config.mailtemplates.data.LoadMailTemplatesSettingsResponse;
import com.inet.helpdesk.core.mailtemplates.MailTemplatesManager;
import com.inet.helpdesk.plugin.HelpdeskServerPlugin;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Returns settings regarding Mail Templates:
 *
 * <ul>
 * <li>Current mail template set
 * <li>A list of mail template languages
 * <li>A list of mail template sets
 * </ul>
 *
 */
public class LoadMailTemplatesSettings extends ServiceMethod<Void, LoadMailTemplatesSettingsResponse>
{
    @Override
    public String getMethodName()
    {
        return "mailtemplates.loadmailtemplatessettings";
    }

    @Override
    public short getMethodType()
    {
        return 1;
    }

    @Override
    public LoadMailTemplatesSettingsResponse invoke( HttpServletRequest req, HttpServletResponse resp, Void payload )
        throws IOException
    {
        MailSettingsDescription settings = new MailSettingsDescription();

        ArrayList<String> listStringSets = MailTemplatesManager.listSets();
        ArrayList<LocalizedKey> listSets = new ArrayList<>();
        // "default" is inserted at index 0 so it always leads the list, whatever order listSets
        // returns. Other sets keep their order and use their name as the display name.
        listStringSets.stream().forEach( e ->
        {
            if( e.equals( "default" ) )
            {
                listSets.add( 0,
                              new LocalizedKey( e, HelpdeskServerPlugin.MSG_CLIENT.getMsg( "configuration.maileditsettings.default" ) ) );
            }
            else
            {
                listSets.add( new LocalizedKey( e, e ) );
            }
        } );

        settings.setAvailableSets( listSets );

        List<LocalizedKey> additionalLanguages = LanguageUtils.getAdditionalLanguages( Set.of() );
        // The language list gets a leading "default" entry, which matches the key the editor
        // handler checks to show the localized label.
        additionalLanguages.add( 0, new LocalizedKey( "default",
                                                     HelpdeskServerPlugin.MSG_CLIENT.getMsg( "configuration.maileditsettings.default" ) ) );
        settings.setAvailableLangs( additionalLanguages );

        ConfigurationManager man = ConfigurationManager.getInstance();
        Configuration config = man.getCurrent();
        // When a recovery configuration is set, the active set is read from it instead of the
        // current configuration.
        if( ConfigurationManager.getRecoveryConfiguration() != null )
        {
            config = man.get( ConfigurationManager.getRecoveryConfiguration() );
        }
        settings.setActiveSetName( config.get( HDConfigKeys.AUTOMAIL_TEMPLATE_SET ) );

        return new LoadMailTemplatesSettingsResponse( settings );
    }

}
