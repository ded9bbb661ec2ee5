# Written into site-packages by JythonTestMojo and run through TemplatesProcessor: runs the
# Test*.py files of target/test-classes with nose and leaves the outcome in test_result.
from java.io import File
from java.lang import System
from cern.uab.maven.plugins import JythonTestFinder
from cern.uab.maven.plugins.copy import TemplatesProcessor

testClasses = File(System.getProperty("target_folder"), "test-classes")
processor = TemplatesProcessor.getInstance()
processor.addSystemPath(File(System.getProperty("site_packages"), "nose-1.3.7"))
processor.addSystemPath(testClasses)

import nose

testFilter = System.getProperty("test_filter")
tests = [f.getAbsolutePath() for f in JythonTestFinder(testClasses).getFiles() if testFilter in f.getName()]
System.setProperty("test_result", str(nose.run(argv=["nosetests"] + tests)))
