/*
 * Fetches YouTube suggestions for the current query text, returning an empty list on any
 * exception.
 */
package com.obvelor.ui

import androidx.compose.runtime.MutableState

import com.obvelor.host.YouTube

internal suspend fun loadSuggestions(query: MutableState<String>): List<String> =
    try {
        YouTube.suggestions(query.value)
    } catch (_: Exception) {
        emptyList()
    }
