package com.lanritec.mobileclient.sdk.fileprovider;

import b.j.e.b_2;

/**
 * File provider subclass that adds no code of its own.
 */
public final class PegaFileProvider extends b_2 {
}
