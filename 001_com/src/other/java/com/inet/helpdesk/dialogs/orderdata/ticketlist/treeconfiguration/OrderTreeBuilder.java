/*
 * Turns a grouped ticket ResultSet into a two-level tree of OrderTreeNode objects. Each row gives
 * a primary group, a secondary group and a ticket count, except that rows whose primary caption is
 * the workflow marker go under one shared Workflows node. Each node gets an array of
 * QueryParameter filters, built from the level types held by the OrderOverviewDialogCoordinator,
 * and a key object looked up in that coordinator's data cache. setSettings must be called with
 * initialised settings before buildTreeStructure, which then regroups resources under their
 * parents, sums counts upward, sets captions and sorts. renameNodes later refreshes captions
 * inside a Swing tree model.
 */
package com.inet.helpdesk.dialogs.orderdata.ticketlist.treeconfiguration;

import com.inet.helpdesk.components.tree.ExecuteTreeModelAction;
import com.inet.helpdesk.core.model.CategoryModel;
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

public class OrderTreeBuilder {

    /**
     * Closes the HTML wrapper that setDisplayString uses only for captions with unseen tickets.
     */
    private static final String HTML_END = "</body></html>";

    /**
     * Swing renders a label as HTML when its text starts with this tag, which lets the unseen
     * count be shown in bold.
     */
    private static final String HTML_START = "<html><body>";

    /**
     * Magenta font that setDisplayString puts around the caption of a highlighted node that also
     * has unseen tickets.
     */
    private static final String NODE_HIGHLIGHT = "<font color=\"#FF00FF\">";

    /**
     * Primary caption value that marks a workflow row; buildTreeStructure tests the same literal
     * directly.
     */
    private static final String WORKFLOW_SQL = "wf.-";

    /**
     * constant for a workflow node
     */
    public static final int WORKFLOW_NODE_TYP = -1;

    /**
     * Result column with the caption of the primary group; its id is read from the primary key
     * column below.
     */
    private static final String PRIMARY_CAPTION_COLUMN = "p";

    private static final String PRIMARY_KEY_COLUMN = "pID";

    /**
     * Result column with the caption of the secondary group; for workflow rows its key column
     * holds the workflow id.
     */
    private static final String SECONDARY_CAPTION_COLUMN = "s";

    private static final String SECONDARY_KEY_COLUMN = "sID";

    /**
     * Filter column name used in the QueryParameter of each workflow leaf.
     */
    private static final String WORKFLOW_ID_COLUMN = "WFID";

    /**
     * Source of level types, tree structure type, data cache, dispatcher mode and member
     * resources; every building method reads it, so it must be set before building.
     */
    private OrderOverviewDialogCoordinator settings;

    /**
     * create a new instance
     */
    public OrderTreeBuilder() {
    }

    /**
     * set the current settings
     * 
     * @param settings - the settings, expected not null and initialed
     */
    public void setSettings(OrderOverviewDialogCoordinator settings) {
        this.settings = settings;
    }

