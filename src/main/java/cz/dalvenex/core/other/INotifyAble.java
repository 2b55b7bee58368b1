/*
 * Callbacks for a listener that is told when an item of type T is added, removed or updated.
 */
package cz.dalvenex.core.other;

public interface INotifyAble<T> {
    public void addItem(final T item);
    public void removeItem(final T item);
    public void updateItem(final T item);
}
