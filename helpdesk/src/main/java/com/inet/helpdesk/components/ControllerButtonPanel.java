package com.inet.helpdesk.components;

import com.inet.helpdesk.core.components.ConvertablePanel;
import com.inet.helpdesk.util.UtilFunctions;

import inet.HelpDeskClient;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Dieses Panel enthaelt normale die OK- und Cancel Buttons, zusammen mit anderen Buttons und Components zu einer
 * geschlossenen Buttonleiste. Das mittige Informationspanel wird geliefert mit der Methode getInfoPanel().
 * 
 * Enthaltende Kompenenten sind:
 * <UL>
 * <LI>
 * OK - Cancel - Help - Sent - Commit Buttons</LI>
 * <LI>
 * Nummeranzeige fuer Dataset-Position (2 von 5)</LI>
 * <LI>
 * Move Buttons (First - Previous - Next - Last)</LI>
 * <LI>
 * InfoLabel oder InformationsPanel</LI>
 * <LI>
 * New Button</LI>
 * <LI>
 * Suchen Button</LI>
 * </UL>
 *
 * Spezialfunktionen, die genutzt werden sollten:
 * <UL>
 * <LI>
 * Setzen des "MoveButton Status"</LI>
 * <LI>
 * Setzen des "Save Button" Status</LI>
 * <LI>
 * Setzen der Information in der MittigenZeile</LI>
 * </UL>
 */
public class ControllerButtonPanel extends JPanel {

    /**
     * Serial id.
     */
    private static final long serialVersionUID = 1L;

    /** Buttonparameter */
    public static final int FIRST_AND_LAST = 0x0001;

    public static final int PREVIOUS_AND_NEXT = 0x0002;

    public static final int OK_BUTTON = 0x0004;

    public static final int SEND_BUTTON = 0x0008;

    public static final int COMMIT_BUTTON = 0x0010;

    public static final int CANCEL_BUTTON = 0x0020;

    public static final int HELP_BUTTON = 0x0040;

    /** Buttons bzw. States der Move Buttons */
    public static final int FIRST_BUTTON = 0x0080;

    public static final int PREVIOUS_BUTTON = 0x0100;

    public static final int NEXT_BUTTON = 0x0200;

    public static final int LAST_BUTTON = 0x0400;

    /**
     * Combination for setMoveOptions that enables only the first and last buttons, 0x0080 | 0x0400
     * = 0x0480.
     */
    public static final int NO_SELECTIN_STATE = FIRST_BUTTON | LAST_BUTTON;

    /** Zusaetzliche Buttons */
    public static final int YES_BUTTON = 0x0800;

    /** Zusaetzliche Buttons */
    public static final int NO_BUTTON = 0x1000;

    /** Zusaetzliche Buttons */
    public static final int CLOSE_BUTTON = 0x2000;

    /** Zusaetzliche Buttons */
    public static final int SUCHEN_BUTTON = 0x4000;

    /** Textfeld statt Label fuer die Information. */
    public static final int INFO_TEXTFIELD = 0x8000;

    /** Platzhalter, ueberspringt eine Position */
    public static final int PLATZHALTER = 0x10000;

    public static final int NEW_BUTTON = 0x20000;

    /** Commands fuer ActionListener */
    public static final String FIRST_COMMAND = "BUTTON_MOVE_FIRST";

    public static final String PREVIOUS_COMMAND = "BUTTON_MOVE_PREVIOUS";

    public static final String NEXT_COMMAND = "BUTTON_MOVE_NEXT";

    public static final String LAST_COMMAND = "BUTTON_MOVE_LAST";

    public static final String OK_COMMAND = "BUTTON_OK";

    public static final String CANCEL_COMMAND = "BUTTON_CANCEL";

    public static final String COMMIT_COMMAND = "BUTTON_COMMIT";

    public static final String HELP_COMMAND = "BUTTON_HELP";

    public static final String NEW_COMMAND = "BUTTON_NEW";

    public static final String DEFAULT_TEXT_COMPONENT = "DEFAULT_TEXT_COMPONENT";

    /**
     * Buttons.
     */
    private JButton newBut, okBut, commitBut, cancBut, helpBut;

