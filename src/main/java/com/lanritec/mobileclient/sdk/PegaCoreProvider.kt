/*
 * Creates the PegaCore when Android creates this provider, stores it in PegaCoreHolder and then
 * calls detachLifecycle on it. No data is served: every query, insert, update, delete and getType
 * call throws.
 */
package com.lanritec.mobileclient.sdk

import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import com.lanritec.mobileclient.sdk.PegaCoreHolder.pegaCore

class PegaCoreProvider : ContentProvider() {
    override fun onCreate(): Boolean {
        pegaCore = PegaCore()
        pegaCore.detachLifecycle()
        return true
    }

    /**
     * Returning Nothing lets each override declare Nothing and always throw
     * UnsupportedOperationException.
     */
    private fun unsupported(): Nothing {
        throw UnsupportedOperationException()
    }

    override fun getType(uri: Uri): Nothing {
        return unsupported()
    }

    override fun insert(uri: Uri, values: ContentValues?): Nothing {
        return unsupported()
    }

    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    ): Nothing {
        return unsupported()
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<String>?
    ): Nothing {
        return unsupported()
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Nothing {
        return unsupported()
    }
}
