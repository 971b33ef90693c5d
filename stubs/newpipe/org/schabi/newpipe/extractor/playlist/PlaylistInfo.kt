// Stand-in for the NewPipe extractor's playlist type (stubs/newpipe): a playlist read a page at a time from
// the stand-in YouTube server's /playlist.
package org.schabi.newpipe.extractor.playlist

import java.io.IOException
import org.json.JSONObject
import org.schabi.newpipe.extractor.InfoItemsPage
import org.schabi.newpipe.extractor.NewPipe
import org.schabi.newpipe.extractor.Page
import org.schabi.newpipe.extractor.StreamingService
import org.schabi.newpipe.extractor.stream.StreamInfoItem

/** A playlist's name and first page of entries. */
class PlaylistInfo(val name: String, val relatedItems: List<StreamInfoItem>, val nextPage: Page?) {
    companion object {
        fun getInfo(service: StreamingService, url: String): PlaylistInfo {
            val o = fetchPage(url, "0")
            val page = items(o)
            return PlaylistInfo(o.optString("title"), page.items, page.nextPage)
        }

        fun getMoreItems(service: StreamingService, url: String, page: Page): InfoItemsPage<StreamInfoItem> =
            items(fetchPage(url, page.url))

        private fun fetchPage(url: String, page: String): JSONObject {
            val id = StreamingService.playlistId(url) ?: throw IOException("Not a playlist link: $url")
            return NewPipe.fetch("/playlist?list=$id&page=$page") as JSONObject
        }

        private fun items(o: JSONObject): InfoItemsPage<StreamInfoItem> {
            val items = o.getJSONArray("items")
            return InfoItemsPage(
                (0 until items.length()).map { StreamInfoItem.fromJson(items.getJSONObject(it)) },
                if (o.isNull("next")) null else Page(o.getString("next")),
            )
        }
    }
}
