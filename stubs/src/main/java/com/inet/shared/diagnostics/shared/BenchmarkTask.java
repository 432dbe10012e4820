// Stand-in for the platform's benchmark task of the diagnostics, written from the program's calls; not the maker's code.
package com.inet.shared.diagnostics.shared;

import java.net.URL;
import java.util.List;

import com.inet.remote.gui.angular.ServiceMethod;

/**
 * A benchmark that the diagnostics page offers.
 */
public interface BenchmarkTask {

    /** @return the key of the task */
    String getKey();

    /** @return the service methods that the page calls */
    List<ServiceMethod<?, ?>> getServiceMethods();

    /** @return the script of the page's controller */
    URL getJavaScriptControllerFilePath();

    /** @return the HTML of the page */
    URL getHtmlFilePath();

    /** @return the position among the tasks */
    int getOrderNumber();
}