    private JButton firstBut, prevBut, nextBut, lastBut;

    /**
     * Position Label.
     */
    private JLabel positionLabel;

    /**
     * Info Panel mit allen Informationsfaehigkeiten.
     */
    private InformationsPanel infoPanel;

    /**
     * Information Label (wenn mitten kein Panel liegt).
     */
    private JLabel infoLabel;

    /**
     * Information Feld (wenn mitten kein Panel liegt).
     */
    private JTextField infoField;

    /** Aktueller Owner des Info Texts. */
    private Object currentLabelOwner = null;

    /**
     * States and positions from setMoveOptions.
     */
    private int currentStates;

    private int[] currentPositions;

    /**
     * Erzeugt ein ContollerButtonsPanel mit ButtonActionListener.
     * 
     * @param buttons Buttonparameter.
     * @param acl ActionListener.
     */
    public ControllerButtonPanel(int buttons, ActionListener acl) {

        GridBagLayout gbl = new GridBagLayout();
        setLayout(gbl);
        setOpaque(false);
        // der Zaehler der Komponenten
        int pos = 0;

        // Neue first und last Buttons wenn angegeben
        if ((buttons & FIRST_AND_LAST) > 0) {
            firstBut = HelpDeskClient.getSimpleButton("|<", false, FIRST_COMMAND, 0, acl);
            firstBut.setToolTipText(HelpDeskClient.getTranslation(FIRST_COMMAND));
            UtilFunctions.insertComponent(firstBut, this, gbl, pos++, 0, 1, 1, UtilFunctions.NULL_INSETS, 0, 0.0, 0, 10);
        }

        // Neue previous und next Buttons wenn angegeben
        if ((buttons & PREVIOUS_AND_NEXT) > 0) {
            prevBut = HelpDeskClient.getSimpleButton("<<", false, PREVIOUS_COMMAND, 0, acl);
            prevBut.setToolTipText(HelpDeskClient.getTranslation(PREVIOUS_COMMAND));
            // Gets no left gap when it is the first component in the row. This happens when
            // FIRST_AND_LAST is not set.
            UtilFunctions.insertComponent(prevBut, this, gbl, pos, 0, 1, 1, pos == 0 ? UtilFunctions.NULL_INSETS
                    : UtilFunctions.LEFT_ONLY, 0, 0.0, 0.0, 10);
            pos++;
            nextBut = HelpDeskClient.getSimpleButton(">>", false, NEXT_COMMAND, 0, acl);
            nextBut.setToolTipText(HelpDeskClient.getTranslation(NEXT_COMMAND));

            UtilFunctions.insertComponent(nextBut, this, gbl, pos++, 0, 1, 1, UtilFunctions.LEFT_ONLY, 0, 0.0, 0.0, 10);
        }

        // Neue first und last Buttons wenn angegeben
        if ((buttons & FIRST_AND_LAST) > 0) {
            // Added after previous/next so the row reads |< << >> >|.
            lastBut = HelpDeskClient.getSimpleButton(">|", false, LAST_COMMAND, 0, acl);
            lastBut.setToolTipText(HelpDeskClient.getTranslation(LAST_COMMAND));
            UtilFunctions.insertComponent(lastBut, this, gbl, pos++, 0, 1, 1, UtilFunctions.LEFT_ONLY, 0, 0.0, 0.0, 10);
        }

        // Das Positions Panel mit Default Text
        positionLabel = new JLabel(" ");
        positionLabel.setName("xVONy");
        // The label is always created but only placed in the grid when at least one move button
        // exists.
        if (pos > 0) {
            UtilFunctions.insertComponent(positionLabel, this, gbl, pos++, 0, 1, 1, UtilFunctions.LEFT_ONLY, 0, 0.0, 0.0,
                    GridBagConstraints.WEST);
        }

        // Info Panel erzeugen
        infoPanel = new InformationsPanel();
        Insets infoInsets = UtilFunctions.LEFT_ONLY;

        // welches Info Component soll verwendet werden ?
        if ((buttons & INFO_TEXTFIELD) == 0) {

            // Info Label
            infoLabel = new JLabel(" ");
            // With move buttons present the text is centered. Otherwise it starts the row, flush
            // left with no inset.
            if (pos > 0) {
                infoLabel.setHorizontalAlignment(SwingConstants.CENTER);
            } else {
                infoInsets = UtilFunctions.NULL_INSETS;
                infoLabel.setHorizontalAlignment(SwingConstants.LEFT);
            }
            // default Component sichtbar machen und festhalten
            infoPanel.displayComponent(DEFAULT_TEXT_COMPONENT, infoLabel);
        } else {
            // Info Textfeld
            infoField = new JTextField(" ");
            infoField.setHorizontalAlignment(SwingConstants.CENTER);
            infoField.setFont(infoField.getFont().deriveFont(Font.BOLD));
            infoField.setEditable(false);
            // Takes the border of a plain JLabel so the read-only field looks like a label.
            infoField.setBorder((new JLabel()).getBorder());
            // default Component sichtbar machen und festhalten
            infoPanel.displayComponent(DEFAULT_TEXT_COMPONENT, infoField);
        }

        // Info Component einfuegen
        UtilFunctions.insertComponent(infoPanel, this, gbl, pos++, 0, 1, 1, infoInsets, 2, 0.5, 0,
                GridBagConstraints.WEST);
        // Platzhalter ueberspringt eine Position
        if ((buttons & PLATZHALTER) > 0) {
            // Leaves one grid column empty between the info component and the following buttons.
            pos++;
        }

        // neuer Button ausschliesslich rechts wenn angegeben
        if ((buttons & NEW_BUTTON) > 0) {
            newBut = HelpDeskClient.getSimpleButton("Neu", true, NEW_COMMAND, KeyEvent.VK_N, acl);
            UtilFunctions.insertComponent(newBut, this, gbl, pos++, 0, 1, 1, UtilFunctions.LEFT_ONLY, 0, 0.0, 0.0, 10);
        }

        // default rueckgabe wert setzen
        if (((buttons & OK_BUTTON) | (buttons & SEND_BUTTON) | (buttons & YES_BUTTON) | (buttons & SUCHEN_BUTTON)) > 0) {
            // A send button gets mnemonic S; every other variant of this button gets O.
            boolean senden = (buttons & SEND_BUTTON) > 0;
            // The caption is chosen by exact equality, so it only gets a specific caption when
            // exactly one of these four bits is set. For example, OK_BUTTON | SEND_BUTTON = 0x000C
            // matches no branch and yields "Ja".
            String caption = getButtonCaption(true, buttons & (OK_BUTTON | SEND_BUTTON | YES_BUTTON | SUCHEN_BUTTON));
            okBut = HelpDeskClient.getSimpleButton(caption, senden, OK_COMMAND, senden ? KeyEvent.VK_S : KeyEvent.VK_O,
                    acl);
            UtilFunctions.insertComponent(okBut, this, gbl, pos++, 0, 1, 1, UtilFunctions.LEFT_ONLY, 0, 0.0, 0.0, 10);
        }

        // default abbruch wert setzen
        if (((buttons & CANCEL_BUTTON) | (buttons & NO_BUTTON) | (buttons & CLOSE_BUTTON)) > 0) {
            // Same exact-equality rule as the OK caption. NO_BUTTON alone, or any combination of
            // these three bits, yields "Nein".
            cancBut = HelpDeskClient.getSimpleButton(getButtonCaption(false, buttons
                    & (CANCEL_BUTTON | NO_BUTTON | CLOSE_BUTTON)), true, CANCEL_COMMAND, KeyEvent.VK_A, acl);
            UtilFunctions.insertComponent(cancBut, this, gbl, pos++, 0, 1, 1, UtilFunctions.LEFT_ONLY, 0, 0.0, 0.0, 10);
        }

        // Uebernehme Button
        if ((buttons & COMMIT_BUTTON) > 0) {
            commitBut = HelpDeskClient.getSimpleButton("Uebernehmen", true, COMMIT_COMMAND, KeyEvent.VK_E, acl);
            UtilFunctions.insertComponent(commitBut, this, gbl, pos++, 0, 1, 1, UtilFunctions.LEFT_ONLY, 0, 0.0, 0.0, 10);
        }

        // Help Button immer als letztes
        if ((buttons & HELP_BUTTON) > 0) {
            helpBut = HelpDeskClient.getSimpleButton("Hilfe", true, HELP_COMMAND, KeyEvent.VK_H, acl);
            // Uses pos without incrementing, because nothing is placed after the help button.
            UtilFunctions.insertComponent(helpBut, this, gbl, pos, 0, 1, 1, UtilFunctions.LEFT_ONLY, 0, 0.0, 0.0, 10);
        }

        setName("ControllerButtonPanel");

    }

