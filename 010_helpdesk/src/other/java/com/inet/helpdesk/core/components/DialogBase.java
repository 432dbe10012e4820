package com.inet.helpdesk.core.components;

import com.inet.helpdesk.core.control.DialogController;

import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.JPanel;

/**
 * Abstract base class for all dialog classes
 *
 */
public abstract class DialogBase extends JPanel {

  /** Rechtegruppe zum Bearbeiten der Autorisierung */
  public final static String EINGABE_AUTORISIERUNG = "100";
  /** Rechtegruppe zum Bearbeiten von Aufträgen */
  public final static String AUFTRAGSBEARBEITUNG = "101";
  /** Rechtegruppe zum Erstellen von Berichten */
  public final static String BERICHTE = "105";

  /**
   * DialogBase extends JPanel, which is Serializable, so subclasses inherit this version id unless
   * they declare their own.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Übernimmt die übergebenen Daten in die entsprechende interne Repräsentation
   *
   * @param what der Datentyp
   * @param data die Daten
   */
  public void setDisplayables(int what, ArrayList<DisplayableItem> data) {
  }

  /**
   * Zentraler Ort zur Initialisierung der wichtigen Dialog Bestandteile
   */
  public abstract void initDialog();

  /**
   * Mögliche Vorbereitungen unmittelbar vor dem Call auf setVisible(true) (Default Impl. leer)
   */
  public void preLoadingOperations() {
  }

  /**
   * Wird nur einmal, direkt nachdem der Dialog das erste Mal auf visible gesetzt wurde aufgerufen
   */
  public void firstVisibleCall() {
  }

  public abstract void dialogAction(int what, FinalOperation command);

  public abstract String getReadableName();

  /**
   * Initialisiert den Dialog in einen für den Anwender erneuten Arbeitszustand
   */
  public abstract void neu();

  /**
   * Also reached through saveKeyComboPressed and button type 2 in buttonAction, unless a subclass
   * overrides those.
   */
  public abstract void save();

  /**
   * Speichen-Event durch Tastenkombination ausgelöst (default ist Button 'Speichern' Aktion)
   */
  public void saveKeyComboPressed() {
    // Dialog abzuspeichern eventuell anders als mit dem Button
    save();
  }

  public abstract void delete();

  public abstract void print();

  public abstract void help();

  public abstract void rename();

  public abstract void expand();

  public abstract void collapse();

  /**
   * Verarbeitet die Befehle der Bewegungsknöpfe
   * @param command der Befehl
   */
  public abstract void handleMoveCommands(String command);

  /**
   * Umsetzung des Befehls, um den Dialog erneut mit Leben zu füllen
   */
  public abstract void handleReConnect();

  /**
   * Receives the command of any button whose type is none of the seven handled in buttonAction.
   */
  public abstract void handleOtherCommand(String command);

  /**
   * Method which will be called when the Dialog is about to be closed. In certain cases the proposed closing can be aborted.
   * @param force
   * @param checkChanges
   * @return boolean
   */
  public abstract boolean handleDialogClose(boolean force, boolean checkChanges);

  public abstract int getDefaultButtons();

  public abstract int getPossibleActions();


  /**
   * Die Bewegungsknöpfbeschreibungen eines Dialoges (wenn vorhanden)
   * @return Array of integers describing all Move Buttons
   */
  public abstract int[] getMoveButtonPositions();

  /**
   * Allgemeine Aktion von Toolbarbuttons/Menüitem
   *
   * @param type button type
   * @param command the command linked to the item (for use in moveCommands)
   * @param modifiers the modifiers when activated (ie SHIFT)
   */
  public void buttonAction(final int type, String command, int modifiers) {
    // Each type is a single-bit flag from 1 to 64, and only exact values match. A combined value
    // such as 3 (new plus save) is not split and falls through to handleOtherCommand.
    switch (type) {
      case 1: // neu
        neu();
        break;

      case 2: // speichern
        save();
        break;

      case 4: // löschen
        delete();
        break;

      case 8: // drucken
        print();
        break;

      case 16: // aufklappen
        expand();
        break;

      case 32: // zuklappen
        collapse();
        break;

      case 64: // hilfe
        help();
        break;
      // Every other type, including 0 and negative values, passes only the command string on, so
      // the type value is not available to handleOtherCommand.
      default:
          handleOtherCommand(command);
    }
  }

/**
 * Stays null until setController is called, and getController returns null before that.
 */
private DialogController controller;

public DialogController getController() {
    return controller;
}

public void setController(DialogController controller) {
    this.controller = controller;
}

  /**
   * Used by all lists containing value (typically ListByUid) when one of it's child dialog
   * is opened by a double click and at another time by the  navigator above
   * @param object the value to select
   */
  public abstract void selectValue(Object object);

  public abstract Icon getIcon();
}
