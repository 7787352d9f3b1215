/*
 * Maps push platform names to numeric codes; getting an unlisted name returns null.
 */
package com.zaldabex.cpd.api

val platformTypes: Map<String, Int> = mapOf(
        "LeanCloudPush" to 4,
        "VivoPush" to 3,
        "XiaomiPush" to 1,
        "GetuiPush" to 6,
        "HuaweiPush" to 0,
        "OppoPush" to 2)
