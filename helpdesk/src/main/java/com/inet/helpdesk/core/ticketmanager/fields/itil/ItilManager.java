/*
 * Keeps the single manager for ItilVO entries on top of the generic field manager, resolves their
 * icons, stores each entry's access restriction as UTF-8 JSON bytes and decides whether the
 * logged-in user may use an entry. The two overridden column hooks route a field named
 * restrictedTo, ignoring case, through JSON conversion and pass every other field to the
 * superclass. isUsableByCurrentUser reads that map back from the loaded ItilVO and checks the
 * current account against its group and user sets.
 */
package com.inet.helpdesk.core.ticketmanager.fields.itil;

import com.inet.helpdesk.core.ticketmanager.fields.GenericFieldsManager;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Manage all {@link ItilVO} objects
 */
public class ItilManager extends GenericFieldsManager<ItilVO>
{
  /**
   * Created eagerly when the class loads; the constructor is private, so this is the only
   * instance.
   */
  private static ItilManager manager = new ItilManager();

  /**
   * Get the singelton instance.
   * 
   * @return an instance of this class
   */
  public static ItilManager getInstance()
  {
    return manager;
  }

  private ItilManager()
  {
    super(ItilVO.class, "tblItil"); //$NON-NLS-1$
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public URL getIcon(int id, int size) {
    // get returns null for an unknown id, and then no icon URL is produced instead of failing on a
    // missing model.
    ItilVO model = get(id);
    if( model == null ) {
      return null;
    }
    return resolveImageURL(model.getImageName(), size);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected @Nullable Integer getFieldTypeKeyForIcon() {
    return 7;
  }

  @Override
  protected void updateModelValueFromResultSet(ItilVO model, ResultSet rs, int i, Field field) throws IllegalAccessException, SQLException
  {
    if(!field.getName().equalsIgnoreCase("restrictedTo")) { //$NON-NLS-1$
      super.updateModelValueFromResultSet(model, rs, i, field);
      return;
    }

    // Start from a map granting the all-users group, so a null column or blank text still leaves
    // the entry open to everyone.
    Map<Type, Set<GUID>> restrictedTo = new HashMap<>();
    restrictedTo.put(Type.group, new HashSet<GUID>() {{add(UserGroupManager.getInstance().getGroup(UsersAndGroups.GROUP_ALLUSERS).getID());}});
    try(InputStream inputStream = rs.getBinaryStream(i))
    {
      if(inputStream != null)
      {
        String json = IOFunctions.readString(inputStream, StandardCharsets.UTF_8);
        if(!StringFunctions.isEmpty(json))
        {
          // A non-empty value replaces the default entirely; a stored map holding only group G1
          // leaves no all-users entry, so only members of G1 match by group.
          restrictedTo = new Json().fromJson(json, new JsonParameterizedType(HashMap.class, new java.lang.reflect.Type[]{Type.class, new JsonParameterizedType(HashSet.class, new java.lang.reflect.Type[]{GUID.class})}));
        }
      }
    } catch (IOException e)
    {
      // Read failures are rethrown as SQLException, the exception type this hook declares.
      throw new SQLException(e);
    }

    model.setRestrictedTo(restrictedTo);
  }

  @Override
  protected void updateResultSetValueFromModelValue(ItilVO model, Field field, ResultSet resultSet, int columnIndex) throws IllegalAccessException, SQLException
  {
    if(!field.getName().equalsIgnoreCase("restrictedTo")) { //$NON-NLS-1$
      super.updateResultSetValueFromModelValue(model, field, resultSet, columnIndex);
      return;
    }
    Map<Type, Set<GUID>> restrictedTo = model.getRestrictedTo();
    // getRestrictedTo never returns null, so this always writes a JSON map in the format the read
    // hook parses back.
    String json = new Json().toJson(restrictedTo);
    resultSet.updateObject(columnIndex, json.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Check if current logged in user is allowed to use itil.
   *
   * @param itilID id of the itil
   * @return true if user is allowed
   */
  public boolean isUsableByCurrentUser(int itilID)
  {
    ItilVO itilVO = get(itilID);
    if(itilVO == null)
    {
      throw new IllegalArgumentException("ITIL " + itilID + " null!!!"); //$NON-NLS-1$//$NON-NLS-2$
    }
    Map<Type, Set<GUID>> restrictedTo = itilVO.getRestrictedTo();

    Set<GUID> groups = restrictedTo.get(Type.group);
    Set<GUID> users = new HashSet<>();
    // The user set is copied, so adding the privileged account below does not change the stored
    // map.
    if(restrictedTo.get(Type.user) != null)
    {
      users.addAll(restrictedTo.get(Type.user));
    }
    users.add(UserManager.PRIVILEGED_ACCOUNT_ID);

    GUID currentUserAccountID = UserManager.getInstance().getCurrentUserAccountID();
    // Example: with groups {G1} and users {U1}, account U1 passes through the user set, and any
    // account in G1 passes through the group check.
    return isUserInGroups(groups, currentUserAccountID) || users.contains(currentUserAccountID);
  }

  private boolean isUserInGroups(Set<GUID> groups, GUID currentUserAccountID) {
    // A missing group entry or no logged-in account means no group match; the user-set check in
    // the caller still applies.
    if (groups == null || currentUserAccountID == null) {
      return false;
    }
    // collect groups of user
    UserGroupManager groupManager = UserGroupManager.getInstance();
    Set<GUID> groupsOfUser = groupManager.getGroupsForUser(currentUserAccountID).stream().map(UserGroupInfo::getID)
        .collect(Collectors.toSet());
  
    // check if any group is found for current user
    return groups.stream().anyMatch(groupsOfUser::contains);
  }
}
