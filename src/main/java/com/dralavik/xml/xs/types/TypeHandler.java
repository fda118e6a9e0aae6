/*
 * Turns a parse-format string and a raw field value into a normalized string by sending the value
 * to a handler chosen by the format's prefix. getHandler looks the full format string up in a
 * shared static map and, on a miss, calls addHandler, which builds and caches a handler. Six
 * prefixes map to built-in handler classes, and any other "Prefix:rest" format is loaded by
 * reflection from a class name built out of the prefix. normalize is the public entry point, and
 * main runs a fixed table of formats and sample values through it, printing each result or
 * failure.
 */
package com.dralavik.xml.xs.types;

import java.util.HashMap;

/**
 * Provides type handling for parse formats within this program.
 * Use getHandler to obtain a reference to a type handler.
 */
public class TypeHandler implements ITypes
{
	/**
	 * Package prefix joined with a format prefix and HANDLER to name a handler class loaded by
	 * reflection.
	 */
	static final String THIS_PACKAGE = "com.dralavik.tasks.xmlloader.xstypes.";
	static final String HANDLER = "Handler";

	// mapping of type handlers for reuse
	static HashMap map = new HashMap();

	// obtain initialized type handler
	static ITypeHandler getHandler(String type) throws TypeHandlerException
	{
		// ensure handler is registered
		if (!map.containsKey(type))
		{
			// A failed registration either throws from addHandler or leaves the key missing, which
			// the next check reports.
			addHandler(type);
		}

		// fail if no handler could be registered
		if (!map.containsKey(type))
		{
			// Reached when the format has no colon and no known prefix, or when reflective loading
			// failed with an exception that addHandler only printed.
			throw new TypeHandlerException("parse format \"" + type + "\" is badly formed");
		}

		// Cached handlers are kept per full format string, so "Date:M/d/yy" and "Date:dd-MM-yyyy"
		// each get their own instance, built once and reused on later calls.
		return (ITypeHandler) map.get(type);
	}

	// register a handler under the given key
	static void put(Object key, Object value)
	{
		map.put(key, value);
	}

	// look up a registered handler
	static ITypeHandler get(Object key)
	{
		// Returns null rather than throwing when the key is absent. Callers that need a handler to
		// exist go through getHandler instead.
		if (map.containsKey(key))
		{
			return (ITypeHandler) map.get(key);
		}
		else
		{
			return null;
		}
	  }

	// add a handler for given type
	static void addHandler(String type) throws TypeHandlerException
	{
		Object handler = null;
		// Prefixes include the colon, so "DateTime:..." does not match "Date:" and reaches its own
		// branch. Built-in handlers receive the whole format string in their constructor.
		if (type.startsWith("Date:"))
		{
			put(type, new DateHandler(type));
		}
		else if (type.startsWith("Time:"))
		{
			put(type, new TimeHandler(type));
		}
		else if (type.startsWith("DateTime:"))
		{
			put(type, new DateTimeHandler(type));
		}
		else if (type.startsWith("Currency:"))
		{
			put(type, new CurrencyHandler(type));
		}
		else if (type.startsWith("Duration:"))
		{
			put(type, new DurationHandler(type));
		}
		else if (type.startsWith("Text:"))
		{
			put(type, new TextHandler(type));
		}
		else
		{
			// otherwise load a handler class named after the type prefix
			int index = type.indexOf(':');
			// A format with no colon that matched no prefix above registers nothing, and
			// getHandler then throws for it.
			if (-1 != index)
			{
				// For a format "Foo:x", the class loaded is THIS_PACKAGE followed by "FooHandler".
				// Only the text before the first colon is used.
				String className = THIS_PACKAGE + type.substring(0, index) + HANDLER;
				try
				{
					// Needs a class with an accessible no-argument constructor. init runs before
					// put, so a handler whose cast or init fails is never cached.
					handler = Class.forName(className).newInstance();
					((ITypeHandler) handler).init(type);
					put(type, handler);
				}
				catch (ClassNotFoundException e)
				{
					// Raised when no class exists under the built name.
					throw new TypeHandlerException("Class support for type \"" + className + "\" not found");
				}
				catch (InstantiationException e)
				{
					// Raised when the class cannot be instantiated, for example because it is
					// abstract or an interface.
					throw new TypeHandlerException("Problem instantiating class \"" + className + "\" - error: " + e.toString());
				}
				catch (Exception e)
				{
					// Any other failure, such as a ClassCastException for a class that is not an
					// ITypeHandler, an IllegalAccessException, or an exception from init, is only
					// printed. The key stays unregistered, so getHandler reports the format as
					// badly formed.
					e.printStackTrace();
				}
			}
		}
	}