    /**
     * build a tree structure depend on the actual settings
     * 
     * @param rs - the resultset which containing the needed data
     * @return the root tree node
     * @throws IllegalArgumentException - if parameter not set correct
     * @throws SQLException if some occur accessing the resultset
     */
    public OrderTreeNode buildTreeStructure(ResultSet rs) throws IllegalArgumentException, SQLException {
        // All three conditions are needed because every later step reads the settings and the
        // rows.
        if (null == rs || null == settings || !settings.isInitialised()) {
            throw new IllegalArgumentException("not all needed values accessible");
        }

        OrderTreeNode root = createRootNode(settings.getTreeStructure());
        // For a non-dispatcher with member resources the root is filtered to those resources;
        // otherwise the root keeps no filter.
        QueryParameter resourceMemberParameter = getResourceMemberParameter();
        if (null != resourceMemberParameter) {
            root.setNodeSql(new QueryParameter[] { resourceMemberParameter });
        }

        // Rows are expected to arrive sorted by primary group: a new primary node is made only
        // when the row's primary filter differs from the last one, so rows of one group that are
        // not adjacent would create a second node for it.
        OrderTreeNode lastParent = null;
        // Created lazily on the first workflow row, so a result without workflows has no Workflows
        // node.
        OrderTreeNode workFlowParent = null;

        while (rs.next()) {
            String primaryNodeText = UtilFunctions.getColumnValue(rs, PRIMARY_CAPTION_COLUMN);
            String secondaryNodeText = UtilFunctions.getColumnValue(rs, SECONDARY_CAPTION_COLUMN);

            String primaryKeyValue;
            // Level type 8 is the configurable field and has no key column, so the caption doubles
            // as the key.
            if (settings.getPrimaryLevelTyp() != 8) {
                primaryKeyValue = rs.getString(PRIMARY_KEY_COLUMN);
            } else {
                // no group value specified for configured data
                primaryKeyValue = primaryNodeText;
            }

            OrderTreeNode leave;
            if ("wf.-".equals(primaryNodeText)) {
                if (workFlowParent == null) {
                    workFlowParent = createNewNode(root, "Workflows", null, "workflow_16.gif", true);
                }

                // The secondary key must be numeric on workflow rows; a null or non-numeric value
                // throws NumberFormatException.
                Integer workFlowID = Integer.valueOf(rs.getString(SECONDARY_KEY_COLUMN));
                QueryParameter workflowFilter = new QueryParameter(WORKFLOW_ID_COLUMN, new Integer[] {
                        workFlowID });
                leave = createNewNode(workFlowParent, secondaryNodeText, new QueryParameter[] {
                        workflowFilter }, null, true);
                leave.setKeyValue(workFlowID);
            } else {
                String secondaryKeyValue;
                if (settings.getSecondaryLevelTyp() != 8) {
                    secondaryKeyValue = rs.getString(SECONDARY_KEY_COLUMN);
                } else {
                    // no group value specified for configured data
                    secondaryKeyValue = secondaryNodeText;
                }

                // Built with sub-resources included, so a resource primary node also covers the
                // sub-resources the user may see.
                QueryParameter[] primarySql = getPrimaryLevelSql(settings.getPrimaryLevelTyp(), primaryKeyValue, true);
                // Arrays.equals compares the filters element by element, which is how a row is
                // recognised as belonging to the current primary node.
                if (lastParent == null || !Arrays.equals(lastParent.getNodeSql(), primarySql)) {
                    lastParent = createNewNode(root, primaryNodeText, primarySql, getNodeImageName(
                            settings.getPrimaryLevelTyp(), primaryKeyValue), false);
                    lastParent.setKeyValue(getKeyObject(settings.getPrimaryLevelTyp(), primaryKeyValue));
                }

                // The leaf filter repeats the primary filter without sub-resources and appends the
                // secondary parameter last.
                QueryParameter[] secondaryLevel = getSecondaryLevelSql(settings.getPrimaryLevelTyp(), primaryKeyValue,
                        settings.getSecondaryLevelTyp(), secondaryKeyValue);
                leave = createNewNode(lastParent, secondaryNodeText, secondaryLevel, getNodeImageName(
                        settings.getSecondaryLevelTyp(), secondaryKeyValue), false);
                leave.setKeyValue(getKeyObject(settings.getSecondaryLevelTyp(), secondaryKeyValue));
            }
            leave.setOrderCount(rs.getInt("anzahl"));
            // Only structure type 0 delivers version, highlight and unseen columns; workflow
            // leaves never get an unseen count.
            if (settings.getTreeStructure() == 0) {
                leave.setVersion(rs.getInt("version"));
                leave.setHighlight(rs.getInt("highlight") != 0);
                if (!leave.isWorkflowNode()) {
                    leave.setNewOrderCount(rs.getInt("unseen"));
                }
            }
        }

        // Regrouping must come before summing so moved resource nodes are counted in their new
        // parents, and sorting comes last so it sees the final captions.
        recalculateData(root);
        calculateCountAndSetCaptions(root, false);
        root.doSorting();

        return root;
    }

