/*
 * Publish states a knowledge base article can take, each keyed by its constant name and shown with
 * a label whose spaces become hyphens.
 */
package com.inet.helpdesk.plugins.knowledgebase.api;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.plugins.knowledgebase.KnowledgeBaseServerPlugin;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.lib.i18n.DisplayableKey;

/**
 * This type contains the possible publish states for an knowledge base article.
 *
 */
@InternalApi
public enum PublishState implements DisplayableKey<String> {

    INREVIEW,
    SUPPORTER,
    LOCATION,
    ALL;

    @Override
    public String getKey() {
        // The key equals the constant name, so valueOf on a stored key gives back the same
        // constant.
        return name();
    }

    @Override
    public String getDisplayName() {
        // LOCATION takes its label from the user location field; every other state reads a message
        // key built from its name, e.g. knowledgebase.PublishState.ALL.
        if (LOCATION.equals( this )) {
            return HDUsersAndGroups.FIELD_LOCATION_ID.getLabel().replace( ' ', '-' );
        } else {
            return KnowledgeBaseServerPlugin.CLIENT_MSG.getMsg( "knowledgebase.PublishState." + name() ).replace( ' ', '-' );
        }
    }
}
