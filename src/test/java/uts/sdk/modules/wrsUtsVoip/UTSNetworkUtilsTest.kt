/*
 * Checks UTSNetworkUtils request, uploadFile and downloadFile against a MockWebServer under
 * Robolectric. Each test enqueues responses and passes a Received as the result callback. It then
 * compares what the server recorded with the object handed back. The cases cover query, header and
 * cookie encoding with JSON parsing, the body shape for each bodyType, a missing url, and
 * multipart upload with progress. They also cover download naming and failure, and HTTPS with a
 * supplied certificate. The server is shut down after every test.
 */
package uts.sdk.modules.wrsUtsVoip

import io.dcloud.uts.UTSJSONObject
import java.io.File
import java.nio.file.Files
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UTSNetworkUtilsTest {
    private val server = MockWebServer()

    @After
    fun stop() {
        server.shutdown()
    }

    /**
     * Blocks until the one result arrives, for up to ten seconds.
     */
    private fun request(params: UTSJSONObject): UTSJSONObject {
        val received = Received()
        UTSNetworkUtils.request(params, received)
        return received.next()
    }

    @Test
    fun getSendsQueryHeaderAndCookiesAndParsesJson() {
        server.enqueue(MockResponse().setBody("{\"ok\":true,\"list\":[1,2]}").setHeader("X-Reply", "yes"))
        val resp = request(obj(
            "url" to server.url("/get").toString(),
            "data" to obj("a" to 1.0, "b" to "x y"),
            "header" to obj("X-Token" to "t1"),
            "cookies" to arr(obj("name" to "sid", "value" to "42")),
            "dataType" to "json",
            "readTimeout" to 5))
        val sent = server.takeRequest()
        assertEquals("GET", sent.method)
        // The float 1.0 must appear as 1 and the space in "x y" as %20, with keys in insertion
        // order.
        assertEquals("/get?a=1&b=x%20y", sent.path)
        assertEquals("t1", sent.getHeader("X-Token"))
        // The cookie array has to arrive as a single Cookie header.
        assertEquals("sid=42", sent.getHeader("Cookie"))
        assertEquals(200, resp.get("statusCode"))
        assertEquals("yes", (resp.get("header") as UTSJSONObject).get("X-Reply"))
        val data = resp.get("data") as UTSJSONObject
        assertEquals(true, data.get("ok"))
        // With dataType json the body is parsed, so the JSON array compares equal to a Kotlin list
        // of 1 and 2.
        assertEquals(listOf(1, 2), data.get("list"))
    }

    @Test
    fun bodyTypesShapeTheBody() {
        // Each pair maps a bodyType to the Content-Type expected without parameters: no bodyType
        // means JSON, and NONE expects no Content-Type at all.
        val cases = listOf(null to "application/json", "X_WWW_Form_UrlEncoded" to "application/x-www-form-urlencoded",
            "Form_Data" to "multipart/form-data", "NONE" to null)
        for ((bodyType, contentType) in cases) {
            // One response per case keeps each request paired with its own reply and its own
            // takeRequest.
            server.enqueue(MockResponse().setBody("plain"))
            val resp = request(obj("url" to server.url("/post").toString(), "method" to "post",
                "data" to obj("a" to 1, "b" to "x"), "bodyType" to bodyType))
            // Without dataType the body comes back as plain text.
            assertEquals("plain", resp.get("data"))
            val sent = server.takeRequest()
            assertEquals("POST", sent.method)
            val body = sent.body.readUtf8()
            // NONE sends an empty body, and each Form_Data part carries its own Content-Length, 1
            // for the value x.
            when (bodyType) {
                null -> assertEquals("{\"a\":1,\"b\":\"x\"}", body)
                "X_WWW_Form_UrlEncoded" -> assertEquals("a=1&b=x", body)
                "Form_Data" -> assertTrue(body.contains("name=\"b\"\r\nContent-Length: 1\r\n\r\nx\r\n"))
                "NONE" -> assertEquals("", body)
            }
            // substringBefore drops parameters such as a charset or the multipart boundary; for
            // NONE both sides are null.
            assertEquals(contentType, sent.getHeader("Content-Type")?.substringBefore(";"))
        }
    }

    @Test
    fun missingUrlIsAnError() {
        // A request without url answers through the callback with the error "url is null" instead
        // of throwing.
        assertEquals("url is null", request(obj("method" to "GET")).get("error"))
    }

    @Test
    fun uploadSendsFilesAndFormDataWithProgress() {
        val file = File.createTempFile("upload", ".txt")
        file.writeText("file content")
        server.enqueue(MockResponse().setBody("done"))
        val progress = ArrayList<Double>()
        val received = Received()
        // Both the files array entry and the single name/filePath pair must become file parts, and
        // formData becomes a plain field part.
        UTSNetworkUtils.uploadFile(obj("url" to server.url("/up").toString(), "method" to "POST",
            "files" to arr(obj("name" to "first", "uri" to file.path)), "name" to "second", "filePath" to file.path,
            "formData" to obj("user" to "u1")), { progress.add(it) }, received)
        assertEquals("done", received.next().get("data"))
        val body = server.takeRequest().body.readUtf8()
        assertTrue(body.contains("name=\"first\"; filename=\"" + file.name + "\""))
        assertTrue(body.contains("name=\"second\"; filename=\"" + file.name + "\""))
        assertTrue(body.contains("file content"))
        // The field value u1 is two bytes long, hence Content-Length 2.
        assertTrue(body.contains("name=\"user\"\r\nContent-Length: 2\r\n\r\nu1"))
        // The last progress value must be exactly 1.0, so every byte was counted.
        assertEquals(1.0, progress.last(), 0.0)
    }

    /**
     * Serves a 5000-byte body and checks that the saved file has that size and that progress ended
     * at 1.0; extra pairs go into the params.
     */
    private fun download(path: String, response: MockResponse, vararg params: Pair<String, Any?>): File {
        server.enqueue(response.setBody("x".repeat(5000)))
        val progress = ArrayList<Double>()
        val received = Received()
        UTSNetworkUtils.downloadFile(obj("url" to server.url(path).toString(), *params), { progress.add(it) }, received)
        val file = File(received.next().get("tempFilePath") as String)
        assertEquals(5000, file.length())
        assertEquals(1.0, progress.last(), 0.0)
        return file
    }

    @Test
    fun downloadNamesTheFileByEachRule() {
        val dir = Files.createTempDirectory("down").toFile()
        // When fileDir and fileName are both given, they win over the Content-Disposition name.
        val given = download("/a/url.bin", MockResponse().setHeader("Content-Disposition", "attachment; filename=\"resp.bin\""),
            "fileDir" to dir.path, "fileName" to "given.bin")
        assertEquals(File(dir, "given.bin"), given)

        // Without fileDir, files are expected in the app's external cache directory.
        val cacheDir = RuntimeEnvironment.getApplication().externalCacheDir
        // Without fileName, the name comes from Content-Disposition, then from the last URL
        // segment, and with neither a random name ending in .temp is used.
        val fromHeader = download("/a/url.bin", MockResponse().setHeader("Content-Disposition", "attachment; filename=\"resp.bin\""))
        assertEquals(File(cacheDir, "resp.bin"), fromHeader)
        assertEquals(File(cacheDir, "url.bin"), download("/a/url.bin", MockResponse()))
        val random = download("/a/", MockResponse())
        assertTrue(random.name.endsWith(".temp"))

        // The connection drops mid-body, so the result must carry an error and no tempFilePath.
        server.enqueue(MockResponse().setBody("x".repeat(5000)).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY))
        val failed = Received()
        UTSNetworkUtils.downloadFile(obj("url" to server.url("/a/cut.bin").toString()), {}, failed)
        val result = failed.next()
        assertNull(result.get("tempFilePath"))
        assertNotNull(result.get("error"))
    }

    @Test
    fun httpsTrustsTheGivenCertificate() {
        // The certificate names only other.test, so connecting to the loopback host fails the host
        // check unless that check is turned off.
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("other.test").build()
        val handshake = HandshakeCertificates.Builder().heldCertificate(certificate).build()
        server.useHttps(handshake.sslSocketFactory(), false)
        server.enqueue(MockResponse().setBody("secure"))
        // Only two responses are needed, because the first request fails during the handshake
        // before it consumes one.
        server.enqueue(MockResponse().setBody("secure"))
        val url = server.url("/s").toString()
        val pemFile = File.createTempFile("server", ".pem")
        pemFile.writeText(certificate.certificatePem())

        // Trusting the certificate from PEM text alone still fails on the host mismatch.
        val wrongHost = request(obj("url" to url, "httpsCer" to obj("type" to "text", "value" to certificate.certificatePem())))
        assertNotNull(wrongHost.get("error"))
        // ignoreHttpsVerify lifts the host check, so the same certificate now lets the request
        // through.
        val fromText = request(obj("url" to url, "ignoreHttpsVerify" to true,
            "httpsCer" to obj("type" to "text", "value" to certificate.certificatePem())))
        assertEquals("secure", fromText.get("data"))
        // With type file, the same PEM is read from a path instead of from text.
        val fromFile = request(obj("url" to url, "ignoreHttpsVerify" to true,
            "httpsCer" to obj("type" to "file", "value" to pemFile.path)))
        assertEquals("secure", fromFile.get("data"))
        assertNull(fromFile.get("error"))
    }
}
