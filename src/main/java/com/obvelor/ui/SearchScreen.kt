/*
 * Shows the search screen: a query field with typed suggestions, a picker for audio files on the
 * phone, and a list of YouTube results to queue. All screen state lives in MutableState holders
 * created here, which are handed whole to the top-level search function and to the suggestion and
 * result rows so they can read and write the same values. Submitting a query hides suggestions,
 * sets loading, and starts a background lookup whose result or error message replaces the list.
 * While suggestions are showing, they take the whole area below the field instead of the results.
 */
package com.obvelor.ui

import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obvelor.Party
import com.obvelor.host.SearchResult
import com.obvelor.host.YouTube
import com.obvelor.host.toQueueItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun SearchScreen(onClose: () -> Unit) {
    val context = LocalContext.current
    // Coroutines launched here, for searches and picked files, are cancelled when the screen
    // leaves composition.
    val scope = rememberCoroutineScope()
    val focus = LocalFocusManager.current
    val focusRequester = remember { FocusRequester() }
    // Only the query survives configuration changes. Results, added songs and suggestions start
    // empty again after recreation. They are held as states, so the search (and a suggestion row)
    // can run on them outside this function.
    val queryState = rememberSaveable { mutableStateOf("") }
    val resultsState = remember { mutableStateOf(listOf<SearchResult>()) }
    val loadingState = remember { mutableStateOf(false) }
    val errorState = remember { mutableStateOf<String?>(null) }
    val suggestionsState = remember { mutableStateOf(listOf<String>()) }
    val typingState = remember { mutableStateOf(false) }
    val playlistState = remember { mutableStateOf(false) }
    var query by queryState
    val results by resultsState
    // The urls queued with + in this search; their rows show "Added".
    val addedState = remember { mutableStateOf(setOf<String>()) }
    val loading by loadingState
    val errorText by errorState
    var suggestions by suggestionsState
    var showSuggestions by typingState
    val lastWasPlaylist by playlistState

    // Back press closes search.
    BackHandler(onBack = onClose)

    // Open with the keyboard already up so you can type immediately.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }

    // Live suggestions while typing, after a short pause. Skip full links.
    LaunchedEffect(query, showSuggestions) {
        // This effect restarts on every query or showSuggestions change, cancelling any run still
        // in its delay. Suggestions are cleared at once when typing is off, the query is blank, or
        // the text contains a YouTube link, since a link is searched directly.
        if (!showSuggestions || query.isBlank() || YouTube.findUrl(query) != null) {
            suggestions = emptyList()
            return@LaunchedEffect
        }
        // Debounce: typing "ab" and then "abc" 100 ms apart cancels the "ab" run during this wait,
        // so only "abc" is looked up.
        delay(200)
        // Fetched off the main thread; the assignment runs back on the effect's coroutine after
        // withContext returns.
        suggestions = withContext(Dispatchers.IO) { loadSuggestions(queryState) }
    }

    // Pick audio files stored on this phone.
    val pickAudio = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments()
    ) { uris: List<Uri> ->
        if (uris.isEmpty()) return@rememberLauncherForActivityResult
        // Picking nothing returns an empty list and is ignored above, so only real selections
        // reach addPickedSongs.
        scope.launch { addPickedSongs(context, onClose, uris) }
    }

    // Binds the screen's states to the top-level search so the keyboard's search action can call
    // it with no arguments.
    fun search() = search(
        focus, scope, queryState, typingState, suggestionsState, playlistState, loadingState, errorState, resultsState,
    )

    Column(modifier = Modifier.fillMaxSize().padding(horizontal = 20.dp, vertical = 16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TileButton(Icons.AutoMirrored.Filled.ArrowBack, "Back", onClose, 56.dp)
            Spacer(Modifier.width(10.dp))
            // Every edit sets showSuggestions back to true, so typing again after a search reopens
            // suggestions that the search hid.
            Field(
                query, { query = it; showSuggestions = true },
                "Song, artist or YouTube link",
                modifier = Modifier.weight(1f).focusRequester(focusRequester),
                leadingIcon = { Icon(Icons.Filled.Search, null, tint = muted) },
                trailingIcon = if (query.isNotEmpty()) {
                    {
                        // Clear button — appears only once there's something typed.
                        // Lets you wipe and start a new search without select/backspace.
                        Box(
                            modifier = Modifier.size(40.dp).clip(CircleShape).clickable { query = "" },
                            contentAlignment = Alignment.Center
                        ) {
                            // Clearing the query leaves the results in place. The blank query
                            // makes the suggestion effect empty the suggestion list.
                            Icon(Icons.Filled.Clear, "Clear", Modifier.size(18.dp), tint = muted)
                        }
                    }
                } else null,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { search() })
            )
        }
        Spacer(Modifier.height(16.dp))

        // Suggestions win over everything else below the field, including the file picker,
        // results, loading and errors.
        if (showSuggestions && suggestions.isNotEmpty()) {
            // Gets the same state holders as search, so a suggestion row can act on the screen's
            // query and results.
            val row = SuggestionRowItem(
                suggestions, queryState, focus, scope, typingState, suggestionsState, playlistState, loadingState,
                errorState, resultsState,
            )
            LazyColumn(Modifier.fillMaxSize()) {
                items(
                    suggestions.size,
                    key = SuggestionsKeyLookup({ it as String }, suggestions),
                    contentType = SuggestionsContentTypeLookup(SuggestionsNullContentType, suggestions),
                ) { i -> row(this, i) }
            }
            // Skips the rest of the column so the results list is not composed under the
            // suggestions.
            return@Column
        }

        // The first item, the file picker, is always present. Then at most one header from the
        // when below, then the result rows.
        LazyColumn(Modifier.fillMaxSize()) {
            // File-picker entry.
            item {
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                        .clickable { pickAudio.launch(arrayOf("audio/*")) }
                        .padding(vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(
                        Modifier.size(48.dp).clip(RoundedCornerShape(10.dp)).background(surface2),
                        contentAlignment = Alignment.Center
                    ) { Icon(AppIcons.Folder, null, Modifier.size(22.dp), tint = accent) }
                    Spacer(Modifier.width(14.dp))
                    Column(Modifier.weight(1f)) {
                        Text("Songs on this phone", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                        Text("MP3, M4A, WAV, FLAC", color = muted, fontSize = 13.sp)
                    }
                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = muted)
                }
                HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp), color = line)
                // Share hint, shown while there is nothing else to show.
                if (results.isEmpty() && !loading && errorText == null) {
                    Row(Modifier.padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Filled.Share, null, Modifier.size(18.dp), tint = accent)
                        Spacer(Modifier.width(12.dp))
                        Text(
                            "Faster: in the YouTube app tap Share → ObveLor. The song lands in the queue and you stay in YouTube.",
                            color = muted, fontSize = 13.sp, lineHeight = 18.sp
                        )
                    }
                }
            }
            when {
                loading -> item { LoadingIndicator(icon = Icons.Filled.Search, label = "Searching…") }
                errorText != null -> item {
                    Text(errorText!!, color = muted, fontSize = 15.sp, modifier = Modifier.padding(vertical = 16.dp))
                }
                lastWasPlaylist && results.size > 1 -> item {
                    Spacer(Modifier.height(4.dp))
                    BigButton("Add all ${results.size} songs", {
                        // Queues every result in list order with one call, then confirms with a
                        // toast and closes the screen.
                        Party.host?.add(results.map { it.toQueueItem() }, false)
                        Toast.makeText(context, "Added ${results.size} songs", Toast.LENGTH_SHORT).show()
                        onClose()
                    })
                    Spacer(Modifier.height(12.dp))
                }
                results.isNotEmpty() -> item {
                    Text("Tap a song to queue it", color = muted, fontSize = 12.sp)
                }
            }
            // Rows are hidden only while loading. After an error, the rows come from the emptied
            // result list.
            if (!loading) {
                // Keys come from each result's url, so a row keeps its identity while the list
                // changes.
                val row = SearchScreenItemContent(results, onClose, addedState)
                items(
                    results.size,
                    key = ResultsKeyLookup({ (it as SearchResult).url }, results),
                    contentType = ResultsContentTypeLookup(ResultsNullContentType, results),
                ) { i -> with(row) { invoke(i) } }
            }
        }
    }
}

