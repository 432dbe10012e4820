/*
 * Describes a connector benchmark for the diagnostics UI by its key, a controller script, an HTML
 * template and an order number. The task offers no server-side service methods and returns a new
 * empty list on each call.
 */
package com.inet.helpdesk.plugins.diagnostics.widgets.benchmark;

import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.shared.diagnostics.shared.BenchmarkTask;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Benchmark task for the connector
 *
 */
public class ConnectorBenchmarkTask implements BenchmarkTask {

  /**
   * {@inheritDoc}
   */
  @Override
  public String getKey() {
    return "connectorBenchmarkTask";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<ServiceMethod<?, ?>> getServiceMethods() {
    return new ArrayList<>();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public URL getJavaScriptControllerFilePath() {
    // getResource resolves the name relative to this class's package and returns null if the file
    // is not on the classpath.
    return getClass().getResource("connector.js");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public URL getHtmlFilePath() {
    return getClass().getResource("benchmark-connector.html");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getOrderNumber() {
    return 200;
  }
}
