// Stand-in for the NewPipe extractor's YouTube helper (stubs/newpipe): which client a stream URL was made
// for, read from its "c=" parameter, and the user agent of the visionOS client.
package org.schabi.newpipe.extractor.services.youtube

import org.schabi.newpipe.extractor.localization.Localization

object YoutubeParsingHelper {
    private fun client(url: String): String? = Regex("[?&]c=([A-Za-z_]+)").find(url)?.groupValues?.get(1)

    @JvmStatic fun isWebStreamingUrl(url: String): Boolean = client(url)?.startsWith("WEB") == true

    @JvmStatic fun isVisionOsStreamingUrl(url: String): Boolean = client(url) == "VISIONOS"

    @JvmStatic fun getVisionOsUserAgent(localization: Localization?): String =
        "Mozilla/5.0 (Apple Vision; CPU OS 2_0 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko)" +
            (localization?.let { " ${it.languageCode}-${it.countryCode}" } ?: "")
}
