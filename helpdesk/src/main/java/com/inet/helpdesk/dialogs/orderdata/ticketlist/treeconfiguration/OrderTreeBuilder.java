/*
 * Turns a grouped ticket-count ResultSet into a tree of OrderTreeNode objects, each carrying the
 * QueryParameter filter used to list its tickets. buildTreeStructure reads the rows once, adds a
 * primary node whenever the primary filter changes and a leaf for every row, and puts workflow
 * rows under one shared "Workflows" node. It then moves resource nodes under their parent
 * resources, sums counts, versions and new-ticket counts upward, sets the captions and sorts. All
 * lookups go through the coordinator given to setSettings, which must be set and initialised
 * before building. renameNodes recomputes captions on an existing Swing tree.
 */
package com.inet.helpdesk.dialogs.orderdata.ticketlist.treeconfiguration;

import com.inet.helpdesk.components.tree.ExecuteTreeModelAction;
import com.inet.helpdesk.core.model.Classification;
import com.inet.helpdesk.core.model.Customer;
import com.inet.helpdesk.core.model.Priority;
import com.inet.helpdesk.dialogs.orderdata.model.ItilModel;
import com.inet.helpdesk.dialogs.orderdata.model.ResourceModel;
import com.inet.helpdesk.dialogs.orderdata.model.UsergroupModel;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.OrderOverviewDialogCoordinator;
import com.inet.helpdesk.shared.rpc.QueryParameter;
import com.inet.helpdesk.util.UtilFunctions;

import inet.HelpDeskClient;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * Class for the creating of the OrderTree.
 *
 */
public class OrderTreeBuilder {

    /**
     * The HTML parts are used by setDisplayString; WORKFLOW_SQL is the primary caption value that
     * marks a row as a workflow row.
     */
    private static final String HTML_END = "</body></html>",
        HTML_START = "<html><body>",
        NODE_HIGHLIGHT = "<font color=\"#FF00FF\">",
        WORKFLOW_SQL = "wf.-";

    /**
     * type id for workflow nodes, a negative value.
     */
    public static final int WORKFLOW_NODE_TYP = -1;

    /**
     * Column names read from each row: "p" and "s" hold the captions, "pID" and "sID" the keys;
     * WFID is the filter column for workflow leaves.
     */
    private static final String PRIMARY_CAPTION_COLUMN = "p",
        PRIMARY_KEY_COLUMN = "pID",
        SECONDARY_CAPTION_COLUMN = "s",
        SECONDARY_KEY_COLUMN = "sID",
        WORKFLOW_ID_COLUMN = "WFID";

    /**
     * Supplies level types, data cache, member resources and access checks; it stays null until
     * setSettings is called.
     */
    private OrderOverviewDialogCoordinator settings;

    /**
     * Creates a new builder.
     */
    public OrderTreeBuilder() {
    }

    /**
     * Set the OrderTree settings.
     *
     * @param settings OrderOverviewDialogCoordinator
     */
    public void setSettings(OrderOverviewDialogCoordinator settings) {
        this.settings = settings;
    }

