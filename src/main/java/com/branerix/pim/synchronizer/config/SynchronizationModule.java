package com.branerix.pim.synchronizer.config;

/**
 * Configuration of a module that a user's synchronization uses
 */
public class SynchronizationModule extends AbstractSynchronizationModule {
}
