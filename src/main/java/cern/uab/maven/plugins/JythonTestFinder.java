/*
 * Finds Python test scripts under a base directory, keeping only files named Test*.py; the scan
 * runs lazily on the first getFiles call and its result is cached.
 */
package cern.uab.maven.plugins;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.maven.shared.utils.io.DirectoryScanner;

public class JythonTestFinder {
	private List<File> files;
	private File basedir;

	public JythonTestFinder(File basedir) {
		super();
		this.basedir = basedir;
	}

	public List<File> getFiles() {
		// A null list means no scan yet; later calls return the same list.
		if (files == null) {
			scan();
		}
		return files;
	}

	private void scan() {
		DirectoryScanner scanner = new DirectoryScanner();
		scanner.setBasedir(basedir);
		scanner.scan();

		files = new ArrayList<File>();
		for (String test : scanner.getIncludedFiles()) {
			File f = new File(basedir, test);
			// The check uses the bare file name and is case-sensitive, so "TestFoo.py" matches but
			// "test_foo.py" does not.
			if (f.getName().startsWith("Test") && f.getName().endsWith(".py")) {
				files.add(f);
			}
		}
	}
}
