def greet(name):
    return "Hello, " + name + "!"


def shout(text):
    return text.upper()
