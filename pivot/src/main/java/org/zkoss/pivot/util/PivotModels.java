package org.zkoss.pivot.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A utility class to help developers to access pivot model more easily.
 */
public class PivotModels {

    /**
     * A filter for {@link PivotModels#filter(Iterable, Filter)}.
     */
    public interface Filter<T> {

        /** Returns if the element should be kept. */
        boolean keep(T elem);
    }

    /**
     * Returns an {@link Iterable} that is able to filter its elements with the
     * specified filter.
     */
    public static <T> Iterable<T> filter(final Iterable<? extends T> iterable, final Filter<T> filter) {
        return new Iterable<T>() {
            public Iterator<T> iterator() {
                return new FilterIterator<T>(iterable.iterator(), filter);
            }
        };
    }

    private static class FilterIterator<T> implements Iterator<T> {

        private final Iterator<? extends T> _iter;
        private final Filter<T> _filter;
        private T _next;

        public FilterIterator(Iterator<? extends T> iter, Filter<T> filter) {
            _iter = iter;
            _filter = filter;
        }

        public boolean hasNext() {
            if (_next == null)
                loadNext();
            return _next != null;
        }

        public T next() {
            if (!hasNext())
                throw new NoSuchElementException();
            final T n = _next;
            _next = null;
            return n;
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }

        protected void loadNext() {
            for (; _iter.hasNext();) {
                final T o = _iter.next();
                if (_filter.keep(o)) {
                    _next = o;
                    break;
                }
            }
        }
    }

}
