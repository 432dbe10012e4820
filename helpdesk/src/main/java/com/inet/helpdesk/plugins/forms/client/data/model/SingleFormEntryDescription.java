package com.inet.helpdesk.plugins.forms.client.data.model;

import com.inet.annotations.JsonData;

import java.util.ArrayList;
import java.util.List;

/**
 * Client-side-data to describe a single folder or form. This is used for visual purposes
 */
@JsonData
public class SingleFormEntryDescription
{
  /**
   * Starts empty. getChildren hands out this same list, so child entries are added through it.
   */
  private List<SingleFormEntryDescription> children = new ArrayList<>();

  private String id;

  private boolean folder;

  private String label;

  private boolean useFormLogo = false;

  // deserialization constructor
  @SuppressWarnings( "unused" )
  private SingleFormEntryDescription()
  {
  }

  /**
   * Entries built this way never use the form logo until setUseFormLogo is called.
   */
  public SingleFormEntryDescription( String id, String label, boolean folder )
  {
    this( id, label, folder, false );
  }

  /**
   * A folder and a form differ only by the folder flag. The id and label are kept as given.
   */
  public SingleFormEntryDescription( String id, String label, boolean folder, boolean useFormLogo )
  {
    super();
    this.id = id;
    this.label = label;
    this.folder = folder;
    this.useFormLogo = useFormLogo;
  }

  /**
   * @return the children
   */
  public List<SingleFormEntryDescription> getChildren()
  {
    return children;
  }

  /**
   * @return the id
   */
  public String getId()
  {
    return id;
  }

  /**
   * @return the label
   */
  public String getLabel()
  {
    return label;
  }

  /**
   * @return the folder
   */
  public boolean isFolder()
  {
    return folder;
  }

  /**
   * Should this entry use the symbol of the inline-form if set
   * 
   * @return the logoflag
   */
  public boolean isUseFormLogo()
  {
    return useFormLogo;
  }

  /**
   * sets the logoflag
   * 
   * @param useFormLogo the logoflag to set
   */
  public void setUseFormLogo( boolean useFormLogo )
  {
    this.useFormLogo = useFormLogo;
  }
}
