package com.inet.helpdesk.config.mailtemplates.handler;

import com.inet.annotations.JsonData;

/**
 * Describes one mail template. Only the name is given at construction. All other text fields start
 * as null and all flags as false until a setter runs.
 */
@JsonData
public class MailTemplateDescription
{

  private String  name;

  private String  description;

  private String  set;

  private String  lang;

  /**
   * The two display names have setters but no getters here. They are kept next to the set and
   * language keys they label.
   */
  private String  setDisplayName;

  private String  langDisplayName;

  /**
   * HTML and plain text are independent flags, so a template may be marked as both formats or as
   * neither.
   */
  private boolean html         = false;

  private boolean plaintext    = false;

  /**
   * This flag is kept separately from the subtemplate flag, and the two can be combined freely.
   */
  private boolean custom       = false;

  private boolean subTemplate  = false;

  /**
   * @param name the name of the template
   */
  public MailTemplateDescription( String name )
  {
    this.name = name;
  }

  /**
   * @return the name
   */
  public String getName()
  {
    return name;
  }

  /**
   * @param name the name to set
   */
  public void setName( String name )
  {
    // This can replace the name passed to the constructor, including with null.
    this.name = name;
  }

  /**
   * @param description the description to set
   */
  public void setDescription( String description )
  {
    this.description = description;
  }

  /**
   * @return the description
   */
  public String getDescription()
  {
    return description;
  }

  /**
   * @param html the html to set
   */
  public void setHtml( boolean html )
  {
    this.html = html;
  }

  /**
   * @param plaintext the plaintext to set
   */
  public void setPlaintext( boolean plaintext )
  {
    this.plaintext = plaintext;
  }

  /**
   * @param set the set to set
   */
  public void setSet( String set )
  {
    this.set = set;
  }

  /**
   * @return the set
   */
  public String getSet()
  {
    return set;
  }

  /**
   * @param lang the lang to set
   */
  public void setLang( String lang )
  {
    this.lang = lang;
  }

  /**
   * @return the lang
   */
  public String getLang()
  {
    return lang;
  }

  /**
   * @param custom the custom to set
   */
  public void setCustom( boolean custom )
  {
    this.custom = custom;
  }

  /**
   * @return the custom
   */
  public boolean isCustom()
  {
    return custom;
  }

  /**
   * @param subTemplate the subTemplate to set
   */
  public void setSubTemplate( boolean subTemplate )
  {
    this.subTemplate = subTemplate;
  }

  /**
   * @return the subTemplate
   */
  public boolean isSubTemplate()
  {
    return subTemplate;
  }

  /**
   * @param langDisplayName the langDisplayName to set
   */
  public void setLangDisplayName( String langDisplayName )
  {
    this.langDisplayName = langDisplayName;
  }

  /**
   * @param setDisplayName the setDisplayName to set
   */
  public void setSetDisplayName( String setDisplayName )
  {
    this.setDisplayName = setDisplayName;
  }

}
