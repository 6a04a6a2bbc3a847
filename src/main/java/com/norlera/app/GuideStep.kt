/*
 * Holds one instruction of a guide: a short heading and its fuller explanation.
 */
package com.norlera.app

data class GuideStep(val title: String, val detail: String)
