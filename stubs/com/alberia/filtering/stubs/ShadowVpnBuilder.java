/*
 * Keeps the last builder's address, DNS server and socket ends in static fields, so a test can
 * read them through the static getters after establish() runs.
 */
package com.alberia.filtering.stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for Android's tunnel device under Robolectric: VpnService.Builder keeps the tunnel's
 * address and DNS server, and establish() hands the service one end of a real socket pair. The
 * other end, network(), goes to whoever plays the network stack.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
  private static volatile String address;
  private static volatile String dnsServer;
  private static volatile SocketChannel network;
  private static volatile SocketChannel device;

  @RealObject private VpnService.Builder builder;

  @Implementation
  protected VpnService.Builder addAddress(String value, int prefixLength) {
    address = value;
    return builder;
  }

  @Implementation
  protected VpnService.Builder addDnsServer(String value) {
    dnsServer = value;
    return builder;
  }

  /**
   * The route is ignored here, unlike Android, which adds it to the tunnel's configuration.
   */
  @Implementation
  protected VpnService.Builder addRoute(String value, int prefixLength) {
    return builder;
  }

  @Implementation
  protected ParcelFileDescriptor establish() throws IOException, ReflectiveOperationException {
    Path directory = Files.createTempDirectory("tunnel");
    UnixDomainSocketAddress path = UnixDomainSocketAddress.of(directory.resolve("socket"));
    try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
      server.bind(path);
      network = SocketChannel.open(path);
      device = server.accept();
    } finally {
      Files.deleteIfExists(path.getPath());
      Files.delete(directory);
    }
    Field descriptor = device.getClass().getDeclaredField("fd");
    descriptor.setAccessible(true);
    return new ParcelFileDescriptor((FileDescriptor) descriptor.get(device));
  }

  public static String address() {
    return address;
  }

  public static String dnsServer() {
    return dnsServer;
  }

  public static SocketChannel network() {
    return network;
  }
}
