/*
 * Prompt editor for a user ID built on a user search field. It starts at the session owner and
 * keeps the chosen user in a shared model. Picks made in the search panel return through
 * valueChanged into setValue. setValue accepts a value only if the data cache knows that user.
 * getComponent fills in the session owner when nothing was set and resynchronises the field before
 * it is shown.
 */
package com.inet.helpdesk.dialogs.reports.prompt;

import com.inet.helpdesk.core.control.DbFieldReplacementPanelController;
import com.inet.helpdesk.db.DbFieldPanelAdapter;
import com.inet.helpdesk.dialogs.HelpDeskDialog;
import com.inet.helpdesk.dialogs.orderdata.model.UserModel;
import com.inet.helpdesk.usersearch.DbFieldValuesUserSearchPanelController;
import com.inet.viewer.CustomPromptEditor;

import inet.HelpDeskClient;

import info.clearthought.layout.TableLayout;

import java.awt.Component;

import javax.swing.JPanel;

public class UsrIdPromptEditor implements CustomPromptEditor, DbFieldReplacementPanelController.ValueChangeListener {

    private JPanel editor;
    private DbFieldPanelAdapter usernameFeld;
    private HelpDeskClient instance;

    private UserModel user;

    public UsrIdPromptEditor(HelpDeskClient inst) {
        this.instance = inst;
        editor = new JPanel();
        double col[] = {TableLayout.FILL};
        double row[] = {TableLayout.PREFERRED};
        editor.setLayout(new TableLayout(col, row));

        // The search controller starts at the session owner's ID before it is wrapped in the field
        // adapter.
        DbFieldValuesUserSearchPanelController usc = new DbFieldValuesUserSearchPanelController(instance,
                instance.getJsonRpcClient(), false);
        usc.setInitialValue(new Integer(instance.getSessionOwner().getUsrId()));
        usernameFeld = new DbFieldPanelAdapter(0,
                HelpDeskDialog.TBLAUF_USER, instance,
                null, usc);

        // Registering this editor routes each pick in the search panel to valueChanged.
        usernameFeld.getInternalController().setValueChangeListener(this);
        editor.add(usernameFeld.getRightComponent(), "0,0");
    }

    @Override
    public Object getValue() {
        // user is filled only by setValue or getComponent, so one of them must run before this is
        // called.
        return new Double(user.getUsrId());
    }

    @Override
    public void setValue(Object value) {
        int key;
        // Numbers are truncated to int, so 12.0 gives 12. null selects the session owner, and
        // other objects are parsed from their text. Non-numeric text returns early and leaves the
        // current user unchanged.
        if (value instanceof Number) {
            key = ( (Number) value).intValue();
        } else if (value == null) {
            key = instance.getSessionOwner().getUsrId();
        } else {
            try {
                key = Integer.parseInt(value.toString());
            } catch (NumberFormatException e) {
                return;
            }
        }
        // nur bekannte Benutzer übernehmen
        UserModel auswahl = instance.getDataCache().getUser(key);
        // An ID the data cache does not know leaves both the user and the field as they were.
        if (auswahl != null) {
            user = auswahl;
            usernameFeld.setValue(new Integer(key));
            // The shown text is set to the user's name, so the field shows the name rather than
            // only the ID.
            usernameFeld.updateTextForObject(user.getName());
        }
    }

    @Override
    public Component getComponent() {
        // With nothing set, the session owner becomes the user, and each call rewrites the field
        // to match the current user.
        if (user == null) {
            user = instance.getDataCache().getUser(instance.getSessionOwner().getUsrId());
        }
        usernameFeld.setValue(new Integer(user.getKey()));
        usernameFeld.updateTextForObject(user.getName());
        return editor;
    }

    @Override
    public void valueChanged() {
        // A new pick is checked through setValue, so choosing an ID the data cache does not know
        // leaves the previous user in place.
        Object value = usernameFeld.getValue();
        this.setValue(value);
    }

}
