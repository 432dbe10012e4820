package com.inet.dbupdater.modules;

import java.util.ArrayList;
import java.util.List;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.model.Node;

/**
 * Runs the patcher modules over every node of a model, parents before their children.
 */
public class ModulesRunner {

    private final ModuleFactory factory;

    /**
     * @param factory holds the modules
     */
    public ModulesRunner( ModuleFactory factory ) {
        this.factory = factory;
    }

    /**
     * @param model the model to adapt in place, may be null
     * @param dbInfos the database the model is applied to
     */
    public void run( Node model, DatabaseInfos dbInfos ) {
        if( model == null ) {
            return;
        }
        List<IPatcherModul> modules = factory.getModules( dbInfos );
        if( !modules.isEmpty() ) {
            patch( model, modules, dbInfos );
        }
    }

    private void patch( Node node, List<IPatcherModul> modules, DatabaseInfos dbInfos ) {
        for( IPatcherModul modul : modules ) {
            node = modul.patchNode( node, dbInfos );
        }
        for( Node child : new ArrayList<Node>( node.getAllChildren() ) ) {
            patch( child, modules, dbInfos );
        }
    }

    /**
     * Resets all modules.
     */
    public void clean() {
        factory.getAllModules().forEach( IPatcherModul::clean );
    }
}
