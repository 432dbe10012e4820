package com.inet.dbupdater.model;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * base class for XML elements within the database model.
 */
public abstract class Node implements Cloneable {

    /**
     * logger
     */
    private static final Logger logger = LogManager.getLogger("DB Updater");

    /**
     * entity is new
     */
    public static final int STATE_NEW = 0;

    /**
     * entity will be changed
     */
    public static final int STATE_CHANGED = 1;

    /**
     * entity will be removed
     */
    public static final int STATE_REMOVED = 2;

    /**
     * the element should be always compare - the basic compare method is used.
     */
    public static final int COMPARE_ALWAYS = 0;

    /**
     * The element should be compared and attached. If it is different a record is added, if it is the same the element
     * is simply attached.
     */
    public static final int COMPARE_ATTACH = 1;

    /**
     * The element should not be compared. If the element (node + children) matches to a target state it should be
     * ignored. Else the entity is attached.
     */
    public static final int COMPARE_IGNORE = 2;

    /**
     * The element and all children should be included. If the node matches to a target state differences are ignored
     * unless one of the children is different. This type is used for data nodes.
     */
    public static final int COMPARE_INCLUDE = 3;

    /**
     * These comparators fix the output order in write(): child groups by tag name and parameters
     * by name, both case-insensitive with nulls last.
     */
    private final static Comparator<NodeFactory.TAG> TAG_COMPARATOR = new TagComparator();

    private final static Comparator<String> STRING_COMPARATOR = new StringCIComparator();

    /**
     * the parent element (null for the root-element only).
     */
    private Node parent;

    /**
     * the name of the node type.
     */
    private NodeFactory.TAG name;

    /**
     * holds all direct children.
     */
    private HashMap<NodeFactory.TAG, List<Node>> childList = new HashMap<NodeFactory.TAG, List<Node>>();

    /**
     * attributes that are assigned to node (i.e. parameters)
     */
    private AttributeMap<String> attributes;
    /**
     * entity that is source referenced by diff operation
     */
    private Node diffSource = null;

    /**
     * entity that is target referenced by diff operation
     */
    private Node diffTarget = null;

    /**
     * state of the node in combination with differ
     */
    private int state = STATE_NEW;

    /**
     * Abstract Constructor of a database element
     */
    protected Node() {
        // init() calls the abstract getAllowedChildren() before subclass field initializers have
        // run, so overrides must not depend on instance fields.
        init();
    }

    /**
     * initializes the DB node
     */
    private void init() {
        // initialize map with allowed children
        NodeFactory.TAG[] allowed = getAllowedChildren();
        // The key set of childList is the set of allowed child tags, and addChild accepts only
        // those. A null array allows no children at all.
        if (allowed != null) {
            for (NodeFactory.TAG tag : allowed) {
                childList.put(tag, new ArrayList<Node>());
            }
        }
    }

    /**
     * Called when creating a element if the tag is a valid tag.
     *
     * @param name of the element (tag name)
     */
    protected void setName(NodeFactory.TAG name) {
        // The name stays null until set here, and addChild looks up the child's list by this name.
        this.name = name;
    }

    /**
     * @param parent the node to set as parent to this node.
     */
    public void setParent(Node parent) {
        this.parent = parent;
    }

    /**
     * @param name the attribute name
     * @param value the value of the attribute (string)
     */
    public void readParameter(String name, String value) {
        // Parameters are created lazily. A node that never received one keeps a null map, which
        // equals() treats differently from the empty map dropParameter can leave behind.
        if (attributes == null) {
            attributes = new AttributeMap<String>();
        }
        attributes.put(name, value);
    }

    /**
     * @param name the name of the attribute to remove
     */
    public void dropParameter(String name) {
        if (attributes != null) {
            attributes.remove(name);
        }
    }

    /**
     * Reads the text content of the node. Does nothing by default.
     *
     * @param string the content of the XML string nodes
     */
    public void readString(String string) {
        // implement only if required
    }

