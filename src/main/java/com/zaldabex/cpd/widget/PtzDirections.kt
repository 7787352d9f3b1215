/*
 * Maps direction codes 1 to 4 (up, right, down, left) to a PTZ command and to a display name. Any
 * other code gives the Left command but the name "None".
 */
package com.zaldabex.cpd.widget

import com.videogo.openapi.EZConstants

fun toPtzCommand(direction: Int): EZConstants.EZPTZCommand {
    return when (direction) {
        1 -> EZConstants.EZPTZCommand.EZPTZCommandUp
        2 -> EZConstants.EZPTZCommand.EZPTZCommandRight
        3 -> EZConstants.EZPTZCommand.EZPTZCommandDown
        4 -> EZConstants.EZPTZCommand.EZPTZCommandLeft
        else -> EZConstants.EZPTZCommand.EZPTZCommandLeft
    }
}


fun toDirectionName(direction: Int): String =
        when (direction) {
            1 -> "Up"
            2 -> "Right"
            3 -> "Down"
            4 -> "Left"
            else -> "None"
        }
