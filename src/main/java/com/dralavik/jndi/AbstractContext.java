/*
 * Gives a JNDI Context a base in which every Name-taking operation throws
 * OperationNotSupportedException, while the String-named forms parse their string with
 * getNameParser(String) and forward to the Name form. Because getNameParser also throws here, a
 * subclass must override it before any String form can work, then override the Name forms it
 * supports. The constructor copies the environment and chooses an optional debug PrintStream,
 * which the debug methods write to and close releases.
 */
package com.dralavik.jndi;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.NamingManager;

public abstract class AbstractContext implements Context {

    /**
     * Shallow copy of the caller's table, so later puts and removes on that table do not reach
     * this context.
     */
    protected Hashtable environment;

    public AbstractContext(Hashtable env) throws NamingException {
        if (env == null)
            environment = new Hashtable(11, 0.75f);
        else
            environment = (Hashtable) env.clone();

	_className = this.getClass().getName();
        String str = null;

        // the debug setting is either a target name or a ready PrintStream
        try {
            // A String DEBUG entry names the output; a value of another type fails the cast and is
            // read as a PrintStream in the catch.
            if (env != null)
                str = (String) env.get(DEBUG);
        }
        catch (ClassCastException cce) {
            if (env != null)
        	_debug = (PrintStream) env.get(DEBUG);
        }

        // A name is resolved only when no stream came from the environment, with the DEBUG system
        // property used if the environment gave no name: "System.out" or "-" picks System.out,
        // "System.err" picks System.err, and other non-empty text is opened as a file.
        if (_debug == null) {
            if (str == null)
        	str = System.getProperty(DEBUG);

	    if ("System.out".equals(str) || "-".equals(str))
        	_debug = System.out;
	    else if ("System.err".equals(str))
        	_debug = System.err;
	    else if (str != null && str.length() > 0) {
		// simple way to share 1 output stream per JVM
		if (_out == null) {
		    // The first file is opened with autoflush into static _out; later contexts naming any
		    // file reuse that stream without opening their own.
		    try {
	            _out = new PrintStream(
		    			new FileOutputStream(str),
				    	true);
		    }
		    catch (IOException e) {
                    // A failed open is only printed; _out stays null, so debugging stays off for
                    // this context.
                    System.err.println("*** " + _className + ".<init>: " +
                		       e);
		    }
		}
		_debug = _out;
	    }
        }

        // Logs construction after the stream is settled; with no stream nothing is printed.
        debug("<init>", null);
    }

    /** Clone constructor. */

    protected AbstractContext(AbstractContext ctx) throws NamingException {
	this.environment = (Hashtable) ctx.environment.clone();
	this._className = ctx._className;
	this._debug = ctx._debug;
	debug("<init>", ctx);
    }

    /**
     * Asks NamingManager to turn a stored object into the object to return, passing this context
     * and its environment; a NamingException passes through, and any other exception becomes the
     * root cause of a new NamingException.
     */
    protected Object getObjectInstance(Object name, Name name0)
	throws NamingException {
	try {
	    return NamingManager.getObjectInstance(name, name0, this, environment);
	}
	catch (NamingException e) {
	    throw e;
	}
	catch (Exception e) {
	    NamingException e2 = new NamingException();
	    e2.setRootCause(e);
	    throw e2;
	}
    }

    /**
     * Same wrapping, for turning an object into the state to store when binding.
     */
    protected Object getStateToBind(Object obj, Name name)
	throws NamingException {
	try {
	    return NamingManager.getStateToBind(obj, name, this, environment);
	}
	catch (NamingException e) {
	    throw e;
	}
	catch (Exception e) {
	    NamingException e2 = new NamingException();
	    e2.setRootCause(e);
	    throw e2;
	}
    }

    public Object lookup(Name n) throws NamingException {
	throw new OperationNotSupportedException("lookup");
    }

    public Object lookup(String n) throws NamingException {
	// Parses with the subclass's parser, then dispatches to the Name form; the other String-named
	// operations below follow this pattern.
	return lookup(getNameParser(n).parse(n));
    }

    public void bind(Name n, Object o) throws NamingException {
	throw new OperationNotSupportedException("bind");
    }

    public void bind(String n, Object o) throws NamingException {
	bind(getNameParser(n).parse(n), o);
    }

    public void rebind(Name n, Object o) throws NamingException {
	throw new OperationNotSupportedException("rebind");
    }

    public void rebind(String n, Object o) throws NamingException {
	rebind(getNameParser(n).parse(n), o);
    }

    public void unbind(Name n) throws NamingException {
	throw new OperationNotSupportedException("unbind");
    }

    public void unbind(String n) throws NamingException {
	unbind(getNameParser(n).parse(n));
    }

