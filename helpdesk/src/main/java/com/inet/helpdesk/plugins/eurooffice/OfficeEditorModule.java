/*
 * Describes the EuroOffice editor module to the remote GUI: its name and description come from the
 * plugin's message bundle, and its path is "/office-editor". Its flags are fixed: the module is
 * internal, requires login, names no required permission and cannot be blocked by a veto.
 */
package com.inet.helpdesk.plugins.eurooffice;

import com.inet.permissions.Permission;
import com.inet.remote.gui.AngularModule;

import java.net.URL;

/**
 * The main GUI module for EuroOffice.
 */
public class OfficeEditorModule extends AngularModule
{

  @Override
  public String getName()
  {
    return EuroOfficeServerPlugin.MSG.getMsg( "eurooffice.module.id" );
  }

  @Override
  public String getPath()
  {
    // Must match the path passed to the OfficeEditorServlet constructor, which serves this
    // module's page.
    return "/office-editor";
  }

  @Override
  public String getDescription()
  {
    return EuroOfficeServerPlugin.MSG.getMsg( "eurooffice.module.description" );
  }

  @Override
  public URL getBigIconUrl( int i )
  {
    return null;
  }

  @Override
  public boolean isInternal()
  {
    return true;
  }

  @Override
  public Permission getRequiredPermission()
  {
    return null;
  }

  @Override
  public boolean authenticationRequired()
  {
    return true;
  }

  @Override
  public boolean blockableByVeto()
  {
    return false;
  }

  @Override
  public String getColor()
  {
    return "#1E7468";
  }
}
