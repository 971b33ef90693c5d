// Stand-in for the NewPipe extractor's search types (stubs/newpipe): searches run on the stand-in YouTube
// server's /search.
package org.schabi.newpipe.extractor.search

import java.net.URLEncoder
import org.json.JSONObject
import org.schabi.newpipe.extractor.InfoItem
import org.schabi.newpipe.extractor.NewPipe
import org.schabi.newpipe.extractor.StreamingService
import org.schabi.newpipe.extractor.stream.StreamInfoItem

/** A query with its filters. */
class SearchQueryHandler(val searchString: String, val contentFilters: List<String>, val sortFilter: String)

class SearchQueryHandlerFactory {
    fun fromQuery(query: String, contentFilters: List<String>, sortFilter: String) =
        SearchQueryHandler(query, contentFilters, sortFilter)
}

/** What a search found. */
class SearchInfo(val relatedItems: List<InfoItem>) {
    companion object {
        fun getInfo(service: StreamingService, query: SearchQueryHandler): SearchInfo {
            val o = NewPipe.fetch("/search?q=" + URLEncoder.encode(query.searchString, "UTF-8")) as JSONObject
            val items = o.getJSONArray("items")
            return SearchInfo((0 until items.length()).map { StreamInfoItem.fromJson(items.getJSONObject(it)) })
        }
    }
}
