/*
 * Acts as a UPnP control point: finds the renderer by SSDP search, reads its description and
 * service documents, then drives playback and volume through SOAP.
 */
package com.jaldelio.receiver

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DlnaTest : ReceiverTest() {
    /**
     * Fails the test on any status other than 200 and returns the body as text.
     */
    private fun get(url: String): String = (URL(url).openConnection() as HttpURLConnection).run {
        assertEquals(200, responseCode); inputStream.reader().readText()
    }

    private fun soap(location: String, action: String, args: String = ""): String {
        // Volume actions go to RenderingControl and all others to AVTransport, at
        // /<service>/control on the description's host.
        val service = if (action.endsWith("Volume")) "RenderingControl" else "AVTransport"
        val conn = URL(URL(location), "/$service/control").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"; conn.doOutput = true
        conn.setRequestProperty("SOAPAction", "\"urn:schemas-upnp-org:service:$service:1#$action\"")
        conn.outputStream.use {
            it.write("""<s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/"><s:Body><u:$action xmlns:u="urn:schemas-upnp-org:service:$service:1"><InstanceID>0</InstanceID>$args</u:$action></s:Body></s:Envelope>""".toByteArray())
        }
        return conn.inputStream.reader().readText()
    }

    @Test
    fun controlPointFindsTheRendererPlaysAndStops() {
        val location = DatagramSocket().use { socket ->
            socket.soTimeout = 5_000
            // An SSDP search for media renderers; the answer's LOCATION header gives the
            // description URL.
            val search = "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\nST: urn:schemas-upnp-org:device:MediaRenderer:1\r\n\r\n".toByteArray()
            socket.send(DatagramPacket(search, search.size, InetAddress.getByName("239.255.255.250"), 1900))
            val answer = DatagramPacket(ByteArray(2048), 2048).also { socket.receive(it) }
            Regex("(?im)^LOCATION:\\s*(\\S+)").find(String(answer.data, 0, answer.length))!!.groupValues[1]
        }
        val description = get(location)
        val scpds = Regex("<SCPDURL>([^<]+)</SCPDURL>").findAll(description).map { it.groupValues[1] }.toList()
        // Three SCPDURL entries, each resolved against the location and required to list actions.
        assertEquals(3, scpds.size)
        scpds.forEach { assertTrue(get(URL(URL(location), it).toString()).contains("<actionList>")) }

        // Port 9 on loopback is given as the URI; the assertions that follow expect a duration of
        // ten minutes.
        soap(location, "SetAVTransportURI", "<CurrentURI>http://127.0.0.1:9/movie.mp4</CurrentURI><CurrentURIMetaData>电影</CurrentURIMetaData>")
        soap(location, "Play", "<Speed>1</Speed>")
        eventually { labels() == listOf("DLNA") }
        assertTrue(soap(location, "GetTransportInfo").contains("<TransportState>PLAYING</TransportState>"))
        val media = soap(location, "GetMediaInfo")
        assertTrue(media.contains("<MediaDuration>00:10:00</MediaDuration>") && media.contains("movie.mp4"))
        soap(location, "Seek", "<Unit>REL_TIME</Unit><Target>00:01:30.500</Target>")
        // After seeking to 1:30.5, the reported position must start with 00:01:3.
        eventually { soap(location, "GetPositionInfo").contains("<RelTime>00:01:3") }
        soap(location, "SetVolume", "<Channel>Master</Channel><DesiredVolume>40</DesiredVolume>")
        assertTrue(soap(location, "GetVolume", "<Channel>Master</Channel>").contains("<CurrentVolume>40</CurrentVolume>"))
        soap(location, "Pause")
        eventually { soap(location, "GetTransportInfo").contains("PAUSED_PLAYBACK") }
        soap(location, "Stop")
        // Stop removes the DLNA cell and brings back the idle screen.
        eventually { labels().isEmpty() && idleShown() }
    }
}
