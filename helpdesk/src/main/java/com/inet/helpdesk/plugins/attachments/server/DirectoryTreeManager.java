package com.inet.helpdesk.plugins.attachments.server;

import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * This class manages an inet persistence directory structure which has the following shape: 
 * <ul>
 * <li> the root directory contains numbered branch directories </li>
 * <li> each branch contains numbered node directories, at most {@link #limitOfNodes} </li>
 * <li> each node contains the files, at most {@link #limitOfFiles} </li>
 * </ul>
 * Example of the resulting directory structure:
 * 
 * <pre>
 * root/
 * |–– 0/
 * |   |–– 0/
 * |   |   |–– att-1.png
 * |   |   |–– att-2.png
 * |   |   |–– ...
 * |   |–– 1/
 * |   |–– ...
 * |–– 1/
 * |   |–– 0/
 * |   |–– ...
 * |–– ...
 * </pre>
 */
public class DirectoryTreeManager {

    /**
     * This number denotes the maximum number of nodes that can be stored in one branch.
     */
    private static int limitOfNodes = 1000;

    /**
     * This number denotes the maximum number of files that can be stored in one node.
     */
    private static int limitOfFiles = 1000;

    /**
     * Map which associates a root directory name with its DirectoryTreeManager.
     */
    private static final Map<String, DirectoryTreeManager> managers = new HashMap<>();

    /**
     * Name of the root directory managed by this instance
     */
    private String dirName;

    /**
     * Current branch at which this instance of {@link DirectoryTreeManager} is pointing.
     */
    private int currentBranchId;

    /**
     * Current node at which this instance of {@link DirectoryTreeManager} is pointing.
     */
    private int currentNodeId;

    /**
     * Constructor
     */
    private DirectoryTreeManager(String dirName) {
        this.dirName = dirName;
    }

    /**
     * Returns the persistence entry representing the root directory for {@link #dirName}.
     */
    public PersistenceEntry getRootDirectory() {
        return getRootDirectory(dirName);
    }

    /**
     * @param directoryName name of the root directory
     * @return the persistence entry representing the root directory for given argument.
     */
    static PersistenceEntry getRootDirectory(String directoryName) {
        return Persistence.getInstance().resolve(directoryName);
    }

    /**
     * Returns manager associated with given directory
     *
     * This factory method returns same instance of DirectoryTreeManager if this method is queried
     * with the same directory.
     *
     * If manager for given directory does not exist, then one is created, it is associated with given
     * directory and also a pair {@code <directory, manager>}, is stored inside {@link #managers}.
     *
     * @param dirName name of the root directory
     * @return DirectoryTreeManager object associated with passed directory.
     */
    public static DirectoryTreeManager getManager(String dirName) {
        if (!managers.containsKey(dirName)) {
            DirectoryTreeManager dirManager = new DirectoryTreeManager(dirName);
            dirManager.setCurrentBranchAndNodeIds();
            managers.put(dirName, dirManager);
        }
        // return dir-tree-manager associated to this directory.
        return managers.get(dirName);
    }

    // fills {@link #currentBranchId} and {@link #currentNodeId} with correct values
    private void setCurrentBranchAndNodeIds() {

        PersistenceEntry rootDirectory = getRootDirectory();

        // if no branch exists, then by default '0' is assigned.
        this.currentBranchId = findCurrentBranch(rootDirectory);

        this.currentNodeId = findCurrentNode(rootDirectory, currentBranchId);
    }

    /**
     * Finds current branch for this directory.
     *
     * The branch with the highest id is the current branch unless it exceeds {@link #limitOfNodes}.
     *
     * @param rootDirectory root directory
     * @return current branch as a number
     */
    private int findCurrentBranch(PersistenceEntry rootDirectory) {

        int branchId = getCurrentIdInside(rootDirectory);
        PersistenceEntry branch = getBranch(rootDirectory, branchId);

        // if the branch holds more nodes than allowed, the next branch becomes the current one.
        if (exceedsLimitOfNodesIfExists(branch)) {
            return branchId + 1;
        }

        return branchId;
    }

    /**
     * Finds current node for this directory.
     *
     * The node with the highest id inside the given branch is the current node.
     *
     * @param rootDirectory root directory
     * @param branchId to search current node inside
     * @return current node as a number
     */
    private int findCurrentNode(PersistenceEntry rootDirectory, int branchId) {

        PersistenceEntry branch = getBranch(rootDirectory, branchId);

        if (branch.exists()) {
            return getCurrentIdInside(branch);
        } else {
            // the branch does not exist yet, so start with the first node
            return 0;
        }
    }

    /*
     * Returns whether this branch exists and if so then whether the branch already
     * has more than <limitOfNodes> number of nodes
     */
    private boolean exceedsLimitOfNodesIfExists(PersistenceEntry branch) {

        if (!branch.exists()) {
            return false;
        }

        return getNumberOfFilesInside(branch) > DirectoryTreeManager.limitOfNodes;
    }

    /**
     * Returns the first non full node.
     *
     * A node is full when it already has {@link #limitOfFiles} number of files.
     *
     * If the current branch can not hold more nodes, then the first node of the next branch is returned.
     *
     * Object returned can be either&nbsp;:
     *
     * <ul>
     * <li>current node,</li>
     * <li>next node inside current branch</li>
     * <li>first node inside next branch</li>
     * </ul>
     *
     * @return current node which is ready to receive new content/files/attachments.
     */
    public PersistenceEntry getDirectoryWhichIsNotFull() throws IOException {

        // initially get references to current branch and node
        PersistenceEntry branch = getBranch(this.currentBranchId);
        PersistenceEntry node = getNode(branch, this.currentNodeId);

        if (!branch.exists()) {
            return node;
        }

        boolean nodeExistsAlready = node.exists();
        boolean branchContainsLessNodesThanAllowed = canBranchContainMoreNodes(branch);

        // when current directories already exist
        if (nodeExistsAlready) {

            // A. if current node can contain more files, then return it back.
            if (canNodeContainMoreFiles(node)) {
                return node;
            }
            // B. else node is full, and the next node is returned
            // if this branch is able to hold more nodes.
            else if (branchContainsLessNodesThanAllowed) {
                return getNextNodeInsideBranch(branch);
            }
            // C. If this branch has reached its max of node capacity, then use the next branch.
            else {
                return getInitialNodeInsideNextBranch();
            }
        } else if (branchContainsLessNodesThanAllowed) {
            // D. if the current node doesn't exist and the branch can accept nodes, then return the node.
            return node;

        } else {
            // E. if the current node does not exist and
            // the branch had already reached its capacity of nodes, then
            // return the first node of the next branch
            return getInitialNodeInsideNextBranch();
        }
    }

    /**
     * Returns whether this branch can receive more nodes
     */
    private boolean canBranchContainMoreNodes(PersistenceEntry branch) {
        return getNumberOfFilesInside(branch) < DirectoryTreeManager.limitOfNodes;
    }

    /**
     * Returns whether this node can receive more files
     */
    private boolean canNodeContainMoreFiles(PersistenceEntry node) {
        return this.getNumberOfFilesInside(node) < DirectoryTreeManager.limitOfFiles;
    }

    /**
     * Returns directory of the next node inside this branch path.
     *
     * @param branch the branch
     * @return directory entry which represents the next node
     */
    private PersistenceEntry getNextNodeInsideBranch(PersistenceEntry branch) {

        int nextNodeId = getIdForNextNode(branch);

        PersistenceEntry nextNode = getNode(branch, nextNodeId);
        this.currentNodeId = nextNodeId;

        return nextNode;
    }

    /**
     * Returns directory of the initial node inside next branch for this directory.
     */
    private PersistenceEntry getInitialNodeInsideNextBranch() {

        int nextBranchId = getIdForNextBranch();
        PersistenceEntry nextBranchPath = getBranch(nextBranchId);
        PersistenceEntry initialNodePath = this.getNode(nextBranchPath, 0);
        this.currentBranchId = nextBranchId;
        this.currentNodeId = 0;

        return initialNodePath;
    }

    /**
     * Returns the first id after the current branch whose branch does not exist yet.
     **/
    private int getIdForNextBranch() {

        int nextBranchId = this.currentBranchId + 1;

        while (true) {
            PersistenceEntry nextBranch = getBranch(nextBranchId);

            if (!nextBranch.exists()) {
                return nextBranchId;
            }

            nextBranchId++;
        }
    }

    /**
     * Returns the first id after the current node whose node does not exist yet inside the given branch.
     **/
    private int getIdForNextNode(PersistenceEntry branch) {

        int nextNodeId = this.currentNodeId + 1;

        while (true) {

            PersistenceEntry nextNodePath = getNode(branch, nextNodeId);

            if (!nextNodePath.exists()) {
                return nextNodeId;
            }

            nextNodeId++;
        }
    }

    /* === === UTILITIES STARTS === === */

    /**
     * Returns the number of entries inside given directory.
     * 
     * @param dir the directory
     * @return total files inside <b>node</b> directory, or total nodes inside a branch directory
     */
    private int getNumberOfFilesInside(PersistenceEntry dir) {
        return dir.getChildren().size();
    }

    /**
     * @param branchId id of the branch
     * @return the persistence entry representing the branch with given id
     */
    private PersistenceEntry getBranch(int branchId) {
        return this.getBranch(getRootDirectory(), branchId);
    }

    /**
     * @param rootDirectory root directory
     * @param branchId id of the branch
     * @return the persistence entry representing the branch with given id
     */
    private PersistenceEntry getBranch(PersistenceEntry rootDirectory, int branchId) {
        return rootDirectory.resolve(String.valueOf(branchId));
    }

    /**
     * Returns the persistence entry representing a node inside given branch
     *
     * @param branch the branch
     * @param nodeId id of the node
     * @return the node entry
     */
    private PersistenceEntry getNode(PersistenceEntry branch, int nodeId) {
        return branch.resolve(String.valueOf(nodeId));
    }

    /**
     * Returns maximum id among all numbered directories inside this directory, or 0 if there is none
     *
     * @param directory the directory
     * @return max-id
     */
    private int getCurrentIdInside(PersistenceEntry directory) {

        int currentId = 0;

        for (PersistenceEntry file : directory.getChildren()) {
            if (isBranchOrNodeDirectory(file)) {
                currentId = Math.max(currentId, Integer.parseInt(file.getName()));
            }
        }

        return currentId;
    }

    /**
     * A directory is valid if its name is the canonical form of an integer.
     *
     * @param resource the entry to check
     * @return true if the name of {@code resource} is an integer or false otherwise.
     */
    public static boolean isBranchOrNodeDirectory(PersistenceEntry resource) {
        try {
            String dirName = resource.getName();
            int dirNameAsInt = Integer.parseInt(dirName);
            return dirName.equals(String.valueOf(dirNameAsInt));

        } catch (NumberFormatException ex) {
            return false;
        }
    }

    /**
     * Removes the manager associated with given directory.
     * @param dirName name of the root directory
     */
    protected static void setNullAsInstance(String dirName) {
        managers.remove(dirName);
    }

    /**
     * Set limit of nodes inside each directory branch
     */
    protected static void setNodeLimit(int limitOfNodes) throws IllegalArgumentException {
        if (limitOfNodes <= 0) {
            throw new IllegalArgumentException("limit of nodes inside each directory branch must be greater than zero");
        }

        DirectoryTreeManager.limitOfNodes = limitOfNodes;
    }

    /**
     * Set limit of files inside each directory node
     */
    protected static void setFileLimit(int limitOfFiles) throws IllegalArgumentException {
        if (limitOfFiles <= 0) {
            throw new IllegalArgumentException("limit of files inside each node must be greater than zero");
        }

        DirectoryTreeManager.limitOfFiles = limitOfFiles;
    }
}
