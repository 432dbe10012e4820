/*
 * Loads the current user's text snippets from the database and sorts them into four per-dialog
 * collections, keyed by the dialog strings "1", "100", "101" and "105". It then offers them as
 * menus, shortcut lookups and counts. The constructor runs loadTextBausteine, which resolves
 * self-reference placeholders in each snippet's content and routes it by its flag bits into the
 * groups of each matching collection. It also picks the mail signature snippet and then sorts
 * every collection. Buttons registered per dialog key are hidden and detached when their
 * collection ends up empty. clearTextbausteine empties the collections and reloads them.
 */
package com.inet.helpdesk.loader;

import com.inet.helpdesk.components.MenuButton;
import com.inet.helpdesk.components.ScrollMenu;
import com.inet.helpdesk.db.CachedDataDisposer;
import com.inet.helpdesk.util.CommandHandler;
import com.inet.helpdesk.util.UtilSpellAndEditor;
import com.inet.jj.cli.JJResultSet;

import inet.HelpDeskClient;

import java.awt.Container;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class TextBausteinHandler
{
    public static final String SELFREF_START_TAG = "<placeholder name=\"SELFREFERENZ.";
    public static final String SELFREF_URL_START_TAG = "{SELFREFERENZ.";
    public static final String REF_END_TAG = "\"/>";

    private ModuleValues userDlgContent, dispatcherDlgContent, resourceDlgContent, mailDlgContent;
    private Textbaustein mailSignaturTextbaustein;
    private HelpDeskClient instanz;

    public TextBausteinHandler(HelpDeskClient instanz)
    {
        this.instanz = instanz;
        userDlgContent = new ModuleValues();
        dispatcherDlgContent = new ModuleValues();
        resourceDlgContent = new ModuleValues();
        mailDlgContent = new ModuleValues();

        loadTextBausteine(true);
    }

    /**
     * Returns a snippet only when the user dialog collection holds exactly one group containing
     * exactly one snippet with non-null content; in every other case it returns null.
     */
    public Textbaustein getUserOneAndOnly()
    {
        ArrayList<TextbausteinGruppe> steinGruppeUser = userDlgContent.getCotent();
        if(steinGruppeUser.size() == 1 && steinGruppeUser.get(0).steine.size() == 1)
        {
            Textbaustein tb = steinGruppeUser.get(0).steine.get(0);
            if(tb.contentText != null)
                return tb;
        }
        return null;
    }

    /**
     * Searches only the user dialog collection, group by group in sorted order, and returns the
     * display text of the first snippet whose content equals the given string. Returns null when
     * none matches.
     */
    public String getTextbausteinDisplaynameForContent(String content)
    {
        ArrayList<TextbausteinGruppe> steinGruppeUser = userDlgContent.getCotent();
        for(int i=0;i<steinGruppeUser.size();i++)
        {
            TextbausteinGruppe tbg = steinGruppeUser.get(i);
            for(int n=0;n<tbg.steine.size();n++)
            {
                Textbaustein tb = tbg.steine.get(n);
                if(content.equals(tb.contentText))
                    return tb.displayText;
            }
        }
        return null;
    }

    /**
     * For key "1" the count is the group count, except that a single group reports its snippet
     * count instead. For example, one group with 3 snippets gives 3, while two groups give 2.
     * Other known keys return their group count and unknown keys return 0. Any exception is logged
     * and also yields 0.
     */
    public int textbausteineAvailable(String dialogKey)
    {
        try
        {
            if ("1".equals(dialogKey))
            {
                ArrayList<TextbausteinGruppe> steinGruppeUser = userDlgContent.getCotent();
                int count = steinGruppeUser.size();
                if (count == 1)
                    count = steinGruppeUser.get(0).steine.size();
                return count;
            }
            else
            {
                ModuleValues modul = getModulValues(dialogKey);
                if (modul == null)
                    return 0;
                return modul.getCotent().size();
            }
        }
        catch (Exception ex)
        {
            HelpDeskClient.stacktraceOut(ex, "Textbausteine", instanz);
        }
        return 0;
    }

    /**
     * Fills the popup through the shared menu builder; an unknown dialog key leaves the popup
     * untouched.
     */
    public void configTextbausteinePopup(JPopupMenu popup, ActionListener listener, String dialogKey)
    {
        ModuleValues modul = getModulValues(dialogKey);
        if(modul != null)
            configTextbausteineMenu(popup, modul.getCotent(), listener);
    }

    /**
     * Only the snippet content is emptied; buttons registered through addButton stay attached to
     * their ModuleValues across the reload.
     */
    public void clearTextbausteine()
    {
        userDlgContent.clear();
        dispatcherDlgContent.clear();
        resourceDlgContent.clear();
        mailDlgContent.clear();
        loadTextBausteine(false);
    }

    /**
     * The condition groups as null, or (at most one group and key "1"). The user dialog therefore
     * gets an emptied menu when it has a single group, while other keys still build a flat menu
     * from their single group.
     */
    public void configTextbausteineMenu(ScrollMenu menu, ActionListener listener, String dialogKey)
    {
        menu.removeAll();
        ModuleValues modul = getModulValues(dialogKey);
        if(modul == null || modul.getCotent().size() <= 1 && "1".equals(dialogKey))
            return;
        configTextbausteineMenu(menu, modul.getCotent(), listener);
    }

    /**
     * Each menu item's action command is the snippet content, so the listener receives the text to
     * insert rather than the label. A null listener produces disabled items.
     */
    private void configTextbausteineMenu(JComponent menu, ArrayList<TextbausteinGruppe> gruppen, ActionListener list)
    {
            if(gruppen.size() == 0)
                return;
            if(gruppen.size() == 1)//only one group: items directly in the menu
            {
                 for(int i=0;i<gruppen.get(0).steine.size();i++)
                 {
                    JMenuItem menuItem = new JMenuItem(gruppen.get(0).steine.get(i).displayText);
                    if (list != null)
                        menuItem.addActionListener(list);
                    else
                        menuItem.setEnabled(false);
                    menuItem.setActionCommand(gruppen.get(0).steine.get(i).contentText);
                    menu.add(menuItem);
                 }
            }
            else
            {
                for(int i=0;i<gruppen.size();i++)
                {
                    ScrollMenu subMenu = null;
                    // Groups with an empty name get no submenu; their items are added straight
                    // into the parent menu by the check further down, so subMenu stays null only
                    // for those groups.
                    if(gruppen.get(i).displayText.length() > 0)//Untermenu, falls Display namen vorhanden ist
                    {
                        subMenu = new ScrollMenu(gruppen.get(i).displayText);
                        menu.add(subMenu);
                    }
                    for(int n=0;n<gruppen.get(i).steine.size();n++)
                    {
                        JMenuItem menuItem = new JMenuItem(gruppen.get(i).steine.get(n).displayText);
                        if (list != null)
                            menuItem.addActionListener(list);
                        else
                            menuItem.setEnabled(false);
                        menuItem.setActionCommand(gruppen.get(i).steine.get(n).contentText);
                        if(gruppen.get(i).displayText.length() == 0)
                            menu.add(menuItem);
                        else
                            subMenu.add(menuItem);
                    }
                }
            }
    }

    public Textbaustein getSignaturTextbaustein()
    {
        return mailSignaturTextbaustein;
    }

    /**
     * Each row is owned privately when its UsrID equals the session owner's id. Rows lacking short
     * or long text are skipped. After placeholders are resolved, the snippet is added to the group
     * named by GruppeName in every collection whose flag bit is set, so one snippet can appear in
     * several dialogs. Sorting runs for all four keys once all rows are read.
     */
    private void loadTextBausteine(boolean initialCall)
    {
        // Reset so that a reload cannot keep a signature from the previous load.
        mailSignaturTextbaustein = null;
        CommandHandler dbConnects = instanz.getCommandHandler();
        CommandHandler.PreparedStatementWrapper pst = null;
        JJResultSet rs = null;
        try
        {
            pst = dbConnects.getPreparedStatement("HDS", "TextbausteinShow",1,false);
            pst.setInt(1, instanz.getSessionOwner().getUsrId());
            rs = pst.executeQuery();
            while (rs.next())
            {
                // A null shortcut column becomes an empty string and the display text is trimmed
                // by the Textbaustein constructor.
                Textbaustein tb = new Textbaustein(rs.getString("KurzText"), rs.getString("LangText"), rs.getString("F3Text"), rs.getInt("Typ"), (rs.getInt("UsrID") == instanz.getSessionOwner().getUsrId()));
                String gruppenName = rs.getString("GruppeName");
                if(gruppenName == null)gruppenName = "";
                if(tb.displayText == null || tb.contentText == null)
                    continue;

                //Placeholder replacement
                requestPlaceholder:
                while(true)
                {
                    // Each pass replaces the first complete tag and rescans from the start. For
                    // example, "Hi <placeholder name=\"SELFREFERENZ.DISPLAYNAME\"/>" yields key
                    // "DISPLAYNAME" and becomes "Hi " plus the user's display name. A start tag
                    // with no later end tag stops the loop and is left in the text.
                    int pos1 = tb.contentText.indexOf(SELFREF_START_TAG);
                    if(pos1 > -1)
                    {
                        int pos2 = tb.contentText.indexOf(REF_END_TAG, pos1);
                            if(pos2 > -1)
                            {
                                String platzHalter = getParameterForKey(tb.contentText.substring(pos1+SELFREF_START_TAG.length(),pos2));
                                tb.contentText = tb.contentText.substring(0, pos1) +platzHalter+tb.contentText.substring(pos2+REF_END_TAG.length());
                                continue;
                            }
                    }
                    break requestPlaceholder;
                }


                //Url Replacement
                tb.contentText = modifyUrlTextbausteinIntern(tb.contentText);

                if((tb.dialogFlag & 8) > 0)
                    getGruppe(userDlgContent.getCotent(), gruppenName).steine.add(tb);
                if((tb.dialogFlag & 2) > 0)
                    getGruppe(resourceDlgContent.getCotent(), gruppenName).steine.add(tb);
                if((tb.dialogFlag & 4) > 0)
                {
                    // A mail snippet carrying bit 0x10 becomes the signature if none is chosen
                    // yet, and any later private one replaces it. For example, with rows A
                    // (public), B (private) and C (private), C ends up as the signature.
                    if((tb.dialogFlag & 0x10) > 0 && (mailSignaturTextbaustein == null || tb.privateTB))
                        mailSignaturTextbaustein = tb;
                    getGruppe(mailDlgContent.getCotent(), gruppenName).steine.add(tb);
                }
                if((tb.dialogFlag & 1) > 0)
                    getGruppe(dispatcherDlgContent.getCotent(), gruppenName).steine.add(tb);
            }
            sortTbs("1");
            sortTbs("101");
            sortTbs("105");
            sortTbs("100");
        }
        catch (Exception e)
        {
            HelpDeskClient.stacktraceOut(e, "Textbausteine", instanz);
        }
        finally
        {
            // rs or pst can still be null if preparing or executing failed; the Throwable catches
            // keep the finally block from throwing.
            try{rs.close();}catch(Throwable e){}
            try{pst.close();}catch(Throwable e){}
        }
    }

    /**
     * DISPLAYNAME matches case-insensitively, while GebID and BgrID are matched exactly. Those two
     * parse the instance property as an int and take the toString of the matching entry in cache
     * data 5 or 6. Any other key reads the instance property with an empty default. The result is
     * always passed through htmlToText, and if that conversion fails the unconverted value is
     * returned.
     */
    private String getParameterForKey(String platzHalter)
    {
        if("DISPLAYNAME".equals(platzHalter.toUpperCase()))
            platzHalter = instanz.getUserDisplayName();
        else
        {
            CachedDataDisposer cache = instanz.getDataCache();
            if("GebID".equals(platzHalter))
                platzHalter = cache.getData(5, true).getDao(Integer.parseInt(instanz.getInstanceProperty(platzHalter))).toString();
            else if("BgrID".equals(platzHalter))
                platzHalter = cache.getData(6, true).getDao(Integer.parseInt(instanz.getInstanceProperty(platzHalter))).toString();
            else
                platzHalter = instanz.getInstanceProperty(platzHalter, "");
        }
        try
        {
            platzHalter = UtilSpellAndEditor.htmlToText(platzHalter);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return platzHalter;
    }

    /**
     * Only "{SELFREFERENZ.key}" occurrences that lie inside an "<a href=" tag, before its closing
     * '>', are replaced. After each replacement the method recurses over the whole string again.
     * For example, <a href="x?u={SELFREFERENZ.DISPLAYNAME}"> resolves key DISPLAYNAME. A tag with
     * no closing '>' ends the scan.
     */
    private String modifyUrlTextbausteinIntern(String in)
    {
        int pos;
        if((pos = in.indexOf("<a href=")) > -1)
        {
            int ende;
            while(pos > -1)
            {
                // The search for '>' starts 8 characters in, which is the length of "<a href=".
                ende = in.indexOf('>',pos+8);
                if(ende < 0)
                    break;
                int otherReferenz = in.indexOf(SELFREF_URL_START_TAG,pos);//Suche nach "SELFREFERENZ xy"
                if(otherReferenz > pos && otherReferenz < ende)
                {
                    int klammerzu=  in.indexOf('}',otherReferenz+SELFREF_URL_START_TAG.length());
                    if(klammerzu > -1 && klammerzu < ende)
                    {
                        String mitte = in.substring(otherReferenz+SELFREF_URL_START_TAG.length(),klammerzu);
                        in = in.substring(0, otherReferenz)+getParameterForKey(mitte)+ in.substring(klammerzu + 1);
                        return modifyUrlTextbausteinIntern(in);
                    }
                }
                pos = in.indexOf("<a href=",ende);
            }
        }
        return in;
    }


    /**
     * Registered buttons are only ever hidden, through setComponentsState, when sorting finds no
     * snippets for that dialog key.
     */
    public void addButton(String dialogKey, MenuButton btn)
    {
        ModuleValues modul = getModulValues(dialogKey);
        if(modul != null)
            modul.displayComponents.add(btn);
    }

    public void removeButton(String dialogKey, MenuButton btn)
    {
        ModuleValues modul = getModulValues(dialogKey);
        if(modul != null)
            modul.displayComponents.remove(btn);
    }

    private ModuleValues getModulValues(String dialogKey)
    {
        if("1".equals(dialogKey))
            return userDlgContent;
        else if("100".equals(dialogKey))
            return dispatcherDlgContent;
        else if("101".equals(dialogKey))
            return resourceDlgContent;
        else if("105".equals(dialogKey))
            return mailDlgContent;
        return null;
    }

    /**
     * Groups and the snippets within each group are sorted with the client's lexical comparator.
     * If more than one group exists and the first one is unnamed, it is moved to the end. The
     * buttons are then updated using the same count rules as textbausteineAvailable.
     */
    private void sortTbs(String dialogKey)
    {
        ModuleValues values = getModulValues(dialogKey);
        if(values == null)
            return;
        ArrayList<TextbausteinGruppe> tbs = values.getCotent();
        Collections.sort(tbs, HelpDeskClient.LEXICAL_COMPARATOR);
        for (int i=0;i<tbs.size();i++)
            Collections.sort(tbs.get(i).steine, HelpDeskClient.LEXICAL_COMPARATOR);

        if(tbs.size() >1 && tbs.get(0).displayText.length() == 0)//Ganz am Ende die unbenannte gruppe einfügen
        {
            TextbausteinGruppe tbg = tbs.remove(0);
            tbs.add(tbg);
        }
        values.setComponentsState(textbausteineAvailable(dialogKey) > 0);
    }

    /**
     * Compares case-insensitively against each snippet's trimmed shortcut, which is never null.
     * The content of the first match in group order is returned, or null if nothing matches.
     */
    public String getTextbausteinShortCutText(String shortCut, String dlgKey)
    {
        ModuleValues modul = getModulValues(dlgKey);
        if(modul != null)
        {
            ArrayList<TextbausteinGruppe> gruppen = modul.getCotent();
            for(int i=0;i<gruppen.size();i++)
                for(int n=0;n<gruppen.get(i).steine.size();n++)
                    if(shortCut.equalsIgnoreCase(gruppen.get(i).steine.get(n).shortCut))
                        return gruppen.get(i).steine.get(n).contentText;
        }
        return null;
    }

    /**
     * The name is trimmed before the exact comparison, so " Support" and "Support" share one
     * group. A name not found yet is appended as a new group.
     */
    private TextbausteinGruppe getGruppe(ArrayList<TextbausteinGruppe> steinGruppe, String str)
    {
        str = str.trim();
        for(int i=0;i<steinGruppe.size();i++)
            if(steinGruppe.get(i).displayText.equals(str))
                return steinGruppe.get(i);
        TextbausteinGruppe tg = new TextbausteinGruppe(str);
        steinGruppe.add(tg);
        return tg;
    }

    /**
     * contentText is rewritten in place during loading, so it already holds the resolved
     * placeholders.
     */
    public class Textbaustein
    {
        private String displayText, contentText, shortCut;
        private int dialogFlag;
        private boolean privateTB;

        Textbaustein(String displayText,String contentText,String shortCut, int dialogFlag, boolean privateTB)
        {
            this.displayText = displayText != null ? displayText.trim() : null;
            this.contentText = contentText;
            this.shortCut = shortCut != null ? shortCut.trim() : "";
            this.dialogFlag = dialogFlag;
            this.privateTB = privateTB;
        }

        public String getDisplayText() {
            return displayText;
        }

        public String getContentText() {
            return contentText;
        }

        @Override
        public String toString()
        {
            return displayText;
        }
    }

    private class TextbausteinGruppe
    {
        private String displayText;
        private ArrayList<Textbaustein> steine;

        TextbausteinGruppe(String displayText)
        {
            this.displayText = displayText;
            steine = new ArrayList<>();
        }

        @Override
        public String toString()
        {
            return displayText;
        }
    }

    private class ModuleValues
    {
        private ArrayList<TextbausteinGruppe> content;
        private ArrayList<MenuButton> displayComponents;

        ModuleValues()
        {
            content = new ArrayList<>();
            displayComponents = new ArrayList<>();
        }

        private void clear()
        {
            content.clear();
        }

        private ArrayList<TextbausteinGruppe> getCotent()
        {
            return content;
        }

        /**
         * Passing true does nothing, so buttons removed earlier are not restored. Passing false
         * hides each button and detaches it from its parent container if it has one.
         */
        private void setComponentsState(boolean visibility)
        {
            if(!visibility)
                for(int i = 0; i< displayComponents.size(); i++)
                {
                    displayComponents.get(i).setVisible(false);
                    Container parent =  displayComponents.get(i).getParent();
                    if(parent != null)
                        parent.remove(displayComponents.get(i));
                }
        }
    }
}
