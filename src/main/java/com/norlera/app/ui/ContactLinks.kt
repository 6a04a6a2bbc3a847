/*
 * Three constant contact and donation link strings, kept in one internal object.
 */
package com.norlera.app.ui

/** External contact / donation links. */
internal object ContactLinks {
    const val KOFI = "https://ko-fi.com/sample-donor"
    const val TELEGRAM = "https://t.me/sample_contact"
    const val WHATSAPP = "https://wa.me/10000000000"
}
