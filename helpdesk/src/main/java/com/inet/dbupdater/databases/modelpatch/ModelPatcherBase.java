package com.inet.dbupdater.databases.modelpatch;

import java.util.ArrayList;

import com.inet.dbupdater.model.Node;

/**
 * Walks the model and lets {@link #replaceNode(Node)} adapt each node; without an override nothing changes.
 */
public class ModelPatcherBase implements IModelPatcher {

    @Override
    public void patchModel( Node model ) {
        if( model == null ) {
            return;
        }
        Node replaced = replaceNode( model );
        Node parent = model.getParent();
        if( replaced != model && parent != null ) {
            parent.replaceChild( model, replaced );
            replaced.setParent( parent );
        }
        for( Node child : new ArrayList<Node>( replaced.getAllChildren() ) ) {
            patchModel( child );
        }
    }

    /**
     * @param toReplace the node
     * @return the node to use instead, or the node itself
     */
    public Node replaceNode( Node toReplace ) {
        return toReplace;
    }
}
