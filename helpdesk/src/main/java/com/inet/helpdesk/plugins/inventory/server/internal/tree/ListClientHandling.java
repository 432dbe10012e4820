package com.inet.helpdesk.plugins.inventory.server.internal.tree;

import static com.inet.search.command.SearchCondition.SearchTermOperator.IN;

import com.inet.helpdesk.plugins.inventory.server.api.AssetManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetFields;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetView;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetFieldDefinition;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetFieldWithDefinition;
import com.inet.helpdesk.plugins.inventory.server.api.model.tree.AssetNodeIdentifier;
import com.inet.helpdesk.plugins.inventory.server.api.model.tree.AssetNodeIdentifier.Grouping;
import com.inet.helpdesk.plugins.inventory.server.api.model.tree.settings.StructureViewSettings;
import com.inet.helpdesk.plugins.inventory.server.internal.search.ValueAndDisplayValue;
import com.inet.id.GUID;
import com.inet.plugin.DynamicExtension;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.PrefilteredSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchCondition.SearchTermOperator;
import com.inet.search.index.IndexSearchEngine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import javax.annotation.Nonnull;

/**
 * Build a list of devices for a selected list grouping.
 */
class ListClientHandling {
    /** Collection of all asset fields */
    private static final DynamicExtension<AssetFieldDefinition> ASSET_FIELDS =
            new DynamicExtension<>(AssetFieldDefinition.class);

    private final StructureViewSettings trs;
    private final TreeClientHandling treeHandling;
    private final IndexSearchEngine<GUID> engine;
    private HashMap<GUID, ValueAndDisplayValue<Object>[]> displayValues;
    private Comparator<ValueAndDisplayValue<Object>>[] comparators;
    private AssetFieldWithDefinition<Object>[] groupFields;
    private boolean deviceNodesVisible;
    private List<AssetFieldWithDefinition<?>> grouping;
    private int groupCount;
    private int groupLevel;
    private int hiddenGroupCount;
    private List<AssetFieldDefinition> columns;
    private AssetNodeIdentifier structureRootParent;
    private AndSearchExpression filterSearchExpression;

    /**
     * Create a new instance of ListClientHandling
     * 
     * @param structureSettings the settings
     * @param treeHandling contains the search expression of the view
     */
    ListClientHandling( StructureViewSettings structureSettings, TreeClientHandling treeHandling ) {
        this.trs = structureSettings;
        this.treeHandling = treeHandling;
        this.engine = AssetManager.getInstance().getSearchEngine();
    }

    /**
     * Add the nodes for the next level under the root node.
     * 
     * @param rootNode to that the list node should be added as a child
     * @param nodeLimit maximum number of children allowed. If more are available, the root node is marked to have
     *            more nodes.
     * @return the parent node of the new children or null
     */
    AssetNodeIdentifier addSortedFlatList( InternalTreeNode rootNode, int nodeLimit ) {
        grouping = treeHandling.getGrouping().getGroupBy();

        AssetNodeIdentifier rootId = rootNode.getId();
        AndSearchExpression search = createSearchExpression( rootId, grouping );
        if( search.isEmpty() ) {
            // without any condition search for all devices, the search needs a valid search expression
            search.add( new SearchCondition( AssetFields.FIELD_NAME.getEntrySearchTag().getTag(),
                    SearchTermOperator.StartsWith, "" ) );
        }

        SearchCommand command = new SearchCommand( search );
        Set<GUID> deviceIDs = engine.simpleSearch( command );

        if( rootId.isDevice() ) {
            // only for the device node we see the devices as children of the node
            // all other levels are groupings
            groupLevel = 0;
            groupCount = 0;
            deviceNodesVisible = true;

            // the root is a device (e.g. directly connected child of the device selected in the agent
            // We will see all devices related (configured number of levels) to the root device

            deviceIDs = addRemoveChildrenLevels( rootId, deviceIDs, grouping );
        } else {
            // The root is a grouping value. This must be a consistent tree of level of groups. After the last group
            // are the last group devices.

            groupLevel = rootId.getGrouping().size();
            // Example: three grouping fields and a root two levels deep leave one group level to
            // show. A root deeper than the configured grouping gives a negative count.
            groupCount = grouping.size() - groupLevel;

            if( groupCount < 0 ) {
                // The grouping element does not match the setting, return no nodes
                return null;
            }
            // The hidden levels still matter later: hiddenGroupCount makes the leaf filtering run
            // per group value.
            if( !trs.isListGroupings() ) {
                // hide the remaining group nodes and list the devices directly
                hiddenGroupCount = groupCount;
                groupCount = 0;
            }
            // Example: depth 2 with three remaining groups shows two group levels and no devices.
            // With one remaining group, the devices appear below it.
            if( groupCount < trs.getDepth() ) {
                // present devices as children of the last group node
                deviceNodesVisible = true;
            } else {
                deviceNodesVisible = false;
                groupCount = trs.getDepth();
            }
        }

        // Must run before createComparator, which falls back to the name field when the configured
        // sort field is not among these columns.
        determineMinimalColumns( deviceIDs );

        Collection<GUID> sortedDeviceIDs = deviceIDs;
        if( deviceIDs.size() > 0 ) {
            // Taken before createComparator, which can remove ids from deviceIDs in place. A
            // smaller set afterwards marks the root as having more nodes.
            int fullDeviceCount = deviceIDs.size();
            Comparator<GUID> comperator = createComparator( (List)grouping, groupLevel, groupCount, deviceIDs, nodeLimit );
            if( deviceIDs.size() > 1 ) {
                // createComparator can reduce the deviceIDs
                ArrayList<GUID> deviceIdList = new ArrayList<>( (Collection)deviceIDs );
                deviceIdList.sort( comperator );
                sortedDeviceIDs = deviceIdList;
            }
            rootNode.setHasMoreNodes( deviceIDs.size() < fullDeviceCount );
        }
        // True when the node limit stopped the walk with ids left over.
        if( addDeviceNodesTo( rootNode.getChildren(), sortedDeviceIDs, nodeLimit, rootId ) ) {
            rootNode.setHasMoreNodes( true );
        }
        rootNode.setHasChildren( rootNode.getChildren().size() > 0 );

        // For a device root the parent was determined in createSearchExpression. Otherwise it is
        // derived from the root node.
        if( rootId.isDevice() ) {
            return structureRootParent;
        }
        return rootNode.makeParentNode();
    }

