/*
 * Holds one ITIL field entry with its name, image, flags, protectedContent bit field, info,
 * message settings and a map from Type to the GUIDs allowed to use it. The large constructor fills
 * every field, the two-argument one supplies defaults, and both, like getRestrictedTo, fall back
 * to a map granting only the all-users group when no restriction is given. isCloseSubOrders
 * combines the masterTyp flag with one bit of protectedContent.
 */
package com.inet.helpdesk.core.ticketmanager.fields.itil;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.ticketmanager.fields.Deletable;
import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;
import com.inet.id.GUID;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.ui.Type;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;

@JsonData
public class ItilVO extends FieldVO implements Deletable
{

  private String ItilBezeichnung;

  private String ItiImage;

  private boolean geloescht;
  
  private boolean intern;

  private boolean masterTyp;
  
  private int protectedContent;
  
  private String Info;

  private int MsgTyp;

  private String MsgEmail;

  /**
   * ItilManager picks this field out by comparing its name with restrictedTo ignoring case, so
   * renaming it would send it through the generic column handling.
   */
  private Map<Type, Set<GUID>> RestrictedTo;

  /**
   * Mask tested against protectedContent in isCloseSubOrders.
   */
  public static final int BIT_AUTOCLOSE = 2;

  /**
   * Leaves every field at its Java default, so RestrictedTo stays null until getRestrictedTo fills
   * it.
   */
  private ItilVO()
  {
    super();
  }

  /**
   * 
   * @param id ITILId for this field
   * @param name of the category
   * @param imageName of the category
   * @param deleted true if this category is deleted
   * @param intern true if this category is internal
   */
  public ItilVO( int id, String name, String imageName, boolean deleted, boolean intern,
                 boolean masterType, int protectedContent, String info,
                 int messageType, String messageEmail, Map<Type, Set<GUID>> restrictedTo )
  {
    super( id );
    ItilBezeichnung = name;
    ItiImage = imageName;
    geloescht = deleted;
    this.intern = intern;
    this.masterTyp = masterType;
    this.protectedContent = protectedContent;
    Info = info;
    MsgTyp = messageType;
    MsgEmail = messageEmail;
    // A given map is stored as is, not copied, so later changes by the caller show up in this
    // object.
    if( restrictedTo == null )
    {
      RestrictedTo = new HashMap<Type, Set<GUID>>()
      {
        {
          put( Type.group, new HashSet<>( Arrays.asList( UsersAndGroups.GROUPID_ALLUSERS )));
        }
      };
    }
    else
    {
      RestrictedTo = restrictedTo;
    }
  }



  public ItilVO(int id, String name)
  {
    // All flags false, numbers zero, texts null and the default all-users restriction.
    this(id, name, null, false, false, false, 0, null, 0, null, null);
  }

  @Override
  public String getDisplayValue()
  {
    // May return null when the entry was built without a name.
    return ItilBezeichnung;
  }

  public String getImageName()
  {
    return ItiImage;
  }

  @Override
  public boolean isDeleted()
  {
    return geloescht;
  }
  
  public boolean isInternal()
  {
    return intern;
  }
  
  public boolean isMasterType()
  {
    return masterTyp;
  }
  
  public int getProtectedContent()
  {
    return protectedContent;
  }

  public String getInfo()
  {
    return Info;
  }

  public int getMessageType()
  {
    return MsgTyp;
  }

  public String getMessageEmail()
  {
    return MsgEmail;
  }

  /**
   * should the subtickets automatically closed when this master state is reached
   */
  public boolean isCloseSubOrders()
  {
    // Example: masterTyp true with protectedContent 3 gives 3 & 2 = 2, so true; protectedContent 1
    // gives 0, so false; a non-master entry is always false.
    return isMasterType() && (protectedContent & BIT_AUTOCLOSE) != 0;
  }

  public void setRestrictedTo( @Nonnull Map<Type, Set<GUID>> restrictedTo)
  {
    this.RestrictedTo = restrictedTo;
  }

  public @Nonnull Map<Type, Set<GUID>> getRestrictedTo()
  {
    // Lazily creates the all-users default, so callers can rely on a non-null map.
    if( RestrictedTo == null )
    {
      RestrictedTo = new HashMap<Type, Set<GUID>>()
      {
        {
          put( Type.group, new HashSet<>( Arrays.asList( UsersAndGroups.GROUPID_ALLUSERS )));
        }
      };
    }
    return RestrictedTo;
  }

  @Override
  public boolean equals(Object o)
  {
    if (!(o instanceof ItilVO)) {
      return false;
    }
    ItilVO other = (ItilVO) o;
    // Compares the raw RestrictedTo field, so an object whose map is still null differs from one
    // whose map holds the default.
    return getId() == other.getId()
        && protectedContent == other.protectedContent
        && masterTyp == other.masterTyp
        && geloescht == other.geloescht
        && intern == other.intern
        && MsgTyp == other.MsgTyp
        && Objects.equals(ItilBezeichnung, other.ItilBezeichnung)
        && Objects.equals(ItiImage, other.ItiImage)
        && Objects.equals(Info, other.Info)
        && Objects.equals(MsgEmail, other.MsgEmail)
        && Objects.equals(RestrictedTo, other.RestrictedTo);
  }

  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = super.hashCode();
    result = prime * result + ((this.Info == null) ? 0 : this.Info.hashCode());
    result = prime * result + ((this.ItiImage == null) ? 0 : this.ItiImage.hashCode());
    result = prime * result + ((this.ItilBezeichnung == null) ? 0 : this.ItilBezeichnung.hashCode());
    result = prime * result + ((this.MsgEmail == null) ? 0 : this.MsgEmail.hashCode());
    result = prime * result + this.MsgTyp;
    // Booleans add 1231 or 1237, the values Boolean.hashCode uses.
    result = prime * result + (geloescht ? 1231 : 1237);
    result = prime * result + (intern ? 1231 : 1237);
    result = prime * result + (masterTyp ? 1231 : 1237);
    result = prime * result + protectedContent;
    result = prime * result + ((this.RestrictedTo == null) ? 0 : this.RestrictedTo.hashCode());
    return result;
  }
}
