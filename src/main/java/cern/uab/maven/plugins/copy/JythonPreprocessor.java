/*
 * Rewrites Jython source so that text between a pair of $ signs inside a string literal becomes a
 * call to unicode(..., "iso-8859-1"), joined to the rest of the literal with +. preprocessBuffer
 * walks the source one character at a time with a state machine. It copies code and # comments
 * through unchanged and collects the body of each single-, double- or triple-quoted literal in a
 * QuotedString. It hands that body to dollarPreprocessString and then writes it back with
 * formString. preprocessJythonFile turns a URL, an absolute path or a classpath name into a reader
 * for the same scan, and preprocessJythonString feeds it a string.
 */
package cern.uab.maven.plugins.copy;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;

import org.springframework.core.io.Resource;

public class JythonPreprocessor {

	public StringBuffer preprocessJythonString(String source){
		return preprocessBuffer(new BufferedReader(new StringReader(source)));
	}
	
	/**
	 * Scans the source for quoted strings and rewrites the $..$ occurrences inside them.
	 */
	private StringBuffer preprocessBuffer(BufferedReader reader){
		int state = 1;
		char quote = 0;
		boolean error = false;
		QuotedString string = new QuotedString();
		StringWriter buffer = new StringWriter();

		try{
			BufferedWriter writer = new BufferedWriter(buffer);

			character_traversal:
				while(!error){
					int character = reader.read();
					if(character == -1){
						break;
					}

					char c = (char) character;

					// Cases that break fall through to the append below, which adds the character
					// to the literal body. Cases that continue have already written or dropped the
					// character.
					switch(state){
					case 1: // Not in a string
						// The opening quote is not written here, because formString adds the
						// quotes back once the literal closes.
						if('"' == c || '\'' == c){
							quote = c;
							string.string.setLength(0);
							state = 2;
							continue character_traversal;
						} else if('#' == c){
							state = 10;
							writer.write(c);
							continue character_traversal;
						} else {
							writer.write(c);
							continue character_traversal;
						}

					case 2: // Beginning possible triple quoted segment
						// The first character after the opening quote decides whether the literal
						// is empty or triple-quoted, so it joins the body only when it is not the
						// quote character.
						if('\\' == c){
							state = 3;
						} else if(quote == c){
							state = 5;
							continue;
						} else {
							state = 4;
						}
						break;

					case 3: // Escaped state of 4
						state = 4;
						break;

					case 4: // In a segment quoted by {"} or {'}
						if('\\' == c){
							state = 3;
						} else if(quote == c){
							state = 1;

							string.numQuotes = 1;
							string.quote = quote;
							string.leftQuote = true;
							string.rightQuote = true;

							if(!dollarPreprocessString(string)){
								error = true;
							} else {
								writer.write(string.formString());
								string.string.setLength(0);
							}

							continue;
						}
						break;

					case 5: // Two opening quotes read
						if(quote == c){
							state = 6;
							continue;
						} else if('#' == c){
							state = 10;
						} else {
							state = 1;
						}
						// Two quotes not followed by a third form an empty literal, which is
						// written as is together with the next character. A # in that position
						// starts a comment. For example, ''x writes ''x and returns to code.
						writer.write("" + quote + quote + c);
						continue;

					case 6: // In a segment quoted with 3 quotes
						if('\\' == c){
							state = 7;
						} else if(quote == c){
							state = 8;
							continue;
						}
						break;

					case 7: // Escaped state of 6
						state = 6;
						break;

					case 8: // One end quote in segment quoted with 3 quotes
						if(quote == c){
							state = 9;
							continue;
						} else if('\\' == c){
							state = 7;
						} else {
							state = 6;
						}
						// A lone quote inside a triple-quoted literal is kept as an escaped quote,
						// so the body of '''a'b''' becomes a\'b.
						string.append('\\');
						string.append(quote);
						break;

					case 9: // Two end quotes in segment quoted with 3 quotes
						if(quote == c){
							state = 1;

							string.numQuotes = 3;
							string.quote = quote;
							string.leftQuote = true;
							string.rightQuote = true;

							if(!dollarPreprocessString(string)){
								error = true;
							} else {
								writer.write(string.formString());
								string.string.setLength(0);
							}
							continue;
						} else if('\\' == c){
							state = 7;
						} else {
							state = 6;
						}
						// Two quotes followed by anything but a third quote are both kept escaped,
						// so the body of '''a''b''' becomes a\'\'b.
						string.append('\\');
						string.append(quote);
						string.append('\\');
						string.append(quote);
						break;

					case 10: // '#' comment encountered
						// Quotes inside a comment are copied as plain text until the newline ends
						// the comment.
						if('\n' == c){
							state = 1;
						}

						writer.write(c);
						continue;
					}

					/// handle appending character which is not continued
					string.append(c);
				}
			// An empty literal at the very end is still written.
			if(state == 5){
				writer.write("" + quote + quote);
			}
			// Closing the BufferedWriter flushes it into the StringWriter. Without this, the tail
			// of the output would be missing from the returned buffer.
			writer.close();

			// A source that ends inside a literal, after a backslash in one, or after one or two
			// closing quotes of a triple-quoted literal is rejected.
			if((2 <= state && state <= 4) || (6 <= state && state <= 9)){
				throw new RuntimeException("Bad jython file format, unbalanced quotes found; ");
			}

		} catch(FileNotFoundException ex){
			throw new RuntimeException("Error while opening template file: " + ex.getMessage());
		} catch (IOException e) {
			throw new RuntimeException("Input output excepion while processing template: "
					+ e.getMessage());
		} finally {
			// The input is closed on every way out, a rejected source included.
			try {
				reader.close();
			} catch (IOException e) {
				// Nothing is lost: the input was only read.
			}
		}

		return buffer.getBuffer();
	}
	
