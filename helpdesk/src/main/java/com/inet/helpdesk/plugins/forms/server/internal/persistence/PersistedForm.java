package com.inet.helpdesk.plugins.forms.server.internal.persistence;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.plugins.forms.server.api.model.FormSection;
import com.inet.helpdesk.plugins.forms.server.api.model.HDForm;
import com.inet.helpdesk.plugins.forms.server.api.model.IconProvider;
import com.inet.id.GUID;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Persisted entity for forms, which makes sure the jsondata format is consistent.
 */
@JsonData
public class PersistedForm
{

  private GUID               id;

  private String             name;

  private boolean            activated;

  private String             iconName;

  /**
   * Load the value and always use getter to not receive null.
   */
  private int                submitType          = 1;

  private boolean            showOnStartPage;

  /**
   * Load with default and always use getter to not receive null.
   */
  private int                maxAttachmentSizeMb = 100;

  @Nullable
  private String             startPageLinkName;

  @Nullable
  private String             startPageLinkDescription;

  @Nullable
  private String             submitButtonLabel;

  @Nonnull
  private GUID               parentFolderId;

  @Nullable
  private String             title;

  private List<FormSection>  sections;

  /**
   * Originally persisted actions for a form, but not used.
   * 
   * @deprecated not used, but in DB in old forms.
   */
  @Nullable
  @Deprecated
  private transient Integer  actionId;

  private boolean            useFormLogo;

  /**
   * Load with default and always use getter to not receive null.
   */
  @Nonnull
  private List<String>       linkPresetFieldKeys = List.of();

  /**
   * Copy constructor
   * 
   * @param hdform to copy form
   */
  public PersistedForm( HDForm hdform )
  {
    id = hdform.getId();
    name = hdform.getName();
    activated = hdform.isActivated();
    parentFolderId = hdform.getParentFolderId();
    title = hdform.getTitle();
    // Unlike the link preset keys, the sections list is stored by reference and shares state with
    // the given form.
    sections = hdform.getSections();
    showOnStartPage = hdform.isShowOnStartPage();
    startPageLinkName = hdform.getStartPageLinkName();
    startPageLinkDescription = hdform.getStartPageLinkDescription();
    useFormLogo = hdform.isUseFormLogo();
    maxAttachmentSizeMb = hdform.getMaxAttachmentSizeMb();
    submitButtonLabel = hdform.getSubmitButtonLabel();
    // Copied into a new list so that later changes to the form's list do not reach this entity.
    // The ArrayList constructor throws NullPointerException if the form returns null.
    linkPresetFieldKeys = new ArrayList<>( hdform.getLinkPresetFieldKeys() );
    IconProvider icon = hdform.getIcon();
    if( icon != null )
    {
      String extension = icon.getExtensionFromMimeType();
      // The icon file name is built from the id, so id must be assigned before this point.
      // Example: id "abc" and extension "png" give "abc_icon.png". Without an icon, iconName stays
      // null.
      iconName = id.toString() + "_icon." + extension;
    }
    submitType = hdform.getSubmitType();
  }

  /**
   * Field initializers run with this constructor, so the defaults submitType 1,
   * maxAttachmentSizeMb 100 and an empty key list apply to values that are not loaded.
   */
  private PersistedForm()
  {
    // used by persistence
  }

  /**
   * Get id
   * 
   * @return the id
   */
  public GUID getId()
  {
    return id;
  }

  /**
   * Get name
   * 
   * @return the name
   */
  public String getName()
  {
    return name;
  }

  /**
   * Get activated
   * 
   * @return the activated
   */
  public boolean isActivated()
  {
    return activated;
  }

  /**
   * Get parentFolderId
   * 
   * @return the parentFolderId
   */
  public GUID getParentFolderId()
  {
    return parentFolderId;
  }

  /**
   * Get title
   * 
   * @return the title
   */
  public String getTitle()
  {
    return title;
  }

  /**
   * Get sections
   * 
   * @return the sections
   */
  public List<FormSection> getSections()
  {
    return sections;
  }

  /**
   * Get the file name
   * 
   * @return name of the icon or null if no icon code exists
   */
  public String getIconName()
  {
    return iconName;
  }

  /**
   * @see com.inet.helpdesk.plugins.forms.server.api.model.HDForm#getSubmitType()
   * @return the submit type
   */
  public int getSubmitType()
  {
    // A stored value of 0 is read as 1, the same value the field starts with, so callers never get
    // 0. Any other stored value, including negative ones, is returned unchanged.
    if( submitType == 0 )
    {
      return 1;
    }

    return submitType;
  }

  /**
   * @see com.inet.helpdesk.plugins.forms.server.api.model.HDForm#isShowOnStartPage()
   * @return if form should be visible on start page
   */
  public boolean isShowOnStartPage()
  {
    return showOnStartPage;
  }

  /**
   * @see com.inet.helpdesk.plugins.forms.server.api.model.HDForm#getStartPageLinkName()
   * @return the name to display in link to form
   */
  public @Nullable String getStartPageLinkName()
  {
    return startPageLinkName;
  }

  /**
   * @see com.inet.helpdesk.plugins.forms.server.api.model.HDForm#getStartPageLinkDescription()
   * @return the description to display in link to form
   */
  public @Nullable String getStartPageLinkDescription()
  {
    return startPageLinkDescription;
  }

  /**
   * @see com.inet.helpdesk.plugins.forms.server.api.model.HDForm#isUseFormLogo()
   * @return the flag to enable the logo.
   */
  public boolean isUseFormLogo()
  {
    return useFormLogo;
  }

  /**
   * @see com.inet.helpdesk.plugins.forms.server.api.model.HDForm#getMaxAttachmentSizeMb()
   * @return the max attachment size (MB) to allow on form fields
   */
  public int getMaxAttachmentSizeMb()
  {
    return maxAttachmentSizeMb;
  }

  /**
   * @see com.inet.helpdesk.plugins.forms.server.api.model.HDForm#getSubmitButtonLabel()
   * @return the label of the submit button
   */
  public @Nullable String getSubmitButtonLabel()
  {
    return submitButtonLabel;
  }

  /**
   * @see com.inet.helpdesk.plugins.forms.server.api.model.HDForm#getLinkPresetFieldKeys()
   * @return the keys of the set link form fields
   */
  public @Nonnull List<String> getLinkPresetFieldKeys()
  {
    // A null list, such as one set while loading stored data, is returned as an empty immutable
    // list. A non-null list is returned as stored, not copied.
    return linkPresetFieldKeys == null ? List.of() : linkPresetFieldKeys;
  }

}
