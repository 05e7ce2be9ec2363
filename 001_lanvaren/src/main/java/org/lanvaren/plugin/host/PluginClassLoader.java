package org.lanvaren.plugin.host;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;

/**
 * A plugin's own classloader, one per plugin, built from the jars it is given.
 *
 * Its parent is an {@link ApiView} of the core classloader: the plugin API packages,
 * ActionResponse and the libraries the API signatures are made of are found in the core; other
 * core classes are invisible, and a plugin carries what else it needs in its own jars.
 */
final class PluginClassLoader extends URLClassLoader {

	static {
		// Lets different class names load in parallel, each under its own lock, rather than the
		// whole loader locking.
		registerAsParallelCapable();
	}

	static final Set<String> API_PACKAGES = Set.of(
			"org.lanvaren.plugin",
			"org.lanvaren.plugin.event",
			"org.lanvaren.plugin.serve",
			"org.lanvaren.plugin.decide");

	static final String ACTION_RESPONSE = "org.lanvaren.io.ActionResponse";

	/** The libraries whose classes the plugin's signatures are made of. */
	static final List<String> LIBRARY_PREFIXES = List.of(
			"com.typesafe.config.",
			"com.fasterxml.jackson.annotation.",
			"org.slf4j.",
			"io.micrometer.");

	PluginClassLoader(String id, URL[] jars, ClassLoader core) {
		// Delegation goes to the parent first, so a plugin jar cannot replace a visible API or
		// library class with its own copy.
		super("lanvaren-plugin-" + id, jars, new ApiView(core));
	}

	static boolean visible(String name) {
		for (String prefix : LIBRARY_PREFIXES) {
			if (name.startsWith(prefix)) {
				return true;
			}
		}
		// Nested classes such as ActionResponse$Builder are visible too.
		if (ACTION_RESPONSE.equals(name) || name.startsWith(ACTION_RESPONSE + "$")) {
			return true;
		}
		int dot = name.lastIndexOf('.');
		// Only the exact package counts: org.lanvaren.plugin.host.X has package
		// org.lanvaren.plugin.host, which is not listed. A name with no dot is never visible.
		return 0 < dot && API_PACKAGES.contains(name.substring(0, dot));
	}

	/**
	 * The parent the plugin's loader delegates to first: it answers from the core only for what
	 * {@link #visible(String)} names, and otherwise only with JDK classes. It finds no resources.
	 */
	private static final class ApiView extends ClassLoader {

		static {
			registerAsParallelCapable();
		}

		private final ClassLoader core;

		ApiView(ClassLoader core) {
			// The platform loader is asked before findClass, so JDK platform classes resolve
			// without reaching the core.
			super("lanvaren-plugin-api", ClassLoader.getPlatformClassLoader());
			this.core = core;
		}

		@Override
		protected Class<?> findClass(String name) throws ClassNotFoundException {
			if (PluginClassLoader.visible(name)) {
				return core.loadClass(name);
			}
			/* anything else is served only if it is a class of a named module in the boot layer */
			Class<?> jdk;
			try {
				jdk = ClassLoader.getSystemClassLoader().loadClass(name);
			} catch (ClassNotFoundException | LinkageError e) {
				throw new ClassNotFoundException(name);
			}
			Module module = jdk.getModule();
			// Classes on the class path sit in the unnamed module, so they are refused here.
			if (module.isNamed() && (ModuleLayer.boot() == module.getLayer())) {
				return jdk;
			}
			throw new ClassNotFoundException(name
					+ " is not part of the plugin API - a plugin carries it in its own jar");
		}

		@Override
		protected URL findResource(String name) {
			return null;
		}

		@Override
		protected Enumeration<URL> findResources(String name) throws IOException {
			return Collections.emptyEnumeration();
		}
	}
}
