/*
 * Plain mutable holder for six string properties of an attribute: a name, a type, a domain and a
 * key selector, with the domain and the key selector each paired with a URI string. Values go in
 * through the six-argument constructor or the setters and come back unchanged from the getters,
 * with no validation or defaulting.
 */
package com.dralavik.xml.xs;

public class EdxAttribute {

    private String name;
    private String type;
    private String domain;
    private String domainURI;
    private String keySelector;
    private String keySelectorURI;


    /**
     * Leaves every field null, so a caller using this constructor must fill the fields it needs
     * through the setters.
     */
    public EdxAttribute() {
    }

    
    public EdxAttribute(String name, String type, String domain, String domainURI, String keySelector, String keySelectorURI) {
        this.name = name;
        this.type = type;
        this.domain = domain;
        this.domainURI = domainURI;
        this.keySelector = keySelector;
        this.keySelectorURI = keySelectorURI;
    }


    
    public String getName() {
        return name;
    }

    
    public void setName(String name) {
        this.name = name;
    }

    
    public String getType() {
        return type;
    }

    
    public void setType(String type) {
        this.type = type;
    }

    
    public String getDomain() {
        return domain;
    }

    
    public void setDomain(String domain) {
        this.domain = domain;
    }

    
    public String getDomainURI() {
        return domainURI;
    }

    
    public void setDomainURI(String domainURI) {
        this.domainURI = domainURI;
    }

    
    public String getKeySelector() {
        return keySelector;
    }

    
    public void setKeySelector(String keySelector) {
        this.keySelector = keySelector;
    }

    
    public String getKeySelectorURI() {
        return keySelectorURI;
    }

    
    public void setKeySelectorURI(String keySelectorURI) {
        this.keySelectorURI = keySelectorURI;
    }
}
