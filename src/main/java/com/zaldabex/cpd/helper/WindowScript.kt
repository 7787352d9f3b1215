/*
 * Builds JavaScript call strings under the configured window namespace.
 */
package com.zaldabex.cpd.helper

import com.zaldabex.cpd.Configurations

fun buildWindowCall(method: String): String {
    return "window.${Configurations.jsn}.$method"
}
