package com.inet.helpdesk.components;

import com.inet.helpdesk.core.components.ConvertablePanel;

import java.awt.CardLayout;
import java.awt.Component;
import java.util.HashMap;

import javax.swing.JPanel;

/**
 * The InfoBlock holds all components witch have to display beside the IconLabels but without order placed in specific
 * category. In the default case no information are visible. <br>
 *
 */
public class InformationsPanel extends JPanel implements ConvertablePanel
{

    private static final String DEFAULT_NOTHING = "NO INFORMATION";

    private HashMap<String, Component> components;

    private CardLayout card;

    private String currentKey;

    private String previousKey;

    /**
     * standard constructor
     */
    public InformationsPanel()
    {
        super();
        components = new HashMap<String, Component>();
        card = new CardLayout();
        setLayout( card );
        // An empty card under DEFAULT_NOTHING means there is always a card to show;
        // displayPreviousState never removes it.
        displayComponent( DEFAULT_NOTHING, new JPanel() );
    }

    /**
     * This method displays the specified component beside the IconLabels at the InformationLabel. It use the specified key as
     * hash key to the map and as shown card. <br> If a component with the current key is already displayed, it is
     * replaced by the new one.
     * 
     * @param key the String with the tab name
     * @param panel the Component to display at the information block.
     */
    public void displayComponent( String key, Component panel )
    {
        // reset the current and the previous component
        if( !key.equals( currentKey ) )
        {
            previousKey = currentKey;
            currentKey = key;
        }
        else
        {
            // Re-displaying the current key first removes the old component from the map, the
            // layout and the panel, so the card never holds two components. previousKey stays
            // unchanged.
            Component garbage = components.remove( key );
            card.removeLayoutComponent( garbage );
            this.remove( garbage );
        }

        // insert the new row
        this.add( key, panel );
        card.show( this, key );
        components.put( key, panel );
    }

    /**
     * Let the key specified component was removed from the InformationsPanel and displays the previous Component.
     * 
     * @param key the name of the tab the specified component placed at.
     */
    public void displayPreviousState( String key )
    {
        // hide the current component
        if( key.equals( currentKey ) )
        {
            // Removing the shown key falls back to the previous one. Previous falls back to the
            // default card, so only one step back to another component is possible.
            currentKey = previousKey;
            previousKey = DEFAULT_NOTHING;
            card.show( this, currentKey );
        }
        else if( key.equals( previousKey ) )
        {
            previousKey = DEFAULT_NOTHING;
        }

        // do not remove the DEFAULT_NOTHING component
        if( !key.equals( DEFAULT_NOTHING ) )
        {
            Component garbage = components.remove( key );
            if( garbage != null )
            {
                card.removeLayoutComponent( garbage );
                this.remove( garbage );
            }
        }
    }

    /**
     * Returns the key of the current displayed Component.
     * 
     * @return the key witch was used to insert the current component.
     */
    public String getDisplayedComponentKey()
    {
        return currentKey;
    }
}
