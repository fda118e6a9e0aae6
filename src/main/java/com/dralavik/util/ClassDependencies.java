/*
 * Lists the classes that a given class depends on, transitively, by parsing class files directly
 * rather than loading them. The search path is turned into an ordered array of directories and jar
 * files, including jars named in a jar manifest's Class-Path. load finds a class's bytes with
 * findClass and parses them in define into a set of internal names. It then recurses on every name
 * that no exclusion prefix matches, and a set of visited names stops repeat parsing and cycles.
 * Instances can be chained: a parent is asked first, and a child with no exclusion list uses its
 * parent's.
 */
package com.dralavik.util;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ClassDependencies {

    /**
     * Searches the running VM's class path, plus the boot class path when that property is set;
     * the given prefixes are added to the defaults.
     */
    public ClassDependencies (List exclude) {
	String classpath = System.getProperty(CLASS_PATH);
	String bootpath = System.getProperty(BOOT_PATH);
	if (bootpath != null)
	    classpath = classpath + File.pathSeparator + bootpath;
	init(classpath, exclude, null);
    }

    public ClassDependencies (String classpath, List exclude) {
	init(classpath, exclude, null);
    }

    /**
     * A null exclusion list makes every exclusion check go to the parent.
     */
    public ClassDependencies (String classpath, ClassDependencies parent) {
	init(classpath, null, parent);
    }

    private void init(String classpath, List exclude, ClassDependencies parent) {
	_parent = parent;
	if ( exclude == null)
	    _exclude = null;
	else {
	    // Defaults come first, then the caller's prefixes; each is matched with startsWith against
	    // slash-separated names, so "java/" matches "java/lang/String".
	    ArrayList excl = new ArrayList(java.util.Arrays.asList(DEFAULT_EXCLUDE));
	    excl.addAll(exclude);
	    _exclude = (String[])excl.toArray(new String[0]);
	}
	List paths = new ArrayList();
	Enumeration p = new StringTokenizer(classpath, File.pathSeparator);
	while (p.hasMoreElements())
	    addToClassPath(paths, new File(""), new File((String)p.nextElement()));
	// Order is kept, so an earlier entry wins when findClass looks up a name.
	_classpath = paths.toArray();
	_loadedClasses = new HashSet();
    }

    /**
     * A directory is added directly; a file is opened as a jar and its manifest Class-Path entries
     * are added recursively; anything unreadable or missing is dropped, with a warning only when
     * verbose.
     */
    private void addToClassPath(List paths, File parent, File loc) {
	if (loc.isDirectory()) {
	    if (!paths.contains(loc))
		paths.add(loc);
	} else if (loc.isFile()) {
	    try {
		JarFile jar = new JarFile(loc);
		if (!paths.contains(jar))
		    paths.add(jar);
		Manifest man = jar.getManifest();
		if (man != null) {
		    java.util.jar.Attributes attr = man.getMainAttributes();
		    String path = attr.getValue(MANIFEST_PATH);
		    if (path != null) {
			// Class-Path entries are separated by spaces.
			Enumeration p = new StringTokenizer(path, " ");
			while (p.hasMoreElements()) {
			    String pe = (String)p.nextElement();
			    // Entries resolve against the jar's own directory first: for lib/a.jar listing
			    // "b.jar" this tries lib/b.jar, then b.jar relative to the working directory.
			    File f = new File(loc.getParent(), pe);
			    if (!f.exists())
				f = new File(pe);
			    addToClassPath(paths, loc, f);
			}
		    }
		}
	    } catch (Exception exc) {
		if (_verbose) {
		    exc.printStackTrace();
		    System.err.println("*** warning: ignoring '"+
				       loc.getAbsolutePath() + "' (" + exc +
				       ") from '" +
				       parent.getAbsolutePath() + "'");
		}
	    }
	} else if (_verbose) {
	    System.err.println("*** warning: ignoring '" +
			       loc.getAbsolutePath() + "' from '" +
			       parent.getAbsolutePath() + "'");
	}
    }

    public void setVerbose(boolean verbose) {
	_verbose = verbose;
    }

    /**
     * Dotted names are converted to the slash form used inside class files, e.g. "com.x.Foo"
     * becomes "com/x/Foo". Names are printed only in verbose mode, so without it a successful run
     * prints nothing.
     */
    public void printDependencies(String classname, boolean all)
	throws ClassNotFoundException, IOException
    {
	classname = classname.replace('.', '/');

	load(classname, all);
    }


    private void load(String classname, boolean all)
	throws ClassNotFoundException, IOException
    {

	// Stops both re-parsing and infinite recursion on cyclic references.
	if (_loadedClasses.contains(classname))
	    return;

	// Check if we have a parent
	if (_parent != null) {
	    try {
		_parent.load(classname, all);
		return;
	    } catch (ClassNotFoundException exc) {
		// Only "this exact class is not in the parent" is swallowed; findClass uses the bare class
		// name as the message, so a failure on some deeper dependency has a different message and
		// propagates.
		if (!exc.getMessage().equals(classname))
		    throw exc;
	    }
	}

	InputStream in = findClass(classname);

	try {
	    // Marked before recursing so that a cycle such as A to B to A ends when B reaches A.
	    _loadedClasses.add(classname);
	    Set deps = define(new BufferedInputStream(in), all);

	    for (Iterator i = deps.iterator(); i.hasNext(); ) {
		String dep = (String)i.next();
		// The class itself can appear among its own dependencies when the whole constant pool is
		// scanned, so it is not printed.
		if (_verbose && !dep.equals(classname))
		    System.out.println("\t" + dep.replace('/', '.'));
	    }

	    for (Iterator i = deps.iterator(); i.hasNext(); )
		load((String)i.next(), all);
	} finally {
	    // The raw stream is closed even when parsing or a recursive load throws.
	    in.close();
	}
    }

    /**
     * Tries each path entry in order and returns the first open stream. A missing file raises an
     * IOException, which just moves on to the next entry. Names in war files are looked up under
     * WEB-INF/classes/.
     */
    private InputStream findClass(String classname)
	throws ClassNotFoundException, IOException
    {
	String filename = classname + ".class";

	for (int i=0; i<_classpath.length; i++) {

	    Object path = _classpath[i];

	    if (path instanceof File) {
		try {
		    File file = new File((File)path, filename);
		    FileInputStream in = new FileInputStream(file);
		    if (_verbose)
			System.out.println(classname.replace('/', '.') +
					   " =>\t" + path);
		    return in;
		} catch (IOException exc) {
		    continue;
		}
	    } else {
		// Every entry that is not a File was added as a JarFile, which is a ZipFile.
		ZipFile zip = (ZipFile)path;
		ZipEntry entry = null;
		if (zip.getName().endsWith(".war"))
		    entry = zip.getEntry("WEB-INF/classes/" + filename);
		else
		    entry = zip.getEntry(filename);
		if (entry != null) {
		    try {
			InputStream in = zip.getInputStream(entry);
			if (_verbose)
			    System.out.println(classname.replace('/', '.') +
					       " =>\t" + zip.getName());
			return in;
		    } catch (IOException exc) {
			continue;
		    }
		}
	    }
	}

	// The message is exactly the class name, which load compares against to tell a local miss from
	// a deeper failure.
	throw new ClassNotFoundException(classname);
    }

    /**
     * Reads the class-file layout in order; each section must be consumed completely before the
     * next can be read.
     */
    private Set define(InputStream in, boolean all)
	throws ClassNotFoundException, IOException
    {
	DataInputStream data = new DataInputStream(in);

	HashSet deps = new HashSet();

	// class file magic number
	if (data.readInt() != 0xcafebabe)
	    throw new ClassFormatError();

	// minor/major version numbers
	data.readShort();
	data.readShort();

	// constant pool
	short size = data.readShort();
	// Both arrays are indexed by constant-pool index, which starts at 1, so slot 0 stays empty.
	Short[] classForName = new Short[size];
	String[] utfpool = new String[size];

	for (int i=1; i<size; i++) {
	    byte tag = data.readByte();
	    switch (tag) {
	    case CONSTANT_UTF8:
		// readUTF reads a two-byte length followed by modified UTF-8, which is exactly how the
		// class file stores this entry.
		utfpool[i] = data.readUTF();
		break;

	    case CONSTANT_DOUBLE:
	    case CONSTANT_LONG:
		data.readLong();
		// Long and double entries take two pool slots, so the next index is skipped.
		i++;
		break;

	    case CONSTANT_FLOAT:
	    case CONSTANT_INTEGER:
		data.readInt();
		break;

	    case CONSTANT_CLASS:
		// Holds the index of the class's name entry, which is looked up in utfpool later.
		classForName[i] = new Short(data.readShort());
		break;

	    case CONSTANT_METHOD_HANDLE:
		data.readByte(); // skip reference_kind
		data.readShort(); // skip reference_index
		break;

	    case CONSTANT_NAME_TYPE:
	    case CONSTANT_DYNAMIC:
	    case CONSTANT_INVOKE_DYNAMIC:
		data.readShort(); // skip name_index
		data.readShort(); // skip descriptor_index
		break;

	    case CONSTANT_FIELD_REF:
	    case CONSTANT_INTERFACE_METHOD_REF:
	    case CONSTANT_METHOD_REF:
		data.readShort(); // skip class_index
		data.readShort(); // skip name_and_type_index
		break;

	    case CONSTANT_STRING:
	    case CONSTANT_METHOD_TYPE:
	    case CONSTANT_MODULE:
	    case CONSTANT_PACKAGE:
		data.readShort();
		break;

	    default:
		// An unknown tag has no known size, so the rest of the pool cannot be located.
		throw new ClassFormatError(i + " " + tag);
	    }
	}

	// access_flags, this_class, super_class
	data.skipBytes(2);
	// this_class is skipped, so the class is not listed as its own dependency here.
	data.skipBytes(2);
	short superClassIndex = data.readShort();
	// Zero means there is no superclass, as for java/lang/Object.
	if (superClassIndex > 0) {
	    // The lookup goes from class entry to name index to a UTF-8 internal name such as
	    // "java/lang/Object".
	    short nameIndex = (short)classForName[superClassIndex].intValue();
	    resolve(utfpool[nameIndex], deps);
	}

	short numInterfaces = data.readShort();
	for (int i=0; i<numInterfaces; i++) {
	    short intIndex = data.readShort();
	    short nameIndex = (short)classForName[intIndex].intValue();
	    resolve(utfpool[nameIndex], deps);
	}

	// fields
	short numFields = data.readShort();
	for (int i=0; i<numFields; i++) {

	    data.skipBytes(2); // access_flags
	    data.skipBytes(2); // name_index

	    short descIndex = data.readShort();
	    // A field descriptor such as "[Lcom/x/Foo;" yields com/x/Foo through resolve.
	    resolve(utfpool[descIndex], deps);

	    short numFieldAttr = data.readShort();
	    for (int j=0; j<numFieldAttr; j++) {
		data.skipBytes(2); // attribute_name_index
		int attLength = data.readInt();
		// Attributes are skipped by their four-byte length, so their contents are never parsed.
		data.skipBytes(attLength);
	    }
	}

	// methods
	short numMethods = data.readShort();
	for (int i=0; i<numMethods; i++) {

	    data.skipBytes(2); // access_flags
	    data.skipBytes(2); // name_index

	    short descIndex = data.readShort();
	    String desc = utfpool[descIndex];

	    if (desc == null)
		throw new ClassFormatError(""+descIndex);

	    resolve(desc, deps);

	    short numMethodAttr = data.readShort();
	    for (int j=0; j<numMethodAttr; j++) {
		short nameIndex = data.readShort();
		String att = utfpool[nameIndex];
		// An Exceptions attribute holds a four-byte length, a two-byte count and one class index
		// per thrown type; any other attribute is skipped by its length.
		if (att.equals("Exceptions")) {
		    data.readInt(); // length
		    short numExcept = data.readShort();
		    for (int k=0; k<numExcept; k++) {
			short classIndex = data.readShort();
			short nameIndex2 = classForName[classIndex].shortValue();
			resolve(utfpool[nameIndex2], deps);
		    }
		} else {
		    data.skipBytes(data.readInt());
		}
	    }
	}

	// With all, every class entry in the pool counts, which includes classes used only inside
	// method bodies and the class itself.
	if (all) {
	    for (int i=1; i<classForName.length; i++) {
		if (classForName[i] != null) {
		    resolve(utfpool[classForName[i].intValue()], deps);
		}
	    }
	}

	return deps;
    }

    /**
     * Accepts a descriptor or an internal name: arrays and L...; wrappers are peeled off, method
     * descriptors are split into parameters and return type, primitive codes are ignored, and
     * whatever remains is treated as a class name.
     */
    private void resolve(String sig, Set deps) {
	if (sig.length() == 0)
	    return;

	switch(sig.charAt(0)) {
	case '[':
	    resolve(sig.substring(1), deps);
	    break;
	case 'L':
	    resolve(sig.substring(1, sig.indexOf(';')), deps);
	    break;
	case '(':
	    // For "(I[Ljava/util/List;)V", the loop resolves "I", then "[Ljava/util/List;" (end moves
	    // to 1 at 'L', then to the ';' at 16), and finally the return type "V".
	    int i = sig.indexOf(')');
	    String params = sig.substring(1, i);
	    while (params.length() > 0) {
		int end = 0;
		while (params.charAt(end) == '[')
		    end++;
		if (params.charAt(end) == 'L')
		    end = params.indexOf(';', end);
		resolve(params.substring(0, end+1), deps);
		params = params.substring(end+1);
	    }
	    resolve(sig.substring(i+1), deps);
	    break;
	case 'Z':
	case 'B':
	case 'C':
	case 'D':
	case 'F':
	case 'I':
	case 'J':
	case 'S':
	case 'V':
	    break;
	default:
	    // Excluded names are dropped here, so they are neither printed nor searched.
	    if (!exclude(sig))
		deps.add(sig);
	}
    }

    /**
     * Prefixes come from this instance, or from the parent when this instance has none.
     */
    private boolean exclude(String classname) {
	if (_exclude == null)
	    return _parent.exclude(classname);
	for (int i=0; i<_exclude.length; i++)
	    if (classname.startsWith(_exclude[i]))
		return true;
	return false;
    }


    /**
     * Each prefix ends in a slash so that it matches whole package segments.
     */
    private static final String[] DEFAULT_EXCLUDE = {"java/", "javax/", "org/", "sun/", "com/sun/"};

    private static final String CLASS_PATH = "java.class.path";
    /**
     * When this property is absent, only java.class.path is searched.
     */
    private static final String BOOT_PATH = "sun.boot.class.path";
    private static final String MANIFEST_PATH = "Class-Path";


    /**
     * These are the constant-pool tag values of the class-file format.
     */
    private static final byte CONSTANT_UTF8 = 1;
    private static final byte CONSTANT_INTEGER = 3;
    private static final byte CONSTANT_FLOAT = 4;
    private static final byte CONSTANT_LONG = 5;
    private static final byte CONSTANT_DOUBLE = 6;
    private static final byte CONSTANT_CLASS = 7;
    private static final byte CONSTANT_STRING = 8;
    private static final byte CONSTANT_FIELD_REF = 9;
    private static final byte CONSTANT_METHOD_REF = 10;
    private static final byte CONSTANT_INTERFACE_METHOD_REF = 11;
    private static final byte CONSTANT_NAME_TYPE = 12;
    private static final byte CONSTANT_METHOD_HANDLE = 15;
    private static final byte CONSTANT_METHOD_TYPE = 16;
    private static final byte CONSTANT_DYNAMIC = 17;
    private static final byte CONSTANT_INVOKE_DYNAMIC = 18;
    private static final byte CONSTANT_MODULE = 19;
    private static final byte CONSTANT_PACKAGE = 20;


    private ClassDependencies _parent;
    /**
     * Holds File entries for directories and JarFile entries for archives, in search order.
     */
    private Object[] _classpath;
    private String[] _exclude;
    private Set _loadedClasses;
    private boolean _verbose;


    /**
     * Options come before class names. -classpath may repeat, and -exclude takes a package in
     * dotted form, so "com.acme" becomes "com/acme/". Unrecognised dash options are ignored. The
     * exit status is 0 on success, 1 for a class that cannot be found and -1 for any other error.
     */
    public static final void main(String[] argv) throws Exception {
	List classpaths = new ArrayList();
	List exclude = new ArrayList();
	boolean all   = false;
	boolean verbose = false;
	int i = 0;
	// The first argument not starting with a dash ends the options; the arguments after it are
	// class names.
	for ( ; i < argv.length && argv[i].charAt(0) == '-'; i++) {
	    if (argv[i].equals("-classpath")) {
		classpaths.add(argv[++i]);
	    } else if (argv[i].equals("-all")) {
		all = true;
	    } else if (argv[i].equals("-exclude")) {
		String e = argv[++i].replace('.', '/');
		if (!e.endsWith("/"))
		    e = e + "/";
		exclude.add(e);
	    } else if (argv[i].equals("-v")) {
		verbose = true;
	    }
	}

	ClassDependencies cd = null;

	if (!classpaths.isEmpty()) {
	    // The first path owns the exclusion list. Each later path becomes a child of the previous
	    // instance with no list of its own, so exclusion always resolves back to the first.
	    // Because load asks the parent first, the first -classpath is searched first.
	    cd = new ClassDependencies((String)classpaths.remove(0), exclude);
	    while (!classpaths.isEmpty())
		cd = new ClassDependencies((String)classpaths.remove(0), cd);
	} else {
	    cd = new ClassDependencies(exclude);
	}

	cd.setVerbose(verbose);

	try {
	    while (i < argv.length)
		cd.printDependencies(argv[i++], all);
	    System.exit(0);
	} catch (ClassNotFoundException exc) {
	    System.err.println(exc);
	    System.exit(1);
	} catch (Throwable t) {
	    t.printStackTrace(System.err);
	    System.exit(-1);
	}
    }
}
