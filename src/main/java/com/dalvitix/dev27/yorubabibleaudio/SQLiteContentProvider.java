/*
 * Abstract ContentProvider base holding a per-thread transaction flag.
 */
package com.dalvitix.dev27.yorubabibleaudio;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<>();

}
