package com.dralavik.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/** String Utility
 * 
 */
public class StringUtility {
    
    /**
     * 
	 * Capitalizes the individual word.
	 *
	 *	@param fixMe 	string to capitalize
	 * 	@return	capitalized string
	 */
	public static String cap(String fixMe){
		
		return new StringBuffer().append(fixMe.substring(0, 1).toUpperCase())
                .append(fixMe.substring(1)).toString();
        
    }
    
    /**
     * Truncates a popular string value.
     *
     *	@param fixMe 	string to truncate
     * 	@param max	max length of result
     * 	@return truncated string
     *
    */
    public static String truncate(String fixMe, int max){

	    // max must not be negative. A string no longer than max is returned as the same object.
	    if (fixMe.length() > max){
	        return fixMe.substring(0, max);
	    }
	    
	    return fixMe;
	}
	
	/**
	 * String  is null
	 * @param value String value
	 * @return boolean if the String is null.
	 */
	public static boolean isNull(String value) {
        
	    if (value == null) {
	        return true;
	    }
        
	    return false;
    }
    
	/**
	 * String equals to empty
	 * @param value String value
	 * @return boolean if String is empty.
	 */
    public static boolean isEmpty(String value) {
        
        boolean valid =false;
        
        if (value == null) {
            
            valid = true;
            
        } else {
            
            // Whitespace-only text counts as empty, so "  " gives true.
            valid = ((value.trim()).equals("")) ? true: false;
        }
        
        return valid;
    }
    
	/**
	 * String is filled
	 * @param value String value
	 * @return boolean if the String is filled
	 */
    public static boolean isFilled(String value) {
        
        boolean valid = !isEmpty(value);
        
        return valid;
    }
    
	/**
	 * parse for Substring
	 * @param string String value
	 * @return String []
	 */
	public static String[] getSubStrings(String string){
        
	    // The semicolon is the default separator: "a;b;;c" gives {"a","b","c"}.
	    return getSubStrings(string, ";");
    }
    
    
    /**
	 * getSubStrings
	 * @param string String value
	 * @param tokens String tokens
	 * @return String []
	 */
	public static String[] getSubStrings(String string, String tokens){
		
		Vector vec = new Vector();
		
		if (string != null) {
			// tokens is a set of single delimiter characters, not one delimiter string. Empty
			// fields between adjacent delimiters are dropped, and null input gives a zero-length
			// array.
			StringTokenizer tokenizer = new StringTokenizer(string, tokens);
			while(tokenizer.hasMoreTokens()) {
				vec.addElement(tokenizer.nextToken());
			}
		}

		String[] array = new String[vec.size()];
		
		vec.copyInto(array);
		
		return array;
	}
    
    
    /**
     * 
     * @param prompt Propmt statement
     * @param fixedSize Fixed sized buffer
	 * @return String
     */
    public static String readString(String prompt, int fixedSize) {
        
        byte[] keyb = new byte[fixedSize];
        System.out.print(prompt);
        
        try {
            // At most fixedSize bytes are read. Whatever else is already buffered is discarded so
            // it does not carry over into the next prompt.
            System.in.read(keyb);
            System.in.skip(System.in.available());
        } catch (IOException e) {
            
            return null;
        }
        
        int i;
        for (i = 0 ;i < keyb.length; i++) {
            
            // Stop at the first carriage return (13). The trim below removes the line feed and any
            // unfilled zero bytes at the end.
            if ((keyb[i] & 0xff) == 13) {
                break;
            }
        }
        String answer = new String(keyb, 0 ,i);
        
		answer = answer.trim();
		
        return answer;
    }
	
