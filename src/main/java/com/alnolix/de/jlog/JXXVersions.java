/*
 * Builds a version line from a fixed package name, a fixed version and a release label. The label
 * is parsed out of a keyword string by extractRelease.
 */
package com.alnolix.de.jlog;

/**
 * <p>
 * The <code>JXXVersions</code> class defines a class that
 * provides common version informations
 * </p>
 *
 */
public class JXXVersions
{
    public static String getVersions(){
        String v = new String();
        v += "Package: " + getPackage();
        v += "  Version: " + getVersion();
        v += "  Release: " + getRelease();
        return v;
    }
    public static String getPackage(){
        return "jxx";
    }
    public static String getVersion(){
        return "1.4.6";
    }
    public static String getRelease(){
        return extractRelease("$Name: jxx_sys-Release-Candidate_1_4_5_1 $");
    }
    
    /**
     * Returns the text between "$Name: " and " $"; for example, "$Name: abc $" yields "abc".
     */
    public static String extractRelease(String name){
		String prefix = "$Name: ";
		String postfix = " $";
		if ((name.length() < prefix.length())  ||  !prefix.equals(name.substring(0, prefix.length()))) {
			return "experimental/non-CVS(1)";
		}
		// The prefix check already ensured at least 7 characters, so taking the last 2 cannot
		// fail.
		String postfix_actual = name.substring(name.length() - postfix.length());
		if ((postfix_actual.length() < postfix.length())  ||  !postfix.equals(postfix_actual)) {
			return "experimental/non-CVS(2)";
		}
		String r;
		// Guards short inputs such as "$Name: $" (8 chars), where prefix and suffix overlap and
		// substring(7, 6) would throw.
		if (name.length() < 10) {
			r = "experimental"; // $Name:  $ == 10 chars
		} else {
			r = name.substring(7, name.length() - 2);
		}
        
		return r;
	}

}
