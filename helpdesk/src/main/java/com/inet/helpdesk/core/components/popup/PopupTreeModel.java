package com.inet.helpdesk.core.components.popup;

import java.awt.Component;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.text.html.HTML;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * The Model implementation of {@link CompModel} interface for 
 * Tree {@link DefaultTreeModel} and Tree {@link DefaultMutableTreeNode}.
 */
public class PopupTreeModel extends DefaultTreeModel implements CompModel {

  /**
   * node is the full source tree. The inherited root is the displayed tree, which is a copy and
   * may be filtered.
   */
  private DefaultMutableTreeNode node;
  private String filter;

  private ValueRenderer renderer = ValueRenderer.createDefaultRenderer(1);
  private final char sep = PopupConstants.SEP;

  public PopupTreeModel(){
    super(null);
    this.setData(null);
  }

  @Override
  public void setData(final Object data) {
    // Non-null data must be a DefaultMutableTreeNode. Unlike the list model, the displayed root
    // starts as a full unfiltered copy.
    node = data == null ? new DefaultMutableTreeNode() : (DefaultMutableTreeNode)data;
    //initialize root
    this.setFilterData(null, copyInto(node, new DefaultMutableTreeNode()));
  }

  @Override
  public void setValueRenderer(final ValueRenderer renderer) {
    this.renderer = renderer;
  }

  @Override
  public ValueRenderer getValueRenderer() {
    return renderer;
  }

  @Override
  public void setFilterData(final String filterText, final Object data){
    // Installs the passed tree as root without copying it. null gives an empty root.
    this.root = data == null ? new DefaultMutableTreeNode() : (DefaultMutableTreeNode)data;
    this.filter = filterText;
  }

  @Override
  public void notifyDataChanged() {
    // The whole structure is reported as changed, because root is replaced rather than edited.
    nodeStructureChanged(root);
  }

  @Override
  public Object getData(final String filterText) {
    filter = filterText;
    //copy target root object
    DefaultMutableTreeNode result = new DefaultMutableTreeNode(this.node.getUserObject());
    if (PopupUtils.isEmpty(filterText)){
      copyInto(this.node, result);
    } else if (isPathModusFilter(filterText)){
      copyAcceptedNodesByPathModus(this.node, result, filterText);
    } else {
      copyAcceptedNodes(this.node, result, filterText);
    }
    return result.getChildCount() == 0? null: result;
  }

  private boolean isPathModusFilter(String filterText) {
    // Needs a path-modus DefaultTreeValueRenderer and a separator at index > 0. "a\b" qualifies;
    // "\b" does not.
    return renderer instanceof DefaultTreeValueRenderer
        && ((DefaultTreeValueRenderer)renderer).isPathModus()
        && filterText != null && filterText.indexOf(sep) > 0;
  }

  /**
   *
   * @param n the origin (sub-)tree
   * @param toCopy the accepted nodes from first parameter
   * @param filterText the text for acceptance
   */
  private void copyAcceptedNodes(DefaultMutableTreeNode n, DefaultMutableTreeNode toCopy, final String filterText){
    for (int i = 0; i < n.getChildCount(); i++) {
      DefaultMutableTreeNode nodeChild = (DefaultMutableTreeNode)n.getChildAt(i);
      // A node is kept if it or any descendant matches, and its children are filtered the same
      // way. A matching parent therefore shows only those children that match or have matching
      // descendants.
      boolean accept = accept(nodeChild, filterText);
      if (accept){
        DefaultMutableTreeNode toCopyChild = new DefaultMutableTreeNode(nodeChild.getUserObject());
        if (nodeChild.isLeaf()){
          toCopy.add(toCopyChild);
        } else {
          toCopy.add(toCopyChild);
          copyAcceptedNodes(nodeChild, toCopyChild, filterText);
        }
      }
    }
  }

