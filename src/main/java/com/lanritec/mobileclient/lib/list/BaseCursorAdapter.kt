package com.lanritec.mobileclient.lib.list

import android.database.Cursor
import androidx.recyclerview.widget.RecyclerView
import com.lanritec.mobileclient.sdk.log.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal abstract class BaseCursorAdapter<V : RecyclerView.ViewHolder>(private var cursor: Cursor?) :
  RecyclerView.Adapter<V>() {

  private var cursorValid: Boolean = cursor != null
  /**
   * The cursor must expose a "rowid" column; it is used for stable item ids.
   */
  private var rowIdColumn: Int = if (cursorValid && cursor != null) cursor!!.getColumnIndexOrThrow("rowid") else -1
  private var recyclerView: RecyclerView? = null

  init {
    setHasStableIds(true)
  }

  /**
   * Swap in a new Cursor, returning the old Cursor.  Unlike
   * [ changeCursor(Cursor)][.changeCursor], the returned old Cursor is *not*
   * closed.
   *
   * @param newCursor The new cursor to be used.
   * @return Returns the previously set Cursor, or null if there was not one.
   * If the given new Cursor is the same instance as the previously set
   * Cursor, null is also returned.
   */
  private fun swapCursor(newCursor: Cursor?, scope: CoroutineScope): Cursor? {
    // Passing the same instance is a no-op and returns null, so changeCursor never closes the
    // active cursor.
    if (newCursor === cursor) {
      return null
    }
    val oldCursor: Cursor? = cursor
    cursor = newCursor
    if (newCursor != null) {
      rowIdColumn = newCursor.getColumnIndexOrThrow("rowid")
      cursorValid = true
      // Notifications have to happen on the main thread; the cursor fields are already switched
      // before the launched block runs.
      scope.launch(Dispatchers.Main.immediate) {
        recyclerView?.stopScroll()
        notifyDataSetChanged();
      }
    } else {
      rowIdColumn = -1
      cursorValid = false
      scope.launch(Dispatchers.Main.immediate) {
        recyclerView?.stopScroll()
        // Uses the old cursor's count to report the removed range; the caller closes that cursor
        // only after this has run.
        notifyItemRangeRemoved(0, oldCursor?.count ?: 0)
      }
    }
    return oldCursor
  }

  /**
   * Change the underlying cursor to a new cursor. If there is an existing cursor
   * it will be closed.
   *
   * @param newCursor The new cursor to be used
   */
  fun changeCursor(newCursor: Cursor?, scope: CoroutineScope) {
    scope.launch(Dispatchers.Main) {
      val oldCursor: Cursor? = swapCursor(newCursor, scope)
      oldCursor?.close()
    }
  }

  @Synchronized
  fun closeCursor() {
    cursor?.close()
    cursor = null
  }

  /**
   * Bind the data in the current position of the cursor to the view holder
   *
   * @param view The view that holds the data
   * @param cursor The cursor with the data positioned on the current row
   */
  abstract fun bindView(view: V, cursor: Cursor?)

  @Synchronized
  override fun getItemCount(): Int {
    return try {
      ((if (cursorValid) cursor else null)?.count) ?: 0
    } catch (e: Exception) {
      // A closed or failing cursor is reported as empty, so layout does not crash.
      Logger.debug("BaseCursorAdapter", "Cursor count returned exception, returning 0", e)
      0
    }
  }

  @Synchronized
  override fun getItemId(position: Int): Long {
    return cursor?.let {
      // Reading the id needs a successful move; on failure RecyclerView.NO_ID is returned.
      return if (hasStableIds() && cursorValid && it.moveToPosition(position)) {
        it.getLong(rowIdColumn)
      } else {
        RecyclerView.NO_ID
      }
    } ?: RecyclerView.NO_ID
  }

  override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
    super.onAttachedToRecyclerView(recyclerView)
    this.recyclerView = recyclerView
  }

  @Synchronized
  final override fun onBindViewHolder(holder: V, position: Int) {
    // When no cursor is set, the call returns without binding.
    cursor?.let {
      if (!cursorValid) {
        throw IllegalStateException("Cannot bind view holder when cursor is in invalid state.")
      }
      if (!it.moveToPosition(position)) {
        throw IllegalStateException("Could not move cursor to position $position when trying to bind view holder")
      }
      bindView(holder, it)
    }
  }
}
