package com.inet.helpdesk.core.components;

import com.inet.helpdesk.shared.model.DataObjectDescription;

import java.util.List;

import javax.swing.Action;
import javax.swing.ImageIcon;

/**
 * Create a lazy loading DataObjectDescription where only the needed subtree is loaded.
 * 
 */
public class LazyNodeData implements TreeNodeWithAction, IconSupport
{
  private final List<Action>        lazyActions;

  private final DataObjectDescription data;

  private final ImageIcon       icon;

  private final String          extensionID;

  private final ImageIcon       iconExpanded;

  /**
   * @param data3rd the data of this node
   * @param lazyActions the actions of this node, the first one is the default action
   * @param icon the icon of this node
   * @param iconExpanded the icon of this node when expanded
   * @param extensionID the id of the extension this node belongs to
   */
  public LazyNodeData( DataObjectDescription data3rd, List<Action> lazyActions, ImageIcon icon, ImageIcon iconExpanded,
                       String extensionID )
  {
    this.data = data3rd;
    this.lazyActions = lazyActions;
    this.icon = icon;
    this.iconExpanded = iconExpanded;
    this.extensionID = extensionID;
  }

  /**
   * Return the DataObjectDescription
   * 
   * @return the data
   */
  public DataObjectDescription getData()
  {
    return data;
  }

  /************************************************************************
   * Gibt die VerbindungsId zu einem LazyNodeData zurueck.
   **/
  public String getExtensionID()
  {
    return extensionID;
  }

  /************************************************************************
   * Gibt das Symbol fuer diesen Lazy Node zurueck (wird auf dem Server festgelegt!)
   **/
  @Override
  public ImageIcon getIcon()
  {
    return icon;
  }
  

  @Override
  public ImageIcon getExpandedIcon()
  {
    return iconExpanded;
  }

  /************************************************************************
   * Gibt die Standardaction fuer diesen Lazy Node zurueck (wird auf dem Server festgelegt!)
   **/
  @Override
  public Action getActivatedAction()
  {
    // The first action is the default action. A null or empty list gives null.
    return lazyActions != null && lazyActions.size() > 0 ? lazyActions.get( 0 ): null;
  }

  /************************************************************************
   * Gibt den Anzeigestring fuer dieses LazyNodeData zurueck.
   **/
  @Override
  public String toString()
  {
    // The display string is preferred, with the value string as fallback. The data must be
    // non-null here.
    return data.getDisplayString() != null ? data.getDisplayString() : data.getValueString();
  }

  /************************************************************************
   * PopupMenuActions for JLazyTree return
   */
  @Override
  public List<Action> getPopupActions()
  {
    // The same list is returned, including the default action at index 0.
    return lazyActions;
  }

  @Override
  public boolean equals( Object object )
  {
    // Equality uses only extensionID and data, with null equal to null. Icons and actions are
    // ignored.
    if( !(object instanceof LazyNodeData) )
    {
      return false;
    }
    LazyNodeData other = (LazyNodeData)object;
    if( extensionID != null ? !extensionID.equals( other.extensionID ) : other.extensionID != null )
    {
      return false;
    }
    return data != null ? data.equals( other.data ) : other.data == null;
  }

  @Override
  public int hashCode()
  {
    // Uses the same fields as equals; DataObjectDescription has no hashCode of its own, so its
    // key is taken.
    int result = extensionID != null ? extensionID.hashCode() : 0;
    return 31 * result + (data != null ? data.getKeyValue() : 0);
  }
}