  /**
   * Selects the accepted nodes by path-filterModus.
   *
   * @param n is the root of tree-model
   * @param filterText a filterText - maybe-pathstyle
   */
  private void copyAcceptedNodesByPathModus(DefaultMutableTreeNode n, DefaultMutableTreeNode r, String filterText) {
    // Every token except the last must equal a direct child's name, ignoring case. The last token
    // is a prefix match. If the text ends with the separator, all children of the last node
    // reached are copied instead. StringTokenizer skips empty tokens, so "a\\b" behaves like
    // "a\b".
    boolean endsWithSep = filterText.endsWith(String.valueOf(sep));
    StringTokenizer st = new StringTokenizer(filterText, String.valueOf(sep));
    DefaultMutableTreeNode nCopy = n;
    DefaultMutableTreeNode rCopy = r;
    while (st.hasMoreTokens()){
      String token = st.nextToken();
      if (!st.hasMoreTokens() && !endsWithSep){
        for (int i = 0; i < nCopy.getChildCount(); i++) {
          DefaultMutableTreeNode nc = (DefaultMutableTreeNode)nCopy.getChildAt(i);
          // A prefix match on the lowercased name, with token used exactly as given.
          boolean accept = renderer.valueToString(nc).toLowerCase().startsWith(token);
          if (accept){
            if (nc.isLeaf()){
              rCopy.add(new DefaultMutableTreeNode(nc.getUserObject()));
            } else {
              //copy all children
              rCopy.add(copyInto(nc, new DefaultMutableTreeNode()));
            }
          }
        }
        //nCopy don't have subpath which starts with last token
        if (rCopy.getChildCount() == 0) {
          // Clears everything, including path nodes already added, so a dead end leaves no
          // children and getData returns null.
          r.removeAllChildren();
        }
        //all filterText-Tokens are satisfied
        return;
      }
      //search for the Node without traversing the subtrees - only children search
      DefaultMutableTreeNode child = findChildForName(token, nCopy, false);
      if (child == null){
        r.removeAllChildren();
        //no node was matched
        return;
      }
      //search next node
      nCopy = child;
      //copy target corresponding to Node using same UserObject-Identity (!)
      DefaultMutableTreeNode copyChild = new DefaultMutableTreeNode(child.getUserObject());
      rCopy.add(copyChild);
      rCopy = copyChild;
    }
    //filterText ends with the separator
    if (endsWithSep){
      //copy ALL children (e.g if children have different string-startwords)
      copyInto(nCopy, rCopy);
      if (rCopy.getChildCount() == 0) {
        r.removeAllChildren();
      }
    }
  }

  /**
   * Finds a node with given name among name of the children of parent
   * using comparison of the string-representations of nodes provided by {@link ValueRenderer#valueToString(Object)}.
   * 
   * @param text the name of child node
   * @param parent the parent node
   * @param casesensitive if true, the comparison is case-sensitive
   * @return the child node or null
   */
  private DefaultMutableTreeNode findChildForName(final String text, final DefaultMutableTreeNode parent, boolean casesensitive){
    // When names repeat, the first child in child order wins.
    for (int i = 0; i < parent.getChildCount(); i++) {
      DefaultMutableTreeNode child = (DefaultMutableTreeNode)parent.getChildAt(i);
      String s = renderer.valueToString(child);
      if (casesensitive){
        if (text.equals(s))
          return child;
      } else if (text.equalsIgnoreCase(s)){
        return child;
      }
    }
    return null;
  }

  /**
   * Returns true if the node or any of its descendants matches the text.
   */
  private boolean accept(final DefaultMutableTreeNode n, final String text){
    if (n.isLeaf()){
      return isMatched(n, text);
    }
    boolean result = isMatched(n, text);
    if(! result){
      //traverse children
      for (int i = 0; i < n.getChildCount(); i++) {
        // Depth-first; stops at the first descendant that matches.
        result |= accept((DefaultMutableTreeNode)n.getChildAt(i), text);
        if (result){
          return result;
        }
      }
    }
    return result;
  }

  /**
   * Creates the same structure for the passed parameters.
   */
  private DefaultMutableTreeNode copyInto(DefaultMutableTreeNode toCopy, DefaultMutableTreeNode result){
    // User objects are shared, and only the node structure is new.
    result.setUserObject(toCopy.getUserObject());
    if (!toCopy.isLeaf()){
      for (int i = 0; i < toCopy.getChildCount(); i++) {
        result.add(copyInto((DefaultMutableTreeNode)toCopy.getChildAt(i),new DefaultMutableTreeNode()));
      }
    }
    return result;
  }

  @Override
  public String getFilter(){
    return filter;
  }

  @Override
  public boolean hasFilter(){
    return !PopupUtils.isEmpty(this.filter);
  }

  @Override
  public boolean isAnyMatched(){
    return ((DefaultMutableTreeNode)root).getChildCount() > 0 && hasFilter();
  }

  @Override
  public boolean isMatched(Object o, final String text) {
    // Only the rendered text is lowercased. text is compared exactly as given.
    return renderer.valueToString(o).toLowerCase().contains(text);
  }

  @Override
  public String formatToText(final Object value, final boolean applyFilter){
    // In path modus the highlighting depends on the node's path as well as its own text.
    if (isPathModusFilter(filter)){
      return formatToTextByPathModus(value, applyFilter);
    }
    String s = renderer.valueToString(value);
    if (applyFilter && hasFilter()){
      int start = s.toLowerCase().indexOf(filter);
      // No highlight when the filter is not in this node's text, for example an ancestor that is
      // kept only because a descendant matched.
      if (start < 0)
        return s;
      int end = start + filter.length();
      s = toHTML(s.substring(0, start) + toBold(s.substring(start, end))+ s.substring(end));
    }
    return s;
  }

