/*
 * Looks up Registry instances by name in a static Hashtable; unknown names give null.
 */
package unnamed;

import java.util.Hashtable;

/**
 * 注册表实现类
 * 
 */
public final class Registry {
	public Registry() {
		new Hashtable();
	}

	public static Registry lookup(String name) {
		return (Registry) registry.get(name);
	}

	public static Hashtable registry = new Hashtable();

}
