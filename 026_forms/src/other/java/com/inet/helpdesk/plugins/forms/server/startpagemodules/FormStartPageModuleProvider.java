/*
 * Keeps one start page module registered with the dynamic extension manager for each form marked
 * to show on the start page. updateModules first unregisters and forgets every module from its
 * previous call, then reads all forms and registers fresh modules, so repeated calls replace
 * entries rather than accumulate them. Each module reads its text from the captured form object
 * when asked, except the icon data URI, which is fetched once per update.
 */
package com.inet.helpdesk.plugins.forms.server.startpagemodules;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.plugins.forms.server.api.FormsManager;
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

/**
 * Provides start page modules for forms.
 */
public class FormStartPageModuleProvider
{

  /**
   * Holds exactly the modules registered by the last updateModules call, so they can be
   * unregistered on the next one.
   */
  private final ArrayList<AngularModule> modules = new ArrayList<>();

  private final FormsManager formsManager;

  /**
   * Constructor.
   *
   * @param formsManager the forms manager.
   */
  public FormStartPageModuleProvider( FormsManager formsManager )
  {
    this.formsManager = formsManager;
  }

  /**
   * Update the modules list.
   */
  public void updateModules()
  {
    DynamicExtensionManager dem = DynamicExtensionManager.getInstance();

    for( AngularModule appModule : this.modules )
    {
      dem.unregister( IModule.class, appModule );
    }
    this.modules.clear();

    List<HDForm> allForms = this.formsManager.getAllForms();


    for( HDForm form : allForms )
    {
      if( form.isShowOnStartPage() )
      {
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
            // Links to /forms/ followed by the string form of the form id.
            return "/forms/" + form.getId().toString();
          }

          @Override
          public String getName()
          {
            String linkName = form.getStartPageLinkName();
            // A null or blank link name falls back to the form name; getDescription below does the
            // same with the form title.
            if( linkName == null || linkName.isBlank() )
            {
              return form.getName();
            }
            return linkName;
          }

          @Override
          public String getDescription()
          {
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
            // The form's data URI is used only when it exists and the form opts into its logo. A
            // malformed URI is logged and, like the other cases, yields the bundled plugin icon.
            // The size argument is ignored.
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
            // Access is granted exactly when checkCanApplyForm completes without an
            // AccessDeniedException for this form's id.
            try
            {
              formsManager.checkCanApplyForm( form.getId() );
              return true;
            }
            catch( AccessDeniedException e )
            {
              return false;
            }
          }
        };
        this.modules.add( module );
        dem.register( IModule.class, module );
      }
    }
  }
}
