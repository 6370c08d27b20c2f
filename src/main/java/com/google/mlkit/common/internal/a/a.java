/*
 * Stores the component it is given, together with an i0 obtained from r0.a for the "common" tag.
 */
package com.google.mlkit.common.internal.a;

import c.a.a.b.f.i.i0;
import c.a.a.b.f.i.r0;
import c.a.c.a.c.i_2;

public final class a {
    private final i0 b;
    private final i_2 a;

    public a(i_2 component) {
        i0 logger = r0.a("common");
        this.a = component;
        this.b = logger;
    }
}
