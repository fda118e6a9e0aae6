package com.dralavik.jndi.cda.cli;

import com.dralavik.jndi.cda.CDAConstants;

import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Reader;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;

/** Model CLI command for reading & parsing. */
public abstract class Parser implements Command {
	
	/** Parser handler that contributes to overall command behavior. */
  public interface Handler {
  	/** Extends {@link DirContext#createSubcontext(String, Attributes)}. */
  	public void createSubcontext(String name, Attributes attributes)
  		throws NamingException;
  		
    /** Extends {@link DirContext#destroySubcontext(String)}. */
  	public void destroySubcontext(String name)
  		throws NamingException;
  		
    /** Extends {@link DirContext#modifyAttributes(String, int, Attributes)}. */
  	public void modifyAttributes(String name, int op, Attributes attributes)
  		throws NamingException;
  		
  	/** 
  	 * Called when a naming exception is encountered. If the handler throws
  	 * the exception parsing consequently aborts.
  	 */
  	public void error(NamingException exception, String name)
  		throws NamingException;
  		
  	/**
  	 * Called when a naming exception is encountered. A handler can
  	 * decide whether to display a warning message or to ignore the
  	 * exception entirely.
  	 */
  	 public void warning(NamingException exception, String name)
  	 	throws NamingException;
  }
  
  /** 
   * The parser handler provides default functionality by applying corresponding
   * context method to each handled event.
   */
  public static class DefaultHandler implements Handler {
  	/** Creates handler with one maximum erroneous iteration. */
  	public DefaultHandler() {
  		super();
  	}
  	
  	/** Sets target directory context. */
  	public void setContext(DirContext c) { ctxt = c; }
  	
  	/** Sets output stream for rendering verbose messages. */
  	public void setOutputStream(PrintStream p) { out = p; }
  	
  	/** 
  	 * Sets maximum number of erroneous iterations. Set negative value
  	 * to ignore errors entirely. Default value is 1. 
  	 */
  	public void setMaxErrors(int max) { errors = max; }
  	
  	/** Returns maximum number of erroneous iterations. */
  	public int getMaxErrors() { return errors; }
  	
  	/**
  	 * Count handled calls, including those run without a context or whose failure was downgraded
  	 * to a warning.
  	 */
  	public long getCreated() { return created; }
  	public long getDestroyed() { return destroyed; }
  	public long getModified() { return modified; }
  	
  	/** Extends {@link DirContext#createSubcontext(String, Attributes)}. */
  	public void createSubcontext(String name, Attributes attributes) 
  		throws NamingException
  	{
  		if (ctxt != null) {
  			Context c = null;
  			try { c = ctxt.createSubcontext(name, attributes); }
  			catch (NamingException excp) { error(excp, name); }
  			finally {
  				// A failed close is only a warning and never counts against the error limit.
  				if (c != null) {
  					try { c.close(); }
  					catch (NamingException excp) { warning(excp, name); }
  				}
  			}
  		}
  		// Also reached when error() downgraded the failure; only a thrown error skips the count.
  		++created;
  	}
  	
    /** Extends {@link DirContext#destroySubcontext(String)}. */
  	public void destroySubcontext(String name) throws NamingException {
  		if (ctxt != null) {
  			try { ctxt.destroySubcontext(name); }
  			catch (NamingException excp) { error(excp, name); }
  		}
  		++destroyed;
  	}
  	
    /** Extends {@link DirContext#modifyAttributes(String, int, Attributes)}. */
  	public void modifyAttributes(
  		String name,
  		int mod,
  		Attributes attributes
  	) throws NamingException {
  		if (ctxt != null) {
  			try { ctxt.modifyAttributes(name, mod, attributes); }
  			catch (NamingException excp) { error(excp, name); }
  		}
  		++modified;
  	}

  	/** 
  	 * Default handler throws the exception if there are no attempts left.
  	 * Otherwise the exception is treated as {@link #warning warning}.
  	 */
  	public void error(NamingException exception, String name)
  		throws NamingException
  	{
  		// Counts down from the limit and throws only when it reaches exactly zero. With the
  		// default 1 the first error aborts; with 3 the first two become warnings and the third
  		// throws. A negative start never reaches zero.
  		if (--errors == 0) { throw exception; }
  		warning(exception, name);
  	}
  		
  	/** Default handler logs the warning. */	
  	public void warning(NamingException exception, String name) {
  		if (out != null)
  			out.println("\t*** Warning: " + name + ": " + exception);
  	}
  	
  	/**
  	 * Read failures are printed inline and never reach error().
  	 */
  	protected void dump(String title, String name, Attributes attributes) {
  		if (out == null) return; // speed-up
  		out.println("===== " + title + " =====");
  		out.println(name);
  		try {
  			NamingEnumeration a = attributes.getAll();
  			while (a.hasMore()) out.println(a.next());
  		} catch (NamingException excp) { out.println(excp); }
  		out.println("=====");
  	}
  	
  	protected DirContext ctxt;
  	protected int errors = 1;
  	protected PrintStream out;
  	protected long created = 0L;
  	protected long destroyed = 0L;
  	protected long modified = 0L;
  }
  
  /** 
   * Forward reference handler creates each node without attributes and adds
   * the attributes one by one. Distinguished name attributes that refer to
   * nodes not defined yet are written to the forward writer in LDIF notation
   * instead.
   */
  public static class ForwardReferenceHandler extends DefaultHandler {
  	/** Creates default handler. */
  	public ForwardReferenceHandler() {
  		super();
  	}
  	
  	/** Sets forward information writer. */
  	public void setForwardWriter(PrintWriter w) { writer = w; }
  	
  	/** Returns number of handled forward references. */
  	public long getForwarded() { return forwarded; }