    /**
     * @return the columns needed for the current list or an empty list.
     */
    @Nonnull
    List<AssetFieldDefinition> getColumns() {
        return columns;
    }

    /**
     * Add or create new group node for the list grouping (if grouping is not handled by the client) and add the device
     * nodes
     * 
     * @param target node list which should receive the list nodes
     * @param deviceIds sorted list with all devices matching the grouping filter
     * @param maxCount the maximum possible number of new nodes
     * @param rootId the top node representing the grouping for this list
     * @return true if more nodes are available in this level
     */
    private boolean addDeviceNodesTo( List<InternalTreeNode> target, Collection<GUID> deviceIds, int maxCount,
            AssetNodeIdentifier rootId ) {
        int groupCount = this.groupCount;
        ValueAndDisplayValue[] lastDisplayValues = null;
        Comparator<ValueAndDisplayValue<Object>>[] comparators = this.comparators;
        AssetFieldWithDefinition<Object>[] groupFields = this.groupFields;
        AssetNodeIdentifier[] groupParents = new AssetNodeIdentifier[groupCount];

        boolean includeDeviceNodes = deviceNodesVisible;

        ArrayList<GUID> sortedNodeDeciceIDs = new ArrayList<>();

        Iterator<GUID> it = deviceIds.iterator();
        // Pending device ids count against maxCount before they are flushed into target.
        while( target.size() + sortedNodeDeciceIDs.size() < maxCount && it.hasNext() ) {
            GUID id = it.next();
            if( groupCount > 0 ) {
                ValueAndDisplayValue<Object>[] groupValues = displayValues.get( id );

                // A device with no entry in displayValues is left out of the list.
                if( groupValues != null ) {
                    boolean changes = false;
                    for( int g = 0; g < groupCount; g++ ) {
                        ValueAndDisplayValue<Object> groupValue = groupValues[g];

                        // Once one level differs, every deeper level also gets a new node, even if
                        // its value repeats, because it sits under a new parent. Before the first
                        // new group node, the pending devices are flushed so they stay under the
                        // previous group.
                        if( lastDisplayValues == null || changes ||
                                comparators[g].compare( lastDisplayValues[g], groupValue ) != 0 ) {
                            addDeviceNodesTo_groupNodes( target, sortedNodeDeciceIDs, maxCount );

                            AssetFieldWithDefinition groupField = groupFields[g];
                            String fieldKey = groupField.getKey();
                            String value = groupField.asString( groupValue.getValue() );
                            // Group ids chain: level 0 hangs below rootId, and each deeper level
                            // hangs below the group node just built for the level above.
                            AssetNodeIdentifier groupId = groupParents[g] =
                                    g == 0 ? new AssetNodeIdentifier( rootId, fieldKey, value )
                                            : new AssetNodeIdentifier( groupParents[g - 1], fieldKey, value );
                            target.add( new InternalTreeNode( groupId ) );
                            changes = true;
                        }
                    }
                    lastDisplayValues = groupValues;

                    // Visible devices queue under the current deepest group and are flushed when
                    // the group changes or the walk ends.
                    if( includeDeviceNodes ) {
                        sortedNodeDeciceIDs.add( id );
                    }
                }
            } else if( includeDeviceNodes ) {
                sortedNodeDeciceIDs.add( id );
            }
        }
        // Flushes the devices of the last group.
        addDeviceNodesTo_groupNodes( target, sortedNodeDeciceIDs, maxCount );

        return it.hasNext();
    }

