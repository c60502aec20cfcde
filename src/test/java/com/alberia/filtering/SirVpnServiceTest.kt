/*
 * Runs SirVpnService from an ACTION_START intent and talks to it through NetworkStack as the far
 * end of the tunnel. Each query is preceded by writing or removing policy_json. Blocked names come
 * back as NXDOMAIN and queue events under pending_events. Allowed names are forwarded to
 * DotServer, whose serverNames shows which resolver the service asked. After each test the server,
 * the service and the tunnel channel are closed, which also ends NetworkStack's reader thread.
 */
package com.alberia.filtering

import android.content.Context
import android.content.Intent
import com.alberia.filtering.stubs.DotServer
import com.alberia.filtering.stubs.ShadowVpnBuilder
import com.facebook.react.bridge.BridgeReactContext
import java.security.MessageDigest
import java.util.Calendar
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.xbill.DNS.Rcode
import org.xbill.DNS.Section

/** SirVpnService started as Android starts it, with queries written into its tunnel. */
@RunWith(RobolectricTestRunner::class)
class SirVpnServiceTest {
  private val app = RuntimeEnvironment.getApplication()
  private val prefs = app.getSharedPreferences("sir_agent", Context.MODE_PRIVATE)
  private val controller = Robolectric.buildService(SirVpnService::class.java, Intent(app, SirVpnService::class.java).setAction(SirVpnService.ACTION_START))
    .create().startCommand(0, 1)
  private val network = NetworkStack()
  // The DNS-over-TLS replacement answers every name with one address.
  private val server = DotServer(object : HashMap<String, String>() {
    // Only getOrDefault is overridden, because that is the one map method DotServer's lookup
    // calls.
    override fun getOrDefault(key: String, defaultValue: String) = "192.0.2.7"
  })

  @After
  fun stop() {
    server.close()
    controller.destroy()
    ShadowVpnBuilder.network().close()
  }

  private fun ask(hostname: String, policy: String? = null): ByteArray? {
    // commit writes synchronously, so the service sees the new policy when the query arrives.
    prefs.edit().apply { if (policy == null) remove("policy_json") else putString("policy_json", policy) }.commit()
    network.send(hostname)
    return network.reply(5)
  }

  /**
   * The !! fails the test when no reply came within five seconds.
   */
  private fun blocked(hostname: String, policy: String? = null) = NetworkStack.dns(ask(hostname, policy)!!).rcode == Rcode.NXDOMAIN

  private fun u16(bytes: ByteArray, offset: Int) = (bytes[offset].toInt() and 0xff) shl 8 or (bytes[offset + 1].toInt() and 0xff)

  /**
   * Checks that the reply mirrors the query: addresses swapped, and source port 53 going back to
   * the query's source port. It also checks that the IPv4 and UDP lengths match the size with a
   * 20-byte header, that the header checksum is valid, and that the DNS ID at offset 28 matches
   * the query's.
   */
  private fun assertReplyTo(query: ByteArray, reply: ByteArray) {
    assertArrayEquals(query.copyOfRange(16, 20), reply.copyOfRange(12, 16))
    assertArrayEquals(query.copyOfRange(12, 16), reply.copyOfRange(16, 20))
    assertEquals(53, u16(reply, 20))
    assertEquals(u16(query, 20), u16(reply, 22))
    assertEquals(reply.size, u16(reply, 2))
    assertEquals(reply.size - 20, u16(reply, 24))
    var sum = (0 until 20 step 2).sumOf { u16(reply, it) }
    // Ones-complement fold: 0x2fffd becomes 0xfffd + 2 = 0xffff, which is the sum a correct IPv4
    // header checksum gives.
    while (sum > 0xffff) sum = (sum and 0xffff) + (sum ushr 16)
    assertEquals(0xffff, sum)
    assertEquals(u16(query, 28), u16(reply, 28))
  }

  private fun events() = JSONArray(prefs.getString("pending_events", "[]"))

  @Test
  fun blockedNameIsAnsweredWithNxdomainAndQueuedOnce() {
    val query = network.send("www.xvideos.com")
    val reply = network.reply()!!
    assertReplyTo(query, reply)
    assertEquals(Rcode.NXDOMAIN, NetworkStack.dns(reply).rcode)

    // Events carry the lowercase hex SHA-256 of the name, two digits per byte, not the name
    // itself.
    val hash = MessageDigest.getInstance("SHA-256").digest("www.xvideos.com".toByteArray()).joinToString("") { "%02x".format(it) }
    val event = events().getJSONObject(0)
    assertEquals("adult", event.getString("category"))
    assertEquals(hash, event.getString("hostnameHash"))
    assertEquals(90, event.getInt("riskScore"))

    assertTrue(blocked("www.xvideos.com"))
    // The repeat query is blocked too but queues no second event.
    assertEquals(1, events().length())
  }

