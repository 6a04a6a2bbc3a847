package com.norlera.app

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

private val placeholder = Regex("%%|%@|%lld")

/** The translated text of [key] (its French source text), with [args] in its placeholders. */
@Composable
fun tr(key: String, vararg args: Any): String = LocalContext.current.tr(key, *args)

/**
 * The string that [L10nKeys] pins for [key], or the key itself when it has none; each `%@` and
 * `%lld` takes the next argument in turn and `%%` stands for `%`.
 */
fun Context.tr(key: String, vararg args: Any): String {
    val text = L10nKeys.ids[key]?.let { getString(it) } ?: key
    var next = 0
    return placeholder.replace(text) { if (it.value == "%%") "%" else args.getOrNull(next++)?.toString() ?: it.value }
}
