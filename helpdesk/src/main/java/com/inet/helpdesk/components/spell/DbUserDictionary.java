/*
 * Stores a spell-checker user dictionary as one newline-separated string in the server database,
 * with one row per session owner's user id and locale string. getUserWords records the locale and
 * reloads the string from the database, while addWord and setUserWords change the in-memory string
 * and write the whole string back. Both directions go through dbConntact. A save uses the locale
 * last recorded by getUserWords, so the key is only set once a load has happened.
 */
package com.inet.helpdesk.components.spell;

import com.inet.helpdesk.util.CommandHandler;
import com.inet.jortho.UserDictionaryProvider;
import com.inet.jortho.WordIterator;

import inet.HelpDeskClient;

import java.io.IOException;
import java.io.StringReader;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

/**
 * User dictionary is held in the server database
 */
public class DbUserDictionary implements UserDictionaryProvider {
	
	HelpDeskClient instance;
	private String locale;
	private String dictionary;
	
	/**
	 * Creates a dictionary provider to save and get user dictionary from server
	 * @param instance used instance
	 */
	public DbUserDictionary(HelpDeskClient instance){
		super();
		this.instance=instance;
	}
	
	 /**
	  * A newline is added only when the string is already non-empty, so adding "a" and then "b"
	  * gives "a\nb". Each call writes the full list back to the database.
	  */
	 public void addWord( String word ) {
		 if(dictionary==null)
			 dictionary="";
		 if(dictionary.length()>0)
			 dictionary+='\n';
		 dictionary+=word;
		 saveDictionary();
	 }
	 
	 /**
	  * A null list yields an empty iterator. An IOException prints its stack trace and returns
	  * null.
	  */
	 public Iterator<String> getWords( final Locale locale ) {
         try {
             String userWords=getUserWords(locale);
             if ( userWords == null ) {
                 return new ArrayList<String>().iterator();
             }
             return (Iterator)new WordIterator( new StringReader( userWords ) );
         }
         catch ( final IOException ex ) {
             ex.printStackTrace();
             return null;
         }
     }

	 /**
	  * This also sets the locale key used by later saves. If the "HDS" connection is down, the
	  * earlier in-memory string is returned unchanged.
	  */
	 public String getUserWords( final Locale locale ) {
		 this.locale=locale.toString();
		 loadDictionary();
		 return dictionary;
	 }
	 
	 public void setUserWords( String wordList ) {
		 dictionary=wordList;
		 saveDictionary();
	 }
	 
   private void loadDictionary(){
		dbConntact(false);
	}
   private void saveDictionary(){
		dbConntact(true);
	}
	/**
	 * This does nothing unless "HDS" is connected. The statement is fetched with the save flag and
	 * its result set is edited in place. A save with no matching row inserts UsrID, SprID and
	 * DictionaryEntries; otherwise it updates DictionaryEntries. A load with no row or a null
	 * column gives "". Errors go to stacktraceOut, and failures while closing are swallowed.
	 */
	private void dbConntact(boolean save){
		CommandHandler.PreparedStatementWrapper pst=null;
		ResultSet rs=null;
		try{
			CommandHandler ch=instance.getCommandHandler();
			if(ch.isStateConnected("HDS")){
				pst=ch.getPreparedStatement("HDS", "UserDictionary", 2,save);
				pst.setObject(1,new Integer(instance.getSessionOwner().getUsrId()));
				pst.setString(2, locale);
				rs=pst.executeQuery();
				if(!rs.next()){				
					if(save){
						rs.moveToInsertRow();
						rs.updateObject("UsrID",new Integer(instance.getSessionOwner().getUsrId()));
						rs.updateString("SprID",locale);
						rs.updateString("DictionaryEntries",dictionary);
						rs.insertRow();
					}else{
						dictionary="";
					}
				}else{
					if(save){
						rs.updateString("DictionaryEntries",dictionary);
						rs.updateRow();
					}else{
						dictionary=rs.getString("DictionaryEntries");
						if(dictionary==null) dictionary="";
						
					}
				}
			}
		}catch(Exception er){
			HelpDeskClient.stacktraceOut(er,"Dictionary", instance);
		} finally{
			try{
				rs.close();
			}catch(Throwable e){};
			try{
				pst.close();
			}catch(Throwable e){};			
		}
	}
	
}
