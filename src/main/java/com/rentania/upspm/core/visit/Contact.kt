/*
 * Serializable contact record holding name, phone, cell and email as text, each with a default.
 */
package com.rentania.upspm.core.visit

import kotlinx.serialization.Serializable

@Serializable
data class Contact(
    val name: String = "",
    val phone: String = "",
    val cell: String = "",
    val email: String = "",
)
