package melvavik.configurations;

public class TransformationException extends Exception
{
	private static final long serialVersionUID = 1L;

	public TransformationException(Throwable cause)
	{
		super(cause);
	}
}