    /**
     * Adds a child to this node. The type of the child must be allowed for this node.
     *
     * @param child the child of the element
     */
    public void addChild(Node child) {
        // Only the parent pointer moves; a previous parent still lists the child. Duplicates are
        // allowed and appended in insertion order.
        if (!childList.keySet().contains(child.getName())) {
            throw new IllegalArgumentException("An element of type '" + this.name
                    + "' cannot contain directly an element of type '" + child.getName() + "'");
        }
        child.setParent(this);
        List<Node> list = childList.get(child.getName());
        list.add(child);
    }

    /**
     * Remove a child's link to this node. The child must be of proper type and must be registered as child.
     * 
     * @param child Node, the child to remove
     */
    public void removeChild(Node child) {
        if (child != null && childList.keySet().contains(child.getName())) {
            List<Node> list = childList.get(child.getName());
            // List.remove uses the structural equals(), so the first equal child is removed, not
            // necessarily this instance. The removed node keeps its parent pointer. Null and tags
            // this node does not allow are ignored.
            list.remove(child);

        }
    }

    /**
     * Replace the old child with a new child node.
     * 
     * @param child Node the child to replace
     * @param newChild Node, the new child to set at this position.
     */
    public void replaceChild(Node child, Node newChild) {
        // newChild goes into the list of the old child's tag without a tag check and without its
        // parent being set. The lookup uses equals() as in removeChild, and a child that is not
        // found makes newChild appended.
        if (child != null && childList.keySet().contains(child.getName())) {
            List<Node> list = childList.get(child.getName());
            int index = list.indexOf(child);
            if (index >= 0) {
                list.set(index, newChild);
            } else {
                list.add(newChild);
            }
        }
    }

    /**
     * the allowed children of the element
     *
     * @return NodeFactory.TAG[] names of the allowed elements in this element.
     */
    public abstract NodeFactory.TAG[] getAllowedChildren();

    /**
     * The name of the node element as defined in XML
     *
     * @return the element name in table order
     */
    public NodeFactory.TAG getName() {
        return this.name;
    }

    /**
     * gets the parent of the node.
     *
     * @return Node, the direct parent of this node or null in case of a root-node.
     */
    public Node getParent() {
        return this.parent;
    }

    /**
     * @return List<? extends Node> - the children
     */
    public List<? extends Node> getChildren(NodeFactory.TAG type) {
        // Returns the live internal list, or null for a tag this node does not allow.
        return this.childList.get(type);
    }

    /**
     * @return List<? extends Node> - all children
     */
    public List<? extends Node> getAllChildren() {
        // With no allowed tags a new empty list is returned. With one allowed tag the live
        // internal list is returned; with several, a fresh copy whose order follows HashMap
        // iteration. Callers must not modify the result.
        if (childList.size() == 0) {
            return new ArrayList<Node>();
        }
        if (childList.size() == 1) {
            return childList.values().iterator().next();
        }
        ArrayList<Node> list = new ArrayList<Node>();
        for (List<Node> children : childList.values()) {
            list.addAll(children);
        }
        return list;
    }

    /**
     * The content of the node. Must be set using the 'readString()' method
     *
     * @return String - the content of the node
     * @see com.inet.dbupdater.model.Node#readString(String)
     */
    public String getContent() {
        return null;
    }

    /**
     * Checks whether the parameter is set.
     *
     * @param parameterName the name of the parameter
     * @return boolean - true if the parameter is defined in the model. False otherwise.
     */
    public boolean isDefined(String parameterName) {
        if (attributes != null) {
            // True also for a key stored with a null value, unlike a non-null check on
            // getParameter().
            return attributes.containsKey(parameterName);
        }
        return false;
    }

    /**
     * @param name of the parameter
     * @return String, the value of the parameter or null
     */
    public String getParameter(String name) {
        if (this.attributes != null) {
            return this.attributes.get(name);
        }
        return null;
    }

    /**
     * @return String[] - the defined parameter names. may return an array that does have no entries.
     */
    public String[] getParameterNames() {
        if (this.attributes != null) {
            return attributes.keySet().toArray(new String[attributes.size()]);
        }
        return new String[] {};
    }

    /**
     * how the node shall be compared
     * 
     * @return int, one of the COMPARE_ constants
     */
    public int getCompareType() {
        return COMPARE_ALWAYS;
    }

