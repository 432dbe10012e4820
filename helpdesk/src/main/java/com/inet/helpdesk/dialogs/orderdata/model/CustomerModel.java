/*
 * Holds one customer's id, name, comment, SLA priority, deleted flag and customer-specific value
 * string. Identity, hash code and key all come from the id alone, while sorting compares names
 * through one collator shared by all instances.
 */
package com.inet.helpdesk.dialogs.orderdata.model;

import com.inet.helpdesk.core.model.Customer;

import java.text.Collator;

/**
 * Datentr&auml;ger f&uuml;r den Nutzer einer Ressource.
 */
public class CustomerModel implements Comparable<CustomerModel>, Customer
{
    /**
     * Shared by every instance; setTextCollator replaces it for all later comparisons.
     */
    private static Collator textCollator = Collator.getInstance();

    private final int gebId;

    private boolean deleted;

    private int sla_priority;

    private String name;

    private String comment;

    private String customerSpecificValues;

    public CustomerModel( int gebId )
    {
        this.gebId = gebId;
    }

    /* (non-Javadoc)
     * @see com.inet.helpdesk.core.model.Customer#getCustomerId()
     */
    @Override
    public int getCustomerId()
    {
        return gebId;
    }

    /* (non-Javadoc)
     * @see com.inet.helpdesk.core.model.Customer#getName()
     */
    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public String toString()
    {
        return name; // Methode von Combobox verwendet
    }

    public void setName( String name )
    {
        this.name = name;
    }

    public String getComment()
    {
        return comment;
    }

    public void setComment( String comment )
    {
        this.comment = comment;
    }

    /* (non-Javadoc)
     * @see com.inet.helpdesk.core.model.Customer#isDeleted()
     */
    @Override
    public boolean isDeleted()
    {
        return deleted;
    }

    /* (non-Javadoc)
     * @see com.inet.helpdesk.core.model.Customer#setDeleted(boolean)
     */
    @Override
    public void setDeleted( boolean deleted )
    {
        this.deleted = deleted;
    }

    public int getSlaPriority()
    {
        return sla_priority;
    }

    public void setSlaPriority( int slaPriority )
    {
        sla_priority = slaPriority;
    }

    public String getCustomerSpecificValues()
    {
        return customerSpecificValues;
    }

    public void setCustomerSpecificValues( String customerSpecificValues )
    {
        this.customerSpecificValues = customerSpecificValues;
    }

    @Override
    public int compareTo( final CustomerModel customer )
    {
        // The id check comes first, so a customer compares equal to itself even with a null name.
        // Different ids whose names the collator treats as equal also give 0.
        if ( getCustomerId() == customer.getCustomerId() )
        {
            return 0;
        }
        return textCollator.compare( getName(), customer.getName() );
    }

    public static void setTextCollator( final Collator textCollator )
    {
        // A null argument is ignored and the current collator stays in use.
        if ( textCollator != null )
        {
            CustomerModel.textCollator = textCollator;
        }
    }

    @Override
    public boolean equals( Object object )
    {
        // Only the id counts, so renaming a customer leaves equality and hashCode unchanged, which
        // keeps it findable in hash-based collections.
        if ( ( object instanceof CustomerModel ) )
        {
            if ( getCustomerId() == ( (CustomerModel)object ).getCustomerId() )
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        // Consistent with equals: the id itself is the hash.
        return getCustomerId();
    }

    @Override
    public int getKey()
    {
        return getCustomerId();
    }
}
