// Stand-in for the unavailable outside library com.glide.util: only the members this project calls.
package com.glide.util;

public final class ClassUtil {

    private ClassUtil() {
    }

    /** A new instance of the named class through its no-argument constructor, or null after logging. */
    public static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            Log.error("Could not create an instance of " + className, e);
            return null;
        }
    }
}