  /**
   * 
   * @param value must be a {@link DefaultMutableTreeNode} (of the treeItem)
   * @throws ClassCastException
   */
  private String formatToTextByPathModus(Object value, boolean applyFilter){
    String s = renderer.valueToString(value);
    DefaultMutableTreeNode n = (DefaultMutableTreeNode)value;
    //don't filter the root
    if (n.isRoot()){
      return s;
    }
    if (applyFilter && hasFilter()){
      String toPath = ((DefaultTreeValueRenderer)renderer).toPathString(n);
      toPath = toPath.toLowerCase();
      //the whole path of the node is part of the filter
      if (filter.startsWith(toPath)){
        s = toHTML(toBold(s));
      } else {
        //explicit end searching
        boolean endsWithSep = filter.endsWith(String.valueOf(sep));
        if (!endsWithSep){
          // The separator is a backslash, which must be escaped in a regular expression.
          String regex = "\\"+sep;
          String[] arFilter = filter.split(regex);
          String[] arPath = toPath.split(regex);

          //String is in the search-scope
          if (arPath.length <= arFilter.length){
            int index = filter.lastIndexOf(sep);
            // post is the text after the last separator, the partial name still being typed.
            String post = filter.substring(index+1);
            int start = s.toLowerCase().indexOf(post);
            if (start >= 0){
              int end = start + post.length();
              s = toHTML(s.substring(0, start) + toBold(s.substring(start, end))+ s.substring(end));
            }
          }
        }
      }
    }
    return s;
  }

  private String toHTML(String text){
    String name = HTML.Tag.HTML.toString();
    return "<"+name+">"+text+"</"+name+">";
  }

  private String toBold(String text){
    String name = HTML.Tag.B.toString();
    return "<"+name+">"+text+"</"+name+">";
  }

  @Override
  public Icon formatToIcon(final Object value) {
    return renderer.valueToIcon(value);
  }

  @Override
  public int getSelectionIndex(final Component comp, final String text) {
    if (!PopupUtils.isEmpty(text)){
      Enumeration<?> en = (((DefaultMutableTreeNode)root).preorderEnumeration());
      // Skips the root, which never appears as a selectable row.
      en.nextElement(); //root-ignorance
      while (en.hasMoreElements()) {
        Object o1 = en.nextElement();
        if (renderer.valueToFieldString(o1).equals(text)){
          JTree tree = (JTree)comp;
          DefaultMutableTreeNode n = (DefaultMutableTreeNode)o1;
          TreePath path = new TreePath(n.getPath());
          // comp must be a JTree. The node is expanded if it has children, otherwise its parent
          // is, so the row is visible before getRowForPath. That call returns -1 for a row that is
          // still hidden.
          tree.expandPath(n.getChildCount() != 0? path: path.getParentPath());
          return tree.getRowForPath(path);
        }
      }
    }
    return -1;
  }

  @Override
  public int getFirstMatchedIndex(final Component comp, final String filterText) {
    if (!PopupUtils.isEmpty(filterText)){
      JTree tree = (JTree)comp;
      Enumeration<?> en = (((DefaultMutableTreeNode)root).preorderEnumeration());
      en.nextElement(); //root-ignorance
      while (en.hasMoreElements()) {
        Object o1 = en.nextElement();
        // Uses the same expansion and row rule as getSelectionIndex, but with a substring match
        // instead of an exact field-string match.
        if (isMatched(o1, filterText)){
          DefaultMutableTreeNode n = (DefaultMutableTreeNode)o1;
          TreePath path = new TreePath(n.getPath());
          tree.expandPath(n.getChildCount() != 0? path: path.getParentPath());
          return tree.getRowForPath(path);
        }
      }
    }
    return -1;
  }

  @Override
  public Object getSelectionValue(final String text) {
    if (!PopupUtils.isEmpty(text)){
      // Searches the full source tree, so the node returned belongs to node and not to the
      // displayed copy.
      Enumeration<?> en = enumeration();
      while (en.hasMoreElements()){
        Object o = en.nextElement();
        if (renderer.valueToFieldString(o).equals(text))
          return o;
      }
    }
    return null;
  }

  @Override
  public Enumeration<?> enumeration() {
    // A preorder walk that always starts with the root, so this first nextElement cannot fail and
    // it skips the root.
    Enumeration<?> en = node.preorderEnumeration();
    en.nextElement();
    return en;
  }

}
