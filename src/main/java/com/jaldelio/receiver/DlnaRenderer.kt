/*
 * Runs a small DLNA media renderer on the device. start() opens an HTTP server socket on a free
 * port and an SSDP multicast socket on port 1900, then starts threads that answer M-SEARCH
 * queries, send periodic alive NOTIFYs, and accept HTTP connections. Each connection is parsed by
 * handle(), which either serves the device and service description XML or passes SOAP actions to
 * handleSoap(). Transport actions are posted to the main looper, where prepare, play, pause, seek
 * and stopPlayback drive the single MediaPlayer held in player. The volatile running and closed
 * flags end the loops, and closed also blocks new playback after stop().
 */
package com.jaldelio.receiver

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Surface
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

/**
 * Minimal DLNA MediaRenderer (DMR): responds to SSDP discovery, serves a device description,
 * handles AVTransport / RenderingControl / ConnectionManager SOAP actions, and plays the
 * given media URL with a plain Android [MediaPlayer] rendered onto the attached Surface.
 */
class DlnaRenderer(
    private val context: Context,
    private val friendlyName: String,
    private val listener: Listener,
) {
    /**
     * All three callbacks arrive on the main thread: prepare already runs there, and the other two
     * are posted through main.
     */
    interface Listener {
        fun onDlnaConnected()
        fun onDlnaVideoSize(w: Int, h: Int)
        fun onDlnaClosed(reason: String)
    }

    /**
     * SOAP transport actions are posted here, so MediaPlayer setup and control run on the main
     * thread rather than on the connection thread.
     */
    private val main = Handler(Looper.getMainLooper())
    private val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * A new random value is made for each instance. It serves as the USN prefix in every SSDP
     * message and as the UDN in the description XML.
     */
    private val udn = "uuid:castscreen-${UUID.randomUUID()}"
    /**
     * Set by start() from findPort(), and embedded in every LOCATION URL that is advertised.
     */
    private var httpPort = 0
    /**
     * Ends the SSDP, NOTIFY and accept loops once it is cleared. start() also uses it to return
     * early.
     */
    @Volatile private var running = false
    /**
     * Stays true from stop() until the next start(). While true, attachSurface and prepare do
     * nothing, and stopPlayback's close callback is suppressed.
     */
    @Volatile private var closed = false
    private var ssdp: MulticastSocket? = null
    private var httpServer: ServerSocket? = null
    /**
     * Replaced in start() by the first site-local IPv4 address found, before any advertisement is
     * sent.
     */
    private var localIp = "127.0.0.1"

    private var player: MediaPlayer? = null
    private var surface: Surface? = null
    private var currentUri: String = ""
    /**
     * The transport state reported by GetTransportInfo. Only STOPPED, PLAYING and PAUSED_PLAYBACK
     * are ever assigned.
     */
    private var state = "STOPPED"
    /**
     * Cached when the player is prepared. positionInfo falls back to it when the live player
     * reports no positive duration.
     */
    private var durationMs = 0
    /** Play before the player is prepared only records the state; onPrepared starts it. */
    private var prepared = false

    val isRunning get() = running

    /**
     * Returns early while already running. Any failure while opening sockets goes to stop(), which
     * closes whatever was opened so far.
     */
    fun start() {
        if (running) return
        closed = false
        running = true
        // Resolved before the threads start, so their first LOCATION headers already carry the
        // real address.
        localIp = localIp()
        try {
            httpPort = findPort()
            // The accept thread is handed the socket itself. Closing it in stop() makes accept()
            // throw, and that ends the loop.
            httpServer = ServerSocket(httpPort).also { s ->
                Thread({ acceptLoop(s) }, "dlna-http").start()
            }

            // The socket is created unbound so that reuseAddress can be set before bind. This lets
            // it share port 1900 with other SSDP listeners on the device.
            val sock = MulticastSocket(null).also { ssdp = it }
            sock.reuseAddress = true
            sock.bind(InetSocketAddress(1900))
            // Pin outgoing multicast to the Wi-Fi interface (wlan0) when it exists.
            runCatching {
                val nif = NetworkInterface.getByName("wlan0")
                if (nif != null) {
                    sock.networkInterface = nif
                    sock.timeToLive = 4
                }
            }
            // Joins the standard SSDP multicast group, so M-SEARCH requests sent to the group
            // reach ssdpLoop.
            sock.joinGroup(InetAddress.getByName("239.255.255.250"))
            Thread({ ssdpLoop() }, "dlna-ssdp").start()
            Thread({ notifyLoop() }, "dlna-notify").start()
            Log.i(TAG, "DLNA renderer on $localIp:$httpPort ($friendlyName)")
        } catch (t: Throwable) {
            Log.e(TAG, "DLNA start failed", t)
            stop()
        }
    }

    /**
     * The flags are cleared first so the loops see them. Closing the sockets then unblocks
     * receive() and accept(), which throw and break out because running is false. notifyLoop may
     * still be sleeping, and it notices on its next wake.
     */
    fun stop() {
        closed = true
        running = false
        // Releases the current player synchronously on the calling thread.
        stopPlayer()
        runCatching { httpServer?.close() }
        httpServer = null
        runCatching { ssdp?.close() }
        ssdp = null
    }

    /** Attach the surface used to render video. */
    fun attachSurface(s: Surface) {
        // After stop(), the surface is not stored, so a later player will not pick it up.
        if (closed) return
        surface = s
        runCatching { player?.setSurface(s) }
    }

    /**
     * Also clears the stored surface, so a player prepared later starts without one.
     */
    fun clearSurface() {
        surface = null
        runCatching { player?.setSurface(null) }
    }

    // ---- SSDP ---------------------------------------------------------------

    private fun ssdpLoop() {
        // The buffer is reused, but a new DatagramPacket is built on each pass so its length
        // resets to the full buffer size.
        val buf = ByteArray(2048)
        while (running) {
            try {
                val pkt = DatagramPacket(buf, buf.size)
                // receive() returns Unit, so the elvis branch is taken only when ssdp is null
                // after stop().
                ssdp?.receive(pkt) ?: break
                val msg = String(pkt.data, 0, pkt.length, Charsets.UTF_8)
                // Everything except search requests is ignored, including NOTIFY packets from
                // other devices.
                if (!msg.startsWith("M-SEARCH", ignoreCase = true)) continue
                // The multiline, case-insensitive pattern finds an ST header at the start of any
                // line, and trim drops surrounding whitespace. A packet without ST gets no reply.
                val st = Regex("(?im)^ST:\\s*(.+)$").find(msg)?.groupValues?.get(1)?.trim() ?: continue
                Log.i(TAG, "M-SEARCH st=$st from ${pkt.address.hostAddress}")
                // Matching is exact, so a query for an unadvertised type is silently dropped.
                if (!stMatches(st)) continue
                // For ssdp:all, answer once per advertised target.
                val targets = if (st == "ssdp:all") TARGETS else listOf(st)
                for (t in targets) {
                    val resp = buildString {
                        append("HTTP/1.1 200 OK\r\n")
                        append("CACHE-CONTROL: max-age=1800\r\n")
                        append("DATE: ${httpDate()}\r\n")
                        append("EXT:\r\n")
                        append("LOCATION: http://$localIp:$httpPort/description.xml\r\n")
                        append("SERVER: Linux/3.0 UPnP/1.0 CastScreen/1.0\r\n")
                        append("ST: $t\r\n")
                        append("USN: $udn")
                        // For the root device or the udn itself, USN is just udn. For other types
                        // it is udn::type, e.g. udn::urn:schemas-upnp-org:service:AVTransport:1.
                        if (t != "ssdp:all" && t != "upnp:rootdevice" && t != udn) append("::$t")
                        append("\r\n\r\n")
                    }.toByteArray(Charsets.UTF_8)
                    // The reply is sent unicast to the address and port that issued the search.
                    val out = DatagramPacket(resp, resp.size, pkt.address, pkt.port)
                    ssdp?.send(out)
                }
            } catch (t: Throwable) {
                // A failure caused by the socket closing ends the loop. Any other failure skips
                // that packet and keeps listening.
                if (!running) break
            }
        }
    }

    /**
     * Each round sends one ssdp:alive message per entry in TARGETS (five packets), then waits 30
     * seconds.
     */
    private fun notifyLoop() {
        val group = InetAddress.getByName("239.255.255.250")
        while (running) {
            for (t in TARGETS) {
                val msg = buildString {
                    append("NOTIFY * HTTP/1.1\r\n")
                    append("HOST: 239.255.255.250:1900\r\n")
                    append("CACHE-CONTROL: max-age=1800\r\n")
                    append("LOCATION: http://$localIp:$httpPort/description.xml\r\n")
                    append("NT: $t\r\n")
                    append("NTS: ssdp:alive\r\n")
                    append("SERVER: Linux/3.0 UPnP/1.0 CastScreen/1.0\r\n")
                    append("USN: $udn")
                    // Follows the same USN rule as the search responses, so both paths advertise
                    // identical USNs.
                    if (t != "upnp:rootdevice" && t != udn) append("::$t")
                    append("\r\n\r\n")
                }.toByteArray(Charsets.UTF_8)
                // Send failures are swallowed, so a network hiccup skips one packet without ending
                // the loop.
                runCatching { ssdp?.send(DatagramPacket(msg, msg.size, group, 1900)) }
            }
            try {
                Thread.sleep(30_000)
            } catch (_: InterruptedException) {
                break
            }
        }
    }

    /**
     * Accepts the wildcard, the root device, this instance's udn, or an exact entry of TARGETS.
     * For example, MediaRenderer:2 does not match.
     */
    private fun stMatches(st: String): Boolean {
        if (st == "ssdp:all" || st == "upnp:rootdevice" || st == udn) return true
        return TARGETS.any { it == st }
    }

    // ---- HTTP (description, SCPD, SOAP, eventing) ----------------------------

    private fun acceptLoop(srv: ServerSocket) {
        // Each accepted client gets its own thread. accept() throws once the server socket is
        // closed, which breaks the loop.
        while (running) {
            val c = try { srv.accept() } catch (t: Throwable) { break }
            Thread({ handle(c) }, "dlna-conn").start()
        }
    }

    /**
     * Reads the request line, the headers, then a body of Content-Length bytes, and writes one
     * response. use closes the socket on every path.
     */
    private fun handle(sock: Socket) {
        try {
            sock.use {
                // A client that stalls for 8 seconds raises a timeout, which is caught and logged
                // below.
                it.soTimeout = 8000
                val reader = BufferedReader(InputStreamReader(it.getInputStream(), Charsets.UTF_8))
                val requestLine = reader.readLine() ?: return
                val parts = requestLine.split(" ")
                // A request line must have a method, a path and a version, or the connection is
                // closed without a reply.
                if (parts.size < 3) return
                val method = parts[0].uppercase(Locale.US)
                val path = parts[1]
                Log.i(TAG, "HTTP $method $path")
                var contentLength = 0
                var soapAction = ""
                while (true) {
                    val line = reader.readLine() ?: break
                    if (line.isEmpty()) break
                    val idx = line.indexOf(':')
                    // idx > 0 skips lines that have no colon or that start with one.
                    if (idx > 0) {
                        val k = line.substring(0, idx).trim().lowercase(Locale.US)
                        val v = line.substring(idx + 1).trim()
                        // A missing or non-numeric length leaves the body empty.
                        if (k == "content-length") contentLength = v.toIntOrNull() ?: 0
                        // Surrounding quotes are removed, e.g.
                        // "urn:schemas-upnp-org:service:AVTransport:1#Play" in quotes becomes the
                        // same text without them.
                        if (k == "soapaction") soapAction = v.trim('"')
                    }
                }
                val body = if (contentLength > 0) {
                    val sb = StringBuilder()
                    // Reads in chunks of at most 8192 chars, or fewer when the body is smaller.
                    val cbuf = CharArray(minOf(contentLength, 8192))
                    // Content-Length counts bytes, and a character of the UTF-8 body may take several.
                    var bytes = 0
                    while (bytes < contentLength) {
                        val n = reader.read(cbuf, 0, minOf(cbuf.size, contentLength - bytes))
                        if (n <= 0) break
                        sb.append(cbuf, 0, n)
                        // Chars are re-encoded to count bytes. For example, é is one char but
                        // counts as 2 toward contentLength. Reading stops at the declared length
                        // or at EOF.
                        bytes += String(cbuf, 0, n).toByteArray(Charsets.UTF_8).size
                    }
                    sb.toString()
                } else ""

                val out = it.getOutputStream()
                // Branch order matters. description.xml is matched by prefix and the SCPD files by
                // substring, while every POST goes to SOAP whatever its path.
                when {
                    method == "GET" && path.startsWith("/description.xml") -> sendXml(out, descriptionXml())
                    method == "GET" && path.contains("AVTransport_scpd") -> sendXml(out, scpdAvTransport())
                    method == "GET" && path.contains("RenderingControl_scpd") -> sendXml(out, scpdRenderingControl())
                    method == "GET" && path.contains("ConnectionManager_scpd") -> sendXml(out, scpdConnectionManager())
                    method == "POST" -> handleSoap(path, soapAction, body, out)
                    // Each SUBSCRIBE gets a fresh SID and a 1800-second timeout. Nothing in this
                    // class stores the SID or sends events.
                    method == "SUBSCRIBE" -> {
                        val sid = "uuid:${UUID.randomUUID()}"
                        val resp = "HTTP/1.1 200 OK\r\nSID: $sid\r\nTIMEOUT: Second-1800\r\n\r\n"
                        out.write(resp.toByteArray(Charsets.UTF_8))
                    }
                    method == "UNSUBSCRIBE" -> {
                        out.write("HTTP/1.1 200 OK\r\n\r\n".toByteArray(Charsets.UTF_8))
                    }
                    else -> send404(out)
                }
                out.flush()
            }
        } catch (t: Throwable) {
            Log.w(TAG, "connection failed", t)
        }
    }

    /**
     * Takes the action name from the text after '#' in SOAPAction, or else from the first u:Name
     * element in the body. For example, "urn:schemas-upnp-org:service:AVTransport:1#Seek" gives
     * Seek.
     */
    private fun handleSoap(path: String, soapAction: String, body: String, out: OutputStream) {
        val actionFromHeader = soapAction.substringAfterLast('#')
        val actionFromBody = Regex("<u:([A-Za-z]+)").find(body)?.groupValues?.get(1) ?: ""
        val action = actionFromHeader.ifEmpty { actionFromBody }
        // Determine which service by SOAPAction or request path
        val ns = when {
            soapAction.contains("AVTransport") || path.contains("AVTransport") -> "urn:schemas-upnp-org:service:AVTransport:1"
            soapAction.contains("RenderingControl") || path.contains("RenderingControl") -> "urn:schemas-upnp-org:service:RenderingControl:1"
            else -> "urn:schemas-upnp-org:service:ConnectionManager:1"
        }
        Log.i(TAG, "SOAP $action ($ns)")

        // Holds the inner XML of the output arguments. Setter actions and unknown actions produce
        // an empty string and still get a 200 reply.
        val response: String = when (action) {
            "SetAVTransportURI" -> {
                val uri = xmlTag(body, "CurrentURI")
                if (uri.isNotEmpty()) {
                    currentUri = uri
                    Log.i(TAG, "set uri: $uri")
                    // The reply is written before prepare runs on the main thread. An empty
                    // CurrentURI leaves the current player alone.
                    main.post { prepare(uri) }
                }
                ""
            }
            "Play" -> { main.post { play() }; "" }
            "Pause" -> { main.post { pause() }; "" }
            "Stop" -> { main.post { stopPlayback() }; "" }
            "Seek" -> {
                val target = xmlTag(body, "Target")
                // A target of 00:01:30 becomes 90000 ms. A missing Target seeks to 0.
                main.post { seek(parseTime(target)) }
                ""
            }
            "GetTransportInfo" -> "<TransportState>$state</TransportState><TransportStatus>OK</TransportStatus><CurrentTransportActions>Play,Pause,Stop,Seek</CurrentTransportActions>"
            "GetPositionInfo" -> positionInfo()
            "GetMediaInfo" -> mediaInfo()
            "GetTransportSettings" -> "<PlayMode>NORMAL</PlayMode><RecQualityModeNotImplemented>1</RecQualityModeNotImplemented>"
            "GetDeviceCapabilities" -> "<PlayMedia>NETWORK</PlayMedia><RecMedia>NOT_IMPLEMENTED</RecMedia><RecQualityModes>NOT_IMPLEMENTED</RecQualityModes>"
            "SetPlayMode" -> ""
            "GetCurrentTransportActions" -> "<Actions>Play,Pause,Stop,Seek</Actions>"
            "GetVolume" -> {
                // Maps the stream volume onto 0..100, e.g. 7 of 15 gives 700 / 15 = 46. maxOf
                // guards against division by zero.
                val v = audio.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 /
                        maxOf(1, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC))
                "<CurrentVolume>$v</CurrentVolume>"
            }
            "SetVolume" -> {
                // A missing or non-numeric DesiredVolume is treated as 50.
                val v = xmlTag(body, "DesiredVolume").toIntOrNull() ?: 50
                val maxVol = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                // Scales back with integer division, e.g. 46 * 15 / 100 = 6.
                audio.setStreamVolume(AudioManager.STREAM_MUSIC, v * maxVol / 100, 0)
                ""
            }
            "GetMute" -> "<CurrentMute>0</CurrentMute>"
            "SetMute" -> ""
            "GetProtocolInfo" -> "<Source></Source><Sink>$SINK_PROTOCOLS</Sink>"
            "GetCurrentConnectionIDs" -> "<ConnectionIDs>0</ConnectionIDs>"
            "GetCurrentConnectionInfo" -> "<RcsID>0</RcsID><AVTransportID>0</AVTransportID><ProtocolInfo>$SINK_PROTOCOLS</ProtocolInfo><PeerConnectionManager></PeerConnectionManager><PeerConnectionID>-1</PeerConnectionID><Direction>Input</Direction><Status>OK</Status>"
            "ListPresets" -> "<CurrentPresetNameList>FactoryDefaults</CurrentPresetNameList>"
            "SelectPreset" -> ""
            else -> ""
        }
        // The response element is named after the action. An empty action therefore yields a
        // u:Response element.
        val xml = """<?xml version="1.0" encoding="utf-8"?>
<s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/" s:encodingStyle="http://schemas.xmlsoap.org/soap/encoding/">
<s:Body><u:${action}Response xmlns:u="$ns">$response</u:${action}Response></s:Body>
</s:Envelope>"""
        val bytes = xml.toByteArray(Charsets.UTF_8)
        // Content-Length is the encoded byte count, not the string length.
        val head = "HTTP/1.1 200 OK\r\nContent-Type: text/xml; charset=\"utf-8\"\r\nContent-Length: ${bytes.size}\r\nEXT:\r\n\r\n"
        out.write(head.toByteArray(Charsets.UTF_8))
        out.write(bytes)
    }

    // ---- Playback ------------------------------------------------------------

    private fun prepare(url: String) {
        // Any previous player is released first, so only one MediaPlayer exists at a time.
        if (closed) return
        stopPlayer()
        try {
            val mp = MediaPlayer().apply {
                setAudioStreamType(AudioManager.STREAM_MUSIC)
                // Sets prepared so that later Play calls work. Playback starts here even if no
                // Play was received.
                setOnPreparedListener {
                    try {
                        prepared = true
                        surface?.let { s -> it.setSurface(s) }
                        it.start()
                        state = "PLAYING"
                        durationMs = it.duration
                        val w = it.videoWidth
                        val h = it.videoHeight
                        // The size is reported only when both dimensions are positive, so
                        // audio-only media does not trigger onDlnaVideoSize.
                        if (w > 0 && h > 0) main.post { listener.onDlnaVideoSize(w, h) }
                    } catch (t: Throwable) { }
                }
                // The player is kept after completion. Only state changes and the listener is told
                // playback closed.
                setOnCompletionListener {
                    state = "STOPPED"
                    main.post { listener.onDlnaClosed("播放结束") }
                }
                setOnErrorListener { _, what, extra ->
                    Log.w(TAG, "player error $what/$extra")
                    state = "STOPPED"
                    main.post { listener.onDlnaClosed("播放失败") }
                    // Returning true marks the error as handled, so MediaPlayer does not also
                    // invoke the completion listener.
                    true
                }
                // Assigned before setDataSource, so if that call throws, the catch's stopPlayer()
                // releases this instance.
                player = this
                surface?.let { setSurface(it) }
                setDataSource(url)
            }
            mp.prepareAsync()
            // Called as soon as preparation begins, once per accepted URI, before the media is
            // ready.
            listener.onDlnaConnected()
        } catch (t: Throwable) {
            Log.e(TAG, "prepare failed: $url", t)
            stopPlayer()
        }
    }

    /**
     * Before onPrepared, only state changes. The prepared listener starts playback itself.
     */
    private fun play() = runCatching { if (prepared) player?.start(); state = "PLAYING" }
    private fun pause() = runCatching { player?.pause(); state = "PAUSED_PLAYBACK" }
    private fun seek(ms: Int) = runCatching { player?.seekTo(ms) }
    /**
     * The listener is told only if the renderer has not been stopped by the time the posted block
     * runs.
     */
    private fun stopPlayback() { stopPlayer(); state = "STOPPED"; main.post { if (!closed) listener.onDlnaClosed("停止") } }

    /**
     * Clears player and prepared before releasing, so later calls see no player instead of a
     * released one. It does nothing when no player exists.
     */
    private fun stopPlayer() {
        val p = player ?: return
        player = null
        prepared = false
        runCatching { p.reset(); p.release() }
    }

    private fun positionInfo(): String {
        // Reports 0 when there is no player or the query throws.
        val pos = runCatching { player?.currentPosition ?: 0 }.getOrDefault(0)
        // Falls back to the duration cached in onPrepared when the player reports 0 or less.
        val dur = runCatching { player?.duration ?: 0 }.getOrDefault(0).let { if (it <= 0) durationMs else it }
        return "<Track>1</Track><TrackDuration>${time(dur)}</TrackDuration><TrackMetaData></TrackMetaData><TrackURI>${escape(currentUri)}</TrackURI><RelTime>${time(pos)}</RelTime><AbsTime>${time(pos)}</AbsTime><RelCount>2147483647</RelCount><AbsCount>2147483647</AbsCount>"
    }

    private fun mediaInfo(): String {
        // Unlike positionInfo, this has no fallback. A missing player gives 00:00:00.
        val dur = runCatching { player?.duration ?: 0 }.getOrDefault(0)
        return "<NrTracks>1</NrTracks><MediaDuration>${time(dur)}</MediaDuration><CurrentURI>${escape(currentUri)}</CurrentURI><CurrentURIMetaData></CurrentURIMetaData><NextURI></NextURI><NextURIMetaData></NextURIMetaData><PlayMedium>NETWORK</PlayMedium><RecordMedium>NOT_IMPLEMENTED</RecordMedium><WriteStatus>NOT_IMPLEMENTED</WriteStatus>"
    }

    // ---- XML responses -------------------------------------------------------

    private fun descriptionXml() = """<?xml version="1.0"?>
<root xmlns="urn:schemas-upnp-org:device-1-0">
<specVersion><major>1</major><minor>0</minor></specVersion>
<device>
<deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>
<friendlyName>$friendlyName</friendlyName>
<manufacturer>CastScreen</manufacturer>
<modelName>CastScreen Renderer</modelName>
<modelNumber>1.0</modelNumber>
<UDN>$udn</UDN>
<dlna:X_DLNADOC xmlns:dlna="urn:schemas-dlna-org:device-1-0">DMR-1.50</dlna:X_DLNADOC>
<serviceList>
${service("AVTransport", "urn:schemas-upnp-org:service:AVTransport:1")}
${service("RenderingControl", "urn:schemas-upnp-org:service:RenderingControl:1")}
${service("ConnectionManager", "urn:schemas-upnp-org:service:ConnectionManager:1")}
</serviceList>
</device>
</root>"""

    /**
     * The generated paths match the routing in handle: /Name_scpd.xml is matched by substring,
     * /Name/control by POST, and /Name/event by SUBSCRIBE.
     */
    private fun service(name: String, type: String) =
        "<service><serviceType>$type</serviceType><serviceId>urn:upnp-org:serviceId:$name</serviceId><SCPDURL>/${name}_scpd.xml</SCPDURL><controlURL>/$name/control</controlURL><eventSubURL>/$name/event</eventSubURL></service>"

    /**
     * Lists the AVTransport actions and their argument names for the SCPD document.
     */
    private fun scpdAvTransport() = scpd(
        listOf(
            "SetAVTransportURI" to listOf("InstanceID", "CurrentURI", "CurrentURIMetaData"),
            "Play" to listOf("InstanceID", "Speed"),
            "Pause" to listOf("InstanceID"),
            "Stop" to listOf("InstanceID"),
            "Seek" to listOf("InstanceID", "Unit", "Target"),
            "GetTransportInfo" to listOf("InstanceID"),
            "GetPositionInfo" to listOf("InstanceID"),
            "GetMediaInfo" to listOf("InstanceID"),
            "GetTransportSettings" to listOf("InstanceID"),
            "SetPlayMode" to listOf("InstanceID", "NewPlayMode"),
            "GetDeviceCapabilities" to listOf("InstanceID"),
            "GetCurrentTransportActions" to listOf("InstanceID"),
        ),
        listOf("TransportState", "TransportStatus", "TransportPlaySpeed", "CurrentTransportActions")
    )

    private fun scpdRenderingControl() = scpd(
        listOf(
            "GetVolume" to listOf("InstanceID", "Channel"),
            "SetVolume" to listOf("InstanceID", "Channel", "DesiredVolume"),
            "GetMute" to listOf("InstanceID", "Channel"),
            "SetMute" to listOf("InstanceID", "Channel", "DesiredMute"),
            "ListPresets" to listOf("InstanceID"),
            "SelectPreset" to listOf("InstanceID", "PresetName"),
        ),
        listOf("Volume", "Mute", "PresetNameList")
    )

    private fun scpdConnectionManager() = scpd(
        listOf(
            "GetProtocolInfo" to emptyList(),
            "GetCurrentConnectionIDs" to emptyList(),
            "GetCurrentConnectionInfo" to listOf("ConnectionID"),
        ),
        listOf("SourceProtocolInfo", "SinkProtocolInfo", "CurrentConnectionIDs")
    )

    /**
     * Every argument is declared as input and tied to the first state variable, or to A_ARG_TYPE
     * when there are none. For example, Seek's arguments relate to TransportState.
     */
    private fun scpd(actions: List<Pair<String, List<String>>>, variables: List<String>): String {
        val acts = actions.joinToString("") { (name, args) ->
            "<action><name>$name</name>" +
                (if (args.isNotEmpty()) "<argumentList>" + args.joinToString("") { a ->
                    "<argument><name>$a</name><direction>in</direction><relatedStateVariable>${variables.firstOrNull() ?: "A_ARG_TYPE"}</relatedStateVariable></argument>"
                } + "</argumentList>" else "") + "</action>"
        }
        // Each variable is declared as a non-evented string.
        val vars = variables.joinToString("") { "<stateVariable sendEvents=\"no\"><name>$it</name><dataType>string</dataType></stateVariable>" }
        return """<?xml version="1.0"?><scpd xmlns="urn:schemas-upnp-org:service-1-0">
<specVersion><major>1</major><minor>0</minor></specVersion>
<actionList>$acts</actionList><serviceStateTable>$vars</serviceStateTable></scpd>"""
    }

    // ---- helpers -------------------------------------------------------------

    private fun sendXml(out: OutputStream, xml: String) {
        val bytes = xml.toByteArray(Charsets.UTF_8)
        val head = "HTTP/1.1 200 OK\r\nContent-Type: text/xml; charset=\"utf-8\"\r\nContent-Length: ${bytes.size}\r\n\r\n"
        out.write(head.toByteArray(Charsets.UTF_8))
        out.write(bytes)
    }

    private fun send404(out: OutputStream) {
        out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".toByteArray(Charsets.UTF_8))
    }

    /**
     * Returns the unescaped, trimmed content of the first matching element, attributes allowed and
     * spanning lines. For example, <Target>a&amp;b</Target> gives a&b. A missing tag gives an
     * empty string.
     */
    private fun xmlTag(xml: String, tag: String): String {
        val re = Regex("<$tag[^>]*>(.*?)</$tag>", RegexOption.DOT_MATCHES_ALL)
        return re.find(xml)?.groupValues?.get(1)?.trim()?.let(::unescape) ?: ""
    }

    /**
     * Used when the stored URI is echoed inside XML responses.
     */
    private fun escape(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
    /**
     * &amp; is replaced last, so &amp;lt; becomes &lt; rather than <.
     */
    private fun unescape(s: String) = s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&")

    /**
     * Accepts H:M:S, M:S or plain seconds, with fractions. For example, 01:02:03.5 gives 3723.5 s,
     * which is 3723500 ms. Non-numeric parts are dropped before the count is checked.
     */
    private fun parseTime(t: String): Int {
        if (t.isEmpty()) return 0
        val parts = t.split(":").mapNotNull { it.toDoubleOrNull() }
        val secs = when (parts.size) {
            3 -> parts[0] * 3600 + parts[1] * 60 + parts[2]
            2 -> parts[0] * 60 + parts[1]
            else -> parts.firstOrNull() ?: 0.0
        }
        return (secs * 1000).toInt()
    }

    /**
     * 3723500 ms becomes 3723 s, formatted as 01:02:03. Negative input is clamped to 00:00:00.
     */
    private fun time(ms: Int): String {
        val s = (ms / 1000).coerceAtLeast(0)
        return "%02d:%02d:%02d".format(Locale.US, s / 3600, (s % 3600) / 60, s % 60)
    }

    /**
     * Returns the first port in 49156..49180 that can be bound and released, or 0 if none can.
     */
    private fun findPort(): Int {
        for (p in 49156..49180) {
            try { ServerSocket(p).close(); return p } catch (_: Throwable) { }
        }
        return 0
    }

    /**
     * Picks the first site-local IPv4 address on an interface that is up and not loopback. The
     * inner return exits the function directly, and any failure falls through to loopback.
     */
    private fun localIp(): String {
        runCatching {
            NetworkInterface.getNetworkInterfaces().asSequence()
                .filter { it.isUp && !it.isLoopback }
                .flatMap { it.inetAddresses.asSequence() }
                .firstOrNull { it is Inet4Address && !it.isLoopbackAddress && it.isSiteLocalAddress }
                ?.hostAddress?.let { return it }
        }
        return "127.0.0.1"
    }

    /**
     * A new formatter is made on each call, so no formatter instance is shared between the SSDP
     * thread and others.
     */
    private fun httpDate() = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("GMT") }
        .format(Date())

    companion object {
        private const val TAG = "DlnaRenderer"
        // These types are announced by notifyLoop and answered for ssdp:all. The instance udn is
        // matched separately in stMatches.
        private val TARGETS = listOf(
            "upnp:rootdevice",
            "urn:schemas-upnp-org:device:MediaRenderer:1",
            "urn:schemas-upnp-org:service:AVTransport:1",
            "urn:schemas-upnp-org:service:RenderingControl:1",
            "urn:schemas-upnp-org:service:ConnectionManager:1",
        )
        // Returned as the sink list by GetProtocolInfo and GetCurrentConnectionInfo.
        private const val SINK_PROTOCOLS = "http-get:*:video/mp4:*,http-get:*:video/x-matroska:*,http-get:*:video/mpeg:*," +
            "http-get:*:application/vnd.apple.mpegurl:*,http-get:*:application/x-mpegurl:*,http-get:*:video/mp2t:*," +
            "http-get:*:audio/mpeg:*,http-get:*:audio/mp4:*"
    }
}
