package com.rentania.upspm.core.visit

import kotlinx.serialization.Serializable

/**
 * Where a unit stands: the customer, the address and the site contacts.
 * Empty defaults let decoding succeed when any field is absent.
 */
@Serializable
data class Site(
    val customerName: String = "",
    val address: String = "",
    val city: String = "",
    val state: String = "",
    val zip: String = "",
    val contacts: List<Contact> = emptyList(),
)
