/*
 * Socket factory that produces TLS sockets limited to TLSv1.2. It wraps the socket factory of a
 * TLS SSLContext and passes every createSocket overload and both cipher-suite queries through to
 * it. It then calls enableTls12 on each returned socket, so servers that offer no TLSv1.2 fail the
 * handshake.
 */
package ch.drareren.naturalist.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class TlsSocketFactory extends SSLSocketFactory {
   public final SSLSocketFactory delegate;

   public TlsSocketFactory() throws NoSuchAlgorithmException, KeyManagementException {
      SSLContext ctx = SSLContext.getInstance("TLS");
      // Null arguments make the context use the platform's default key managers, trust managers
      // and source of randomness.
      ctx.init(null, null, null);
      this.delegate = ctx.getSocketFactory();
   }

   public String[] getDefaultCipherSuites() {
      return this.delegate.getDefaultCipherSuites();
   }

   public String[] getSupportedCipherSuites() {
      return this.delegate.getSupportedCipherSuites();
   }

   /**
    * Sockets that are not SSLSockets come back unchanged. SSL sockets get TLSv1.2 as their only
    * enabled protocol, which replaces the defaults.
    */
   public static void enableTls12(Socket socket) {
      if (socket instanceof SSLSocket) {
         ((SSLSocket)socket).setEnabledProtocols(new String[]{"TLSv1.2"});
      }
   }

   /**
    * Layers TLS over the existing socket s; autoClose decides whether closing the TLS socket also
    * closes s.
    */
   public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
      Socket socket = this.delegate.createSocket(s, host, port, autoClose);
      enableTls12(socket);
      return socket;
   }

   public Socket createSocket(String host, int port) throws IOException {
      Socket socket = this.delegate.createSocket(host, port);
      enableTls12(socket);
      return socket;
   }

   public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
      Socket socket = this.delegate.createSocket(host, port, localHost, localPort);
      enableTls12(socket);
      return socket;
   }

   public Socket createSocket(InetAddress host, int port) throws IOException {
      Socket socket = this.delegate.createSocket(host, port);
      enableTls12(socket);
      return socket;
   }

   public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
      Socket socket = this.delegate.createSocket(address, port, localAddress, localPort);
      enableTls12(socket);
      return socket;
   }

   public Socket createSocket() throws IOException {
      Socket socket = this.delegate.createSocket();
      enableTls12(socket);
      return socket;
   }
}
