/*
 * Runs a VPN that routes only one tunnel DNS address through the app, reads IPv4 packets from that
 * tunnel and answers UDP port-53 queries itself. startFiltering establishes the tunnel and starts
 * packetLoop on its own thread. packetLoop hands each packet to a pool of eight workers. Each
 * worker parses the queried hostname and checks it against the policy JSON cached in shared
 * preferences, then either builds an NXDOMAIN reply or forwards the query over TLS on port 853.
 * The DNS answer is wrapped in a new IPv4/UDP packet and written back under a lock on the shared
 * output stream. Blocked hostnames are hashed into a bounded pending-events queue in the same
 * preferences file, and the companion exposes running state and socket protection to other code.
 */
package com.alberia.filtering

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log
import androidx.core.app.NotificationCompat
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.Socket
import java.security.MessageDigest
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Tunnel that intercepts IPv4 DNS queries on UDP port 53, answers blocked hostnames
 * with NXDOMAIN and forwards the rest over DNS-over-TLS.
 */
class SirVpnService : VpnService() {

    /**
     * Gates packetLoop and startFiltering; shutdown clears it, so the loop ends after its current
     * read.
     */
    private val active = AtomicBoolean(false)
    /**
     * Eight workers let slow TLS forwards run in parallel without stalling tunnel reads;
     * shutdownNow in shutdown discards queued packets.
     */
    private val dnsWorkers = Executors.newFixedThreadPool(8)
    /**
     * Maps hostname to the last time it was blocked, in epoch ms; recordBlockedEvent queues an
     * event only when that previous time is at least five minutes old.
     */
    private val recentBlockedEvents = ConcurrentHashMap<String, Long>()
    /**
     * Null until establish succeeds and again after shutdown.
     */
    private var tunnel: ParcelFileDescriptor? = null

    override fun onCreate() {
        super.onCreate()
        // Published so protectManagementSocket can reach the live service; onDestroy clears it
        // only if it still points at this object.
        instance = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A start command while filtering is active does nothing; START_STICKY asks the system to
        // recreate the service if its process is killed.
        if (!active.get()) startFiltering()
        return START_STICKY
    }

    override fun onRevoke() {
        // Called when the system takes back VPN permission, so the tunnel and foreground state are
        // released here.
        shutdown()
        super.onRevoke()
    }

    override fun onDestroy() {
        // The identity check keeps a newer instance that has already run onCreate from being
        // unpublished.
        if (instance === this) instance = null
        shutdown()
        super.onDestroy()
    }

