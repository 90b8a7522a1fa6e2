package rs.core.hw;

/**
 * Data a device delivers to its handlers and to subscribers.
 */
public interface DeviceData {
}
