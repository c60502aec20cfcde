/*
 * Runs the app once under Robolectric and prints what its JavaScript side would see. It takes the
 * native modules from MainApplication's React Native host, can make the app device owner and apply
 * a policy file, answers the VPN consent request through the host activity, and starts
 * SirVpnService from the intent that activation queued. With a local DNS-over-TLS server up,
 * NetworkStack writes one IPv4/UDP A query per host into the tunnel. Its reader thread cuts the
 * tunnel's bytes back into packets.
 */
package com.alberia.filtering

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import com.alberia.filtering.stubs.DotServer
import com.alberia.filtering.stubs.ShadowVpnBuilder
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.xbill.DNS.DClass
import org.xbill.DNS.Message
import org.xbill.DNS.Name
import org.xbill.DNS.Rcode
import org.xbill.DNS.Record
import org.xbill.DNS.Section
import org.xbill.DNS.Type

/**
 * The start: one run of the app that Robolectric starts from the manifest, with this class playing
 * React Native's JavaScript side and the network stack on the tunnel.
 *   mvn test -Dtest=StartExample -Dhosts=www.xvideos.com,localhost [-Dpolicy=policy.json]
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
  @Test
  fun run() {
    // Robolectric has already run the application's onCreate, which reapplies any policy stored
    // under policy_json.
    val app = RuntimeEnvironment.getApplication() as MainApplication
    val context = BridgeReactContext(app)
    val modules = reactModules(app, context)
    val enrollment = modules.getValue("SirEnrollment") as SirEnrollmentModule
    val vpn = modules.getValue("SirVpn") as SirVpnModule

    System.getProperty("policy")?.let { path ->
      // Provisioning (dpm set-device-owner) makes the app device owner before JavaScript applies a policy.
      shadowOf(app.getSystemService(DevicePolicyManager::class.java))
        .setDeviceOwner(ComponentName(app, SirDeviceAdminReceiver::class.java))
      // The file's text reaches applyPolicy as a JavaScript string, so a file that isn't JSON
      // prints "rejected INVALID_POLICY".
      println("SirEnrollment.applyPolicy: ${JsPromise().also { enrollment.applyPolicy(File(path).readText(), it) }}")
    }

    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    // activate needs a current activity to ask for consent from, and onHostResume makes this one
    // current.
    context.onHostResume(activity)
    val activation = JsPromise().also(vpn::activate)
    // This has to follow activate: answering its request code with RESULT_OK resolves the promise
    // and queues the start of SirVpnService.
    context.onActivityResult(activity, 7412, Activity.RESULT_OK, null)
    println("SirVpn.activate: $activation")
    // Robolectric only records started services, so the service is built from the queued intent
    // and driven through create and one startCommand.
    Robolectric.buildService(SirVpnService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)

    DotServer(emptyMap()).use {
      val network = NetworkStack()
      // A missing property becomes "", which splits into one blank item that the filter drops, so
      // no query is sent.
      System.getProperty("hosts").orEmpty().split(',').filter(String::isNotBlank).forEach { host ->
        network.send(host)
        val reply = network.reply()?.let(NetworkStack::dns)
        println("$host: " + when {
          reply == null -> "no answer"
          reply.rcode != Rcode.NOERROR -> Rcode.string(reply.rcode)
          else -> reply.getSection(Section.ANSWER).joinToString { it.rdataToString() }
        })
      }
    }
    println("SirVpn.status: ${JsPromise().also(vpn::status)}")
    println("pending_events: " + app.getSharedPreferences("sir_agent", Context.MODE_PRIVATE).getString("pending_events", "[]"))
  }
}

/** The native modules of every package that the application's React Native host lists, by name. */
@Suppress("UNCHECKED_CAST")
fun reactModules(app: MainApplication, context: BridgeReactContext): Map<String, NativeModule> {
  // getPackages is protected on ReactNativeHost, so it is called by reflection with access
  // switched on.
  val getPackages = ReactNativeHost::class.java.getDeclaredMethod("getPackages").apply { isAccessible = true }
  // Only SirVpnPackage's modules are kept, and associateBy keeps the last module when two share a
  // name.
  return (getPackages.invoke(app.reactNativeHost) as List<ReactPackage>)
    .filterIsInstance<SirVpnPackage>().flatMap { it.createNativeModules(context) }.associateBy { it.name }
}

