/*
 * Backs the "searchMsSqlServers" service call. invoke delegates to search, which takes the hosts
 * found by SqlServerSearcher through the overridable loadServers. Each result becomes a
 * DatabaseConfigInfoW that keeps only host and port, with the driver fixed to inetdae7.
 */
package com.inet.helpdesk.plugins.setupwizard.steps.database;

import com.inet.helpdesk.config.DatabaseConfigInfo;
import com.inet.helpdesk.config.DatabaseConfigInfoList;
import com.inet.helpdesk.core.utils.SqlServerSearcher;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Searches for available MS SQL servers.
 */
public class SearchMsSqlServersMethod extends ServiceMethod<Void, MSSQLServersList> {

  /**
   * search all available servers
   */
  public MSSQLServersList search(HttpServletRequest httpServletRequest,
                                 HttpServletResponse httpServletResponse,
                                 Void aVoid)
    throws IOException {
    // If no servers are found, the result is an empty MSSQLServersList.
    DatabaseConfigInfoList configs = loadServers();
    MSSQLServersList list = new MSSQLServersList();
    for (DatabaseConfigInfo dbConfig : configs) {
      DatabaseConfigInfoW info = new DatabaseConfigInfoW();
      // Every entry gets this driver whatever the found config holds; its other fields keep their
      // defaults.
      info.setDriver(DatabaseConfigInfo.DatabaseType.inetdae7);
      info.setHost(dbConfig.getHost());
      info.setPort(dbConfig.getPort());
      list.getServers().add(info);
    }
    return list;
  }

  /**
   * @return the list of found servers
   */
  protected DatabaseConfigInfoList loadServers() {
    // Protected so a subclass can supply its own server list in place of the network search.
    return SqlServerSearcher.generateList();
  }

  @Override
  public String getMethodName() {
    return "searchMsSqlServers";
  }

  @Override
  public short getMethodType() {
    return 1;
  }

  @Override
  public MSSQLServersList invoke(HttpServletRequest httpServletRequest,
                                 HttpServletResponse httpServletResponse,
                                 Void o)
    throws IOException {
    return search(httpServletRequest, httpServletResponse, o);
  }
}
