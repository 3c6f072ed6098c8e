/*
 * Holds one advertisement command's settings: whether an ad exists, its media, timing, repeats and
 * validity window. Frequency defaults to 300 seconds and preload defaults to false.
 */
package com.pelralio.tv.data

data class AdvertisingConfig(
    val hasAd: Boolean,
    val commandId: String,
    val campaignId: Int,
    val scheduleOccurrenceId: String,
    val triggerType: String,
    val mediaType: String,
    val mediaUrl: String,
    val showCloseButton: Boolean,
    val displaySeconds: Int,
    val repeatCount: Int,
    val totalDurationSeconds: Int,
    val issuedAt: String,
    val expiresAt: String,
    val frequencySeconds: Int = 300,
    val isPreload: Boolean = false
)
