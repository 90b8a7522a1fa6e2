package melvavik.json;

/**
 * Marks an object whose annotated fields are stored and loaded as a nested JSON object.
 */
public interface JSONable
{
}
