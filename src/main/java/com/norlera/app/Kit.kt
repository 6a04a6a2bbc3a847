package com.norlera.app

import android.content.Context

import java.text.DateFormat
import java.util.Date

/** Formats a date in the app's display locale. */
fun formatDate(context: Context, millis: Long, style: Int = DateFormat.MEDIUM): String =
    DateFormat.getDateInstance(style, AppLanguage.displayLocale(context)).format(Date(millis))
