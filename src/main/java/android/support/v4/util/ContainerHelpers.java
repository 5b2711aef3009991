package android.support.v4.util;

/**
 * Null-safe equality used by the collection views of MapCollections.
 */
class ContainerHelpers {
	public static boolean equal(Object a, Object b) {
		return a == b || (a != null && a.equals(b));
	}
}
