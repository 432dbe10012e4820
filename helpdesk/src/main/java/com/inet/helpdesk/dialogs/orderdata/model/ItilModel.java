/*
 * Holds one ITIL ticket type with id, name and info text, plus master, protected, deleted and
 * sub-ticket-closing flags. The id is also its key, and ordering groups types by master flag
 * before comparing names.
 */
package com.inet.helpdesk.dialogs.orderdata.model;

import com.inet.helpdesk.core.model.ImageDisplayables;
import com.inet.helpdesk.core.model.ItilType;

import inet.HelpDeskClient;

public class ItilModel extends ImageDisplayables implements Comparable<ItilModel>, ItilType
{
    private final int itilId;
    private String name;
    private boolean isMasterTyp;
    private boolean finishSubTickets;
    private boolean isProtectedType;
    private boolean deleted;
    private String info;

    public ItilModel( final int itilId )
    {
        this.itilId = itilId;
    }

    @Override
    public boolean isMasterType()
    {
        return isMasterTyp;
    }
    
    public void setMasterType( boolean masterType )
    {
        isMasterTyp = masterType;
    }

    @Override
    public boolean closeOfSubTickets()
    {
        // Finishing sub-tickets only counts for master types, so setFinishSlaves(true) on a
        // non-master type still yields false.
        return isMasterTyp && finishSubTickets;
    }

    public void setFinishSlaves( boolean finishSlaves )
    {
        finishSubTickets = finishSlaves;
    }

    @Override
    public boolean isProtectedType()
    {
        return isProtectedType;
    }
    
    public void setProtectedType( boolean protectedType )
    {
        isProtectedType = protectedType;
    }

    @Override
    public int getItilId()
    {
        return itilId;
    }

    @Override
    public String getName()
    {
        return name;
    }

    public void setName( String name )
    {
        this.name = name;
    }

    @Override
    public boolean isDeleted()
    {
        return deleted;
    }

    @Override
    public void setDeleted( boolean deleted )
    {
        this.deleted = deleted;
    }

    public String getInfo()
    {
        return info;
    }
    
    public void setInfo( String info )
    {
        this.info = info;
    }

    @Override
    public int compareTo( final ItilModel itilModel )
    {
        // Types with the same master flag compare as 0 for the same id, otherwise by collated
        // name. With different flags the non-master type sorts first: a non-master compared with a
        // master returns -1, and the reverse returns 1.
        if ( isMasterType() == itilModel.isMasterType() )
        {
            if( getItilId() == itilModel.getItilId() )
            {
                return 0;
            }
            return HelpDeskClient.getCollator().compare( getName(), itilModel.getName() );
        }
        if( itilModel.isMasterType() )
        {
            return -1;
        }
        return 1;
    }

    @Override
    public int getKey()
    {
        return getItilId();
    }

}
