package com.b.storage;

// Empty default implementation.
public class StorageStub implements Storage {
}
