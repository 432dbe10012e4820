package com.inet.helpdesk.config;

import com.inet.helpdesk.shared.model.Field;

import java.util.HashMap;

/**
 * Mappt die Feldnamen mit den Alias aus den jeweiligen Produktinfo des Modules
 */
public class AliasMapper
{
    /**
     * Mit der Map wird der Name der Felder mit den Namen der Alias verglichen
     */
    private static final HashMap<String, String> FIELD_TO_ALIAS_NAMES = new HashMap<String, String>(){

        {
            // Keys must be lowercase because getAliasForFieldKey lowercases its input first.
            // auftragfreiN and bunfeldN share the alias auftragN, and zimmer, kostenstelle and
            // abteilung map to themselves.
            put( "auftragfrei1", "auftrag1" );
            put( "auftragfrei2", "auftrag2" );
            put( "auftragfrei3", "auftrag3" );
            put( "auftragfrei4", "auftrag4" );
            put( "auftragfrei5", "auftrag5" );
            put( "auftragfrei6", "auftrag6" );
            put( "auftragfrei7", "auftrag7" );
            put( "bunfeld1", "auftrag1" );
            put( "bunfeld2", "auftrag2" );
            put( "bunfeld3", "auftrag3" );
            put( "bunfeld4", "auftrag4" );
            put( "bunfeld5", "auftrag5" );
            put( "bunfeld6", "auftrag6" );
            put( "bunfeld7", "auftrag7" );
            put( "spezfeld", "kennung" );
            put( "frei1", "benutzer1" );
            put( "frei2", "benutzer2" );
            put( "frei3", "benutzer3" );
            put( "frei4", "benutzer4" );
            put( "frei5", "benutzer5" );
            put( "frei6", "benutzer6" );
            put( "gerfeld1", "geraet1" );
            put( "gerfeld2", "geraet2" );
            put( "gerfeld3", "geraet3" );
            put( "gerfeld4", "geraet4" );
            put( "gerfeld5", "geraet5" );
            put( "gerfeld6", "geraet6" );
            put( "gerfeld7", "geraet7" );
            put( "gerfeld8", "geraet8" );
            put( "gerfeld9", "geraet9" );
            put( "zimmer", "zimmer" );
            put( "kostenstelle", "kostenstelle" );
            put( "abteilung", "abteilung" );
        }
    };

    /**
     * Mit der Map wird der Alias der Felder mit den Datenbanknamen der Datenfelder verglichen
     */
    private static final HashMap<String, Field> ALIAS_TO_FIELD = new HashMap<String, Field>(){
        {
            // Lookup is case-sensitive and exact: aliases must be lowercase and carry no table
            // prefix.
            put( "auftrag1", Field.TICKETDATA_TICKETFIELD1 );
            put( "auftrag2", Field.TICKETDATA_TICKETFIELD2 );
            put( "auftrag3", Field.TICKETDATA_TICKETFIELD3 );
            put( "auftrag4", Field.TICKETDATA_TICKETFIELD4 );
            put( "auftrag5", Field.TICKETDATA_TICKETFIELD5 );
            put( "auftrag6", Field.TICKETDATA_TICKETFIELD6 );
            put( "auftrag7", Field.TICKETDATA_TICKETFIELD7 );
            put( "kennung", Field.TICKETDATA_SPECIALFIELD );
            put( "benutzer1", Field.USERDATA_USERFIELD1 );
            put( "benutzer2", Field.USERDATA_USERFIELD2 );
            put( "benutzer3", Field.USERDATA_USERFIELD3 );
            put( "benutzer4", Field.USERDATA_USERFIELD4 );
            put( "benutzer5", Field.USERDATA_USERFIELD5 );
            put( "benutzer6", Field.USERDATA_USERFIELD6 );
            put( "abteilung", Field.USERDATA_DEPARTMENT );
            put( "zimmer", Field.USERDATA_ROOM );
            put( "kostenstelle", Field.USERDATA_COSTCENTRE );
            put( "geraet1", Field.DEVICEDATA_DEVICEFIELD1 );
            put( "geraet2", Field.DEVICEDATA_DEVICEFIELD2 );
            put( "geraet3", Field.DEVICEDATA_DEVICEFIELD3 );
            put( "geraet4", Field.DEVICEDATA_DEVICEFIELD4 );
            put( "geraet5", Field.DEVICEDATA_DEVICEFIELD5 );
            put( "geraet6", Field.DEVICEDATA_DEVICEFIELD6 );
            put( "geraet7", Field.DEVICEDATA_DEVICEFIELD7 );
            put( "geraet8", Field.DEVICEDATA_DEVICEFIELD8 );
            put( "geraet9", Field.DEVICEDATA_DEVICEFIELD9 );
        }
    };

    /**
     * Liefert den Alias zu einem Datenfeldnamen. Ein Tabellenpräfix vor dem ersten Punkt wird ignoriert.
     * 
     * @param fieldName Name des Datenfelds
     * @return gibt den zugeordneten Alias zum Datenfeld zurück
     */
    public static String getAliasForFieldKey( String fieldName )
    {
        // A null or empty name is returned unchanged.
        if( fieldName != null && fieldName.length() > 0 )
        {
            String normalizedName = fieldName.toLowerCase();
            int index = normalizedName.indexOf( '.' );
            // Only text up to the first dot is dropped, and only if the dot is not at position 0.
            // Example: "Auftrag.AuftragFrei1" gives "auftragfrei1" and so "auftrag1"; "a.b.c" is
            // looked up as "b.c".
            if( index > 0 )
            {
                normalizedName = normalizedName.substring( index + 1 );
            }
            // An unknown name comes back as passed in, not lowercased and with its prefix kept.
            return FIELD_TO_ALIAS_NAMES.getOrDefault( normalizedName, fieldName );
        }
        return fieldName;
    }

    /**
     * Liefert das Datenfeld, das einem Alias als Referenz hinterlegt ist.
     * 
     * @param alias Alias. bsp: auftrag1 benutzer1
     * @return liefert das zugeordnete Datenfeld zu dem Alias z.b: Field.TICKETDATA_TICKETFIELD2
     */
    public static Field getFieldForAlias( String alias )
    {
        // Accepts a field name or an alias. An unknown name passes through in its original case,
        // so "Auftrag1" or "t.auftrag1" yields null below.
        alias = getAliasForFieldKey( alias );
        return ALIAS_TO_FIELD.get( alias );
    }
}
