package com.inet.helpdesk.components;

import com.inet.helpdesk.core.components.SizesAndPositionFunctions;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Befehl: I_NOTICED_COMMAND
 */
public class UserBlockBox implements Runnable
{
    /**
     * Wenn der Dialog angezeigt wird, dann wird ein ActionEvent mit diesem Kommando gesteckt. Bitte also
     * auf diesen Command filtern.
     */
    public static final String I_NOTICED_COMMAND = "I_NOTICED_COMMAND";
    private JOptionPane optionPane;
    private final JDialog dialog;
    private Frame container;
    private ActionListener actList;
    private boolean activeState = true;

    private UserBlockBox()
    {
        dialog = null;
    }

    /**
     * Um diese Fenster sperren, wenn das Programm etwas machen muss. Will man User wieder ins Programm lassen, kann man
     * den Befehl removeBox(); benutzen.
     *
     * @param frame         Hauptframe
     * @param actList       Bei Aquieteiren des Dialogs wird ein Kommando gesteckt.
     * @param message       Text
     * @param titel         Titelleiste
     * @param dialogTyp     typ von JOptionPane z.B. Fehler Info
     * @param options       Optionen es sollten welche gesetzt werden, damit auch der User irgendwie was machen kann.
     * @param iconified     Wenn mehr als 1 Sperrfenster bzw. Hauptfenster weg ist, so wird dies mittig dargestellt.
     */
    public UserBlockBox(Frame frame, ActionListener actList, String message,
        String titel, int dialogTyp, Object[] options, boolean iconified)
    {
        container = frame;
        this.actList = actList;
        // Modal, so setVisible(true) in run blocks until the dialog is hidden.
        dialog = new JDialog(container, titel, true);

        optionPane = new JOptionPane(message, dialogTyp, JOptionPane.DEFAULT_OPTION, null, options);

        dialog.setContentPane(optionPane);

        dialog.pack();

        if (iconified)
        {
            GraphicsEnvironment localGraphicsEnvironment = GraphicsEnvironment.getLocalGraphicsEnvironment();

            Point centerPoint = localGraphicsEnvironment.getCenterPoint();

            Dimension dim = dialog.getSize();
            dialog.setLocation(centerPoint.x - dim.width / 2, centerPoint.y - dim.height / 2);
        }
        else
        {
            SizesAndPositionFunctions.setRelativeLocation(container, dialog);
        }
        // Any property change of the option pane, such as the user choosing an option, closes the
        // dialog while it is visible.
        optionPane.addPropertyChangeListener(new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent e)
            {
                if (dialog.isVisible())
                {
                    dialog.dispose();
                }
            }
        });
        // A centered box is not shown here. It appears only when noticeWindowActivated queues run.
        if (!iconified)
        {
            SwingUtilities.invokeLater(this); // Dialog anzeigen auf Anfrage
        }
    }

    /**
     * Runs on the event dispatch thread through invokeLater and shows or hides the dialog
     * according to activeState.
     */
    public void run()
    {
        // Anzeigen auf Anfrage
        if (activeState)
        {
            ComponentFocusator.assureFocusation(dialog, dialog.getContentPane());
        }
        dialog.setVisible(activeState);
        if (!activeState)
        {
            dialog.dispose();
        }
        // Reached only after the modal dialog has closed. The command is sent only if removeBox
        // was not called in the meantime.
        if (activeState && actList != null)
        {
            actList.actionPerformed(new ActionEvent(this, 1, I_NOTICED_COMMAND, 0));
        }
    }

    /**
     * Wen das Feature nicht mehr notwendig ist.
     */
    public void removeBox()
    {
        // Set before queuing, so every run still pending also hides and disposes instead of
        // showing.
        activeState = false;
        SwingUtilities.invokeLater(this);
    }

    /**
     * Reagiert auf ein erneuter Anzeige vom Hauptframe
     */
    public void noticeWindowActivated()
    {
        if (activeState)
        {
            SwingUtilities.invokeLater(this);
        }
    }
}
