package com.inet.helpdesk.usersandgroups.user.fields;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.http.servlet.ClientLocale;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.TextSearchTokenizer;
import com.inet.usersandgroups.api.BasicFieldValidation;
import com.inet.usersandgroups.api.UserField;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * The field for the user language in the user management.
 */
public class FieldLanguage extends UserField<String>
{
    /**
     * The KEY for this field to identify it.
     */
    public static final String KEY = "language";

    /**
     * The value if no language is set.
     */
    public static final String DEFAULT_VALUE = "xx";

    private static final String SQL_LANGUAGES = "SELECT * FROM tblSprachen";

    /**
     * Inits the Filed with a {@link SearchTag} to build the search index.
     */
    public FieldLanguage()
    {
        // The default "xx" is two characters long, so it passes the length check in validate.
        super( createSearchTag(), DEFAULT_VALUE );
    }

    private static SearchTag createSearchTag()
    {
        return new SearchTag( KEY, SearchDataType.StringMap, new TextSearchTokenizer(), 100, KEY, false )
        {
            // Filled on the first call whose load succeeds and reused after that. Names
            // therefore use the client locale of the thread that made that call.
            private Map<String, String> mapData = null;

            @Override
            public String getDisplayName()
            {
                return HDFieldDisplayNameProvider.getDisplayNameForField( KEY );
            }

            @Override
            public @Nonnull Map<String, String> getMapData()
            {
                if( mapData == null )
                {
                    ConnectionFactory connectionFactory = ServerPluginManager.getInstance()
                        .getSingleInstance( ConnectionFactory.class );
                    HashMap<String, String> langMap = loadLanguagesFromDatabase( connectionFactory );
                    if( langMap == null )
                    {
                        return new HashMap<>();
                    }
                    mapData = langMap;
                }
                return mapData;
            }
        };
    }

    /**
     * Maps each SprID to a name. All exceptions are logged, and null is returned in that case.
     */
    private static HashMap<String, String> loadLanguagesFromDatabase( ConnectionFactory connectionFactory )
    {
        HashMap<String, String> languages = new HashMap<>();
        try( Connection con = connectionFactory.getConnection();
             Statement st = con.createStatement();
             ResultSet rs = st.executeQuery( SQL_LANGUAGES ) )
        {
            while( rs.next() )
            {
                String sprache = rs.getString( "Sprache" );
                String sprID = rs.getString( "SprID" );
                // Locale.getDisplayName returns the code itself for a language Java does not know.
                // For example, "de" gives "German" in an English locale.
                String displayName = new Locale( sprID ).getDisplayName( ClientLocale.getThreadLocale() );
                // The Sprache column is kept only when the display name equals the code, that is,
                // when Java has no name for it.
                if( !sprID.equalsIgnoreCase( displayName ) )
                {
                    sprache = displayName;
                }
                languages.put( sprID, sprache );
            }
        }
        catch( Exception ex )
        {
            HDLogger.error( ex );
            return null;
        }
        return languages;
    }

    @Override
    public void validate( String value )
    {
        super.validate( value );
        BasicFieldValidation.throwIfNull( value );
        // Language IDs may hold at most two characters. Null also throws.
        BasicFieldValidation.throwIfLengthExceedsLimit( value, 2 );
    }
}
