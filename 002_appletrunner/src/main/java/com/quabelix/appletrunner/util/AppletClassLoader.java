package com.quabelix.appletrunner.util;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Class loader of an applet that looks in the applet URLs before its parent, so that the classes and resources of
 * the applet win over those of the runner. The <code>java.*</code> classes always come from the parent.
 */
public class AppletClassLoader extends URLClassLoader {

	static {
		// Being parallel capable, getClassLoadingLock returns a lock per class name instead of the
		// loader itself.
		registerAsParallelCapable();
	}

	public AppletClassLoader(URL[] urls, ClassLoader parent) {
		super(urls, parent);
	}

	@Override
	protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		synchronized (getClassLoadingLock(name)) {
			Class<?> loadedClass = findLoadedClass(name);
			// java.* names are never looked up in the applet URLs. The JVM refuses to define them
			// in such a loader anyway.
			if (loadedClass == null && !name.startsWith("java.")) {
				try {
					loadedClass = findClass(name);
				} catch (ClassNotFoundException ex) {
					// Not in the applet URLs, ask the parent
				}
			}
			if (loadedClass == null) {
				loadedClass = getParent().loadClass(name);
			}
			if (resolve) {
				resolveClass(loadedClass);
			}
			return loadedClass;
		}
	}

	@Override
	public URL getResource(String name) {
		// Applet URLs are searched first. super.getResource then asks the parent before this
		// loader's URLs.
		URL resource = findResource(name);
		return resource != null ? resource : super.getResource(name);
	}
}
