/*
 * Keeps an ordered list of classpath entries that can be built from a string, extended one entry
 * or a whole directory of jars at a time, merged with another list, or copied. The list can be
 * turned back into a string joined by the platform path separator, or into a URLClassLoader.
 * Entries keep the order they were added in, and duplicates are kept.
 */
package com.ibm.contest.shared;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Expandable representation of classpath.
 */
public class Classpath implements Cloneable
{

    private static final String CLASSPATH_SEPERATOR = System.getProperty("path.separator");

    private List<File> files = new LinkedList<File>();

    @Override
    public Object clone() {
        final Classpath other;
        try {
            other = (Classpath) super.clone();
        } catch(CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
        // super.clone() copies only the list reference, so a new list is made and later adds do
        // not reach the original; the File objects stay shared.
        other.files = new LinkedList<File>(files);
        return other;
    }

    public Classpath() {
    }

    /**
     * Create classpath from string form and current dir.
     * May throw if a path element does not exist. Missing element is reason enough
     * to skip further processing.
     *
     * @param cpString classpath in string form
     * @param currentDir current dir, needed to resolve relative paths in classpath
     * @throws FileNotFoundException
     */
    public Classpath(final String cpString, final File currentDir)
    throws FileNotFoundException
    {
        // Splits only on ';', whatever separator getString uses; StringTokenizer drops empty
        // tokens, so ";;" adds nothing.
        final StringTokenizer tokenizer = new StringTokenizer(cpString, ";");

        // collect entries by position
        while(tokenizer.hasMoreTokens()) {
            final String entry = tokenizer.nextToken().trim();

            File file = new File(entry);
            // Relative entries are resolved against currentDir, not the JVM working directory:
            // "lib/a.jar" with currentDir /work becomes /work/lib/a.jar.
            if (!file.isAbsolute()) {
                file = new File(currentDir, entry);
            }

            // Checking is on, so the first bad entry throws and the half-built object is
            // discarded.
            addElement(file, true);
        }
    }

    /**
     * Return string form, or <code>null</code> if there are no entries.
     * Existence check is not performed.
     *
     * @return string form of jar file list
     */
    public String getString() {
        if (files.isEmpty()) {
            return null;
        }

        final StringBuffer buf = new StringBuffer();

        final Iterator<File> itor = files.iterator();
        // The empty case returned above, so next() always has an element and the loop ends at the
        // last one.
        for(;;) {
            final File file = itor.next();

            buf.append(file.toString());

            if (itor.hasNext()) {
                buf.append(CLASSPATH_SEPERATOR);
            }
            else {
                return buf.toString();
            }
        }
    }

    private static final JarFilter JAR_FILTER = new JarFilter();
    private static final class JarFilter implements FilenameFilter {
        public boolean accept(File dir, String name) {
            return name.endsWith(".jar");
        }
    }

    public void addElement(File element, boolean check)
    throws FileNotFoundException
    {
        // An entry passes if it is a directory or an existing file whose name ends in ".jar"; so
        // "x.zip" or a missing path throws, unless check is false.
        if (check && !element.isDirectory() && (!element.isFile() || !JAR_FILTER.accept(null, element.getName())))
        {
            throw new FileNotFoundException("illegal or non-existing component of classpath: " + element);
        }
        files.add(element);
    }

    public void addElement(File element)
    throws FileNotFoundException
    {
        addElement(element, true);
    }

    public void addAllJars(File dir)
    throws FileNotFoundException
    {
        final File[] jars = dir.listFiles(JAR_FILTER);
        // listFiles returns null when dir is not a directory or cannot be read; the order of the
        // jars is not fixed.
        if (jars==null) {
            throw new FileNotFoundException("not a readable directory: " + dir);
        }
        if (jars.length==0) {
            throw new FileNotFoundException("no *.jar file found in " + dir);
        }

        for(int i=0; i<jars.length; i++) {
            files.add(jars[i]);
        }
    }

    public void addCurrentDir() {
        files.add(new File("."));
    }

    public void add(Classpath other) {
        files.addAll(other.files);
    }

    private static final class LoaderCreator implements PrivilegedAction<URLClassLoader> {

        final URL[] urls;

        LoaderCreator(final URL[] urls) {
            this.urls = urls;
        }

        public URLClassLoader run() {
            // Uses the loader of Classpath as parent, so classes are looked up there before the
            // listed URLs.
            return new URLClassLoader(urls, Classpath.class.getClassLoader());
        }
    }

    public ClassLoader getClassLoader()
    throws MalformedURLException
    {
        final URL[] urls = new URL[files.size()];
        final Iterator<File> itor = files.iterator();
        int i=0;
        while(itor.hasNext()) {
            // File.toURL ends a URL with '/' for an existing directory, which URLClassLoader needs
            // to read it as a directory and not as a jar.
            urls[i++] = itor.next().toURL();
        }

        return AccessController.doPrivileged(new LoaderCreator(urls));
    }

}