/**
 * Called only from search below, inside Dispatchers.IO, because YouTube.search returns its results
 * directly.
 */
private fun searchYouTube(q: String): List<SearchResult> = YouTube.search(q)

/**
 * The screen's search, on its states: runs [query] (a plain query or a YouTube link) off the main
 * thread and fills the results, or the message for nothing found or a failed search.
 */
internal fun search(
    focus: FocusManager,
    scope: CoroutineScope,
    queryState: MutableState<String>,
    typingState: MutableState<Boolean>,
    suggestionsState: MutableState<List<String>>,
    playlistState: MutableState<Boolean>,
    loadingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    resultsState: MutableState<List<SearchResult>>,
) {
    // Delegated properties read and write the passed states, so each assignment below updates the
    // screen that owns them.
    val query by queryState
    var showSuggestions by typingState
    var suggestions by suggestionsState
    var lastWasPlaylist by playlistState
    var loading by loadingState
    var errorText by errorState
    var results by resultsState
    // Surrounding spaces are dropped, so "  " counts as empty and returns before any state
    // changes.
    val q = query.trim()
    if (q.isEmpty()) return
    showSuggestions = false
    suggestions = emptyList()
    // True only when the text contains a YouTube link whose found URL has "list="; plain text
    // gives null, and null == true is false.
    lastWasPlaylist = YouTube.findUrl(q)?.contains("list=") == true
    // Dropping focus hides the keyboard so the results are visible.
    focus.clearFocus()
    // Loading is set and the old error cleared before launching, so the UI switches to the spinner
    // in the same frame.
    loading = true
    errorText = null
    scope.launch {
        try {
            // The lookup runs on IO; the assignment happens back on the scope's thread once it
            // returns.
            results = withContext(Dispatchers.IO) { searchYouTube(q) }
            // An empty but successful lookup is reported as an error message, which the screen
            // then shows in place of the rows.
            if (results.isEmpty()) errorText = "Nothing found for \"$q\""
        } catch (e: Exception) {
            // Old results are dropped on failure so stale rows do not sit under the error text.
            results = emptyList()
            errorText = "Search failed. Check this phone's internet connection."
        }
        // Reached after success, empty result, or a caught exception, so the spinner always ends
        // on those paths.
        loading = false
    }
}
