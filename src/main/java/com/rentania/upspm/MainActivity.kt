/*
 * Builds the app's dark Material 3 theme and hosts the Compose UI. Colors come from the TcColors
 * tokens and are mapped onto Material roles, while shapes and typography adjust the library
 * defaults. UpsPmTheme bundles the three into a MaterialTheme, and MainActivity wraps AppRoot in
 * it so that every screen reads the same values.
 */
package com.rentania.upspm

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rentania.upspm.ui.AppRoot

/**
 * Brand red sits in the tertiary roles and muted grey in the secondary roles. The surface
 * container levels step up from Background to SurfaceHigh. onError uses the near-black Background
 * for contrast on the light error red.
 */
private val DarkScheme = darkColorScheme(
    primary = TcColors.Blue,
    onPrimary = Color.White,
    primaryContainer = TcColors.BlueDeep,
    onPrimaryContainer = Color.White,
    secondary = TcColors.TextMuted,
    onSecondary = TcColors.Background,
    secondaryContainer = TcColors.SurfaceHigh,
    onSecondaryContainer = TcColors.Text,
    tertiary = TcColors.Red,
    onTertiary = Color.White,
    tertiaryContainer = TcColors.RedDeep,
    onTertiaryContainer = Color.White,
    background = TcColors.Background,
    onBackground = TcColors.Text,
    surface = TcColors.Surface,
    onSurface = TcColors.Text,
    surfaceVariant = TcColors.SurfaceRaised,
    onSurfaceVariant = TcColors.TextMuted,
    surfaceContainer = TcColors.SurfaceRaised,
    surfaceContainerHigh = TcColors.SurfaceHigh,
    surfaceContainerHighest = TcColors.SurfaceHigh,
    surfaceContainerLow = TcColors.Surface,
    surfaceContainerLowest = TcColors.Background,
    outline = TcColors.Outline,
    outlineVariant = TcColors.Outline,
    error = TcColors.ErrorRed,
    onError = TcColors.Background,
    inverseSurface = TcColors.Text,
    inverseOnSurface = TcColors.Background,
    inversePrimary = TcColors.BlueDeep,
)

// Shapes: small corner radii
private val TcShapes = Shapes(
    extraSmall = RoundedCornerShape(6.dp),
    small = RoundedCornerShape(10.dp),
    medium = RoundedCornerShape(14.dp),
    large = RoundedCornerShape(18.dp),
    extraLarge = RoundedCornerShape(24.dp),
)

// Default type scale with semibold titles and muted small text
private val TcTypography = Typography().let { base ->
    base.copy(
        titleLarge = base.titleLarge.copy(fontWeight = FontWeight.SemiBold, letterSpacing = (-0.2).sp),
        titleMedium = base.titleMedium.copy(fontWeight = FontWeight.SemiBold),
        titleSmall = base.titleSmall.copy(fontWeight = FontWeight.SemiBold, color = TcColors.Text),
        bodySmall = base.bodySmall.copy(color = TcColors.TextMuted),
        labelSmall = base.labelSmall.copy(color = TcColors.TextMuted),
    )
}

/**
 * UpsPmTheme always applies DarkScheme, so the UI stays dark whatever the system setting is.
 */
@Composable
fun UpsPmTheme(content: @Composable () -> Unit) {
    // Composables inside content read these values through MaterialTheme.colorScheme, typography
    // and shapes rather than from TcColors directly.
    MaterialTheme(
        colorScheme = DarkScheme,
        typography = TcTypography,
        shapes = TcShapes,
        content = content,
    )
}

/** The app's one activity: the screens are composed by [AppRoot] on its view model. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // The superclass call must come first so that the activity is set up before content is
        // attached.
        super.onCreate(savedInstanceState)
        // The theme wraps AppRoot so that the colors, shapes and type reach every screen it
        // composes.
        setContent { UpsPmTheme { AppRoot() } }
    }
}
