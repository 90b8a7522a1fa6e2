package rs.core.api;

/**
 * The kinds of extension settings.
 */
public enum DataType {
	string, decimal, bool, reference, link, keycode
}
