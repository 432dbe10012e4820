package com.inet.helpdesk.auth;

import com.inet.helpdesk.HelpDeskClientSig;

import inet.HelpDeskClient;

import java.awt.Frame;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.SwingUtilities;

/**
 * Authenticator, der die Zugangsdaten ueber einen Anmeldedialog erfragt.
 * Pro URL wird hoechstens dreimal nachgefragt.
 */
public class HdAuthenticator extends Authenticator
{
  /** Startklasse */
  private final HelpDeskClientSig startClass;
  
  private final boolean supportsNew;
  
  private String domain;
  
  /** Kleine Statusklasse */
  private class State
  {
    private final AtomicInteger count=new AtomicInteger();
    private String username;
    private char[] password;
  }

  /** Ablageort ob auf dieser HostUrl "state.count" mal nach dem Password gefragt wurde */
  private final HashMap<URL,State> urlCount = new HashMap<URL,State>();
  
  public static final String ALLOW_NEW_USER = "2";
  
  /**
   * Standard Konstruktor
   * @param startClass
   * @param supportsNew boolean
   */
  public HdAuthenticator( HelpDeskClientSig startClass, boolean supportsNew )
  {
    this.startClass = startClass;
    this.supportsNew = supportsNew;
  }
  
  /**
   * try to get pwd
   */
  protected PasswordAuthentication getPasswordAuthentication()
  {
    String promptRequest = getRequestingPrompt();
    if( promptRequest == null || promptRequest.length() == 0 ) {
      promptRequest = getRequestingHost();
    }
    final String prompt = promptRequest;
    final URL url = getRequestingURL();
    State stored = urlCount.get(url);
    if(stored==null)
    {
      stored=new State();
      urlCount.put(url,stored);
    }
    final State state=stored;
    if(state.username!=null && state.username.indexOf('\\')==-1 && getDomain()!=null)
    {
      try
      {
        return new PasswordAuthentication( toUTF8(getDomain()+'\\'+state.username.trim()), toUTF8(new String( state.password )).toCharArray() );
      }finally
      {
        state.username = null;
        state.password = null;
      }
    }
    if(state.count.incrementAndGet()> 3 || startClass.isClosed() )
    {
      urlCount.remove(url);
      return null;
    }
    URL codeBase = startClass.getCodebase();
    final boolean closeApp = url != null && url.getHost().equalsIgnoreCase( codeBase.getHost() );
    try
    {
      final AtomicBoolean pressedOk = new AtomicBoolean( false );
       SwingUtilities.invokeAndWait(new Runnable() {
         public void run()
         {
          Frame frm=null;
          Frame[] frames=Frame.getFrames();
          for(Frame frame:frames)
            if(frame.isActive())
              frm=frame;
          LoginBox login = LoginBox.create( startClass, frm, url, prompt, supportsNew, closeApp, state.count.get() );
          login.setVisible( true );
          if( login.isOkPressed() ) 
          {
            state.username = login.getUserName().replace('/','\\');
            state.password = login.getPassword();
            pressedOk.set( true );
          }
         }
       });
      if(pressedOk.get())
        return new PasswordAuthentication( toUTF8(state.username), toUTF8(new String( state.password )).toCharArray() );
    } catch (Throwable t)
    {
      t.printStackTrace();
    }
    /*
     * if not set or already authenticate 3 times, return null because we stop
     * here
     */
    urlCount.remove(url);
    return null;
  }

  /**
   * convert the password to UTF8 to support more than iso-8859-1
   */
  private String toUTF8( String str )
  {
    try
    {
      return new String( str.getBytes( "UTF8" ), "ISO-8859-1" );
    }
    catch( UnsupportedEncodingException e )
    {
      return str;
    }
  }
  
  /**
   * liefert den Windows Anmeldedomaenname<br>
   * 
   * das ist nur fuer Windowsbenutzer, sonst <code>null</code>
   * 
   * @return Liefert den Domainnamen bei MS Betriebssystemen, sonst null
   */
  String getDomain()
  {
    if(domain==null)
    {
      if(!HelpDeskClient.isOperatingSystem(1))
        return null;
      try
      {
        domain=System.getenv( "USERDOMAIN" );
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
    }
    return domain;
  }
}
