/*
 * Builds the configuration list of ticket statuses and its "add status" form. Rows come from
 * unsaved changes of the "Statuses" value when present, otherwise from StatusManager. Each row
 * carries an "allids" JSON list of status ids plus icon data for the icon editor. The add form
 * proposes the first free id from 220 upward and lets the id be edited only on new rows.
 * convertToList turns the maps sent back by the client into StatusVO objects.
 */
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
import com.inet.config.structure.provider.ConditionGenerator;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;
import com.inet.helpdesk.core.ticketmanager.fields.status.StatusManager;
import com.inet.helpdesk.core.ticketmanager.fields.status.StatusVO;
import com.inet.lib.json.Json;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Status configuration
 *
 *
 */
@JsonData
public class StatusListConfigProperty extends ItemListConfigProperty
{

    /**
     * @param connectionFactory ignored
     * @param settings          the config settings
     * @param translator        translates texts
     */
    public StatusListConfigProperty( ConnectionFactory connectionFactory, ConfigStructureSettings settings, Translator translator )
    {
        // The row values and row actions are computed by static helpers because they must exist
        // before the super constructor runs.
        super( 0, "Statuses", "STATUSES", getObjectListValue( connectionFactory, settings ), null, createRowActions( settings, translator ) );
        // Rows whose hide is "true", which getObjectListValue sets for internal statuses, cannot
        // be deleted.
        setDeleteDisabledCondition( new ConfigCondition( ConfigCondition.Operation.Equals, "hide", "true" ) );
        setReloadAfterRowDeletion( true );
    }

    @SuppressWarnings("unchecked")
    static Object getObjectListValue( ConnectionFactory connectionFactory, ConfigStructureSettings settings )
    {
        // Unsaved edits take precedence over the stored statuses; their maps are modified in place
        // and returned.
        List<Map<String, String>> changedValueRaw = (List<Map<String, String>>)settings.getChangedValue( "Statuses", List.class );
        if( changedValueRaw != null )
        {
            // Each row gets the ids of all other rows as JSON; for rows with ids 1, 5 and 220, row
            // 5 gets ["1","220"]. remove drops only the first match, so a duplicated id still
            // appears once in its own list.
            List<String> allids = changedValueRaw.stream().map( map -> map.get( "id" ) ).collect( Collectors.toList() );
            changedValueRaw.forEach( m -> {
                List<String> list = new ArrayList<>( allids );
                list.remove( m.get( "id" ) );
                String value = new Json().toJson( list );
                m.put( "allids", value );
            } );
            // Sorted numerically by id, so "10" follows "9"; a missing or non-numeric id makes
            // Integer.valueOf throw.
            return changedValueRaw.stream().sorted( Comparator.comparing( e -> Integer.valueOf( e.get( "id" ) ) ) ).collect( Collectors.toList() );

        }

        // Stored statuses, internal ones included, are ordered by display value instead of id.
        List<StatusVO> list =
                            StatusManager.getInstance().getAll( true ).stream().sorted( Comparator.comparing( FieldVO::getDisplayValue ) ).collect( Collectors.toList() );

        // Unlike the changed-value path, every row shares one list holding all ids, its own
        // included.
        List<String> idList = list.stream().map( p -> p.getId() + "" ).collect( Collectors.toList() );
        String allIds = new Json().toJson( idList );

        ArrayList<HashMap<String, String>> result = new ArrayList<>();
        for( StatusVO status : list )
        {
            HashMap<String, String> entry = convertToHashmap( status );
            // Marks existing rows so that their id field stays locked; the add form sets this to
            // "true" for new rows.
            entry.put( "isNewlyCreated", "false" );
            // Internal statuses get hide "true", which disables their deletion; all others keep
            // the "false" set in convertToHashmap.
            if( status.isInternal() )
            {
                entry.put( "hide", "true" );
            }
            entry.put( "allids", allIds );
            result.add( entry );
        }
        return result;
    }

    private static HashMap<String, String> convertToHashmap( StatusVO status )
    {
        HashMap<String, String> result = new HashMap<>();
        result.put( "StatusBezeichnung", status.getDisplayValue() );
        result.put( "StaImage", status.getImageName() );
        result.put( "intern", status.isInternal() + "" );
        result.put( "id", status.getId() + "" );
        result.put( "hide", "false" );
        // Adds the icon entry under the icon property's key, giving the row's icon editor its
        // start value.
        TicketValueIconConfigProperty.prepareConfigValueMapForIcons( result );
        return result;
    }

