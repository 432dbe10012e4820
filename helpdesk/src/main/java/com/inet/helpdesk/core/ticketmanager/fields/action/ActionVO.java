package com.inet.helpdesk.core.ticketmanager.fields.action;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.ticketmanager.fields.Deletable;
import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;
import com.inet.helpdesk.shared.model.Actions;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Action value object. The private no-argument constructor leaves all fields at default values.
 */
@JsonData
public class ActionVO extends FieldVO implements Deletable
{

    private String AktBezeichnung;
    private int Status;
    private boolean intern;
    private int PauschAdd;
    private int PauschSelekt;
    private double AktPauschale;
    private boolean geloescht;
    private int spezial;
    private boolean UserInVis;

    /**
     * Field values stay at their defaults here.
     */
    private ActionVO()
    {

    }

    /**
     * @param id of this action
     * @param name of this action
     * @param status id of this action
     * @param intern true if this action is intern
     * @param billingType of this action (ADD_HOURS (0), MULT_HOURS (1), LUMP_SUM (2), FIXED (3))
     * @param lumpSumType 0=do nothing, 1=set 0, 2=add soll to ist
     * @param flatCharge of this action only necessary if {@link #getBillingType()} is FIXED
     * @param deleted when this action was deleted
     * @param special value for special behavior the action may have
     * @param invisibleToUser true if this action is hidden from endusers
     */
    public ActionVO( int id, String name, int status, boolean intern, int billingType, int lumpSumType, double flatCharge,
            boolean deleted, int special, boolean invisibleToUser )
    {
        super( id );
        this.AktBezeichnung = name;
        this.Status = status;
        this.intern = intern;
        this.PauschAdd = billingType;
        this.PauschSelekt = lumpSumType;
        this.AktPauschale = flatCharge;
        this.geloescht = deleted;
        this.spezial = special;
        this.UserInVis = invisibleToUser;
    }

    /**
     * getter
     * 
     * @return the name of this action
     */
    @Override
    public String getDisplayValue()
    {
        return AktBezeichnung;
    }

    /**
     * getter
     * 
     * @return the status id of this action
     */
    public int getStatusID()
    {
        return Status;
    }

    /**
     * getter
     * 
     * @return the type of this action, which determines how the process time of this action will be saved into the
     *         ticket data. (ADD_HOURS (0), MULT_HOURS (1), LUMP_SUM (2), FIXED (3))
     */
    public int getBillingType()
    {
        return PauschAdd;
    }

    /**
     * getter
     * 
     * @return used when BillingType is equal LUMP_SUM
     */
    public int getLumpSumType()
    {
        return PauschSelekt;
    }

    /**
     * getter
     * 
     * @return only necessary when {@link #getBillingType()} is FIXED
     */
    public double getFixedCharge()
    {
        return AktPauschale;
    }

    /**
     * getter
     * 
     * @return for special server process
     */
    public int getSpecial()
    {
        return spezial;
    }

    /**
     * getter
     * 
     * @return the key of this action
     */
    public String getUniqueID()
    {
        // The key is the id as text, e.g. id 12 gives "12".
        return String.valueOf( getId() );
    }

    /**
     * getter
     * 
     * @return true if this action is only for Supporters, but not for Endusers
     */
    public boolean isInternal()
    {
        return intern;
    }

    /**
     * @return true if this is a Custom-Action (ID > 10)
     */
    public boolean istCustomAction()
    {
        // Strictly greater than 10, so id 10 itself is not custom.
        return getId() > 10;
    }

    /**
     * getter
     * 
     * @return true if this action was deleted
     */
    @Override
    public boolean isDeleted()
    {
        return geloescht;
    }

    /**
     * getter
     * 
     * @return true if this action is hidden from Endusers
     */
    public boolean isHidden()
    {
        return UserInVis;
    }

    /**
     * Shortcut to check if this {@link ActionVO} is the action of a {@link Actions#SYSTEMSTEPS system step}.
     * 
     * @return true if this is an action exclusive to a system step
     */
    @Deprecated
    public boolean isActionForSystemStep()
    {
        // Membership is checked against the fixed id set built from Actions.SYSTEMSTEPS.
        return SYSTEMSTEPS_IDS.contains( getId() );
    }