    public ConvertablePanel getInfoPanel() {
        return infoPanel;
    }

    /**
     * um nach einem andere Info Panel (oben kommt ja keins)
     * in seine Gewohnte Zeile einfach das Default Component wieder herstellen.
     */
    public void showDefaultInfo() {
        // Restores whichever of the label or text field the constructor created. Exactly one of
        // them is non-null.
        infoPanel.displayComponent(DEFAULT_TEXT_COMPONENT, infoLabel != null ? infoLabel : infoField);
    }

    private String getButtonCaption(boolean okButton, int typ) {
        if (okButton) {
            if (typ == OK_BUTTON) {
                return "OK";
            }
            if (typ == SEND_BUTTON) {
                return "Senden";
            }
            if (typ == SUCHEN_BUTTON) {
                return "Suchen";
            }
            return "Ja";
        }

        if (typ == CANCEL_BUTTON) {
            return "Abbrechen";
        }
        if (typ == CLOSE_BUTTON) {
            return "Schließen";
        }
        return "Nein";

    }

    /**
     * Setzt den Move Buttons den aktuellen Status.
     * 
     * @param states aktuelles Positions-Status.
     * @param positions aktuelle Positions
     */
    public void setMoveOptions(int states, int[] positions) {

        // states sichern
        currentStates = states;
        // Values go into fields instead of being captured by the Runnable. If several calls are
        // queued before the event thread runs, every queued Runnable applies the most recent
        // values.
        currentPositions = positions;

        // im Event-Dispatch-Thread ausfuehren
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {

                // Move Buttons entsprechend der States freigeben
                if (firstBut != null) {
                    firstBut.setEnabled((currentStates & FIRST_BUTTON) > 0);
                }
                if (prevBut != null) {
                    prevBut.setEnabled((currentStates & PREVIOUS_BUTTON) > 0);
                }
                if (nextBut != null) {
                    nextBut.setEnabled((currentStates & NEXT_BUTTON) > 0);
                }
                if (lastBut != null) {
                    lastBut.setEnabled((currentStates & LAST_BUTTON) > 0);
                }

                // entsprechendes Positions Label ermitteln
                if (currentPositions != null) {
                    // ist korrekt gefuellt, zeige es an
                    positionLabel.setText((currentPositions[0] + 1) + HelpDeskClient.getTranslation("_von_")
                            + currentPositions[1]);
                } else if (positionLabel.getText().length() > 1) {
                    positionLabel.setText(" ");
                }
            }
        });

    }

    /**
     * Gibt true zurueck ist ok bzw sent aktiv.
     * 
     * @return Boolean OkButton und SendButton enabled
     */
    public boolean getSaveButtonState() {
        // The OK/send button takes precedence. The commit button is consulted only when no OK
        // button exists.
        if (okBut != null) {
            return okBut.isEnabled();
        }
        if (commitBut != null) {
            return commitBut.isEnabled();
        }
        return false;
    }

    /**
     * Mit dieser Methode kann definiert werden, welche Buttons vorhanden sind und im Status aktiv, inaktiv gesetzt
     * werden sollen
     * 
     * @param states Zu aendernde Buttons
     */
    public void setSaveButtonState(int states) {
        if (okBut != null) {
            // Any button whose bit is missing from states is disabled, not left unchanged.
            okBut.setEnabled((states & OK_BUTTON) > 0);
        }
        if (commitBut != null) {
            commitBut.setEnabled((states & COMMIT_BUTTON) > 0);
        }
    }

    /**
     * Kombinierte Methode zum enablen aller Button-Features
     * <dt><b>Example:</b>
     * 
     * <pre>
     * <code>
     * if(loader.anyBlockModified() || loader.operationModified()){
     *        buttonBooleans=buttonBooleans|ControllerButtonPanel.OK_BUTTON;
     * </code>
     * </pre>
     * 
     * @param states Zu aktiviernede Buttons
     */
    public void setEnabled(int states) {
        setSaveButtonState(states);
        // The same bits drive the move buttons, so a move button stays enabled only if its bit is
        // in states. The null positions clear the position label.
        setMoveOptions(states, null);
    }

    /**
     * Liefert den angefragten Button
     * 
     * @param but wonach gesucht wird
     * @return Nachgefragter Button
     */
    public JButton getButton(int but) {
        switch (but) {
        // SEND_BUTTON maps to the same button as OK_BUTTON, because both flags create okBut. Any
        // value without its own case, including YES, NO, CLOSE and SUCHEN, returns the help
        // button, which may be null.
        case OK_BUTTON:
        case SEND_BUTTON:
            return okBut;
        case COMMIT_BUTTON:
            return commitBut;
        case CANCEL_BUTTON:
            return cancBut;
        case FIRST_BUTTON:
            return firstBut;
        case PREVIOUS_BUTTON:
            return prevBut;
        case NEXT_BUTTON:
            return nextBut;
        case LAST_BUTTON:
            return lastBut;
        case NEW_BUTTON:
            return newBut;
        default:
            return helpBut;
        }
    }

    public JLabel getInfoLabel() {
        return infoLabel;
    }

    /**
     * Schreibt den Uebergebenen Text in die Text Component.
     * 
     * @param text Text, der geschrieben werden soll
     */
    public void setInfoText(String text) {
        if (text == null) {
            text = "";
        }
        if (infoLabel != null) {
            // Skips setText when the text is unchanged. A null text counts as the empty string.
            if (!text.equals(infoLabel.getText())) {
                infoLabel.setText(text);
            }
        } else {
            // Reached only when INFO_TEXTFIELD was given, the case in which infoField exists.
            if (!text.equals(infoField.getText())) {
                infoField.setText(text);
            }
        }
    }

    /**
     * Setzt den InformationsText pro Requester.
     * 
     * @param text Anzuzeigender Text
     * @param requester Anfordernder Dude
     * @return true wenn Text angezeigt.
     */
    public boolean setInfoText(String text, Object requester) {
        // nur anzeigen, wenn niemand oder der Requester selbst Owner ist
        if ((currentLabelOwner == null) || (currentLabelOwner == requester)) {
            setInfoText(text);
            return true;
        }
        return false;
    }

    /**
     * Liefer den momentane owner des text fields zurueck.
     * 
     * @return Momentaner Owner des Fensters.
     */
    public Object getCurrentLabelOwner() {
        return currentLabelOwner;
    }

    /**
     * Setzt den Textowner fuer das Label oder nicht
     * 
     * @param currentLabelOwner Owner des Anzeigetexts
     */
    public void setCurrentLabelOwner(Object currentLabelOwner) {
        this.currentLabelOwner = currentLabelOwner;
    }

    /**
     * Entfern den uebergebenen Listener von allen Buttons.
     * 
     * @param acl ActionListener
     */
    public void removeActionListener(ActionListener acl) {
        // Besides removing the listener, each call clears the field. Afterwards getButton returns
        // null for these buttons, and setMoveOptions and setSaveButtonState no longer reach them.
        // newBut is handled the same way.
        newBut = removeListener(newBut, acl);
        okBut = removeListener(okBut, acl);
        commitBut = removeListener(commitBut, acl);
        cancBut = removeListener(cancBut, acl);
        helpBut = removeListener(helpBut, acl);
        firstBut = removeListener(firstBut, acl);
        prevBut = removeListener(prevBut, acl);
        nextBut = removeListener(nextBut, acl);
        lastBut = removeListener(lastBut, acl);
    }

    /**
     * Remove listener.
     * 
     * @param jb Button
     * @param acl ActionListener
     * @return null
     */
    private JButton removeListener(JButton jb, ActionListener acl) {
        if (jb != null) {
            jb.removeActionListener(acl);
        }
        // Always returns null so that the caller clears its button reference.
        return null;
    }

}
