/*
 * Supplies an SSLSocketFactory whose sockets come from the default TLS context and are then
 * limited to TLSv1.1 and TLSv1.2. Each createSocket overload forwards to the delegate and passes
 * the result through enableTls. Cipher suite queries go straight to the delegate.
 */
package com.kakao.ad.tracking

import java.net.InetAddress
import java.net.Socket
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

// 생성되는 모든 소켓에 TLSv1.1, TLSv1.2를 활성화하는 SSLSocketFactory
internal object SslConfig : SSLSocketFactory() {

    private val delegate: SSLSocketFactory
    init {
        val context = SSLContext.getInstance("TLS")
        // Null key managers, trust managers and random source make the context use the platform
        // defaults.
        context.init(null, null, null)
        delegate = context.socketFactory
    }

    private fun enableTls(socket: Socket?): Socket? {
        if (socket is SSLSocket) {
            // This replaces the whole enabled list, so any other protocol the platform enables by
            // default is switched off. A socket that is not an SSLSocket passes through unchanged.
            socket.enabledProtocols = arrayOf("TLSv1.1", "TLSv1.2")
        }
        return socket
    }

    /**
     * The unconnected socket gets the same protocol list, so its later handshake uses only these
     * versions.
     */
    override fun createSocket(): Socket? = enableTls(delegate.createSocket())

    override fun getDefaultCipherSuites(): Array<String> {
        return delegate.defaultCipherSuites
    }

    override fun getSupportedCipherSuites(): Array<String> {
        return delegate.supportedCipherSuites
    }

    override fun createSocket(s: Socket, host: String, port: Int, autoClose: Boolean): Socket? {
        return enableTls(delegate.createSocket(s, host, port, autoClose))
    }

    override fun createSocket(host: String, port: Int): Socket? {
        return enableTls(delegate.createSocket(host, port))
    }

    override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket? {
        return enableTls(delegate.createSocket(host, port, localHost, localPort))
    }

    override fun createSocket(host: InetAddress, port: Int): Socket? {
        return enableTls(delegate.createSocket(host, port))
    }

    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket? {
        return enableTls(delegate.createSocket(address, port, localAddress, localPort))
    }
}
