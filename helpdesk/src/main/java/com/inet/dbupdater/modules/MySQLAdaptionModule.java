package com.inet.dbupdater.modules;

import com.inet.dbupdater.databases.IDatabaseInfos;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory;

/**
 * Anpassungen für Installationen der OPA Version auf MYSQL
 */
public class MySQLAdaptionModule implements IPatcherModul
{

    /**
     * Anpassung der BC_Database Nodes für MySQL
     * 
     * {@inheritDoc}
     * 
     */
    @Override
    public Node patchNode( Node node, IDatabaseInfos dbReference )
    {
        // liegt ein primary index vor bei mysql muss der index name primary benutzt werden
        if( node != null && node.getName() == NodeFactory.TAG.index
            && "true".equals( node.getParameter( IDatabaseInfos.INDEX_PARAM.isprimarykey.name() ) ) )
        {
            // Only index nodes whose isprimarykey parameter is exactly the string "true" get here;
            // their index_name becomes PRIMARY, whatever name the source database reported.
            node.readParameter( IDatabaseInfos.INDEX_PARAM.index_name.name(), "PRIMARY" ); // Default für Primary
                                                                                           // Schlüssel bei MYSQL
        }
        // Rückgabewerte für Spaltendatentypen sind bei MYSQL abweichend von denen die der Orathreiber liefert
        if( node != null && node.getParent() != null
            && node.getParent().getName() == NodeFactory.TAG.function
            && node.getName() == NodeFactory.TAG.column )
        {
            // Only column nodes directly under a function node are lowercased; columns of tables
            // and other nodes keep the type name as reported.
            String typeparam = node.getParameter( IDatabaseInfos.FUNCTION_COLUMN_PARAM.type_name.name() );
            // type Name soll grundsätzlich kleingeschrieben sein es werden nur Funktionen betrachtet daher greift dies
            // hier
            if( typeparam != null )
            {
                node.readParameter( IDatabaseInfos.FUNCTION_COLUMN_PARAM.type_name.name(),
                                    node.getParameter( IDatabaseInfos.FUNCTION_COLUMN_PARAM.type_name.name() ).toLowerCase() );
            }
        }

        // The same node instance is returned, changed in place; a null node passes through
        // unchanged.
        return node;
    }

    /**
     * Speicher sauber machen
     * 
     * {@inheritDoc}
     * 
     */
    @Override
    public void clean()
    {
    }

}
