/*
 * Drives the Batteries tab of MainActivity, with the USB tester classes shadowed and a local
 * register server, on an 800x1280 dp screen. `openBatteries` seeds two visits of the default unit:
 * an earlier one holding the reference strings, and the one that gets opened. Tester and card data
 * therefore attach to the earlier visit's references. Each test follows the on-screen status texts
 * step by step, then checks the current visit and the files in the repository.
 */
package com.rentania.upspm.ui

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.rentania.upspm.MainActivity
import com.rentania.upspm.core.visit.JarResult
import com.rentania.upspm.core.visit.StringTest
import com.rentania.upspm.usb.IbexProTester
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.GenerexCard
import java.io.File

/** The Batteries tab's devices on the running MainActivity: the IBEX-Pro tester over USB and the Generex card. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h1280dp", shadows = [IbexProTester.Manager::class, IbexProTester.Connection::class])
class DevicesTest {
    @get:Rule(order = 0) val fresh = FreshApp()
    @get:Rule(order = 1) val rule: AppRule = createAndroidComposeRule<MainActivity>()

    /** Opens today's visit of unit u1, whose last report had [strings], on its Batteries tab. */
    private fun openBatteries(vararg strings: StringTest) {
        // v1 carries the strings whose references later imports reuse; v2 is the visit the test
        // edits.
        rule.seed(visit("v1", "Harbor Labs (2025)", "2025-05-04T09:00:00").copy(stringTests = strings.toList()), visit("v2", "Harbor Labs"))
        // The exact-text click matches only v2, because v1's listed name has extra text.
        rule.click("Harbor Labs")
        rule.waitForText("Batteries")
        rule.openTab("Batteries")
    }

    /**
     * Both jars sit exactly at the reference impedance, at 13.5 V.
     */
    private fun string(label: String, ref: Double) = StringTest(label, 1, "", ref, listOf(JarResult(1, ref, 13.5), JarResult(2, ref, 13.5)))

    /**
     * Permission is refused and then granted, a transfer is cancelled, one stops short at 2000
     * bytes, and the retried one completes and attaches both banks.
     */
    @Test fun testerTransferBecomesStringsWithLastReferences() {
        openBatteries(string("A", 3.1), string("B", 3.4))
        rule.waitForText("No tester detected", substring = true)
        // Each bank is a name and a list of (volts, mOhm) pairs; the assertion below turns 13.5 to
        // 3.4 into JarResult(1, 3.4, 13.5).
        val tester = IbexProTester(listOf("UPS-A" to listOf(13.52 to 3.05, 13.48 to 3.21), "UPS-B" to listOf(13.5 to 3.4, 13.41 to 4.52)))
        tester.allow = false
        tester.plugIn()
        rule.click("Read from tester")
        rule.waitForText("USB permission was not granted.")
        tester.allow = true
        rule.click("Try again")
        rule.waitForText("Ready. On the IBEX-Pro, select  Data Transfer  now.")
        rule.click("Cancel")
        // Cancelling has to close the serial port before the detected-device text returns.
        rule.waitFor { !tester.portOpen }
        rule.waitForText("Detected: IBEX-Pro cable (FTDI) 0403:6001")

        rule.click("Read from tester")
        // Sending only the first 2000 bytes and then stopping makes the app report a stopped
        // transfer.
        tester.send(to = 2000)
        rule.waitForText("Transfer stopped after 2000 of 4100 bytes. Try again.")
        rule.click("Try again")
        tester.send(to = 2000)
        rule.waitForText("Receiving 2000 of 4100 bytes")
        // The rest of the image completes the 4100 bytes, after which both banks are attached.
        tester.send(from = 2000)
        rule.waitForText("Attached 2 string(s) with last report's references: A (2 jars, ref 3.10), B (2 jars, ref 3.40)")
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Tester bank 2 (UPS-B): 2 jars"))
        val v = rule.vm.current.value!!
        // Strings take the previous visit's labels and references, not the tester's bank names.
        assertEquals(listOf("A" to 3.1, "B" to 3.4), v.stringTests.map { it.label to it.referenceImpedanceMilliOhm })
        assertEquals(listOf(JarResult(1, 3.4, 13.5), JarResult(2, 4.52, 13.41)), v.stringTests[1].jars)
        // The saved raw file is byte-for-byte the image the tester sent.
        assertArrayEquals(tester.image, File(rule.repo.ibexDir("v2"), v.ibexImageFiles.single()).readBytes())
    }

    /** The card's registers: UPS block at 100 and BACS from 1000; three modules on one string. */
    private val registers = mapOf(103 to 100, 104 to 230, 105 to 231, 106 to 229, 108 to 125, 109 to 4, 110 to 545, 111 to 500, 1010 to 12) +
        (0..2).flatMap { m -> listOf(22, 1351 + m, 240 + m * 10, 0, 100).mapIndexed { i, x -> 1060 + m * 5 + i to x } }

    /**
     * With no IP, the pull asks for one; with nothing listening it fails as refused; with the
     * register server on port 502 it fills readings, runtime and the string.
     */
    @Test fun generexPullFillsReadingsRuntimeAndStrings() {
        openBatteries(string("A", 2.5))
        rule.click("Pull from Generex card")
        rule.waitForText("Enter the Generex card's IP address", substring = true)
        rule.type("Card IP address", "127.0.0.1")
        rule.click("Pull from Generex card")
        rule.waitForText("Could not read 127.0.0.1: Connection refused", substring = true)
        // `use` stops the server when the block ends; the status text is checked while it still
        // runs.
        GenerexCard.start(502, registers).use {
            rule.click("Pull from Generex card")
            rule.waitForText("Read OK. 7 readings filled. Status: Output active")
        }
        val v = rule.vm.current.value!!
        assertEquals("230V / 231V / 229V", v.parameters["input_volts"])
        assertEquals("50.0 Hz", v.parameters["input_hz"])
        assertEquals("2h 5m", v.estimatedRuntime)
        // The IP is stored on the unit's network settings.
        assertEquals("127.0.0.1", v.unit.network["generex_ip"])
        // Values are rounded to two decimals so floating-point results compare equal; 13.51 to
        // 13.53 V and 2.4 to 2.6 mOhm match the 1351 + m and 240 + m * 10 register values at one
        // hundredth.
        assertEquals(listOf(JarResult(1, 2.4, 13.51), JarResult(2, 2.5, 13.52), JarResult(3, 2.6, 13.53)),
            v.stringTests.single().jars.map { JarResult(it.jar, Math.round(it.impedanceMilliOhm * 100) / 100.0, Math.round(it.voltage * 100) / 100.0) })
        // The reference stays 2.5 from the previous visit's string A.
        assertEquals(2.5, v.stringTests.single().referenceImpedanceMilliOhm, 0.0)
    }

    @Test fun cardUpsPageCaptureIsSavedAsPhoto() {
        openBatteries()
        rule.type("Card IP address", "127.0.0.1")
        rule.click("Open card web UI")
        // Waits until the card page's address is shown before saving it.
        rule.waitForText("http://127.0.0.1/www/devices/ups/page")
        rule.onNodeWithText("Save to Photos").performClick()
        rule.waitFor { rule.vm.current.value!!.photos.any { it.caption == "Generex UPS status" } }
        val photo = rule.vm.current.value!!.photos.single()
        val jpeg = File(rule.repo.visitDir("v2"), photo.file).readBytes()
        // The saved file starts with FF D8, the JPEG start-of-image marker.
        assertEquals(listOf(0xFF, 0xD8), jpeg.take(2).map { it.toInt() and 0xFF })
    }
}
