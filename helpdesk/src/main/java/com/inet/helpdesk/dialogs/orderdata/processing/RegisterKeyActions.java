package com.inet.helpdesk.dialogs.orderdata.processing;

import com.inet.helpdesk.core.provider.TicketViewModelProvider;
import com.inet.helpdesk.dialogs.HelpDeskDialog;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.KeyStroke;

public class RegisterKeyActions {
  
  /**
   * Registriert ein Tastenkuerzel, das einen Doclick fuer den Button ausloest, sofern dieser aktiviert ist.
   **/
  public static void registerButtonClicks(ActionMap actionMap, InputMap inputMap, final int eventKey, final int modifiers, 
      String command, final AbstractButton btn) {
    // A null button registers nothing.
    if (btn != null) {
      actionMap.put(command, new AbstractAction () {
        //anoymous class fuer Action
        private static final long serialVersionUID = 0L;

        public void actionPerformed(ActionEvent ev) {
          // The shortcut is ignored while the button is disabled, matching a mouse click.
          if(btn.isEnabled()){
            // A source that provides a ticket view model gets commit(false) before the click
            // fires.
            if (ev.getSource() instanceof TicketViewModelProvider) {
              ((TicketViewModelProvider)ev.getSource()).commit(false);
            }
            btn.doClick();
          }
        }
      });
      // The command string links the key to the action. Reusing a command replaces the earlier
      // action.
      inputMap.put(KeyStroke.getKeyStroke(eventKey, modifiers), command);
    }
  }  
  
  /**
   * Registriert die Tastenkuerzel Ctrl-S, Ctrl-1, Ctrl-2 und Ctrl-P fuer
   * Speichern, Aufklappen, Zuklappen und Drucken des Dialogs
   **/
  public static void registerFrameActions(ActionMap actionMap, InputMap inputMap, final HelpDeskDialog executionDlg){

    
    // Save runs regardless of any button state.
    actionMap.put("save", new AbstractAction()
        { //anoymous class fuer Action, Action implementieren = Template Methode
      private static final long serialVersionUID = 1L;
 
          public void actionPerformed(java.awt.event.ActionEvent e)
            { 
          executionDlg.save();
            }
        });
    // The same modifier is used for all four frame shortcuts, so they stay consistent per
    // platform.
    inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "save");
        
        
    actionMap.put("expand", new AbstractAction()
      { //anoymous class fuer Action, Action implementieren = Template Methode
    private static final long serialVersionUID = 1L;

        public void actionPerformed(java.awt.event.ActionEvent e) {
          executionDlg.expand();
        }
      });
    inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_1, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "expand");
    
    
    actionMap.put("collapse", new AbstractAction()
      { //anoymous class fuer Action, Action implementieren = Template Methode
    private static final long serialVersionUID = 1L;

        public void actionPerformed(java.awt.event.ActionEvent e) {
          executionDlg.collapse();
        }
      });
    inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_2, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "collapse");
    
    actionMap.put("print", new AbstractAction()
        { //anoymous class fuer Action, Action implementieren = Template Methode
      private static final long serialVersionUID = 1L;
 
          public void actionPerformed(java.awt.event.ActionEvent e)
            {
              executionDlg.print();
            }
       });
    inputMap.put(KeyStroke.getKeyStroke( KeyEvent.VK_P, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "print");
        
  }

}
