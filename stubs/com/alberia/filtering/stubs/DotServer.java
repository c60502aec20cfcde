package com.alberia.filtering.stubs;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

/**
 * Stand-in for the public DNS-over-TLS resolvers, which can't be reached here: a DNS-over-TLS
 * server on port 853 of this machine. It answers A queries for the names it is given, else from
 * this machine's own name lookup, and NXDOMAIN for the rest. Its certificate, made by the build,
 * names the resolvers' hostnames; serverNames keeps the TLS server name that each client asked for.
 */
public final class DotServer implements Closeable {
  public final List<String> serverNames = new CopyOnWriteArrayList<>();
  private final Map<String, String> names;
  private final SSLServerSocket server;

  public DotServer(Map<String, String> names) throws Exception {
    this.names = names;
    char[] password = System.getProperty("dot.password").toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(System.getProperty("dot.keystore"))) {
      keys.load(in, password);
    }
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(keys, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(keyManagers.getKeyManagers(), null, null);
    server = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket();
    server.setReuseAddress(true);
    server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 853));
    Thread acceptor = new Thread(this::accept, "dot-server");
    acceptor.setDaemon(true);
    acceptor.start();
  }

  private void accept() {
    while (!server.isClosed()) {
      try {
        SSLSocket client = (SSLSocket) server.accept();
        Thread worker = new Thread(() -> serve(client), "dot-client");
        worker.setDaemon(true);
        worker.start();
      } catch (IOException closed) {
        return;
      }
    }
  }

  private void serve(SSLSocket client) {
    try (client) {
      client.startHandshake();
      serverNames.add(requestedServerName(client.getSession()));
      DataInputStream in = new DataInputStream(client.getInputStream());
      byte[] query = new byte[in.readUnsignedShort()];
      in.readFully(query);
      byte[] reply = answer(new Message(query)).toWire();
      DataOutputStream out = new DataOutputStream(client.getOutputStream());
      out.writeShort(reply.length);
      out.write(reply);
      out.flush();
    } catch (IOException | ReflectiveOperationException gone) {
      // The client went away or sent no DNS message: nothing to answer.
    }
  }

  /** The TLS server name that the client asked for, which Conscrypt, Robolectric's TLS provider, keeps on its session. */
  private static String requestedServerName(SSLSession session) throws ReflectiveOperationException {
    Class<?> conscrypt = Class.forName("org.conscrypt.ConscryptSession", false, session.getClass().getClassLoader());
    Method getter = conscrypt.getMethod("getRequestedServerName");
    getter.setAccessible(true);
    return (String) getter.invoke(session);
  }

  private Message answer(Message query) {
    Message reply = new Message(query.getHeader().getID());
    reply.getHeader().setFlag(Flags.QR);
    reply.getHeader().setFlag(Flags.RA);
    Record question = query.getQuestion();
    reply.addRecord(question, Section.QUESTION);
    InetAddress address = question.getType() == Type.A ? lookup(question.getName().toString(true)) : null;
    if (address == null) reply.getHeader().setRcode(Rcode.NXDOMAIN);
    else reply.addRecord(new ARecord(question.getName(), DClass.IN, 60, address), Section.ANSWER);
    return reply;
  }

  private InetAddress lookup(String hostname) {
    try {
      for (InetAddress address : InetAddress.getAllByName(names.getOrDefault(hostname, hostname))) {
        if (address instanceof Inet4Address) return address;
      }
    } catch (UnknownHostException unknown) {
      // NXDOMAIN
    }
    return null;
  }

  @Override
  public void close() throws IOException {
    server.close();
  }
}
