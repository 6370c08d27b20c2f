package com.lanritec.mobileclient.sdk.js;

/**
 * Hands a result back to JavaScript once resolve or reject has been called.
 */
public interface Resolver {

    void reject(ErrorEvent errorEvent);

    void resolve(JavaScriptValue value);

    final class ResolverDefaults {
        // Bit 0 of the mask means the value argument was omitted and the default value is used.
        public static void resolve(Resolver resolver, JavaScriptValue value, int mask, Object superMarker) {
            if (superMarker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: resolve");
            } else {
                if ((mask & 1) != 0) {
                    value = JavaScriptValue.undefinedValue();
                }

                resolver.resolve(value);
            }
        }
    }
}
