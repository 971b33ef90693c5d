/*
 * Reads and writes three settings in the private shared preferences file "obvelor". Setters use
 * apply, so the write to disk happens asynchronously, while a read in the same process sees the
 * new value at once.
 */
package com.obvelor

import android.content.Context
import android.content.SharedPreferences
import android.os.Build

/** Tiny persisted settings: delay, autoplay default, display name. */
object Prefs {
    private fun p(ctx: Context): SharedPreferences = ctx.getSharedPreferences("obvelor", Context.MODE_PRIVATE)

    fun delayMs(ctx: Context): Int = p(ctx).getInt("delayMs", 0)
    fun setDelayMs(ctx: Context, v: Int) = p(ctx).edit().putInt("delayMs", v).apply()

    fun autoplay(ctx: Context): Boolean = p(ctx).getBoolean("autoplay", true)
    fun setAutoplay(ctx: Context, v: Boolean) = p(ctx).edit().putBoolean("autoplay", v).apply()

    /**
     * An unset name falls back to the device model.
     */
    fun name(ctx: Context): String = p(ctx).getString("name", null) ?: Build.MODEL
    fun setName(ctx: Context, v: String) = p(ctx).edit().putString("name", v).apply()
}
