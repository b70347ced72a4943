/*
 * Sealed set of USB tester link states, with a found-device description, transfer progress counts,
 * or an error message.
 */
package com.rentania.upspm.ui

sealed interface UsbState {
    data object NoTester : UsbState
    data class TesterFound(val description: String) : UsbState
    data object WaitingForTransfer : UsbState
    data class Receiving(val received: Int, val total: Int) : UsbState
    data class Error(val message: String) : UsbState
}
