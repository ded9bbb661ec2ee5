/*
 * Maven goal, bound to the test phase, that runs Python tests through Jython. It publishes the
 * test filter and the output folders as JVM system properties. It then prepares a site-packages
 * folder by unpacking the bundled nose archive and copies compiled classes into test-classes. Next
 * it extracts test_runner.py from the plugin's classpath and runs it with the shared
 * TemplatesProcessor. Success is read back from the test_result system property after the script
 * returns, so the script and this goal pass data to each other only through JVM-wide properties.
 */
package cern.uab.maven.plugins;

import cern.uab.maven.plugins.copy.TemplatesProcessor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecution;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugin.descriptor.PluginDescriptor;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.plugins.annotations.ResolutionScope;
import org.apache.maven.project.MavenProject;
import org.apache.maven.settings.Settings;

@Mojo(name="rp-test", defaultPhase = LifecyclePhase.TEST, requiresDependencyResolution = ResolutionScope.TEST)
public class JythonTestMojo extends AbstractMojo {
	@Parameter( defaultValue = "${basedir}" )
	protected File basedir;
	@Parameter(defaultValue = "${session}", readonly = true)
	private MavenSession session;
	@Parameter( defaultValue = "${project}", readonly = true )
	private MavenProject project;
	@Parameter( defaultValue = "${mojoExecution}", readonly = true )
	private MojoExecution mojo;
	@Parameter( defaultValue = "${plugin}", readonly = true )
	private PluginDescriptor plugin;
	@Parameter(defaultValue = "${settings}", readonly = true)
	private Settings settings;
	@Parameter(defaultValue = "${project.build.directory}", readonly = true)
	private File target;
	@Parameter(defaultValue = "${project.build.directory}/site-packages", readonly = true)
	private File sitePackages;
	
	@Parameter(property="test")
	private String test;
	@Parameter(property="skipTests", defaultValue="false")
	private boolean skipTests;

    public void execute()
        throws MojoExecutionException, MojoFailureException
    {
        // skipTests is bound to the skipTests property, so -DskipTests stops the goal before any
        // property is set or any file is written.
        if(skipTests) {
        	System.out.println("Skip uab jython test execution.");
        	return;
        }
        
        // Properties rejects null values, so an absent -Dtest is stored as an empty filter instead
        // of failing with a NullPointerException.
        if(test == null) { 
        	test = "";
        }
        
        // These properties are set for the whole JVM and stay set after the goal returns.
        System.getProperties().setProperty("test_filter", test);
        System.getProperties().setProperty("target_folder", target.getAbsolutePath());
        System.getProperties().setProperty("site_packages", sitePackages.getAbsolutePath());
        
        System.setProperty("registryLocation", "uab.xml.tmp");
        
        try {
			prepareTestEnvironment();
			
			TemplatesProcessor templatesProcessor = TemplatesProcessor.getInstance();
			File testRunner = getResourceAsFile("/test_runner.py");
			// The runner goes through the same $..$ preprocessing as any template before the
			// interpreter executes it. A Python error raised by the script propagates out and is
			// wrapped below.
			boolean result = templatesProcessor.processTemplate(testRunner);
			if(!result) {
				throw new MojoExecutionException("Template processor returns false.");
			}
			// parseBoolean(null) is false, so a script that never sets test_result fails the build
			// just like one that sets it to false. Only "true", in any letter case, passes.
			if(!Boolean.parseBoolean(System.getProperty("test_result"))) {
				throw new MojoExecutionException("Some tests failed.");
			}
        } catch(MojoExecutionException e) {
        	throw e;
        } catch(Exception e) {
        	e.printStackTrace();
        	throw new MojoExecutionException(e.getMessage());
        }
    }
    
    private void prepareTestEnvironment() throws IOException {
    	sitePackages.mkdirs();
    	deployNose();
    	
    	// copyDirectory merges the main classes into test-classes and overwrites files of the same
    	// name there.
    	FileUtils.copyDirectory(new File(target + File.separator + "classes"), new File(target + File.separator + "test-classes"));
    }
    
    private void deployNose() throws IOException {
    	// An existing folder with this name is taken as proof of an earlier unpack, so a rerun
    	// skips extraction. The skip only happens if the archive unpacks into a folder of exactly
    	// this name.
    	File destinationFolder = new File(sitePackages.getAbsoluteFile() + File.separator + "nose-1.3.7");
    	if(destinationFolder.exists()) {
    		System.out.println("skip nose package deploy");
    		return;
    	}
    	
		System.out.println("deploy nose package");
		TarArchiveInputStream is = new TarArchiveInputStream(new GzipCompressorInputStream(this.getClass().getResourceAsStream("/nose-1.3.7.tar.gz")));

		TarArchiveEntry entry;
		for (entry = is.getNextTarEntry(); entry != null; entry = is.getNextTarEntry()) {
			File destPath = new File(sitePackages.getAbsoluteFile() + System.getProperty("file.separator") + entry.getName());
			if (entry.isDirectory()) {
				destPath.mkdirs();
			} else {
				// No parent folders are made here, so a file entry needs its directory entry to
				// have come earlier in the archive.
				destPath.createNewFile();
				FileOutputStream fout = new FileOutputStream(destPath);
				// The buffer is sized from the entry header, and readFully fills it from the
				// current entry only, so each file is copied whole through memory.
				byte[] content = new byte[(int) entry.getSize()];
				IOUtils.readFully(is, content);
				fout.write(content);
				fout.close();
			}
		}
		is.close();
    }
    
    private File getResourceAsFile(String resourceName) throws IOException {
    	// copy the resource to the site-packages folder
    	File outputFile = new File(sitePackages.getAbsoluteFile() + System.getProperty("file.separator") + resourceName);
    	FileUtils.copyInputStreamToFile(this.getClass().getResourceAsStream(resourceName), outputFile);
    	
    	return outputFile;
    }
}
