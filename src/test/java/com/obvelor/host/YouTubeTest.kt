package com.obvelor.host

import com.obvelor.TestEnv
import com.obvelor.TestEnv.watch
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.file.Files
import java.nio.file.Path
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import youtube.YouTubeServer

/** YouTube through the extractor stand-in and the stand-in server, and the ranged audio download. */
@RunWith(RobolectricTestRunner::class)
class YouTubeTest {
    /**
     * Touching the lazy server starts it and sets the property once per JVM; every later test
     * reuses that same server.
     */
    @Before fun server() { TestEnv.server }

    @Test
    fun searchFindsCatalogMatchesAndNothingForNoMatch() {
        val found = YouTube.search("nina vale")
        // The order asserted here is the order search returns for this catalog, so a change in
        // ranking fails this line.
        assertEquals(listOf("Harbor Lights", "Midnight Train", "Intro"), found.map { it.title })
        assertEquals(watch("Vharbor0002"), found[0].url)
        assertEquals("Nina Vale", found[0].artist)
        assertEquals(187L, found[0].durationSec)
        assertTrue(YouTube.search("polka accordion").isEmpty())
    }

    @Test
    fun linksExpandToTheirVideosAndOtherLinksThrow() {
        val list = YouTube.search("https://www.youtube.com/playlist?list=PLroadtrip1")
        // A playlist link given to search expands into its videos in playlist order, and videoId
        // turns each watch link back into an id.
        assertEquals(listOf("Vsunrise001", "Vharbor0002", "Vneonrain03", "Vmidnight04", "Vpaperkite5"), list.map { YouTube.videoId(it.url) })
        assertEquals(listOf("Harbor Lights"), YouTube.search("listen: youtu.be/Vharbor0002").map { it.title })
        try {
            // The AssertionError is thrown inside the try but is not an IllegalStateException, so
            // it escapes the catch and fails the test if resolveLink returns normally.
            YouTube.resolveLink("https://www.youtube.com/@ninavale"); throw AssertionError("a channel link was expanded")
        } catch (_: IllegalStateException) {
        }
    }

    @Test
    fun suggestionsCompleteAPrefix() {
        assertEquals(listOf("midnight train", "midnight"), YouTube.suggestions("Mid"))
    }

    @Test
    fun relatedSkipsPlayedIdsAndVersionsOfQueuedSongs() {
        // Harbor Lights is excluded both by id and by queued title, and Sunrise Road is the seed
        // itself, which leaves Neon Rain.
        val next = YouTube.related(watch("Vsunrise001"), setOf("Vsunrise001", "Vharbor0002"), listOf("Sunrise Road", "Harbor Lights"))
        assertEquals("Neon Rain", next?.title)
        // Null means that no candidate is left for this video once these ids are skipped.
        assertNull(YouTube.related(watch("Vneonrain03"), setOf("Vharbor0002", "Vpaperkite5")))
    }

    @Test
    fun resolvedAudioIsCachedUnlessForcedFresh() {
        // Port 0 gives this server a free port of its own, so stopping it leaves the shared server
        // running.
        val own = YouTubeServer.start(Path.of("stubs/youtube/catalog.tsv"), 0)
        System.setProperty("newpipe.youtube", own.baseUrl())
        try {
            val first = YouTube.resolveAudio(watch("Vpaperkite5"), forceFresh = true)
            assertTrue(first.url.startsWith(own.baseUrl() + "/audio?v=Vpaperkite5&clen="))
            assertEquals(164L, first.durationSec)
            // With this server stopped, the call without forceFresh can only succeed from the
            // cache, and the forced call has to fail with an IOException.
            own.stop()
            assertEquals(first, YouTube.resolveAudio(watch("Vpaperkite5")))
            try {
                YouTube.resolveAudio(watch("Vpaperkite5"), forceFresh = true); throw AssertionError("served from the cache")
            } catch (_: IOException) {
            }
        } finally {
            // Restoring the property keeps the later tests on the shared server.
            System.setProperty("newpipe.youtube", TestEnv.server.baseUrl())
        }
    }

