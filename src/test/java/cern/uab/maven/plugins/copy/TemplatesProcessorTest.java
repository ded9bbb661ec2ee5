/*
 * Uses the TemplatesProcessor singleton, whose one Jython interpreter keeps state across calls.
 * Variables set by a processed template can be read back from it, and addSystemPath changes the
 * interpreter's sys.path that getSystemPath returns.
 */
package cern.uab.maven.plugins.copy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.python.core.Py;
import org.python.core.PyList;

public class TemplatesProcessorTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void templateRunsInTheSharedInterpreter() throws Exception {
		File template = new File(getClass().getResource("/template.py").toURI());
		TemplatesProcessor processor = TemplatesProcessor.getInstance();
		assertTrue(processor.processTemplate(template));
		// template.py builds greeting from name, so reading it back shows the template ran in this
		// same interpreter.
		assertEquals("Hello World", processor.interpreter.get("greeting").toString());
	}

	@Test
	public void addSystemPathAddsAFolderOnceAndIgnoresFiles() throws Exception {
		File folder = temp.newFolder();
		File file = temp.newFile();
		TemplatesProcessor processor = TemplatesProcessor.getInstance();
		processor.addSystemPath(folder);
		processor.addSystemPath(folder);
		processor.addSystemPath(file);
		PyList path = processor.getSystemPath();
		// Adding the folder twice leaves one entry, and a plain file adds none.
		assertEquals(1, path.count(Py.newString(folder.getAbsolutePath())));
		assertEquals(0, path.count(Py.newString(file.getAbsolutePath())));
	}
}