    /**
     * Build the Tree-Structure based on the previously set settings.
     *
     * @param rs ResultSet
     * @return OrderTreeNode
     * @throws IllegalArgumentException if not all needed values are accessible
     * @throws SQLException on sql exception during access to database
     */
    public OrderTreeNode buildTreeStructure(ResultSet rs) throws IllegalArgumentException, SQLException {
        // Fails before any node is created, so a partly filled tree is never returned for a
        // missing ResultSet or coordinator.
        if (rs == null || settings == null || !settings.isInitialised()) {
            throw new IllegalArgumentException("not all needed values accessible");
        }
        OrderTreeNode root = createRootNode(settings.getTreeStructure());

        // Outside dispatcher mode, the root's filter is limited to the user's member resources;
        // otherwise the root filter is left unset.
        QueryParameter resourceMemberParameter = getResourceMemberParameter();
        if (null != resourceMemberParameter) {
            root.setNodeSql(new QueryParameter[]{resourceMemberParameter});
        }

        // lastParent is compared only with the current row, so rows with the same primary value
        // must be adjacent; otherwise a second primary node with the same filter is created.
        OrderTreeNode lastParent = null,
        workFlowParent = null;

        while (rs.next()) {
            String primaryNodeText = UtilFunctions.getColumnValue(rs, PRIMARY_CAPTION_COLUMN);
            String secondaryNodeText = UtilFunctions.getColumnValue(rs, SECONDARY_CAPTION_COLUMN);
            OrderTreeNode leave;
            String primaryKeyValue, secondaryKeyValue;
            // category (4) and custom field (8) use the caption as key
            if (settings.getPrimaryLevelTyp() == 8
                || settings.getPrimaryLevelTyp() == 4) {
                primaryKeyValue = primaryNodeText;
            } else {
                primaryKeyValue = rs.getString(PRIMARY_KEY_COLUMN);
            }
            // Workflow rows bypass both level types and are grouped only by workflow id.
            if (WORKFLOW_SQL.equals(primaryNodeText)) {
                if (workFlowParent == null) {
                    // Created lazily, so the "Workflows" node exists only when at least one
                    // workflow row is present.
                    workFlowParent = createNewNode(root, "Workflows", null, "workflow_16.gif", true);
                }
                // For workflow rows the secondary key must be an integer string; a non-numeric
                // value throws NumberFormatException from Integer.valueOf.
                Integer workFlowID = Integer.valueOf(rs.getString(SECONDARY_KEY_COLUMN));
                QueryParameter workflowFilter = new QueryParameter(WORKFLOW_ID_COLUMN, new Integer[]{workFlowID});
                // The leaf filter holds only the WFID parameter, without the member-resource
                // restriction that the other nodes get.
                leave = createNewNode(workFlowParent, secondaryNodeText, new QueryParameter[]{workflowFilter}, null, true);
                leave.setKeyValue(workFlowID);
            } else {
                if (settings.getSecondaryLevelTyp() == 8
                    || settings.getSecondaryLevelTyp() == 4) {
                    secondaryKeyValue = secondaryNodeText;
                } else {
                    secondaryKeyValue = rs.getString(SECONDARY_KEY_COLUMN);
                }
                QueryParameter[] primarySql = getPrimaryLevelSql(settings.getPrimaryLevelTyp(), primaryKeyValue, true);
                // A new primary node is opened when the filter built for this row differs from the
                // last primary node's filter; this also covers the first row and rows that follow
                // a workflow row.
                if (lastParent == null || !Arrays.equals(lastParent.getNodeSql(), primarySql)) {
                    lastParent = createNewNode(root, primaryNodeText, primarySql,
                        getNodeImageName(settings.getPrimaryLevelTyp(), primaryKeyValue), false);
                    lastParent.setKeyValue(getKeyObject(settings.getPrimaryLevelTyp(), primaryKeyValue));
                }
                // The leaf filter repeats the primary filter, built without sub-resources, and
                // adds the secondary parameter as its last element.
                QueryParameter[] secondaryLevel = getSecondaryLevelSql(settings.getPrimaryLevelTyp(), primaryKeyValue,
                    settings.getSecondaryLevelTyp(), secondaryKeyValue);
                leave = createNewNode(lastParent, secondaryNodeText, secondaryLevel,
                    getNodeImageName(settings.getSecondaryLevelTyp(), secondaryKeyValue), false);
                leave.setKeyValue(getKeyObject(settings.getSecondaryLevelTyp(), secondaryKeyValue));
            }
            // Only leaves get a count from the row; group totals are added later in
            // calculateCountAndSetCaptions.
            leave.setOrderCount(rs.getInt("anzahl"));
            // The version, highlight and unseen columns are read only for tree structure 0, the
            // open-ticket tree; other structures leave these values untouched.
            if (settings.getTreeStructure() == 0) {
                leave.setVersion(rs.getInt("version"));
                leave.setHighLight(rs.getInt("highlight") != 0);
                if (!leave.isWorkflowNode()) {
                    leave.setNewOrderCount(rs.getInt("unseen"));
                }
            }
        }
        // Resources are regrouped before counting, so moved nodes add to their new parent's
        // totals, and sorting comes last so that it uses the final tree.
        recalculateData(root);
        // false is passed for the root, so the root is never highlighted, while every nested group
        // can be.
        calculateCountAndSetCaptions(root, false);
        root.doSorting();


        return root;
    }

