/*
 * Static helpers over plain collections: pick an element by position, concatenate, re-sort in
 * place and search with a Comparator instead of equals.
 */
package melvavik.utils;

import melvavik.utils.collections.Comparator;
import melvavik.utils.collections.SortedList;

import java.util.ArrayList;
import java.util.Collection;

public class CollectionUtils {
	
	/**
	 * Walks the iteration order to the index from Rnd.get, returning null if the walk ends first.
	 */
	public static <T> T getRandomElement(Collection<T> collection) {
		int index = Rnd.get(0, collection.size() - 1);
		int i = 0;
		for (T result : collection)
		{
			if (i == index)
				return result;
			i++;
		}
		return null;
	}
	
	public static <T> Collection<T> merge(Collection<T> col1, Collection<T> col2) {
		Collection<T> result = new ArrayList<T>();
		result.addAll(col1);
		result.addAll(col2);
		return result;
	}
	
	/**
	 * The sorted copy is built before clear, so coll must allow clear and addAll; equal elements
	 * keep their order.
	 */
	public static <T> void sort(Collection<T> coll, Comparator<T> comp)
	{
		SortedList<T> sorted = new SortedList<T>(comp, coll);
		coll.clear();
		coll.addAll(sorted);
	}
	
	/**
	 * Returns the first index comparing equal, or -1.
	 */
	public static <T> int indexOf(Collection<T> coll, T item, Comparator<T> comp)
	{
		int index = 0;
		for (T obj : coll)
		{
			if (comp.compare(obj, item) == 0)
				return index;
			index++;
		}
		return -1;
	}
}
