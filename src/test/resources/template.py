name = "World"
greeting = "Hello $name$"
