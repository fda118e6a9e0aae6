/*
 * Parses a pattern once into literal text segments and a map from placeholder position to argument
 * index, then rebuilds strings from them. The constructor must finish parsing before format is
 * called, and format reads both structures by position. There is always one more segment than
 * there are placeholders, so the segment after the last brace is kept.
 */
package com.dralavik.jndi;

import java.util.ArrayList;
import java.util.HashMap;

/**
* Simple message format class.
*/
public class SimpleMessageFormat
{
	public SimpleMessageFormat(String pattern)
	{
        if(pattern == null)
            throw new IllegalArgumentException("pattern is null.");

		this.pattern = pattern;
		applyPattern(pattern);
	}

	// apply the pattern.
	private void applyPattern(String pattern)
	{
		char[] ch = pattern.toCharArray();
		int start = 0;
		int cnt = 0;
		HashMap uniqueElements = new HashMap();
		for(int i=0; i<ch.length; ++i)
		{
			if(ch[i] != '{')
				continue;

			int pos = pattern.indexOf('}', i);

			if(pos == -1)
				throw new IllegalArgumentException("Not matching right brace.");

			// The text between the braces must be an integer, so "{}" or "{x}" throws
			// NumberFormatException.
			int index = Integer.parseInt(pattern.substring(i+1, pos));
			templateMap.put(new Integer(cnt++), new Integer(index));
			uniqueElements.put(new Integer(index), new Integer(index));

			// Records the literal text before this brace; the placeholder itself is skipped by
			// moving start past the closing brace.
			String tmp = pattern.substring(start, i);
			start = pos+1;
			segmentList.add(tmp);
		}

		String tmp = pattern.substring(start, pattern.length());
		segmentList.add(tmp);
		uniqueTemplateCount = uniqueElements.size();
	}

	/**
	 * Substitutes the elements of <code>input</code> into the pattern.
	 */
	public String format(Object[] input)
	{
		if ((input == null))
			throw new IllegalArgumentException("input is null.");

		StringBuffer desc = new StringBuffer(pattern.length() + 100);

		// Example: "a{1}b{0}" gives segments "a", "b", "" and positions 0→1, 1→0, so input
		// {"x","y"} yields "aybx".
		for(int i=0; i<segmentList.size(); ++i)
		{
			desc.append(segmentList.get(i));

			Integer index = (Integer)templateMap.get(new Integer(i));
			if(index != null)
			{
				// An index beyond the input length throws ArrayIndexOutOfBoundsException.
				Object obj = input[index.intValue()];

				if(obj == null)
					throw new IllegalArgumentException("element in array is null.");

				String element = obj.toString();
				desc.append(element);
			}
		}

		return desc.toString();
	}

	private int uniqueTemplateCount = 0;

	private String pattern = null;
	private ArrayList segmentList = new ArrayList(25);
	private HashMap templateMap = new HashMap(25);
}
