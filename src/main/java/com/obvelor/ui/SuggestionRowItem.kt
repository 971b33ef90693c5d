/*
 * Renders one search-suggestion row inside a lazy list and turns a tap into a new search. The row
 * text comes from items at the given index. A tap writes that text into the shared query state and
 * then calls search with every state holder the class was built with, so the row and the rest of
 * the screen work on the same focus, coroutine scope and result state.
 */
package com.obvelor.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obvelor.host.SearchResult

import kotlinx.coroutines.CoroutineScope

/** Lazy-list item body for one search suggestion row. */
internal class SuggestionRowItem(
    private val items: List<String>,
    private val query: MutableState<String>,
    private val focus: FocusManager,
    private val coroutineScope: CoroutineScope,
    private val typing: MutableState<Boolean>,
    private val suggestions: MutableState<List<String>>,
    private val fromPlaylist: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val results: MutableState<List<SearchResult>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Throws if i lies outside items, so i must be an index the lazy list drew from this same
        // list.
        val s = items[i]
        // The click lambda is kept across recompositions and rebuilt only when query, s, focus or
        // coroutineScope change.
        val onClick = remember(query, s, focus, coroutineScope) {
            {
                // Set before the search call, so search receives a query state that already holds
                // the tapped suggestion.
                query.value = s
                search(
                    focus,
                    coroutineScope,
                    query,
                    typing,
                    suggestions,
                    fromPlaylist,
                    loading,
                    error,
                    results,
                )
            }
        }
        // clip comes before clickable so the touch ripple follows the rounded corners, and padding
        // comes after it so the padded area also takes taps.
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).clickable(onClick = onClick)
                .padding(horizontal = 4.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.Filled.Search,
                null,
                Modifier.size(20.dp),
                tint = muted,
            )
            Spacer(Modifier.width(16.dp))
            // weight(1f) gives the text all width left after the icon and spacer; long suggestions
            // are cut to one line with an ellipsis.
            Text(
                s,
                Modifier.weight(1f),
                fontSize = 16.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}