  @Test
  fun starterListWithoutPolicyOrWithAnUnreadableOne() {
    assertTrue(blocked("m.pornhub.com"))
    assertFalse(blocked("example.com"))
    // An unreadable policy falls back to the same starter list as no policy.
    assertTrue(blocked("m.pornhub.com", "not json"))
    assertFalse(blocked("example.com", "not json"))
  }

  @Test
  fun policyDomainsAndCategories() {
    val domains = """{"domains":{"allow":["ok.bad.example"],"block":["bad.example"]}}"""
    // A blocked domain covers its subdomains, while an allowed, more specific domain wins over it.
    assertTrue(blocked("sub.bad.example", domains))
    assertFalse(blocked("www.ok.bad.example", domains))
    assertFalse(blocked("example.com", domains))
    // Names that the categories catch stay blocked when the policy lists only domains.
    assertTrue(blocked("www.casino.example", domains))
    assertTrue(blocked("www.pornclips.example", domains))

    val allowed = """{"categories":[{"category":"adult","action":"allow"},{"category":"gambling","action":"allow"}]}"""
    assertFalse(blocked("www.casino.example", allowed))
    assertFalse(blocked("www.pornclips.example", allowed))
    // drop(1) skips the event from the first blocked name; the others must follow in the order
    // they were blocked.
    assertEquals(listOf("gambling", "adult"), (0 until events().length()).map { events().getJSONObject(it).getString("category") }.drop(1))
  }

  @Test
  fun modesAndSchedules() {
    assertTrue(blocked("example.com", """{"mode":"deny_all"}"""))
    assertFalse(blocked("api.management.example", """{"mode":"deny_all"}"""))
    val allowByPolicy = """{"mode":"allow_by_policy","domains":{"allow":["school.example"]}}"""
    // allow_by_policy blocks everything except allowed domains and their subdomains.
    assertTrue(blocked("example.com", allowByPolicy))
    assertFalse(blocked("www.school.example", allowByPolicy))

    val today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1
    val schedule = """{"mode":"deny_known_bad","schedules":[{"daysOfWeek":"%d","startMinute":0,"endMinute":1440,"action":"block"}]}"""
    // A whole-day block schedule for today blocks even example.com under deny_known_bad, and
    // tomorrow's schedule does not.
    assertTrue(blocked("example.com", schedule.format(today)))
    assertFalse(blocked("example.com", schedule.format((today + 1) % 7)))
  }

  @Test
  fun allowedNameIsForwardedOverTlsAndAnswered() {
    val policy = """{"categories":[{"category":"adult","action":"allow"}]}"""
    prefs.edit().putString("policy_json", policy).commit()
    val query = network.send("example.com")
    val reply = network.reply()!!
    assertReplyTo(query, reply)
    assertEquals("192.0.2.7", NetworkStack.dns(reply).getSection(Section.ANSWER).single().rdataToString())
    // Only one TLS connection is made, and its server name is the non-family resolver's, with
    // adult allowed.
    assertEquals(listOf("one.one.one.one"), server.serverNames)
  }

  @Test
  fun familyResolversAreAskedWhenFilteringCallsForThem() {
    // Sends the query, ignores the reply and takes the last server name that the TLS server saw.
    fun resolverFor(hostname: String, policy: String?) = ask(hostname, policy).let { server.serverNames.last() }
    val adultAllowed = """{"categories":[{"category":"adult","action":"allow"}]}"""
    assertEquals("family-filter-dns.cleanbrowsing.org", resolverFor("example.com", null))
    assertEquals("family-filter-dns.cleanbrowsing.org", resolverFor("www.google.com", adultAllowed))
    assertEquals("family-filter-dns.cleanbrowsing.org", resolverFor("example.com", "{}"))
    assertEquals("one.one.one.one", resolverFor("example.com", adultAllowed))
    assertEquals("one.one.one.one", resolverFor("www.google.com", """{"safeSearch":false,"categories":[{"category":"adult","action":"allow"}]}"""))
  }

  @Test
  fun noAnswerWhenEveryResolverFailsAndTheFilterGoesOn() {
    server.close()
    // With the server closed no answer arrives in five seconds, yet blocked names are still
    // answered with NXDOMAIN.
    assertNull(ask("example.com"))
    assertTrue(blocked("xvideos.com"))
  }

  @Test
  fun notificationOpensTheLauncherActivity() {
    val service = shadowOf(controller.get())
    // The service runs in the foreground with notification id 4101 on CHANNEL_ID.
    assertEquals(4101, service.lastForegroundNotificationId)
    assertEquals(SirVpnService.CHANNEL_ID, service.lastForegroundNotification.channelId)
    val opens = shadowOf(service.lastForegroundNotification.contentIntent).savedIntent
    assertEquals(MainActivity::class.java.name, opens.component!!.className)
  }

  @Test
  fun destroyStopsTheFilterAndStatusTurnsFalse() {
    val vpn = SirVpnModule(BridgeReactContext(app))
    assertEquals(true, JsPromise().also(vpn::status).value)
    controller.destroy()
    assertEquals(false, JsPromise().also(vpn::status).value)
  }
}
