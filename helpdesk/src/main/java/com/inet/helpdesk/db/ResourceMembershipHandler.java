package com.inet.helpdesk.db;

import com.inet.helpdesk.core.model.ResourceMembershipInformations;
import com.inet.helpdesk.dialogs.orderdata.model.ResourceModel;
import com.inet.helpdesk.dialogs.orderdata.model.UserModelWithPermission;
import com.inet.helpdesk.shared.util.TypespecificIntMap;
import com.inet.helpdesk.util.CommandHandler;
import com.inet.jj.cli.JJResultSet;

import inet.HelpDeskClient;

import java.util.ArrayList;

/**
 * Handler for all memberships
 *
 */
public class ResourceMembershipHandler implements ResourceMembershipInformations
{

    /**
     * Two indexes over the same model objects, one keyed by member user id and one keyed by
     * resource id. addMembership keeps both in step.
     */
    private TypespecificIntMap<ArrayList<ResourceMembershipModel>> userMemberships = new TypespecificIntMap<ArrayList<ResourceMembershipModel>>();

    private TypespecificIntMap<ArrayList<ResourceMembershipModel>> resourceMembers = new TypespecificIntMap<ArrayList<ResourceMembershipModel>>();

    /**
     * stop instantiation to other classes
     */
    protected ResourceMembershipHandler()
    {
    }

    /**
     * Adds to both indexes; duplicates are not detected.
     */
    public void addMembership(ResourceMembershipModel membership)
    {
        addMembership(userMemberships, membership.getMember(), membership);
        addMembership(resourceMembers, membership.getResource(), membership);
    }

    /**
     * Add membership to membership Map.
     *
     * @param map the map
     * @param key the key of the list
     * @param membership to add to the list
     */
    private void addMembership(TypespecificIntMap<ArrayList<ResourceMembershipModel>> map, int key, ResourceMembershipModel membership)
    {
        ArrayList<ResourceMembershipModel> list = map.get(key);
        if (list == null)
        {
            list = new ArrayList<ResourceMembershipModel>();
            map.put(key, list);
        }
        list.add(membership);
    }

    /**
     * get all memberships of specific resource
     *
     * @param resourceId id of the Resource
     * @return list of all Resource Memberhips
     */
    protected ArrayList<ResourceMembershipModel> getResourceMemberships(int resourceId)
    {
        return resourceMembers.get(resourceId);
    }

    /**
     * get all Memberships of given user
     *
     * @param userId your own UserId
     * @return list of all Resource Memberhips
     */
    public ArrayList<ResourceMembershipModel> getMembershipsOfUser(int userId)
    {
        return userMemberships.get(userId);
    }

    /**
     * get the ids of all resources the given user is member of
     *
     * @param userId id of the user
     * @return the resource ids, empty if the user has no memberships
     */
    public int[] getResourceIdsForUser(int userId)
    {
        ArrayList<ResourceMembershipModel> memberships = userMemberships.get(userId);
        if (memberships != null)
        {
            int[] result = new int[memberships.size()];
            for (int i = 0; i < memberships.size(); i++)
            {
                result[i] = memberships.get(i).getResource();
            }
            return result;
        }
        return new int[0];
    }

    /**
     * get generall accessTyp of specific Resource
     *
     * @param resourceId id of the Resource
     * @return 2 for write access, 1 for read access, 0 if there is no membership
     */
    public int getAccessTypeForMembership(int resourceId, int userId)
    {
        ArrayList<ResourceMembershipModel> membershipsOfUser = userMemberships.get(userId);
        if (membershipsOfUser != null)
        {
            for (int i = 0; i < membershipsOfUser.size(); i++)
            {
                ResourceMembershipModel membership = membershipsOfUser.get(i);
                if (membership.getResource() == resourceId)
                {
                    if (membership.hasWriteAccess())
                    {
                        return 2;
                    }
                    return 1;
                }
            }
        }
        return 0;
    }

