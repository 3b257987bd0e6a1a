package app.action;

import java.util.LinkedList;

/**
 * A list that drops its oldest elements once more than {@code limit} are added.
 */
public class BoundedList<E> extends LinkedList<E>
{
    public static final long serialVersionUID = 1L;
    public int limit;

    public BoundedList(int limit) {
        this.limit = limit;
    }

    @Override
    public boolean add(E o) {
        super.add(o);
        // Removes from the head, so the oldest entries go first. A limit of zero or less leaves
        // the list empty after every add.
        while (size() > limit) {
            super.remove();
        }
        return true;
    }
}
