package com.dralavik.jndi.aai.sql;

/**
 * Print debug information.
 */
public class Debug
{
	/**
	 * Read once when the class loads, so -Dcom.dralavik.jndi.aai.sql.debug=true must be set at
	 * startup; later changes to the property have no effect.
	 */
	public final static boolean DEBUG =
        Boolean.getBoolean( "com.dralavik.jndi.aai.sql.debug" );

    /**
     * Print an information message.
     *
     * @param classType The Class which the message orriginates.
     * @param message A short description of the message.
     */
    public static void print( Class classType, String message )
    {
        if ( DEBUG ) System.out.println( classType.getName() + " ==> " + message );
    }

    /**
     * Print stack trace of the throwable object.
     *
     * @param classType The Class which the message orriginates.
     * @param t The throwable object.
     */
    public static void print( Class classType, Throwable t )
    {
        if ( DEBUG ) 
        {
            System.out.println( classType.getName() + " ==> " + t.getMessage()  );
            // The message goes to System.out but the stack trace goes to System.err, so the two
            // may interleave out of order.
            t.printStackTrace();
        }
    }
    
    public static void print( String in, Throwable t )
    {
        if ( DEBUG ) 
        {
            System.out.println( in + " ==> " + t.getMessage()  );
            t.printStackTrace();
        }
    }
}