    /**
     * set the counts and captions for the tree
     * 
     * @param groupNode - the parent node
     * @param highLightingPossible - true if the higthlightning of the parent group is possible
     */
    private void calculateCountAndSetCaptions(OrderTreeNode groupNode, boolean highLightingPossible) {
        boolean highlight = false;
        // Works bottom-up: a child group is summed and captioned before its counts are added here,
        // so with leaves of 3 and 5 orders a group that started at 0 ends with 8. The root is
        // called with false, so only groups below it can be highlighted.
        for (int i = 0; i < groupNode.getChildCount(); i++) {
            OrderTreeNode node = (OrderTreeNode) groupNode.getChildAt(i);
            if (node.getChildCount() > 0) {
                calculateCountAndSetCaptions(node, true);
            } else {
                setDisplayString(node);
            }

            // workflow groups do not sum up the values of their children
            if (!groupNode.isWorkflowNode()) {
                int version = node.getVersion();
                if (node.isToHighlight()) {
                    highlight = true;
                }
                // A group keeps the highest version of its children.
                if (version > groupNode.getVersion()) {
                    groupNode.setVersion(version);
                }
                groupNode.setOrderCount(groupNode.getOrderCount() + node.getOrderCount());
                groupNode.setNewOrderCount(groupNode.getNewOrderCount() + node.getNewOrderCount());
            }
        }
        if (highlight && highLightingPossible) {
            groupNode.setHighlight(highlight);
        }
        setDisplayString(groupNode);
    }

    private void recalculateData(OrderTreeNode root) {
        // Resource regrouping runs on the root's children when resources are the primary level
        // (type 1), or on each primary node's children when they are the secondary level.
        if (settings.getPrimaryLevelTyp() == 1) {
            checkResourceStructure(root);
        } else if (settings.getSecondaryLevelTyp() == 1) {
            for (int i = 0; i < root.getChildCount(); i++) {
                checkResourceStructure((OrderTreeNode) root.getChildAt(i));
            }
        }
    }

    private void checkResourceStructure(OrderTreeNode root) {
        // Runs backwards because children are moved and nodes are added while the loop runs.
        for (int i = root.getChildCount() - 1; i >= 0; i--) {
            OrderTreeNode child = (OrderTreeNode) root.getChildAt(i);
            // Children whose key is not a ResourceModel, such as the empty string given for a null
            // key, are left in place.
            if (!(child.getKeyValue() instanceof ResourceModel)) {
                System.out.println("!(child.getKeyValue() instanceof ResourceModel)");
                continue;
            }
            ResourceModel resource = (ResourceModel) child.getKeyValue();
            ResourceModel parentResource = resource.getParentResource();
            // Only leaf resources whose parent is itself a top-level resource are moved, so the
            // regrouping handles just one parent level.
            if (parentResource == null || resource.getSubResourceCount() > 0
                    || parentResource.getParentResource() != null) {
                continue;
            }
            boolean foundParent = false;
            for (int n = 0; n < root.getChildCount(); n++) {
                OrderTreeNode otherChild = (OrderTreeNode) root.getChildAt(n);
                // Matching is by reference, so the sibling's key must be the very instance that
                // getParentResource returns.
                if (i == n || otherChild.getKeyValue() != parentResource) {
                    continue;
                }
                otherChild.addChild(child);
                // Only below a primary node is the sibling's filter rebuilt to include the moved
                // child; at root level the sibling keeps its own filter.
                if (root.getParent() != null) {
                    rebuildResourceSql(otherChild);
                }
                foundParent = true;
                if (i > n && i < root.getChildCount() - 1) {
                    // we are lower then current index
                    i++;
                }
                break;
            }
            if (!foundParent) {
                // The resource parameter is always the last filter element, because
                // getPrimaryLevelSql and getSecondaryLevelSql append the node parameter last; it
                // is swapped for the parent's only when the user may see the parent, otherwise the
                // new node keeps the child's filter.
                QueryParameter[] parameters = child.getNodeSql().clone();
                if (settings.isDispatcherMode() || settings.hasAccessForResource(parentResource)) {
                    parameters[parameters.length - 1] = getNodeParameter(1, String.valueOf(parentResource
                            .getResourceId()), true);
                }
                // The new parent node is made a sibling of the child, takes the child under it,
                // and uses the parent resource's name and image.
                OrderTreeNode newNode = createNewNode(child.getParent(), parentResource.getName(), parameters,
                        parentResource.getImageName(), false);
                newNode.setKeyValue(parentResource);
                newNode.addChild(child);
                i++;
            }
        }
    }

