/*
 * Builds a temporary tree of Python and text files and checks that JythonTestFinder, searching
 * from the root, returns only the two Test-prefixed .py files, one of them in a subfolder.
 */
package cern.uab.maven.plugins;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JythonTestFinderTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void keepsTestPythonFilesInSubFoldersToo() throws Exception {
		File top = temp.newFile("TestTop.py");
		temp.newFolder("sub");
		File nested = temp.newFile("sub/TestNested.py");
		temp.newFile("helper.py");
		temp.newFile("testLower.py");
		temp.newFile("TestNotes.txt");
		// Both sides become sets, so the order the finder returns files in doesn't matter, only
		// which files it returns.
		assertEquals(new HashSet<File>(Arrays.asList(top, nested)),
				new HashSet<File>(new JythonTestFinder(temp.getRoot()).getFiles()));
	}
}
