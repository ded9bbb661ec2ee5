/*
 * Checks how JythonPreprocessor rewrites Python source: a $name$ inside a string literal is cut
 * out of the literal and joined back as a unicode(name, "iso-8859-1") call. Code, comments and
 * other literals stay as they are. Odd dollar counts, unclosed quotes, an empty file name and a
 * missing file raise RuntimeException.
 */
package cern.uab.maven.plugins.copy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JythonPreprocessorTest {
	private static final String UNICODE_Y = "unicode(y, \"iso-8859-1\")";

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private final JythonPreprocessor preprocessor = new JythonPreprocessor();

	private String preprocess(String source) {
		return preprocessor.preprocessJythonString(source).toString();
	}

	@Test
	public void dollarExpressionsInLiteralsBecomeUnicodeCalls() {
		// When the expression sits at the start or end of the literal, no empty string piece is
		// left: '$y$ b' becomes the call followed by +' b'.
		assertEquals("x = \"a \"+ " + UNICODE_Y + " +\" b\"\n", preprocess("x = \"a $y$ b\"\n"));
		assertEquals("x = " + UNICODE_Y + " +' b'\n", preprocess("x = '$y$ b'\n"));
		assertEquals("x = \"a \"+ " + UNICODE_Y + "\n", preprocess("x = \"a $y$\"\n"));
		// Inside triple quotes the apostrophe of it's comes out with a backslash before it, as the
		// expected text shows.
		assertEquals("x = '''it\\'s '''+ " + UNICODE_Y + "\n", preprocess("x = '''it's $y$'''\n"));
	}

	@Test
	public void codeAndCommentsPassUnchanged() {
		// Dollars and quotes after # are comment text, and an escaped quote, empty literals and a
		// triple-quoted literal are all copied unchanged.
		String source = "x = y$ # costs $5, 'each'\nprint 'it\\'s', '', \"\"\"a\"\"\", x\nz = \"\"";
		assertEquals(source, preprocess(source));
	}

	@Test
	public void oddDollarsAndUnclosedQuotesAreRejected() {
		assertThrows(RuntimeException.class, () -> preprocess("x = \"a $y b\"\n"));
		assertThrows(RuntimeException.class, () -> preprocess("x = 'abc\n"));
		// A triple-quoted literal closed by only two quotes counts as unclosed.
		assertThrows(RuntimeException.class, () -> preprocess("x = \"\"\"abc\"\""));
	}

	@Test
	public void filesAreFoundByAbsolutePathAndClasspathLocation() throws Exception {
		String expected = "name = \"World\"\ngreeting = \"Hello \"+ unicode(name, \"iso-8859-1\")\n";
		File template = new File(getClass().getResource("/template.py").toURI());
		assertEquals(expected, preprocessor.preprocessJythonFile(template.getAbsolutePath()).toString());
		// The classpath: prefix looks the name up among resources, which must give the same text
		// as the absolute path.
		assertEquals(expected, preprocessor.preprocessJythonFile("classpath:template.py").toString());
	}

	@Test
	public void emptyNameAndMissingFileAreRejected() {
		String missing = new File(temp.getRoot(), "missing.py").getAbsolutePath();
		assertThrows(RuntimeException.class, () -> preprocessor.preprocessJythonFile(""));
		assertThrows(RuntimeException.class, () -> preprocessor.preprocessJythonFile(missing));
	}
}
