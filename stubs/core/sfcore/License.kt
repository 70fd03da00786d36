// Part of the stand-in for sf-core-server: the licence posture; it stands for the licence server too, which refuses every key.
package sfcore

class License {
    @Volatile private var rejection: String? = null

    /** An unpaid tier with enforcement on; `rejection` says why the last key was refused. */
    fun json(): Map<String, Any?> = obj(
        "tier" to "free",
        "email" to null,
        "expiryUnix" to null,
        "trialDaysLeft" to null,
        "enforcement" to true,
        "rejection" to rejection,
    )

    /** `{"key": "…"}` is refused, whatever it is; `{"key": null}` clears the refusal. */
    fun setKey(p: Params): Map<String, Any?> {
        if (!p.has("key")) throw badParams("'key' is required (a string, or null to clear the key)")
        val key = p.optText("key")
        // Every non-blank key is refused, whatever its value; no licence server is contacted.
        rejection = when {
            key == null -> null
            key.isBlank() -> "No licence key was entered."
            else -> "The licence server refused the key."
        }
        Log.info(if (key == null) "Licence key cleared" else "Licence key refused: $rejection")
        // The license fields themselves, and the same object under `info` for clients that read it there.
        return json() + ("info" to json())
    }
}
