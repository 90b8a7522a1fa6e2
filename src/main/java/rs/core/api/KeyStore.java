package rs.core.api;

import java.util.HashMap;

/**
 * Named values, such as the attributes of a remote file.
 */
public class KeyStore extends HashMap<String, Object> {
	private static final long serialVersionUID = 1L;
}
