/*
 * Mutable description of one action chunk. It adds an action code, item name and id, sequence,
 * length, format and two flags to the table, column, source and target inherited from
 * ColumnMapping. Only the setters change state. toString builds a one-line summary from the flags,
 * action, format, length and the inherited mapping text.
 */
package com.lanritec.mobile.offline.clientstore.httpmapsreplicator.data;

/**
 * Description of action chunk on the stream
 */
public final class ActionChunk extends ColumnMapping {

    private String itemName;

    private String itemId;

    private int action;

    private int sequence;

    private int length;

    private String format;

    private boolean incomplete;

    private boolean continuation;

    public ActionChunk() {
    }

    public final int getAction() {
        return action;
    }

    public final String getItemId() {
        return itemId;
    }

    public final int getSequence() {
        return sequence;
    }

    public final String getItemName() {
        return itemName;
    }

    public final int getLength() {
        return length;
    }

    public final String getFormat() {
        return format;
    }

    public final boolean isIncomplete() {
        return incomplete;
    }

    public final boolean isContinuation() {
        return continuation;
    }

    public final void setAction(int action) {
        this.action = action;
    }

    public final void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public final void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public final void setItemName(String itemName) {
        this.itemName = itemName;
    }

    @Override
    public String toString() {
        // Example: incomplete, not a continuation, action 3, no format, length 10 and mapping
        // orders:id -> key give "incomplete new action 3 of length 10 for item orders:id -> key";
        // itemName, itemId and sequence are left out.
        return (incomplete ? "incomplete " : "") + (continuation ? "continuation of" : "new") +
                " action " + action + ((format != null) ? " in " + format + " format" : "") + " of length " + length + " for item " + super.toString();
    }

    public final void setIncomplete(boolean incomplete) {
        this.incomplete = incomplete;
    }

    public final void setLength(int length) {
        this.length = length;
    }

    public final void setFormat(String format) {
        this.format = format;
    }

    public final void setContinuation(boolean continuation) {
        this.continuation = continuation;
    }

}