	/**
	 * Preprocesses the specified .jy template.
	 * 
	 * @param theFilePath the string of the file
	 */
	public StringBuffer preprocessJythonFile(String theFilePath){
		
		// The path is tried first as a URL. Only when that throws MalformedURLException is it
		// treated as a file: absolute paths are checked on disk, and relative ones are resolved
		// through PathMatchingResourceLoader.
		if(theFilePath != null && !theFilePath.equals("")){
			URL theUrl = null;
			File theSourceFile = null;
			BufferedReader theBufferReader = null;
			try{
				theUrl = new URL(theFilePath);
			} 
			catch (MalformedURLException e) {
				try{
					theSourceFile = new File(theFilePath);
					if(theSourceFile.isAbsolute()){
						if(theSourceFile.exists()){
							theUrl = theSourceFile.toURI().toURL();

						} else{
							throw new RuntimeException("Jython Preprocessor: specified local file is not found: " + theFilePath);
						}
					} 
					else {
						Resource resource = PathMatchingResourceLoader.loadResource(theFilePath);
						if(resource.exists()) {
							theUrl = resource.getURL();
						}
						else{
							throw new RuntimeException("Jython Preprocessor: specified local file is not found: " + theFilePath);
						}
					}
				} catch(NullPointerException npe){
					npe.printStackTrace();
					throw new RuntimeException("No file is specified to be preprocessed");
				}
				catch(MalformedURLException mue){
					mue.printStackTrace();
					throw new RuntimeException("Failed to convert to URL: " + theSourceFile.getAbsolutePath());
				}
				catch(IOException ioe){
					ioe.printStackTrace();
					throw new RuntimeException("IOException trying to get the URL of the file: " + theSourceFile.getAbsolutePath());
				}
			}
			try{
				// preprocessBuffer closes this reader in its finally block.
				theBufferReader = new BufferedReader(new InputStreamReader(theUrl.openStream()));
			} catch (IOException e) {
				e.printStackTrace();
				throw new RuntimeException("Jython Preprocessor: Failed to preprocess URL resource. " +
						"IO Exception erased while reading the Url: " + theUrl.toString());
			}
			
			return preprocessBuffer(theBufferReader);

		}
		else{
			throw new RuntimeException("Jython Preprocessor: no file is specified to be preprocessed (empty)");
		}

	}

	/**
	 * Carries out the state machine which scans $..$ occurrences.
	 */
	public boolean dollarPreprocessString(QuotedString string){
		int state = 1;
		int length = string.string.length();
		StringBuffer buffer = new StringBuffer();
		String quotes = string.getQuotes();

		// Each $ toggles between literal text and expression text: the opening $ closes the
		// literal and starts unicode(, and the closing $ ends the call and reopens the literal.
		// With quote ' and body a$x$b, the output is a'+ unicode(x, "iso-8859-1") +'b, which
		// formString wraps to 'a'+ unicode(x, "iso-8859-1") +'b'.
		for(int i = 0; i < length; i++){
			char c = string.string.charAt(i);
			switch(state){
			case 1: // Normal state
				if('$' == c){
					state = 2;

					// A $ as the first character would leave an empty literal before the +, so the
					// left quote is dropped instead.
					if(i == 0){
						string.leftQuote = false;
						buffer.append("unicode(");
					} else {
						buffer.append(
								quotes +
								"+ unicode(");
					}
				} else {
					buffer.append(c);
				}
				break;
			case 2: // Dollar scan state
				if('$' == c){
					state = 1;

					// In the same way, a closing $ as the last character clears rightQuote so that
					// no empty trailing literal is formed.
					if(i == length - 1){
						string.rightQuote = false;

						buffer.append(
								", \"iso-8859-1\")");
					} else {
						buffer.append(
								", \"iso-8859-1\")" +
										" +" + quotes);
					}
				} else {
					buffer.append(c);
				}
				break;
			}
		}

		// An odd number of $ signs throws. Otherwise the rewritten body replaces the original, so
		// the method either returns true or throws.
		if(state == 2) {
			throw new RuntimeException("Mismatching dollar signs in: " + string.string.toString());
		} else {
			string.string = buffer;
		}

		return true;
	}
	
	
}
