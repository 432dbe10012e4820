/*
 * Supplies the languages an article can be written in by loading rows through the SQL value
 * provider base and dropping unusable keys. getDefaultValue reuses the filtered list and picks the
 * entry matching the current thread locale's language.
 */
package com.inet.helpdesk.plugins.knowledgebase.server;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.valueprovider.SQLValueProvider;
import com.inet.helpdesk.core.model.general.Entry;
import com.inet.helpdesk.plugins.knowledgebase.api.Article;
import com.inet.http.servlet.ClientLocale;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Provides the selectable article languages; the default is the language of the current thread locale
 */
public class ArticleLanguageValueProvider
        extends SQLValueProvider
{
    /**
     * Create a new instance.
     */
    public ArticleLanguageValueProvider() {
        super( null, Article.ArticleKeys.ARTICLE_LANGUAGEID.name(), "tblSprachen", "SprID", "Sprache", false, null );
    }

    @Override
    public ArrayList<Entry> getData(UserAccount useraccount, boolean patternIsEmpty) throws ServerDataException {
        ArrayList<Entry> list = super.getData( useraccount, patternIsEmpty );
        // An explicit iterator lets entries be removed while walking the list; removing through
        // the list inside a for-each loop would throw ConcurrentModificationException.
        Iterator iterator = list.iterator();
        while( iterator.hasNext() )
        {
            Entry e = (Entry) iterator.next();
            // skip languages without a key and the placeholder language "xx"
            if(e.getStringKey() == null || e.getStringKey().isEmpty() || e.getStringKey().equals( "xx" )) iterator.remove();
        }
        return list;
    }

    @Override
    public Entry getDefaultValue( UserAccount userAccount ) throws ServerDataException {

        // Example: a thread locale of de_DE yields "de", which matches only an entry whose key is
        // exactly "de".
        String userLanguage = ClientLocale.getThreadLocale().getLanguage().toLowerCase();
        ArrayList<Entry> list = getData( userAccount, false );
        if(list != null && list.size() > 0){
            for( Entry e : list) {

                if(userLanguage.equals( e.getStringKey() ))
                    return e;
            }
        }

        // When nothing matched or the list was empty, an entry with this provider's id and an
        // empty key and label is returned instead of null.
        return new Entry( myId, "".hashCode(), "", "");
    }

}
