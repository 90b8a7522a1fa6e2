package rs.core.hw;

import settings.SettingsField;

/**
 * The settings every printer has: its driver and its address.
 */
public class BasePrinterConfig {
	@SettingsField(name = "DRIVER", hidden = true)
	public String DRIVER;

	@SettingsField(name = "ADDRESS", description = "Адрес")
	public String ADDRESS = "";
}
