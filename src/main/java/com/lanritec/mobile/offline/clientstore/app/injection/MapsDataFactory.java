/*
 * Supplies the RecordId from provideMapsReplicatorRepository and rejects null with
 * NullPointerException. The cached result is shared by FullSyncBaseCommand and DataSyncReport
 * through DaggerAppComponent.
 */
package com.lanritec.mobile.offline.clientstore.app.injection;

import javax.inject.Provider;

import com.lanritec.mobile.offline.clientstore.httpmapsreplicator.data.RecordId;

public final class MapsDataFactory implements Provider {
  private final ClientStoreModule component;

  public MapsDataFactory(ClientStoreModule component) {
    this.component = component;
  }

  public static MapsDataFactory create(ClientStoreModule component) {
      return new MapsDataFactory(component);
  }

  public static RecordId provide(ClientStoreModule component) {
    return dagger.internal.Preconditions.checkNotNullFromProvides(component.provideMapsReplicatorRepository());
  }

  @Override
  public RecordId get() {
    return provide(component);
  }
}
