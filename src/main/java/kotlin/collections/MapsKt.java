package kotlin.collections;

import java.util.HashMap;
import java.util.Map;

import kotlin.Pair;
import kotlin.PublishedApi;
import kotlin.SinceKotlin;

import org.jetbrains.annotations.NotNull;

public final class MapsKt extends t {
   private MapsKt() {
   }

   @PublishedApi
   @NotNull
   @SinceKotlin(
      version = "1.3"
   )
   public static Map build(@NotNull Map builder) {
      return q.build(builder);
   }

   @PublishedApi
   @NotNull
   @SinceKotlin(
      version = "1.3"
   )
   public static Map createMapBuilder() {
      return q.createMapBuilder();
   }

   @PublishedApi
   @NotNull
   @SinceKotlin(
      version = "1.3"
   )
   public static Map createMapBuilder(int capacity) {
      return q.createMapBuilder(capacity);
   }

   @NotNull
   public static Map emptyMap() {
      return r.emptyMap();
   }

   @NotNull
   public static HashMap hashMapOf(@NotNull Pair... pairs) {
      return r.hashMapOf(pairs);
   }

   @PublishedApi
   public static int mapCapacity(int expectedSize) {
      return q.mapCapacity(expectedSize);
   }

   @NotNull
   public static Map mapOf(@NotNull Pair pair) {
      return q.mapOf(pair);
   }

   @NotNull
   public static Map mapOf(@NotNull Pair... pairs) {
      return r.mapOf(pairs);
   }

   @SinceKotlin(
      version = "1.1"
   )
   @NotNull
   public static Map minus(@NotNull Map map, Object key) {
      return r.minus(map, key);
   }

   @NotNull
   public static Map mutableMapOf(@NotNull Pair... pairs) {
      return r.mutableMapOf(pairs);
   }

   @NotNull
   public static Map plus(@NotNull Map map, @NotNull Map other) {
      return r.plus(map, other);
   }

   @NotNull
   public static Map plus(@NotNull Map map, @NotNull Pair pair) {
      return r.plus(map, pair);
   }

   @NotNull
   public static Map toMap(@NotNull Iterable iterable) {
      return r.toMap(iterable);
   }

   @SinceKotlin(
      version = "1.1"
   )
   @NotNull
   public static Map toMap(@NotNull Map map) {
      return r.toMap(map);
   }

   @SinceKotlin(
      version = "1.1"
   )
   @NotNull
   public static Map toMutableMap(@NotNull Map map) {
      return r.toMutableMap(map);
   }
}