    @Test
    fun downloadFetchesTheWholeFileInRangesAndReadsWaitForTheirBytes() {
        val audio = YouTube.resolveAudio(watch("Vsunrise001"))
        val file = File(Files.createTempDirectory("dl").toFile(), "a")
        val dl = GrowingDownload(audio.url, file, YouTube.http).start()
        // 44 header bytes plus 215 s × 8000 samples × 2 bytes gives 3,440,044 bytes, just over 3
        // MiB.
        assertEquals(44 + 215L * 8000 * 2, dl.total)
        RandomAccessFile(file, "r").use { raf ->
            val buf = ByteArray(16)
            // The last bytes come in the fourth 1 MiB range; the read waits for them.
            assertEquals(10, dl.read(raf, dl.total - 10, buf, 0, 16) { false })
            // Asking for 16 bytes 10 before the end yields only 10, so reads are cut at the file's
            // end; waiting for done then checks the whole file.
            TestEnv.waitFor("the download") { dl.done }
            assertNull(dl.failure)
            assertEquals(dl.total, dl.downloaded)
            assertEquals(dl.total, file.length())
            // A read at the total length returns -1, as at the end of a stream.
            assertEquals(-1, dl.read(raf, dl.total, buf, 0, 16) { false })
            assertEquals(4, dl.read(raf, 0, buf, 0, 4) { false })
            assertEquals("RIFF", String(buf, 0, 4))
        }
    }

    @Test
    fun downloadFailsWhenTheServerRefuses() {
        // Resolving still succeeds for the refused video; the refusal only shows once bytes are
        // fetched.
        val audio = YouTube.resolveAudio(watch("Vbroken0008"))
        val file = File(Files.createTempDirectory("dl").toFile(), "b")
        val dl = GrowingDownload(audio.url, file, YouTube.http).start()
        RandomAccessFile(file, "r").use { raf ->
            try {
                dl.read(raf, 0, ByteArray(4), 0, 4) { false }; throw AssertionError("read from a refused download")
            } catch (e: IOException) {
                // The exception from read carries the server's status code.
                assertTrue(e.message!!.contains("403"))
            }
        }
        // A failed download still counts as done.
        assertTrue(dl.done)
    }

    @Test
    fun linkAndTitleHelpers() {
        // A bare link found in the text gets an https scheme and keeps the trailing "!".
        assertEquals("https://youtu.be/Vharbor0002!", YouTube.findUrl("hear this youtu.be/Vharbor0002! now"))
        assertEquals("http://m.youtube.com/watch?v=Vsunrise001", YouTube.findUrl("http://m.youtube.com/watch?v=Vsunrise001"))
        assertNull(YouTube.findUrl("a song about youtube"))
        // The id is found after any of the four path forms, whatever the host.
        for (u in listOf("watch?v=", "youtu.be/", "shorts/", "embed/")) assertEquals("Vneonrain03", YouTube.videoId("https://x/${u}Vneonrain03"))
        assertNull(YouTube.videoId("https://www.youtube.com/playlist?list=PLroadtrip1"))
        // Titles are lowercased, the accent is dropped, and bracketed parts such as "(Official
        // Video)" and "[4K]" are removed.
        assertEquals(setOf("sunrise", "road"), YouTube.titleWords("Súnrise ROAD (Official Video) [4K]"))
        // A title carrying one extra word ("live") still counts as the same song; a different word
        // or an empty set does not.
        assertTrue(YouTube.sameSong(setOf("sunrise", "road", "live"), setOf("sunrise", "road")))
        assertFalse(YouTube.sameSong(setOf("sunrise", "train"), setOf("sunrise", "road")))
        assertFalse(YouTube.sameSong(emptySet(), setOf("sunrise")))
    }
}
