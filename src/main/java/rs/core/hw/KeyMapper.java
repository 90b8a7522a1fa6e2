package rs.core.hw;

/**
 * Maps hardware key codes from the key broadcast to platform key codes.
 */
public interface KeyMapper
{

	/**
	 * Convert key id to AOS value
	 * 
	 * @param code
	 *            hw code
	 * @return AOS key code
	 */
	int mapKey(int code);

}
