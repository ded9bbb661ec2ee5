# Stand-in for nose 1.3.7, which no registry here serves: only run(argv), as test_runner.py calls
# it. Each file named in argv[1:] is imported with its folder on sys.path; its unittest.TestCase
# tests and its module-level functions named test* run with unittest's text runner.
import imp
import inspect
import os
import sys
import unittest


def run(argv):
    loader = unittest.TestLoader()
    suite = unittest.TestSuite()
    for path in argv[1:]:
        folder = os.path.dirname(os.path.abspath(path))
        if folder not in sys.path:
            sys.path.insert(0, folder)
        name = os.path.splitext(os.path.basename(path))[0]
        module = imp.load_source(name, path)
        suite.addTests(loader.loadTestsFromModule(module))
        for key, value in sorted(vars(module).items()):
            if key.startswith("test") and inspect.isfunction(value) and value.__module__ == name:
                suite.addTest(unittest.FunctionTestCase(value))
    return unittest.TextTestRunner(verbosity=2).run(suite).wasSuccessful()
