// Stand-in for the platform's group of a settings interface, written from the program's calls; not the maker's code.
package com.inet.lib.ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A group of properties of a settings interface.
 */
public class UIGroup {

    private final String           key;

    private final String           label;

    private final List<UIProperty> properties = new ArrayList<>();

    UIGroup( String key, String label ) {
        this.key = key;
        this.label = label;
    }

    /** @return the key */
    public String getKey() {
        return key;
    }

    /** @return the label, or null */
    public String getLabel() {
        return label;
    }

    /** @return the properties */
    public List<UIProperty> getProperties() {
        return properties;
    }

    private UIProperty add( UIProperty property ) {
        properties.add( property );
        return property;
    }

    /**
     * Adds a property of its own kind.
     * @param property the property
     * @return the property
     */
    public UIProperty custom( UIProperty property ) {
        return add( property );
    }

    /** @return the builder of a select box */
    public Select select() {
        return new Select();
    }

    /** @return the builder of an input field */
    public Input input() {
        return new Input();
    }

    /** @return the builder of a check box */
    public Checkbox checkbox() {
        return new Checkbox();
    }

    /**
     * Builds select boxes.
     */
    public class Select {

        /**
         * @param key the key of the value
         * @param label the label
         * @param placeholder the placeholder, or null
         * @param options the options
         * @return the property
         */
        public UIProperty options( String key, String label, String placeholder, Collection<?> options ) {
            return add( new UIProperty( "select", key, label ).attribute( "placeholder", placeholder ).attribute( "options", new ArrayList<>( options ) ) );
        }
    }

    /**
     * Builds input fields.
     */
    public class Input {

        /**
         * @param key the key of the value
         * @param label the label
         * @return the property
         */
        public UIProperty fixedNumber( String key, String label ) {
            return fixedNumber( key, label, null, null );
        }

        /**
         * @param key the key of the value
         * @param label the label
         * @param tooltip the tooltip, or null
         * @param placeholder the placeholder, or null
         * @return the property
         */
        public UIProperty fixedNumber( String key, String label, String tooltip, String placeholder ) {
            return add( new UIProperty( "fixednumber", key, label ).attribute( "tooltip", tooltip ).attribute( "placeholder", placeholder ) );
        }

        /**
         * @param key the key of the value
         * @param label the label
         * @param tooltip the tooltip, or null
         * @param placeholder the placeholder, or null
         * @param units the units to choose from
         * @param integer whether only whole numbers are allowed
         * @return the property
         */
        public UIProperty unitNumber( String key, String label, String tooltip, String placeholder, Collection<?> units, boolean integer ) {
            return add( new UIProperty( "unitnumber", key, label ).attribute( "tooltip", tooltip ).attribute( "placeholder", placeholder )
                                                                   .attribute( "units", new ArrayList<>( units ) ).attribute( "integer", integer ) );
        }

        /**
         * @param key the key of the value
         * @param label the label
         * @param tooltip the tooltip, or null
         * @param placeholder the placeholder, or null
         * @param suggestions the name of the {@link UISearchSuggestions} that completes the input
         * @return the property
         */
        public UIProperty search( String key, String label, String tooltip, String placeholder, String suggestions ) {
            return add( new UIProperty( "search", key, label ).attribute( "tooltip", tooltip ).attribute( "placeholder", placeholder )
                                                               .attribute( "suggestions", suggestions ) );
        }
    }

    /**
     * Builds check boxes.
     */
    public class Checkbox {

        /**
         * @param key the key of the value
         * @param label the label
         * @return the property
         */
        public UIProperty create( String key, String label ) {
            return add( new UIProperty( "checkbox", key, label ) );
        }
    }
}
