package com.inet.dbupdater.modules;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.inet.dbupdater.databases.DatabaseInfoFactory;
import com.inet.dbupdater.databases.IDatabaseInfos;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory;

/**
 * Holds the patcher modules: each under the name of the database product it is for, or under null for all
 * databases. Modules named in a model's <code>modules</code> elements (class names) are added by {@link #scanModel(Node)}.
 */
public class ModuleFactory {

    private final Map<String, List<IPatcherModul>> modules = new LinkedHashMap<>();

    /**
     * @param databaseType the product name the module is for, or null for all databases
     * @param modul the module
     */
    public void addModul( String databaseType, IPatcherModul modul ) {
        modules.computeIfAbsent( databaseType == null ? null : databaseType.toLowerCase(), k -> new ArrayList<>() ).add( modul );
    }

    /**
     * Adds the modules that the model names, one class name a line in each <code>modules</code> element.
     * @param model the model, may be null
     */
    public void scanModel( Node model ) {
        if( model == null ) {
            return;
        }
        if( model.getName() == NodeFactory.TAG.modules ) {
            List<String> lines = model.getContentLines();
            if( lines != null ) {
                Node database = model.getParent();
                String product = database == null ? null : database.getParameter( IDatabaseInfos.DATABASE_PARAM.productname.name() );
                for( String line : lines ) {
                    String className = line.trim();
                    if( className.isEmpty() ) {
                        continue;
                    }
                    try {
                        addModul( product, (IPatcherModul)Class.forName( className ).getDeclaredConstructor().newInstance() );
                    } catch( ReflectiveOperationException | ClassCastException e ) {
                        throw new IllegalArgumentException( "Invalid updater module: " + className, e );
                    }
                }
            }
        }
        for( Node child : model.getAllChildren() ) {
            scanModel( child );
        }
    }

    /**
     * @param dbInfos the database
     * @return the modules for all databases followed by those for the database's product
     */
    public List<IPatcherModul> getModules( IDatabaseInfos dbInfos ) {
        List<IPatcherModul> result = new ArrayList<>( modules.getOrDefault( null, new ArrayList<>() ) );
        for( Map.Entry<String, List<IPatcherModul>> entry : modules.entrySet() ) {
            String type = entry.getKey();
            if( type != null && dbInfos != null && DatabaseInfoFactory.getDatabaseType( type ) == dbInfos.getTypeID() ) {
                result.addAll( entry.getValue() );
            }
        }
        return result;
    }

    /**
     * @return all modules
     */
    public List<IPatcherModul> getAllModules() {
        List<IPatcherModul> result = new ArrayList<>();
        modules.values().forEach( result::addAll );
        return result;
    }
}