    public void rename(Name o, Name n) throws NamingException {
	throw new OperationNotSupportedException("rename");
    }

    public void rename(String o, String n) throws NamingException {
	rename(getNameParser(o).parse(o), getNameParser(n).parse(n));
    }

    public NamingEnumeration list(Name s) throws NamingException {
	throw new OperationNotSupportedException("list");
    }

    public NamingEnumeration list(String s) throws NamingException {
	return list(getNameParser(s).parse(s));
    }

    public NamingEnumeration listBindings(Name s) throws NamingException {
	throw new OperationNotSupportedException("listBindings");
    }

    public NamingEnumeration listBindings(String s) throws NamingException {
	return listBindings(getNameParser(s).parse(s));
    }

    public void destroySubcontext(Name s) throws NamingException {
	throw new OperationNotSupportedException("destroySubcontext");
    }

    public void destroySubcontext(String s) throws NamingException {
	destroySubcontext(getNameParser(s).parse(s));
    }

    public Context createSubcontext(Name s) throws NamingException {
	throw new OperationNotSupportedException("createSubcontext");
    }

    public Context createSubcontext(String s) throws NamingException {
	return createSubcontext(getNameParser(s).parse(s));
    }

    public Object lookupLink(Name s) throws NamingException {
	throw new OperationNotSupportedException("lookupLink");
    }

    public Object lookupLink(String s) throws NamingException {
	return lookupLink(getNameParser(s).parse(s));
    }

    public NameParser getNameParser(Name s) throws NamingException {
	throw new OperationNotSupportedException("getNameParser");
    }

    public NameParser getNameParser(String s) throws NamingException {
	throw new OperationNotSupportedException("getNameParser");
    }

    public Name composeName(Name s0, Name s1) throws NamingException {
	throw new OperationNotSupportedException("composeName");
    }

    public String composeName(String s0, String s1) throws NamingException {
	return composeName(getNameParser(s0).parse(s0),
			   getNameParser(s0).parse(s1)).toString();
    }

    public Object addToEnvironment(String s, Object o) throws NamingException {
	// Hashtable rejects null values, so a null value means removal; either way the previous value,
	// or null, is returned.
	if (o == null) return removeFromEnvironment(s);
	// Checked first so the message string is built only when a debug stream exists.
	if (debug())
	    debug("addToEnvironment", "" + s + " = " + o);
	return environment.put(s, o);
    }

    public Object removeFromEnvironment(String s) throws NamingException {
	debug("removeFromEnvironment", s);
	return environment.remove(s);
    }

    protected String getFromEnvironment(String s) {
	// A missing key gives null; a non-String value throws ClassCastException from the cast.
	String result = (String) environment.get(s);
	if (debug())
	    debug("getFromEnvironment", "" + s + " -> " + result);
	return result;
    }

    protected String getFromEnvironment(String s, String dft) {
	String result = (String) environment.get(s);
	if (result == null) result = dft;
	if (debug())
	    debug("getFromEnvironment", "" + s + " -> " + result);
	return result;
    }

    public Hashtable getEnvironment() throws NamingException {
	debug("getEnvironment", this);
	// Returns a copy, so callers cannot change this context's environment through it.
	return (Hashtable) environment.clone();
    }

    /**
     * Releases only the debug stream, leaving System.out and System.err open because they serve
     * the whole JVM.
     */
    public void close() throws NamingException {

	/** Double check that we haven't just confused
	 * System.out/err with our own PrintStream.
	 */

	if (_debug != null &&
	    _debug != System.err &&
	    _debug != System.out)
	    _debug.close();
    }

    public String getNameInNamespace() throws NamingException {
	throw new OperationNotSupportedException("getNameInNamespace");
    }

    public String toString() {
	// getNameInNamespace throws unless overridden, in which case Object's toString is used.
	try {
	    return _className + "@" + getNameInNamespace();
	}
	catch (NamingException e) {
	    return super.toString();
	}
    }

    // debug support

    public final void debug(String className, String method, Object info) {
    // No stream means no output; otherwise it prints "***", the class and method joined by a dot,
    // a colon, then the info, with null info shown as empty.
    if (_debug == null) return;
	    _debug.println("*** " + className + "." + method + ": "   +
			   (info == null ? "" : info.toString()));
    }

    public final boolean debug() {
    return _debug != null;
    }

    protected void debug(String method, Object info) {
	debug(_className, method, info);
    }

    /**
     * Key looked up in the environment, then as a system property, to choose the debug output.
     */
    public static final String DEBUG = "com.dralavik.jndi.debug";

    private String _className;

    private PrintStream _debug;
    /**
     * Static, so every context in the JVM that debugs to a file shares the stream opened by the
     * first one.
     */
    private static PrintStream _out = null;
}