    private void addDeviceNodesTo_groupNodes( @Nonnull List<InternalTreeNode> target,
            @Nonnull ArrayList<GUID> sortedNodeDeciceIDs, int maxCount ) {
        if( sortedNodeDeciceIDs.isEmpty() ) {
            return;
        }

        // filter the devices with no children in the next level
        int childLevel = trs.getDepth() - groupCount;
        // childLevel is the number of device levels still shown below the groups. Example: depth 3
        // with one group level leaves two device levels. With hidden groups, the filtering runs
        // inside each hidden group value instead.
        Set<GUID> filteredDeciceIDs = hiddenGroupCount > 0
                ? filterChildrenWithhHiddenGroups( (List)grouping, groupLevel, hiddenGroupCount,
                        new HashSet<>( sortedNodeDeciceIDs ) )
                : filterChildren( new HashSet<>( sortedNodeDeciceIDs ), childLevel );

        for( GUID deviceId : sortedNodeDeciceIDs ) {
            if( !filteredDeciceIDs.contains( deviceId ) ) {
                continue;
            }

            // Add only leaf nodes, the children are from the next level under that node
            InternalTreeNode node = new InternalTreeNode( new AssetNodeIdentifier( deviceId ) );
            node.setHasChildren( Boolean.FALSE );
            target.add( node );
            // Group nodes already added count too, so devices are cut off once target reaches the
            // limit.
            if( target.size() >= maxCount ) {
                break;
            }
        }
        sortedNodeDeciceIDs.clear();
    }


    /**
     * Create all search terms, except text search, to find all devices part of the current root node. E.g. it add the
     * value of all grouping levels above this node.
     * 
     * @param rootId the id of the root node of the current list grouping
     * @param grouping the group levels used by the current node
     * @return a search expression with all conditions of the grouping that ends at the root node.
     */
    private @Nonnull AndSearchExpression createSearchExpression( AssetNodeIdentifier rootId,
            List<AssetFieldWithDefinition<?>> grouping ) {
        AndSearchExpression search = new AndSearchExpression();
        // Reset on every call. A grouping root leaves it empty, so filterOneLevel_selectedDevice
        // then passes sets through unchanged.
        filterSearchExpression = new AndSearchExpression();
        if( rootId.isDevice() ) {
            // The root is a device (e.g. directly connected child of the device selected in the agent)
            GUID deviceID = rootId.getDeviceId();
            // For a device root the index search finds only the direct children. The group values
            // and the view search go into filterSearchExpression instead, so a child that fails
            // them can still lead to matching descendants.
            search.add( new SearchCondition( AssetFields.FIELD_PARENT.getKey(), SearchTermOperator.Equals, deviceID ) );
            if( !grouping.isEmpty() ) {
                AssetManager manager = AssetManager.getInstance();
                AssetView device = manager.getAsset( deviceID );
                if( device != null ) {
                    GUID parentID = device.getParentID();
                    AssetView parent = parentID != null ? manager.getAsset( parentID ) : null;
                    List<Grouping> parentNodeGroupings = new ArrayList<>();

                    for( AssetFieldWithDefinition<?> groupField : grouping ) {
                        Object value = device.getValue( groupField );

                        filterSearchExpression.add( new SearchCondition( groupField.getEntrySearchKey(),
                                SearchCondition.SearchTermOperator.Equals, value ) );

                        parentNodeGroupings.add(
                                new Grouping( groupField.getKey(), ((AssetFieldWithDefinition)groupField).asString( value ) ) );

                        // The device's parent becomes structureRootParent only while it shares
                        // every group value of the device. On the first difference, the grouping
                        // node built from the device's own values is used instead.
                        if( parent != null ) {
                            if( !Objects.equals( value, parent.getValue( groupField ) ) ) {
                                parent = null;
                                parentID = null;
                            }
                        }
                    }
                    structureRootParent = parentID != null ? new AssetNodeIdentifier( parentID )
                            : new AssetNodeIdentifier( parentNodeGroupings );
                }
            }
            filterSearchExpression.addAll( treeHandling.getSearchCommand().getSearchExpression() );
        } else {
            // This is a grouping root. This mean it is by definition a part of a valid tree of grouping levels.

            for( Grouping group : rootId.getGrouping() ) {
                AssetFieldWithDefinition<Object> fieldFor =
                        (AssetFieldWithDefinition)AssetFields.getFieldFor( group.getFieldKey() );
                search.add( fieldFor.createCondition( group.getFieldValue() ) );
            }

            search.addAll( treeHandling.getSearchCommand().getSearchExpression() );
        }
        return search;
    }

