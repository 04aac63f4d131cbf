package com.elvivo.neomobile.utils;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import dalvik.system.BaseDexClassLoader;
import dalvik.system.DexFile;
import dalvik.system.PathClassLoader;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class DexUtils {
	/**
	 * Lists classes whose names start with packageName and are assignable to interfaceOrClass,
	 * including that type itself. On the phone they come from the PathClassLoader's dex files;
	 * under any other class loader, from the package's folders on the class path.
	 */
	public static <T> List<Class<? extends T>> findSubclasses(Context context, Class<T> interfaceOrClass, String packageName) {
		ArrayList<Class<? extends T>> classes = new ArrayList<>();
		ClassLoader classLoader = context.getClassLoader();
		if (!(classLoader instanceof PathClassLoader)) {
			// A folder may be listed twice (by a loader and its parent): each class counts once.
			Set<String> names = new TreeSet<>();
			try {
				Enumeration<URL> folders = classLoader.getResources(packageName.replace('.', '/'));
				while (folders.hasMoreElements()) {
					URL folder = folders.nextElement();
					String[] files = "file".equals(folder.getProtocol()) ? new File(folder.toURI()).list() : null;
					for (String file : files != null ? files : new String[0]) {
						if (file.endsWith(".class")) {
							names.add(packageName + "." + file.substring(0, file.length() - ".class".length()));
						}
					}
				}
				for (String name : names) {
					addIfAssignable(classLoader, name, interfaceOrClass, classes);
				}
			} catch (Exception e) {
				Log.e("Dex", "", e);
			}
			return classes;
		}
		PathClassLoader pathClassLoader = (PathClassLoader) classLoader;

		List<DexFile> dexFiles = new ArrayList<>();
		Exception pathClassLoaderException = null;
		Exception baseDexClassLoaderException = null;

		try {
			// Try Old method.
			Field pathListField = PathClassLoader.class.getDeclaredField("mDexs");
			pathListField.setAccessible(true);
			dexFiles = Arrays.asList((DexFile[]) pathListField.get(pathClassLoader));
		} catch (Exception e) {
			pathClassLoaderException = e;
		}
		// Used only when the first layout yields no dex files.
		if (dexFiles.size() == 0) {
			try {
				// Try New method.
				Field pathListField = BaseDexClassLoader.class.getDeclaredField("pathList");
				pathListField.setAccessible(true);
				Object pathList = pathListField.get(pathClassLoader);
				Field dexElementsField = pathList.getClass().getDeclaredField("dexElements");
				dexElementsField.setAccessible(true);
				Object[] dexElements = (Object[]) dexElementsField.get(pathList);
				// The field is looked up on the first element, so at least one element is needed.
				Field dexFileField = dexElements[0].getClass().getDeclaredField("dexFile");
				dexFileField.setAccessible(true);
				for (Object element : dexElements) {
					dexFiles.add((DexFile) dexFileField.get(element));
				}
			} catch (Exception e) {
				baseDexClassLoaderException = e;
				Crashlytics.logException(baseDexClassLoaderException);
			}
		}
		// Nothing found: the cause from each attempt is logged.
		if (dexFiles.size() == 0) {
			if (pathClassLoaderException != null) {
				Crashlytics.logException(pathClassLoaderException);
			}
			if (baseDexClassLoaderException != null) {
				Crashlytics.logException(baseDexClassLoaderException);
			}
		}

		for (DexFile dexFile : dexFiles) {
			try {
				Enumeration<String> entries = dexFile.entries();
				while (entries.hasMoreElements()) {
					String key = entries.nextElement();
					// Plain string prefix, so packages sharing the prefix also match.
					if (!key.startsWith(packageName)) {
						continue;
					}
					addIfAssignable(pathClassLoader, key, interfaceOrClass, classes);
				}
			} catch (Exception e) {
				Log.e("Dex", "", e);
			}
		}
		return classes;
	}

	/**
	 * Loads the class name and keeps it if it is assignable to interfaceOrClass. A class that fails
	 * to load is logged and skipped, so the others are still listed.
	 */
	private static <T> void addIfAssignable(ClassLoader classLoader, String name, Class<T> interfaceOrClass, List<Class<? extends T>> classes) {
		try {
			final Class loadedClass = classLoader.loadClass(name);
			if (interfaceOrClass.isAssignableFrom(loadedClass)) {
				classes.add(loadedClass);
			}
		} catch (Exception e) {
			Log.e("Dex", "", e);
		}
	}
}
