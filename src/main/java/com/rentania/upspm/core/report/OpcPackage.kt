package com.rentania.upspm.core.report

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/**
 * An OPC zip package (DOCX, XLSX) held in memory as named parts. Part names
 * carry no leading "/"; [parts] keeps the zip's entry order, and a part put
 * under a new name goes at the end.
 */
class OpcPackage private constructor(private val entries: LinkedHashMap<String, ByteArray>) {

    val parts: Map<String, ByteArray> get() = entries

    fun has(name: String): Boolean = name in entries

    /** A missing part throws; callers check [has] where a part is optional. */
    fun part(name: String): ByteArray = entries[name] ?: throw NoSuchElementException("No part $name in package")

    fun text(name: String): String = part(name).toString(Charsets.UTF_8)

    fun put(name: String, text: String) = put(name, text.toByteArray(Charsets.UTF_8))

    fun put(name: String, bytes: ByteArray) { entries[name] = bytes }

    /** A deflated zip with [Content_Types].xml first, then the other parts in order. */
    fun toBytes(): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            val names = entries.keys.sortedBy { it != CONTENT_TYPES } // stable: keeps the rest in order
            for (name in names) {
                zip.putNextEntry(ZipEntry(name))
                zip.write(entries.getValue(name))
                zip.closeEntry()
            }
        }
        return out.toByteArray()
    }

    companion object {
        private const val CONTENT_TYPES = "[Content_Types].xml"

        /** Reads every file entry of a zip; folder entries are skipped. Not a zip: throws. */
        fun read(bytes: ByteArray): OpcPackage {
            val entries = LinkedHashMap<String, ByteArray>()
            ZipInputStream(ByteArrayInputStream(bytes)).use { zip ->
                while (true) {
                    val e = zip.nextEntry ?: break
                    if (!e.isDirectory) entries[e.name.removePrefix("/")] = zip.readBytes()
                }
            }
            // ZipInputStream reads anything that is not a zip as an empty one.
            require(entries.isNotEmpty()) { "Not a zip package (no parts found)" }
            return OpcPackage(entries)
        }

        /** A package with no parts yet, for writing one from scratch. */
        fun empty(): OpcPackage = OpcPackage(LinkedHashMap())
    }
}