    /**
     * If a filter is active this method is used to filter all results not matching the filter.
     * 
     * @param deviceIDs the found device results without applying the filter
     * @return the filtered list or the same list
     */
    private @Nonnull Set<GUID> filterOneLevel_selectedDevice( @Nonnull Set<GUID> deviceIDs ) {
        // Replaces every device that does not match filterSearchExpression by those of its
        // descendants that do. Non-matching devices are removed, their direct children are
        // searched and tested again, and this repeats until a round has nothing left. Example:
        // child X fails a text condition but its child Y matches, so Y is returned in place of X.
        // The given set is modified by removeAll.
        if( !filterSearchExpression.isEmpty() && deviceIDs.size() != 0 ) {
            Set<GUID> result = null;
            do {
                AndSearchExpression search = new AndSearchExpression();
                search.add( new PrefilteredSearchExpression( deviceIDs ) );
                search.addAll( filterSearchExpression );
                Set<GUID> matchingDeviceIDs = engine.simpleSearch( new SearchCommand( search ) );
                if( result == null ) {
                    // Every device matched in the first round, so the input set is returned as it
                    // is.
                    if( matchingDeviceIDs.size() == deviceIDs.size() ) {
                        return deviceIDs;
                    }
                    result = matchingDeviceIDs;
                } else {
                    result.addAll( matchingDeviceIDs );
                    if( matchingDeviceIDs.size() == deviceIDs.size() ) {
                        return result;
                    }
                }
                deviceIDs.removeAll( matchingDeviceIDs );
                search = new AndSearchExpression();
                search.add( new SearchCondition( AssetFields.FIELD_PARENT.getKey(), IN, deviceIDs ) );
                deviceIDs = engine.simpleSearch( new SearchCommand( search ) );
            } while( deviceIDs.size() != 0 );

            return result;
        }
        return deviceIDs;
    }

    /**
     * Select the the device itself and add all children from levels under the device up to the configured depth setting.
     * 
     * @param rootId id of the root node
     * @param allMatchingIDs set of devices matching the filter
     * @param grouping the group levels used for that node
     * @return the found children mixed with devices
     */
    private @Nonnull Set<GUID> addRemoveChildrenLevels( AssetNodeIdentifier rootId,
            @Nonnull Set<GUID> allMatchingIDs, @Nonnull List<AssetFieldWithDefinition<?>> grouping ) {
        if( rootId.isDevice() ) {
            // The root is a device (e.g. directly connected child of the device selected in the agent)
            //
            // We will see all devices related (configured number of levels) to the root device
            //
            // If the search term use a text condition we use the found device now as condition for the parent field in
            // the next levels.
            //
            // We filter the found children recursive, means for each level we filter only for the previously visible
            // devices.
            // Because text search can return more results in a childnode than its parent we filter the master list like a
            // stream.
            // E.g. A never read childnode from the current level can be found in the next level if e.g. one of its children
            // matches the field conditions.

            Set<GUID> result = filterOneLevel_selectedDevice( allMatchingIDs );

            // The first level is already in result, so the loop adds depth minus 1 further levels.
            // With depth 3, two more levels are searched, each starting from the filtered devices
            // of the level above.
            int childLevel = trs.getDepth();
            Set<GUID> parents = result;
            while( --childLevel > 0 ) {
                AndSearchExpression search = new AndSearchExpression();
                search.add( new SearchCondition( AssetFields.FIELD_PARENT.getKey(), IN, parents ) );
                parents = engine.simpleSearch( new SearchCommand( search ) );
                parents = filterOneLevel_selectedDevice( parents );
                // result is the set returned by filterOneLevel_selectedDevice, and it grows in
                // place.
                result.addAll( parents );
            }

            return result;
        }
        return allMatchingIDs;
    }

