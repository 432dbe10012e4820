package com.inet.helpdesk.plugins.reporting.server.userfunctions;

import com.inet.helpdesk.config.UserImportConfigInfo;
import com.inet.helpdesk.config.UserImportConfigInfoMap;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.DataImportConnector;
import com.inet.helpdesk.core.data.LocalizationBundle;
import com.inet.helpdesk.core.data.TicketAttachmentsDuplicatorExtension;
import com.inet.helpdesk.core.data.TranslationTextConnector;
import com.inet.helpdesk.core.model.general.Localization;
import com.inet.helpdesk.core.model.ticket.TableColumnDatabaseFieldModificationProvider;
import com.inet.lib.util.LocaleUtils;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.formula.UserDefinedFunction;

import java.util.List;
import java.util.Map;

/**
 * Utility functions for use in report formulas.
 */
public class ReportingUtilitiesFunctions implements UserDefinedFunction
{

    private LocalizationBundle localization;

    private TranslationTextConnector connectionFactory;

    /**
     * Looks up both services on first use only, then reuses them. Both are assigned together, so a
     * non-null localization means connectionFactory was set in the same pass.
     */
    private void init()
    {
        if( localization == null )
        {
            connectionFactory = ServerPluginManager.getInstance().getSingleInstance( TranslationTextConnector.class );
            localization = ServerPluginManager.getInstance().getSingleInstance( LocalizationBundle.class );
        }
    }

    /**
     * The method getUtf8String can be used in a format field to convert the image blob into UTF-8 text to be output.
     *
     * @param data the image blob where UTF-8 data is expected
     * @return the UTF-8 text
     */
    public String getUtf8String( byte[] data )
    {
        // Stays empty if decoding fails, so a null blob yields "" instead of an exception reaching
        // the report.
        String result = "";
        try
        {
            result = new String( data, "UTF-8" );
        }
        catch( Exception ex )
        {
            HDLogger.error( ex );
        }
        return result;
    }

    /**
     * Return the name of a user import definition by UID.
     *
     * @param key the UID of the import
     * @return the name of the import, or the key if none matches
     */
    public String getUserImportName( String key )
    {
        DataImportConnector dataImportConnector =
            ServerPluginManager.getInstance().getSingleInstance( DataImportConnector.class );
        UserImportConfigInfoMap uicim = dataImportConnector.getUserImports();
        if( uicim != null )
        {
            for( Map.Entry<String, UserImportConfigInfo> entry : uicim.entrySet() )
            {
                // Matches on the UID stored in each entry, not on the map key. The key must not be
                // null.
                if( key.equals( entry.getValue().getUid() ) )
                {
                    return entry.getValue().getName();
                }
            }
        }
        // Falls back to the key itself when there are no imports or no UID matches.
        return key;
    }

    /**
     * Get the translation of a key in a given language.
     *
     * @param fieldKey the language key in the bundle
     * @param languageKey the locale identifier
     * @return the localized string
     */
    public String getTranslation( String fieldKey, String languageKey )
    {
        init();
        // The translation is always taken from the "helpdesk" bundle for the locale parsed from
        // languageKey.
        Localization instance = localization.getInstance( LocaleUtils.valueOf( languageKey ), connectionFactory );
        return instance.getTranslation( "helpdesk", fieldKey );
    }

    /**
     * Get value modification if a extension exists or just the raw value.
     *
     * @param fieldKey the key of the field
     * @param value the value to modify
     * @return modified value of value
     */
    public String getValueModification( String fieldKey, String value )
    {
        List<TableColumnDatabaseFieldModificationProvider> extensions =
            ServerPluginManager.getInstance().get( TableColumnDatabaseFieldModificationProvider.class );
        for( TableColumnDatabaseFieldModificationProvider extension : extensions )
        {
            // The first provider that claims the field wins, in the order the plugin manager
            // returns them. The first argument is always null here.
            if( extension.providesFor( null, fieldKey ) )
            {
                return extension.getDisplayStringFor( value );
            }
        }

        // With no matching provider, the value is returned unchanged.
        return value;
    }

    /**
     * Check if the plugin for duplicating tickets with attachments is available.
     *
     * @return true if plugin for copying attachments is available
     */
    public boolean isAttachmentPluginAvailable()
    {
        List<TicketAttachmentsDuplicatorExtension> extensions =
            ServerPluginManager.getInstance().get( TicketAttachmentsDuplicatorExtension.class );
        // One registered extension is enough.
        return extensions.size() > 0;
    }
}
