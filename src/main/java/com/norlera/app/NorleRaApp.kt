package com.norlera.app

import android.app.Application

import com.norlera.app.chat.ChatService

/**
 * Application entry point.
 *
 * Holds the process-wide dependencies, created once in [onCreate] so every screen shares the
 * same instances.
 */
class NorleRaApp : Application() {

    /** Observable first-aid kit, persisted locally. */
    lateinit var kitStore: KitStore
        /**
         * Assigned only in onCreate; reading it earlier throws.
         */
        private set

    /** Chat backend, shared by all chat screens. */
    lateinit var chatService: ChatService
        private set

    override fun onCreate() {
        super.onCreate()
        AppSettings.init(this) // load stored settings before any screen renders
        ReminderScheduler.createChannel(this) // notification channel for expiry reminders
        // KitStore's init loads the kit and re-arms alarms, so the channel and settings are
        // already set up.
        kitStore = KitStore(this)
        chatService = ChatService(this)
    }
}
