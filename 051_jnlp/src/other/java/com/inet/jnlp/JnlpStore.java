/*
 * Keeps one shared registry of JNLP launch descriptions keyed by id, creating each on first
 * request. The synchronized getStore methods lazily build the singleton and, for an unknown id,
 * assemble a description with all permissions, two Java version entries, the main jar, any extra
 * resources and the main class. Later calls with a known id return the store unchanged.
 */
package com.inet.jnlp;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JnlpStore {

	private static JnlpStore store;

	private Map<String, JnlpDescription> descriptors;

	private JnlpStore () {
		descriptors = new HashMap<String, JnlpDescription>();
	}

	public static synchronized JnlpStore getStore(String id,
			String mainjar, String mainclass) {

		// The short form passes module-opening VM arguments and leaves the heap sizes and extra
		// resources null.
		StringBuilder vm_args = new StringBuilder();
		//required for modules
		vm_args.append("--add-opens=java.base/java.net=ALL-UNNAMED ");
		vm_args.append("--add-opens=java.base/java.security=ALL-UNNAMED ");
		vm_args.append("--add-exports=java.base/sun.net.www.protocol.jar=ALL-UNNAMED ");
		vm_args.append("--add-opens=java.desktop/sun.awt.shell=ALL-UNNAMED ");
		vm_args.append("--add-exports=java.desktop/sun.print=ALL-UNNAMED ");
		
		return getStore(id, mainjar, mainclass, null, null, vm_args.toString(), null);
	}

	public static synchronized JnlpStore getStore(String id,
			String mainjar, String mainclass, String minheap, String maxheap, String vm_args, List<JnlpResource> resources) {

		if (store == null) {
			store = new JnlpStore();
		}

		// Only the first call per id takes effect, so a different jar, class or argument set for
		// an existing id is ignored.
		if (store.getDescriptor(id) == null) {
			store.initialize(id, mainjar, mainclass, minheap, maxheap, vm_args, resources);
		}

		return store;
	}

	private void initialize(String id,
			String mainjar, String mainclass, String minheap, String maxheap, String vm_args, List<JnlpResource> resources) {

		JnlpDescription descriptor = new JnlpDescription(id);
		descriptor.addPermission("<all-permissions/>");
		// Both version entries share the heap and VM arguments and are listed with 17 before 11.
		descriptor.addResource(new J2SEDescription("17*", minheap, maxheap, vm_args));
		descriptor.addResource(new J2SEDescription("11*", minheap, maxheap, vm_args));
		descriptor.addResource(new JarResource(mainjar, true, false));
		if(resources != null) {
			for(JnlpResource res: resources) {
				descriptor.addResource(res);
			}
		}
		descriptor.setApplication(new JnlpApplication(mainclass));

		descriptors.put(id, descriptor);
	}

	public JnlpDescription getDescriptor(String id) {
		return descriptors.get(id);
	}

}
