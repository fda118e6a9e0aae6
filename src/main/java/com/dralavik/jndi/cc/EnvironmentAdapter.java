/*
 * Reads the organization from a JNDI environment table for CCDirContext, which rejects a null
 * result with a ConfigurationException.
 */
package com.dralavik.jndi.cc;

import java.util.Hashtable;

//--------------------------------------------------------------------------
public class EnvironmentAdapter {
    //--------------------------------------------------------------------------
    // Constructor
    //--------------------------------------------------------------------------
    public EnvironmentAdapter(Hashtable environment) {
        // Keeps a reference to the table rather than a copy, so later changes to the table are
        // seen by getOrganization.
        this.environment = environment;
    }
    //--------------------------------------------------------------------------
    // Public Functions
    //--------------------------------------------------------------------------
    // Get the organization from the environment
    //--------------------------------------------------------------------------
    public String getOrganization() {
        // Returns null when the key "ORGANIZATION" is absent; a non-String value fails with
        // ClassCastException.
        return (String) environment.get("ORGANIZATION");
    }
    //--------------------------------------------------------------------------
    // Data Members
    //--------------------------------------------------------------------------
    private Hashtable environment = null;
}
