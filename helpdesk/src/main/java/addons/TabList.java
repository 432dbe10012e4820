/*
 * Fills a table addon definition from a Properties set: data source, helpdesk reference field,
 * foreign reference field, displayed columns, table relations and an optional help file. The
 * constructor sets defaults, and setProperties may replace the help file. Numbered keys
 * ShowColumn1, ShowColumn2, … and TableReferenz1, … are read in order until crack or twoFieldCrack
 * returns null, so a gap in the numbering ends that list.
 */
package addons;

import com.inet.helpdesk.dialogs.HelpDeskDialog;
import com.inet.helpdesk.util.ConfigurationDefinition;

import java.util.Properties;

public class TabList extends ConfigurationDefinition
{
    public TabList()
    {
        setHelpFile( "HDS_Addon" );
        setDisplayComponentTyp( 1 );
    }

    public void setProperties( Properties props )
    {
        //Pflichtfelder setzen
        setDatasourceName( props.getProperty( "DatasourceName" ) );

        // If the field is not found under the name given, it is looked up again by its real name;
        // it must resolve under one of the two.
        String[] hdFeld = HelpDeskDialog.getDBFieldIdentifier( props.getProperty( "HelpDeskReferenzField" ) );
        if( hdFeld == null )
        {
            hdFeld = HelpDeskDialog.getDBFieldIdentifier( HelpDeskDialog.getRealName( props.getProperty( "HelpDeskReferenzField" ) ) );
        }
        setHelpDeskReferenzField( hdFeld[0],
                                  hdFeld[1] );

        String[] foreignRefFeld = crack( props.getProperty( "ForeignReferenzField" ) );
        setTableReferenzField( foreignRefFeld[0],
                               foreignRefFeld[1] );

        //Anzuzeigende Felder
        String[] spalte;
        int count = 1;
        // count++ is a post-increment, so the first key read is ShowColumn1 and the next loop
        // iteration reads ShowColumn2.
        while( ( spalte = crack( props.getProperty( "ShowColumn" + count++ ) ) ) != null )
        {
            // A missing first part defaults to the foreign reference field's first part, and a
            // missing third part copies the second.
            if( spalte[0] == null )
                spalte[0] = foreignRefFeld[0];
            if( spalte[2] == null )
                spalte[2] = spalte[1];

            addDisplayColumn( spalte[0],
                              spalte[1],
                              spalte[2] );
        }

        //Tabellenbeziehungen
        count = 1;
        while( ( spalte = twoFieldCrack( props.getProperty( "TableReferenz" + count++ ) ) ) != null )
        {
            setRelation( spalte[0],
                         spalte[1],
                         spalte[2],
                         spalte[3] );
        }

        String hilfe = props.getProperty( "HelpFile" );
        if( hilfe != null )
            setHelpFile( hilfe );
    }

}
