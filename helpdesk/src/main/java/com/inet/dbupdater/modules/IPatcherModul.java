package com.inet.dbupdater.modules;

import com.inet.dbupdater.databases.IDatabaseInfos;
import com.inet.dbupdater.model.Node;

/**
 * A module that adapts each node of a model to the database it is applied to.
 */
public interface IPatcherModul {

    /**
     * @param node the node to adapt
     * @param dbReference the database the model is applied to
     * @return the adapted node
     */
    Node patchNode( Node node, IDatabaseInfos dbReference );

    /**
     * Forgets what the module collected from earlier models.
     */
    void clean();
}
