package com.inet.dbupdater.model;

import com.inet.dbupdater.databases.DatabaseInfoFactory;
import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.IDatabaseInfos;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/**
 * Creates {@link Node} instances by comparing two model descriptions that are defined as trees of {@link Node}
 * instances.
 */
public class Diff {

    public static final String REMOVED = "#removed#";

    private Node root;

    private Node sourceModel;

    private Node targetModel;

    private String targetDBMS = null;
    
    
    private final DatabaseInfos sourceInfos;
    
    private final DatabaseInfos targetInfos;
    
    private final IModelComparator comparator;

    /**
     * logger
     */
    private static final Logger logger = LogManager.getLogger("DB Updater");

    /**
     * Prepares the defined nodes for a diff operation and returns the root-node of the difference-tree. Different
     * constellations of the model descriptions are supported. <br>
     * The following source models are supported
     * <ul>
     * <li>A &lt;dbupdater&gt; -node that contains multiple database types. In this constellation a &lt;database&gt;
     * -child matching to the target model is searched and compared to the target state. The &lt;dbupdater&gt; -node
     * must match also for the target state but may contain only one database model.</li>
     * <li>A &lt;database&gt; -node at any level.</li>
     * </ul>
     * Target models are supported in the following constellations
     * <ul>
     * <li>A &lt;dbupdater&gt; -node that contains multiple database types.</li>
     * <li>Any other node - this is the equivalent of a &lt;dbupdater&gt; with exactly one database model inside.</li>
     * </ul>
     * If the target model and the source model is on the same node level they the types of the nodes must match.<br>
     * Internal links for the given source model or target model &lt;dbupdater&gt; -node are <b>not</b> reset within
     * this method.
     *
     * @return Node, the root node of the difference tree
     */
    public Node run() {
        // prepare() either settles the result outright or narrows both models to comparable
        // database-level nodes; only in the second case is the comparator called.
        if (prepare()) {
            // no further operation required
            return root;
        } else {
            return comparator.compare(sourceModel, targetModel, sourceInfos, targetInfos);
        }
    }

    /**
     * Constructor. Compare two model descriptions that are implemented as subclasses of {@link Node}.
     *
     * @param source - given the source state of the model. May be null
     * @param target - defines the destination state of the model
     */
    public Diff(Node source, Node target) {
        // This constructor leaves both info objects and targetDBMS null, so findDatabaseByType
        // always returns null and a dbupdater root is narrowed only when it holds exactly one
        // child.
        sourceInfos = null;
        targetInfos = null;
        if (target == null) {
            throw new IllegalArgumentException("Cannot start a database diff without a target state!");
        }
        this.sourceModel = source;
        this.targetModel = target;
        comparator = new DiffComparator();
    }

    /**
     * Constructor. Compare two model descriptions that are implemented as subclasses of {@link Node}.
     *
     * @param source - given the source state of the model. May be null
     * @param target - defines the destination state of the model
     * @param targetDBMS - the name of the DBMS's type for which the diff shall be performed
     */
    public Diff(Node source, Node target, DatabaseInfos sourceInfo, DatabaseInfos targetInfos, String targetDBMS) {
        this(source, target, sourceInfo, targetInfos, targetDBMS, new DiffComparator());
    }
    
    /**
     * Constructor. Compare two model descriptions that are implemented as subclasses of {@link Node}.
     *
     * @param source - given the source state of the model. May be null
     * @param target - defines the destination state of the model
     * @param targetDBMS - the name of the DBMS's type for which the diff shall be performed
     * @param comparator - the comparator class used comparing the nodes.  
     */ 
    public Diff(Node source, Node target, DatabaseInfos sourceInfos, DatabaseInfos targetInfos, String targetDBMS, IModelComparator comparator) {
        this.sourceInfos = sourceInfos;
        this.targetInfos = targetInfos;
        if (target == null) {
            throw new IllegalArgumentException("Cannot start a database diff without a target state!");
        }
        this.sourceModel = source;
        this.targetModel = target;
        this.targetDBMS = targetDBMS;
        this.comparator = comparator;
    }

