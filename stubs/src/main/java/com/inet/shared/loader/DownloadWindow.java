// Stand-in for the platform's download window of the desktop client, written from the program's calls; not the maker's code.
package com.inet.shared.loader;

import java.awt.Image;

import javax.swing.ImageIcon;

/**
 * The images of the window that the desktop client shows while it loads.
 */
public class DownloadWindow {

    private final ImageIcon splash;

    private final ImageIcon animation;

    private final Image     icon;

    /**
     * @param splash the splash image
     * @param animation the animation of the progress
     * @param icon the window icon
     */
    public DownloadWindow( ImageIcon splash, ImageIcon animation, Image icon ) {
        this.splash = splash;
        this.animation = animation;
        this.icon = icon;
    }
}
