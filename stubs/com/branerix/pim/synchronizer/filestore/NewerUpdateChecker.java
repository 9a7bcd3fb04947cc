/*
 * Stand-in: the update checker of the file-backed module that stands in for the mail, calendar
 * and CRM servers that real modules connect to.
 */
package com.branerix.pim.synchronizer.filestore;

import com.branerix.pim.synchronizer.ISynchronizable;
import com.branerix.pim.synchronizer.IUpdateChecker;

/**
 * Requires an update only when the object is newer than the module's current copy
 */
public class NewerUpdateChecker implements IUpdateChecker<ISynchronizable> {

	public boolean isUpdateRequired(ISynchronizable object, ISynchronizable currentObject) {
		return object.getLastModified().after(currentObject.getLastModified());
	}
}
