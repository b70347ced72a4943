package com.rentania.upspm

import androidx.compose.ui.graphics.Color

// Static brand and surface color tokens; they also feed the Material color
// scheme used by UpsPmTheme.
object TcColors {
    // Brand
    val Red = Color(0xFFE0282E)
    val RedDeep = Color(0xFFB71C1C)
    val Blue = Color(0xFF4C8DFF)
    val BlueDeep = Color(0xFF1E40AF)
    // Surfaces
    val Background = Color(0xFF0A0B0E)
    /**
     * Each step is lighter and maps to the low, default and high containers in DarkScheme, so keep
     * this order.
     */
    val Surface = Color(0xFF111318)
    val SurfaceRaised = Color(0xFF171A21)
    val SurfaceHigh = Color(0xFF1D2129)
    val Outline = Color(0xFF2A2F3A)
    // Text
    val Text = Color(0xFFE6E8EE)
    val TextMuted = Color(0xFF8E96A6)
    // Semantics
    val Amber = Color(0xFFF2B84B)
    val Green = Color(0xFF3DD68C)
    /**
     * Error content uses Background, so this must stay light.
     */
    val ErrorRed = Color(0xFFFF6B6B)
}
