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
 * Component that builds the provider graph once, in the constructor. a() exposes the event store
 * and b() exposes the runtime.
 */
final class d_2 extends k {
  private Provider<Executor> a;
  private Provider<Context> b;
  private Provider c;
  private Provider d;
  private Provider f;
  private Provider<String> g;
  private Provider<SQLiteEventStore> h;
  private Provider<SchedulerConfig> i;
  private Provider<WorkScheduler> j;
  private Provider<DefaultScheduler> k;
  private Provider<Uploader> l;
  private Provider<WorkInitializer> m;
  private Provider<TransportRuntime> n;

  /**
   * Entry point. build() fails unless a Context was first supplied through a(Context).
   */
  public static k.a_2 c() {
    return new b();
  }

  // Wires up the provider graph for the transport runtime.
  private void d(final Context context) {

    // DoubleCheck.provider memoizes its result. Fields a, d, g, h and n each hand out one shared
    // instance, while c, f, i, j, k, l and m build a new object on every get().
    this.a = DoubleCheck.provider(ExecutionModule_ExecutorFactory.create());
    // Order matters. Each field is passed to later factories when they are created, so moving an
    // assignment below its first use would hand a null provider into the graph.
    this.b = InstanceFactory.create(context);
    this.c =
        CreationContextFactory_Factory.create(
            b, TimeModule_EventClockFactory.create(), TimeModule_UptimeClockFactory.create());
    this.d =
        DoubleCheck.provider(
            MetadataBackendRegistry_Factory.create(
                b, c));
    this.f =
        SchemaManager_Factory.create(
            b,
            EventStoreModule_DbNameFactory.create(),
            EventStoreModule_SchemaVersionFactory.create());
    this.g =
        DoubleCheck.provider(EventStoreModule_PackageNameFactory.create(b));
    // This single store is passed in several slots, through raw casts, to the work scheduler, the
    // schedulers, the uploader and the initializer. All of them therefore share one database
    // instance.
    this.h =
        DoubleCheck.provider(
            SQLiteEventStore_Factory.create(
                TimeModule_EventClockFactory.create(),
                TimeModule_UptimeClockFactory.create(),
                EventStoreModule_StoreConfigFactory.create(),
                f,
                g));
    this.i = SchedulingConfigModule_ConfigFactory.create(TimeModule_EventClockFactory.create());
    this.j =
        SchedulingModule_WorkSchedulerFactory.create(
            b,
            (Provider) h,
            i,
            TimeModule_UptimeClockFactory.create());
    this.k =
        DefaultScheduler_Factory.create(
            a,
            d,
            j,
            (Provider) h,
            (Provider) h);
    this.l =
        Uploader_Factory.create(
            b,
            d,
            (Provider) h,
            j,
            a,
            (Provider) h,
            TimeModule_EventClockFactory.create(),
            TimeModule_UptimeClockFactory.create(),
            (Provider) h);
    this.m =
        WorkInitializer_Factory.create(
            a, (Provider) h, j, (Provider) h);
    // Root of the graph. It pulls in the scheduler, the uploader and the work initializer, so
    // building it triggers the whole chain.
    this.n =
        DoubleCheck.provider(
            TransportRuntime_Factory.create(
                TimeModule_EventClockFactory.create(),
                TimeModule_UptimeClockFactory.create(),
                (Provider) k,
                l,
                m));
  }

  @Override
  EventStore a() {
    // Returns the same instance on every call because h is memoized.
    return h.get();
  }

  @Override
  TransportRuntime b() {
    return n.get();
  }

  private d_2(Context context) {

    d(context);
  }

  private static final class b implements k.a_2 {
    private Context a;

    @Override
    public b a(Context context) {
      // A null context fails here, at the call site, rather than later in build().
      this.a = Preconditions.checkNotNull(context);
      return this;
    }

    @Override
    public k build() {
      // Throws if a(Context) was never called, before any provider is wired.
      Preconditions.checkBuilderRequirement(a, Context.class);
      return new d_2(a);
    }
  }
}
