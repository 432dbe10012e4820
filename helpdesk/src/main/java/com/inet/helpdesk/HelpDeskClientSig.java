/*
 * Declares the services a client host offers its components: threads, window and help display,
 * translated texts, images, properties, and shutdown.
 */
package com.inet.helpdesk;

import java.awt.Component;
import java.awt.Frame;
import java.net.URL;

import javax.swing.ImageIcon;

public interface HelpDeskClientSig {

	public void startThread(Runnable r);
	
	/**
	 * MessageOut passes 2 when notifications are ended and 1 when they are just cleared.
	 */
	public void setClearState(int state);
	
    public void showMainWindow(String txt);
    public String getTranslationSig(String id);
    public Frame getFrame();
    public void applicationClose(boolean severNotify);
    public ImageIcon getImage(Object name);
    public String getInstanceProperty(String getKey);
    public String getInstanceProperty(String getKey, String defValue);
    public void showHelp(String request, Component parent);
    
    public boolean isClosed();
    
    public int getSystemPropertyInt(String getKey, int defValue);
    
    public URL getCodebase();
}