    /**
     * Reduce the list a all devices with no children in the next level.
     * 
     * @param allMatchingIDs list of devices
     * @param childLevel the level of the children to check
     * @return the filtered list or the same list if no filtering happened
     */
    private @Nonnull Set<GUID> filterChildren( @Nonnull Set<GUID> allMatchingIDs, int childLevel ) {
        // Keeps the devices that lie at most childLevel levels below the topmost devices of the
        // set. A device counts as top level when none of its ancestors is in the set, and each
        // pass of the loop below peels one more level. Example: a set with A, its child B and B's
        // child C, filtered with childLevel 2, keeps A and B but not C.
        HashMap<GUID, Set<GUID>> allChildren = findChildren( allMatchingIDs );

        int initialCapacity = 0;
        for( Set<GUID> set : allChildren.values() ) {
            initialCapacity += set.size();
        }

        Set<GUID> allChildDevices = new HashSet<>( initialCapacity );
        for( Entry<GUID, Set<GUID>> entry : allChildren.entrySet() ) {
            allChildDevices.addAll( entry.getValue() );
        }

        // Without any descendants every device is top level, so the set is returned unchanged.
        if( allChildDevices.isEmpty() ) {
            return allMatchingIDs;
        }

        Set<GUID> result = new HashSet<>( allMatchingIDs.size() );
        for( GUID id : allMatchingIDs ) {
            if( !allChildDevices.contains( id ) ) {
                result.add( id );
            }
        }

        Set<GUID> parents = result;
        // When childLevel is above 1, a HashSet argument is modified in place by the removeAll
        // below. Any other set type is copied first.
        if( allMatchingIDs.getClass() != HashSet.class ) {
            allMatchingIDs = new HashSet<>( allMatchingIDs );
        }
        while( --childLevel > 0 ) {
            allMatchingIDs.removeAll( parents );
            allChildDevices = findChildren( allChildren, initialCapacity, allMatchingIDs );

            // No remaining device has an ancestor among the remaining ones, so all of them belong
            // to this level and deeper passes would add nothing.
            if( allChildDevices.isEmpty() ) {
                result.addAll( allMatchingIDs );
                break;
            }

            Set<GUID> levelResult = new HashSet<>();
            for( GUID id : allMatchingIDs ) {
                if( !allChildDevices.contains( id ) ) {
                    levelResult.add( id );
                }
            }
            result.addAll( levelResult );
            parents = levelResult;
        }

        return result;
    }

    /**
     * Find the children of the given devices and of all their descendants.
     * 
     * @param deviceIDs the devices to start with
     * @return a map from each parent to its direct children, no matter if they are part of the list.
     */
    private @Nonnull HashMap<GUID, Set<GUID>> findChildren( @Nonnull Set<GUID> deviceIDs ) {
        SearchCommand command = new SearchCommand();
        AndSearchExpression search = command.getSearchExpression();
        // The command is reused for every query. add(null) reserves slot 0, which set() replaces
        // with the parent condition of each device.
        search.add( null );
        int size = deviceIDs.size();
        HashMap<GUID, Set<GUID>> map = new HashMap<>( size );
        HashSet<GUID> knownParents = new HashSet<>( size );
        // Breadth-first walk over the subtree, with one index search per device. knownParents
        // keeps a device from being queried twice, which also ends the loop if parent links form a
        // cycle. The map holds only devices that have at least one child, and children outside the
        // given set are included.
        while( size > 0 ) {
            HashSet<GUID> newParents = new HashSet<>( size );
            for( GUID id : deviceIDs ) {
                if( !knownParents.contains( id ) ) {
                    knownParents.add( id );
                    search.set( 0, new SearchCondition( AssetFields.FIELD_PARENT.getKey(),
                            SearchCondition.SearchTermOperator.Equals, id ) );
                    Set<GUID> set = engine.simpleSearch( command );

                    if( set.size() > 0 ) {
                        map.put( id, set );
                        newParents.addAll( set );
                    }
                }
            }
            deviceIDs = newParents;
            size = deviceIDs.size();
        }
        return map;
    }

    /**
     * Same walk as findChildren above, but over the cached map without searching the index.
     * Returns every descendant of allParents. The caller's set is not modified.
     */
    private @Nonnull Set<GUID> findChildren( @Nonnull HashMap<GUID, Set<GUID>> map, int initialCapacity,
            @Nonnull Set<GUID> allParents ) {
        Set<GUID> result = new HashSet<>( initialCapacity );
        HashSet<GUID> knownParents = new HashSet<>( initialCapacity );
        while( allParents.size() > 0 ) {
            HashSet<GUID> newParents = new HashSet<>( initialCapacity );
            for( GUID id : allParents ) {
                if( !knownParents.contains( id ) ) {
                    knownParents.add( id );

                    Set<GUID> set = map.get( id );

                    if( set != null ) {
                        result.addAll( set );
                        newParents.addAll( set );
                    }
                }
            }
            allParents = newParents;
        }
        return result;
    }