    /**
     * Works depth first: a child group is totalled before it is added to its parent. Counts are
     * added to whatever the group already holds, so a group whose leaves count 3 and 2 grows by 5.
     */
    private void calculateCountAndSetCaptions(OrderTreeNode groupNode, boolean highLightingPossible) {
        OrderTreeNode node;
        boolean highlight = false;
        for (int i = 0; i < groupNode.getChildCount(); i++) {
            node = groupNode.getChildAt(i);
            if (node.getChildCount() > 0) {
                calculateCountAndSetCaptions(node, true);
            } else {
                setDisplayString(node);
            }
            // Children of the "Workflows" node are not summed into it, and the root then adds only
            // that node's own values, so workflow leaf counts do not reach the root total.
            if (!groupNode.isWorkflowNode()) {
                int version = node.getVersion();
                if (node.isToHighLight()) {
                    highlight = true;
                }

                if (version > groupNode.getVersion()) {
                    groupNode.setVersion(version);
                }
                groupNode.setOrderCount(groupNode.getOrderCount() + node.getOrderCount());
                groupNode.setNewOrderCount(groupNode.getNewOrderCount() + node.getNewOrderCount());
            }
        }
        if (highlight && highLightingPossible) {
            groupNode.setHighLight(highlight);
        }
        setDisplayString(groupNode);
    }

    /**
     * Resource regrouping runs at root level when the primary level is resource (type 1), or
     * inside each primary node when the secondary level is resource.
     */
    private void recalculateData(OrderTreeNode root) {
        if (settings.getPrimaryLevelTyp() == 1) {
            checkResourceStructure(root);
        } else if (settings.getSecondaryLevelTyp() == 1) {
            OrderTreeNode child;
            for (int i = 0; i < root.getChildCount(); i++) {
                child = root.getChildAt(i);
                checkResourceStructure(child);
            }
        }
    }

    /**
     * Scans children from the end because children are moved while scanning. Each resource child
     * whose parent resource is accessible, or any such child in dispatcher mode, is moved under a
     * sibling keyed by that parent, or else under a newly created sibling node for the parent.
     */
    private void checkResourceStructure(OrderTreeNode root) {
        OrderTreeNode child, otherChild;
        for (int i = root.getChildCount() - 1; i >= 0; i--) {
            child = root.getChildAt(i);
            if (child.getKeyValue() instanceof ResourceModel) {
                ResourceModel resource = (ResourceModel) child.getKeyValue();
                if (resource.getParentResource() == null) {
                    continue;
                }
                ResourceModel parentResource = resource.getParentResource();
                if (!settings.isDispatcherMode() && !settings.hasAccessForResource(parentResource)) {
                    continue; // access to parent resource denied
                }
                boolean foundParent = false;
                for (int n = 0; n < root.getChildCount(); n++) {
                    otherChild = root.getChildAt(n);
                    // The key is compared by reference, so the sibling must hold the very
                    // ResourceModel instance that the data cache returned.
                    if (i == n || otherChild.getKeyValue() != parentResource) {
                        continue;
                    }
                    otherChild.addChild(child);
                    // Only below the tree root, meaning secondary-level grouping, is the parent's
                    // filter widened to its children. At primary level the parent's filter already
                    // lists its sub-resources.
                    if (root.getParent() != null) {
                        rebuildResourceSql(otherChild);
                    }
                    foundParent = true;
                    // Adjusts the index after the move changes the sibling list, so the decrement
                    // at the end of the loop does not skip a child.
                    if (i > n && i < root.getChildCount() - 1) {
                        i++;
                    }
                    break;
                }
                if (!foundParent) {
                    OrderTreeNode newNode;
                    // The resource parameter is the last element of every non-workflow filter, so
                    // replacing it keeps the other restrictions and swaps in the parent resource
                    // together with its accessible sub-resources.
                    QueryParameter[] parameters = child.getNodeSql().clone();
                    parameters[parameters.length - 1] = getNodeParameter(1, String.valueOf(parentResource.getResourceId()), true);
                    newNode = createNewNode(child.getParent(), parentResource.getName(), parameters, parentResource.getImageName(), false);
                    newNode.setKeyValue(parentResource);
                    newNode.addChild(child);
                    // Offsets the loop's decrement so the same index is scanned again after the
                    // list changes.
                    i++;
                }
            }
        }
    }