    /**
     * Get String on stack
	 * @param description description string
	 * @param exception Throwable Object
	 * @return buffer String
     */
    public static String getStackTrace( String description
                                       , Throwable exception 
                                       ) {
    	
		String buffer = null;
		ByteArrayOutputStream stream = null;
	    PrintStream printStream = null;
	    
	    try {
	        
	        stream = new ByteArrayOutputStream(256);
	        printStream = new PrintStream(stream);
	
	        if (description != null)
	        	printStream.print(description);

			printStream.print("\n\n<--Stack Trace-->\n");
			
			exception.printStackTrace(printStream);
			printStream.print("\n<--------------->\n");
			
	        // The bytes are decoded with the platform default charset.
	        buffer = new String(stream.toByteArray());
	        
	    } catch (Exception e) {
	        // On failure the caller still gets the description plus the exception's own toString.
	        buffer = (description != null) ? description: "";
	        buffer += " (Could not read stack trace for '" + 
	            exception.toString() + "').";
	    } finally {
	        
	        try { printStream.close(); } catch (Exception e) {}
	        try { stream.close(); } catch (Exception e) {}
	    }

    	return buffer;
    }
    
    
    /**
     * Get the name/value paramters from the supplied string.
     *	
     *	@param nameValues A string of the format: na1='value' & name2='value2'
     *	@param into A properties object in which key=name1, value='value' etc.
     */
	public static void getNameValueAssoc(String nameValues, Properties into ) {
        
        /*------------------------------
		 * example name/value string "name1='value1' & name2='value2'
		 * 
		 */    
		StringTokenizer amp = new StringTokenizer(nameValues, "&");
		
		// Pairs are split on every '&', so a value cannot contain '&'. Example: "a='x y' & b = z"
		// puts a -> "x y" and b -> "z". A later duplicate name overwrites an earlier one.
		String assoc = null;
		int p_eq, p_q1, p_q2;
		
		while (amp.hasMoreTokens()) {
			
			assoc = amp.nextToken();
			
			p_eq = assoc.indexOf('=');     // first '='
			p_q1 = assoc.indexOf('\'');    // first '\''
			p_q2 = assoc.lastIndexOf('\'');// last '\''
			
			// Entries without '=' are skipped.
			if (p_eq >= 0) {
				/*-- need to look for the case where there are no quoted-
				 * values, for example: 
				 * "sfs.heartbeat* = mystring"
				 ---*/
				if (p_q1 >= 0) {
					// A quote before '=' skips the entry, as does a lone quote, where the first
					// and last quote are the same character.
					if (p_q1 < p_eq) {
						continue;
					}
					if ((p_q1 >= 0) && (p_q2 >= 0) && (p_q1 >= p_q2)) {
						continue;
					}
				}
				
				// A quoted value is taken verbatim between the first and last quote. An unquoted
				// value is trimmed.
				into.put(
						assoc.substring(0, p_eq).trim(),
						(p_q1 >= 0) 
						? assoc.substring(p_q1 +1, p_q2) 
						: assoc.substring(p_eq +1).trim()
                    );
	        }
        }
    }
    
	
	/**
	 * "array to a comma-separated string"
	 * @param a String[] 
	 * @return comma seperated string
	 */
	public static String array2CSV(String[] a) {
		
		StringBuffer o = new StringBuffer();
		
		int diff = 0;
		int max = a.length;

		// An empty array gives "". Elements are not escaped, and a null element is written as
		// "null". {"a","b"} gives "a,b".
		if ( max > 0 ) {
			diff = max - 1;
			for (int i = 0; i < diff ; i++ ) {
				o.append(a[i]).append(',');
			}
			o.append(a[diff]);
		}
		
		return o.toString();
	}
	
	
	/**
	 * 	Converting a list of comma separated words to a string[]
	 * 	@param csv String in comma seperated fashion
	 * 	@return String array is returned
	 */
	public static String[] csv2Array(String csv) {

		String [] a;
		
		if ( ( csv != null ) && ( csv.length() != 0 ) ) {
			
			// Both comma and space separate, so "a, b" gives {"a","b"}, but a value containing a
			// space is split. Only elements free of commas and spaces survive a round trip through
			// array2CSV.
			StringTokenizer st = new StringTokenizer(csv, ", ");
			int max = st.countTokens();
			a = new String[max];
			
			for ( int i = 0; i < max; i++ )
				a[i] = st.nextToken();
		} else			
			a = new String[0];
		
		return a;
	}
	
	
	/**
	 * 	Serializes an object and base64-encodes the result.
	 * 
	 * @param obj Object 
	 * @return byte[]
	 * @throws IOException
	 */
	public static byte [] objectToBytes(Object obj) throws IOException {

		/*-- write the object out (base64'd)---------------------------------
		 * 
		 */
		
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(os);
		oos.writeObject(obj);
			// Closing before toByteArray flushes the object stream's buffered data into os. obj
			// and everything it references must be Serializable.
			oos.close();

		byte [] o = Base64.encode( os.toByteArray() );

		return o;
	}
	
	
	/**
	 * 	Base64-decodes the bytes and deserializes the object.
	 * 
	 * @param c byte[]
	 * @return Object
	 * @throws IOException
	 */
	public static Object bytesToObject(byte [] c) throws IOException {

		ByteArrayInputStream is = null;
		ObjectInputStream ois = null;
		try {
			is = new ByteArrayInputStream( Base64.decode( c ) );
			ois = new ObjectInputStream( is );
			ois.close();
			return ois.readObject();
		}
		catch (ClassNotFoundException e) {
			// Only the message text of the ClassNotFoundException is kept; no cause is attached.
			throw new IOException( e.toString() );
		}
	}
	
	
	/**
	 * 	Serializes an object to a base64 string.
	 * 
	 * @param obj Object 
	 * @return String
	 * @throws IOException 
	 */
	public static String objectToString(Object obj) throws IOException {

		// Both directions use the platform default charset between bytes and String.
		return new String( objectToBytes( obj ) );
	}
	
	
	/**
	 * 
	 * @param s String 
	 * @return Object 
	 * @throws IOException 
	 */
	public static Object stringToObject(String s) throws IOException {

		return bytesToObject( s.getBytes() );
	}
	

