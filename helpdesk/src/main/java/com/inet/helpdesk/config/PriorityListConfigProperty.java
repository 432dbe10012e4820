package com.inet.helpdesk.config;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.ConfigAction;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigCondition;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigRowAction;
import com.inet.config.structure.model.ItemListConfigProperty;
import com.inet.config.structure.model.UnitConfigProperty;
import com.inet.config.structure.provider.ConditionGenerator;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityManager;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.lib.json.Json;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Config property that represents a list of priorities. We can add new lines, edit and delete them.
 */
@JsonData
public class PriorityListConfigProperty extends ItemListConfigProperty
{
    /**
     * @param connectionFactory        the connection factory
     * @param settings                 the settings
     * @param translator               translator service that fits to the client locale
     */
    public PriorityListConfigProperty( ConnectionFactory connectionFactory, ConfigStructureSettings settings,
                                       Translator translator)
    {
        super( 0, "Priorities", "PRIORITIES",
               getObjectListValue( connectionFactory, settings ), null,
               createRowActions( settings, translator ) );
        // The default priority carries hide "true" and cannot be deleted.
        setDeleteDisabledCondition( new ConfigCondition( ConfigCondition.Operation.Equals, "hide", "true" ));
        setReloadAfterRowDeletion( true );
    }

    /**
     * Get the current values of the list of priorities.
     *
     * @param connectionFactory        the connection factory
     * @param settings                 the settings
     * @return priorities with each one having fields named <code>hide</code> and <code>allids</code>
     */
    static Object getObjectListValue( ConnectionFactory connectionFactory, ConfigStructureSettings settings)
    {
        List<Map<String, String>> changedValueRaw = settings.getChangedValue( "Priorities", List.class );
        if( changedValueRaw != null )
        {
            // Each row gets allids, a JSON array of the other rows' ids, so the client can reject
            // an id already in use. With ids 50, 51 and 52, row 51 gets ["50","52"]. remove drops
            // only the first match, so a duplicated id still appears once.
            List<String> idList = changedValueRaw.stream().map( v -> v.get( "id" ) ).collect( Collectors.toList() );
            changedValueRaw.forEach( m -> {
                List<String> idListWithoutMyself = new ArrayList<>( idList );
                idListWithoutMyself.remove( m.get( "id" ) );
                String idListJson = new Json().toJson( idListWithoutMyself );
                m.put( "allids", idListJson );
            } );
            // Rows are sorted by numeric id, highest first, matching the stored path below. A
            // non-numeric id throws NumberFormatException.
            Comparator<Map<String,String>> comparator = Comparator.comparing( e -> Integer.valueOf( e.get( "id" ) ) );
            return changedValueRaw.stream().sorted( comparator.reversed() ).collect( Collectors.toList() );
        }
        // else
        int defaultPrio = (Integer) Tickets.FIELD_PRIORITY_ID.getDefaultValue();
        List<PriorityVO> list = PriorityManager.getInstance().getAll( true ).stream().
                sorted( (o1, o2) -> Integer.compare(o2.getId(), o1.getId()) ).collect( Collectors.toList() );
        PriorityList cList = new PriorityList();
        cList.addAll( list );
        ArrayList<HashMap<String,String>> result = new ArrayList<>();
        List<String> idList = cList.stream().map( p -> ""+p.getId() ).collect( Collectors.toList() );
        // On this path every row shares one allids array that includes its own id.
        String allIds = new Json().toJson( idList );
        for( PriorityVO priority : cList )
        {
            HashMap<String, String> entry = convertToHashmap( priority, defaultPrio );
            if( defaultPrio == priority.getId() )
                entry.put( "hide", "true" );
            // Loaded rows are not new, so their id field stays disabled.
            entry.put( "isNewlyCreated", "false" );
            entry.put( "allids", allIds );
            result.add( entry );
        }
        return result;
    }

    /**
     * Convert the priority info into a hashmap that is ready to send to the client
     * @param priority the priority
     * @param defaultPrio the default priority id
     */
    private static HashMap<String, String> convertToHashmap( PriorityVO priority, int defaultPrio )
    {
        HashMap<String,String> result = new HashMap<>();
        result.put("PriBezeichnung", priority.getDisplayValue());
        result.put("EskaZeit", ""+priority.getEscalationTimeout());
        result.put("DeadLine", ""+priority.getDeadline());
        result.put("PriImage", priority.getImageName());
        result.put("IsDefault", ""+(priority.getId() == defaultPrio));
        result.put("id", ""+priority.getId());
        result.put("hide", "false");
        TicketValueIconConfigProperty.prepareConfigValueMapForIcons( result );
        return result;
    }

    /**
     * Converts a map into a list of priorities.
     * @param result the map that we want to convert
     * @return the priority list
     */
    public static PriorityList convertToList( HashMap<String, String>[] result )
    {
        PriorityList map = new PriorityList();
        for( HashMap<String, String> priority : result )
        {
            PriorityVO info = convertToEntry( priority );
            map.add( info );
        }
        return map;
    }

