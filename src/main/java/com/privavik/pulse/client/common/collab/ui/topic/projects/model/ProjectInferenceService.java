/*
 * Derives a project name when a memento stores none. For working set items it uses the factory
 * attributes; for certain team provider projects it uses the comma-separated reference. Both
 * methods return null when no rule applies.
 */
package com.privavik.pulse.client.common.collab.ui.topic.projects.model;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.ui.IMemento;

public class ProjectInferenceService {

	public static String inferProjectNameFromFactory(IMemento memento) {
	    String factoryId = memento.getString("factoryID");
	    if("org.eclipse.ui.internal.model.ResourceFactory".equals(factoryId)) {
	        String path = memento.getString("path");
	        if (path != null) {
	            // With path "/MyProj/src/A.java" the first segment is "MyProj".
	            IPath xpath = new Path(path);
	            if (xpath.segmentCount() >= 1) {
	                return xpath.segment(0);
	            }
	        }
	    }

	    if("org.eclipse.jdt.ui.PersistableJavaElementFactory".equals(factoryId)) {
	        String elementId = memento.getString("elementID");
	        // For elementID "=MyProj" the name is "MyProj"; an ID without the leading "=" gives no
	        // name.
	        if(elementId != null && elementId.startsWith("=")) {
	            return elementId.substring(1);
	        }
	    }
	    
	    if("org.eclipse.pde.ui.elementFactory".equals(factoryId)) {
	        String keySpec = memento.getString("org.eclipse.pde.workingSetKey");
	        if(keySpec != null) {
	            return keySpec;
	        }
	    }

	    return null;
	}

    public static String inferProjectNameFromReference(String providerID, IMemento memento) {
        String reference = memento.getString("reference");
        if(reference == null) {
            return null;
        }
        if ("org.eclipse.team.svn.core.svnnature".equals(providerID)
               || "org.eclipse.team.cvs.core.cvsnature".equals(providerID)
               || "org.tigris.subversion.subclipse.core.svnnature".equals(providerID)) {
            // The third comma-separated field is the name: "a,b, Proj" splits into three parts and
            // gives "Proj". Fewer than three fields, or a blank third field, gives null.
            String parts[] = reference.split(",");
            if(parts.length < 3) {
                return null;
            }
            String projectName = parts[2].trim();
            if(projectName.length() > 0) {
                return projectName;
            }
        }
        return null;
    }
}
