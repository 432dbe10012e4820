/*
 * Supplies icon names for two article fields: a fixed category icon and a per-language flag image;
 * every other field gets null.
 */
package com.inet.helpdesk.plugins.knowledgebase.server;

import com.inet.helpdesk.core.data.AdditionalFieldSetting;
import com.inet.helpdesk.plugins.knowledgebase.api.Article;

public class ArticleFieldSettings implements AdditionalFieldSetting
{

  @Override
  public String getImageName( String fieldName, int typeId, int id, String stringKey )
  {
    if( Article.ArticleKeys.ARTICLE_CATEGORYID.name().equals( fieldName ) )
    {
      return "kategorie_16.gif";
    }
    // use language field
    if( Article.ArticleKeys.ARTICLE_LANGUAGEID.name().equals( fieldName ) )
    {
      // A null or empty language key falls back to the all-languages flag, while "de" gives
      // "flags/de.png".
      if( stringKey == null || stringKey.isEmpty() )
      {
        // all languages flag
        stringKey = "alllanguages";
      }
      return "flags/" + stringKey + ".png";
    }
    return null;
  }

}