	// normalize a field value based on given parse format
	public static String normalize(String type, String value) throws TypeHandlerException
	{
		// Throws TypeHandlerException when no handler can be obtained, and passes on whatever the
		// handler's normalize throws, including TypeHandlerSuppressException.
		return getHandler(type).normalize(value);
	}

	public static void main(String args[])
	{
		// Each row is a parse format and an input value. The rows cover valid values, out-of-range
		// values, stray spaces, empty strings and null inputs for every built-in handler family.
		String data[][] = {
		{ TYPE_DATE + "M/d/yy",				"1/2/02" },
		{ TYPE_DATE + "M/d/yy",				"14/14/02" },
		{ TYPE_DATE + "M/d/yy",				"1/2/98" },
		{ TYPE_DATE + "M/d/yy",				" 1/2/98" },
		{ TYPE_DATE + "M/d/yy",				"1/2/98 " },

		{ TYPE_DATE + "M/d/yy",			"10/22/02 " },
		{ TYPE_DATE + "dd-MM-yyyy",			"01-01-1994" },
		{ TYPE_DATE + "dd-MM-yyyy",			"99-12-1994" },
		{ TYPE_DATE + "MMM d, yy",			"Jan 1, 01" },
		{ TYPE_DATE + "MMM d, yy",			"Dec 12, 02" },
		{ TYPE_DATE + "MMM d, yy",			"Apr 15, 01" },

		{ TYPE_TIME + "hh:mmaaa",			"0:01AM" },
		{ TYPE_TIME + "hh:mmaaa",			"0:01PM" },
		{ TYPE_TIME + "h:maaa",				"0:01AM" },
		{ TYPE_TIME + "h:maaa",				"0:01PM" },
		{ TYPE_TIME + "h:maa",				"0:01AM" },
		{ TYPE_TIME + "h:maa",				"0:01PM" },
		{ TYPE_TIME + "h:maaa",				"0:01 AM" },
		{ TYPE_TIME + "h:maaa",				"0:01 PM" },
		{ TYPE_TIME + "h:maa",				"0:01 AM" },
		{ TYPE_TIME + "h:maa",				"0:01 PM" },
		{ TYPE_TIME + "h:ma",				"0:01AM" },
		{ TYPE_TIME + "h:ma",				"0:01PM" },
		{ TYPE_TIME + "h:m aa",				"0:01AM" },
		{ TYPE_TIME + "h:m aa",				"0:01PM" },
		{ TYPE_TIME + "h:m aaa",			"0:01AM" },
		{ TYPE_TIME + "h:m aaa",			"0:01PM" },
		{ TYPE_TIME + "h:m aaa",			"0:01 am" },
		{ TYPE_TIME + "h:m aaa",			"0:01 pm" },
		{ TYPE_TIME + "H:m aaa",			"0:01 AM" },
		{ TYPE_TIME + "H:m aaa",			"0:01 PM" },
		{ TYPE_TIME + "H:m",				"0:01" },
		{ TYPE_TIME + "H:m",				"0:1" },
		{ TYPE_TIME + "H:m",				":01" },
		{ TYPE_TIME + "H:m",				"1:1" },
		{ TYPE_TIME + "k:m",				"1:1" },
		{ TYPE_TIME + "HH:mm",				"13:04" },
		{ TYPE_TIME + "HH:mm",				"99:04" },
		{ TYPE_TIME + "HH:mm",				":04" },

		{ TYPE_DATETIME + "M/d/yy",			"10/22/02" },
		{ TYPE_DATETIME + "M/d/yy H:m",		"10/22/02 0:0" },
		{ TYPE_DATETIME + "M/d/yy H:m",		"10/22/02 18:30" },

		{ TYPE_CURRENCY + "6:#", 			"100" },
		{ TYPE_CURRENCY + "6:#", 			"100 " },
		{ TYPE_CURRENCY + "6:+#", 			"+100" },
		{ TYPE_CURRENCY + "6:#", 			"9999.99" },
		{ TYPE_CURRENCY + "6:#", 			"-9999.99" },

		{ TYPE_CURRENCY + "6:#", 			"100000" },
		{ TYPE_CURRENCY + "6:#", 			"-100000" },
		{ TYPE_CURRENCY + "6:#.#", 			"100.01" },
		{ TYPE_CURRENCY + "6:#.##", 		"100.01" },
		{ TYPE_CURRENCY + "6:#.###",		"100.01" },

		{ TYPE_CURRENCY + "6:#.###",		"0.123" },
		{ TYPE_CURRENCY + "6:#,###.##",		"1,000.00" },
		{ TYPE_CURRENCY + "6:#.##",			"1,234,567.00" },
		{ TYPE_CURRENCY + "12:#,###.##",	"1,000.00" },
		{ TYPE_CURRENCY + "12:#,###.##",	"1,234,567.00" },

		{ TYPE_CURRENCY + "6:#",			"-.01" },
		{ TYPE_CURRENCY + "6:#",			"-.1" },
		{ TYPE_CURRENCY + "6:#",			"-1" },
		{ TYPE_CURRENCY + "6:#",			"-10" },
		{ TYPE_CURRENCY + "6:#",			"-100" },

		{ TYPE_CURRENCY + "6:#",			"-1" },
		{ TYPE_CURRENCY + "6:#",			"-2" },
		{ TYPE_CURRENCY + "6:#",			"-3" },
		{ TYPE_CURRENCY + "6:#",			"-4" },
		{ TYPE_CURRENCY + "6:#",			"-5" },

		{ TYPE_CURRENCY + "6:#;(#)",		"(0.01) " },
		{ TYPE_CURRENCY + "6:#;(#)",		"(1)" },
		{ TYPE_CURRENCY + "6:#;#CR",		"1CR" },
		{ TYPE_CURRENCY + "6:#;# CR",		"1 CR" },

		{ TYPE_DURATION + "5:H:M:S",		"::" },
		{ TYPE_DURATION + "5:H:M:S",		"::1" },
		{ TYPE_DURATION + "5:H:M:S",		":1:" },
		{ TYPE_DURATION + "5:H:M:S",		":1:1" },
		{ TYPE_DURATION + "5:H:M:S",		"1::" },
		{ TYPE_DURATION + "5:H:M:S",		"1::1" },
		{ TYPE_DURATION + "5:H:M:S",		"1:1:" },
		{ TYPE_DURATION + "5:H:M:S",		"1:1:1" },

		{ TYPE_DURATION + "5:HH:MM:SS",		"00:00:00" },
		{ TYPE_DURATION + "5:HH:MM:SS",		"00:00:01" },
		{ TYPE_DURATION + "5:HH:MM:SS",		"00:01:00" },
		{ TYPE_DURATION + "5:HH:MM:SS",		"00:01:01" },
		{ TYPE_DURATION + "5:HH:MM:SS",		"01:00:00" },
		{ TYPE_DURATION + "5:HH:MM:SS",		"01:00:01" },
		{ TYPE_DURATION + "5:HH:MM:SS",		"01:01:00" },
		{ TYPE_DURATION + "5:HH:MM:SS",		"01:01:01" },

		{ TYPE_DURATION + "5:HHH:MMM:SSS",	"000:000:000" },
		{ TYPE_DURATION + "5:HHH:MMM:SSS",	"000:000:001" },
		{ TYPE_DURATION + "5:HHH:MMM:SSS",	"000:001:000" },
		{ TYPE_DURATION + "5:HHH:MMM:SSS",	"000:001:001" },
		{ TYPE_DURATION + "5:HHH:MMM:SSS",	"001:000:000" },
		{ TYPE_DURATION + "5:HHH:MMM:SSS",	"001:000:001" },
		{ TYPE_DURATION + "5:HHH:MMM:SSS",	"001:001:000" },
		{ TYPE_DURATION + "5:HHH:MMM:SSS",	"001:001:001" },

		{ TYPE_DURATION + "4:H^M",			"1^0" },
		{ TYPE_DURATION + "4:H^M",			"0^0" },
		{ TYPE_DURATION + "4:H^M",			"10^2" },
		{ TYPE_DURATION + "4:HH^MM",		"01^10" },

		{ TYPE_DURATION + "4:HH:MM",		"01:10" },

		{ TYPE_DURATION + "4:HHMM",			"0110" },

		{ TYPE_DURATION + "4:HHMM",			"0110" },
		{ TYPE_DURATION + "4:HHMM",			"011" },
		{ TYPE_DURATION + "4:HHMM",			"01111" },
		{ TYPE_DURATION + "4:HHMMSS",		"101111" },
		{ TYPE_DURATION + "10:HHMMSS",		"101111" },

		{ TYPE_DURATION + "5:M:S",				"1440:00" },
		{ TYPE_DURATION + "6:M:S",				"1440:00" },
		{ TYPE_DURATION + "7:M:S",				"1440:00" },

		{ TYPE_DURATION + "8:M:S",			"1440:00" },
		{ TYPE_DURATION + "10:M:S",			"1440:00" },

		{ TYPE_DURATION + "10:M:S",			"1440:0" },
		{ TYPE_DURATION + "10:M:S",			"1440:" },
		{ TYPE_DURATION + "10:M:S",			":33" },
		{ TYPE_DURATION + "10:M:SS",		"1440:00" },

		{ TYPE_CURRENCY + "6:#", 			"abc" },
		{ TYPE_CURRENCY + "6:#", 			"+100" },
		{ TYPE_CURRENCY + "6:+#", 			"100" },
		{ TYPE_CURRENCY + "6:#", 			"abc" },
		{ TYPE_CURRENCY + "6:+#", 			"" },
		{ TYPE_CURRENCY + "6:+#", 			null },

		{ TYPE_DATE + "M/d/yy",				"abc" },
		{ TYPE_DATE + "M/d/yy",				"" },
		{ TYPE_DATE + "M/d/yy",				" " },
		{ TYPE_DATE + "M/d/yy",				null },

		{ TYPE_TIME + "HH:MM",				"abc" },
		{ TYPE_TIME + "HH:MM",				"" },
		{ TYPE_TIME + "HH:MM",				" " },
		{ TYPE_TIME + "HH:MM",				null },

		{ TYPE_DATETIME + "M/d/yy H:M",		"10/22/02 " },

		{ TYPE_DURATION + "4:H^M",			"abc" },
		{ TYPE_DURATION + "4:H^M",			"" },
		{ TYPE_DURATION + "4:H^M",			null },

		{ TYPE_DURATION + "4:H^M",			"0" },
		{ TYPE_DURATION + "4:H^M",			"^" },

		{ TYPE_TEXT,						"hello world" },
		{ TYPE_TEXT,						"hello WORLD" },
		{ TYPE_TEXT,						"" },
		{ TYPE_TEXT,						null },
 
		{ TYPE_TEXT  + TEXT_IGNORE_CASE,	"" },
		{ TYPE_TEXT  + TEXT_IGNORE_CASE,	null },
		{ TYPE_TEXT  + TEXT_IGNORE_CASE,	"hello world" },
		{ TYPE_TEXT  + TEXT_IGNORE_CASE,	"hello WORLD" },
	 
		{ TYPE_TEXT  + TEXT_IGNORE_NULLS,	"" },
		{ TYPE_TEXT  + TEXT_IGNORE_NULLS,	null },
		{ TYPE_TEXT  + TEXT_IGNORE_NULLS,	"hello world" },
		{ TYPE_TEXT  + TEXT_IGNORE_NULLS,	"hello WORLD" },
	 
		{ TYPE_TEXT + TEXT_IGNORE_CASE + "|" + TEXT_IGNORE_NULLS,	"" },
		{ TYPE_TEXT + TEXT_IGNORE_CASE + "|" + TEXT_IGNORE_NULLS,	null },
		{ TYPE_TEXT + TEXT_IGNORE_CASE + "|" + TEXT_IGNORE_NULLS,	"hello world" },
		{ TYPE_TEXT + TEXT_IGNORE_CASE + "|" + TEXT_IGNORE_NULLS,	"hello WORLD" },
	
		{ TYPE_TEXT + TEXT_IGNORE_NULLS + "|" + TEXT_IGNORE_CASE,	"" },
		{ TYPE_TEXT + TEXT_IGNORE_NULLS + "|" + TEXT_IGNORE_CASE,	null },
		{ TYPE_TEXT + TEXT_IGNORE_NULLS + "|" + TEXT_IGNORE_CASE,	"hello world" },
		{ TYPE_TEXT + TEXT_IGNORE_NULLS + "|" + TEXT_IGNORE_CASE,	"hello WORLD" },
		};

		// Each row is processed on its own, so a failing row prints its error and the loop moves
		// on to the next one.
		for (int i = 0; i < data.length; i++)
		{
			String parse = data[i][0];
			String input = data[i][1];
			try
			{
				// Output shows the normalized value first, then the format and input that produced
				// it.
				System.out.println(normalize(parse, input) + " <-- " +
						"(" + parse + "," + input + ")");
			}
			catch (TypeHandlerSuppressException e)
			{
				// suppressed item
				System.out.println("{" + parse + "," + input + "} - suppressed");
			}
			catch (Exception e)
			{
				// TypeHandlerSuppressException extends TypeHandlerException, so suppressed items
				// are caught by the earlier, narrower clause. All other failures, including badly
				// formed formats, land here.
				e.printStackTrace();
			}
		}
	}
}
