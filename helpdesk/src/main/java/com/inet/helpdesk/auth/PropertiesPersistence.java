package com.inet.helpdesk.auth;

import inet.HelpDeskClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.Properties;
import java.util.Random;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Save UserName and Password details on client side
 * Not intended to keep safe! Just prevents from reading stored credentials with a hex editor
 */
public class PropertiesPersistence {

	private static final String[] HEX_VALUE = new String[] {
		"0", "1", "2", "3", "4", "5", "6", "7",
		"8", "9", "A", "B", "C", "D", "E", "F"};

	/**
	 * The key length. Must be 16 and is needed for decryption.
	 */
	static final int KEY_LENGTH = 16;

	/**
	 * Get Account for given URL 
	 * 
	 * @param url The URL from which the account information should be read
	 * @return A String array receiving the auth information. <code>[0]</code> contains the user, <code>[1]</code> the password.
	 */
	static String[] getAccount(URL url) {
		Properties props = load();
		
		String[] account = new String[2];		
		account[0] = decrypt(props.getProperty(url+".auth1"));
		account[1] = decrypt(props.getProperty(url+".auth2"));
		return account;
	}

	/**
	 * Set Account for given URL
	 * 
	 * @param url The URL for which the account information should be stored
	 * @param user The User Name
	 * @param password The Password
	 */
	static void setAccount(URL url, String user, String password) {
		Properties props = load();

		props.setProperty(url+".auth1", encrypt(user));
		props.setProperty(url+".auth2", encrypt(password));
		store(props);		
	}

  /**
   * Determine the location of the properties file.
   *
   * @return The File Object representing the properties file
   */
  static File getFile()
  {
  	File homeFile = null;
    try {
      String appData = System.getenv("APPDATA");
      if (appData != null) {
        File file = new File(appData);
        if (file.exists()) {
          homeFile = new File(file, "HelpDesk/properties"); //$NON-NLS-1$
        }
      }
    } catch( SecurityException e ) {
      // environment not accessible, fall back to the user home
    }
    if (homeFile == null) {
  		homeFile = new File(System.getProperty("user.home")+System.getProperty("file.separator")+".helpdesk/properties");
    }
    return homeFile;
  }
  
	/**
	 * Load the properties from file
	 * 
	 * @return the loaded properties
	 */
	static Properties load() {
		Properties props = new Properties();
		try {
			FileInputStream input = new FileInputStream(getFile());
			try {
				props.load(input);
			} finally {
				input.close();
			}
		} catch( IOException e ) {
			// no Problem if File can not be loaded
			HelpDeskClient.debugOut( null, e.toString(), false );
		}
		return props;
	}

	/*
	 * Store the properties to file
	 */
	static void store(Properties props) {
		try {
			File f = getFile();
			f.getParentFile().mkdirs();
			FileOutputStream output = new FileOutputStream(f);
			try {
				props.store(output, null);
			} finally {
				output.close();
			}
		} catch( IOException e ) {
			e.printStackTrace();
		}

	}

	/**
	 * Encrypt a String.
	 * To prevent from readAbility with a hex Editor, this stores the Values in little pieces
	 * as hex-String. This avoids "my readable String in binary file" related Problems  
	 * 
	 * @param s The String that should be encrypted
	 * @return An hex-encoded Version of the encrypted String
	 */
	@SuppressFBWarnings( value="PREDICTABLE_RANDOM", justification="Obfuscate this string so it is not immediately readable")
	static String encrypt(String s) {
		if (s==null) return "";
		final byte[] key = new byte[KEY_LENGTH];
		Random r = new Random();
		r.nextBytes(key);
		byte[] enc;
		int encLength;
		byte[] valueBytes = getBytesUTF8(s);
		int mem = valueBytes.length+2;
		// round up to a multiple of 16
		encLength = (mem+KEY_LENGTH-1) & 0x7FFFFFF0;
		enc = new byte[encLength];
		// add padding first
		r.nextBytes(enc);
		// now add 2 byte length
		for (int i=0;i<2;++i) {
			// store low-byte first
		    enc[i] = (byte) (valueBytes.length >> (i*8));
		}
		// then overwrite with the value bytes behind the length
		System.arraycopy(valueBytes, 0, enc, 2, valueBytes.length);
		byte last=0, tmp;
		for (int i=0;i<enc.length;++i) {
			tmp = enc[i];
			// chain with the previous plain byte and the key
			enc[i] ^= last;
			enc[i] ^= key[i%15];
			last = tmp;
		}
		return hex(key)+hex(enc);
	}
	
	/**
	 * Decrypt the String. This must be the result of an encryption by {@link #encrypt(String)}
	 * 
	 * @param s The String which shoudl be decrypted
	 * @return The decrypted String
	 */
	static String decrypt(String s) {
		if (s==null) return "";
		byte[] key = unhex(s.substring(0,KEY_LENGTH*2));
		byte[] enc = unhex(s.substring(KEY_LENGTH*2));
		byte last=0;
		
		for (int i=0;i<enc.length;++i) {
			enc[i] = (byte) (enc[i] ^ last ^ key[i%(KEY_LENGTH-1)]);
			last = enc[i];
		}
		int length = (enc[0] & 0xFF) +((enc[1] & 0xFF)<<8);
        try {
          return new String(enc, 2, length, "UTF8"); //$NON-NLS-1$
        } catch( UnsupportedEncodingException e ) {
          // No need to log here
        }
        return new String(enc, 2, length);
	}

	/*
	 * Convert a binary array to a hex String
	 */
	private static String hex(byte[] b) {
		StringBuffer s = new StringBuffer(b.length*2);
		for (int i = 0; i < b.length; ++i) {
			s.append(HEX_VALUE [(b[i] >> 4) & 0x0f]);
			s.append(HEX_VALUE [b[i] & 0x0f]);
		}
		return s.toString();
	}

	/*
	 * Convert hex String to Binary array
	 */
	private static byte[] unhex(String s) {
		byte[] res = new byte[s.length()/2];
		for (int i=0;i<res.length;++i) {
			res[i] = (byte) Integer.parseInt(s.substring(2*i,2*i+2),16); 
		}
		return res;
	}


  /**
   * Returns the UTF8 bytes from a String
   *
   * @param string String
   * @return byte[]
   */
  static byte[]  getBytesUTF8( String string )
  {

    try {
      return string == null ? null : string.getBytes( "UTF8" ); //$NON-NLS-1$
    } catch( UnsupportedEncodingException ex ) {
      // No need to log here
    }
    return string == null ? null : string.getBytes();

  }

}
