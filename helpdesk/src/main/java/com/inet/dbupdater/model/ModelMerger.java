package com.inet.dbupdater.model;

import com.inet.dbupdater.databases.DatabaseInfoFactory;
import com.inet.dbupdater.databases.IDatabaseInfos;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Merges the provided models to one main {@link Node} instance.<br>
 * Children of the models that match each other are merged recursively, all other children are copied. Each model is
 * first extended to the highest available parent in the hierarchy, so that the models are merged from a common root
 * element.<br>
 * Some element types as tables, functions, triggers and procedures require unique assignment unless entity merges are
 * allowed. They will be merged, if they are the same or throw an exception if they differ.
 */
public class ModelMerger {

    private NodeFactory factory;

    private boolean allowEntityMerge;

    /**
     * Initialize the merger with the info if entities may be merged.
     *
     * @param allowEntityMerge boolean, true if the merger may merge entities.
     */
    public ModelMerger(boolean allowEntityMerge) {
        this.factory = new NodeFactory();
        this.allowEntityMerge = allowEntityMerge;
    }

    /**
     * Provide a wrapper for the provided nodes to merge them to one root element, so that it is possible to run
     * different merge tasks on the information.
     *
     * @param first the first Node to merge
     * @param toMerge the further Nodes to merge into the first one
     * @return Node that can be used as {@link ComplexNode} for further merges
     */
    public Node merge(Node first, Node... toMerge) {
        // With nothing to merge, the first node is returned as is: not copied and not lifted to
        // its dbupdater ancestor.
        if (toMerge == null || toMerge.length == 0) {
            return first;
        }
        // Every model is lifted to its top element first so that both roots carry the same tag;
        // mergeNode rejects roots with different tags. Lifting may attach a parentless input node
        // to a newly created parent.
        Node merged = fillPath(first);
        for (Node newMerge : toMerge) {
            Node model = fillPath(newMerge);
            // The fold runs left to right: inputs a, b, c give merge(merge(a, b), c). Each step
            // builds new nodes, so children of the models are not moved.
            merged = mergeNode(merged, model);
        }
        return merged;
    }

    /**
     * Merge the nodes to a new node that has the same type but a combination of the child-nodes. The merge is allowed
     * only if the node types match and the merge validity check passes.
     *
     * @param node1 the first node to be merged
     * @param node2 the second one of the nodes to be merged
     * @return the merge of both nodes
     */
    private Node mergeNode(Node node1, Node node2) {
        if (node1.getName() != node2.getName()) {
            throw new IllegalArgumentException("Missmatch in node type: " + node1.getName() + " vs " + node2.getName());
        }
        // The check runs at every level of the recursion, so nested tables or functions are
        // checked too.
        checkMergeValidity(node1, node2);
        // This is a shallow copy with parameters and content only; children are attached below as
        // merged or deep-copied nodes.
        Node copy = copy(node1, false);
        Set<Node> children2 = new HashSet<>(node2.getAllChildren());
        for (Node child1 : node1.getAllChildren()) {
            // All comparators return non-zero for different tags, so only children with the same
            // tag can pair up.
            Comparator<Node> comparator = getNodeComparator(child1.getName());
            // The first match in set iteration order wins, so when several children of node2
            // match, which one pairs up is not fixed.
            for (Node child2 : children2) {
                int result = comparator.compare(child1, child2);
                if (result == 0) {
                    Node childCopy = mergeNode(child1, child2);
                    copy.addChild(childCopy);
                    // Removing from the set being iterated is valid only because the loop breaks
                    // right after it. Each child of node2 is consumed at most once.
                    children2.remove(child2);
                    child1 = null;
                    break;
                }
            }
            // Unmatched children of node1 are added first, followed by the leftover children of
            // node2.
            if (child1 != null) {
                copy.addChild(copy(child1, true));
            }
        }
        for (Node remaining : children2) {
            copy.addChild(copy(remaining, true));
        }
        return copy;
    }

