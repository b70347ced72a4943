package com.rentania.upspm.ui

import com.rentania.upspm.core.ibex.IbexDataset

/**
 * One loaded dataset with its source, optional raw image, optional saved file
 * and any warnings raised while loading.
 */
data class IbexLoad(
    val sourceName: String,
    val kind: String,
    val dataset: IbexDataset,
    val rawImage: ByteArray?,
    val savedFile: String?,
    val warnings: List<String> = emptyList(),
)