    /**
     * Determine the minimal column set visible for the current device list
     * 
     * @param deviceIDs filtered list
     */
    private void determineMinimalColumns( Set<GUID> deviceIDs ) {
        if( deviceIDs.isEmpty() ) {
            // Arrays.asList gives a fixed-size list, so callers must not add to these columns.
            columns = Arrays.asList( AssetFields.FIELD_NAME );
        } else {
            // A field stays only if it is visible in every device type present in the list.
            // Example: with types A and B, a field visible only in A is dropped.
            List<AssetFieldDefinition> fields = new ArrayList<>( ASSET_FIELDS.get() );

            Iterator<Integer> indexIt = engine.createValuesIterator( AssetFields.FIELD_TYPE.getEntrySearchTag(), null,
                    ( id ) -> deviceIDs.contains( id ) );

            while( indexIt.hasNext() ) {
                int fieldType = indexIt.next().intValue();

                Iterator<AssetFieldDefinition> it = fields.iterator();
                while( it.hasNext() ) {
                    AssetFieldDefinition f = it.next();
                    if( !f.isVisibleInType( fieldType ) ) {
                        it.remove();
                    }
                }
            }
            columns = fields;
        }
    }


    /**
     * Create a comparator based on the client settings
     * 
     * @param deviceIDs value are used for sorting
     * @param nodeLimit the maximum number of nodes to be used by the caller
     */
    private <T> @Nonnull Comparator<GUID> createComparator( List<AssetFieldWithDefinition<T>> grouping, int groupLevel,
            int groupCount, @Nonnull Set<GUID> deviceIDs, int nodeLimit ) {
        AssetFieldWithDefinition<T> sortField = (AssetFieldWithDefinition<T>)trs.getList_sort_field();
        boolean forward = trs.isList_sort_ascending();
        boolean groupForward = true;
        // Falls back to the name field, ascending, when no sort field is set or it is not among
        // the visible columns.
        if( sortField == null || !columns.contains( sortField ) ) {
            sortField = (AssetFieldWithDefinition<T>)AssetFields.FIELD_NAME;
            forward = true;
        } else if( sortField == AssetFields.FIELD_NAME && !forward ) {
            // Sorting by name descending also reverses the order of the group values. Any other
            // sort field leaves the groups ascending.
            groupForward = false;
        }

        int valueCount;
        // Slots 0 to groupCount-1 hold the group values. One extra slot holds the sort field when
        // devices are shown. Example: two group levels with depth 3 give three slots, the last one
        // for the sort field. When the groups fill the depth there is no sort slot.
        if( groupCount < trs.getDepth() ) {
            valueCount = groupCount + 1;
        } else {
            valueCount = trs.getDepth();
        }
        Comparator<ValueAndDisplayValue<T>>[] comparators = new Comparator[valueCount];
        AssetFieldWithDefinition[] groupFields = new AssetFieldWithDefinition[groupCount];

        // The key is the id of the asset and the entry is an array with the user sorted field values, groupings first.
        HashMap<GUID, ValueAndDisplayValue<T>[]> displayValues = new HashMap<>();

        for( int i = groupLevel; i < groupLevel + groupCount; i++ ) {
            AssetFieldWithDefinition<T> groupSortField = grouping.get( i );
            int layer = i - groupLevel;

            comparators[layer] = createComparator_setDisplayValues( displayValues, groupSortField, layer, valueCount,
                    deviceIDs, nodeLimit, groupForward );

            groupFields[layer] = groupSortField;
        }
        if( valueCount > groupCount ) {
            comparators[groupCount] = createComparator_setDisplayValues( displayValues, sortField, groupCount,
                    valueCount, deviceIDs, nodeLimit, forward );
        }
        this.comparators = (Comparator<ValueAndDisplayValue<Object>>[])(Comparator[])comparators;
        this.displayValues = (HashMap<GUID, ValueAndDisplayValue<Object>[]>)(HashMap)displayValues;
        this.groupFields = groupFields;

        // When only group nodes are shown and there are many devices, one device per distinct
        // group path is enough, so the set is thinned level by level. The next level is tried only
        // while the previous one kept a single value.
        if( !deviceNodesVisible && deviceIDs.size() > 2 * nodeLimit ) {
            for( int i = groupLevel; i < groupLevel + groupCount && deviceIDs.size() > 2 * nodeLimit; i++ ) {
                if( !reduceDeviceIDs( deviceIDs, nodeLimit, displayValues, grouping.get( i ),
                        comparators[i - groupLevel] ) ) {
                    break;
                }
            }
        }

        final boolean forward_ = forward;
        return ( GUID deviceId1, GUID deviceId2 ) -> {
            ValueAndDisplayValue<T>[] s1 = displayValues.get( deviceId1 );
            ValueAndDisplayValue<T>[] s2 = displayValues.get( deviceId2 );

            // Devices without display values sort before all others.
            if( s1 == null ) {
                return s2 == null ? 0 : -1;
            }
            if( s2 == null ) {
                return 1;
            }

            for( int i = 0; i < valueCount; i++ ) {
                Comparator<ValueAndDisplayValue<T>> comp = comparators[i];
                int c = comp.compare( s1[i], s2[i] );
                if( c != 0 ) {
                    return c;
                }
            }
            // Ties fall back to the GUID, in the sort direction, so the order is total.
            return forward_ ? deviceId1.compareTo( deviceId2 ) : deviceId2.compareTo( deviceId1 );
        };
    }

