/*
 * renders one search hit as a row inside a lazy list, with invoke called once per index to read
 * items[i]. the shared added state holds song urls and drives whether the round button shows plus
 * or check and whether it still takes taps. tapping the row hands the result and onClose to
 * AddResultAndClose, while the button hands the result and the added state to AddResultAndMark.
 */
package com.obvelor.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obvelor.host.SearchResult

/** a single search hit row — cover, title + artist · time, and an add (+) button
 * that flips to a check once the song's url is in the added set. */
internal class SearchScreenItemContent(
    private val items: List<SearchResult>,
    private val onClose: () -> Unit,
    private val added: MutableState<Set<String>>
) {
    @Composable
    operator fun LazyItemScope.invoke(i: Int) {
        // i must be a valid index into items or this throws.
        val r = items[i]
        // matching is by url, so any result with the same url shows as added. reading added.value
        // here recomposes the row when the set is replaced.
        val isAdded = r.url in added.value
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .clickable(onClick = remember(r, onClose) { AddResultAndClose(r, onClose) })
                .padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Thumb(r.thumb, 54.dp, 16f / 9f)
            Spacer(Modifier.width(14.dp))
            // weight(1f) gives the text column all leftover width, so long titles ellipsize
            // instead of pushing the button out.
            Column(Modifier.weight(1f)) {
                Text(
                    r.title, fontSize = 15.sp, lineHeight = 19.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                // durationSec is multiplied by 1000 before formatting, so 215 seconds is passed as
                // 215000.
                Text(
                    "${r.artist} · ${formatTime(r.durationSec * 1000)}", style = tabular, color = muted,
                    fontSize = 13.sp, maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            Spacer(Modifier.width(8.dp))
            // once added the button is disabled, so it takes no repeat taps. its handler is keyed
            // only on r.
            Box(
                Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(if (isAdded) accent else surface2)
                    .clickable(enabled = !isAdded, onClick = remember(r) { AddResultAndMark(r, added) }),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    if (isAdded) AppIcons.Check else AppIcons.Plus,
                    contentDescription = if (isAdded) "Added" else "Add to queue",
                    tint = if (isAdded) ink else textHi,
                    modifier = Modifier.size(20.dp)
                )
            }
        }
    }
}