  	/** Extends {@link DirContext#createSubcontext(String, Attributes)}. */
  	public void createSubcontext(String name, Attributes attributes) 
  		throws NamingException
  	{
  		dump("createSubContext", name, attributes);
  		if (ctxt != null) {
  			DirContext c = null;
  			// Fetched lazily, at most once per node, only when a reference must be deferred.
  			DirContext s = null; // schema  			
  			NamingEnumeration a = null;
  			try {
  				// Created bare so each attribute is added on its own, and one failing reference
  				// does not block the rest.
  				c = ctxt.createSubcontext(name, null);
  				// True once the "dn:" header for this node has been written.
  				boolean flush = false;
  				a = attributes.getAll();
  				while (a.hasMore()) {
  					Attribute attribute = (Attribute)a.next();
  					try {
  						Attributes el = new BasicAttributes();
  						el.put(attribute);
  						c.modifyAttributes("", DirContext.ADD_ATTRIBUTE, el);
  					} catch (NameNotFoundException excp) {
  						// Without a forward writer a reference cannot be deferred, so it is
  						// handled as an ordinary error.
  						if (writer == null) { error(excp, name); continue; }
  						if (s == null) {
  							s = c.getSchema("");
  						}
  						String id = attribute.getID();
  						Attribute a1 = s.getAttributes(id).get("syntax");
  						// Only DN-syntax attributes are deferred; a missing name under any other
  						// syntax is an error.
  						if (!CDAConstants.SYNTAX_DN.equals(a1.get())) { 
  							error(excp, name); continue; 
  						}
  						// Display header prior first write.
  						if (!flush) { 
  							// Counts nodes with deferred attributes, not individual attributes.
  							flush = true; ++forwarded;
  							writer.print("dn: ");
  							writer.println(name);
  						}
  						// Each deferred attribute becomes one LDIF "add" block listing all its
  						// values, ended by "-".
  						writer.print("add: ");
  						writer.println(id);
  						for (int i = 0; i < attribute.size(); ++i) {
  							writer.print(id);
  							writer.print(": ");
  							writer.println(attribute.get(i).toString());
  						}
  						writer.println("-");
  					} catch (NamingException excp) { error(excp, name); }
  				}
  				// A blank line ends this node's change record.
  				if (flush) writer.println();
  			} catch (NamingException excp) { error(excp, name); }
  			finally { 
  				// Each close failure is only a warning, so the remaining resources still get
  				// closed.
  				if (a != null) { 
  					try { a.close(); }
  					catch (NamingException excp) { warning(excp, ""); }
  					a = null;
  				}
  				if (c != null) {
  					try { c.close(); }
  					catch (NamingException excp) { warning(excp, ""); }
  				}
  				if (s != null) {
  					try { s.close(); }
  					catch (NamingException excp) { warning(excp, ""); }
  				}
  			}
  		}
  		++created;
  	}
  	
  	protected PrintWriter writer;
  	protected long forwarded = 0L;
  }
  
  public void setHandler(Handler h) { handler = h; }

  public abstract void parse(Reader r) throws IOException, NamingException;
  
  protected void createSubcontext(String name, Attributes attrs)
    throws NamingException
  {
    if (handler != null) { handler.createSubcontext(name, attrs); }
  }
  
  protected void destroySubcontext(String name)
    throws NamingException
  {
    if (handler != null) { handler.destroySubcontext(name); }
  }
  
  protected void modifyAttributes(String n, int m, Attributes a)
    throws NamingException
  {
    if (handler != null) { handler.modifyAttributes(n, m, a); }
  }
  
  /** Base implementation reads first argument as file name. */
  public void execute(DirContext tree, String[] parameters)
    throws NamingException
  {
    String file = null;
    Reader r = null;
    try {
      // parameters[0] is the command name, so one element means no file was given and input comes
      // from stdin, shown as "-".
      if (parameters.length == 1) { // read from stdin
        file = "-";
        r = new InputStreamReader(System.in);
      } else if (parameters.length == 2) { // read file
        file = parameters[1];
        r = new FileReader(file);
      } else {
      	System.out.println(new StringBuffer()
      		.append("\t*** Error: ")
      		.append(parameters[0])
      		.append(" [<filename>]")
      		.toString());
        return;
      }
      // Replaces any handler set earlier; its limit of 1 makes the first naming failure abort the
      // parse and land in the catch below.
      DefaultHandler remote = new DefaultHandler();
      remote.setContext(tree);
      remote.setOutputStream(System.out);
      setHandler(remote);
      parse(r);
      System.out.println(new StringBuffer()
      	.append("\tCreated nodes: ")
      	.append(remote.getCreated())
      	.toString());
      System.out.println(new StringBuffer()
      	.append("\tDestroyed nodes: ")
      	.append(remote.getDestroyed())
      	.toString());
      System.out.println(new StringBuffer()
      	.append("\tModified nodes: ")
      	.append(remote.getModified())
      	.toString());
    } catch (Exception e) {
    	System.out.println(new StringBuffer()
    		.append("\t*** Error: ")
    		.append(parameters[0])
    		.append(" ")
    		.append(file)
    		.append(": ")
    		.append(e)
    		.toString());
    } finally {
      // For stdin this also closes System.in.
      if (r != null) { 
      	try { r.close(); r = null; } 
      	catch (IOException e) {
   	  		System.out.println(new StringBuffer()
    	  		.append("\t*** Warning: ")
    	  		.append(parameters[0])
    	  		.append(" ")
    	  		.append(file)
    	  		.append(": ")
    	  		.append(e)
    	  		.toString());
    	  }
      }
    }
  }
  
  protected Handler handler;
}
