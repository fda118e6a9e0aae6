/*
 * Counts how often a character occurs in a string, returning -1 when the string is null.
 */
package com.dralavik.fs.xmlquery.util;

	public class StringHelper {
				
		public static int countChar(String s, char c) {
			if (s == null) {
				return -1;
			}
			int count = 0;
			char ca[] =s.toCharArray();
			for (int i=0;i<ca.length;i++) {
				if (ca[i] == c) {
					count++;
				}
			}
			return count;
		}
		
	}
