package com.b.storage;

/**
 * Storage abstraction implemented by {@link StorageStub}; nothing in the app calls a member.
 */
public interface Storage {
}
