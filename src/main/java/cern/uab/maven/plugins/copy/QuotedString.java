/*
 * Holds one string literal while JythonPreprocessor rewrites it: the body without its quotes, the
 * quote character, and how many of that character delimit the literal. The fields are
 * package-private and set directly by the preprocessor. formString rebuilds the literal and puts
 * the quote run on each side only while leftQuote or rightQuote is true.
 */
package cern.uab.maven.plugins.copy;

public class QuotedString {
    StringBuffer string;
    char quote;

    int numQuotes;
    boolean leftQuote;
    boolean rightQuote;

    public QuotedString(){
        string = new StringBuffer();
        quote = '\0';
        numQuotes = 0;
        leftQuote = true;
        rightQuote = true;
    }

    public void append(char c){
        string.append(c);
    }

    /**
     * getQuotes returns the delimiter run alone, for example three ' characters for a
     * triple-quoted literal. dollarPreprocessString uses it to reopen the literal around each
     * expression.
     */
    public String getQuotes(){
        StringBuffer temp = new StringBuffer(numQuotes);
        for(int i = 0; i < numQuotes; i++){
            temp.append(quote);
        }
        return temp.toString();
    }

    public String formString(){
        StringBuffer temp = new StringBuffer();

        if(leftQuote){
            for(int i = 0; i < numQuotes; i++){
                temp.append(quote);
            }
        }
        temp.append(string);
        if(rightQuote){
            for(int i = 0; i < numQuotes; i++){
                temp.append(quote);
            }
        }
        return temp.toString();
    }

}
