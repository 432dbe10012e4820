// Stand-in for the platform's look and feel, written from the program's calls; not the maker's code.
package com.inet.looks.plastic;

/**
 * The look and feel of the client (see {@link PlasticLookAndFeel}).
 */
public class PlasticXPLookAndFeel extends PlasticLookAndFeel {

    private static final long serialVersionUID = 1L;

    @Override
    public String getName() {
        return "Plastic XP";
    }

    @Override
    public String getID() {
        return "PlasticXP";
    }
}
