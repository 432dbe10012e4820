/*
 * Holds one old addon's settings as eight string fields, mapped to JSON through the @JsonData
 * annotation. The setters turn null into an empty string. getClassName rewrites the legacy "atts."
 * package into "addons." and stores the result. equals and hashCode both cover the same eight
 * fields, so two configs with equal text are interchangeable as map keys or set entries.
 */
package com.inet.helpdesk.plugins.setupwizard.migrators.addons;

import com.inet.annotations.JsonData;

/**
 * Represents the configuration of an old addon.
 */
@JsonData
public class AddonConfig
{
  /**
   * Numeric codes 1 to 4 for the addon kinds; the type field itself is held as a String.
   */
  public static final int TYPE_MENU_ITEM = 1;
  public static final int TYPE_TOOLBAR_BUTTON = 2;
  public static final int TYPE_ACTION = 3;
  public static final int TYPE_TAB_DIALOG = 4;


  /**
   * Every field starts as an empty string, and its setter stores an empty string in place of null.
   */
  private String className = "";    

  private String position = "";

  private String title = "";

  private String executionParameter = "";

  private String type = "";

  private String requiredRights = "";

  private String imageFileName = "";

  private String dialogKey = "";


  public AddonConfig()
  {
  }

  /**
   * Null-to-empty normalisation shared by all eight setters.
   */
  private String replaceWithEmptyStringIfNull( String value )
  {
    return value != null ? value : "";
  }

  public String getClassName()
  {
    // String.replace swaps every occurrence and not only the prefix, so "atts.x.atts.Y" becomes
    // "addons.x.addons.Y". The result is written back into the field, so after the first call,
    // equals, hashCode and asStringForDebug all see the rewritten name.
    if (className.startsWith("atts.")) {
      className = className.replace("atts.", "addons.");
    }
    return className;
  }

  public void setClassName( String className )
  {
    this.className = replaceWithEmptyStringIfNull( className );
  }

  public String getPosition()
  {
    return position;
  }

  public void setPosition( String position )
  {
    this.position = replaceWithEmptyStringIfNull( position );
  }

  public String getTitle()
  {
    return title;
  }

  public void setTitle( String title )
  {
    this.title = replaceWithEmptyStringIfNull( title );
  }

  public String getExecutionParameter()
  {
    return executionParameter;
  }

  public void setExecutionParameter( String executionParameter )
  {
    this.executionParameter = replaceWithEmptyStringIfNull( executionParameter );
  }

  public String getType()
  {
    return type;
  }

  public void setType( String type )
  {
    this.type = replaceWithEmptyStringIfNull( type );
  }

  public String getRequiredRights()
  {
    return requiredRights;
  }

  public void setRequiredRights( String requiredRights )
  {
    this.requiredRights = replaceWithEmptyStringIfNull( requiredRights );
  }

  public String getImageFileName()
  {
    return imageFileName;
  }

  public void setImageFileName( String imageFileName )
  {
    this.imageFileName = replaceWithEmptyStringIfNull( imageFileName );
  }


  public String getDialogKey()
  {
    return dialogKey;
  }

  public void setDialogKey( String dialogKey )
  {
    this.dialogKey = replaceWithEmptyStringIfNull( dialogKey );
  }

  /**
   * Helper method for debug purposes
   */
  public String asStringForDebug()
  {
    // Writes one line per field, in alphabetical order of its label, with the value in double
    // quotes, for example ClassName="addons.Foo".
    StringBuilder sb = new StringBuilder();
    sb.append( "ClassName=\"" ).append( className ).append( "\"\n" );
    sb.append( "DialogKey=\"" ).append( dialogKey ).append( "\"\n" );
    sb.append( "ExecutionParameter=\"" ).append( executionParameter ).append( "\"\n" );
    sb.append( "ImageFileName=\"" ).append( imageFileName ).append( "\"\n" );
    sb.append( "Position=\"" ).append( position ).append( "\"\n" );
    sb.append( "RequiredRights=\"" ).append( requiredRights ).append( "\"\n" );
    sb.append( "Title=\"" ).append( title ).append( "\"\n" );
    sb.append( "Type=\"" ).append( type ).append( "\"\n" );
    return sb.toString();
  }

  @Override
  public boolean equals( Object o )
  {
    if( this == o )
    {
      return true;
    }
    // Comparing getClass rather than using instanceof means a subclass instance never equals an
    // AddonConfig.
    if( o == null || getClass() != o.getClass() )
    {
      return false;
    }

    AddonConfig that = (AddonConfig)o;

    // Each field is compared null-tolerantly: two nulls count as equal, and one null against a
    // value does not.
    if( className != null ? !className.equals( that.className ) : that.className != null )
    {
      return false;
    }
    if( dialogKey != null ? !dialogKey.equals( that.dialogKey ) : that.dialogKey != null )
    {
      return false;
    }
    if( executionParameter != null ? !executionParameter.equals( that.executionParameter ) : that.executionParameter != null )
    {
      return false;
    }
    if( imageFileName != null ? !imageFileName.equals( that.imageFileName ) : that.imageFileName != null )
    {
      return false;
    }
    if( position != null ? !position.equals( that.position ) : that.position != null )
    {
      return false;
    }
    if( requiredRights != null ? !requiredRights.equals( that.requiredRights ) : that.requiredRights != null )
    {
      return false;
    }
    if( title != null ? !title.equals( that.title ) : that.title != null )
    {
      return false;
    }
    if( type != null ? !type.equals( that.type ) : that.type != null )
    {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode()
  {
    // Combines the eight field hashes with the usual multiplier of 31, treating null as 0. The
    // order differs from equals, but both use the same fields, so equal objects still get equal
    // hashes.
    int result = className != null ? className.hashCode() : 0;
    result = 31 * result + ( position != null ? position.hashCode() : 0 );
    result = 31 * result + ( title != null ? title.hashCode() : 0 );
    result = 31 * result + ( executionParameter != null ? executionParameter.hashCode() : 0 );
    result = 31 * result + ( type != null ? type.hashCode() : 0 );
    result = 31 * result + ( requiredRights != null ? requiredRights.hashCode() : 0 );
    result = 31 * result + ( imageFileName != null ? imageFileName.hashCode() : 0 );
    result = 31 * result + ( dialogKey != null ? dialogKey.hashCode() : 0 );
    return result;
  }
}
