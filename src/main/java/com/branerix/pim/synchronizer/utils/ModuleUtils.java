package com.branerix.pim.synchronizer.utils;

import com.branerix.pim.synchronizer.IModule;

import java.util.List;

/**
 * Rules on the read-only state of modules
 */
public final class ModuleUtils {

	private ModuleUtils() {
	}

	/**
	 * @return true when the module is the only one of the modules that is not read-only
	 */
	public static boolean modIsOnlyNotReadOnly(IModule<?> module, IModule<?>[] modules) {
		// A read-only module is never the only writer, even when every other module is read-only
		// too.
		if (module.isReadOnly()) {
			return false;
		}
		// Modules are compared by identity, so an equal but distinct instance counts as another
		// module.
		for (IModule<?> other : modules) {
			if (other != module && !other.isReadOnly()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @return true when exactly one module is not read-only
	 */
	public static boolean isOneWaySynchronization(List<? extends IModule<?>> modules) {
		int notReadOnly = 0;
		for (IModule<?> module : modules) {
			if (!module.isReadOnly()) {
				notReadOnly++;
			}
		}
		// With no writer at all the result is false, just as with two writers.
		return notReadOnly == 1;
	}
}
