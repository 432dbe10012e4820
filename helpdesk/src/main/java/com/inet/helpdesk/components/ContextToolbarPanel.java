package com.inet.helpdesk.components;

import com.inet.editor.InetToolBar;
import com.inet.helpdesk.core.components.ToolBarPanel;
import com.inet.helpdesk.loader.MajorTabPanelConstructor;
import com.inet.helpdesk.util.I18N;

import inet.HelpDeskClient;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

/**
 * Ein Toolbarenthaltendes JPanel mit Konfigurationsmoeglichkeiten fuer Toolbarbuttons
 */
public class ContextToolbarPanel extends JPanel implements ItemListener, ToolBarPanel {

    /** Serial id . */
    private static final long serialVersionUID = 1L;

    /** Toolbar, welche im Panel angezeigt wird. */
    private JToolBar toolbar;

    /** Liste mit Buttons und Checkboxen um diese in der Toolbar zu aktivieren. */
    private List<ToolbarComponent> compos;

    /** Flag, ob diese Toolbar konfigurierbar sein soll. Default: false */
    private boolean configToolbar = false;

    /**
     * Checkbox zur Steuerung ob die gesamte toolbar verborgen werden soll oder nicht.
     */
    private JCheckBox visabilityCheckBox;

    /** Instanz des Help-Desk-Clients. */
    private HelpDeskClient instance;

    /**
     * Da der name der Toolbar zum speichern verwendet wird, muss dieser nach der eigebtlichen initialisierung gesetzt
     * werden.
     */
    private String configName;

    /** Name der Konfiguration zum Speichern der Sichtbarkeit der Toolbar */
    private String hasToolConfig;

    /** Wrapper um die Toolbar */
    private InetToolBar inetToolBar;

    /**
     * Erzeugt ein Panel mit einer Toolbar, aktuell ohne bearbeitungsmoeglichkeiten.
     */
    public ContextToolbarPanel() {
        this(false);
    }

    /**
     * Erzeugt ein Panel mit einer Toolbar. Sofern fuer den Toolbarpanel konfigurationsmoeglichkeiten aktiviert
     * wurden, muss diese noch initialisiert werden, dazu muss die Methode
     * "initConfig(char config, HelpDeskClient instance)" aufgerufen werden.
     * 
     * @param initConfigToolbar setze auf true zum ermoeglichen von konfigurationsmoeglichkeiten
     */
    public ContextToolbarPanel(boolean initConfigToolbar) {
        configToolbar = initConfigToolbar;
        toolbar = new JToolBar();
        initGui();
        setOpaque(true);
    }