    private void rebuildResourceSql(OrderTreeNode node) {
        // The filter lists the node's own resource id first, then the id of every resource child.
        // For example, resource 7 with children 9 and 12 under a node filtered by P yields ResID
        // 7, 9, 12 followed by P's parameters.
        List<String> resIDs = new ArrayList<String>();
        resIDs.add(Integer.toString(((ResourceModel) node.getKeyValue()).getResourceId()));

        for (int i = 0; i < node.getChildCount(); i++) {
            if (node.getChildAt(i).getKeyValue() instanceof ResourceModel) {
                resIDs.add(Integer.toString(((ResourceModel) node.getChildAt(i).getKeyValue()).getResourceId()));
            }
        }

        List<QueryParameter> params = new ArrayList<QueryParameter>();
        params.add(new QueryParameter("ResID", (String[]) resIDs.toArray(new String[resIDs.size()])));
        QueryParameter[] parentParams = ((OrderTreeNode) node.getParent()).getNodeSql();
        if (parentParams != null) {
            for (QueryParameter p : parentParams) {
                params.add(p);
            }
        }
        node.setNodeSql(params.toArray(new QueryParameter[params.size()]));
    }

    private String getNodeImageName(int level_typ, String keyValue) {
        // A null key shows the category icon for categories and the delete icon for every other
        // type.
        if (keyValue == null) {
            if (level_typ == 4) {
                return "kategorie_16.gif";
            }
            return "delete_16.gif";
        }
        switch (level_typ) {
        case 4: {
            // Every type except 8 parses the key as an int, so a non-numeric key throws
            // NumberFormatException.
            CategoryModel category = settings.getDataCache().getCategory(Integer.parseInt(keyValue));
            return (category != null && category.isDeleted()) ? "delete_16.gif" : "kategorie_16.gif";
        }
        case 3: {
            Classification classification = settings.getDataCache().getClassification(Integer.parseInt(keyValue));
            return classification.getImageName();
        }
        case 5: {
            Customer customer = settings.getDataCache().getCustomer(Integer.parseInt(keyValue));
            // A customer is shown as deleted only if it is flagged deleted and its id is not -1.
            return (customer != null && customer.isDeleted() && customer.getCustomerId() != -1) ? "delete_16.gif"
                    : "folder_closed_16.gif";
        }
        case 2: {
            Priority priority = settings.getDataCache().getPriority(Integer.parseInt(keyValue));
            return priority.getImageName();
        }
        case 1: {
            ResourceModel resource = (ResourceModel) settings.getDataCache().getResource(Integer.parseInt(keyValue));
            // A resource missing from the cache gets a stop icon instead of failing.
            if (resource == null) {
                return "iconstop.gif";
            }
            return resource.getImageName();
        }
        case 6: {
            UsergroupModel group = settings.getDataCache().getUsergroup(Integer.parseInt(keyValue));
            if (group.isDeleted()) {
                return "delete_16.gif";
            }
            return "benutzergr_16.gif";
        }
        case 8:
            return "frei_16.gif";
        case 7: {
            ItilModel itiltype = settings.getDataCache().getItilTyp(Integer.parseInt(keyValue));
            return itiltype.getImageName();
        }
        // Any level type outside 1 to 8 is rejected.
        default:
            throw new IllegalArgumentException("no valid type");
        }
    }

