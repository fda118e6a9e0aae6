package com.dralavik.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.NoSuchElementException;

/**
 * Utility class used to parse strings from the command line.
 *
 */

public class GetOpts {
    /**
     * Maps each option string, leading "-" included, to its argument, or to null for a flag;
     * containsKey is what tells a flag from an absent option.
     */
    private HashMap _map;

    /**
     * loads the options array into a map
     *
     * @param opts an array of strings
     */
    public GetOpts(String[] opts) {
        this(opts, null);
    }

    /**
     * loads the options array into a map.  Throws
     * an IllegalArgumentException if validOpts is not null and
     * there was an option (a string starting with "-") that is not
     * contained in validOpts.<p>
     * <p/>
     * Each option becomes a key; the next string not starting with "-"
     * is stored as its argument. An option followed by another option,
     * or at the end of the array, is stored with a null argument.
     * Strings not preceded by an option are ignored.
     *
     * @param opts      an array of strings
     * @param validOpts a Collection with valid options
     */
    public GetOpts(String[] opts, Collection validOpts) throws IllegalArgumentException {
        // Create the HashMap 


        _map = new HashMap();

        // A null array throws NullPointerException here.
        if (opts.length == 0)
            return;

        // Initalize the key variable -- keys will be options so
        // they must start with '-'
        String key = null;


        // Now grab the option-arg pairs
        for (int i = 0; i < opts.length; i++) {
            // If string starts with '-', then it is an option
            if (opts[i].startsWith("-")) {
                // if validOpts != null, check if the string is in
                // the Collection
                if (validOpts != null && !validOpts.contains(opts[i])) {
                    // Any string starting with "-", a negative number such as "-5" included,
                    // counts as an option and must be in validOpts.
                    throw new IllegalArgumentException("unknown option: " + opts[i]);
                }

                // If key != null, then the user entered an option w/o 
                // specifying an argument, save the option as a key w/
                // no argument.

                if (key != null) _map.put(key, null);


                // Save the options -- any time an option is read, it becomes the new key
                key = opts[i];


            }


            // Otherwise, this is the argument associated w/ the key.
            // Bind them in the map.  Also, we need to null-out "key",
            // to prepare for the next round, in case there are
            // hanging options.
            else if (key != null) {
                // For {"-v", "-o", "out", "x"} the map ends as -v=null, -o=out, and "x" is
                // dropped. A repeated option keeps the value from its last occurrence.
                _map.put(key, opts[i]);
                key = null;
            }

        }


        // At the end, if the strings end with an option and
        // that option is the last one, then the user entered it
        // w/o an associated arg.  In this case, treat the last
        // option as a flag

        if (key != null) {
            _map.put(key, null);
        }

    }

    /**
     * Determine whether the GetOpts was
     * initialized with arg, corresponding to option.
     *
     * @param option command line option
     * @return true iff command line contained option.
     */
    public boolean hasArg(String option) {
        return _map.containsKey(option);
    }

    /**
     * Retrieve the String value that corresponds to option.  If option is
     * a flag (meaning, it was entered w/o an accompanying argument,
     * this method will return null.
     *
     * @param option command line option
     * @return a String  corresponding to option, or null
     * if option had no argument for it.
     */
    public String getArg(String option) throws NoSuchElementException {
        // Throws rather than returning null, since null already means the option was given as a
        // flag.
        if (!_map.containsKey(option))
            throw new NoSuchElementException("No key for " + option);

        return (String) _map.get(option);
    }

    /**
     * Return a textual description of the options and arguments
     */
    public String toString() {
        return _map.toString();
    }

}
