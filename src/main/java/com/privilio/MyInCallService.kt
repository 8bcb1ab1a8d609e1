package com.privilio

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.telecom.Call
import android.telecom.InCallService
import androidx.core.app.NotificationCompat
import com.facebook.react.bridge.Arguments

/**
 * Telecom binds this service while calls exist. It hands each call to CallManager, tells JS of
 * calls added, removed and changing state, and shows the call notification while a call rings.
 */
class MyInCallService : InCallService() {

    companion object {
        private const val CHANNEL_ID = "CALL_CHANNEL"
        private const val NOTIFICATION_ID = 102

        fun stopCallNotification(context: Context) {
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(NOTIFICATION_ID)
        }
    }

    private val callCallback = object : Call.Callback() {
        override fun onStateChanged(call: Call, state: Int) {
            updateCallNotification()
            CallManager.emitEvent("onCallStateChanged", callInfo(call))
        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        CallManager.inCallService = this
        return super.onBind(intent)
    }

    override fun onUnbind(intent: Intent?): Boolean {
        if (CallManager.inCallService == this) CallManager.inCallService = null
        return super.onUnbind(intent)
    }

    override fun onCallAdded(call: Call) {
        CallManager.onCallAdded(call)
        call.registerCallback(callCallback)
        updateCallNotification()
        CallManager.emitEvent("onCallAdded", callInfo(call))
    }

    override fun onCallRemoved(call: Call) {
        call.unregisterCallback(callCallback)
        CallManager.onCallRemoved(call)
        updateCallNotification()
        CallManager.emitEvent("onCallRemoved", callInfo(call))
    }

    /** For a tel: handle the scheme-specific part is the number, as checkOngoingCall reads it. */
    private fun numberOf(call: Call) = call.details?.handle?.schemeSpecificPart ?: ""

    /** State is the Call state integer, as getCurrentCallState resolves it. */
    private fun callInfo(call: Call) = Arguments.createMap().apply {
        putString("number", numberOf(call))
        putInt("state", call.state)
    }

    /** Shown for the first ringing call, and cancelled once no call rings. */
    private fun updateCallNotification() {
        val ringing = CallManager.allCalls.firstOrNull { it.state == Call.STATE_RINGING }
        if (ringing == null) {
            stopCallNotification(this)
            return
        }
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Calls", NotificationManager.IMPORTANCE_HIGH))
        }
        val smallIcon = if (applicationInfo.icon != 0) applicationInfo.icon else android.R.drawable.sym_call_incoming
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Incoming call")
            .setContentText(numberOf(ringing))
            .setSmallIcon(smallIcon)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setOngoing(true)
            .build()
        manager.notify(NOTIFICATION_ID, notification)
    }
}