    private Object getKeyObject(int level_typ, String keyValue) {
        // A null key yields an empty string, so a node's key is never null from this method.
        if (keyValue == null) {
            return "";
        }
        switch (level_typ) {
        case 4:
            return settings.getDataCache().getCategory(Integer.parseInt(keyValue));

        case 3:
            return settings.getDataCache().getClassification(Integer.parseInt(keyValue));

        case 5:
            return settings.getDataCache().getCustomer(Integer.parseInt(keyValue));

        case 2:
            return settings.getDataCache().getPriority(Integer.parseInt(keyValue));

        case 1:
            return settings.getDataCache().getResource(Integer.parseInt(keyValue));

        case 6:
            return settings.getDataCache().getUsergroup(Integer.parseInt(keyValue));

        case 7:
            return settings.getDataCache().getItilTyp(Integer.parseInt(keyValue));

        case 8:
            // The configurable field has no cached object, so the key text itself is stored.
            return keyValue != null ? keyValue : "";

        default:
            throw new IllegalArgumentException("no valid type");
        }
    }

    private QueryParameter[] getSecondaryLevelSql(int primaryTyp, String primaryValue, int secondaryTyp,
            String secondaryValue) {
        // For example, priority key 3 as primary and category key 5 as secondary, for a
        // non-dispatcher with member resources 1 and 2, give ResID 1, 2, then PriID 3, then BetID
        // 5.
        List<QueryParameter> list = new ArrayList<QueryParameter>();
        QueryParameter[] primaryLevelSql = getPrimaryLevelSql(primaryTyp, primaryValue, false);
        for (QueryParameter element : primaryLevelSql) {
            list.add(element);
        }
        list.add(getNodeParameter(secondaryTyp, secondaryValue, false));

        return list.toArray(new QueryParameter[list.size()]);
    }

    private QueryParameter[] getPrimaryLevelSql(int primaryTyp, String primaryValue, boolean isPrimaryStructure) {
        List<QueryParameter> list = new ArrayList<QueryParameter>();
        // When resources are the primary grouping the node parameter already limits by resource,
        // so the member filter is added only for other types.
        if (primaryTyp != 1) {
            // if we have no resource grouping we have to add the
            // resource dependency.
            QueryParameter resourceMember = getResourceMemberParameter();
            if (resourceMember != null) {
                list.add(resourceMember);
            }
        }
        // The node parameter is always appended last, which checkResourceStructure relies on when
        // it replaces the last element.
        list.add(getNodeParameter(primaryTyp, primaryValue, isPrimaryStructure));
        return list.toArray(new QueryParameter[list.size()]);
    }

    private QueryParameter getResourceMemberParameter() {
        // Returns null, meaning no restriction, in dispatcher mode or when the user belongs to no
        // resource; members 4 and 11 give ResID with values 4 and 11.
        if (!settings.isDispatcherMode() && settings.getMemberResources() != null
                && settings.getMemberResources().length != 0) {
            String[] resIDs = new String[settings.getMemberResources().length];
            for (int i = 0; i < settings.getMemberResources().length; i++) {
                resIDs[i] = Integer.toString(settings.getMemberResources()[i]);
            }

            QueryParameter resourceMember = new QueryParameter("ResID", resIDs);
            return resourceMember;
        }
        return null;
    }