    /**
     * A missing id becomes -1. Timeout and deadline values that cannot be parsed fall back to 0.
     */
    private static PriorityVO convertToEntry( HashMap<String,String> priorityMap)
    {
        String id = priorityMap.get( "id" );
        if( id == null )
            id = "-1";
        int idNum = Integer.parseInt( id );
        String eskaZeitStr = priorityMap.get( "EskaZeit" );
        String deadLineStr = priorityMap.get( "DeadLine" );
        double eskaZeit = 0;
        try
        {
            eskaZeit = Double.parseDouble( eskaZeitStr );
        }
        catch( NumberFormatException ex )
        {
            //do nothing, double stays on 0
        }
        double deadLine = 0;
        try
        {
            deadLine = Double.parseDouble( deadLineStr );
        }
        catch( NumberFormatException ex )
        {
            //do nothing, double stays on 0
        }
        return new PriorityVO( idNum, priorityMap.get("PriBezeichnung"), eskaZeit, deadLine,
                               priorityMap.get("PriImage") );
    }

    private static ConfigRowAction[] createRowActions( ConfigStructureSettings settings, Translator translator)
    {
        //allids is important so we can always check if the priority id is unused
        List<String> allids = null;
        // The ids come from the first available source: pending edits, then the saved JSON value,
        // then the priority manager.
        List<Map<String, String>> changedValueRaw = settings.getChangedValue( "Priorities", List.class );
        if( changedValueRaw != null )
            allids = changedValueRaw.stream().map( v -> v.get( "id" ) ).collect( Collectors.toList() );
        else
        {
            //the property has not been changed in config, so we have the original config value or not even a value saved
            String prioritiesOrigValue = settings.getValue( "Priorities" );
            if( prioritiesOrigValue != null )
            {
                //we have a value, get the ids from the value
                PriorityList priorities = new Json().fromJson( prioritiesOrigValue, PriorityList.class );
                allids = priorities.stream().map( p -> "" + p.getId() ).collect( Collectors.toList() );
            }
            else
            {
                //no value, so we must look for all priorities
                allids = PriorityManager.getInstance().getAll( true ).stream().map( s -> "" + s.getId() ).collect( Collectors.toList() );
            }
        }
        //findout the first unused prio id for default
        int defaultPrio = 50;
        // The id suggested for a new row is the first unused id from 50 upward. If 50 and 51 are
        // taken, it is 52.
        while( allids.contains( ""+defaultPrio ) )
            defaultPrio++;

        //Also allids should not contain our own id, to provide validation
        String myId = settings.getValue( "id" );
        // Removing the row's own id keeps validation from flagging the row against itself.
        if( myId != null )
        {
            allids.remove( myId );
        }

        ConfigAction action = new ConfigAction( "priority.new", translator.translate( "AddPriority" ) );
        ConfigCategory category = new ConfigCategory( 0, "priority.new", translator.translate( "Priority" ), "ticket.values.priorities" );
        ArrayList<ConfigPropertyGroup> propertyGroups = new ArrayList<>();
        propertyGroups.add( new ConfigPropertyGroup( 0, "priority.new.group", "" ) );
        HashMap<String, List<ConfigProperty>> properties = new HashMap<>();
        List<ConfigProperty> propertyList = new ArrayList<>();
        properties.put( "priority.new.group", propertyList );
        ArrayList<ConfigConditionAction> conditions = new ArrayList<>();
        ConditionGenerator g = new ConditionGenerator();
        //enable the priority id fields if we have a new entry
        conditions.add( g.enableActionFor( g.createCondition().property( "isNewlyCreated" ).
                equals().value( "true" ), "id" )  );

        ConfigRowAction rowAction = new ConfigRowAction( action, null, category, propertyGroups, properties, conditions );


        // properties
        propertyList.add( propWith( "FixNumber", translator.translate( "PriID" ), "id", ""+defaultPrio ) );
        propertyList.add( propWith( "SimpleText", translator.translate( "PriBezeichnung" ), "PriBezeichnung", "" ) );
        List<UnitConfigProperty.Unit> units = new ArrayList<>();
        // Both time fields share this unit list, with factor 60 for minutes and 1 for hours.
        units.add( new UnitConfigProperty.Unit( 60, translator.translate( "mail.timer.minutes" ) ) );
        units.add( new UnitConfigProperty.Unit( 1, translator.translate( "mail.timer.hours") ) );
        propertyList.add(  new UnitConfigProperty( 0, "EskaZeit", "FloatNumber", translator.translate( "EskaZeit"), "8.0", null, units, null) );
        propertyList.add(  new UnitConfigProperty( 0, "DeadLine", "FloatNumber", translator.translate( "DeadLine"), "8.0", null, units, null) );
        ((List)propertyList).add( new TicketValueIconConfigProperty( 0, translator.translate( "PriImage" ), 2) );
        // New rows carry isNewlyCreated "true", which enables their id field. They are never
        // marked as default.
        propertyList.add( propWith( "Hidden", "isNewlyCreated", "isNewlyCreated", "true" ) );
        propertyList.add( propWith( "Hidden", "IsDefault", "IsDefault", "false" ) );
        // Passes the known ids to the new row so its id can be checked for uniqueness.
        propertyList.add( propWith( "Hidden", "allids", "allids", new Json().toJson( allids ) ) );
        return new ConfigRowAction[]{ rowAction };
    }
    
    private static ConfigProperty propWith( String type, String label, String keyName, String value )
    {
        return new ConfigProperty( 0, keyName, type, label, value, null, null );
    }

}