    private fun startFiltering() {
        createNotificationChannel()
        val openIntent = PendingIntent.getActivity(
            this, 0, packageManager.getLaunchIntentForPackage(packageName), PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentTitle("SIR Filter is protecting this device")
            .setContentText("DNS and category protection active")
            .setOngoing(true)
            .setContentIntent(openIntent)
            .build()
        // The ongoing notification keeps the service in the foreground; shutdown removes it with
        // STOP_FOREGROUND_REMOVE.
        startForeground(4_101, notification)

        // TUNNEL_DNS becomes the device's DNS server and only its /32 route enters the tunnel, so
        // the tunnel carries DNS sent to that address while other traffic goes its usual way.
        tunnel = Builder()
            .setSession("Sam It Right Filtering")
            .setMtu(1500)
            .addAddress(TUNNEL_ADDRESS, 32)
            .addDnsServer(TUNNEL_DNS)
            .addRoute(TUNNEL_DNS, 32)
            .establish()

        // establish returns null when VPN consent is missing, and then the service stops without
        // marking itself active.
        if (tunnel == null) {
            stopSelf()
            return
        }
        // Set before the thread starts so the loop's first check passes.
        active.set(true)
        isRunning = true
        thread(name = "sir-dns-filter") { packetLoop() }
    }

    private fun packetLoop() {
        val device = tunnel ?: return
        val input = FileInputStream(device.fileDescriptor)
        val output = FileOutputStream(device.fileDescriptor)
        // Each read returns one whole packet, and the buffer is reused across reads.
        val buffer = ByteArray(32_767)
        try {
            while (active.get()) {
                val read = input.read(buffer)
                // 28 bytes is a 20-byte minimal IPv4 header plus an 8-byte UDP header; shorter
                // reads cannot hold a query.
                if (read < 28) continue
                // Copied because the next read overwrites the buffer while the worker still runs.
                val packet = buffer.copyOf(read)
                dnsWorkers.execute {
                    handleDnsPacket(packet)?.let { response ->
                        synchronized(output) {
                            output.write(response)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Packet loop stopped", e)
            // When active is already false, the exception came from shutdown closing the tunnel,
            // so stopping again is skipped.
            if (active.get()) stopSelf()
        } finally {
            // Runs on every exit from the loop, including a normal one after active is cleared.
            shutdown()
        }
    }

    /**
     * Returns null, so nothing is written back, for anything that is not IPv4 UDP to port 53.
     */
    private fun handleDnsPacket(packet: ByteArray): ByteArray? {
        if ((packet[0].toInt() ushr 4) != 4) return null
        // The low nibble counts 32-bit words, e.g. first byte 0x45 gives 5 × 4 = 20 bytes.
        val ipHeaderLength = (packet[0].toInt() and 0x0f) * 4
        val protocol = packet[9].toInt() and 0xff
        // Protocol 17 is UDP, and the packet must hold the whole UDP header after the IP header.
        if (protocol != 17 || packet.size < ipHeaderLength + 8) return null
        val destinationPort = u16(packet, ipHeaderLength + 2)
        if (destinationPort != 53) return null
        // The DNS message is everything after the UDP header, bounded by the bytes read rather
        // than the IP or UDP length fields.
        val query = packet.copyOfRange(ipHeaderLength + 8, packet.size)
        val hostname = parseHostname(query)
        // A query whose name cannot be parsed counts as not blocked and is forwarded.
        val blocked = hostname?.let { isBlocked(it) } ?: false
        Log.i(TAG, "DNS query host=$hostname blocked=$blocked bytes=${query.size}")
        hostname?.takeIf { blocked }?.let(::recordBlockedEvent)
        // The elvis applies only to forward, so when every resolver fails no reply packet is
        // built.
        val responseDns = if (blocked) blockedResponse(query) else forward(query, hostname) ?: return null
        return buildResponsePacket(packet, ipHeaderLength, responseDns)
    }

    private fun forward(query: ByteArray, hostname: String?): ByteArray? {
        // Family-filtering resolvers are picked when useFamilyResolver says so; a null hostname
        // uses the general list.
        val resolvers = if (hostname?.let(::useFamilyResolver) == true) {
            arrayOf(
                DotResolver("family-filter-dns.cleanbrowsing.org", "185.228.168.168"),
                DotResolver("family-filter-dns.cleanbrowsing.org", "185.228.169.168"),
                DotResolver("family.cloudflare-dns.com", "1.1.1.3"),
                DotResolver("family.cloudflare-dns.com", "1.0.0.3")
            )
        } else {
            arrayOf(
                DotResolver("one.one.one.one", "1.1.1.1"),
                DotResolver("dns.google", "8.8.8.8"),
                DotResolver("dns.quad9.net", "9.9.9.9")
            )
        }
        // Resolvers are tried in order, and any exception logs and moves on to the next one.
        resolvers.forEach { resolver ->
            val transport = Socket()
            try {
                // Binding gives the socket a descriptor before protect exempts it from the VPN; a
                // socket that cannot be protected skips this resolver.
                transport.bind(java.net.InetSocketAddress(0))
                if (!protect(transport)) return@forEach
                // The system property, when set, replaces every resolver's address. Connecting to
                // port 853 has a 2.5 s timeout.
                transport.connect(java.net.InetSocketAddress(System.getProperty(DOT_ADDRESS_PROPERTY) ?: resolver.address, 853), 2_500)
                transport.soTimeout = 3_500
                // TLS is layered over the already connected socket with autoClose true, and the
                // finally block closes transport for failures before or during the wrap.
                val socket = (SSLSocketFactory.getDefault() as SSLSocketFactory).createSocket(
                    transport, resolver.hostname, 853, true
                ) as SSLSocket
                // HTTPS endpoint identification makes the handshake check the certificate against
                // resolver.hostname, whatever address was dialled.
                socket.sslParameters = socket.sslParameters.apply {
                    endpointIdentificationAlgorithm = "HTTPS"
                }
                socket.use {
                    it.startHandshake()
                    val output = it.getOutputStream()
                    // DNS over a stream needs a 2-byte big-endian length first, e.g. a 45-byte
                    // query is sent as 0x00 0x2D followed by the query.
                    output.write(byteArrayOf((query.size ushr 8).toByte(), query.size.toByte()))
                    output.write(query)
                    output.flush()
                    val input = it.getInputStream()
                    val prefix = readExactly(input, 2) ?: error("Missing DNS-over-TLS length")
                    val length = ((prefix[0].toInt() and 0xff) shl 8) or (prefix[1].toInt() and 0xff)
                    // 12 bytes is the DNS header size, the smallest valid message.
                    require(length in 12..65_535) { "Invalid DNS-over-TLS response length" }
                    // Returning from inside use leaves forward at once; the finally block still
                    // runs.
                    return (readExactly(input, length) ?: error("Incomplete DNS-over-TLS response"))
                        .also { response ->
                            Log.i(TAG, "Encrypted DNS response resolver=${resolver.hostname} bytes=${response.size}")
                        }
                }
            } catch (e: Exception) {
                Log.w(TAG, "Encrypted DNS resolver ${resolver.hostname} failed: ${e.message}")
            } finally {
                runCatching { transport.close() }
            }
        }
        Log.e(TAG, "All encrypted DNS resolvers failed")
        return null
    }

    /**
     * A single read may return fewer bytes than asked, so it loops. It returns null on end of
     * stream before length bytes, and the socket timeout bounds each wait.
     */
    private fun readExactly(input: java.io.InputStream, length: Int): ByteArray? {
        val data = ByteArray(length)
        var offset = 0
        while (offset < length) {
            val read = input.read(data, offset, length - offset)
            if (read < 0) return null
            offset += read
        }
        return data
    }

    /**
     * hostname drives SNI and certificate checking, and address is where the connection goes.
     */
    private data class DotResolver(val hostname: String, val address: String)

    private fun parseHostname(dns: ByteArray): String? {
        if (dns.size < 13 || u16(dns, 4) < 1) return null
        var offset = 12
        val labels = mutableListOf<String>()
        while (offset < dns.size) {
            val length = dns[offset].toInt() and 0xff
            if (length == 0) break
            if (length > 63 || offset + 1 + length > dns.size) return null
            labels += String(dns, offset + 1, length, Charsets.US_ASCII)
            offset += length + 1
        }
        return labels.joinToString(".").lowercase(Locale.US).takeIf(String::isNotBlank)
    }

    /**
     * Without a cached policy the starter list decides. Otherwise the allow list wins over
     * everything, then the explicit block list, then the category keywords, then the effective
     * mode. A policy that fails to parse falls back to the starter list.
     */
    private fun isBlocked(hostname: String): Boolean {
        val starterBlocklist = setOf(
            "", "gambling.com", "pornhub.com", "xvideos.com", "",
            "xhamster.com", "redtube.com", "youporn.com", "", "spankbang.com",
            "onlyfans.com", "chaturbate.com", ""
        )
        val cached = getSharedPreferences("sir_agent", Context.MODE_PRIVATE)
            .getString("policy_json", null)
        if (cached == null) {
            return starterBlocklist.any { matches(hostname, it) }
        }
        return try {
            val policy = JSONObject(cached)
            val domains = policy.optJSONObject("domains")
            if (toDomainSet(domains?.optJSONArray("allow")).any { matches(hostname, it) }) return false
            if (toDomainSet(domains?.optJSONArray("block")).any { matches(hostname, it) }) return true
            if (categoryBlocked(policy, "adult") && isAdultHostname(hostname)) return true
            if (categoryBlocked(policy, "gambling") && isGamblingHostname(hostname)) return true

            // deny_all blocks everything except MANAGEMENT_DOMAIN and its subdomains,
            // allow_by_policy blocks whatever the lists above did not allow, and any other mode,
            // including a missing one, lets the query through.
            when (effectiveMode(policy)) {
                "deny_all" -> !matches(hostname, MANAGEMENT_DOMAIN)
                "allow_by_policy" -> true
                else -> false
            }
        } catch (e: Exception) {
            Log.e(TAG, "Cached policy could not be read; using safe baseline", e)
            starterBlocklist.any { matches(hostname, it) }
        }
    }

    /**
     * Entries are trimmed and lowercased and blanks are dropped; a null array gives size 0, so the
     * !! only runs on a non-null array.
     */
    private fun toDomainSet(array: org.json.JSONArray?): Set<String> =
        List(array?.length() ?: 0) { array!!.optString(it).trim().lowercase(Locale.US) }
            .filter(String::isNotBlank).toSet()

    /**
     * Matches only at a label boundary: "m.example.com" matches rule "example.com", while
     * "badexample.com" does not.
     */
    private fun matches(hostname: String, rule: String): Boolean =
        hostname == rule || hostname.endsWith(".$rule")

    /**
     * The first entry naming the category decides whether it is blocked. With no categories array
     * or no matching entry, only adult and gambling are blocked.
     */
    private fun categoryBlocked(policy: JSONObject, category: String): Boolean {
        val categories = policy.optJSONArray("categories")
            ?: return category in setOf("adult", "gambling")
        for (index in 0 until categories.length()) {
            val item = categories.optJSONObject(index) ?: continue
            if (item.optString("category") == category) return item.optString("action") == "block"
        }
        return category in setOf("adult", "gambling")
    }

    /** Decides whether a query goes to the family-filtering resolvers instead of the plain ones. */
    private fun useFamilyResolver(hostname: String): Boolean {
        // With no cached policy, queries go to the family resolvers.
        val cached = getSharedPreferences("sir_agent", Context.MODE_PRIVATE)
            .getString("policy_json", null) ?: return true
        return try {
            val policy = JSONObject(cached)
            // safeSearch defaults to true, and since this check runs before the allow list, an
            // allowlisted search domain still goes to the family resolvers.
            if (policy.optBoolean("safeSearch", true) && isSearchProvider(hostname)) return true
            if (toDomainSet(policy.optJSONObject("domains")?.optJSONArray("allow"))
                .any { matches(hostname, it) }) return false
            categoryBlocked(policy, "adult")
        } catch (_: Exception) {
            // A policy that fails to parse also picks the family resolvers.
            true
        }
    }

    private fun isSearchProvider(hostname: String): Boolean =
        setOf("google.com", "google.co.uk", "", "youtube.com", "duckduckgo.com")
            .any { matches(hostname, it) }

    /**
     * Each dot-separated label is checked on its own, e.g. "myporn.example" matches because the
     * label "myporn" ends with "porn".
     */
    private fun isAdultHostname(hostname: String): Boolean {
        val labels = hostname.split('.').map { it.lowercase(Locale.US) }
        val blockedLabels = setOf(
            "porn", "porno", "pornhub", "xvideos", "", "xhamster", "redtube",
            "youporn", "tube8", "spankbang", "chaturbate", "hentai", "rule34",
            "sexcam", "adultfriendfinder"
        )
        return labels.any { label ->
            label in blockedLabels || label.startsWith("porn") || label.endsWith("porn") ||
                label.startsWith("xxx") || label.endsWith("xxx")
        }
    }

    /**
     * Any label starting or ending with a keyword matches, e.g. "pokerworld" starts with "poker".
     */
    private fun isGamblingHostname(hostname: String): Boolean {
        val labels = hostname.split('.').map { it.lowercase(Locale.US) }
        val blockedLabels = setOf(
            "casino", "betting", "sportsbook", "poker", "slots",
            "gambling"
        )
        return labels.any { label ->
            label in blockedLabels ||
                blockedLabels.any { rule -> label.startsWith(rule) || label.endsWith(rule) }
        }
    }

    /**
     * Calendar.DAY_OF_WEEK starts at Sunday = 1, so day runs from 0 for Sunday to 6 for Saturday,
     * and minute counts from midnight. With no schedules array, the policy's own mode is used.
     */
    private fun effectiveMode(policy: JSONObject): String {
        val schedules = policy.optJSONArray("schedules") ?: return policy.optString("mode")
        val now = Calendar.getInstance()
        val day = now.get(Calendar.DAY_OF_WEEK) - 1
        val minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
        for (index in 0 until schedules.length()) {
            val schedule = schedules.optJSONObject(index) ?: continue
            val days = schedule.optString("daysOfWeek").split(',').mapNotNull(String::toIntOrNull)
            if (day !in days) continue
            val start = schedule.optInt("startMinute", -1)
            val end = schedule.optInt("endMinute", -1)
            // When start <= end the window is half-open, e.g. 540..1020 is 09:00 to 17:00.
            // Otherwise it wraps midnight, e.g. 1320..420 is 22:00 to 07:00, checked against
            // today's weekday. Both defaults of -1 make an empty window.
            val active = if (start <= end) minute in start until end else minute >= start || minute < end
            if (!active) continue
            // The first active schedule wins. A level action uses the schedule's level, else the
            // policy's level, else 2.
            return when (schedule.optString("action")) {
                "level" -> modeForLevel(schedule.optInt("level", policy.optInt("level", 2)))
                "block" -> "deny_all"
                "allow" -> "deny_known_bad"
                else -> policy.optString("mode")
            }
        }
        return policy.optString("mode")
    }

    /**
     * isBlocked acts only on "deny_all" and "allow_by_policy"; the other modes returned here let
     * queries through at that stage.
     */
    private fun modeForLevel(level: Int): String =
        when (level) {
            2 -> "deny_by_category"
            3 -> "allow_by_policy"
            4 -> "apps_only"
            5 -> "deny_all"
            else -> "deny_known_bad"
        }

    /**
     * Throttled per hostname. The category comes from the keyword checks, defaulting to "policy",
     * and the queued event holds only a hash of the hostname.
     */
    private fun recordBlockedEvent(hostname: String) {
        val now = System.currentTimeMillis()
        val previous = recentBlockedEvents.put(hostname, now)
        if (previous != null && now - previous < 5 * 60_000) return
        val category = when {
            isAdultHostname(hostname) -> "adult"
            isGamblingHostname(hostname) -> "gambling"
            else -> "policy"
        }
        val event = JSONObject()
            .put("occurredAt", now)
            .put("eventType", "domain")
            .put("category", category)
            .put("action", "blocked")
            .put("hostnameHash", sha256(hostname))
            .put("explanation", "Blocked by ${category.replace('_', ' ')} protection")
            .put("riskScore", if (category == "adult" || category == "gambling") 90 else 70)

        val preferences = getSharedPreferences("sir_agent", Context.MODE_PRIVATE)
        // The class-wide lock stops concurrent workers from losing each other's read-modify-write
        // of pending_events.
        synchronized(SirVpnService::class.java) {
            // An unreadable stored queue is treated as empty.
            val oldQueue = runCatching {
                org.json.JSONArray(preferences.getString("pending_events", "[]"))
            }.getOrDefault(org.json.JSONArray())
            val updatedQueue = org.json.JSONArray()
            // Keeps the newest 48 old events, e.g. 60 stored keeps indices 12 to 59, so the queue
            // holds at most 49 after the new event.
            for (i in maxOf(0, oldQueue.length() - 48) until oldQueue.length()) {
                updatedQueue.put(oldQueue.optJSONObject(i))
            }
            updatedQueue.put(event)
            // commit writes synchronously and returns whether the write succeeded, which is
            // logged.
            val saved = preferences.edit().putString("pending_events", updatedQueue.toString())
                .commit()
            Log.i(TAG, "Queued policy event category=$category count=${updatedQueue.length()} saved=$saved")
        }
    }

    /**
     * Lowercase hex, two characters per byte, 64 characters in all.
     */
    private fun sha256(value: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    /**
     * The copy keeps the query's ID, question count and question. It sets the QR bit (0x80 of byte
     * 2) and puts RCODE 3, NXDOMAIN, in the low nibble of byte 3 while keeping that byte's upper
     * flag bits, then zeroes the answer, authority and additional counts.
     */
    private fun blockedResponse(query: ByteArray): ByteArray =
        query.copyOf().also { response ->
            response[2] = (response[2].toInt() or 0x80).toByte()
            response[3] = ((response[3].toInt() and 0xf0) or 3).toByte()
            response[6] = 0; response[7] = 0; response[8] = 0; response[9] = 0
            response[10] = 0; response[11] = 0
        }

    /**
     * Reuses the request's IP header, options included, and its UDP header. It swaps the source
     * and destination addresses, replies from port 53 to the client's source port and sets both
     * length fields, e.g. a 20-byte header with a 45-byte answer gives 73 bytes.
     */
    private fun buildResponsePacket(request: ByteArray, ipHeaderLength: Int, dns: ByteArray): ByteArray {
        val udpOffset = ipHeaderLength
        val totalLength = ipHeaderLength + 8 + dns.size
        val response = ByteArray(totalLength)
        System.arraycopy(request, 0, response, 0, ipHeaderLength + 8)
        for (i in 0..3) {
            response[12 + i] = request[16 + i]
            response[16 + i] = request[12 + i]
        }
        response[2] = (totalLength ushr 8).toByte(); response[3] = totalLength.toByte()
        // The checksum field must be zero while the header sum is computed.
        response[10] = 0; response[11] = 0
        val sourcePort = u16(request, udpOffset)
        response[udpOffset] = 0; response[udpOffset + 1] = 53
        response[udpOffset + 2] = (sourcePort ushr 8).toByte()
        response[udpOffset + 3] = sourcePort.toByte()
        val udpLength = 8 + dns.size
        response[udpOffset + 4] = (udpLength ushr 8).toByte(); response[udpOffset + 5] = udpLength.toByte()
        // A zero UDP checksum means no checksum for UDP over IPv4.
        response[udpOffset + 6] = 0; response[udpOffset + 7] = 0
        System.arraycopy(dns, 0, response, ipHeaderLength + 8, dns.size)
        val checksum = ipv4Checksum(response, ipHeaderLength)
        response[10] = (checksum ushr 8).toByte(); response[11] = checksum.toByte()
        return response
    }

    /**
     * Takes the one's-complement sum of the header's 16-bit words, folds carries back into the low
     * 16 bits and inverts the result. The header length is a multiple of 4, so u16 stays inside
     * it.
     */
    private fun ipv4Checksum(packet: ByteArray, headerLength: Int): Int {
        var sum = 0L
        var index = 0
        while (index < headerLength) {
            sum += u16(packet, index).toLong()
            index += 2
        }
        while ((sum ushr 16) != 0L) sum = (sum and 0xffff) + (sum ushr 16)
        return sum.inv().toInt() and 0xffff
    }

    /**
     * Big-endian unsigned 16-bit value.
     */
    private fun u16(bytes: ByteArray, offset: Int): Int =
        ((bytes[offset].toInt() and 0xff) shl 8) or (bytes[offset + 1].toInt() and 0xff)

    /**
     * Can run more than once, from onRevoke, onDestroy and packetLoop's finally block. The
     * null-safe close and the reset of tunnel let repeated calls run without error.
     */
    private fun shutdown() {
        active.set(false)
        isRunning = false
        dnsWorkers.shutdownNow()
        try { tunnel?.close() } catch (_: Exception) {}
        tunnel = null
        stopForeground(STOP_FOREGROUND_REMOVE)
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from API 26; earlier versions ignore the channel ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Filter status",
                NotificationManager.IMPORTANCE_LOW
            )
            getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        }
    }

    companion object {
        const val ACTION_START = "com.alberia.filtering.START"
        const val CHANNEL_ID = "sir_filter_status"
        private const val TAG = ""
        private const val MANAGEMENT_DOMAIN = "management.example"
        private const val TUNNEL_ADDRESS = "10.53.0.1"
        private const val TUNNEL_DNS = "10.53.0.53"
        /** When set, forward() dials this address for every resolver, keeping its hostname for TLS. */
        const val DOT_ADDRESS_PROPERTY = "sir.dot.address"
        /**
         * Volatile because the service and other callers read and write it from different threads.
         */
        @Volatile private var isRunning = false
        @Volatile private var instance: SirVpnService? = null

        fun isRunning() = isRunning
        fun setRunning(value: Boolean) { isRunning = value }
        /**
         * False when no service instance is published or protect fails.
         */
        fun protectManagementSocket(socket: Socket): Boolean = instance?.protect(socket) == true
    }
}
