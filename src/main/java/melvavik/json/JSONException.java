package melvavik.json;

/**
 * Unchecked error of JSON parsing and of typed access to JSON values.
 */
public class JSONException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public JSONException(String message)
	{
		super(message);
	}
}
