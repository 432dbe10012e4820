package com.inet.helpdesk.usersandgroups.ui.fields.user;

import com.inet.classloader.translations.TranslationKey;
import com.inet.helpdesk.config.UserImportConfigInfo;
import com.inet.helpdesk.config.UserImportConfigInfoMap;
import com.inet.helpdesk.core.data.DataImportConnector;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.ui.fields.user.HintUserFieldDefinition;
import com.inet.usersandgroups.api.user.UserAccount;

/**
 * Render a hint, that this user is managed by an automated import. Show this hint only if the matching import has an
 * active automated mapping.
 */
public class ImportedHintUserFieldDefinition extends HintUserFieldDefinition
{

    /**
     * Default Constructor
     * 
     * @param fieldPanelKey the field panel key
     * @param prio          the priority
     */
    public ImportedHintUserFieldDefinition( String fieldPanelKey, int prio )
    {
        super( fieldPanelKey, prio );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getHint()
    {
        return HDFieldDisplayNameProvider.MSG.getMsg( "field.masterdata.import.hint" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isAvailable( UserAccount userAccount )
    {
        // The hint shows only for accounts managed by an active automated import.
        return isFromAutomatedImport( userAccount );
    }

    /**
     * Test if a user have an import name and the import with this name has an active automated mapping. Helps to
     * decide if we must render the hint for managed accounts.
     * 
     * @param userAccount to check
     * @return true if user is managed by an active automated import
     */
    static boolean isFromAutomatedImport( UserAccount userAccount )
    {
        if( userAccount == null )
        {
            return false;
        }
        ServerPluginManager spm = ServerPluginManager.getInstance();
        // Without the dataimport plugin, no import can manage the account, and DataImportConnector
        // is never requested.
        if( !spm.isPluginLoaded( "dataimport" ) )
        {
            return false;
        }
        // Accounts without an import name are never treated as imported.
        String importName = userAccount.getValue( HDUsersAndGroups.FIELD_IMPORT_NAME );
        if( !StringFunctions.isEmpty( importName ) )
        {
            DataImportConnector dic = spm.getSingleInstance( DataImportConnector.class );
            UserImportConfigInfoMap userImports = dic.getUserImports();
            for( String key : userImports.keySet() )
            {
                UserImportConfigInfo userImportConfigInfo = userImports.get( key );
                // Matches on the uid of each import config, not on the map key. The import must
                // also have its automated mapping active. The first match ends the search.
                if( userImportConfigInfo.getUid().equals( importName ) && userImportConfigInfo.isAutomatedImportMappingActive() )
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDescription()
    {
        // Returns null here, so only the hint text from getHint is rendered.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TranslationKey getLabelTranslationKey()
    {
        return null;
    }
}