    private <T> Comparator<ValueAndDisplayValue<T>> createComparator_setDisplayValues(
            HashMap<GUID, ValueAndDisplayValue<T>[]> displayValues, AssetFieldWithDefinition<T> sortField, int layer,
            int valueCount, @Nonnull Set<GUID> deviceIDs, int nodeLimit, boolean forward ) {
        Comparator<ValueAndDisplayValue<T>> comparator = sortField.getComparator();
        if( !forward ) {
            comparator = Collections.reverseOrder( comparator );
        }

        Iterator<Entry<Object, Set<GUID>>> it = engine.createEntryIterator( sortField.getEntrySearchTag(), null,
                ( id ) -> deviceIDs.contains( id ) );

        // Only the first slot reduces the set, and only when devices are shown and there are more
        // than twice nodeLimit of them.
        if( layer == 0 && deviceNodesVisible && deviceIDs.size() > 2 * nodeLimit ) {
            // Keep only the devices of the first sorted values until enough top level devices are found
            TreeMap<ValueAndDisplayValue<T>, Entry<Object, Set<GUID>>> map =
                    createSortedTreeMapFromIndex( sortField, comparator, it );

            Set<GUID> toLevelDeviceIDs = filterChildren( deviceIDs, 1 );
            int topLevelCount = 0;
            it = map.values().iterator();
            HashSet<GUID> set = new HashSet<>( nodeLimit );
            // Whole value buckets are taken, so the kept set can exceed nodeLimit. Only top-level
            // devices count toward the limit.
            while( topLevelCount < nodeLimit && it.hasNext() ) {
                for( GUID id : it.next().getValue() ) {
                    set.add( id );
                    if( toLevelDeviceIDs.contains( id ) ) {
                        topLevelCount++;
                    }
                }
            }
            // Removing from deviceIDs here is what shrinks the caller's set.
            Iterator<GUID> deviceID = deviceIDs.iterator();
            while( deviceID.hasNext() ) {
                GUID id = deviceID.next();
                if( !set.contains( id ) ) {
                    deviceID.remove();
                }
            }
            // Display values are still set for every entry, including the devices just removed.
            it = map.values().iterator();
        }

        while( it.hasNext() ) {
            Entry<Object, Set<GUID>> e = it.next();
            Object indexedValue = e.getKey();
            T key = sortField.getValueFromIndexedValue( indexedValue );
            ValueAndDisplayValue<T> displayValue =
                    new ValueAndDisplayValue<>( key, key == null ? "" : sortField.getDisplayValue( key ) );
            for( GUID guid : e.getValue() ) {
                ValueAndDisplayValue<T>[] value = displayValues.get( guid );
                if( value == null ) {
                    // Each device's array is created once with valueCount slots and filled by
                    // layer. A slot stays null when no index entry lists the device for that
                    // field.
                    value = new ValueAndDisplayValue[valueCount];
                    displayValues.put( guid, value );
                }
                value[layer] = displayValue;
            }
        }
        return comparator;
    }

    private <T> @Nonnull TreeMap<ValueAndDisplayValue<T>, Entry<Object, Set<GUID>>> createSortedTreeMapFromIndex(
            AssetFieldWithDefinition<T> sortField, Comparator<ValueAndDisplayValue<T>> comparator,
            Iterator<Entry<Object, Set<GUID>>> it ) {
        // Orders index entries by the field comparator, which may be reversed, so iteration
        // follows the user's sort order.
        TreeMap<ValueAndDisplayValue<T>, Entry<Object, Set<GUID>>> map = new TreeMap<>( comparator );
        while( it.hasNext() ) {
            Entry<Object, Set<GUID>> e = it.next();
            Object indexedValue = e.getKey();
            T key = sortField.getValueFromIndexedValue( indexedValue );
            ValueAndDisplayValue<T> displayValue =
                    new ValueAndDisplayValue<>( key, key == null ? "" : sortField.getDisplayValue( key ) );
            map.put( displayValue, e );
        }
        return map;
    }

