package com.rentania.upspm.core.ibex

/**
 * Reassembler for the IBEX's fixed-size transfer image.
 *
 * Feed incoming bytes of any fragmentation; reassembly anchors on the
 * "pqmJ" signature and collects exactly [expectedSize] bytes from it,
 * signature included.
 */
class IbexTransferReceiver(private val expectedSize: Int = IbexDump.EXPECTED_SIZE) {

    private val buffer = ByteArray(expectedSize)
    private var count = 0
    private var synced = false
    private val pending = ArrayList<Byte>(8)

    val received: Int get() = count
    val isComplete: Boolean get() = count >= expectedSize

    /** Reassembly progress, 0.0..1.0, for a UI indicator. */
    val progress: Float get() = count.toFloat() / expectedSize

    /** Feed raw bytes; returns true once the full image is assembled. */
    fun feed(chunk: ByteArray, length: Int = chunk.size): Boolean {
        var i = 0
        // Bytes before the signature are discarded. pending keeps only the last four bytes, so a
        // signature split across chunks is still found.
        while (!synced && i < length) {
            pending.add(chunk[i++])
            if (pending.size > SIGNATURE.size) pending.removeAt(0)
            if (pending.size == SIGNATURE.size &&
                pending.indices.all { pending[it] == SIGNATURE[it] }
            ) {
                synced = true
                SIGNATURE.indices.forEach { buffer[it] = SIGNATURE[it] }
                count = SIGNATURE.size
            }
        }
        if (synced) {
            // Once synced, the rest of the same chunk is copied from index i. Bytes beyond
            // expectedSize are dropped.
            val take = minOf(length - i, expectedSize - count)
            if (take > 0) {
                System.arraycopy(chunk, i, buffer, count, take)
                count += take
            }
        }
        return isComplete
    }

    /** The assembled image. Throws if the transfer is incomplete. */
    fun image(): ByteArray {
        check(isComplete) { "Transfer incomplete: $count of $expectedSize bytes" }
        // A copy, so a later feed or reset cannot change an image already handed out.
        return buffer.copyOf()
    }

    /**
     * The buffer is not cleared; a new transfer overwrites every byte before image() can return it
     * again.
     */
    fun reset() {
        count = 0
        synced = false
        pending.clear()
    }

    companion object {
        val SIGNATURE = "pqmJ".toByteArray(Charsets.US_ASCII)
    }
}
