/*
 * Lists the three content kinds that a channel can be classified as.
 */
package com.pelralio.tv.data

enum class ChannelType {
    LIVE, MOVIE, SERIES
}
