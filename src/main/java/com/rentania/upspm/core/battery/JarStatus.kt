package com.rentania.upspm.core.battery

/** Health status of a battery jar. */
enum class JarStatus { OK, WARNING, REPLACE }
