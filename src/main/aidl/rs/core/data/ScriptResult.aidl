package rs.core.data;

/** Receives the outcome of a scenario: its result, or the error that stopped it. */
interface ScriptResult {
    void onResult(String result, String error);
}
