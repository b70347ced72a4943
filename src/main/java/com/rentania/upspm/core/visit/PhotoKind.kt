/*
 * Kinds of visit photo, stored by constant name; DISPLAY photos stay out of the report unless
 * chosen.
 */
package com.rentania.upspm.core.visit

import kotlinx.serialization.Serializable

@Serializable
enum class PhotoKind { NAMEPLATE, BATTERY_CABINET, DISPLAY, ISSUE, INFRARED, OTHER }
