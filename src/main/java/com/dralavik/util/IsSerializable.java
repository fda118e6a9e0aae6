package com.dralavik.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashSet;

/**
 *	Checks that classes can be serialized by making sure that:
 *
 * 	1. Any object which should be Serializable DOES implement Serializable.
 *	2. All non-transient fields and supertypes of Serializable classes are Serializable,
 *	   unless the class declares writeObject or writeReplace.
 *	3. The class has a no-arg constructor.
 *
 *	To test a bunch of classes, type:
 *
 *	    java com.dralavik.util.IsSerializable classname classname ...
 *
 *	Classes that don't implement Serializable are reported as ignored.
 *	The first failure is printed with the class name and ends the program.
 */
public class IsSerializable
{

    /*
	 *	Names of classes already checked or known to be serializable.
	 */
    private static final HashSet cache = new HashSet();

    /**
     * Class objects looked up on first use and kept for later calls.
     */
    static Class objectClass;
    static Class serializableClass;
    static Class objectOutputStreamClass;
    static Class stringClass;

    // add a string name of the classes here
    static
    {
        // String starts out in the cache, so it is accepted without the Serializable check.
        cache.add( ( stringClass == null ? ( stringClass = classForName( "java.lang.String" ) ) : stringClass ).getName() );
    }

    /**
     *	Print a debugging message.
     */
    private static final void debug( Object o )
    {
        System.out.println( o.toString() );
    }

    /**
     *	Check that a class may be serialized.
     */
    private static final void isSerializable( Class cl ) throws Exception
    {
        if ( cl == null )
        {
            return;
        }
        else if ( cl.isPrimitive() || ( cl.equals( ( objectClass == null ? ( objectClass = classForName( "java.lang.Object" ) ) : objectClass ) ) ) )
        {
            return;
        }
        else if ( cl.isInterface() )
        {
            // Interfaces are accepted as they stand, since a field of interface type says nothing
            // about the runtime object's class.
            return;
        }

        String className = cl.getName();

        // Printed before the cache check, so a class appears each time it is reached.
        debug( className + "..." );

        // Arrays are judged by their element type and are not cached themselves.
        if ( cl.isArray() )
        {
            isSerializable( cl.getComponentType() );

            return;
        }

        if ( cache.contains( className ) )
        {
            return;
        }

        // Cached before the supertype and field checks so a class that refers back to itself does
        // not recurse forever.
        cache.add( className );

        if ( !( serializableClass == null ? ( serializableClass = classForName( "java.io.Serializable" ) ) : serializableClass ).isAssignableFrom( cl ) )
        {
            debug( className + " doesn't implement Serializable" );
            throw new RuntimeException( className + " doesn't implement Serializable" );
        }

        // Platform classes are accepted once they implement Serializable; their fields are not
        // inspected.
        if ( className.startsWith( "java." ) || className.startsWith( "javax." ) )
        {
            return;
        }

        // check supertypes

        Class superCl = cl.getSuperclass();

        isSerializable( superCl );

        // check inner-class outer

        Class outerCl = cl.getDeclaringClass();

        // A non-static inner class holds its outer instance, so the outer class is checked too.
        // Top-level classes also pass this test; getDeclaringClass then returns null, which the
        // null check at the top accepts.
        if ( !Modifier.isStatic( cl.getModifiers() ) )
        {
            isSerializable( outerCl );
        }

        // check for writeObject / writeReplace

        try
        {
            // A class with its own writeObject or writeReplace controls what it writes, so its
            // fields are skipped. getDeclaredMethod looks only at this class, not its
            // superclasses.
            cl.getDeclaredMethod( "writeObject", ( objectOutputStreamClass == null ? ( objectOutputStreamClass = classForName( "java.io.ObjectOutputStream" ) ) : objectOutputStreamClass ) );
            debug( cl.getName() + " has writeObject()" );

            return;
        }
        catch ( NoSuchMethodException ignore )
        {
            // its' ok, do nothing
        }

        try
        {
            cl.getDeclaredMethod( "writeReplace" );
            debug( cl.getName() + " has writeReplace()" );

            return;
        }
        catch ( NoSuchMethodException ignore )
        {
            // its' ok, do nothing
        }

        // check fields

        Field[] fields = cl.getDeclaredFields();

        areSerializable( fields );
    }

    /**
     *	Check that an array of classss may be serialized.
     */
    private static final void areSerializable( Class[] cls ) throws Exception
    {
        if ( cls == null )
        {
            return;
        }

        for ( int i = 0; i < cls.length; ++i )
        {
            isSerializable( cls[ i ] );
        }
    }

    /**
     *	Check that an array of fields may be serialized.
     */
    private static final void areSerializable( Field[] fields ) throws Exception
    {
        if ( fields == null )
        {
            return;
        }

        for ( int i = 0; i < fields.length; ++i )
        {
            // Transient and static fields are not written by serialization.
            if ( Modifier.isTransient( fields[ i ].getModifiers() ) || Modifier.isStatic( fields[ i ].getModifiers() ) )
            {
                continue;
            }

            debug( fields[ i ] );

            isSerializable( fields[ i ].getType() );
        }
    }

    /**
     *	Check that a class has a no-arg ctor.
     */
    private static final void hasNoArgCtor( Class cl ) throws Exception
    {
        try
        {
            // getDeclaredConstructor finds a no-arg constructor of any access level.
            cl.getDeclaredConstructor();
        }
        catch ( NoSuchMethodException nsm )
        {
            throw new NoSuchMethodException( "<init>()" );
        }
    }

    /**
     *  Checks each class named on the command line.
     */
    public static final void main( String[] args )
    {
        for ( int i = 0; i < args.length; ++i )
        {
            try
            {
                Class cl = Class.forName( args[ i ] );

                // Classes that don't implement Serializable are reported and skipped. A class that
                // cannot be loaded, or the first failed check, prints the error and exits with
                // status 1.
                if ( !( serializableClass == null ? ( serializableClass = classForName( "java.io.Serializable" ) ) : serializableClass ).isAssignableFrom( cl ) )
                {
                    System.out.println( "Ignoring " + args[ i ] + "..." );

                    continue;
                }

                isSerializable( cl );
                hasNoArgCtor( cl );
                System.out.println( args[ i ] + ": OK" );
            }
            catch ( Exception e )
            {
                System.out.println( args[ i ] + ": " + e );

                System.exit( 1 );
            }
        }

        System.exit( 0 );
    }

    // Resolves a class by name, failing with NoClassDefFoundError.
    static Class classForName( String name )
    {
        try
        {
            return Class.forName( name );
        }
        catch ( ClassNotFoundException exc )
        {
            // Wrapped as an Error so it can be thrown from the static initializer without a
            // checked exception.
            throw new NoClassDefFoundError( exc.getMessage() );
        }
    }
}
