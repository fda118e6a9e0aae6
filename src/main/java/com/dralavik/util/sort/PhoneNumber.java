/*
 * Reduces a phone number to its letters and digits so differently punctuated numbers compare
 * alike, keeping the original text for display.
 */
package com.dralavik.util.sort;

public class PhoneNumber {

    private String phoneNumberOrigStr = null;
    private String phoneNumber = null;

    public PhoneNumber(String phoneNumOrig) throws Exception {
	this.phoneNumberOrigStr = phoneNumOrig;
	// Null and empty input both normalize to an empty string, so compareTo never sees null.
	if (this.phoneNumberOrigStr == null || this.phoneNumberOrigStr.length() == 0) {
	    this.phoneNumber = ""; 
	} else {
	    StringBuffer sb = new StringBuffer();
	    
	    String phoneStrTmp = phoneNumOrig.trim();
	    int myLen = phoneStrTmp.length();
	    char tmp = 0;
	    for (int i = 0; i < myLen; i++) {
		tmp = phoneStrTmp.charAt(i);
		// E.g. "(12) 345-67" becomes "1234567".
		if (Character.isLetterOrDigit(tmp))
		    sb.append(tmp);

		} // for loop 
	    this.phoneNumber = sb.toString();
	    
	}
    }

    public String getPhoneNumber() { return this.phoneNumber; }
    public String getPhoneNumberOrigStr() { return this.phoneNumberOrigStr; }


    public int compareTo(PhoneNumber other) {
	    // Comparison is case-insensitive and character by character, not numeric, so "99" sorts
	    // after "100".
	    return this.getPhoneNumber().compareToIgnoreCase(other.getPhoneNumber());
    }
    public String toString() {
	StringBuffer sb = new StringBuffer();

	sb.append("<< ");
	sb.append("PhoneNumberStr: '"+getPhoneNumberOrigStr()+"'\n");
	sb.append("  phoneNumber = "+getPhoneNumber()+" >>");

	return sb.toString();
    }
    

}
