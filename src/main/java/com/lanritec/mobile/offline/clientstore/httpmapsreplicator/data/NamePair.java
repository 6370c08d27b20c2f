/*
 * Immutable pair of a target and a source name, both fixed at construction.
 */
package com.lanritec.mobile.offline.clientstore.httpmapsreplicator.data;

/**
 * Pair of target & source
 */
public class NamePair {

    public NamePair(String target, String source) {
        this.target = target;
        this.source = source;
    }

    private String target;
    private String source;

    public String getTarget() {
        return target;
    }

    public String getSource() {
        return source;
    }

}