    /**
     * Check if the merge of the nodes is allowed. If entity merges are not allowed, functions, tables, procedures and
     * triggers may only be merged if they are equal.
     *
     * @param node1 Node, the first node to merge
     * @param node2 Node, the second node to merge
     */
    private void checkMergeValidity(Node node1, Node node2) {
        NodeFactory.TAG tag = node1.getName();
        // With entity merges allowed, no node is checked.
        if (allowEntityMerge) {
            switch (tag) {
                default:
                    break;
            }
        } else {
            switch (tag) {
                case function:
                case table:
                case procedure:
                case trigger:
                    // the nodes must be equal so that no entity is changed
                    Node diff = new Diff(node1, node2).run();
                    if (diff != null) {
                        throw new IllegalStateException("Merge failed! The unique enitity '" + node1.getKeyValueOriginalCase() +
                            "' of type " + tag.name().toUpperCase() + " is present in both models, but is different.");
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Create a copy of the node without links to it's children unless the deepCopy-param is set to true. A new node of
     * the same type is created, the defined parameters and text content is set on it and if requested the children are
     * also copied.
     *
     * @param node Node, the node to copy
     * @param deepCopy boolean, true if the children must be copied too
     * @return Node - the copy of the provided node
     */
    private Node copy(Node node, boolean deepCopy) {
        // Parameters and content pass through readParameter and readString so that subclass
        // parsing applies. The copy has no parent, and state and diff references are not taken
        // over.
        Node copy = factory.createNode(node.getName().toString());
        AttributeMap<String> attributes = node.getAttributeMap();
        if (attributes != null) {
            for (Map.Entry<Object, String> e : attributes.entrySet()) {
                copy.readParameter(e.getKey().toString(), e.getValue());
            }
        }
        String content = node.getContent();
        if (content != null) {
            copy.readString(content);
        }
        if (deepCopy) {
            for (Node child : node.getAllChildren()) {
                copy.addChild(copy(child, true));
            }
        }
        return copy;
    }

    /**
     * Check the defined node's parent and follow its full path until the &lt;dbupdater&gt; element is reached or no unambiguous parent element exists.
     *
     * @param node Node, the entity whose parent should be taken
     * @return Node, the dbupdater node or the highest element in the model that has a path to it.
     */
    private Node fillPath(Node node) {
        // An existing parent is always followed; only a parentless node gets a parent created from
        // the DTD.
        while(node.getName() != NodeFactory.TAG.dbupdater) {
            Node parent = node.getParent();
            if(parent == null) {
                List<List<NodeFactory.TAG>> parentsList = SimpleDTD.getParents(node.getName());
                // More than one possible parent path makes the lift ambiguous, so the merge is
                // refused.
                if(parentsList.size() > 1) {
                    throw new IllegalArgumentException("The merge structure is ambiguous since the element '" + node.getName() + "' can appear in different contexts.");
                }
                List<NodeFactory.TAG> parents = parentsList.get(0);
                // An empty path means the element is itself a top element; it is returned even
                // though it is not a dbupdater.
                if(parents.size() == 0) {
                    return node;
                }
                // The last entry of the path becomes the direct parent, and the loop then treats
                // that new, parentless node the same way. addChild sets the parent of the input
                // node and throws if the parent type does not allow it.
                NodeFactory.TAG parentName = parents.get(parents.size() - 1);
                Node parentNode = new NodeFactory().createNode(parentName.toString());
                parentNode.addChild(node);
                node = parentNode;
            } else {
                node = parent;
            }
        }
        return node;
    }

    /**
     * Returns the comparator to be used for the defined node-name. Complex entities like version and database need
     * own comparators and simple entities like procedure may use the content-comparator while all other nodes can be
     * simply checked if parameters match.
     *
     * @param tag NodeFactory.TAG, the name of the node type
     * @return Comparator that can identify similar entities for that type
     */
    private Comparator<Node> getNodeComparator(NodeFactory.TAG tag) {
        switch (tag) {
            // these nodes can be simply checked if their content is equal
            case procedure:
            case sql:
            case modules:
            case startvalue:
            case condition:
            case data:
            case customscripts:
                return new NodeWithContentComparator();
            // versions are compared by their condition
            case version:
                return new NodeVersionComparator();
            // databases are compared by the type detected from their product name
            case database:
                return new NodeDatabaseComparator();
            default:
                return new NodeComparator();
        }
    }

    /**
     * A comparator that compares only versions. Two versions match only if each of them has exactly one condition
     * child and the contents of these conditions are the same.
     */
    private static class NodeVersionComparator extends NodeWithContentComparator {

        /**
         * {@inheritDoc}
         */
        @Override
        public int compare(Node o1, Node o2) {
            List<? extends Node> c1list = o1.getChildren(NodeFactory.TAG.condition);
            List<? extends Node> c2list = o2.getChildren(NodeFactory.TAG.condition);
            // Different condition counts order by count.
            if(c1list.size() != c2list.size()) {
                return c1list.size() - c2list.size();
            }
            // With zero or several conditions two versions never match, so such versions are
            // always copied rather than merged.
            if(c1list.size() != 1) {
                return -1;
            }
            Node condition1 = c1list.get(0);
            Node condition2 = c2list.get(0);
            return super.compare(condition1, condition2);
        }
    }

    /**
     * A comparator that compares nodes depending on their text content.
     */
    private static class NodeWithContentComparator implements Comparator<Node> {

        /**
         * {@inheritDoc}
         */
        @Override
        public int compare(Node o1, Node o2) {
            if (o1.getName() != o2.getName()) {
                return o1.getName().ordinal() - o2.getName().ordinal();
            }
            String content1 = o1.getContent();
            String content2 = o2.getContent();
            // Content is compared trimmed but case-sensitively, so "  SELECT 1\n" matches "SELECT
            // 1". Null content orders after non-null content, and two nulls match.
            return content1 != null ? content2 != null ? content1.trim().compareTo(content2.trim()) : -1
                    : content2 != null ? 1 : 0;
        }
    }

    /**
     * This comparator compares to database nodes by checking their product names one to another. Most database drivers
     * use the same product name for their different versions.
     */
    private static class NodeDatabaseComparator implements Comparator<Node> {

        @Override
        public int compare(Node o1, Node o2) {
            if (o1.getName() != o2.getName()) {
                return o1.getName().ordinal() - o2.getName().ordinal();
            }
            String dbms1 = o1.getParameter(IDatabaseInfos.DATABASE_PARAM.productname.name());
            String dbms2 = o2.getParameter(IDatabaseInfos.DATABASE_PARAM.productname.name());
            // Nodes match when their product names map to the same type, even if the strings
            // differ.
            int type1 = DatabaseInfoFactory.getDatabaseType(dbms1);
            int type2 = DatabaseInfoFactory.getDatabaseType(dbms2);
            return type1 - type2;
        }

    }

    /**
     * A comparator that compares two nodes only by checking their key values.
     */
    private static class NodeComparator implements Comparator<Node> {

        @Override
        public int compare(Node o1, Node o2) {
            if (o1.getName() != o2.getName()) {
                return o1.getName().ordinal() - o2.getName().ordinal();
            }
            // Only o1's key parameter names are used. A null key list, or every key absent on both
            // sides, gives 0, so such nodes with the same tag always match.
            String[] keys = o1.getKeyParamNames();
            if(keys != null) {
                for(String key: keys) {
                    String value1 = o1.getParameter(key);
                    String value2 = o2.getParameter(key);
                    if(value1 == null || value2 == null) {
                        if(value1 != null || value2 != null) {
                            // A key present on only one side orders the side without it first.
                            return value1 == null ? -1 : 1;
                        }
                        continue;
                    }
                    // Key values compare case-insensitively, so a name Users matches USERS.
                    int result = value1.toLowerCase().compareTo(value2.toLowerCase());
                    if(result != 0) {
                        return result;
                    }
                }
            }
            return 0;
        }
    }
}
