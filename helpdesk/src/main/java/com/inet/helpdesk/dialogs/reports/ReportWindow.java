/*
 * Opens a separate top-level window that shows one report loaded from a URL. The constructor finds
 * the caller's window, then builds a child dialog if that window is a JDialog and an independent
 * frame otherwise. It sizes the window and cascades it using a static count of open windows, and
 * embeds a report viewer. When a client instance is given, it also registers custom prompt
 * editors. It then adds a locale parameter to the URL, and setReport loads the URL and shows the
 * window. Closing the window disposes it, closes its report views and lowers the count again.
 */
package com.inet.helpdesk.dialogs.reports;

import com.inet.helpdesk.components.ComponentFocusator;
import com.inet.helpdesk.core.components.SizesAndPositionFunctions;
import com.inet.helpdesk.core.provider.ResourceCache;
import com.inet.helpdesk.dialogs.reports.prompt.KategoriePromptEditor;
import com.inet.helpdesk.dialogs.reports.prompt.KundenBlocker;
import com.inet.helpdesk.dialogs.reports.prompt.OrtKundePromptEditor;
import com.inet.helpdesk.dialogs.reports.prompt.ResourceIdPromptEditor;
import com.inet.helpdesk.dialogs.reports.prompt.UserSelectionBlocker;
import com.inet.helpdesk.dialogs.reports.prompt.UsrIdPromptEditor;
import com.inet.looks.MultiImageIcon;
import com.inet.viewer.SwingReportViewer;
import com.inet.viewer.URLRenderData;

import inet.HelpDeskClient;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Jede Instanz dieser Klasse öffnet ein separates Fenster, in dem Berichte
 * angezeigt werden.
 *  
 */
public class ReportWindow {

  //-------------------------
  // attributes
  //-------------------------

  /**
   * The window showing the report.
   */
  private Window window;

  /**
   * The container contains all the parts of this window.
   */
  private Container container;

  /**
   * Report viewer filling the window's centre; it receives the prompt editors and the report view,
   * and its views are closed when the window closes.
   */
  private SwingReportViewer viewer;

  /**
   * If non-null then make this window centered relative to this window.
   */
  private Window windowAncestor = null;

  /**
   *  Anz. der geöffneten Fenster
   */
  private static int repAnzahl = -1;

  //-------------------------
  // constructor
  //-------------------------

  /**
   * Construktor
   *
   * @param rptName
   * @param callercomponent
   */
  public ReportWindow( String rptName, Component callercomponent ) {
    // Passes a null client, so no custom prompt editors are registered for this window.
    this(rptName, callercomponent, null);
  }

