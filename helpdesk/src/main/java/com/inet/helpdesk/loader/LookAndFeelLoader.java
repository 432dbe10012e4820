/*
 * Installs the Plastic XP look and feel with a theme chosen by client parameter 3 and an optional
 * font scale from parameter 7, and records the theme name. Failures are only logged, so the client
 * is told the look and feel is initialised even when installation failed.
 */
package com.inet.helpdesk.loader;

import com.inet.looks.FontPolicies;
import com.inet.looks.FontPolicy;
import com.inet.looks.FontSets;
import com.inet.looks.plastic.PlasticLookAndFeel;
import com.inet.looks.plastic.PlasticXPLookAndFeel;
import com.inet.looks.plastic.theme.InetTheme;

import inet.HelpDeskClient;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.UIManager;

public class LookAndFeelLoader {

    private static String themeName;

    public LookAndFeelLoader(HelpDeskClient client) {
        try {
            Object obj = client.getParameter(7);
            if (obj != null) {

                try {
                    // Parameter 7 is an offset in percent: "25" gives scale 125 and a font factor
                    // of 1.25. A non-numeric value is logged and the default fonts are kept.
                    int scale = Integer.parseInt(obj.toString()) + 100;
                    FontPolicy pol = FontPolicies.createFixedPolicy(new FontSets.LogicalFontSet(scale / 100.0));
                    PlasticXPLookAndFeel.setFontPolicy(pol);
                } catch (Exception ex) {
                    HelpDeskClient.stacktraceOut(ex, null, null);
                }
            }
            PlasticXPLookAndFeel feel = new PlasticXPLookAndFeel();
            InetTheme theme = InetTheme.getTheme(client.getParameter(3));
            // Static, so getThemeName works without a loader instance. It is not updated if an
            // earlier step throws.
            themeName = theme.getName();

            PlasticLookAndFeel.setPlasticTheme(theme);
            // registers the classloader of the look and feel in the UI defaults
            UIManager.getDefaults().put("ClassLoader", feel.getClass().getClassLoader());

            // The theme and the classloader entry are set before this call, so the newly installed
            // look and feel picks them up.
            UIManager.setLookAndFeel(feel);
            UIManager.put("Viewer.scrollPaneBackground", PlasticLookAndFeel.getTabBackGround());
            // Frames and dialogs created after this use window decorations from the look and feel
            // instead of native ones.
            JFrame.setDefaultLookAndFeelDecorated(true);
            JDialog.setDefaultLookAndFeelDecorated(true);
        } catch (Exception e) {
            HelpDeskClient.stacktraceOut(e, null, null);
        }
        HelpDeskClient.debugOut(this, "L&F is ready", true);
        client.lookAndFeelInitialized();
    }

    public static String getThemeName() {
        return themeName;
    }
}
