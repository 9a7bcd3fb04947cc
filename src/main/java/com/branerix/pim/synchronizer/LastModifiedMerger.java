package com.branerix.pim.synchronizer;

/**
 * Takes the object modified last, the first one on a tie
 *
 * @param <T> generic type which represents the objects which will be synchronized
 */
public class LastModifiedMerger<T extends ISynchronizable> implements IMerger<T> {

	public T merge(T[] objects) {
		T merged = null;
		for (T object : objects) {
			// Strictly after, so on equal times the earlier slot wins; getLastModified must not be
			// null.
			if (object != null && (merged == null || object.getLastModified().after(merged.getLastModified()))) {
				merged = object;
			}
		}
		return merged;
	}
}
