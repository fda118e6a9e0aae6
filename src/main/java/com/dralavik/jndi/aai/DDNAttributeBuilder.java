/*
 * Collects the DDN values requested in an attribute, rejecting any the environment does not list,
 * and getDDNS returns them or falls back to every environment DDN when none were added.
 */
package com.dralavik.jndi.aai;

import java.util.HashMap;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.InvalidAttributeValueException;

public class DDNAttributeBuilder {

    /**
     * Constructor for class DDNAttributeBuilder
     *
     * @param envAdapter
     */
    public DDNAttributeBuilder(EnvironmentAdapter envAdapter) {

        if (envAdapter == null)
            throw new IllegalArgumentException("env adapter is null.");
        this.envAdapter = envAdapter;
    }

    /**
     * Method add
     *
     * @param attribute
     *
     * @throws NamingException
     */
    public void add(Attribute attribute) throws NamingException {

        // A null attribute adds nothing, which leaves the fallback in getDDNS in effect.
        if (attribute == null)
            return;
        String value = null;
        for (int i = 0; i < attribute.size(); i++) {
            // Each value is cast to String; one not listed by envAdapter throws
            // InvalidAttributeValueException.
            value = (String) attribute.get(i);
            if (!envAdapter.hasDDN(value)) {
                throw new InvalidAttributeValueException("ddn");
            }
            // Keying by the value removes duplicates, so the returned order follows HashMap
            // iteration rather than insertion.
            ddns.put(value, value);
        }
    }

    /**
     * Method getDDNS
     *
     * @return String[]
     */
    public String[] getDDNS() {

        if (ddns.size() == 0) {
            return envAdapter.getDDNs();
        }
        return (String[]) ddns.values().toArray(new String[0]);
    }

    private HashMap ddns = new HashMap();
    private EnvironmentAdapter envAdapter = null;
}
