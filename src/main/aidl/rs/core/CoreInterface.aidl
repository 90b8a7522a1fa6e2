package rs.core;

import rs.core.data.ScriptResult;

interface CoreInterface {
    boolean isSymbologyEnabled(int symbology);
    void setSymbologyEnabled(int symbology, boolean state);
    String callExtension(String name, String params);
    String getExtensions();
    boolean isExtensionsLoaded();
    void reloadExtensions();
    void fireNfc(in android.nfc.Tag tag);
    String getDeviceModel();
    void showExtensionSettings(String name);
    void unloadExtension(String name);
    byte[] readFile(String extension, String name);
    boolean isDeviceAvailable(String name);
    boolean isDeviceEnable(String name);
    void setDeviceEnabled(String name, boolean value);
    void subscribe(String event);
    void unsubscribe(String event);
    String availableDevices();
    android.content.Intent getResultIntent(String name);
    void nfcWrite(String map);
    String nfcWriteMap();
    void nfcWriteDone(String result, String messages);
    String getDeviceId();
    String getDeviceSerial();
    boolean setNFCKey(String key);
    void executeScenario(String content);
    void executeScenarioWithResult(String content, ScriptResult result);
}
