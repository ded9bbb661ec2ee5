/*
 * Runs JythonTestMojo end to end against a temporary Maven-style target folder. Each test writes
 * Python sources under classes and test-classes, builds the mojo with its private fields set by
 * reflection, and calls execute. A passing run returns normally and a failing Python test raises
 * MojoExecutionException. A name filter narrows which files run, and skipTests returns before any
 * site-packages folder is made.
 */
package cern.uab.maven.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.maven.plugin.MojoExecutionException;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JythonTestMojoTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private File target;

	@Before
	public void createProject() throws Exception {
		// Every test starts with an empty classes folder and one passing test file, so the filter
		// and skip cases have a passing file beside the failing one.
		target = temp.newFolder("target");
		new File(target, "classes").mkdirs();
		write("test-classes/TestPass.py", "def test_pass():\n    assert 1 + 1 == 2\n");
	}

	private void write(String path, String content) throws Exception {
		FileUtils.writeStringToFile(new File(target, path), content, StandardCharsets.UTF_8);
	}

	/** The mojo with its parameters set as Maven sets them. */
	private JythonTestMojo mojo(String test, boolean skipTests) throws Exception {
		JythonTestMojo mojo = new JythonTestMojo();
		set(mojo, "target", target);
		set(mojo, "sitePackages", new File(target, "site-packages"));
		set(mojo, "test", test);
		set(mojo, "skipTests", skipTests);
		return mojo;
	}

	/**
	 * Writes a private field by name because the mojo is built here without Maven's injection; a
	 * renamed field makes getDeclaredField throw NoSuchFieldException.
	 */
	private static void set(Object object, String name, Object value) throws Exception {
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(object, value);
	}

	@Test
	public void passingTestsUseModulesOfClasses() throws Exception {
		write("classes/mojo_shapes.py", "def square(x):\n    return x * x\n");
		// The test module imports mojo_shapes from classes, so this passes only if both folders
		// are importable together.
		write("test-classes/TestShapes.py", "from mojo_shapes import square\n\ndef test_square():\n    assert square(3) == 9\n");
		mojo(null, false).execute();
	}

	@Test
	public void failingTestFailsTheBuild() throws Exception {
		write("test-classes/TestFail.py", "def test_fail():\n    assert 1 + 1 == 3\n");
		MojoExecutionException e = assertThrows(MojoExecutionException.class, () -> mojo(null, false).execute());
		assertEquals("Some tests failed.", e.getMessage());
	}

	@Test
	public void filterRunsOnlyMatchingFiles() throws Exception {
		write("test-classes/TestFail.py", "def test_fail():\n    assert 1 + 1 == 3\n");
		// With the filter Pass only TestPass.py should run, so the failing TestFail.py next to it
		// must not break the build.
		mojo("Pass", false).execute();
	}

	@Test
	public void skipTestsRunsNothing() throws Exception {
		write("test-classes/TestFail.py", "def test_fail():\n    assert 1 + 1 == 3\n");
		mojo(null, true).execute();
		assertFalse(new File(target, "site-packages").exists());
	}
}
