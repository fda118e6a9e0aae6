/*
 * Finds the manifest of the classpath entry that contains a given class. Entries of
 * java.class.path are tried in order. For a JAR file, the JAR is opened and, if it holds the
 * class's resource path, its manifest is returned. For a directory that holds the .class file, its
 * META-INF/MANIFEST.MF is read. The no-argument form searches for this class itself and caches its
 * Class object in a static field; main prints that manifest's main attributes.
 */
package com.dralavik.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public abstract class MyManifest
{
    public static Manifest getMyManifest(Class cls) {
        // Turns com.dralavik.util.MyManifest into com/dralavik/util/MyManifest.class, the form
        // used both as a JAR entry name and as a path under a class directory.
        return getMyManifest(cls.getName().replace('.', '/') + ".class");
    }// getMyManifest


    public static Manifest getMyManifest() {
        // Loads this class by name on the first call and reuses the cached Class on later calls.
        return getMyManifest((myManifestClass == null ?
         (myManifestClass = loadClass("com.dralavik.util.MyManifest")) :
          myManifestClass));
          
    }// getMyManifest


    private static Manifest getMyManifest(String cls) {
        // Entries are tried in classpath order, so the first entry that contains the class decides
        // the result.
        StringTokenizer st = new StringTokenizer(System.getProperty("java.class.path"), File.pathSeparator);

        // The catch belongs to each loop pass, so an entry that throws, such as an unreadable JAR,
        // is skipped and the next entry is tried.
        while(st.hasMoreTokens()) try
        {
            File f = new File(st.nextToken());

            if (f.isFile()) {
                JarFile jf = null;

                try
                {
                    jf= new JarFile(f);
                    if (jf.getJarEntry(cls) != null) {
                        Manifest localManifest = jf.getManifest();
                        // The returned manifest is null for a JAR that has none; the finally block
                        // still closes the JAR on this return path.
                        return localManifest;
                    }
                } finally {
                    if (jf != null) try
                    {
                        jf.close();
                    } catch (IOException localIOException2) {
                    }
                }
                // A JAR without the class goes straight to the next entry and skips the directory
                // check below.
                continue;
            }

            // Anything that is not a plain file is treated as a class directory; a path that does
            // not exist simply fails this check.
            if (new File(f, cls).isFile())
            {
                f = new File(f, "META-INF/MANIFEST.MF");
                if (f.canRead()) {
                    return new Manifest(new FileInputStream(f));
                }
                // A directory that holds the class but has no readable manifest ends the search
                // with null, and later entries are not tried.
                return null;
            }

        }
        catch(Exception ex) {}

        return null;
    }// getMyManifest


    public static void main(String[] args) throws Exception {
        Manifest manifest = getMyManifest();

        if (manifest != null) {
            Attributes attrs = manifest.getMainAttributes();

            for (Iterator it = attrs.keySet().iterator(); it.hasNext(); ) {
                Attributes.Name entry = (Attributes.Name)it.next();
                String val = attrs.getValue(entry);

                System.out.println(entry + ": " + val);
            }// for
        }
    }// main


    static Class loadClass(String cls) {
        try
        {
            return Class.forName(cls);
        }
        catch(ClassNotFoundException ex) {
            // Turns the checked ClassNotFoundException into an Error, so callers need no handler
            // for it.
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }// loadClass

    static Class myManifestClass;
}