    /**
     * Shortcut, whether or not to set ticket to unread status for the endusers
     * 
     * @return true if unread status, else false
     */
    public boolean isSetUnreadForEnduser()
    {
        // Tests bit 0x80 of spezial. For example spezial 0xC0 sets this flag and the supporter
        // flag, while 0x40 sets only the supporter flag.
        return ( spezial & 0x80 ) > 0;
    }

    /**
     * Shortcut, whether or not to set ticket to unread status for the supporters
     * 
     * @return true if unread status, else false
     */
    public boolean isSetUnreadForSupporter()
    {
        // Tests bit 0x40 of spezial, independent of bit 0x80.
        return ( spezial & 0x40 ) > 0;
    }

    /**
     * Compares id, name, status, billing, lump-sum type, special, intern, deleted and hidden
     * flags. Objects of subclasses can also be equal.
     */
    @Override
    public boolean equals( Object obj )
    {
        if( !( obj instanceof ActionVO ) )
        {
            return false;
        }
        ActionVO other = (ActionVO)obj;
        return getId() == other.getId() //
               && Status == other.Status //
               && PauschAdd == other.PauschAdd //
               && PauschSelekt == other.PauschSelekt //
               && spezial == other.spezial //
               && intern == other.intern //
               && geloescht == other.geloescht //
               && UserInVis == other.UserInVis //
               && Objects.equals( AktBezeichnung, other.AktBezeichnung ) //
               && Objects.equals( getUniqueID(), other.getUniqueID() );
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ( AktBezeichnung == null ? 0 : AktBezeichnung.hashCode() );
        result = prime * result + ( getUniqueID() == null ? 0 : getUniqueID().hashCode() );
        long temp;
        temp = Double.doubleToLongBits( AktPauschale );
        result = prime * result + (int)( temp ^ ( temp >>> 32 ) );
        result = prime * result + PauschAdd;
        result = prime * result + PauschSelekt;
        result = prime * result + Status;
        result = prime * result + ( UserInVis ? 1231 : 1237 );
        result = prime * result + ( geloescht ? 1231 : 1237 );
        result = prime * result + ( intern ? 1231 : 1237 );
        result = prime * result + spezial;
        return result;
    }

    /**
     * Built once from Actions.SYSTEMSTEPS when the class is initialised.
     */
    private static final HashSet<Integer> SYSTEMSTEPS_IDS = new HashSet<>(
            Arrays.stream( Actions.SYSTEMSTEPS ).boxed().collect( Collectors.toList() ) );

    /**
    * Creates a copy of this {@link ActionVO} but with changed status and special value. Subclasses of
    * {@link ActionVO} must override this method.
    *
    * @param newStatusID of the target status
    * @param special new special value
    * @return the copied {@link ActionVO}
    * @throws UnsupportedOperationException The method must be overridden in case of inherited classes
    */
    public ActionVO copyActionWithChangedStatusAndSpecialFlag( int newStatusID, int special )
    {
        // The class must match exactly: any subclass that does not override this method throws, so
        // its extra state is never silently dropped.
        if( !getClass().equals( ActionVO.class ) )
        {
            throw new UnsupportedOperationException( "Must override this method in class " + getClass().getName() );
        }
        return basicCopyActionWithChangedStatusAndSpecialFlag( newStatusID, special );
    }

    /**
    * Creates a copy of this {@link ActionVO} but with changed status and special value. Is should be invoked only
    * from an instance of this object or {@link ActionVO#copyActionWithChangedStatusAndSpecialFlag(int, int)}
    *
    * @param newStatusID of the target status
    * @param special new special value
    * @return the copied {@link ActionVO}
    */
    protected final ActionVO basicCopyActionWithChangedStatusAndSpecialFlag( int newStatusID, int special )
    {
        // Everything but status and special is taken from this action, including id and deleted
        // flag. The result is always a plain ActionVO.
        return new ActionVO( getId(), getDisplayValue(), newStatusID, isInternal(), getBillingType(), getLumpSumType(),
                getFixedCharge(), isDeleted(), special, isHidden() );
    }
}