    /**
     * Builds a ResID filter from the node's own resource and each child's resource, then appends
     * the parent node's filter. Example: resource 10 with children 11 and 12 gives ResID
     * ["10","11","12"]. Every child key must be a ResourceModel, or the cast fails.
     */
    private void rebuildResourceSql(OrderTreeNode node) {
        List<String> resIDs = new ArrayList<>();
        resIDs.add(Integer.toString(((ResourceModel) node.getKeyValue()).getResourceId()));
        for (int i = 0; i < node.getChildCount(); i++) {
            resIDs.add(Integer.toString(((ResourceModel) node.getChildAt(i).getKeyValue()).getResourceId()));
        }
        List<QueryParameter> params = new ArrayList<>();
        params.add(new QueryParameter("ResID", resIDs.toArray(new String[resIDs.size()])));
        QueryParameter[] parentParams = node.getParent().getNodeSql();
        for (QueryParameter p : parentParams) {
            params.add(p);
        }
        node.setNodeSql(params.toArray(new QueryParameter[params.size()]));
    }


    /**
     * Picks the icon for a node from its level type and key. A null key gives the delete icon, an
     * unknown resource gives the stop icon, and a deleted customer gets the delete icon unless its
     * id is -1.
     */
    private String getNodeImageName(int level_typ, String keyValue) {
        ResourceModel resource;
        Customer customer;
        UsergroupModel group;
        ItilModel itiltype;
        Priority priority;
        Classification classification;
        if (keyValue==null) {
            return "delete_16.gif";
        }
        switch (level_typ) {
            case 1: // resource
                resource = (ResourceModel) settings.getDataCache().getResource(Integer.parseInt(keyValue));
                if (resource == null) {
                    return "iconstop.gif";
                } else {
                    return resource.getImageName();
                }
            case 2: // priority
                priority = settings.getDataCache().getPriority(Integer.parseInt(keyValue));
                return priority.getImageName();
            case 3: // classification
                classification = settings.getDataCache().getClassification(Integer.parseInt(keyValue));
                return classification.getImageName();
            case 4: // category
                return "kategorie_16.gif";
            case 5: // customer
                customer = settings.getDataCache().getCustomer(Integer.parseInt(keyValue));
                if (customer != null && customer.isDeleted() && customer.getCustomerId()!= -1) {
                    return "delete_16.gif";
                }
                return "folder_closed_16.gif";
            case 6: // user group
                group = settings.getDataCache().getUsergroup(Integer.parseInt(keyValue));
                if (group.isDeleted()) {
                    return "delete_16.gif";
                }
                return "benutzergr_16.gif";
            case 7: // ITIL type
                itiltype = settings.getDataCache().getItilTyp(Integer.parseInt(keyValue));
                return itiltype.getImageName();
            case 8: // custom field
                return "frei_16.gif";
            default:
                throw new IllegalArgumentException("no valid type");
        }
    }

    /**
     * Returns the cached model object for the key, or the key string itself for category (4) and
     * custom field (8). A null key returns "" and an unknown type throws.
     */
    private Object getKeyObject(int level_typ, String keyValue) {
        if (keyValue==null) {
            return "";
        }
        switch (level_typ) {
            case 1:
                return settings.getDataCache().getResource(Integer.parseInt(keyValue));
            case 2:
                return settings.getDataCache().getPriority(Integer.parseInt(keyValue));
            case 3:
                return settings.getDataCache().getClassification(Integer.parseInt(keyValue));
            case 4:
            case 8:
                return keyValue==null ? "" : keyValue;
            case 5:
                return settings.getDataCache().getCustomer(Integer.parseInt(keyValue));
            case 6:
                return settings.getDataCache().getUsergroup(Integer.parseInt(keyValue));
            case 7:
                return settings.getDataCache().getItilTyp(Integer.parseInt(keyValue));
            default:
                throw new IllegalArgumentException("no valid type");
        }
    }

