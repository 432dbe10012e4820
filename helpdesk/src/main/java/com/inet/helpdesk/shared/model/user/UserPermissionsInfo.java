/*
 * Holds one user's permissions as an int bitmask, plus two boolean flags for dispatcher and
 * resource member. Callers set the values, then query them: hasPermissons tests flags against the
 * mask, and isNamedUser combines the two booleans with a fixed subset of the flags. Each RECHT_
 * constant occupies exactly one bit, so constants can be OR-ed together into one mask.
 */
package com.inet.helpdesk.shared.model.user;

import com.inet.annotations.JsonData;

@JsonData
@Deprecated
public class UserPermissionsInfo {

    public static final int RECHT_OPTIONEN         = 0x00000001;

    public static final int RECHT_WISSEN           = 0x00000002;

    public static final int RECHT_BESTANDMAN       = 0x00000004;

    public static final int RECHT_USERS            = 0x00000008;

    public static final int RECHT_BERICHTE         = 0x00000010;

    public static final int RECHT_WISSEN_PRIVAT    = 0x00000020;

    public static final int RECHT_WISSEN_LOESCHEN  = 0x00000040;

    public static final int RECHT_TEXTBAUSTEINE    = 0x00000080;

    public static final int RECHT_BESTAND_NUR_LESEN    = 0x000000100;

    public static final int RECHT_DISP_NO_BEARB    = 0x00000200;

    public static final int RECHT_DISP_NO_LESEN    = 0x00000400;

    public static final int RECHT_ITIL_DEFINITION  = 0x00000800;

    public static final int RECHT_ITIL_PRODECTED   = 0x00001000;

    public static final int RECHT_SPEZIAL_USER     = 0x00002000;

    public static final int RECHT_ITIL_LINKING     = 0x00004000;

    public static final int RECHT_FREE_LINKING      = 0x00008000;

    public static final int RECHT_ALLE_AKTIONEN    = 0x00010000;

    public static final int RECHT_WISSEN_ALLEORTE  = 0x00020000;

    public static final int RECHT_VORLAGEN         = 0x00040000;

    public static final int RECHT_ALL_TICKETS_READ  = 0x00080000;

    public static final int RECHT_ALL_TICKETS_WRITE = 0x00100000;

    /**
     * Starts at 0, so until setPermissions is called, hasPermissons returns false for every
     * nonzero argument.
     */
    private int permissions = 0;

    private boolean dispatcher = false;

    private boolean resourceMember = false;

    public void setDispatcher( boolean dispatcher ) {
        this.dispatcher = dispatcher;
    }

    public void setPermissions( int permissions ) {
        this.permissions = permissions;
    }

    public int getPermissions() {
        return this.permissions;
    }

    public boolean isDispatcher() {
        return this.dispatcher;
    }

    /**
     * Requires every bit of rechte to be set, not just one. For example, with permissions 0x3 and
     * rechte 0x5, the AND gives 0x1, which is not 0x5, so the result is false. An argument of 0
     * always yields true.
     */
    public boolean hasPermissons( int rechte ) {
        return ( this.permissions & rechte ) == rechte;
    }

    /**
     * Determine if the user is a resource member of a ressource that support tickets
     * @param resourceMember
     */
    public void setResourceMember( boolean resourceMember ) {
        this.resourceMember = resourceMember;
    }

    /**
     * See {@link UserPermissionsInfo#setResourceMember(boolean)}
     * @return
     */
    public boolean isResourceMember() {
        return resourceMember;
    }

    /**
     * One matching bit from the pattern is enough. For example, permissions 0x2 (RECHT_WISSEN,
     * which is not in the pattern) gives false unless dispatcher or resourceMember is set.
     */
    public boolean isNamedUser() {
        return this.dispatcher || this.resourceMember || ( this.permissions & NAMED_USER_PATTERN ) > 0;
    }

    /**
     * The highest bit in the pattern is 0x100000, so the AND result is never negative and the ">
     * 0" test above is sound.
     */
    public static final int NAMED_USER_PATTERN =
                    RECHT_OPTIONEN | RECHT_BESTANDMAN | RECHT_USERS | RECHT_BERICHTE | RECHT_WISSEN_PRIVAT | RECHT_WISSEN_LOESCHEN | RECHT_TEXTBAUSTEINE
                                    | RECHT_ITIL_DEFINITION | RECHT_WISSEN_ALLEORTE | RECHT_VORLAGEN | RECHT_ALL_TICKETS_READ | RECHT_ALL_TICKETS_WRITE;

}
