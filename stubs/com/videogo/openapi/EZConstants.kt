// Stand-in for the camera cloud SDK's constants (com.videogo): PTZ commands, talk capability and the
// messages a player sends to the handler given to it.
package com.videogo.openapi

object EZConstants {
    /** Message sent to the player's handler when the live stream starts. */
    const val MSG_PLAY_SUCCESS = 1
    /** Message sent to the player's handler when the live stream can't start; obj is the BaseException. */
    const val MSG_PLAY_FAIL = 2

    enum class EZPTZCommand { EZPTZCommandUp, EZPTZCommandRight, EZPTZCommandDown, EZPTZCommandLeft }

    enum class EZPTZAction { EZPTZActionSTART, EZPTZActionSTOP }

    enum class EZTalkbackCapability { EZTalkbackNoSupport, EZTalkbackFullDuplex }
}
