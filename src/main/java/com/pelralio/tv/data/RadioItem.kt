/*
 * An immutable radio entry record in which only logo and ubicacion are nullable.
 */
package com.pelralio.tv.data

data class RadioItem(
    val id: Int,
    val uuid: String,
    val nombre: String,
    val urlStream: String,
    val logo: String?,
    val ubicacion: String?,
    val estado: String
)