    /**
     * check for every Order if all needed interedpendencen are loaded also from yet not saved Resources
     *
     * @param resourceData  all Resources
     * @param currentUser   actual User
     */
    protected void completeMembershipSetting(TypespecificIntMap<ResourceModel> resourceData, UserModelWithPermission currentUser)
    {
        // update all memberships to deleted resources
        int[] userids = userMemberships.getAllKeys();
        for (int userid : userids)
        {
            ArrayList<ResourceMembershipModel> membershipsOfUser = userMemberships.get(userid);
            int originalSize = membershipsOfUser.size();
            // The loop stops at the size before additions, so inherited memberships are not
            // expanded again; only one level of sub-resources is covered per call.
            for (int n = 0; n < originalSize; n++)
            {
                ResourceMembershipModel memership = membershipsOfUser.get(n);
                ResourceModel resource = resourceData.get(memership.getResource());
                memership.setValid(!resource.isDeleted());
                if (memership.isValid() && resource.getSubResourceCount() > 0)
                {
                    for (int z = 0; z < resource.getSubResourceCount(); z++)
                    {
                        ResourceModel subResource = resource.getSubResourceAt(z);
                        // A sub-resource inherits the parent's access only when the user has no
                        // membership there and the sub-resource has no loaded members at all.
                        if (0 == getAccessTypeForMembership(subResource.getResourceId(), userid)
                                && getResourceMemberships(subResource.getResourceId()) == null)
                        {
                            ResourceMembershipModel newMembership = new ResourceMembershipModel(userid, subResource.getResourceId());
                            newMembership.setWriteAccess(memership.hasWriteAccess());
                            membershipsOfUser.add(newMembership);
                        }
                    }
                }
            }
        }
        // works only on complete Membersetting
        int[] resourceIds = resourceData.getAllKeys();
        // 0x180000 includes the 0x100000 bit, so any user with general write access also counts as
        // having general read access.
        boolean generalWriteAccess = ((currentUser.getPermissions() & 0x100000) != 0);
        boolean generalReadAccess = ((currentUser.getPermissions() & 0x180000) != 0);

        // set the icon of each resource according to the access of the current user
        for (int resourceId : resourceIds)
        {
            ResourceModel resource = resourceData.get(resourceId);
            if (!resource.isDeleted())
            {
                int accessTyp;
                accessTyp = getAccessTypeForMembership(resource.getResourceId(), currentUser.getUsrId());
                if (generalWriteAccess && accessTyp < 2)
                {
                    // overwrite Values for own rights inside all Resources

                    accessTyp = 2;
                }

                else if (generalReadAccess && accessTyp < 1)
                {
                    // overwrite Values for own rights inside all Resources

                    accessTyp = 1;
                }

                // Image ids: 1 write, 2 read only, 3 no access. Deleted resources keep their
                // image.
                if (accessTyp == 2)
                {
                    // allowed
                    resource.setImageToDisplay(1);
                }
                else if (accessTyp == 1)
                {
                    // only read access
                    resource.setImageToDisplay(2);
                }
                else
                {
                    resource.setImageToDisplay(3);
                }

            }
        }
    }

    /**
     * load all memberships into resourceMembers
     */
    public static void loadMembershipData(HelpDeskClient client)
    {

        // Raw per-user pairs of {resource id, ReadAccessOnly}; a ReadAccessOnly value of 0 means
        // write access.
        TypespecificIntMap<ArrayList<int[]>> allResourceMembers = new TypespecificIntMap<ArrayList<int[]>>(128);
        CommandHandler.StatementWrapper st = null;
        JJResultSet rs = null;
        ResourceMembershipHandler resourceMemberships = new ResourceMembershipHandler();
        try
        {
            st = client.getCommandHandler().getStatement("HDS", false);
            rs = st.executeQueryCommand("ResMembership");
            while (rs.next())
            {
                int member = rs.getInt("UsrID");
                int resource = rs.getInt("ResID");

                int accessTyp = rs.getInt("ReadAccessOnly");

                ResourceMembershipModel membership = new ResourceMembershipModel(member, resource);
                membership.setWriteAccess(accessTyp == 0);

                resourceMemberships.addMembership(membership);

                ArrayList<int[]> data = allResourceMembers.get(member);

                if (data == null)
                {
                    data = new ArrayList<int[]>();
                    allResourceMembers.put(member, data);
                }

                data.add(new int[] {resource, accessTyp});
            }
        }
        catch (Exception ex)
        {
            // After an error, the handler still holds the rows read before the failure, and it is
            // installed below.
            HelpDeskClient.stacktraceOut(ex, "Initialisieren", client);
        }
        finally
        {
            // Close errors are ignored, including the null pointer error when no statement or
            // result set was created.
            try
            {
                rs.close();
            }
            catch (Throwable ex)
            {
            }
            try
            {
                st.close();
            }
            catch (Throwable ex)
            {
            }
        }

        // Both caches are replaced even when loading failed.
        client.getDataCache().setResourceMemberships(resourceMemberships);
        client.setMemberShips(allResourceMembers);
    }

}