    /**
     * Prepares the defined nodes for a diff operation.
     * 
     * @return boolean - if true, the root of the result is already determined and no comparison is required
     */
    private boolean prepare() {
        if (targetModel == null) {
            root = sourceModel.createEmptyClone();
            return true;
        }

        NodeFactory.TAG tName = targetModel.getName();
        NodeFactory.TAG sName = sourceModel != null ? sourceModel.getName() : null;
        logger.info("structure diff prepare - target model name '" + (tName==null?"null":tName.name()) + "' , source model name " + (sName==null?"null":sName.name()));
        // A target that is neither database nor dbupdater is accepted only when the source has the
        // same tag or is absent. For example, table against table passes, while table against
        // column is rejected.
        if (tName != NodeFactory.TAG.database && tName != NodeFactory.TAG.dbupdater && sName != tName && sName != null) {
            throw new IllegalArgumentException(
                "The diff operation requires a dbupdater- or a database-element as diff root");
        }
        // if no source exists, simply give target back
        if (sourceModel == null) {
            // Without a source, any target not tagged database must yield a database child, found
            // first by key match on targetDBMS and then by product type; otherwise the diff fails.
            Node newTarget = targetModel;
            if (tName != NodeFactory.TAG.database) {
                newTarget = targetModel.findChildMatching(targetDBMS, NodeFactory.TAG.database);
                if (newTarget == null) {
                    newTarget = findDatabaseByType(targetModel, targetInfos);
                }
                if (newTarget == null) {
                    throw new IllegalArgumentException("The diff operation could not find a valid target state");
                }
            }
            // replicate detaches the copy from its parent and marks every node STATE_NEW, so the
            // result is a pure addition tree that shares no nodes with the target.
            root = newTarget.replicate(Node.STATE_NEW);
            return true;
        }
        if (sName != NodeFactory.TAG.database && sName != NodeFactory.TAG.dbupdater && sName != tName
            && sName != null) {
            throw new IllegalArgumentException(
                "The diff operation requires a dbupdater- or a database-element as diff root");
        }

        if (sName == NodeFactory.TAG.dbupdater) {
            // With a null targetDBMS, the key lookup succeeds only if the dbupdater has exactly
            // one child.
            Node newSource = sourceModel.findChildMatching(targetDBMS, NodeFactory.TAG.database);
            if (newSource == null) {
                newSource = findDatabaseByType(sourceModel, sourceInfos);
            }
            if (newSource == null) {
                throw new IllegalArgumentException("The diff operation could not find a valid source state");
            }
            sourceModel = newSource;
        }

        // if now source is not of <database> type, we may have a failed state
        String databaseKey = sourceModel.getKeyParamNames()[0];
        // The first key parameter of the source is read as its DBMS name; the same parameter name
        // is read from the target in the type check below.
        String sourceDBMS = sourceModel.getParameter(databaseKey);
        if (tName == NodeFactory.TAG.dbupdater) {
            // in that case we must first find the correct model for comparison
            if (sourceDBMS == null || targetDBMS != null) {
                // An explicit targetDBMS always wins over the source's DBMS name; the source value
                // is used only when targetDBMS is null.
                sourceDBMS = targetDBMS;
            }
            logger.info("finding child matching " + sourceDBMS + " in target model...");
            Node newTarget = targetModel.findChildMatching(sourceDBMS, NodeFactory.TAG.database);
            if (newTarget == null) {
                logger.info("child not found, finding by type, targetinfos dmbs type: " + (targetInfos == null?null:targetInfos.getDBMSTypeName()));
                newTarget = findDatabaseByType(targetModel, targetInfos);
            }
            if (newTarget == null) {
                throw new IllegalArgumentException("The diff operation could not find a valid target state");
            }
            // From here on both models sit at database level and are handed to the comparator in
            // run().
            targetModel = newTarget;
        } else if (tName != NodeFactory.TAG.database) {
            // root nodes that are not of database-type must match the DBMS type of the source
            if (DatabaseInfoFactory.getDatabaseType(sourceDBMS) != DatabaseInfoFactory
                .getDatabaseType(targetModel.getParameter(databaseKey))) {
                // The check compares the types derived from both strings, so differently spelled
                // names that map to the same type pass.
                throw new IllegalArgumentException(
                    "There is no valid target model for the DBMS type '" + sourceDBMS + "'");
            }
        }
        return false;
    }

    /**
     * Search the node of the specified type that best matches the given configuration.
     *
     * @param rootNode {@link Node}
     * @param dbInfos DatabaseDescription
     * @return Node the matching node, or null if no match was found.
     */
    public static Node findDatabaseByType(Node rootNode, DatabaseInfos dbInfos) {
        // Missing inputs yield null rather than an exception, and callers turn null into their own
        // IllegalArgumentException.
        if (rootNode == null || dbInfos == null) {
            return null;
        }
        Connection connection = dbInfos.getDBConnection().getConnection();
        // With no open connection, the configured type name is the only source of the type; the
        // name GENERAL skips the search entirely.
        if (connection == null && dbInfos.getDBMSTypeName().equals("GENERAL")) {
            return null;
        }
        try {
            // A live connection takes precedence over the configured name. A SQLException from it
            // is logged below and ends in null.
            int type = connection != null ? DatabaseInfoFactory.getDatabaseType(connection)
                    : DatabaseInfoFactory.getDatabaseType(dbInfos.getDBMSTypeName());
            // Only direct children are searched. The first one in getAllChildren order whose
            // productname maps to the same type is returned, and children without productname are
            // skipped.
            List<? extends Node> nodes = rootNode.getAllChildren();
            for (Node n : nodes) {
                String txt = n.getParameter(IDatabaseInfos.DATABASE_PARAM.productname.name());
                if (txt != null) {
                    int nt = DatabaseInfoFactory.getDatabaseType(txt);
                    if (nt == type) {
                        return n;
                    }
                }
            }
        } catch (SQLException e) {
            // log the error; no match can be determined
            logger.error(e);
        }
        return null;
    }
}
