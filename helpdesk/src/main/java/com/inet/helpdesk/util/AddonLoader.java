package com.inet.helpdesk.util;

import com.inet.helpdesk.plugins.setupwizard.migrators.addons.AddonConfig;
import com.inet.helpdesk.core.components.ToolBarPanel;
import com.inet.helpdesk.core.provider.ResourceCache;
import com.inet.helpdesk.dialogs.HelpDeskDialog;
import com.inet.helpdesk.plugin.extensionpoint.AddonExtension;

import inet.HelpDeskClient;

import java.awt.Container;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;

/**
 * Hilfsklasse um die Addons einladen.
 */
public class AddonLoader
{
	/**
	 * Interner Code das Addon als Menueeintrag eingetragen werden soll.
	 */
	public static final int MENU_ITEM = 1;
	/**
	 * Interner Code das Addon als Toolbar-Button eingetragen werden soll.
	 */
	public static final int TOOLBAR_BUTTON = 2;
	/**
	 * Interner Code das Addon als Action in der Datenbank eingebaut werden soll.
	 */
	public static final int ACTION = 3;
	/**
	 * Interner Code das Addon als weiterer Reiter in einem Dialog eingetragen werden soll.
	 */
	public static final int TAB_DIALOG = 4;

	/**
	 * Der Typ des Adddons.
	 */
	private int configTyp;

	/**
	 * Die Position, an die die Addon-Komponente einzubauen ist.
	 */
	private int position;

	/**
	 * Der title sur Anzeige eines Buttons bzw. des Tabs.
	 */
	private String displayValue;

	/**
	 * Optionales Icon fuer einen button.
	 */

	private ImageIcon icon = null;

	/**
	 * Das Addon als Objekt.
	 */
	private Object theAddon;

	/**
	 * Erzeugt einen neuen AddOn-Loader.
	 * @param titel Der zur Anzeige bestimmte Titel.
	 * @param className Der Klassenname.
	 * @param pos Die Position, an die die Addon-Komponente einzubauen ist.
	 * @throws Exception 
	 * */
	public AddonLoader(String titel, String className, String pos) throws Exception
	{
		this.displayValue = titel;
		try
		{
				// Configured positions are 1-based and stored 0-based, so "3" becomes 2; "0",
				// negatives and unparsable text become MAX_VALUE, meaning append at the end.
				this.position = Integer.parseInt(pos);
				if(position < 1) this.position = Integer.MAX_VALUE;
				else this.position--;
		}
		catch(Exception ex)
		{
			position = Integer.MAX_VALUE;
		}
		// The class needs an accessible no-argument constructor; otherwise this throws and the
		// addon is skipped by getAddonsForDlg.
		Object cls = Class.forName(mappings(className.trim())).newInstance();

		if(cls instanceof ConfigurationDefinition)
		{
			// A ConfigurationDefinition is wrapped in an AddonPanel, so theAddon is then not the
			// loaded class.
			theAddon = new AddonPanel((ConfigurationDefinition) cls);
		}
		else theAddon = cls;
	}

	/**
	 * Wenn aus welchen Gruenden auch immer ein schon veraltertes Addon durch
	 *  ein neueres ersetzt werden soll, kann dies hier erfolgen.
	 * 
	 * @param inputClass  Der Eingabeklassenname.
	 * @return Der ev. geaenderte Klassenname.
	 */
	private static String mappings(String inputClass)
	{
		return inputClass;
	}

	/**
	 * Liefert den Typ des Addons.
	 * Gueltige Werte sind dabei TOOLBAR_BUTTON und TAB_DIALOG.
	 * @return Der Typ des Addons.
	 */
	public int getAddonTyp()
	{
		return  this.configTyp;
	}

	/**
	 * Liefert die Position, an die die Addon-Komponente einzubauen ist.
	 * @return Ein Wert &ge;0 mit der Position, 0 bedeutet ganz am Anfang einbauen,
	 *  bei MAX_VALUE am Ende einbauen.
	 */
	public int getPosition()
	{
		return this.position;
	}

	/**
	 * Liefert den zur Anzeige bestimmte Titel des AddOn.
	 * @return Der Titel.
	 */
	public String getTitel()
	{
		return this.displayValue;
	}

	/**
	 * Liefert das Addon als Objekt.
	 * @return Das Addon als Objekt.
	 */
	public Object getAddon()
	{
		return theAddon;
	}

	/**
	 * Setzt das Addon als Objekt.
	 */
	public void setAddon(Object obj)
	{
		theAddon = obj;
	}

	/**
	 * Liefert die Komponente, die anzuzeigen ist, und ggf. noch anzupassen.
	 * @return Die Komponente. Muss ein Button sein, wenn 'type'
	 *  TOOLBAR_BUTTON entspricht und einen Titel bzw. icon besitzen.
	 * @throws Exception 
	 * */
	public JComponent getDisplayComponent() throws Exception
	{
		if(theAddon instanceof Addon)
		{
			return ((Addon) theAddon).getComponent(this.configTyp, icon, displayValue);
		}
		else if(theAddon instanceof JComponent) return (JComponent)theAddon;
		return null;
	}

