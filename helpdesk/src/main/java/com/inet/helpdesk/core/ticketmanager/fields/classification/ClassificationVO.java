package com.inet.helpdesk.core.ticketmanager.fields.classification;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.ticketmanager.fields.Deletable;
import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;

import java.util.Objects;

/**
 * Value Object for a Classification (a little weird expression for category)
 */
@JsonData
public class ClassificationVO extends FieldVO implements Deletable
{

  private String KlassenName;

  private String KlasseInfo;

  private String KlaImage;

  private boolean geloescht;

  private ClassificationVO()
  {
    super();
  }
  /**
   * @param id for this field
   * @param name of the category
   * @param info for the category
   * @param image name for the category
   */
  public ClassificationVO(int id, String name, String info, String image)
  {
    // A category built this way always starts as not deleted.
    this(id, name, info, image, false);
  }

  /**
   * @param id for this field
   * @param name of the category
   * @param info for the category
   * @param image name for the category
   * @param deleted true if this category is deleted
   */
  public ClassificationVO(int id, String name, String info, String image, boolean deleted)
  {
    super(id);
    KlassenName = name;
    KlasseInfo = info;
    KlaImage = image;
    this.geloescht = deleted;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getDisplayValue()
  {
    // A null name is shown as an empty string, so this method never returns null.
    return KlassenName != null ? KlassenName : "";
  }

  /**
   * Get the info for this category
   * @return the info
   */
  public String getInfo()
  {
    return KlasseInfo;
  }

  /**
   * Get the name of the image, which should displayed for this category
   * @return the name of the image
   */
  public String getImageName()
  {
    return KlaImage;
  }

  /**
   * Set the name of the image, which should displayed for this category
   * @param KlaImage the imageName
   */
  public void setImageName(String KlaImage)
  {
    // The image name is part of equals and hashCode, so changing it while the object is in a hash
    // set or map key makes it unfindable there.
    this.KlaImage = KlaImage;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isDeleted()
  {
    return geloescht;
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals(Object o)
  {
    if (!(o instanceof ClassificationVO)) {
      return false;
    }
    ClassificationVO other = (ClassificationVO) o;
    // Two objects are equal only if the id and every field match, the deleted flag included.
    return getId() == other.getId()
        && Objects.equals(KlassenName, other.KlassenName)
        && Objects.equals(KlasseInfo, other.KlasseInfo)
        && Objects.equals(KlaImage, other.KlaImage)
        && Objects.equals(geloescht, other.geloescht);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int hashCode()
  {
    final int prime = 31;
    // The deleted flag is left out of the hash, so a deleted and a live copy of the same category
    // land on the same hash and are told apart by equals.
    int result = super.hashCode();
    result = prime * result + ((this.KlaImage == null) ? 0 : this.KlaImage.hashCode());
    result = prime * result + ((this.KlasseInfo == null) ? 0 : this.KlasseInfo.hashCode());
    result = prime * result + ((this.KlassenName == null) ? 0 : this.KlassenName.hashCode());
    return result;
  }
}
