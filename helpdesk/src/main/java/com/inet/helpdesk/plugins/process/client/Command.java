package com.inet.helpdesk.plugins.process.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * definiert alle Kommandos der toolbar
 */
public enum Command
{
    /** Neu */
    NEW,
    /** Kopie */
    DUPLICATE,
    /** Speichern */
    SAVE,
    /** Loeschen */
    DELETE,
    /** Hilfe */
    HELP,
    /** OK */
    OK,
    /** Abbrechen */
    CANCEL,

    /** Neue Task erstellen */
    NEW_TASK,
    /** Kopie der Task machen */
    COPY_TASK,
    /** Kopie der Task einfuegen */
    PASTE_TASK,
    /** Task loeschen */
    DELETE_TASK,
    /** Task bearbeiten */
    EDIT_TASK,
    /** Start der Tasks setzen */
    SET_START,
    /** folge task erzeugen */
    FOLLOW_TASK,

    // VISIO Aktionen
    /** alle Knoten expandieren */
    EXPAND,
    /** alle knoten reduzieren */
    REDUCE,
    /** Undo letzter Aktion */
    UNDO,
    /** Redo letzter Aktion */
    REDO;

    /** key für actionlistener */
    private static final String KEY_ACTION_LISTENER = "KEY_ACTION_LISTENER";

    /** map für die aktionen des Commands */
    private Map<Command, Action> map = new HashMap<Command, Action>();

    /**
     * @return die aktion die mit diesem Command verbunden ist
     */
    public Action getAction()
    {
        // Each constant has its own map and stores only itself in it. The Action is therefore
        // created once per constant, and every caller shares that same instance.
        if (!map.containsKey(this))
            map.put(this, createAction(getImageName()));
        return map.get(this);
    }

    /**
     * fügt einen actionlistener an die action dieses commands
     * @param al der actionlistener
     */
    public void setActionListener(ActionListener al)
    {
        // Stored as an action value, so a later call replaces the earlier listener. Each command
        // has at most one listener.
        Action action = getAction();
        action.putValue(KEY_ACTION_LISTENER, al);
    }

    /**
     * erzeugt die action für dieses command
     * @param imageName der name des icons, kann null sein
     * @return die action
     */
    private Action createAction(final String imageName)
    {
        // ACTION_COMMAND_KEY is the constant's name, for example "NEW_TASK".
        return new AbstractAction()
        {
            {
                putValue(Action.ACTION_COMMAND_KEY, name());
                putValue(Action.SMALL_ICON, imageName == null ? null : ProcessUtils.getImageIcon(imageName));
            }

            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Without a listener set, triggering the action does nothing.
                Object o = getValue(KEY_ACTION_LISTENER);
                if (o instanceof ActionListener)
                    ((ActionListener)o).actionPerformed(e);
            }
        };
    }

    /**
     * @return der name des images zu diesem icon
     */
    private String getImageName()
    {
        // OK, CANCEL and FOLLOW_TASK get null here, which means an action without an icon.
        switch (this)
        {
            case DUPLICATE:
                return "duplicate_16.gif";
            case SAVE:
                return "save.gif";
            case NEW:
                return "new.gif";
            case DELETE:
                return "delete.gif";
            case HELP:
                return "help.png";
            case OK:
            case CANCEL:
                return null;

            case NEW_TASK:
                return "new.gif";
            case COPY_TASK:
                return "duplicate_16.gif";
            case EDIT_TASK:
                return "edit_16.gif";
            case DELETE_TASK:
                return "delete.gif";
            case PASTE_TASK:
                return "paste_content_16.gif";
            case SET_START:
                return "home_16.gif";

            case EXPAND:
                return "expand_16.gif";
            case REDUCE:
                return "collapse_16.gif";
            case UNDO:
                return "backward.gif";
            case REDO:
                return "forward.gif";
            default:
                return null;
        }
    }

    /**
     * liefert den name für die übersetzung
     * @return der name für die übersetzung
     */
    public String getI18n()
    {
        // DELETE and DELETE_TASK share the key "Delete". Null is returned only for a constant that
        // has no case here.
        switch (this)
        {
            case SAVE:
                return "Save";
            case NEW:
                return "New";
            case OK:
                return "OK";
            case NEW_TASK:
                return "NewTask";
            case COPY_TASK:
                return "Copy";
            case DELETE:
            case DELETE_TASK:
                return "Delete";
            case DUPLICATE:
                return "Duplicate";
            case EDIT_TASK:
                return "Edit";
            case HELP:
                return "Help";
            case CANCEL:
                return "Cancel";
            case SET_START:
                return "SetStart";
            case PASTE_TASK:
                return "Paste";
            case EXPAND:
                return "Expand";
            case REDUCE:
                return "Reduce";
            case UNDO:
                return "Undo";
            case REDO:
                return "Redo";
            case FOLLOW_TASK:
                return "NewFollowUpTask";
        }
        return null;
    }
}
