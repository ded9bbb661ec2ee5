/*
 * Resolves a resource name or Spring location pattern through PathMatchingResourcePatternResolver,
 * using the current thread's context class loader, and returns the first match. A name with no
 * match, a resolver IOException, or a first match that does not exist each end in a
 * RuntimeException, so callers never receive null.
 */
package cern.uab.maven.plugins.copy;

import java.io.IOException;

import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

public class PathMatchingResourceLoader {
	
	
	public static Resource loadResource(String resourceName){
		Resource[] resources=null;
        PathMatchingResourcePatternResolver patternResolver = new PathMatchingResourcePatternResolver(Thread.currentThread().getContextClassLoader());
        try {
			resources = patternResolver.getResources(resourceName);
			
			if ((resources==null)||(resources.length==0))
              throw new RuntimeException("The required resource '"+resourceName+"' was not found.");
			
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException("The required resource '"+resourceName+"' could not be resolved.", e);
		}
        
        if ((resources!=null)&&(resources[0]!=null)&&(resources[0].exists()))
		      return (resources[0]);
		    else
		      throw new RuntimeException("The required resource '"+resourceName+"' does not exist.");
        
	}
}
