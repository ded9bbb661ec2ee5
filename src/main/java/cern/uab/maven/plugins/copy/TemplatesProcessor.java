package cern.uab.maven.plugins.copy;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.python.core.Py;
import org.python.core.PyException;
import org.python.core.PyList;
import org.python.core.PyString;
import org.python.core.PySystemState;
import org.python.util.PythonInterpreter;

/**
 * Implements processing of jython templates of any extension type.
 * Calls Jython Preprocessor which carries out conversion to the
 * format, which is understandeble by the Jython.
 */
public class TemplatesProcessor {

    /**
     * One shared instance and interpreter, so globals and sys.path changes persist across every
     * processTemplate call in the JVM.
     */
    private static TemplatesProcessor mySelf = null;

    protected PythonInterpreter interpreter = null;

    private TemplatesProcessor(){
          interpreter = new PythonInterpreter();
    }

    public static TemplatesProcessor getInstance(){
        if(mySelf == null) {
            mySelf = new TemplatesProcessor();
        }
        return mySelf;
    }

    /**
     * Processes the template by applying jython templates transformation
     * format to standard Python code
     *
     * @param template the template file
     * @return true when the template was executed
     * @throws IOException
     */
    public boolean processTemplate(File template, Object... params) throws IOException {

        try{
            String script = processScript(template);
            StringBuffer processedRules = new JythonPreprocessor().preprocessJythonString(script);
            if(processedRules == null){
                throw new RuntimeException("Can't load the template: " + template.getAbsolutePath());
            }
            interpreter.exec(processedRules.toString());
            return true;

        } catch(PyException e){
            // A script stopped by a thread interrupt counts as executed, not as a failure.
            if(e.getCause() instanceof InterruptedException) {
                return true;
            }
            throw e;
        }
    }

    private String processScript(File scriptFile) throws IOException {
        // Line endings are rewritten to System.lineSeparator, and a final line without one gains
        // it.
        try (BufferedReader input = new BufferedReader(new FileReader(scriptFile))) {

            StringBuffer resultScript = new StringBuffer();
            String line;
            while ((line = input.readLine()) != null) {
                processScriptLine(line, scriptFile.getParentFile());
                resultScript.append(line + System.lineSeparator());
            }
            return resultScript.toString();
        }
    }

    // Extracts the imported module name; the name is not used yet
    private void processScriptLine(String line, File baseDir) {
        String importFileName = null;
        if (line.startsWith("import")) {
            importFileName = line.substring("import".length(), line.length()).trim();
        } else if (line.startsWith("from")) {
            int importIdx = line.indexOf("import");
            if (importIdx > 0) {
                importFileName = line.substring("from".length(), importIdx).trim();
            }
        }
    }

    /**
     * Checks the path of the specified folder. and if it is not part of
     * PySystemState, appends it.
     *
     * @param folder
     */
    public void addSystemPath(File folder){
        // Non-directories are ignored. Duplicates are detected by exact absolute-path string, so
        // another spelling of the same folder is added again.
        if (!folder.isDirectory()) {
            return;
        }
        PySystemState state = interpreter.getSystemState();
        PyString path = Py.newString(folder.getAbsolutePath());
        if(!state.path.contains(path)){
            state.path.append(path);
        }
    }

    /**
     * Returns the interpreter's own path list, not a copy; changes to it affect later imports.
     */
    public PyList getSystemPath(){
        PySystemState state = interpreter.getSystemState();
        return state.path;
    }
}