	/**
	 * 	Reads a resource as a string, merging it as a template when merge 
	 * 	info is given. The system class loader is used when no class loader
	 * 	is given.
	 * 
	 * @param classLoader ClassLoader 
	 * @param filename String 
	 * @param templateMergeInfo Properties 
	 * @return String, or null if the resource cannot be read
	 */
	public static String getResourceString(

		ClassLoader classLoader, String filename, Properties templateMergeInfo

	) {

	    ByteArrayOutputStream os = new ByteArrayOutputStream( 1024 );
        
		InputStream is = (
			
			(null == classLoader) 
			? 
			ClassLoader.getSystemResourceAsStream(filename)
			: 
			// get an inputstream from the given class loader
			classLoader.getResourceAsStream( filename )
		);

		// A missing resource gives null, the same as a read failure.
		if (is == null) return null;

		int n = 0;
		byte [] b = new byte[1024];
	
		try {
				
			// Copies in 1024-byte chunks until read returns 0 or -1.
			while ((n = is.read(b, 0, 1024)) > 0)
				os.write(b, 0, n);
			
		} catch ( IOException e ) {
				
			return null; 
		}
			
		// The text is trimmed before merging, so whitespace around the resource text never reaches
		// the caller.
		String o = new String( os.toByteArray() );
		
		return (null != templateMergeInfo) 
			   ? mergeTemplate(o.trim(), templateMergeInfo) 
			   : o.trim();
		
	}

	
	/**
	 * Replaces every "~<name>" in the template with the value of the 
	 * property of that name, if there is one.
	 * @param template String 
	 * @param merge Properties 
	 * @return Merged template String is returned
	 */
	public static String mergeTemplate(String template, Properties merge) {

		StringBuffer buf = new StringBuffer( 1024 );
		
		// Example: "Hi ~<name>!" with name=Bob gives the tokens "Hi ", property "name" and "!",
		// and so "Hi Bob!". A name with no property is written without its ~< and > delimiters.
		Vector vec = getStrTokens(template, "~<", ">", true, false);
		
		int max = vec.size();
		
		for (int i = 0; i < max; i++) {
			
			Token tok = (Token) vec.elementAt(i);
			
			String aToken = tok.getData();
			
			if (tok.getIsProp() == true) {
				
				String v = merge.getProperty(aToken);
				
				/*-- awright! We got a replacement!!
				 * 
				 ---*/
				if ((v != null) && (v.equals( aToken ) == false)) {
					
					aToken = v;
				}
			}
			
			buf.append(aToken);
		}
		
		String t = buf.toString();
		
		return t;
	}
	
	
	
