package com.obvelor.ui

import com.obvelor.host.SearchResult
import com.obvelor.host.YouTube

/**
 * All searches from this screen go straight to YouTube.search.
 */
private fun searchYouTube(q: String): List<SearchResult> = YouTube.search(q)
