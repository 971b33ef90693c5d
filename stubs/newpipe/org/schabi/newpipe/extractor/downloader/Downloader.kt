// Stand-in for the NewPipe extractor's transport types (stubs/newpipe): the app implements Downloader.
package org.schabi.newpipe.extractor.downloader

/** HTTP transport that the app hands to NewPipe.init. */
abstract class Downloader {
    abstract fun execute(request: Request): Response

    fun get(url: String): Response = execute(Request("GET", url, emptyMap(), null))
}

/** One HTTP request. */
class Request(
    private val method: String,
    private val url: String,
    private val headers: Map<String, List<String>>,
    private val data: ByteArray?,
) {
    fun httpMethod(): String = method
    fun url(): String = url
    fun headers(): Map<String, List<String>> = headers
    fun dataToSend(): ByteArray? = data
}

/** One HTTP answer. */
class Response(
    private val code: Int,
    private val message: String,
    private val headers: Map<String, List<String>>,
    private val body: String?,
    private val latestUrl: String,
) {
    fun responseCode(): Int = code
    fun responseBody(): String? = body
}
