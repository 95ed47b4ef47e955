package j$.util.stream;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.BinaryOperator;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.ToDoubleFunction;
import java.util.function.ToIntFunction;
import java.util.function.ToLongFunction;
import java.util.stream.BaseStream;
import java.util.stream.Collector;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;
import java.util.stream.LongStream;

/**
 * Several methods take and return raw types such as Object, Optional or Stream, so callers cast
 * the results themselves.
 */
public interface Stream<T> extends BaseStream<T, Stream<T>> {
   boolean allMatch(Predicate predicate);

   boolean anyMatch(Predicate predicate);

   <R, A> R collect(Collector<? super T, A, R> collector);

   Object collect(Supplier supplier, BiConsumer accumulator, BiConsumer combiner);

   long count();

   Stream distinct();

   Stream dropWhile(Predicate predicate);

   Stream<T> filter(Predicate<? super T> predicate);

   Optional findAny();

   Optional<T> findFirst();

   Stream flatMap(Function mapper);

   DoubleStream flatMapToDouble(Function mapper);

   IntStream flatMapToInt(Function mapper);

   LongStream flatMapToLong(Function mapper);

   void forEach(Consumer<? super T> action);

   void forEachOrdered(Consumer<? super T> action);

   Stream limit(long maxSize);

   <R> Stream<R> map(Function<? super T, ? extends R> mapper);

   DoubleStream mapToDouble(ToDoubleFunction mapper);

   IntStream mapToInt(ToIntFunction mapper);

   LongStream mapToLong(ToLongFunction mapper);

   Optional max(Comparator comparator);

   Optional min(Comparator comparator);

   boolean noneMatch(Predicate predicate);

   Stream<T> peek(Consumer<? super T> action);

   Optional reduce(BinaryOperator accumulator);

   Object reduce(Object identity, BiFunction accumulator, BinaryOperator combiner);

   Object reduce(Object identity, BinaryOperator accumulator);

   Stream skip(long n);

   Stream sorted();

   Stream sorted(Comparator comparator);

   Stream takeWhile(Predicate predicate);

   Object[] toArray();

   <A> A[] toArray(IntFunction<A[]> generator);

   /**
    * Terminal operation. It copies the toArray result into a new ArrayList and wraps it
    * unmodifiable, so later changes to that array never show through. Null elements are kept, and
    * any mutation attempt throws UnsupportedOperationException.
    */
   default List toList() {
      return Collections.unmodifiableList(new ArrayList(Arrays.asList(this.toArray())));
   }
}
