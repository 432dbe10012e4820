package com.inet.helpdesk.db;

/**
 * Memberhips of User are stored inside this Objetct
 *
 */
public class ResourceMembershipModel
{

    /**
     * The member and resource ids are fixed; new models default to valid with write access.
     */
    private final int resource;

    private final int member;

    private boolean valid = true;

    private boolean writeAccess = true;

    public ResourceMembershipModel(int member, int resource)
    {
        this.member = member;
        this.resource = resource;
    }

    public int getMember()
    {
        return member;
    }

    public int getResource()
    {
        return resource;
    }

    public boolean hasWriteAccess()
    {
        return writeAccess;
    }

    public void setWriteAccess(boolean writeAccess)
    {
        this.writeAccess = writeAccess;
    }

    /**
     * only valid if the model is not deleted
     *
     * @return
     */
    public boolean isValid()
    {
        return valid;
    }

    /**
     * set the valid status
     *
     * @param valid
     */
    public void setValid(boolean valid)
    {
        this.valid = valid;
    }

}
