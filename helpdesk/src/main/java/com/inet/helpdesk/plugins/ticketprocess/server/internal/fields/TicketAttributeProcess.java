/*
 * Ticket attribute under the key ticketprocess that holds a TicketProcess object and builds its
 * own field type instead of an automatic one. The field type shows the process name, or an empty
 * string for no process. It creates a search tag whose map data comes from the process manager
 * instance and whose private Tokenizer turns values into search tokens. End-user views of a slave
 * ticket read the master ticket, and copyValue returns the same instance.
 */
package com.inet.helpdesk.plugins.ticketprocess.server.internal.fields;

import com.inet.field.fieldtypes.FieldType;
import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttribute;
import com.inet.helpdesk.plugins.ticketprocess.server.api.TicketProcessManager;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcess;
import com.inet.helpdesk.plugins.ticketprocess.server.internal.TicketProcessManagerImpl;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.SearchTokenizer;
import com.inet.usersandgroups.api.FieldDisplayNameProvider;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The process of a ticket.
 */
public class TicketAttributeProcess extends TicketAttribute<TicketProcess>
{

    public static final String KEY = "ticketprocess";

    public TicketAttributeProcess()
    {
        super( KEY, null, FieldTypeFactory.custom() );
    }

    @Override
    public @Nonnull FieldType<TicketProcess> createFieldType()
    {
        return new FieldType<TicketProcess>( KEY, () -> getLabel() ) {
            @Override
            public @Nullable String getDisplayValue( @Nullable TicketProcess value )
            {
                if( value == null )
                {
                    return "";
                }
                return value.getName();
            }


            @Override
            public SearchTag createSearchTag( Supplier<String> labelProvider, FieldTypeFactory factory )
            {
                // The tag is of type StringMap, uses this attribute's Tokenizer and takes its
                // label lazily from getLabel, so the current label is used whenever the tag asks
                // for it.
                return new SearchTag( KEY, SearchDataType.StringMap, true, new Tokenizer(), 100, () -> TicketAttributeProcess.this.getLabel(), true )
                {
                    @Override
                    public @Nonnull String getDisplayValue( Object value )
                    {
                        if( value == null )
                        {
                            return "";
                        }
                        // Values reaching the tag are expected to be TicketProcess objects; the
                        // cast fails on anything else.
                        return ((TicketProcess)value).getName();
                    }

                    @Override
                    public @Nonnull Map<? extends Comparable<?>, String> getMapData()
                    {
                        // Map entries come from the shared manager instance at call time, so the
                        // tag reflects the processes known when it is asked.
                        return TicketProcessManagerImpl.INSTANCE.getSearchTagMapData();
                    }

                    @Override
                    public boolean showAlsoNonMapValues()
                    {
                        return true;
                    }
                };
            }
        };
    }

    @Override
    public @Nonnull TicketVOSingle getValueSourceForSlaveTicketForEnduser( @Nonnull TicketVOSingle master,
                                                                           @Nonnull TicketVOSingle slave )
    {
        return master;
    }

    @Override
    public TicketProcess copyValue( TicketProcess value )
    {
        return value;
    }

    @Override
    public String getLabel()
    {
        return FieldDisplayNameProvider.getDisplayNameFor( TicketProcessManager.MSG, getKey() );
    }

    private class Tokenizer implements SearchTokenizer
    {

        /**
         * Maps a value to tokens by the numeric type: type 1 expects the value already to be a
         * String and yields it, type 3 yields the process name, every other type yields nothing. A
         * null value gives a set holding one null for type 3 and an empty set otherwise, e.g.
         * (null, 3) gives {null} and (null, 1) gives {}.
         */
        @Override
        public @Nonnull Set<String> tokens( @Nullable Object value, int type )
        {
            if( value == null )
            {
                if( type == 3 )
                {
                    // Collections.singleton accepts null, so this set has size one with a null
                    // element.
                    return Collections.singleton( null );
                }
                return Collections.emptySet();
            }
            switch( type )
            {
                case 1:
                    return Collections.singleton( (String)value );
                case 3:
                    String name = ((TicketProcess)value).getName();
                    return Collections.singleton( name );
                default:
                    return Collections.emptySet();
            }
        }
    }
}
