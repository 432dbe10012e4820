/*
 * Answers Java's authentication requests by asking the user for a login in a Swing dialog and
 * keeping a separate state for each requesting URL. A URL gets at most three dialog prompts. After
 * an accepted login whose name has no backslash, the next request first retries once with the
 * local Windows domain in front of the name. If the first accepted login is for the host named by
 * jnlp.codebase, the cookie session is reset. When the user cancels, the limit is reached or the
 * client is closed, the URL's state is dropped and null is returned.
 */
package com.inet.helpdesk.auth;

import com.inet.helpdesk.HelpDeskClientSig;
import com.inet.viewer.client.InetCookieHandler;

import inet.HelpDeskClient;

import java.awt.Frame;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.CookieHandler;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.SwingUtilities;

/**
 * Dieser Authenticator Überlegt wann das Anmelden abgelehnt wird, fragt Login an und übermittelt diese und
 * setzt unter Umständen die Session zurück
 *
 */
public class HdAuthenticator extends Authenticator {
	
	/**
	 * Kennung, mit der das Anmelden eines neuen Benutzers erlaubt wird.
	 */
	public static final String ALLOW_NEW_USER = "2";
	private final HelpDeskClientSig startClass;
	private final boolean supportsNew;
	private String domain;
	/**
	 * Holds the per-URL attempt state. Entries are removed when a request returns null.
	 */
	private final HashMap<URL,State> urlCount = new HashMap<URL,State>();
	
	/**
	 * Erzeugt einen neuen Authenticator
	 * @param startClass Startklasse des Clients
	 * @param supportsNew ob das Anmelden neuer Benutzer unterstützt wird
	 */
	public HdAuthenticator(HelpDeskClientSig startClass, boolean supportsNew){
		this.startClass=startClass;
		this.supportsNew=supportsNew;
	}
	
	/**
	 * Fragt die Anmeldedaten für die anfragende URL ab, höchstens dreimal je URL.
	 */
	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		final String prompt=getRequestingPrompt();
		// Falls back to the host name when the server gives no prompt text.
		final String prompt2=prompt==null||prompt.length()==0?getRequestingHost():prompt;
		final URL url = getRequestingURL();
		State st0=urlCount.get(url);
		if(st0==null){
			st0=new State();
			urlCount.put(url, st0);
		}
		final State st=st0;
		// Zweiter Versuch mit vorangestellter Windows-Domäne
		if(st.username!=null && st.username.indexOf('\\')==-1 && getDomain()!=null){
			try{
				return new PasswordAuthentication(toUTF8(getDomain()+'\\'+st.username.trim()),toUTF8(new String(st.password)).toCharArray());
			}
			finally{
				st.username=null;
				st.password=null;
			}
		}
		// The counter rises on each call that reaches this point, so the fourth call returns null
		// without showing a dialog.
		if(st.count.incrementAndGet()<=3 && !startClass.isClosed()){
			final URL codeBase = startClass.getCodebase();
			// closeApp is passed to the login box and is true only when the request goes to the
			// client's codebase host.
			final boolean closeApp = url!=null && url.getHost().equalsIgnoreCase(codeBase.getHost());
			try{
				final AtomicBoolean pressedOk=new AtomicBoolean(false);
				// invokeAndWait blocks the requesting thread until the modal dialog closes on the
				// Swing thread. pressedOk carries the result back.
				SwingUtilities.invokeAndWait(new Runnable(){
					@Override
					public void run(){
						Frame frm=null;
						Frame[] frames = Frame.getFrames();
						// If several frames report active, the last one found becomes the owner of
						// the dialog.
						for(Frame frame:frames){
							if(frame.isActive()){
								frm=frame;
							}
						}
						System.out.println("Login for: "+url);
						LoginBox login=LoginBox.create(startClass, frm, url, prompt2, supportsNew, closeApp, st.count.get());
						login.setVisible(true);
						if(login.isOkPressed()){
							// Forward slashes become backslashes, so "CORP/bob" is treated as
							// already carrying a domain.
							st.username=login.getUserName().replace('/', '\\');
							st.password=login.getPassword();
							pressedOk.set(true);
						}
					}
				});
				if(pressedOk.get()){
					// The session is reset only after the first accepted login, and only when the
					// request host matches the jnlp.codebase host.
					if(st.count.get()==1){
						try{
							String codebase = System.getProperty("jnlp.codebase");
							if(codebase!=null && codebase.length()>0 && new URL(codebase).getHost().equals(url.getHost())){
								System.out.println("Reset session");
								CookieHandler handler=CookieHandler.getDefault();
								if(handler instanceof InetCookieHandler){
									((InetCookieHandler)handler).clear();
								}
								else{
									// a other handler is used
									CookieHandler.setDefault(new InetCookieHandler());
								}
							}
						}
						catch(Throwable t){
							t.printStackTrace();
						}
					}
					return new PasswordAuthentication(toUTF8(st.username),toUTF8(new String(st.password)).toCharArray());
				}
			}
			catch(Throwable t){
				t.printStackTrace();
			}
		}
		urlCount.remove(url);
		return null;
	}
	
	private String toUTF8(String t){
		try{
			// The UTF-8 bytes are read back as ISO-8859-1, one char per byte, so "ü" becomes two
			// chars.
			return new String(t.getBytes("UTF8"),"ISO-8859-1");
		}
		catch(UnsupportedEncodingException e){
			return t;
		}
	}
	
	/**
	 * The value is read once, and only when HelpDeskClient.isOperatingSystem(1) is true. If
	 * USERDOMAIN is unset, domain stays null and is read again on the next call.
	 */
	String getDomain(){
		if(domain==null){
			if(!HelpDeskClient.isOperatingSystem(1))return null;
			try{
				domain=System.getenv("USERDOMAIN");
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		return domain;
	}
	
	private class State{
		/**
		 * The count is atomic because it is read inside the Swing callback as well as on the
		 * requesting thread.
		 */
		private final AtomicInteger count=new AtomicInteger();
		private String username;
		private char[] password;
	}
	
}