/** A JavaScript promise: keeps what the module resolved or the code it rejected with. */
class JsPromise : Promise {
  /**
   * The value is null both while the promise is pending and after resolve(null), so both print as
   * "resolved null".
   */
  var value: Any? = null
  var code: String? = null

  override fun resolve(value: Any?) { this.value = value }
  override fun reject(code: String, message: String?) = reject(code, message, null, null)
  override fun reject(code: String, throwable: Throwable?) = reject(code, null, throwable, null)
  override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message, throwable, null)
  override fun reject(throwable: Throwable) = reject(null, null, throwable, null)
  override fun reject(throwable: Throwable, userInfo: WritableMap) = reject(null, null, throwable, userInfo)
  override fun reject(code: String, userInfo: WritableMap) = reject(code, null, null, userInfo)
  override fun reject(code: String, throwable: Throwable?, userInfo: WritableMap) = reject(code, null, throwable, userInfo)
  override fun reject(code: String, message: String?, userInfo: WritableMap) = reject(code, message, null, userInfo)
  /**
   * Only the code is kept, and a missing code becomes EUNSPECIFIED, so reject(throwable) prints
   * "rejected EUNSPECIFIED".
   */
  override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) { this.code = code ?: "EUNSPECIFIED" }
  @Deprecated("Prefer a code") override fun reject(message: String) = reject(null, message, null, null)

  override fun toString() = code?.let { "rejected $it" } ?: "resolved $value"
}

/** Plays the network stack on the far end of the tunnel: writes IPv4/UDP DNS queries and reads the replies. */
class NetworkStack {
  private val channel = ShadowVpnBuilder.network()
  private val replies = LinkedBlockingQueue<ByteArray>()

  init {
    // The reader is a daemon so it never keeps the JVM up, and it stops once read finds the
    // channel closed.
    thread(isDaemon = true) {
      try {
        while (true) {
          val header = read(4)
          // Bytes 2 and 3 of an IPv4 header hold the total length, big-endian: header 45 00 00 39
          // gives 57, so 53 more bytes complete the packet.
          replies.put(header + read(((header[2].toInt() and 0xff) shl 8 or (header[3].toInt() and 0xff)) - 4))
        }
      } catch (_: IOException) {
      }
    }
  }

  private fun read(length: Int): ByteArray {
    val buffer = ByteBuffer.allocate(length)
    // read may fill only part of the buffer, so it loops, and -1 means the channel closed.
    while (buffer.hasRemaining()) if (channel.read(buffer) < 0) throw IOException("tunnel closed")
    return buffer.array()
  }

  /** Writes an A query for hostname from the tunnel's address to its DNS server; returns the packet. */
  fun send(hostname: String): ByteArray {
    val dns = Message.newQuery(Record.newRecord(Name.fromString("$hostname."), Type.A, DClass.IN)).toWire()
    // 28 is the 20-byte IPv4 header plus the 8-byte UDP header. 0x45 is version 4 with five header
    // words, 17 is UDP, and both checksums stay 0. A 29-byte query gives lengths 57 and 37.
    val packet = ByteBuffer.allocate(28 + dns.size)
      .put(0x45).put(0).putShort((28 + dns.size).toShort()).putInt(0).put(64).put(17).putShort(0)
      .put(InetAddress.getByName(ShadowVpnBuilder.address()).address)
      .put(InetAddress.getByName(ShadowVpnBuilder.dnsServer()).address)
      .putShort(40_053.toShort()).putShort(53).putShort((8 + dns.size).toShort()).putShort(0).put(dns)
      .array()
    channel.write(ByteBuffer.wrap(packet))
    return packet
  }

  fun reply(seconds: Long = 10): ByteArray? = replies.poll(seconds, TimeUnit.SECONDS)

  companion object {
    // Assumes the reply's IPv4 header is 20 bytes, like the one send writes.
    fun dns(packet: ByteArray) = Message(packet.copyOfRange(28, packet.size))
  }
}
