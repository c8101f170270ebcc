/*
 * Builds a minimal BaseRequest subclass and its response to check the request's parts: URL, query
 * string, defaults, and headers. It also checks how parsing turns Gson output and failures into
 * RtParseException.
 */
package ru.renritec.rutubeapi.network.request.base

import com.google.gson.Gson
import com.google.gson.JsonParseException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.renritec.rutubeapi.network.common.METHOD
import ru.renritec.rutubeapi.network.endpoint.Endpoint
import ru.renritec.rutubeapi.network.executor.exception.RtParseException

@RunWith(RobolectricTestRunner::class)
class BaseRequestTest {

    /**
     * Gson fills these fields from the reply's keys, and keys missing from the reply leave the
     * defaults.
     */
    class VideoResponse : BaseResponse() {
        var title: String? = null
        var duration = 0
    }

    /** A request as the base class expects: T bound directly to a class. */
    class VideoRequest(private val videoId: String) : BaseRequest<VideoResponse>() {
        override fun getUrl(endpoint: Endpoint) = endpoint.baseUrl + "video/" + videoId + "/"

        override fun getParamsToMap(map: HashMap<String, String>) {
            map["format"] = "json"
        }

        /**
         * An empty body makes Gson return null, which becomes the "empty reply" error, and any
         * JsonParseException is rethrown with its cause kept.
         */
        override fun parseResponse(responseBody: String): VideoResponse = try {
            Gson().fromJson(responseBody, responseClass)
                    ?: throw RtParseException("empty reply")
        } catch (e: JsonParseException) {
            throw RtParseException(e.message, e)
        }
    }

    @Test
    fun buildsRequestAndParsesReply() {
        val request = VideoRequest("42")
        request.addHeader("Accept", "text/html")
        request.addHeader("X-Client", "tv")
        request.addHeader("Accept", "application/json")

        assertEquals("http://127.0.0.1/api/video/42/", request.getUrl(Endpoint("http://127.0.0.1/api/")))
        assertEquals("format=json", request.getRequestParamsString())
        assertEquals(METHOD.GET, request.requestMethod())
        assertEquals(RtRequestAuthMode.FORBIDDEN, request.getAuthorizationMode())
        assertNull(request.getBody())
        // A second "Accept" replaces the first and moves to the end, so only two headers remain,
        // in this order.
        assertEquals(listOf("X-Client" to "tv", "Accept" to "application/json"), request.getRequiredHeaders())
        // Clearing the returned list must not touch the request's headers, so each call returns a
        // separate list.
        request.getRequiredHeaders().clear()
        assertEquals(2, request.getRequiredHeaders().size)
        // Two requests built from the same id are expected to be unequal.
        assertNotEquals(request, VideoRequest("42"))

        val reply = request.parseResponse("""{"title":"Новости","duration":1800}""")
        assertEquals("Новости", reply.title)
        assertEquals(1800, reply.duration)
    }

    @Test
    fun badReplyRaisesParseException() {
        // The three bodies cover truncated JSON, an empty reply that parses to null, and an array
        // where an object is expected.
        for (body in listOf("{\"title\":", "", "[1,2]")) {
            try {
                VideoRequest("42").parseResponse(body)
                // Runs only when no exception was thrown, and its AssertionError is not caught
                // below.
                fail(body)
            } catch (expected: RtParseException) {
            }
        }
    }
}