    /**
     * Reduce the list of devices based on the user settings order
     *
     * @param deviceIDs master list of devices
     * @param nodeLimit maximum number of devices to keep
     * @param displayValues all grouping values for each device in the order group 1, group 2, ... ,sort field value
     * @param sortField the field to use for sorting
     * @param comparator the used comparator to reduce the filter list
     * @return true if only one value of the field was used, so the next field can reduce further
     */
    private <T> boolean reduceDeviceIDs( Set<GUID> deviceIDs, int nodeLimit,
            HashMap<GUID, ValueAndDisplayValue<T>[]> displayValues, AssetFieldWithDefinition<T> sortField,
            Comparator<ValueAndDisplayValue<T>> comparator ) {
        // Walks the field values in comparator order and keeps one device per distinct combination
        // of display values, until nodeLimit such devices are kept. All other devices are removed
        // from deviceIDs.
        HashSet<String> keySet = new HashSet<>();
        HashSet<GUID> idSet = new HashSet<>();
        StringBuilder keyBuilder = new StringBuilder();
        int entryCount = 0;

        Iterator<Entry<Object, Set<GUID>>> it = engine.createEntryIterator( sortField.getEntrySearchTag(), null,
                ( id ) -> deviceIDs.contains( id ) );
        it = createSortedTreeMapFromIndex( sortField, comparator, it ).values().iterator();
        while( idSet.size() < nodeLimit && it.hasNext() ) {
            Entry<Object, Set<GUID>> e = it.next();
            entryCount++;

            for( GUID id : e.getValue() ) {
                keyBuilder.setLength( 0 );
                ValueAndDisplayValue<T>[] values = displayValues.get( id );

                // Devices without display values are never added to idSet, so the final pass
                // removes them.
                if( values == null ) {
                    continue;
                }

                for( ValueAndDisplayValue<?> val : values ) {
                    // The separator keeps the values of adjacent slots from running together in
                    // the key.
                    keyBuilder.append( val ).append( "\n|\n" );
                }
                if( !keySet.add( keyBuilder.toString() ) ) {
                    deviceIDs.remove( id );
                } else {
                    idSet.add( id );
                }
            }
        }
        Iterator<GUID> deviceIdIterator = deviceIDs.iterator();
        while( deviceIdIterator.hasNext() ) {
            GUID id = deviceIdIterator.next();
            if( !idSet.contains( id ) ) {
                deviceIdIterator.remove();
            }
        }
        // Only one value was consumed, so all kept devices share it and the next grouping level
        // can thin the set further.
        return entryCount == 1;
    }

    /**
     * Filter a list with support for hidden grouping levels.
     * 
     * @param grouping of the the subnodes
     * @param groupLevel the level of the grouping fields to filter next
     * @param hiddenGroupCount count of the hidden grouping levels from groupLevel on
     * @param allMatchingIDs the current filtered list
     * @return the new filtered list
     */
    private <T> @Nonnull Set<GUID> filterChildrenWithhHiddenGroups( List<AssetFieldWithDefinition<T>> grouping,
            int groupLevel, int hiddenGroupCount, @Nonnull Set<GUID> allMatchingIDs ) {
        // The set is split by each value of the grouping field, and the top-level filtering runs
        // inside each bucket. A device counts as top level when none of its ancestors is in the
        // same bucket.
        HashSet<GUID> result = new HashSet<>( allMatchingIDs.size() );

        int nextLevel = groupLevel + 1;
        AssetFieldWithDefinition<T> groupField = grouping.get( groupLevel );
        Comparator<ValueAndDisplayValue<T>> comparator = groupField.getComparator();

        Iterator<Entry<Object, Set<GUID>>> it = engine.createEntryIterator( groupField.getEntrySearchTag(), null,
                ( id ) -> allMatchingIDs.contains( id ) );

        TreeMap<ValueAndDisplayValue<T>, Entry<Object, Set<GUID>>> map =
                createSortedTreeMapFromIndex( groupField, comparator, it );

        it = map.values().iterator();
        while( it.hasNext() ) {
            Set<GUID> ids = it.next().getValue();
            if( hiddenGroupCount > 1 ) {
                result.addAll( filterChildrenWithhHiddenGroups( grouping, nextLevel, hiddenGroupCount - 1, ids ) );
            } else {
                // At the last hidden level, the full depth is filtered within the bucket.
                result.addAll( filterChildren( ids, trs.getDepth() ) );
            }
        }

        return result;
    }
}
