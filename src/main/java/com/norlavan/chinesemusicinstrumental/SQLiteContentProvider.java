package com.norlavan.chinesemusicinstrumental;

import android.content.ContentProvider;

/**
 * A base implementation of ContentProvider backed by SQLite.
 */
public abstract class SQLiteContentProvider extends ContentProvider {
    /**
     * Holds a per-thread flag for whether that thread is inside a transaction.
     */
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
