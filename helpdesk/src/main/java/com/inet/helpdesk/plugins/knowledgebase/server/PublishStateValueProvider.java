package com.inet.helpdesk.plugins.knowledgebase.server;

import com.inet.classloader.I18nMessages;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.ServerValuesConnector;
import com.inet.helpdesk.core.model.general.Entry;
import com.inet.helpdesk.plugins.knowledgebase.KnowledgeBaseServerPlugin;
import com.inet.helpdesk.plugins.knowledgebase.api.Article;
import com.inet.helpdesk.plugins.knowledgebase.api.PublishState;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.ArrayList;

/**
 * get all states an article can be in
 */
public class PublishStateValueProvider implements ServerValuesConnector.ValueProvider
{
    /**
     * Set by notifyRegisteredId; until then it stays 0 and every entry built here carries that id.
     */
    private int yourId;

    public  static final I18nMessages MSG = new I18nMessages( "com.inet.helpdesk.plugins.knowledgebase.client.i18n.knowledgebase.LanguageResources", PublishStateValueProvider.class );

    @Override
    public String getFieldKey() {
        return Article.ArticleKeys.ARTICLE_PUBLISHSTATE.name();
    }

    /**
     * stores the id registered for this provider
     */
    @Override
    public void notifyRegisteredId( int id )
    {
        yourId = id;
    }

    /**
     * return the publish states the current user has permission for
     * with the id of this provider
     */
    @Override
    public ArrayList<Entry> getData( UserAccount userAccount, boolean patternIsEmpty ) throws ServerDataException {

        // Each state is checked on its own, so the list can hold any subset in this order, or be
        // empty when the user has none of the permissions.
        ArrayList<Entry> d = new ArrayList<>();

        if(SystemPermissionChecker.checkAccess( KnowledgeBaseServerPlugin.KNOWLEDGE_BASE_EDIT_DELETE) ){
            // The entry key is the enum ordinal, so reordering PublishState changes the keys
            // handed out here.
            d.add( (new Entry( yourId, PublishState.INREVIEW.ordinal(), PublishState.INREVIEW.name(),   MSG.getMsg( "knowledgebase.PublishState."+PublishState.INREVIEW.name() ))));
        }

        if(SystemPermissionChecker.checkAccess( KnowledgeBaseServerPlugin.KNOWLEDGE_BASE_SUPPORTER )){
            d.add(  (new Entry( yourId,PublishState.SUPPORTER.ordinal(),  PublishState.SUPPORTER.name(),   MSG.getMsg( "knowledgebase.PublishState."+PublishState.SUPPORTER.name() ))));
        }


        if( SystemPermissionChecker.checkAccess( KnowledgeBaseServerPlugin.KNOWLEDGE_BASE_ALL_LOCATIONS )) {
            // The label comes from the location field rather than the knowledge base messages.
            d.add( (new Entry( yourId,PublishState.LOCATION.ordinal(),  PublishState.LOCATION.name(),   HDUsersAndGroups.FIELD_LOCATION_ID.getLabel())));
        }

        if(SystemPermissionChecker.checkAccess( KnowledgeBaseServerPlugin.KNOWLEDGE_BASE)){
            d.add( (new Entry( yourId,PublishState.ALL.ordinal(), PublishState.ALL.name(),  MSG.getMsg( "knowledgebase.PublishState."+PublishState.ALL.name() ))));
        }

        return d;
    }

    /**
     * has every user data?
     */
    @Override
    public boolean hasData( UserAccount userAccount ) throws ServerDataException {
        return true;
    }

    /**
     * >allowMultipleValues<
     * is this provider used to select a single value ( e.g. combo box ) or multi values ( e.g.
     * cc email field)
     */
    @Override
    public boolean allowMultipleValues() {
        return false;
    }

    /**
     * >allowCustomValues<
     * is this provider able to return data not stored at server side
     */
    @Override
    public boolean allowCustomValues() {
        return false;
    }

    /**
     * get a default value
     */
    @Override
    public Entry getDefaultValue( UserAccount userAccount ) throws ServerDataException {
        // Key 0 matches INREVIEW.ordinal() only while INREVIEW is the first PublishState constant.
        // No permission is checked, so this state may be absent from getData's list.
        return new Entry( yourId, 0, PublishState.INREVIEW.name(),   MSG.getMsg( "knowledgebase.PublishState."+PublishState.INREVIEW.name() ));
    }
}
