package addons;

import com.inet.helpdesk.dialogs.HelpDeskDialog;
import com.inet.helpdesk.util.Addon;

import inet.HelpDeskClient;

import java.awt.Desktop;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URI;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;

public class Links implements ActionListener,Addon
{
  
  private HelpDeskDialog   parentDlg;
  private HelpDeskClient   instance;
  private LinkPart[] allParts = null;
  private String badString;
  /**
   * Number of placeholders filled from the dialog; while it is nonzero the component starts
   * disabled.
   */
  private int paramCounter;
  /**
   * When true, init splits the template at spaces outside double quotes instead of treating it as
   * one piece.
   */
  protected boolean firstBreaker=false;
  //für das enable / disable mechanismus
  private JComponent componente;
  private Window relativComponente;
  
  public Links()
  {
    paramCounter=0;
  }
  
  public void dataChanged(int how)
  {
    // State 2 always enables the component, and state 3 enables it only for templates without
    // dialog placeholders; other states change nothing.
    switch(how)
    {
     case 2:componente.setEnabled(true); break;
     case 3:componente.setEnabled(paramCounter==0); break;
    }
  }
  
  
  
  
  public HelpDeskClient getInstanceClass()
  {
    return instance;
  }
  
  public String getHelpFile()
  {
  	return "addonlinks";
  }
  
  public String getTitle()
  {
    return null;
  }
  
  public Object getFieldValue(String [] fieldName)
  {
    return null;
  }

  public void checkConfiguration(HelpDeskDialog parent) throws IllegalArgumentException{}
  
  public void init(HelpDeskClient instance,HelpDeskDialog parentDlg,String param)
  {
    this.instance=instance;
    this.parentDlg=parentDlg;
    // Links open relative to the dialog's window, falling back to the client frame when there is
    // no dialog or window.
    if(parentDlg!=null) relativComponente=parentDlg.getJDialogReferenz();
    if(relativComponente==null) relativComponente=instance.getFrame();
    String [] subStrings=firstBreaker?breaker(param):new String[]{param};
    // A null split result means unbalanced quotes; the raw template is then kept in badString and
    // used unparsed on click.
    if(subStrings!=null)
    {
      allParts=new LinkPart[subStrings.length];
      for(int i=0;i<subStrings.length;i++)
        allParts[i]=secondBreaker(subStrings[i]);
    }else
    {
      badString=param;
    }
  }
  
  private LinkPart secondBreaker(String inString)
  {
    //Prüfen ob im gesamten String ein <% vorhanden ist
    int teststart=inString.indexOf("<%");
    int testEnd =inString.indexOf("%>");
    if(teststart>-1&&testEnd>teststart)
    {
      LinkPart retval=null,aPart=null;
      String param;
      if(teststart>0)//allererster Teil
        aPart=retval=new LinkPart(inString.substring(0,teststart),false);
      while(true)//Suche alle Paramater
      {
        param=inString.substring(teststart+2,testEnd);
        // A self placeholder is replaced now by the client's instance property and merged into the
        // preceding text node when there is one, so it does not count as a parameter.
        if(param.startsWith("self"))//Brauche direkt ein Instanzvariable
        {
          //Feldname konvertiren laut DB erforderlich !!
          param=instance.getInstanceProperty(HelpDeskClient.getCaseSensitivFieldName(param.substring(4)));
          if(retval==null) aPart=retval=new LinkPart(param,false);
          else
          {
             if(!aPart.isParam)
               aPart.text+=param;
             else
             {
               aPart.next=new LinkPart(param,false);
               aPart=aPart.next; 
             }
          }
          
        }else
        {
          ++paramCounter;
          if(retval==null) aPart=retval=new LinkPart(HelpDeskClient.getCaseSensitivFieldName(param),true);
          else
          {
            aPart.next=new LinkPart(HelpDeskClient.getCaseSensitivFieldName(param),true);
            aPart=aPart.next;
          }
        }
        //Verarbeitung von Plaintext zuende jetzt nächstes
        int newStart=testEnd+=2;
        // The next search runs only when at least two characters remain after %>; otherwise
        // parsing ends below, with a single trailing character appended as text.
        if(newStart<inString.length()-1)//Muss nicht Zeichen-exakt gleich sein
        {
          teststart=inString.indexOf("<%",newStart);
          testEnd  =inString.indexOf("%>",newStart);
        }else
        {
          teststart=testEnd=-1;
        }
        //Verarbeitung
        //Teste op ein text zwischen newStart und teststart liegt
        if(teststart>newStart)
        {
          // Literal text between two placeholders joins the current text node, or starts a new
          // node after a parameter node.
          if(aPart.isParam)
          {
            aPart.next=new LinkPart(inString.substring(newStart,teststart),false);
            aPart=aPart.next;
          }else
          {
            aPart.text+=inString.substring(newStart,teststart);
          }
        }else
        {
          if(newStart>inString.length()-1) break;
          if(teststart==-1)//am Ende kommen keine weiteren Parameter mehr
          {
            if(aPart.isParam)
              aPart.next=new LinkPart(inString.substring(newStart),false);
            else
              aPart.text+=inString.substring(newStart);   
            break;
          }  
        }
      }//end while
      
      return retval;
    }else 
    {
      //Kein  Spezial Text enthalten
      return new LinkPart(inString,false);
    }
  }
  
  
  /**
   * Splits at spaces outside double quotes and strips the quotes, e.g. a "b c" d gives [a, b c,
   * d]; it returns null when the quotes are unbalanced. The first pass only counts the pieces, so
   * the array can be sized.
   */
  private String[] breaker(String inString)
  {
    //entfernemal white spaces 
    inString=inString.trim();
    String[] out=null;
    //Gezaehlt wie viele Breaks mehr eingefuegt werden muessen
    boolean breaker=false,gaense=false;
    int start=0;
    int partCounter=1;
    for(int i=0;i<inString.length();i++)
    {
    	if(inString.charAt(i)=='"') gaense=!gaense;
      if(inString.charAt(i)==' '&&i<inString.length()-1) 
        if(inString.charAt(i+1)!=' ') 
        	if(!gaense) partCounter++;
    }
    //gaense sollte hier normal false sein
    if(!gaense)
    {
      if(partCounter==1)
        return new String[]{inString};
      else
      {
        int writePos=0;
        out=new String[partCounter];
        for(int i=0;i<inString.length();i++)
        {
        	if(inString.charAt(i)=='"') 
          {
        		gaense=!gaense;
        		// A closing quote ends a piece even without a following space.
        		if(!gaense) breaker=true;
          }else if (inString.charAt(i)==' '&&!gaense&&i!=start)
            breaker=true;
          //letzter String
          if(i==inString.length()-1) breaker=true;
          if(breaker) 
          {
        	  String str=inString.substring(start,i+1);
        	  if(str.indexOf('"')>-1)
        		  str=str.replace('"',' ');
            out[writePos++]=str.trim();
            start=i+1;
            breaker=false;
          }
        }
      }
    }
    return out;
  } 
  