  /**
   * Construktor
   *
   * @param rptName
   * @param callercomponent
   * @param instance
   */
  public ReportWindow( String rptName, Component callercomponent, HelpDeskClient instance ) {

    Dimension dim = null;
    int x = 5;
    int y = 5;

    // A Frame or Dialog caller is used directly as the ancestor, and any other component resolves
    // to its enclosing window; a null caller leaves the ancestor null.
    if (callercomponent != null) {
      if (callercomponent instanceof Frame || callercomponent instanceof Dialog) {
        windowAncestor = (Window) callercomponent;
      } else {
        windowAncestor = SwingUtilities.getWindowAncestor(callercomponent);
      }
    }

    // Only a JDialog ancestor gives an owned dialog; a JFrame, a plain AWT Dialog or a null
    // ancestor all give a free-standing JFrame.
    if (windowAncestor != null && windowAncestor instanceof JDialog) {
      JDialog dlg = new JDialog((JDialog) windowAncestor, "i-net HelpDesk" );
      dlg.setName("ReportWindowDialog");
      container = dlg.getContentPane( );
      this.window = dlg;
    } else {
      JFrame frm = new JFrame("i-net HelpDesk" );
      frm.setName("ReportWindowFrame");
      container = frm.getContentPane( );
      this.window = frm;
    }

    List<Image> images=new ArrayList<Image>();
    // Any failure while loading or setting the icons is printed and ignored, so the window still
    // opens without them.
    try
    {
      images.add(ResourceCache.getResourceImage("print_preview_16.gif").getImage());
      images.add(ResourceCache.getResourceImage("print_preview_24.gif").getImage());
      MultiImageIcon.setImageIcons(window, images);
    } catch (Throwable er)
    {
      er.printStackTrace( );
    }

    // The count starts at -1, so the first window gets offset 0 and sits at (5,5), and the second
    // sits at (25,25); windowClosing decrements it again.
    repAnzahl++;

    // Masse holen
    dim = SizesAndPositionFunctions.getScreenSize();

    // Screens wider than 800 get a fixed width of 854, and smaller ones get the screen width minus
    // 50, e.g. 800 gives 750; the height works the same way, e.g. 900 gives 721 and 600 gives 520.
    if ( dim.width > 800 )
      dim.width = 854;
    else
      dim.width = dim.width - 50;

    if ( dim.height > 600 )
      dim.height = 721;
    else
      dim.height = dim.height - 80;

    container.setLayout( new BorderLayout( 0, 0 ) );

    // Each open window shifts the new one 20 pixels right and down, so windows cascade instead of
    // stacking exactly.
    window.setBounds( x + (repAnzahl * 20),
                      y + (repAnzahl * 20),
                      dim.width,
                      dim.height );

    viewer = new SwingReportViewer();

    // Each editor is keyed by a prompt name and a numeric code and built on the client instance;
    // without an instance, none of these are set.
    if (instance != null)
    {
      viewer.setCustomPromptEditor("Benutzer",6  ,new UsrIdPromptEditor(instance));
      viewer.setCustomPromptEditor("UsrID",6  ,new UsrIdPromptEditor(instance));

      viewer.setCustomPromptEditor("Kategorie",11  ,new KategoriePromptEditor(instance));

      viewer.setCustomPromptEditor("GebID",6  ,new OrtKundePromptEditor(instance,false));
      viewer.setCustomPromptEditor("Ort",11  ,new OrtKundePromptEditor(instance,true));

      viewer.setCustomPromptEditor("selfUsrID",6  ,new UserSelectionBlocker(instance));
      viewer.setCustomPromptEditor("selfGebID",6  ,new KundenBlocker(instance));

      viewer.setCustomPromptEditor("ResID",6  ,new ResourceIdPromptEditor(instance));
    }


    container.add( "Center", viewer);

    SymWindow aSymWindow = new com.inet.helpdesk.dialogs.reports.ReportWindow.SymWindow();
    this.window.addWindowListener(aSymWindow);

    // The locale is appended with "&" only when the URL lacks one, so the URL is expected to
    // already carry a query string.
    if (rptName.indexOf("&locale=") == -1)
      rptName += "&locale=" + HelpDeskClient.getTranslation("Locale");

    // setReport makes the window visible, so it has to run after every other setup step.
    setReport(rptName);
  }

  /**
   * Builds render data from the URL, forcing GET for URLs containing "proxy.", and adds it as a
   * report view; any error is printed, and the window is still placed, focused and shown.
   */
  private void setReport( String rptName )
  {
    System.out.println(rptName);
    try
    {
      URLRenderData  urlRenderData = new URLRenderData( rptName );

      if ( rptName.indexOf( "proxy." ) > -1 )
        urlRenderData.setForceUseGET(true);

      viewer.addNewReportView(urlRenderData);

      container.add("Center", viewer);
    } catch (Throwable e)
    {
      e.printStackTrace();
    }

    SizesAndPositionFunctions.setRelativeLocation( windowAncestor, window );
    ComponentFocusator.assureFocusation(window, viewer);
    this.window.setVisible( true );
  }

  //------------------------------------------------------------------------
  // Innere Klasse SymWindow
  //------------------------------------------------------------------------
  class SymWindow extends WindowAdapter
  {
    public void windowClosing(WindowEvent event)
    {
      Object object = event.getSource();

      // Reacts only when the event comes from this instance's own window.
      if ( object == com.inet.helpdesk.dialogs.reports.ReportWindow.this.window )
      {
        com.inet.helpdesk.dialogs.reports.ReportWindow.this.window.setVisible( false );
        com.inet.helpdesk.dialogs.reports.ReportWindow.this.window.dispose( );
        // The report views are closed after the window has been disposed.
        com.inet.helpdesk.dialogs.reports.ReportWindow.this.viewer.closeAllReportViews();
        // Lowering the shared count lets the next window reuse the freed cascade offset.
        repAnzahl--;
      }
    }
  }
}
