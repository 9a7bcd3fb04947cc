package com.branerix.pim.synchronizer;

/**
 * Tells whether the copies of a key are to be deleted everywhere
 */
public final class SynchronizedObjectDeletedChecker {

	private SynchronizedObjectDeletedChecker() {
	}

	/**
	 * @return true when a slot is empty while another copy is synchronized: the object was removed
	 *         from that module
	 */
	public static <T extends ISynchronizable> boolean shouldDelete(T[] objects) {
		boolean empty = false;
		boolean synchronizedCopy = false;
		// A copy that is present but never synchronized does not count, so a new object next to an
		// empty slot is kept rather than deleted.
		for (T object : objects) {
			if (object == null) {
				empty = true;
			} else if (object.isSynchronized()) {
				synchronizedCopy = true;
			}
		}
		return empty && synchronizedCopy;
	}
}