    /**
     * implementation of toString returns the file representation.
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Renders the whole subtree, so the cost grows with its size.
        ModelWriterString writer = new ModelWriterString(this);
        return writer.run();
    }

    /**
     * Set state of the node (to be used with {@link com.inet.dbupdater.model.Diff})
     *
     * @param state int, the state of the node
     */
    public void setState(int state) {
        this.state = state;
    }

    /**
     * Get the state of the node.
     *
     * @return int, the state. One of STATE_NEW, STATE_CHANGED or STATE_REMOVED
     */
    public int getState() {
        return state;
    }

    /**
     * Creates a clone of the node that does <b>not</b> contain any inner references to it's upper nodes.
     * 
     * @param state int, the requested state of the clone
     * @return Node, the clone. The children are replicated with the same state.
     */
    public Node replicate(int state) {
        // The clone keeps diffSource and diffTarget, because Object.clone copies those fields and
        // clear() does not reset them.
        Node instance = createEmptyClone();

        instance.setState(state);
        instance.parent = null;
        if (attributes != null) {
            Object b = attributes.clone();
            instance.attributes = (AttributeMap<String>)b;
        }
        // Content is restored through readString, so subclasses rebuild it with their own parsing.
        instance.readString(this.getContent());

        if (instance != null) {
            for (Map.Entry<NodeFactory.TAG, List<Node>> set : childList.entrySet()) {
                List<Node> l = new ArrayList<Node>();
                // Replacing the lists made by init() gives the replica exactly this node's tag
                // set. Children are replicated recursively with the same state.
                instance.childList.put(set.getKey(), l);
                for (Node n : set.getValue()) {
                    instance.addChild(n.replicate(state));
                }
            }
        }
        return instance;
    }

    /**
     * Create the clone of the node, call clear-method on the clone and return this without children
     *
     * @return Node - clone of this
     */
    protected Node createEmptyClone() {
        try {
            // Object.clone is shallow, so without clear() the clone would share childList and
            // attributes with this node. init() must run after clear() because it fills the new
            // map; in the opposite order the allowed tags would be lost.
            Node instance = (Node)clone();
            instance.clear();
            instance.init();
            return instance;
        } catch (CloneNotSupportedException e) {
            logger.error(e);
            // Callers receive null when cloning fails.
            return null;
        }
    }

