package store

import android.content.Context
import android.content.SharedPreferences

/**
 * Ids the SDK keeps across launches, in SharedPreferences once init has been called.
 */
object IdStore {

    private const val PREFERENCES = "belsario_id_store"
    private const val KEY_SDK_ID = "sdk_id"

    private var preferences: SharedPreferences? = null

    fun init(context: Context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    }

    var sdkId: String?
        get() = preferences?.getString(KEY_SDK_ID, null)
        set(value) {
            preferences?.edit()?.putString(KEY_SDK_ID, value)?.apply()
        }
}
