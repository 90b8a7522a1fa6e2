/*
 * A linked list kept ordered by a Comparator through linear insertion in add(E), which the
 * collection constructor uses for each element.
 */
package melvavik.utils.collections;

import java.util.Collection;
import java.util.LinkedList;

public class SortedList<E> extends LinkedList<E> {
	private static final long serialVersionUID = -957910697010748724L;

	private Comparator<E> comparator;

	public SortedList(Comparator<E> c) {
		super();
		comparator = c;
	}

	public SortedList(Comparator<E> c, Collection<? extends E> col) {
		super();
		comparator = c;
		for (E e : col) {
			add(e);
		}
	}

	@Override
	public void add(int i, E element) {
		super.add(i, element);
	}

	@Override
	public boolean add(E o) {
		int i = 0;
		boolean found = false;
		// Stops at the first element greater than o, so equal elements keep arrival order: adding
		// 3 to [1, 3, 5] gives [1, 3, 3, 5].
		while (!found && i < size()) {
			found = comparator.compare(o, get(i)) < 0;
			if (!found)
				i++;
		}
		super.add(i, o);
		return true;
	}

	@Override
	public void addLast(E o) {
		add(size(), o);
	}
}