    /**
     * Convert the config values into a list of status value objects
     * 
     * @param result the config values
     * @return list of statuses
     */
    public static List<StatusVO> convertToList( HashMap<String, String>[] result )
    {
        List<StatusVO> map = new ArrayList<>();
        for( HashMap<String, String> status : result )
        {
            StatusVO info = convertToEntry( status );
            map.add( info );
        }
        return map;
    }

    private static StatusVO convertToEntry( HashMap<String, String> statusMap )
    {
        // A row without an id becomes -1, and a non-numeric id makes parseInt throw. Any intern
        // value other than "true", null included, yields false.
        String id = statusMap.get( "id" );
        if( id == null )
        {
            id = "-1";
        }
        int idNum = Integer.parseInt( id );
        return new StatusVO( idNum, statusMap.get( "StatusBezeichnung" ), statusMap.get( "StaImage" ), false,
                             Boolean.parseBoolean( statusMap.get( "intern" ) ) );
    }

    @SuppressWarnings("unchecked")
    private static ConfigRowAction[] createRowActions( ConfigStructureSettings settings, Translator translator )
    {
        // Known ids come from unsaved edits, else from the stored "Statuses" JSON, else from
        // StatusManager.
        List<String> allids = null;
        List<Map<String, String>> changedValueRaw = (List<Map<String, String>>)settings.getChangedValue( "Statuses", List.class );
        if( changedValueRaw != null )
        {
            allids = changedValueRaw.stream().map( map -> map.get( "id" ) ).collect( Collectors.toList() );
        }
        else
        {
            String statusesOrigValue = settings.getValue( "Statuses" );
            if( statusesOrigValue != null )
            {
                StatusList statuses = new Json().fromJson( statusesOrigValue, StatusList.class );
                allids = statuses.stream().map( p -> p.getId() + "" ).collect( Collectors.toList() );
            }
            else
            {
                allids = StatusManager.getInstance().getAll( true ).stream().map( s -> s.getId() + "" ).collect( Collectors.toList() );
            }
        }

        // Proposes the first id from 220 upward that no status uses; with 220 and 221 taken, the
        // form suggests 222. This runs before the edited row's id is removed below, so that id is
        // never suggested either.
        int defaultStatus = 220;
        while( allids.contains( defaultStatus + "" ) )
        {
            defaultStatus++;
        }

        // The id of the row being edited is left out of the list handed to the form as allids.
        String myId = settings.getValue( "id" );
        if( myId != null )
        {
            allids.remove( myId );
        }

        ConfigAction action = new ConfigAction( "status.new", translator.translate( "AddStatus" ) );
        ConfigCategory category = new ConfigCategory( 0, "status.new", translator.translate( "Status" ), "ticket.settings.statuses" );
        ArrayList<ConfigPropertyGroup> propertyGroups = new ArrayList<>();
        propertyGroups.add( new ConfigPropertyGroup( 0, "status.new.group", "" ) );
        HashMap<String, List<ConfigProperty>> properties = new HashMap<>();
        List<ConfigProperty> propertyList = new ArrayList<>();
        properties.put( "status.new.group", propertyList );
        ArrayList<ConfigConditionAction> conditions = new ArrayList<>();
        ConditionGenerator g = new ConditionGenerator();
        // The id field is editable only while isNewlyCreated is "true", that is, on rows added
        // through this form.
        conditions.add( g.enableActionFor( g.createCondition().property( "isNewlyCreated" ).equals().value( "true" ), "id" ) );
        ConfigRowAction rowAction = new ConfigRowAction( action, null, category, propertyGroups, properties, conditions );

        propertyList.add( propWith( "FixNumber", translator.translate( "StatusID" ), "id", "" + defaultStatus ) );
        propertyList.add( propWith( "SimpleText", translator.translate( "StatusBezeichnung" ), "StatusBezeichnung", "" ) );
        // Type 0 is the status type, which ScaledTicketValueIcon looks up in StatusManager.
        propertyList.add( new TicketValueIconConfigProperty( 0, translator.translate( "StaImage" ), 0 ) );

        // Hidden values travel with the new row: it is marked as new and not internal, and it
        // carries the known ids as JSON.
        propertyList.add( propWith( "Hidden", "isNewlyCreated", "isNewlyCreated", "true" ) );
        propertyList.add( propWith( "Hidden", "intern", "intern", "false" ) );
        propertyList.add( propWith( "Hidden", "allids", "allids", new Json().toJson( allids ) ) );

        return new ConfigRowAction[]{ rowAction };
    }

    private static ConfigProperty propWith( String type, String label, String keyName, String value )
    {
        // Every generated field gets sort index 0 and no further options.
        return new ConfigProperty( 0, keyName, type, label, value, null, null );
    }
}
