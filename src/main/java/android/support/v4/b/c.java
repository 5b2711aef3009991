package android.support.v4.b;

/**
 * Null-safe equality used by the collection views of d.
 */
class c {
	public static boolean a(Object a, Object b) {
		return a == b || (a != null && a.equals(b));
	}
}
