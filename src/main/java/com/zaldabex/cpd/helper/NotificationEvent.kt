/*
 * Payload for notification events, an id with its count, posted by EventPoster.
 */
package com.zaldabex.cpd.helper

data class NotificationEvent(val id: String, val count: Int)
