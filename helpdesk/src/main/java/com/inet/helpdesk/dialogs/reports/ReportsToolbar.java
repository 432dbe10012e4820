/*
 * Rebuilds the viewer's toolbar for the report tree dialog and wraps the result in a context
 * toolbar panel returned by component(). It first saves the viewer's own components, then clears
 * the toolbar and adds, in order, a button that toggles the tree, a button that shows the report,
 * and any plugin buttons. A separator comes next, and the saved viewer components are added back
 * last. Each plugin button's action is wrapped in LockingAction, which runs a lazy action's check
 * in a pool while the toolbar panel is locked. setViewButtonActivated later enables or disables
 * the show-report button.
 */
package com.inet.helpdesk.dialogs.reports;

import com.inet.guilib.AsyncWorker;
import com.inet.guilib.LockPane;
import com.inet.helpdesk.components.ContextToolbarPanel;
import com.inet.helpdesk.dialogs.reports.i18n.Msg;
import com.inet.helpdesk.plugin.ExtensionComponentFactory;
import com.inet.helpdesk.plugin.InjectableInstance;
import com.inet.helpdesk.plugin.LazyAction;
import com.inet.helpdesk.plugin.extensionpoint.ReportsToolbarExtension;
import com.inet.viewer.SwingToolBar;

import inet.HelpDeskClient;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;

public class ReportsToolbar {

  private ContextToolbarPanel toolbarPanel;
  private AbstractButton ansichtButton;
  private HelpDeskClient hdClient;

  public ReportsToolbar(SwingToolBar toolbar, ReportTreeMainDialog controller, HelpDeskClient hdClient, Msg msg ) {
    this.hdClient = hdClient;
    // The components are captured before removeAll so they can be put back after the custom
    // buttons.
    Component[] buttons=toolbar.getComponents();
    toolbar.setButtonsVisible(9, false);
    AbstractButton berichteButton = HelpDeskClient.getToolBarImageButton("views_24.gif", msg.getMsg("BerichteBtn"), msg.getMsg("BerichteBtn.tooltip"),
        12, "BerichteBtn", new ActionListener() {
          public void actionPerformed( ActionEvent e )
          {
            controller.toggleTreeVisible( );
          }
        });
    berichteButton.setRolloverEnabled( true );
    berichteButton.setSelected( true );
    toolbar.removeAll();
    toolbar.setRollover( true );
    toolbar.add( berichteButton );
    
    ansichtButton = HelpDeskClient.getToolBarImageButton("execute_report_24.gif", msg
        .getMsg( "Popup_ShowReport" ), msg.getMsg( "AnsichtBtn.tooltip" ), 8, "Ansicht", new ActionListener() {
          public void actionPerformed( ActionEvent e )
          {
            controller.onViewButtonClicked( e );
          }
        });
    toolbar.add( ansichtButton );
    
    // The controller is the dependency injected into the lazily created plugin buttons.
    InjectableInstance[] deps = { new InjectableInstance( controller)}; 
    ExtensionComponentFactory factory = this.hdClient.createLazyComponentFactory(deps);
    List<JButton> pluginButtons = factory.createLazyButtons( ReportsToolbarExtension.class );
    // A null list means no plugin buttons, and nothing is added between the show-report button and
    // the separator.
    if (pluginButtons != null) {
      for (JButton btn: pluginButtons) {
        // The wrapper replaces the button's action, so clicks go through the locking path while
        // label and state still come from the original action.
        btn.setAction( new LockingAction(btn.getAction()));
        toolbar.add( btn );
      }
    }    
    toolbar.addSeparator( );
    if (buttons != null) {
      for (Component button: buttons)
        toolbar.add(button);
    }
    
    toolbarPanel = new ContextToolbarPanel(toolbar);
  }

  public JPanel component() {
    return toolbarPanel;
  }
  
  public void setViewButtonActivated(boolean activated) {
    ansichtButton.setEnabled( activated );
  }

  /**
   * Forwards values, enabled state and property listeners to the wrapped action, so the button
   * shows the wrapped action's name, icon and state. A click on a LazyAction first runs
   * checkActionImpl in a pool with the toolbar panel locked. Only on success does it call the
   * wrapped action with the original event, and a failure is passed to stacktraceOut.
   */
  private class LockingAction extends AbstractAction {
      
      private final Action actionToBeLocked;
      public LockingAction(Action actionToBeLocked) {
          this.actionToBeLocked = actionToBeLocked;
      }

      public void actionPerformed( final java.awt.event.ActionEvent e )
      {
        
        if (actionToBeLocked instanceof LazyAction) {
          LockPane.callInPool( toolbarPanel, new AsyncWorker<Object,Object>()
          {
             
            public Object call() throws Exception
            {
              ((LazyAction)actionToBeLocked).checkActionImpl();
              return null;
            }

            public void onFailure( Throwable ex )
            {
              HelpDeskClient.stacktraceOut( ex, "Action", hdClient);
            }

            public void onSuccess( Object result )
            {
              actionToBeLocked.actionPerformed( e );
            }
            
            @Override
            public String getMessage() {
              // The lock message is the action's short description when it has one, and the
              // worker's default message otherwise.
              return LockingAction.this.getValue( AbstractAction.SHORT_DESCRIPTION ) != null ? LockingAction.this.getValue( AbstractAction.SHORT_DESCRIPTION ).toString(): super.getMessage();  
            }
          });        
        }
      }

      @Override
      public Object getValue( String key )
      {
        return actionToBeLocked.getValue( key );
      }

      @Override
      public void putValue( String key, Object newValue )
      {
        actionToBeLocked.putValue( key, newValue );
      }

      @Override
      public void setEnabled( boolean newValue )
      {
        actionToBeLocked.setEnabled( newValue );
      }

      @Override
      public boolean isEnabled()
      {
        return actionToBeLocked.isEnabled();
      }

      /**
       * Listeners go onto the wrapped action, so its property changes reach the button directly.
       */
      @Override
      public synchronized void addPropertyChangeListener( PropertyChangeListener listener )
      {
        actionToBeLocked.addPropertyChangeListener( listener );
      }

      @Override
      public synchronized void removePropertyChangeListener( PropertyChangeListener listener )
      {
        actionToBeLocked.removePropertyChangeListener( listener );
      }
      
      
  }


  
}
