/*
 * A JSON-backed snapshot of one form's settings. The public constructor copies every value from an
 * HDForm, and the getters read those values back. The icon is kept only as a file name, built from
 * the form id and the icon's extension. Submit type is read back as 1 whenever it is stored as 0.
 */
package com.inet.helpdesk.plugins.forms.server.internal.persistence;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.plugins.forms.server.api.model.FormSection;
import com.inet.helpdesk.plugins.forms.server.api.model.HDForm;
import com.inet.helpdesk.plugins.forms.server.api.model.IconProvider;
import com.inet.id.GUID;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Data representation of a {@link HDForm}.
 */
@JsonData
public class PersistedForm {

  /**
   * A form deserialized without this value keeps the initializer 1, and getSubmitType also turns a
   * stored 0 into 1.
   */
  private int submitType = 1;

  private GUID id;

  private String name;

  private boolean activated;

  private String iconName;

  private boolean showOnStartPage;

  /**
   * This default of 100 only survives on the JSON path, because the public constructor always
   * overwrites it from the form.
   */
  private int maxAttachmentSizeMb = 100;

  @Nullable
  private String startPageLinkName;

  @Nullable
  private String startPageLinkDescription;

  @Nonnull
  private GUID parentFolderId;

  @Nullable
  private String title;

  private List<FormSection> sections;

  @SuppressWarnings("unused")
  @Nullable
  @Deprecated
  private transient Integer actionId;

  private boolean useFormLogo;

  /**
   * Create a new persisted instance by copying attributes from the given form.
   * @param form the form to copy properties from.
   */
  public PersistedForm(HDForm form) {
    // The id must be assigned before the icon block below, which builds the icon name from it.
    id = form.getId();
    name = form.getName();
    activated = form.isActivated();
    parentFolderId = form.getParentFolderId();
    title = form.getTitle();
    sections = form.getSections();
    showOnStartPage = form.isShowOnStartPage();
    startPageLinkName = form.getStartPageLinkName();
    startPageLinkDescription = form.getStartPageLinkDescription();
    useFormLogo = form.isUseFormLogo();
    maxAttachmentSizeMb = form.getMaxAttachmentSizeMb();
    IconProvider icon = form.getIcon();
    // A form without an icon leaves iconName null. Otherwise, an id "X" and extension "png" give
    // "X_icon.png".
    if (icon != null) {
      String extension = icon.getExtensionFromMimeType();
      this.iconName = id.toString() + "_icon." + extension;
    }
    submitType = form.getSubmitType();
  }

  /**
   * Used only for JSON deserialization; fields that are absent keep their initializers.
   */
  @SuppressWarnings("unused")
  private PersistedForm() {
    // for Json
  }

  public GUID getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public boolean isActivated() {
    return activated;
  }

  public GUID getParentFolderId() {
    return parentFolderId;
  }

  public String getTitle() {
    return title;
  }

  public List<FormSection> getSections() {
    return sections;
  }

  public String getIconName() {
    return iconName;
  }

  public int getSubmitType() {
    // Maps 0 to 1, so a stored 0 reads as 1 while 2 reads as 2.
    return submitType == 0 ? 1 : submitType;
  }

  public boolean isShowOnStartPage() {
    return showOnStartPage;
  }

  @Nullable
  public String getStartPageLinkName() {
    return startPageLinkName;
  }

  @Nullable
  public String getStartPageLinkDescription() {
    return startPageLinkDescription;
  }

  public boolean isUseFormLogo() {
    return useFormLogo;
  }

  public int getMaxAttachmentSizeMb() {
    return maxAttachmentSizeMb;
  }
}