    /**
     * The primary part is built with isPrimaryStructure false, so a resource primary key matches
     * only that resource and not its sub-resources.
     */
    private QueryParameter[] getSecondaryLevelSql(int primaryTyp, String primaryValue, int secondaryTyp, String secondaryValue) {
        List<QueryParameter> list = new ArrayList<>();
        QueryParameter[] primaryLevelSql = getPrimaryLevelSql(primaryTyp, primaryValue, false);
        for (int i = 0; i < primaryLevelSql.length; i++) {
            list.add(primaryLevelSql[i]);
        }
        list.add(getNodeParameter(secondaryTyp, secondaryValue, false));
        return list.toArray(new QueryParameter[list.size()]);
    }

    /**
     * When the level itself is resource (type 1), the member restriction is left out, because the
     * ResID parameter that follows already limits the resources.
     */
    private QueryParameter[] getPrimaryLevelSql(int primaryTyp, String primaryValue, boolean isPrimaryStructure) {
        List<QueryParameter> list = new ArrayList<>();
        if (primaryTyp != 1) {
            QueryParameter resourceMember = getResourceMemberParameter();
            if(resourceMember != null){
                list.add(resourceMember);
            }
        }
        list.add(getNodeParameter(primaryTyp, primaryValue, isPrimaryStructure));
        return list.toArray(new QueryParameter[list.size()]);
    }

    /**
     * Returns null in dispatcher mode or when there are no member resources. Otherwise each member
     * id becomes a string, so members [3,7] give ResID ["3","7"].
     */
    private QueryParameter getResourceMemberParameter() {
        if (settings.isDispatcherMode() || settings.getMemberResources() == null || settings.getMemberResources().length == 0) {
            return null;
        }

        String[] resIDs = new String[settings.getMemberResources().length];
        for (int i = 0; i < settings.getMemberResources().length; i++) {
            resIDs[i] = Integer.toString(settings.getMemberResources()[i]);
        }
        return new QueryParameter("ResID", resIDs);
    }

    /**
     * Maps the level type to its filter column. For a resource with considerSubResources, the
     * sub-resources that the user may access are added; key "5" with accessible subs 6 and 8 gives
     * ["5","6","8"].
     */
    private QueryParameter getNodeParameter(int typ, String key, boolean considerSubResources) {
        switch (typ) {
            case 1:
                List<String> resIDs = new ArrayList<>();
                resIDs.add(key);
                ResourceModel resource = key == null ? null
                        : (ResourceModel) settings.getDataCache().getResource(Integer.parseInt(key));
                if (considerSubResources && resource != null && resource.getSubResourceCount() > 0) {
                    for (int i = 0; i < resource.getSubResourceCount(); i++) {
                        ResourceModel subresource = resource.getSubResourceAt(i);
                        if (settings.isDispatcherMode() || settings.hasAccessForResource(subresource)) {
                            resIDs.add(Integer.toString(subresource.getResourceId()));
                        }
                    }
                }
                return new QueryParameter("ResID", true, resIDs.toArray(new String[resIDs.size()]));
            case 2:
                return new QueryParameter("PriID", true, new String[]{key});
            case 3:
                return new QueryParameter("KlaID", true, new String[]{key});
            case 4:
                // An empty category matches both "" and null values.
                if (key.length() > 0) {
                    return new QueryParameter("Betreff", new String[]{key});
                } else {
                    return new QueryParameter("Betreff", new String[]{"", null});
                }
            case 5:
                return new QueryParameter("GebID", true, new String[]{key});
            case 6:
                return new QueryParameter("BgrID", true, new String[]{key});
            case 7:
                return new QueryParameter("ItiID", true, new String[]{key});
            case 8:
                // The column name for type 8 comes from the coordinator's configured custom field.
                String fieldName = settings.getConfigurableFieldName();
                if (key.length() > 0) {
                    return new QueryParameter(fieldName, new String[]{key});
                } else {
                    return new QueryParameter(fieldName, new String[]{"", null});
                }
            default:
                throw new IllegalArgumentException("null values not supported");
        }
    }

