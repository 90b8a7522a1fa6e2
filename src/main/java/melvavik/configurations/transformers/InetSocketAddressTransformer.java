package melvavik.configurations.transformers;

import melvavik.configurations.PropertyTransformer;
import melvavik.configurations.TransformationException;

import java.net.InetSocketAddress;
import java.lang.reflect.Field;

public class InetSocketAddressTransformer implements PropertyTransformer<InetSocketAddress>
{
	public static final InetSocketAddressTransformer SHARED_INSTANCE = new InetSocketAddressTransformer();

	@Override
	public InetSocketAddress transform(String value, Field field, Object fieldOwner) throws TransformationException
	{
		try
		{
			int i = value.lastIndexOf(':');
			String host = value.substring(0, i).trim();
			int port = Integer.parseInt(value.substring(i + 1).trim());
			return host.isEmpty() || host.equals("*") ? new InetSocketAddress(port) : new InetSocketAddress(host, port);
		}
		catch (Exception e)
		{
			throw new TransformationException(e);
		}
	}
}
