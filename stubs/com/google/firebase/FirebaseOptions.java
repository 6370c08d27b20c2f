/*
 * Stand-in for Firebase (firebase-common), class com.google.firebase.FirebaseOptions.
 *
 * Why: Firebase's services cannot run under Robolectric, so Firebase is not served to the build;
 * the barcode analyzer only builds options from the application id to create a FirebaseApp (see
 * FirebaseApp). Only the members the app calls are here.
 */
package com.google.firebase;

public final class FirebaseOptions {

    private final String applicationId;

    private FirebaseOptions(String applicationId) {
        this.applicationId = applicationId;
    }

    public static final class Builder {

        private String applicationId;

        public Builder setApplicationId(String applicationId) {
            if (applicationId == null || applicationId.trim().isEmpty()) {
                throw new IllegalArgumentException("ApplicationId must be set.");
            }
            this.applicationId = applicationId;
            return this;
        }

        public FirebaseOptions build() {
            if (applicationId == null) {
                throw new IllegalStateException("ApplicationId must be set.");
            }
            return new FirebaseOptions(applicationId);
        }
    }
}
