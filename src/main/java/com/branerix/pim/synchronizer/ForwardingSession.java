/*
 * Base of the session decorators here: a subclass overrides only the calls it intercepts and
 * reaches the wrapped session through the protected field, so decorators nest, each delegating
 * inward.
 */
package com.branerix.pim.synchronizer;

import java.io.IOException;

/**
 * Session that passes every call on to another session; subclasses change single calls.
 */
class ForwardingSession<T> implements ISession<T> {

	/**
	 * Protected so overriding subclasses call the wrapped session around their own step.
	 */
	protected final ISession<T> session;

	ForwardingSession(ISession<T> session) {
		this.session = session;
	}

	public void create(T object) throws DataIntegritySynchronizationException {
		session.create(object);
	}

	public void update(T object, T currentObject) throws DataIntegritySynchronizationException {
		session.update(object, currentObject);
	}

	public void delete(T object) throws DataIntegritySynchronizationException {
		session.delete(object);
	}

	public void updateKey(T object) throws DataIntegritySynchronizationException {
		session.updateKey(object);
	}

	public boolean isReadOnly() {
		return session.isReadOnly();
	}

	public void close() throws IOException {
		session.close();
	}

	/**
	 * Delegating toString lets logs of a wrapped session name the innermost one.
	 */
	@Override
	public String toString() {
		return session.toString();
	}
}
