package com.dralavik.util;

import java.net.InetAddress;
import java.util.Random;

/**
 * UID - string version, somewhat unique.
 */
public class UID {

    /*-- The unique value becomes this string---------------------------------
     * 
     */
    private String id;
    
    
    /**
     * Constructor
     */
    public UID() {

        // The format is time-addressdigits-identityhash-random, all in decimal. Any failure falls
        // back to the text of a java.rmi.server.UID.
        try {
        
            StringBuffer buffer = new StringBuffer( 64 );
            
            /*--current time, clipped to 32 bits------------------------------
             *        
             --*/
            buffer.append( ( int ) ( System.currentTimeMillis() & 0x7FFFFFFF ) );
            buffer.append( "-" );
            
            /*--local Internet address---------------------------------------
             *        
             --*/
            byte[] addr = InetAddress.getLocalHost().getAddress();
            
            int i;
            // Each address byte is appended as a decimal number with no separator between bytes.
            for( i = 0; i < addr.length; i ++ )
                
                buffer.append( ( addr[i] & 0x7FFFFFFF ) );
            
            // super.hashCode() is the identity hash; this.hashCode() would read id, which is still
            // null here.
            buffer.append( "-" );
            
            /*--value from 'this' object (32 bits)--------------------------
             *        
             --*/
            buffer.append( super.hashCode() );
            buffer.append( "-" );
            
            /*--random 32 bit number----------------------------------------
             *        
             --*/
            buffer.append( ( int ) ( seeder.nextInt() & 0x7FFFFFFF ) );
            
            id = buffer.toString();
        }
        catch( Exception e ) { e.printStackTrace(); id = new java.rmi.server.UID().toString(); }
    }
    
    
    /**
     * toString
     */
    public String toString() { return id; }
    
    
    /**
     * Generate unique hashcode value
     */
    public int hashCode() { return id.hashCode(); }
    
    
    /**
     * Compare if the unique ids are equal or not
     */
    public boolean equals( Object u ) {

        // A null or non-UID argument lands in the catch and gives false.
        try { return id.equals( ( (UID) u ).id ); }
        catch ( Exception e ) { return false; }
    }

    /**
     * Seeded once per class load and shared by every instance.
     */
    private static Random seeder = new Random( System.currentTimeMillis() );
}
