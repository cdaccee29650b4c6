package com.ibm.contest.shared;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * File and stream helpers.
 */
public final class FileUtilities {
	public static final File CURRENT_WORKING_DIR = new File(System.getProperty("user.dir"));

	private static final int DEFAULT_BUFFER_SIZE = 8192;

	private FileUtilities() {
	}

	/** Copies the bytes of from into to, replacing its content. */
	public static void copyFile(File from, File to) throws IOException {
		final InputStream in = new FileInputStream(from);
		try {
			final OutputStream out = new FileOutputStream(to);
			try {
				copyStream(in, out, 0);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/** Creates dir and its parents unless it is a directory already. */
	public static void mkdirIfNotExisting(File dir) throws IOException {
		if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
			throw new IOException("could not create directory " + dir);
		}
	}

	/**
	 * Copies in to out up to the end of in. Closes neither stream.
	 *
	 * @param bufSize	buffer size; 0 or less means a default size
	 */
	public static void copyStream(InputStream in, OutputStream out, int bufSize) throws IOException {
		final byte[] buf = new byte[(bufSize > 0) ? bufSize : DEFAULT_BUFFER_SIZE];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
	}

	/** Deletes f if it can; a file that cannot be deleted now is deleted at exit. Never throws. */
	public static void attemptToDeleteFile(File f) {
		try {
			if (f.exists() && !f.delete()) {
				f.deleteOnExit();
			}
		} catch (SecurityException e) {
			// nothing more to try
		}
	}

	/** Reads in to its end and closes it. */
	public static byte[] inputStreamToByteArray(InputStream in) throws IOException {
		try {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			copyStream(in, out, 0);
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	/**
	 * Adds to out the files in dir whose extension (without the dot) is in extensions, leaving out
	 * names in excluded. With recurse, sub-directories (other than excluded ones) are searched too.
	 */
	public static void getFilesInDir(File dir, boolean recurse, Set<String> excluded, Set<String> extensions,
			Collection<File> out) throws IOException {
		final File[] files = dir.listFiles();
		if (files == null) {
			throw new IOException("could not read directory " + dir);
		}
		for (File f : files) {
			final String name = f.getName();
			if (excluded.contains(name)) {
				continue;
			}
			if (f.isDirectory()) {
				if (recurse) {
					getFilesInDir(f, true, excluded, extensions, out);
				}
			} else {
				final int dot = name.lastIndexOf('.');
				if (dot >= 0 && extensions.contains(name.substring(dot + 1))) {
					out.add(f);
				}
			}
		}
	}

	/** Renames from to to, replacing to if it exists. */
	public static void forceRename(File from, File to) throws IOException {
		if (from.renameTo(to)) {
			return;
		}
		if (!from.exists()) {
			throw new IOException("could not rename " + from + ": it does not exist");
		}
		if (to.exists() && !to.delete()) {
			throw new IOException("could not replace " + to);
		}
		if (!from.renameTo(to)) {
			throw new IOException("could not rename " + from + " to " + to);
		}
	}

	/** Adds each line of f, trimmed, to lines; blank lines are skipped. */
	public static void readFile(File f, Collection<String> lines) throws IOException {
		final BufferedReader reader = new BufferedReader(new FileReader(f));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.length() > 0) {
					lines.add(line);
				}
			}
		} finally {
			reader.close();
		}
	}

	/**
	 * Walks each of dirs recursively and maps every file name that filter accepts to the set of
	 * directories that directly hold such a file. Sub-directories are walked whatever the filter
	 * says. Directories that cannot be listed are added to unreadableDirs.
	 */
	public static Map<String, Set<File>> mapFilesToDirectories(List<File> dirs, FileFilter filter,
			List<File> unreadableDirs) {
		final Map<String, Set<File>> result = new HashMap<String, Set<File>>();
		for (File dir : dirs) {
			mapFilesInDir(dir, filter, unreadableDirs, result);
		}
		return result;
	}

	private static void mapFilesInDir(File dir, FileFilter filter, List<File> unreadableDirs,
			Map<String, Set<File>> result) {
		final File[] files = dir.listFiles();
		if (files == null) {
			unreadableDirs.add(dir);
			return;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				mapFilesInDir(f, filter, unreadableDirs, result);
			} else if (filter.accept(f)) {
				Set<File> holders = result.get(f.getName());
				if (holders == null) {
					holders = new HashSet<File>();
					result.put(f.getName(), holders);
				}
				holders.add(dir);
			}
		}
	}
}
