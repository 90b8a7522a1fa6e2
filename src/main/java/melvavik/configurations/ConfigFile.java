package melvavik.configurations;

/**
 * Where the library's configuration files (such as dao.xml) are read from.
 */
public class ConfigFile
{
	public static String CONFIG_FOLDER = "config/";
}
