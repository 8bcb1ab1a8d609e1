package com.privilio

import com.facebook.react.ReactActivity

class MainActivity : ReactActivity() {
    /**
     * Runs at every return to the app, so background voice starts once the user has granted the
     * microphone, as after a permission dialog. Repeated calls are harmless.
     */
    override fun onResume() {
        super.onResume()
        VoiceCommandService.startIfPermitted(this)
    }
}
