/*
 * Forwards each public Kotlin map helper to one of two implementation classes, MapsKt__MapsKt for
 * the common functions or MapsKt__MapsJVMKt for the JVM-specific ones, so callers reach them all
 * through one class. No state is held here, so the methods can be called in any order and each
 * result is whatever the delegate returns.
 */
package kotlin.collections;

import java.util.HashMap;
import java.util.Map;

import kotlin.Pair;
import kotlin.PublishedApi;
import kotlin.SinceKotlin;

import org.jetbrains.annotations.NotNull;

public final class MapsKt extends t {
   /**
    * Private so the class is only used through its static forwarders and never instantiated.
    */
   private MapsKt() {
   }

   @PublishedApi
   @NotNull
   @SinceKotlin(
      version = "1.3"
   )
   public static Map build(@NotNull Map builder) {
      // Pairs with createMapBuilder below: the builder map created there is filled by the caller
      // and then passed here to get the finished map.
      return MapsKt__MapsJVMKt.build(builder);
   }

   @PublishedApi
   @NotNull
   @SinceKotlin(
      version = "1.3"
   )
   public static Map createMapBuilder() {
      return MapsKt__MapsJVMKt.createMapBuilder();
   }

   @PublishedApi
   @NotNull
   @SinceKotlin(
      version = "1.3"
   )
   public static Map createMapBuilder(int capacity) {
      return MapsKt__MapsJVMKt.createMapBuilder(capacity);
   }

   @NotNull
   public static Map emptyMap() {
      return MapsKt__MapsKt.emptyMap();
   }

   @NotNull
   public static HashMap hashMapOf(@NotNull Pair... pairs) {
      return MapsKt__MapsKt.hashMapOf(pairs);
   }

   @PublishedApi
   public static int mapCapacity(int expectedSize) {
      // Callers use the result as the initial capacity for a hash map expected to hold
      // expectedSize entries.
      return MapsKt__MapsJVMKt.mapCapacity(expectedSize);
   }

   @NotNull
   public static Map mapOf(@NotNull Pair pair) {
      // The single-pair overload goes to the JVM part, while the vararg overload below goes to the
      // common part.
      return MapsKt__MapsJVMKt.mapOf(pair);
   }

   @NotNull
   public static Map mapOf(@NotNull Pair... pairs) {
      return MapsKt__MapsKt.mapOf(pairs);
   }

   @SinceKotlin(
      version = "1.1"
   )
   @NotNull
   public static Map minus(@NotNull Map map, Object key) {
      // Builds a new map without the given key instead of changing the map passed in.
      return MapsKt__MapsKt.minus(map, key);
   }

   @NotNull
   public static Map mutableMapOf(@NotNull Pair... pairs) {
      return MapsKt__MapsKt.mutableMapOf(pairs);
   }

   @NotNull
   public static Map plus(@NotNull Map map, @NotNull Map other) {
      return MapsKt__MapsKt.plus(map, other);
   }

   @NotNull
   public static Map plus(@NotNull Map map, @NotNull Pair pair) {
      return MapsKt__MapsKt.plus(map, pair);
   }

   @NotNull
   public static Map toMap(@NotNull Iterable iterable) {
      return MapsKt__MapsKt.toMap(iterable);
   }

   @SinceKotlin(
      version = "1.1"
   )
   @NotNull
   public static Map toMap(@NotNull Map map) {
      return MapsKt__MapsKt.toMap(map);
   }

   @SinceKotlin(
      version = "1.1"
   )
   @NotNull
   public static Map toMutableMap(@NotNull Map map) {
      return MapsKt__MapsKt.toMutableMap(map);
   }
}
