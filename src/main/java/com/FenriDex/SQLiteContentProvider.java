package com.FenriDex;

import android.content.ContentProvider;

/**
 * Base {@link android.content.ContentProvider} for SQLite-backed providers.
 */
public abstract class SQLiteContentProvider extends ContentProvider {

  // Per-thread flag.
  private final ThreadLocal<Boolean> batchFlag = new ThreadLocal<Boolean>();
}
