package melvavik.utils.collections;

public interface Comparator<T>
{
	int compare(T a, T b);
}
