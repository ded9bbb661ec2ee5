import unittest

from greeting import greet, shout


class GreetingTest(unittest.TestCase):

    def test_greet(self):
        self.assertEqual("Hello, World!", greet("World"))

    def test_shout(self):
        self.assertEqual("HI", shout("hi"))
