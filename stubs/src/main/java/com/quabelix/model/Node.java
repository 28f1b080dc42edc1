// Stand-in for the maker's shared framework (not the original): a named ordered tree of values and child nodes.
package com.quabelix.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * A named node whose ordered elements are values of type T or child nodes.
 * @param <T> type of the values
 */
@SuppressWarnings("unchecked")
public class Node<T> {

    private String name;
    private final Elements elements = new Elements();

    /**
     * @param name the node name
     */
    public Node(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the number of elements, values and child nodes
     */
    public int size() {
        return elements.size();
    }

    public boolean isEmpty() {
        return elements.size() == 0;
    }

    /**
     * Adds a value at the end.
     * @param value the value
     */
    public void addElement(T value) {
        elements.list.add(value);
    }

    /**
     * Inserts a value; an index past the end adds it at the end.
     * @param value the value
     * @param index the position, from 0
     */
    public void addElement(T value, int index) {
        elements.list.add(Math.max(0, Math.min(index, elements.size())), value);
    }

    /**
     * Adds a child node at the end.
     * @param child the child node
     */
    public void addNode(Node<T> child) {
        elements.list.add(child);
    }

    /**
     * @param <R> type of the new values
     * @param function the conversion of each value
     * @return a new tree of the same shape and names, with the converted values
     */
    public <R> Node<R> transform(Function<T, R> function) {
        Node<R> copy = new Node<>(name);
        for (Object element : elements.list) {
            if (element instanceof Node) {
                copy.addNode(((Node<T>) element).transform(function));
            } else {
                copy.addElement(function.apply((T) element));
            }
        }
        return copy;
    }

    /**
     * @param filter the condition
     * @return the first value, depth first, matching the condition
     */
    public Optional<T> findElement(Predicate<T> filter) {
        for (Object element : elements.list) {
            if (element instanceof Node) {
                Optional<T> found = ((Node<T>) element).findElement(filter);
                if (found.isPresent()) {
                    return found;
                }
            } else if (filter.test((T) element)) {
                return Optional.ofNullable((T) element);
            }
        }
        return Optional.empty();
    }

    /**
     * @param action what to do with each value, depth first
     */
    public void forEachElement(Consumer<T> action) {
        for (Object element : elements.list) {
            if (element instanceof Node) {
                ((Node<T>) element).forEachElement(action);
            } else {
                action.accept((T) element);
            }
        }
    }

    /**
     * @return the live list of elements (values and child nodes)
     */
    public Elements getElements() {
        return elements;
    }

    @Override
    public String toString() {
        return name + elements.list;
    }

    /**
     * The ordered elements of a node: values and child nodes.
     */
    public static final class Elements {

        private final List<Object> list = new ArrayList<>();

        /**
         * @param <E> the expected type, a value type or {@link Node}
         * @param index the position, from 0
         * @return the element
         */
        public <E> E get(int index) {
            return (E) list.get(index);
        }

        public int size() {
            return list.size();
        }

        /**
         * @param index the position, from 0
         * @param element a value or a child node
         */
        public void add(int index, Object element) {
            list.add(index, element);
        }

        /**
         * @param index the position, from 0
         * @return the removed element
         */
        public Object remove(int index) {
            return list.remove(index);
        }

        /**
         * @param element the element to remove
         * @return <code>true</code> if it was there
         */
        public boolean remove(Object element) {
            return list.remove(element);
        }
    }
}
