package com.inet.helpdesk.components;

import com.inet.editor.BaseEditor;
import com.inet.helpdesk.core.components.popup.PopupComp;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.text.JTextComponent;

/**
 * Default focus processing.<br>
 * 
 * <br>
 * If opening a window HelpDesk has to move the focus to a specific component.
 * Sometimes this does not work. If the focusation fix is enabled, the focus is requested
 * again after the window was opened, on the given component or on a focusable subcomponent.
 */
public class ComponentFocusator extends WindowAdapter{

  /*
   * true if the focus has to be requested again after opening a window
   */
  private static boolean focusationFixNeeded = false;
  
  /*
   * the component (container) that should get the focus
   */
  private Component focusTarget;
  
  /*
   * the window this listener is registered on
   */
  private Window window;
  
  /*
   * constructor registers this instance as listener on the window. The listener is removed as soon as the windowOpened event was thrown
   */
  private ComponentFocusator(Window win, Component target){
    // The listener stays registered until windowOpened arrives; a window that never opens keeps it
    // and the target.
    this.window      = win;
    this.focusTarget = target;
    
    win.addWindowListener(this);
  }
  
  /*
   * sets the focus and removes the listener
   */
  public void windowOpened(WindowEvent e) {
    // The static flag is checked again here; if it was cleared since construction nothing is
    // focused, but the listener is still removed.
    doFocusation(focusTarget);
    
    window.removeWindowListener(this);
  }
  
  /**
   * Sets the focus on the new component or on a focusable subcomponent
   * @param target The component that should get the focus
   */
  public static void doFocusation(Component target) {
    // With the fix disabled this does nothing; assureFocusation requests focus itself in that
    // case.
    if(!focusationFixNeeded){
      return;
    }
    
    // Every Swing component is a Container, so even a single field is searched; a disabled or
    // read-only field yields null and nothing gets focus.
    if(target instanceof Container){
      FocusTraversalPolicy policy = ((Container)target).getFocusTraversalPolicy();
      Component focusTarget; 
      // A container's policy is used only when it returns a default component; otherwise the tree
      // is searched.
      if(policy != null && (focusTarget=policy.getDefaultComponent(((Container)target)))!=null){
        target = focusTarget;
      }else{
        target = findFocusableComponent(((Container)target));
      }
    }
    if(target != null){
      target.requestFocus();
      // Only JTextField gets its text selected; other text components keep their caret.
      if(target instanceof JTextField){ // select all text of the first field
        ((JTextField)target).selectAll();
      }
    }
  }
  
  /*
   * find a focusable component below the give component recursive
   */
  private static Component findFocusableComponent(Container container){
    // Checks in order: editor, popup field, list or tree (taken even if disabled), then enabled
    // focusable combo, button or editable text; otherwise the first match depth-first among child
    // containers.
    Component target = null;
    
    // search BaseEditor directly
    if(container instanceof BaseEditor){
      return ((BaseEditor)container).getEditor();
    }

    // search base comp directly
    if(container instanceof PopupComp){
      return ((PopupComp)container).getTextField();
    }
    
      
    // a list is allways focusable
    if(container instanceof JList || container instanceof JTree){
      return container;
    }
    if(container.isEnabled()
        && container.isFocusable()
        && (
               container instanceof JComboBox
            || container instanceof JButton
            || container instanceof JTextComponent && ((JTextComponent)container).isEditable())){
      return container;
    }

    for(int i=0; i<container.getComponentCount(); i++){
      Component actual = container.getComponent(i);
      if(actual instanceof Container){
        actual = findFocusableComponent((Container) actual);
        
        if(actual != null){
          target = actual;
          break;
        }
      }
    }
    return target;
  }

  /**
   * Assures that the given component gets focus. If not, it sets up a listener
   * to try again after opening of the window
   * @param win the dialog or frame with the component that will get the focus
   * @param target the target component
   * @return returns an instance of ComponentFocusator if necessary for the user to keep for re-requesting the focus. The result can also be ignored
   */
  public static ComponentFocusator assureFocusation(Window win, Component target){
    if(focusationFixNeeded){
      // With the fix enabled, focus is requested only once the window opens, so callers get the
      // listener instead of an immediate focus.
      return new ComponentFocusator(win, target);
    }else{
      // target must not be null on this path.
      target.requestFocus();
      if(target instanceof JTextField){
        ((JTextField)target).selectAll();
      }
      return null;
    }
  }
  

  /**
   * If true the ComponentFocusator will request the focus for the components after opening a window.
   * Component.requestFocus will be done in the else case.
   * 
   * @param focus true if you want to get the request and false if not 
   */
  public static void setFocusationNeeded( boolean focus) {
    focusationFixNeeded = focus;
  }
}