    /**
     * Erzeugt ein Panel mit Toolbarmoeglichkeiten, wobei das Layout auf "Gridbaglayout" gesetzt wird. Konfigurierbar ist
     * hier jedoch keine.
     * 
     * @param toolbar zu verwendene toolbar
     */
    public ContextToolbarPanel(JToolBar toolbar) {
        this.toolbar = toolbar;
        setOpaque(true);
        initGui();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isVisible() {
        return toolbar.isVisible();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setVisible(boolean aFlag) {
        if (instance == null) {
            toolbar.setVisible(aFlag);
        } else {
            handleVisibilityChange(aFlag);
        }
    }

    /**
     * Erzeugt gui und toolbar
     */
    private void initGui() {
        setLayout(new GridBagLayout());
        toolbar.setRollover(true);
        inetToolBar = new InetToolBar(toolbar);
        add(inetToolBar, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));
        if (configToolbar) {
            compos = new ArrayList<>();
        }
    }

    /**
     * Legt Default Layout fest z.B. setHorizontalTextPosition(AbstractButton.CENTER);
     * setVerticalTextPosition(AbstractButton.BOTTOM);
     */
    private void prepareButtonLayout(AbstractButton button) {
        button.setVerticalTextPosition(SwingConstants.BOTTOM);
        button.setHorizontalTextPosition(SwingConstants.CENTER);
    }

    /**
     * Fuegt Component ohne Konfigurationsmoeglichkeiten an Toolbar an. ACHTUNG: Dies kann zur Folge haben, dass
     * kuenftige Konfigurationsaenderungen nicht mehr korrekt greifen z.B. InsetsToolbar, da intern der Index der
     * Toolbarkomponenten beruecksichtigt wird. Optional also mit index arbeiten um dieses Problem zu umgehen.
     * 
     * @param comp zu hinzufuegende Komponente
     */
    public void addComponent(Component comp) {
        addComponent(comp, -1, '\u0000');
    }

    /**
     * Fuegt Komponente an hinten an.
     * 
     * @param comp Komponente
     * @param key Haendler key fuer Konfigurationen
     */
    public void addComponent(Component comp, char key) {
        addComponent(comp, -1, key);
    }

    /**
     * Fuegt Component ohne Konfigurationsmoeglichkeiten an Toolbar an. Wird keine Position ueber den Index mitgegeben,
     * wird die Komponente hinten angehangen. Dies ermoeglicht auch neue Komponenten statt Komponenten mit Konfigurationsoption,
     * da keine Liste aufgebaut wird.
     * 
     * @param comp Komponente
     * @param index Position, wenn <0, wird die Komponente hinten angehangen.
     */
    @Override
    public void addComponent(Component comp, int index) {
        addComponent(comp, index, '\u0000');
    }

    /**
     * Fuegt Component an Toolbar an. Wird keine Position ueber den Index mitgegeben, wird die Komponente hinten
     * angehangen. Dies ermoeglicht auch neue Komponenten statt Komponenten mit Konfigurationsoption, da keine Liste
     * aufgebaut wird.
     * 
     * @param comp Komponente
     * @param index Position, wenn <0, wird die Komponente hinten angehangen.
     * @param key Haendler key fuer Konfigurationen
     */
    public void addComponent(Component comp, int index, char key) {
        AbstractButton button = null;
        if (comp instanceof AbstractButton) {
            button = (AbstractButton)comp;
        }
        if (comp instanceof DropDownButton) {
            DropDownButton ddButton = (DropDownButton)comp;
            button = ddButton.getInvocation();
        }
        if (button instanceof JButton) {
            ((JButton)button).setDefaultCapable(true);
        }
        if (button != null) {
            prepareButtonLayout(button);
            String text = button.getText();
            if (text == null || text.length() == 0) {
                text = button.getToolTipText();
            }
            if (compos != null) {
                compos.add(new ToolbarComponent(key, text, comp));
            }
        }
        if (index >= 0 && index < getToolbarComponentCount()) {
            toolbar.add(comp, index);
        } else {
            toolbar.add(comp);
        }
        
    }

    /**
     * Fuegt Separator zur Toolbar hinzu.
     */
    public void addSeparator() {
        toolbar.addSeparator();
    }

    /**
     * Gibt Anzahl der ToolbarElemente zurueck.
     * 
     * @return Anzahl an Toolbarelementen
     */
    public int getToolbarComponentCount() {
        return toolbar.getComponentCount();
    }

    /**
     * Initialisiert ggf die konfiguration entsprechend der letzten sitzung. Muss immer aufgerufen werden, auch wenn
     * config deaktiviert wurde.
     * 
     * @param config Config charakter
     * @param instance Instanz des HelpDesk-Clients
     */
    public void initConfig(char config, HelpDeskClient instance) {
        if (configToolbar) {
            this.configName = config + "tool";
            toolbar.setName(configName != null ? configName : "ContextToolbarPanelDefaultName");
            this.instance = instance;
            hasToolConfig = config + "tVis";
            String configString = instance.getUserOption(configName, "");
            for (int i = 0; i < compos.size(); i++) {
                ToolbarComponent tc = compos.get(i);
                if ((configString.indexOf(tc.key) > -1) && ('f' == configString.charAt(configString.indexOf(tc.key) + 1))) {
                    tc.visabilityComponent.setSelected(false);
                    tc.toolbarEntry.setVisible(false);
                    tc.toolbarEntry.setIgnoreRepaint(true);
                }
                tc.visabilityComponent.addItemListener(this);
            }
            String has = instance.getUserOption(hasToolConfig, "t");
            toolbar.setVisible("t".equals(has));
            visabilityCheckBox = new JCheckBox(HelpDeskClient.getTranslation("Toolbar") + " (" + I18N.getShortcutLabel() + "+3)", toolbar.isVisible());
            visabilityCheckBox.setBackground(Color.WHITE);
            visabilityCheckBox.setFocusable(false);
            visabilityCheckBox.setOpaque(false);
            visabilityCheckBox.addItemListener(this);
            handleVisibilityChange(toolbar.isVisible());
        }
    }

    /**
     * Initialisiert Kontextmenue mit entsprechendne Optionen. Dazu ist es noetigt, das die ToolbarMenu Komponenten
     * hinzugefuegt wurden (addComponent).
     * 
     * @param menu JMenu, in das die Komponenten hinzugefuegt werden.
     */
    public void initPopup(JMenu menu) {
        for (int i = 0; i < compos.size(); i++) {
            menu.add(compos.get(i).visabilityComponent);
        }
        menu.addSeparator();
        menu.add(visabilityCheckBox);
    }

    /**
     * Aktiviert bzw deaktivert alle gelisteten komponenten
     * 
     * @param visible setze auf true zum einblenden
     */
    private void handleVisibilityChange(boolean visible) {
        toolbar.setVisible(visible);
        instance.setUserOption(hasToolConfig, visible ? "t" : "f");
        for (int i = 0; i < compos.size(); i++) {
            compos.get(i).visabilityComponent.setEnabled(visible);
        }
    }

    /**
     * Handhabt checkboxselections.
     * 
     * @param e ItemEvent
     */
    @Override
    public void itemStateChanged(ItemEvent e) {
        Object source = e.getSource();
        if (source instanceof JCheckBox) {
            if (source == visabilityCheckBox) {
                handleVisibilityChange(visabilityCheckBox.isSelected());
            } else {
                StringBuffer buf = new StringBuffer();
                for (int i = 0; i < compos.size(); i++) {
                    ToolbarComponent component = compos.get(i);
                    if (component.visabilityComponent == source) {
                        component.toolbarEntry.setVisible(component.visabilityComponent.isSelected());
                        component.toolbarEntry.setIgnoreRepaint(!component.visabilityComponent.isSelected());
                        if (inetToolBar != null) {
                            inetToolBar.relayoutComponents();
                        }
                    }
                    buf.append(component.key).append(component.visabilityComponent.isSelected() ? 't' : 'f');
                }
                instance.setUserOption(configName, buf.toString());
            }
        }
    }

    /**
     * Regelt die visability der Toolbar ueber tastatureingaben.
     */
    public void toggleVisibility() {
        visabilityCheckBox.setSelected(!visabilityCheckBox.isSelected());
        if (!visabilityCheckBox.isShowing()) {
            handleVisibilityChange(visabilityCheckBox.isSelected());
            instance.setUserOption(hasToolConfig, visabilityCheckBox.isSelected() ? "t" : "f");
        }
    }

    /**
     * Liefert Liste mit toolbarcomponenten zurueck.
     * 
     * @return Liste mit toolbarcomponenten
     */
    public List<ToolbarComponent> getToolbarComponents() {
        return compos;
    }

    /**
     * Klasse zum handhaben von Toolbarbuttons mit Konfiguration
     */
    public class ToolbarComponent {

        /** Button der aktiviert werden kann */
        private Component toolbarEntry;

        /** Checkboxdeskriptor */
        private JCheckBox visabilityComponent;

        /** Indexbuchstabe des Buttons */
        private char key;

        /** Name, entspricht dem Namen der Komponetne */
        private String name;

        /**
         * Erzeugt eine Toolbarcomponente. Neben dem setzen der entsprechenden componenten wird auch die checkbox fuer
         * aktivierung angelegt.
         * 
         * @param key Indexbuchstabe des Buttons
         * @param text Text der Checkbox
         * @param componente Entsprechende Componente
         */
        public ToolbarComponent(char key, String text, Component componente) {
            this.toolbarEntry = componente;
            visabilityComponent = new JCheckBox(text, true);
            visabilityComponent.setName("chkConfig" + text);
            visabilityComponent.setOpaque(false);
            visabilityComponent.setFocusable(false);
            this.key = key;
            name = componente.getName();
        }

        public String getName() {
            return name;
        }

        /** Steuert Freigabe der Komponente */
        public void setEnabled(boolean enable) {
            toolbarEntry.setEnabled(enable);
        }

    }

    /**
     * Returns the button from the tool bar that has the given command typ.
     * 
     * @param commandTyp the command type of the button
     * @return an AbstractButton or null, if this button in the bar does not exists
     */
    public AbstractButton getButton(int commandTyp) {
        for (int i = 0; i < toolbar.getComponentCount(); i++) {
            Component comp = toolbar.getComponentAtIndex(i);
            if (comp instanceof AbstractButton) {

                AbstractButton but = (AbstractButton)comp;
                int type = MajorTabPanelConstructor.getCommandTyp(but.getActionCommand());
                if (type > 0 && type == commandTyp) {
                    return but;
                }
            }
        }
        return null;
    }

}