	/**
	 * Fuegt ggf. ein Element in eine Toolbar ein.
	 * @param toolbar Die Toolbar.
	 * @throws Exception 
	 */
	public void addToToolBar(JToolBar toolbar) throws Exception
	{
		JComponent componete = getDisplayComponent();
		if(componete instanceof JButton) ((JButton)componete).setDefaultCapable(true);
		// Positions past the current component count, including MAX_VALUE, append at the end.
		if(position >= 0 && position < toolbar.getComponentCount()) toolbar.add(componete, position);
		else toolbar.add(componete);
	}

	/**
	 * Fuegt ggf. ein Element in eine "normale" Toolbar (ungleich den K-Managern) ein.
	 * @param toolPanel Das Toolpanel.
	 * @throws Exception 
	 */
	public void addToToolBar(ToolBarPanel toolPanel) throws Exception
	{
		JComponent componente = getDisplayComponent();
		if(componente instanceof AbstractButton)
		{
			if(componente instanceof JButton) ((JButton)componente).setDefaultCapable(true);
			// This panel only takes buttons; any other component is silently not added.
			toolPanel.addComponent((AbstractButton)componente, position);
		}
	}

	/**
	 * Fuegt ggf. ein Element in ein Tabbed-Panel ein.
	 * @param tab Das Tabbed-Panel.
	 * @throws Exception 
	 */
	public void addToTabbedPane(JTabbedPane tab) throws Exception
	{
		JComponent componente = getDisplayComponent();
		if(componente instanceof Container)
		{
			// Positions past the tab count, including MAX_VALUE, append the tab at the end.
			if(position > tab.getTabCount()) tab.addTab(getTitel(), icon, componente, null);
			else tab.insertTab(getTitel(), icon, componente, null, position);
		}
	}

	/**
	 * Liefert die Addon-Loader fuer einen bestimmten Dialog.
	 * @param dlg Der Dialog. Wenn <CODE>dlg==null</CODE> wird nach Maenueintraegen gesucht.
	 * @param instance Die Instanz des Programms.
	 * @return Eine Vector mit den uebrigen AddOn-Loader, die zu dem angegebenen Dialog gehoeren.
	 */
	public static Vector<AddonLoader> getAddonsForDlg(HelpDeskDialog dlg, HelpDeskClient instance)
	{
		// Without a dialog the key "0" is used, which selects menu entries.
		String dlgName = dlg != null ? dlg.getName() : "0";
		List<AddonExtension> allExtensions = instance.getPluginManager().getExtensionsByPoint(AddonExtension.class);
		Vector<AddonLoader> vec = new Vector<>();
		for(AddonExtension extension : allExtensions)
			for(AddonConfig addon : extension.getConfig())
			{
				if(dlgName.equals(addon.getDialogKey()))
					try
					{
						String className = addon.getClassName();
						// An empty class name is reported and skipped instead of failing in
						// Class.forName.
						if(className.trim().isEmpty())
						{
							System.err.println("Invalid addon configuration: \n"+addon.asStringForDebug());
							continue;
						}
						// The required rights are a bit mask and every bit must be held: rights 6
						// pass with privileges 7 (7&6=6) but fail with 5 (5&6=4); 0 always passes.
						int rechte = Integer.parseInt(addon.getRequiredRights());
						if((instance.getPrivileges() & rechte) == rechte)
						{
							AddonLoader addonl = new AddonLoader(addon.getTitle(), className, addon.getPosition());
							// Must be set before any getDisplayComponent call, because the type is
							// handed to Addon.getComponent.
							addonl.configTyp = Integer.parseInt(addon.getType());
							if(addonl.theAddon instanceof Addon)
							{
								Addon ek = (Addon)addonl.theAddon;
								// Runs before init; an IllegalArgumentException drops only this
								// addon via the catch below, and the others are still loaded.
								ek.checkConfiguration(dlg);
								ek.init(instance, dlg, addon.getExecutionParameter());
								String imgName = addon.getImageFileName();
								// Image names of five characters or fewer are ignored.
								if(imgName.length() > 5)
									try
									{
										addonl.icon = instance.getImage(imgName);
									}
									catch(Exception ex)
									{
										ex.printStackTrace();
									}
								// Only Addon implementations of type TOOLBAR_BUTTON or ACTION get
								// the fallback icon when no image was loaded.
								if(addonl.icon == null && (addonl.configTyp == TOOLBAR_BUTTON || addonl.configTyp == ACTION))
									addonl.icon = ResourceCache.getResourceImage("default_add_on_24.png");
							}
							vec.addElement(addonl);
						}
					}
					catch(Exception er)
					{
						// Any failure, including a bad class name, unparsable rights or type, or a
						// failing constructor, skips this one entry only.
						HelpDeskClient.stacktraceOut(er, "AddonLoader " + addon.getClassName(), instance);
					}
			}
		// Ascending by position, so MAX_VALUE entries come last.
		Collections.sort(vec, POSITION_COMPARATOR);
		// Returns null rather than an empty vector, so callers must check for null.
		return vec.isEmpty() ? null : vec;
	}

	/**
	 * Comparator for AddOnLoader to compare based on position attribute.
	 */
	public static final Comparator<AddonLoader> POSITION_COMPARATOR = new Comparator<AddonLoader>()
	{
		@Override
		public int compare(AddonLoader o1, AddonLoader o2)
		{
			// Positions are never negative, at most MAX_VALUE, so this subtraction cannot
			// overflow.
			return o1.position - o2.position;
		}
	};
}
