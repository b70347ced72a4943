package com.rentania.upspm.ui

import com.rentania.upspm.data.ServerClient

/** The OpenRouter key, read from the server's metadata. */
suspend fun readOpenRouterKey(client: ServerClient): String = client.meta().openRouterKey
