package com.rentania.upspm.ui

import com.rentania.upspm.data.UnitRecord

/** The screens of the app. */
sealed interface Screen {
    /**
     * Screens without arguments are objects; those needing a unit or visit are data classes.
     */
    data object Home : Screen

    /** Choosing which unit to work on. */
    data object PickUnit : Screen

    /** The unit form; [record] is the unit being edited, if any. */
    data class EditUnit(val record: UnitRecord?) : Screen

    data object Settings : Screen

    /** Editing one visit. */
    data class VisitEditor(val visitId: String) : Screen
}
