package com.inet.helpdesk.ticketmanager.internal;

import com.inet.config.ConfigValue;
import com.inet.error.PersistenceException;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.ticketmanager.TicketManipulatorBackdoor;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Generates consecutive ids for tickets and reaction steps, starting after the highest ids found in the database.
 *
 */
public class IDGenerator implements TicketManipulatorBackdoor.IDGeneratorBackdoor
{
    private AtomicInteger ticketIDGen;

    private AtomicInteger reaIDGen;

    private ConnectionFactory factory;

    private final ConfigValue<Integer> TICKET_START_ID = new ConfigValue<Integer>(HDConfigKeys.TICKET_START_TICKET_ID)
    {

        /**
         * {@inheritDoc}
         */
        @Override
        protected void setValue(String strValue) throws IllegalArgumentException
        {
            super.setValue(strValue);
            // The anonymous subclass is built during field initialisation, before the constructor
            // sets factory. Without this check, a config change at that point would make reset
            // fail on a null factory.
            if (IDGenerator.this.factory != null)
            {
                IDGenerator.this.reset();
            }
        }
    };

    /**
     * @param factory the factory for the database connections
     */
    public IDGenerator(ConnectionFactory factory)
    {
        this.factory = factory;
        reset();
    }

    /**
     * reinitilize the id generator
     */
    public synchronized void reset()
    {
        try (Connection con = factory.getConnection();
             Statement maxTicket = con.createStatement();
             ResultSet rs = maxTicket.executeQuery("SELECT max(BunID) from tblBuendel"))
        {
            // Evaluate last TicketID in database
            if (rs.next())
            {
                // max() on an empty table returns SQL NULL, which getInt reads as 0, so the first
                // id is 1.
                ticketIDGen = new AtomicInteger(rs.getInt(1));
            }
            else
            {
                ticketIDGen = new AtomicInteger(0);
            }
            // aus Konfiguration min TicketID holen ggf wird ID anhand von Konfiguration vergeben
            Integer minTicketId = TICKET_START_ID.get();
            // The next ticket id is at least the configured start id. Example: max 42 with start
            // 1000 sets the counter to 999, so the next id is 1000. Max 1500 with start 1000 makes
            // the next id 1501.
            ticketIDGen.set(Math.max(ticketIDGen.get(), minTicketId - 1));
            // Evaluate last RealizationID in database
            try (Statement maxReaStep = con.createStatement();
                 ResultSet rs2 = maxReaStep.executeQuery("SELECT max(ReaID) from tblRealisierung"))
            {
                if (rs2.next())
                {
                    // Reaction step ids have no configured minimum. They continue after the
                    // highest id in the database.
                    reaIDGen = new AtomicInteger(rs2.getInt(1));
                }
                else
                {
                    reaIDGen = new AtomicInteger(0);
                }
            }
        }
        catch (SQLException e)
        {
            throw new PersistenceException(e);
        }
    }

    /**
     * @return generate a new ticket id
     */
    public synchronized int generateNewTicketID()
    {
        catchUp( ticketIDGen, "SELECT max(BunID) from tblBuendel" );
        return ticketIDGen.incrementAndGet();
    }

    /**
     * The desktop client's commands insert tickets and steps with the ids that the database numbers
     * (tblBuendel.BunID and tblRealisierung.ReaID count up by themselves), past this generator: the
     * next id follows the highest one in the database as well.
     *
     * @param gen the counter of the last generated id
     * @param maxQuery the query for the highest id in the database
     */
    private void catchUp( AtomicInteger gen, String maxQuery )
    {
        try (Connection con = factory.getConnection();
             Statement st = con.createStatement();
             ResultSet rs = st.executeQuery( maxQuery ))
        {
            if( rs.next() && rs.getInt( 1 ) > gen.get() )
            {
                gen.set( rs.getInt( 1 ) );
            }
        }
        catch( SQLException e )
        {
            throw new PersistenceException( e );
        }
    }

    /**
     * @return the last generated ticket id, without generating a new one
     */
    public int getLastUsedTicketID()
    {
        return ticketIDGen.get();
    }

    /**
     * @return generate a new reaStep id
     */
    public synchronized int generateNewReaStepID()
    {
        catchUp( reaIDGen, "SELECT max(ReaID) from tblRealisierung" );
        return reaIDGen.incrementAndGet();
    }

    /**
     * Notify the generator that a transaction with the given id failed. This can be used to allow reuse of the id.
     * 
     * @param ticketID the failed id
     */
    public synchronized void transactionFailed(int ticketID)
    {
        // Only the most recently issued id is returned to the pool. Example: 7 then 8 issued, a
        // failure of 7 leaves the counter at 8 and 7 becomes a gap.
        if (ticketIDGen.get() == ticketID)
        {
            ticketIDGen.decrementAndGet();
        }
    }
}
