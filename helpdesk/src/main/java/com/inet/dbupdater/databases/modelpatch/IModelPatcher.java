package com.inet.dbupdater.databases.modelpatch;

import com.inet.dbupdater.model.Node;

/**
 * Adapts a model scanned from a database to the form of the structure XML, e.g. the names a database gives its
 * primary keys.
 */
public interface IModelPatcher {

    /**
     * @param model the model to adapt in place, may be null
     */
    void patchModel( Node model );
}