    /**
     * Stores the caption on the node and also returns it. With new tickets the caption is HTML:
     * "Support", 12 tickets and 3 new gives "<html><body>Support (12) <b>3</b></body></html>",
     * wrapped in the highlight font when set. With no tickets it shows the child count instead.
     */
    private static String setDisplayString(OrderTreeNode node) {
        StringBuffer buf = new StringBuffer();
        String groupName = node.getGroupName();
        groupName = (groupName == null ? "" : groupName);
        if (node.getNewOrderCount() > 0) {
            buf.append(HTML_START);

            if (node.isToHighLight()) {
                buf.append(NODE_HIGHLIGHT);
            }
            buf.append(groupName).append(" (").append(node.getOrderCount()).append(") <b>").append(node.getNewOrderCount()).append("</b>");
            if (node.isToHighLight()) {
                buf.append(("</font>"));
            }
            buf.append(HTML_END);
        } else {
            if (node.getOrderCount() > 0) {
                buf.append(groupName).append(" (").append(node.getOrderCount()).append(')');
            } else {
                buf.append(groupName).append(" (").append(node.getChildCount()).append(')');
            }
        }
        String newCaption = buf.toString();
        node.setNodeCaption(newCaption);
        return newCaption;
    }

    /**
     * Create the root node of order tree.
     *
     * @param structureTyp int
     * @return OrderTreeNode
     */
    public static OrderTreeNode createRootNode(int structureTyp) {
        // Type 2 is search, 1 is closed, 3 is cancelled, 4 is error, and any other value gives the
        // open-ticket root. Types 3 and 4 get no image, and type 3's name is not translated.
        OrderTreeNode rootNode = new OrderTreeNode();
        if (structureTyp == 2) {
            rootNode.setGroupName(HelpDeskClient.getTranslation("AnfSuchen"));
            rootNode.setNodeImage("suche_auftr_16.gif");
        } else if (structureTyp == 1) {
            rootNode.setGroupName(HelpDeskClient.getTranslation("ErlAnfr"));
            rootNode.setNodeImage("erledigt_16.gif");
        } else if (structureTyp == 3) {
            rootNode.setGroupName("Operation canceled");
        } else if (structureTyp == 4) {
            rootNode.setGroupName(HelpDeskClient.getTranslation("Fehler"));
        } else {
            rootNode.setGroupName(HelpDeskClient.getTranslation("OffAnfr"));
            rootNode.setNodeImage("ticket_edit_16.gif");
        }
        rootNode.setNodeCaption(rootNode.getGroupName());
        return rootNode;
    }

    /**
     * Appends the new node to its parent and returns it so that the caller can set the key and
     * counts.
     */
    private static OrderTreeNode createNewNode(OrderTreeNode parent, String baseName, QueryParameter[] parameters,
        String imageName, boolean workflowNode) {
        OrderTreeNode node = new OrderTreeNode();
        node.setGroupName(baseName);
        node.setNodeSql(parameters);
        node.setWorkflowNode(workflowNode);
        node.setNodeImage(imageName);
        parent.addChild(node);

        return node;
    }

    /**
     * Replace the caption for the tree-nodes.
     *
     * @param model DefaultTreeModel
     * @param node DefaultMutableTreeNode
     */
    public static void renameNodes(DefaultTreeModel model, DefaultMutableTreeNode node) {
        // Walks the whole Swing tree recursively. Only nodes whose recomputed caption differs from
        // the old one are passed with their path to ExecuteTreeModelAction; the recursion goes on
        // into their children either way.
        DefaultMutableTreeNode childNode;
        Object userObject = node.getUserObject();
        if (userObject instanceof OrderTreeNode) {
            OrderTreeNode nodeData = (OrderTreeNode) userObject;
            String oldCaption = nodeData.getNodeCaption();
            String newCaption = setDisplayString(nodeData);
            if (!newCaption.equals(oldCaption)) {
                new ExecuteTreeModelAction(model, new TreePath(node.getPath()), userObject);
            }
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            childNode = (DefaultMutableTreeNode) node.getChildAt(i);
            renameNodes(model, childNode);
        }
    }

}