	/**
	 * @param data String
	 * @param startDelim String
	 * @param endDelim String
	 * @param keepAll boolean
	 * @param doTokens boolean
	 * @return vector
	 */
	public static Vector getStrTokens(String data, 
									  String startDelim, 
									  String endDelim,
									  boolean keepAll,
									  boolean doTokens) {

		// Splits data into text tokens and property tokens. With doTokens true, property tokens
		// keep their delimiters ("~<name>"); otherwise they hold only the name. With keepAll
		// false, only property tokens are returned.
		Vector token = new Vector();
		
		int pos = 0, start = 0;
		
		String dataExtract = null;
		
		for ( boolean doit = true; doit; ) {
			
			int pos2 = -1;
			int delimLen = -1;
			
			pos2 = data.indexOf(startDelim, pos);
			
			/*----------------------------------------------------------*/
			if (pos2 == -1) {
				
				if (keepAll == true) {
					
					String keep = (!doTokens && start > 0)
						? data.substring(start + endDelim.length())
						: data.substring(start);
					
					/*-- text after the last property
					 ---*/
					token.addElement(new Token(keep, false));
				}
				
				doit = false;
			}
			else {
				
				if (doTokens)
					/*----------------------------------------------------------*/
					pos2 = data.indexOf(startDelim, pos);
				else {
					
					delimLen = startDelim.length();
					
					/*----------------------------------------------------------*/
					pos2 = data.indexOf(startDelim, pos) + delimLen;
				}
				
				// len is the index of the end delimiter, -1 when none follows.
				int len = data.indexOf(endDelim, pos2);
				
				if (len != -1) {
					
					if (keepAll == true) {
						
						String keep = null;
						
						if (doTokens == false) {
							
							if (start > 0) {
								
								// Without doTokens, start sits on the previous end delimiter, so
								// the text resumes endDelim.length() further on.
								keep = data.substring(start + endDelim.length(), 
													   pos2 -	startDelim.length());
							}
							else
								keep = data.substring(start, pos2 -	startDelim.length());
						}
						else
							keep = data.substring(start, pos2);
						
						/*-- skip blank nexts
						 * 
						 --*/
						if (!keep.equals("")) {
							
							/*-- another before or after; block has no Property 
							 * defined within it
							 ---*/
							token.addElement(new Token(new String(keep), false));
						}
					}
					
					/*-- end of the property: past the end delimiter when the
					 * delimiters are kept in the tokens, at it otherwise
					 ---*/
					if (doTokens) {
						
						start = data.indexOf(endDelim, pos2) + endDelim.length();
					}
					else {
						
						start = data.indexOf(endDelim, pos2);
					}
					
					/*----------------------------------------------------------*/
					dataExtract = data.substring(pos2, start);
					
					/*----------------------------------------------------------*/
					token.addElement(new Token(dataExtract, true));
					
					pos = start;
				}
				else {
					
					/*-- unterminated property: the rest is text after the last property
					 ---*/
					pos = data.length();
				}
			}
		}
		
		return token;
	}


	/**
	 * 	Replace all occurances of substr within str, with replaceStr.
	 * 
	 * @param str String 
	 * @param substr String 
	 * @param replaceStr String 
	 * @return String
	 */
	public static String replaceSubstring(String str, String substr, String replaceStr) {
    

	    if (str == null || substr == null ||replaceStr == null ) {
	    		return str;
	    }

	    // An empty replacement string is never applied; str comes back unchanged.
	    if (str.length() == 0 || substr.length() == 0 ||replaceStr.length() == 0 ) {
	    		return str;
	    }

	    if (substr.equals(replaceStr)) {
	    		return str;
	    }
    
	    StringBuffer buff = new StringBuffer(str);
	    
	
	    // The search resumes after the inserted replacement, so a replaceStr containing substr
	    // cannot loop. Replacing "a" with "aa" in "aa" gives "aaaa".
	    int i = str.indexOf(substr);	 
	    while (i >= 0) {
	    	
	        buff.replace(i, i + substr.length(), replaceStr);
	
	        i = buff.toString().indexOf(substr, i + replaceStr.length());	   
	    }
	
	
	    return buff.toString();
	
	}
    
}
