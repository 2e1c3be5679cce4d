package com.google.android.datatransport.runtime;

import android.content.Context;

import com.google.android.datatransport.runtime.backends.CreationContextFactory_Factory;
import com.google.android.datatransport.runtime.backends.MetadataBackendRegistry_Factory;
import com.google.android.datatransport.runtime.dagger.internal.DoubleCheck;
import com.google.android.datatransport.runtime.dagger.internal.InstanceFactory;
import com.google.android.datatransport.runtime.dagger.internal.Preconditions;
import com.google.android.datatransport.runtime.scheduling.DefaultScheduler;
import com.google.android.datatransport.runtime.scheduling.DefaultScheduler_Factory;
import com.google.android.datatransport.runtime.scheduling.SchedulingConfigModule_ConfigFactory;
import com.google.android.datatransport.runtime.scheduling.SchedulingModule_WorkSchedulerFactory;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.SchedulerConfig;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader_Factory;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkInitializer;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkInitializer_Factory;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStoreModule_DbNameFactory;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStoreModule_PackageNameFactory;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStoreModule_SchemaVersionFactory;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStoreModule_StoreConfigFactory;
import com.google.android.datatransport.runtime.scheduling.persistence.SQLiteEventStore;
import com.google.android.datatransport.runtime.scheduling.persistence.SQLiteEventStore_Factory;
import com.google.android.datatransport.runtime.scheduling.persistence.SchemaManager_Factory;
import com.google.android.datatransport.runtime.time.TimeModule_EventClockFactory;
import com.google.android.datatransport.runtime.time.TimeModule_UptimeClockFactory;

import java.util.concurrent.Executor;

import javax.inject.Provider;

/**
 * Component that builds the provider graph once, in the constructor. getEventStore() exposes the
 * event store and getTransportRuntime() exposes the runtime.
 */
final class DaggerTransportRuntimeComponent extends TransportRuntimeComponent {
  private Provider<Executor> executorProvider;
  private Provider<Context> setApplicationContextProvider;
  private Provider creationContextFactoryProvider;
  private Provider metadataBackendRegistryProvider;
  private Provider schemaManagerProvider;
  private Provider<String> packageNameProvider;
  private Provider<SQLiteEventStore> sQLiteEventStoreProvider;
  private Provider<SchedulerConfig> configProvider;
  private Provider<WorkScheduler> workSchedulerProvider;
  private Provider<DefaultScheduler> defaultSchedulerProvider;
  private Provider<Uploader> uploaderProvider;
  private Provider<WorkInitializer> workInitializerProvider;
  private Provider<TransportRuntime> transportRuntimeProvider;

  /**
   * Entry point. build() fails unless a Context was first supplied through setApplicationContext.
   */
  public static TransportRuntimeComponent.Builder builder() {
    return new Builder();
  }

  // Wires up the provider graph for the transport runtime.
  private void initialize(final Context context) {

    // DoubleCheck.provider memoizes its result. The executor, metadata backend registry, package
    // name, event store and runtime providers each hand out one shared instance, while the others
    // build a new object on every get().
    this.executorProvider = DoubleCheck.provider(ExecutionModule_ExecutorFactory.create());
    // Order matters. Each field is passed to later factories when they are created, so moving an
    // assignment below its first use would hand a null provider into the graph.
    this.setApplicationContextProvider = InstanceFactory.create(context);
    this.creationContextFactoryProvider =
        CreationContextFactory_Factory.create(
            setApplicationContextProvider, TimeModule_EventClockFactory.create(), TimeModule_UptimeClockFactory.create());
    this.metadataBackendRegistryProvider =
        DoubleCheck.provider(
            MetadataBackendRegistry_Factory.create(
                setApplicationContextProvider, creationContextFactoryProvider));
    this.schemaManagerProvider =
        SchemaManager_Factory.create(
            setApplicationContextProvider,
            EventStoreModule_DbNameFactory.create(),
            EventStoreModule_SchemaVersionFactory.create());
    this.packageNameProvider =
        DoubleCheck.provider(EventStoreModule_PackageNameFactory.create(setApplicationContextProvider));
    // This single store is passed in several slots, through raw casts, to the work scheduler, the
    // schedulers, the uploader and the initializer. All of them therefore share one database
    // instance.
    this.sQLiteEventStoreProvider =
        DoubleCheck.provider(
            SQLiteEventStore_Factory.create(
                TimeModule_EventClockFactory.create(),
                TimeModule_UptimeClockFactory.create(),
                EventStoreModule_StoreConfigFactory.create(),
                schemaManagerProvider,
                packageNameProvider));
    this.configProvider = SchedulingConfigModule_ConfigFactory.create(TimeModule_EventClockFactory.create());
    this.workSchedulerProvider =
        SchedulingModule_WorkSchedulerFactory.create(
            setApplicationContextProvider,
            (Provider) sQLiteEventStoreProvider,
            configProvider,
            TimeModule_UptimeClockFactory.create());
    this.defaultSchedulerProvider =
        DefaultScheduler_Factory.create(
            executorProvider,
            metadataBackendRegistryProvider,
            workSchedulerProvider,
            (Provider) sQLiteEventStoreProvider,
            (Provider) sQLiteEventStoreProvider);
    this.uploaderProvider =
        Uploader_Factory.create(
            setApplicationContextProvider,
            metadataBackendRegistryProvider,
            (Provider) sQLiteEventStoreProvider,
            workSchedulerProvider,
            executorProvider,
            (Provider) sQLiteEventStoreProvider,
            TimeModule_EventClockFactory.create(),
            TimeModule_UptimeClockFactory.create(),
            (Provider) sQLiteEventStoreProvider);
    this.workInitializerProvider =
        WorkInitializer_Factory.create(
            executorProvider, (Provider) sQLiteEventStoreProvider, workSchedulerProvider, (Provider) sQLiteEventStoreProvider);
    // Root of the graph. It pulls in the scheduler, the uploader and the work initializer, so
    // building it triggers the whole chain.
    this.transportRuntimeProvider =
        DoubleCheck.provider(
            TransportRuntime_Factory.create(
                TimeModule_EventClockFactory.create(),
                TimeModule_UptimeClockFactory.create(),
                (Provider) defaultSchedulerProvider,
                uploaderProvider,
                workInitializerProvider));
  }

  @Override
  EventStore getEventStore() {
    // Returns the same instance on every call because its provider is memoized.
    return sQLiteEventStoreProvider.get();
  }

  @Override
  TransportRuntime getTransportRuntime() {
    return transportRuntimeProvider.get();
  }

  private DaggerTransportRuntimeComponent(Context context) {

    initialize(context);
  }

  private static final class Builder implements TransportRuntimeComponent.Builder {
    private Context setApplicationContext;

    @Override
    public Builder setApplicationContext(Context context) {
      // A null context fails here, at the call site, rather than later in build().
      this.setApplicationContext = Preconditions.checkNotNull(context);
      return this;
    }

    @Override
    public TransportRuntimeComponent build() {
      // Throws if setApplicationContext was never called, before any provider is wired.
      Preconditions.checkBuilderRequirement(setApplicationContext, Context.class);
      return new DaggerTransportRuntimeComponent(setApplicationContext);
    }
  }
}
