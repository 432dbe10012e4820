/*
 * Publishes one start-page link module for each form that is flagged for the start page and whose
 * submit action creates a ticket or notifies the task planner. updateModules rebuilds the whole
 * set on each call. It first unregisters from the DynamicExtensionManager every module it
 * registered last time, then reads all forms from the FormsManager and registers a new anonymous
 * AngularModule per qualifying form. The modules list is the state shared between calls that makes
 * this removal possible. Each module keeps a reference to its form and calls the form's getters
 * whenever it is asked for its name, description, path or access.
 */
package com.inet.helpdesk.plugins.forms.server.startpagemodules;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.plugins.forms.server.api.FormsManager;
import com.inet.helpdesk.plugins.forms.server.api.model.FormSubmitAction;
import com.inet.helpdesk.plugins.forms.server.api.model.HDForm;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.Permission;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.remote.gui.AngularModule;
import com.inet.remote.gui.IModule;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class FormStartPageModuleProvider
{
  private static final String ELLIPSIS = "...";

  /**
   * Total length of a truncated name including the ellipsis; for example, a 25-character name
   * becomes its first 17 characters plus "..." for 20 in all.
   */
  private static final int MAX_START_PAGE_MODULE_NAME_LENGTH = 20;

  /**
   * Modules registered by the previous updateModules call, kept only so the next call can
   * unregister them before registering new ones.
   */
  private final ArrayList<AngularModule> modules = new ArrayList<>();

  private final FormsManager formsManager;

  public FormStartPageModuleProvider( FormsManager formsManager )
  {
    this.formsManager = formsManager;
  }

  public void updateModules()
  {
    DynamicExtensionManager dem = DynamicExtensionManager.getInstance();
    // Unregistering must come before clear(); otherwise the old links stay registered with nothing
    // left that refers to them for removal.
    for( AngularModule appModule : modules )
    {
      dem.unregister( IModule.class, appModule );
    }
    modules.clear();

    List<HDForm> allForms = formsManager.getAllForms();
    for( HDForm form : allForms )
    {
      if( !form.isShowOnStartPage() )
      {
        continue;
      }

      // only forms with submit type 1 or 3 get a start page link
      int submitType = form.getSubmitType();
      if( submitType != FormSubmitAction.CREATE_TICKET
          && submitType != FormSubmitAction.NOTIFY_TASK_PLANNER )
      {
        continue;
      }

      // The icon data URI is taken once, when the module is built, so a changed icon shows only
      // after the next updateModules call.
      String iconData = form.getIconAsDataUri();
      AngularModule module = new AngularModule()
      {
        @Override
        public boolean isInternal()
        {
          return false;
        }

        @Override
        public Permission getRequiredPermission()
        {
          // No required permission is declared here; per-form access is decided in isAccessAllowed
          // instead.
          return null;
        }

        @Override
        public String getColor()
        {
          return "#AAAAAA";
        }

        @Override
        public String getPath()
        {
          return "/forms/" + form.getId().toString();
        }

        @Override
        public String getName()
        {
          // A null or blank link name falls back to the form name, and both are truncated to the
          // 20-character limit.
          String linkName = form.getStartPageLinkName();
          if( linkName == null || linkName.isBlank() )
          {
            return truncateStartPageModuleName( form.getName() );
          }
          return truncateStartPageModuleName( linkName );
        }

        @Override
        public String getDescription()
        {
          // A null or blank description falls back to the form title, which is not truncated.
          String linkDesc = form.getStartPageLinkDescription();
          if( linkDesc == null || linkDesc.isBlank() )
          {
            return form.getTitle();
          }
          return linkDesc;
        }

        @Override
        public URL getBigIconUrl( int size )
        {
          // The data URI is used only when the form has one and its logo option is on; a malformed
          // URI is logged and the bundled icon is returned instead. The size argument does not
          // affect the result.
          if( iconData != null && form.isUseFormLogo() )
          {
            try
            {
              return new URL( iconData );
            }
            catch( MalformedURLException e )
            {
              HDLogger.error( e );
            }
          }
          return getClass().getResource( "/com/inet/helpdesk/plugins/forms/server/forms_plugin_48.png" );
        }

        @Override
        public boolean blockableByVeto()
        {
          return false;
        }

        @Override
        public boolean authenticationRequired()
        {

          return true;
        }

        @Override
        public boolean isAccessAllowed()
        {
          try
          {
            // Denial is signalled only by AccessDeniedException, which maps to false; any other
            // exception propagates to the caller.
            formsManager.checkCanApplyForm( form.getId() );
          }
          catch( AccessDeniedException e )
          {
            return false;
          }
          return true;
        }
      };
      modules.add( module );
      dem.register( IModule.class, module );
    }
  }

  /**
   * Names of up to 20 characters are returned unchanged; longer ones are cut to 17 characters plus
   * the ellipsis. The name must not be null, because length() is called on it.
   */
  static String truncateStartPageModuleName( String name )
  {
    if( name.length() <= MAX_START_PAGE_MODULE_NAME_LENGTH )
    {
      return name;
    }
    return name.substring( 0, MAX_START_PAGE_MODULE_NAME_LENGTH - ELLIPSIS.length() ) + ELLIPSIS;
  }
}