    /**
     * Clear the node. Removes the attributes, the children and the parent and resets the state. Can be overridden by
     * subclassing nodes to clear their own information.
     */
    protected void clear() {
        this.attributes = null;
        this.childList = new HashMap<NodeFactory.TAG, List<Node>>();
        this.parent = null;
        this.state = STATE_NEW;
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        // Equality covers tag, parameters and content only; children, parent, state and diff
        // references are ignored.
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof Node)) {
            return false;
        }
        Node other = (Node)obj;
        if (other.name != this.name) {
            return false;
        }
        // A null parameter map differs from any non-null map, even an empty one.
        if (attributes == null ^ other.attributes == null) {
            return false;
        }
        if (attributes != null) {
            // Both nodes must hold the same number of parameters, and each of this node's keys
            // must be present on the other node with an equal value.
            if (attributes.size() != other.attributes.size()) {
                return false;
            }
            for (Map.Entry<Object, String> entry : attributes.entrySet()) {
                String key = entry.getKey().toString();
                if (!other.attributes.containsKey(key)) {
                    return false;
                }
                String otherValue = other.attributes.get(key);
                String value = entry.getValue();
                if ((value == null) ^ (otherValue == null)) {
                    return false;
                }
                if (value != null && !value.equals(otherValue)) {
                    return false;
                }
            }
        }
        String thisContent = getContent();
        String otherContent = other.getContent();
        if ((thisContent == null) ^ (otherContent == null)) {
            return false;
        }
        if (thisContent != null && !thisContent.equals(otherContent)) {
            return false;
        }
        return true;
    }

    /**
     * returns the parameter names defining the object
     *
     * @return String[] - names of the attributes
     */
    public String[] getKeyParamNames() {
        // Nodes without an override are identified by their name parameter alone.
        return new String[] { "name" };
    }

    /**
     * returns the identifier of the object in lower case
     *
     * @return the identifier of the object
     */
    public String getKeyValueLowerCase() {
        String keyValueOriginalCase = getKeyValueOriginalCase();
        return keyValueOriginalCase != null ? keyValueOriginalCase.toLowerCase() : null;
    }

    /**
     * returns the identifier of the object in its original case
     *
     * @return the identifier of the object
     */
    public String getKeyValueOriginalCase() {
        // Key values are concatenated without a separator, and a missing value appends the text
        // null. For example, keys schema and name with values dbo and users give dbousers.
        String[] keys = getKeyParamNames();
        if (keys == null) {
            return null;
        }

        StringBuilder b = new StringBuilder();
        for (String key : keys) {
            b.append(getParameter(key));
        }
        return b.toString();
    }

    /**
     * whether the element does have a key or not.
     *
     * @return boolean, true if has a key value
     */
    public boolean hasKey() {
        return true;
    }

    /**
     * search direct child of defined type that does match to the key value. A match is found if the lower case values
     * of the key do match to the lower case search string.
     *
     * @param keyValue search string or null if the call should return the only child
     * @param type the type of the child to return. May be null for any type.
     * @return Node, the node that matches the search string. May return null if no matching node was found. Will also
     *         return null if the search string is null and there are multiple children
     */
    public Node findChildMatching(String keyValue, NodeFactory.TAG type) {
        // With a null key, a child is returned only when it is the only child across all tags, not
        // merely the only one of the requested type.
        if (keyValue == null) {
            List<? extends Node> list = getAllChildren();
            if (list.size() == 1) {
                Node child = list.get(0);
                if (type == null || type == child.getName()) {
                    return child;
                }
            }
            return null;
        }
        keyValue = keyValue.toLowerCase();
        if (type == null) {
            // search the child in all lists
            for (List<Node> list : childList.values()) {
                Node node = searchList(keyValue, list);
                if (node != null) {
                    return node;
                }
            }
            return null;
        }
        // A tag this node does not allow yields a null list and therefore null.
        return searchList(keyValue, childList.get(type));
    }

    /**
     * search in list for element with key value.
     *
     * @param keyValue the value that is compared to the key attribute of the elements in the list.
     * @param list the list to search
     * @return Node found in list or null if no matching element could be found.
     */
    private Node searchList(String keyValue, List<Node> list) {
        if (list == null) {
            return null;
        }
        for (Node node : list) {
            // A node without a key ends the search with null, even if a later node in the list
            // would match.
            if (!node.hasKey()) {
                return null;
            }
            if (keyValue.equals(node.getKeyValueLowerCase())) {
                return node;
            }
        }
        return null;
    }

    /**
     * returns a list of lines for content-nodes.
     *
     * @return List of Strings or null if not implemented.
     */
    public List<String> getContentLines() {
        return null;
    }

    /**
     * Write the node-structure to the specified output.
     *
     * @param writer IModelWriter
     */
    public void write(IModelWriter writer) {
        String content = getContent();
        // The self-closing flag depends on the number of allowed child tags, not on actual
        // children. A node type that may have children is therefore never written as empty, even
        // when it has none.
        writer.openNode(getName().toString(), childList.size() == 0 && content == null);
        if (attributes != null) {
            // Names differing only in case collapse to one entry in this set, and only the first
            // one added is written.
            TreeSet<String> names = new TreeSet<String>(STRING_COMPARATOR);
            for (Object key : attributes.keySet()) {
                names.add(key.toString());
            }
            for (String name : names) {
                // the schema parameter is not written here
                if(!"schema".equalsIgnoreCase(name)) {
                    writer.writeParameter(name, attributes.get(name));
                }
            }
        }

        // Child groups follow tag-name order and each group keeps insertion order. Content is
        // written after the children, and writeContent receives null when there is none.
        TreeSet<NodeFactory.TAG> sorter = new TreeSet<NodeFactory.TAG>(TAG_COMPARATOR);
        sorter.addAll(childList.keySet());
        for (NodeFactory.TAG key : sorter) {
            List<Node> list = childList.get(key);
            if (list != null) {
                for (Node node : list) {
                    node.write(writer);
                }
            }
        }
        writer.writeContent(content);
        writer.closeNode();
    }

    /**
     * @return AttributeMap<String> - any parameters of the node.
     */
    public AttributeMap<String> getAttributeMap() {
        return attributes;
    }

    /**
     * case insensitive comparison of tag names.
     */
    private static class TagComparator implements Comparator<NodeFactory.TAG> {

        /**
         * {@inheritDoc}
         */
        @Override
        public int compare(NodeFactory.TAG o1, NodeFactory.TAG o2) {
            if (o1 == null && o2 == null) {
                return 0;
            }
            if (o1 == null && o2 != null) {
                return 1;
            }
            if (o1 != null && o2 == null) {
                return -1;
            }
            return o1.toString().toLowerCase().compareTo(o2.toString().toLowerCase());
        }

    }

    /**
     * case insensitive string comparison.
     */
    private static class StringCIComparator implements Comparator<String> {

        /**
         * {@inheritDoc}
         */
        @Override
        public int compare(String o1, String o2) {
            if (o1 == null && o2 == null) {
                return 0;
            }
            if (o1 == null && o2 != null) {
                return 1;
            }
            if (o1 != null && o2 == null) {
                return -1;
            }
            return o1.toString().toLowerCase().compareTo(o2.toString().toLowerCase());
        }
    }

    /**
     * This method shall only be called by {@link com.inet.dbupdater.model.Diff}-instances to store references between
     * the nodes and it's sources.
     *
     * @param source Node, reference to the source node, may be null
     * @param target Node, reference to the target node, may be null
     */
    public void setDiffReferences(Node source, Node target) {
        diffSource = source;
        diffTarget = target;
    }

    /**
     * @return Node - the entity of the source model that is attached.
     */
    public Node getDiffSource() {
        return diffSource;
    }

    /**
     * @return Node - the entity of the target model that is attached.
     */
    public Node getDiffTarget() {
        return diffTarget;
    }

    /**
     * Get the most recent version of the attribute value. Referenced values have a recent version at target, but unless
     * one of their parents does have a reference too only the source values are up to date.
     *
     * @param key String, the name of the attribute
     * @return String - if no matching values were found null will be returned.
     */
    public String getRecentValue(String key) {
        if (key == null) {
            return null;
        }
        Node target = getDiffTarget();
        Node source = getDiffSource();
        // Precedence is this node's non-null value, then the target's value if the target defines
        // the key. If this node defines the key with null, the source is never consulted; if it
        // does not define the key, the source is the last fallback.
        if (isDefined(key)) {
            String value = getParameter(key);
            if (value != null) {
                return value;
            }
            if (target != null && target.isDefined(key)) {
                return target.getParameter(key);
            }
        } else {
            // The target's value wins even when it is stored as null.
            if (target != null && target.isDefined(key)) {
                return target.getParameter(key);
            }
            return source != null ? source.getParameter(key) : null;
        }
        return null;
    }
    
    /**
     * returns the parameter names that are case insensitive
     *
     * @return HashSet of Strings - the case insensitive parameter names for the entity (table, columnn etc.).
     */
    public abstract HashSet<String> getCIkeys();

    /**
     * @return list the optional attributes
     */
    public List<String> getOptionalAttributes() {
        return new ArrayList< String >();
    }
    
    /**
     * Checks whether the parameter does have a database specific default value.
     *
     * @param parameterName String, the parameter that contains property as defined in the model.
     * @param dbDescription DatabaseInfos, some database information about the connected database
     * @return true if the default for the parameter is known
     */
    public boolean hasDefault(String parameterName, DatabaseInfos dbDescription) {
       return false;
    }
    
    /**
     * get definitions property for a specified database engine
     *
     * @param parameterName, the name of the parameter
     * @param dbDescription DatabaseInfos, some database information about the connected database
     * @return String object with a value in database specific type
     */
    public String getDefault(String parameterName, DatabaseInfos dbDescription) {
        return null;
    }
}
