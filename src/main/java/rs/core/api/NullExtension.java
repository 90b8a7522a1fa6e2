package rs.core.api;

/**
 * The built-in extension that is always listed.
 */
public class NullExtension extends CoreExtension {
}