  protected Window getActionComponent()
  {
    return relativComponente;
  }

  /**
   * Types 2 and 3 give a button and type 1 a menu item, each wired to this listener and kept for
   * dataChanged; templates with dialog placeholders start disabled.
   */
  public JComponent getComponent(int requestedTyp,ImageIcon icon,String tooltip) throws Exception
  {
    if (requestedTyp==2||requestedTyp==3)
    {
      JButton but=new JButton();
      if(icon!=null)
      {
        but.setIcon(icon);
        // With an icon, an empty tooltip leaves the button without text.
        if(tooltip.length()>0) but.setText(tooltip);
      }else
      {
        but.setText(tooltip);
      }
      but.addActionListener(this);
      componente=but;
    }else
      if (requestedTyp==1) 
      {
        JMenuItem menItem = new JMenuItem(tooltip,icon);
        menItem.addActionListener(this);
        componente=menItem;
      } else throw new Exception("Unsupported configuration typ");
    //Mögliches deaktivieren je nach dem ob tatsächlich Parameter vorllegen oder nicht.
    componente.setEnabled(paramCounter==0);
    return componente;
    
  }
  
  /**
   * Builds one string per piece by joining text nodes with the current dialog values of parameter
   * nodes, and trims each result. Returns null as soon as any parameter value is null or empty,
   * and a one-element array holding badString when no parts were parsed.
   */
  protected String[] bildExecute()
  {
    if(allParts!=null)
    {
      //Aus diesem StringBuffer wird gelesen
      StringBuffer buf=new StringBuffer();
      String[] retval=new String[allParts.length];
      for(int i=0;i<allParts.length;i++)
      {
         LinkPart apart=allParts[i];
         buf.setLength(0);
         while(apart!=null)
         {
           if(apart.isParam)
           {
             String [] fieldName=HelpDeskDialog.getDBFieldIdentifier(apart.text);
             Object obj=parentDlg.getFieldValue(fieldName);
             if((obj==null)||obj.toString().length()==0)
             { 
               HelpDeskClient.debugOut(this,"No value for parameter "+fieldName[0]+" "+fieldName[1]+" "+obj,true);
               return null;
             }
             buf.append(obj.toString());
           }else
           {
            buf.append(apart.text);
           }
           apart=apart.next;
         }
         retval[i]=buf.toString().trim();
      }
      return retval;   
    }
    return new String[]{badString};
  }

  
  public void actionPerformed(ActionEvent evt)
  {
    try
    {
      String[] execution=bildExecute();
      // Missing field values cancel the click silently.
      if(execution==null) return;
      URL url;
      if(execution[0].toLowerCase().startsWith("htt")||
         execution[0].toLowerCase().startsWith("file")) 
        url =new URL(execution[0]);
      else
      	if(execution[0].toLowerCase().startsWith("tel:") || execution[0].toLowerCase().startsWith("skype:"))
      	{
      		// tel: and skype: addresses are handed to the desktop's default handler instead of the
      		// applet context.
      		Desktop.getDesktop().browse(new URI(execution[0]));
      		return;
      	}else
      		url=new URL("http://"+execution[0]);
      // URLs open in a new browser window through the client's applet context.
      instance.getAppletContext().showDocument(url,"_blank");
    }catch(Exception e)
    {
      fehlerHandling(e);
    }
  }
  
  /**
   * Errors from building or opening the link are only printed; subclasses may override this.
   */
  protected void fehlerHandling(Exception e)
  {
   e.printStackTrace(); 
  }
  
  /**
   * Node of a singly linked list; text is literal text, or a field name when isParam is set.
   */
  private static class LinkPart
  {
    private String text;
    private boolean isParam;
    private LinkPart next;
    
    private LinkPart(String text,boolean isParam)
    {
      this.text=text;
      this.isParam=isParam;
      this.next=null;
    }
    
  }
  
}