    private QueryParameter getNodeParameter(int typ, String key, boolean considerSubResources) {
        // Maps each level type to the column its group value filters on.
        switch (typ) {
        case 4:
            return new QueryParameter("BetID", true, new String[] { key });

        case 3:
            return new QueryParameter("KlaID", true, new String[] { key });

        case 5:
            return new QueryParameter("GebID", true, new String[] { key });

        case 2:
            return new QueryParameter("PriID", true, new String[] { key });

        case 1: {
            // The key comes first; with considerSubResources the ids of the sub-resources the user
            // may see follow, while a null key gives a single null value.
            List<String> resIDs = new ArrayList<String>();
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
            return new QueryParameter("ResID", true, (String[]) resIDs.toArray(new String[resIDs.size()]));
        }
        case 6:
            return new QueryParameter("BgrID", true, new String[] { key });

        case 7:
            return new QueryParameter("ItiID", true, new String[] { key });

        case 8:
            String fieldName = settings.getConfigurableFieldName();
            // An empty group value matches both empty and null field values.
            if (key.length() > 0) {
                return new QueryParameter(fieldName, new String[] { key });
            } else {
                return new QueryParameter(fieldName, new String[] { "", null });
            }

        // Any level type outside 1 to 8 is rejected.
        default:
            throw new IllegalArgumentException("null values not supported");
        }
    }

    private static String setDisplayString(OrderTreeNode node) {
        // Picks one of three caption forms. With unseen tickets it gives an HTML caption, such as
        // Net (10) with a bold 2 after it for 10 orders and 2 unseen. With only orders it gives
        // Net (10), and with neither it shows the child count. The caption is also returned so
        // renameNodes can compare it.
        StringBuffer buf = new StringBuffer();

        String groupName = node.getGroupName();
        groupName = groupName == null ? "" : groupName;
        if (node.getNewOrderCount() > 0) {
            buf.append(HTML_START);
            if (node.isToHighlight()) {
                buf.append(NODE_HIGHLIGHT);
            }

            buf.append(groupName).append(" (").append(node.getOrderCount()).append(") <b>").append(
                                    node.getNewOrderCount()).append("</b>");

            if (node.isToHighlight()) {
                buf.append("</font>");
            }
            buf.append(HTML_END);
        } else if (node.getOrderCount() > 0) {
            buf.append(groupName).append(" (").append(node.getOrderCount()).append(')');
        } else {
            buf.append(groupName).append(" (").append(node.getChildCount()).append(')');
        }

        String newCaption = buf.toString();
        node.setNodeCaption(newCaption);

        return newCaption;
    }

    /**
     * create the root node of the tree structure
     * 
     * @param structureTyp  - the typ of the order-data
     * @return the treenode
     */
    public static OrderTreeNode createRootNode(int structureTyp) {
        OrderTreeNode rootNode = new OrderTreeNode();
        // Type 2 is search, 1 is done, 3 is a cancelled load with fixed English text and 4 is an
        // error; neither 3 nor 4 gets an icon, and every other value, 0 included, gives the
        // open-tickets root.
        if (structureTyp == 2) {
            rootNode.setGroupName(HelpDeskClient.getTranslation("AnfSuchen"));
            rootNode.setNodeImage("suche_auftr_16.gif");
        } else if (structureTyp == 1) {
            rootNode.setGroupName(HelpDeskClient.getTranslation("ErlAnfr"));
            rootNode.setNodeImage("erledigt_16.gif");
        } else if (structureTyp == 3) {
            // Message of the cancelled operation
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

    private static OrderTreeNode createNewNode(OrderTreeNode parent, String baseName, QueryParameter[] parameters,
            String imageName, boolean workflowNode) {
        // The node is appended to its parent at once; the workflow flag stops
        // calculateCountAndSetCaptions from summing its children into it.
        OrderTreeNode node = new OrderTreeNode();
        node.setGroupName(baseName);
        node.setNodeSql(parameters);
        node.setWorkflowNode(workflowNode);
        node.setNodeImage(imageName);
        parent.addChild(node);
        return node;
    }

    /**
     * rename the nodes
     * 
     * @param model - the treemodel
     * @param node - the parent node
     */
    public static void renameNodes(DefaultTreeModel model, DefaultMutableTreeNode node) {
        // Only nodes holding an OrderTreeNode are recaptioned, and the model is notified only when
        // the caption text changed; recursion still visits every child.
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
            renameNodes(model, (DefaultMutableTreeNode) node.getChildAt(i));
        }
    }
}
