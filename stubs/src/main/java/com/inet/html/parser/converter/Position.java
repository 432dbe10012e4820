// Stand-in for the platform's CSS position value of the HTML editor, written from the program's calls; not the maker's code.
package com.inet.html.parser.converter;

/**
 * A value of the CSS property "position".
 */
public class Position {

    private static final String[] NAMES = { "static", "relative", "absolute", "fixed" };
    private static final Position[] VALUES = { new Position( (byte)0 ), new Position( (byte)1 ), new Position( (byte)2 ), new Position( (byte)3 ) };

    private final byte type;

    private Position( byte type ) {
        this.type = type;
    }

    /**
     * @param type 0 static, 1 relative, 2 absolute, 3 fixed
     * @return the value
     */
    public static Position getPosition( byte type ) {
        return VALUES[type >= 0 && type < VALUES.length ? type : 0];
    }

    /**
     * @return 0 static, 1 relative, 2 absolute, 3 fixed
     */
    public byte getPosition() {
        return type;
    }

    @Override
    public String toString() {
        return NAMES[type];
    }
}
