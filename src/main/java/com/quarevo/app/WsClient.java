/*
 * A WebSocket client that connects over plain TCP or TLS, performs the HTTP upgrade handshake and
 * then reads frames on a background daemon thread. connect parses the URL and makes up to three
 * attempts through openConn, which calls openTcp. It then sends the upgrade request and checks the
 * status line before starting the reader. The sock, in and out fields are shared by the caller,
 * the reader thread and closeSocket. sendFrame holds lock so that replies from the reader and
 * calls to send never interleave. send only works after connect succeeds, because out is null
 * before then and after closeSocket.
 */
package com.quarevo.app;

import android.util.Base64;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.SecureRandom;
import java.util.Collections;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * 一个迷你的 WebSocket 客户端，纯原生实现：发文本帧，收到 ping 回 pong，
 * 支持分片文本消息和关闭帧。
 * 读超时为 READ_MS，连续 IDLE_MAX 次超时都没收到数据，就判定连接已断并回调 onClosed。
 */
public class WsClient {
    /**
     * onOpen runs on the thread that called connect; onMessage, onError and onClosed run on the
     * reader thread.
     */
    public interface Listener {
        void onOpen();
        void onMessage(String text);
        void onClosed(String reason);
        void onError(Throwable t);
    }

    private static final int CONNECT_MS = 12000;
    /**
     * HANDSHAKE_MS is set as the read timeout before connecting, so it bounds the TLS handshake
     * and the HTTP upgrade reply; CONNECT_MS bounds each TCP connect attempt.
     */
    private static final int HANDSHAKE_MS = 12000;

    // 常规读超时 15s；连续 6 次超时（6 x 15s = 90s）没有任何数据才判定连接已断。
    private static final int READ_MS = 15000;
    private static final int IDLE_MAX = 6;

    /**
     * openTcp and openConn overwrite sock on every attempt, so closeSocket closes whichever socket
     * was opened most recently.
     */
    private Socket sock;
    private InputStream in;
    private OutputStream out;
    private Thread reader;
    /**
     * Serializes sendFrame between caller threads and the reader thread's pong and close replies.
     */
    private final Object lock = new Object();
    private volatile boolean open = false;
    /**
     * Only the reader's exit path sets this, and nothing clears it, so onClosed fires at most once
     * per instance.
     */
    private volatile boolean closed = false;
    /**
     * Wall-clock milliseconds of the handshake or the last fully read frame; read timeouts do not
     * update it.
     */
    private volatile long lastRx = 0;

    public boolean isOpen() {
        return open;
    }

    public long lastRx() {
        return lastRx;
    }

    private final SecureRandom rnd = new SecureRandom();

    /**
     * Blocks until the handshake finishes. It throws on a bad scheme, failed connects or a non-101
     * reply, and returns once the reader thread is running.
     */
    public void connect(final String urlStr, final Listener l) throws Exception {
        String s = urlStr.trim();
        boolean wss;
        String rest;
        if (s.startsWith("wss://")) {
            wss = true;
            rest = s.substring(6);
        } else if (s.startsWith("ws://")) {
            wss = false;
            rest = s.substring(5);
        } else {
            throw new Exception("地址要以 wss:// 开头：" + urlStr);
        }
        int slash = rest.indexOf('/');
        String hostPort = slash < 0 ? rest : rest.substring(0, slash);
        String path = slash < 0 ? "/" : rest.substring(slash);
        String host = hostPort;
        int port = wss ? 443 : 80;
        // lastIndexOf plus colon > 0 splits off the port. For "h:8443/ws" this gives host "h",
        // port 8443 and path "/ws". A port that cannot be parsed leaves the scheme default of 443
        // or 80.
        int colon = hostPort.lastIndexOf(':');
        if (colon > 0) {
            host = hostPort.substring(0, colon);
            try {
                port = Integer.parseInt(hostPort.substring(colon + 1).trim());
            } catch (Throwable ignore) {
            }
        }

        Socket s0 = null;
        Exception last = null;
        int attempt = 0;
        // The delay grows after each failure: 300 ms, then 600 ms, then 900 ms, and the last sleep
        // still happens after the third failure.
        while (attempt < 3 && s0 == null) {
            attempt++;
            try {
                s0 = openConn(host, port, wss);
            } catch (Exception e) {
                last = e;
                // Closes the half-open socket that the failed attempt left in sock.
                closeSocket();
                try {
                    Thread.sleep(300L * attempt);
                } catch (Throwable ignore) {
                }
            }
        }
        if (s0 == null) {
            throw last == null ? new Exception("连不上 " + host) : last;
        }

        in = s0.getInputStream();
        out = s0.getOutputStream();
        // Every connection gets a fresh 16-byte random key, which Base64 turns into a 24-character
        // value.
        byte[] keyBytes = new byte[16];
        rnd.nextBytes(keyBytes);
        String key = Base64.encodeToString(keyBytes, Base64.NO_WRAP);
        StringBuilder req = new StringBuilder();
        req.append("GET ").append(path).append(" HTTP/1.1\r\n");
        // Uses hostPort as written, so an explicit port appears in the Host header.
        req.append("Host: ").append(hostPort).append("\r\n");
        req.append("Upgrade: websocket\r\n");
        req.append("Connection: Upgrade\r\n");
        req.append("Sec-WebSocket-Key: ").append(key).append("\r\n");
        req.append("Sec-WebSocket-Version: 13\r\n");
        req.append("User-Agent: fangchenmi-guard\r\n\r\n");
        out.write(req.toString().getBytes("UTF-8"));
        out.flush();

        String status = readLine();
        // Any status line containing " 101" counts as success. Otherwise up to 12 header lines are
        // collected into the exception text.
        if (status == null || status.indexOf(" 101") < 0) {
            StringBuilder headers = new StringBuilder();
            int i = 0;
            while (i < 12) {
                i++;
                String hl = readLine();
                if (hl == null || hl.length() == 0) break;
                headers.append(hl).append(' ');
            }
            throw new Exception("握手失败：" + status + " " + headers);
        }
        String hl;
        // Skips the remaining response headers up to the blank line or end of stream.
        do {
            hl = readLine();
        } while (hl != null && hl.length() != 0);

        // Replaces the handshake timeout with READ_MS so that idle reads can be counted.
        s0.setSoTimeout(READ_MS);
        lastRx = System.currentTimeMillis();
        open = true;
        // The reader starts only after onOpen returns, so no message can arrive before it.
        if (l != null) l.onOpen();

        // 后台读线程：解析帧，直到连接关闭或出错
        reader = new Thread(new Runnable() {
            public void run() {
                Exception fail = null;
                try {
                    // Counts consecutive read timeouts; every complete non-close frame resets it
                    // to zero.
                    int idleCount = 0;
                    while (open) {
                        int b0;
                        try {
                            // Only this first-byte read treats a timeout as idle time. A timeout
                            // later in a frame propagates to the outer catch and ends the
                            // connection.
                            b0 = in.read();
                        } catch (SocketTimeoutException ste) {
                            idleCount++;
                            if (idleCount >= IDLE_MAX) {
                                fail = new Exception("服务器 " + (IDLE_MAX * READ_MS) / 1000 + " 秒没回话（连接可能已经断了）");
                                break;
                            }
                            continue;
                        }
                        if (b0 < 0) {
                            fail = new Exception("服务器关闭了连接");
                            break;
                        }
                        int b1 = in.read();
                        if (b1 < 0) {
                            fail = new Exception("服务器关闭了连接");
                            break;
                        }
                        // The low nibble is the opcode; the three reserved bits are ignored.
                        int opcode = b0 & 0x0F;
                        boolean masked = (b1 & 0x80) != 0;
                        long len = b1 & 0x7F;
                        if (len == 126L) {
                            // With a 126 marker, the next two bytes are a big-endian length: 0x01
                            // 0x00 gives 256.
                            len = (readByte() << 8) | readByte();
                        } else if (len == 127L) {
                            len = 0L;
                            int i = 0;
                            while (i < 8) {
                                len = (len << 8) | readByte();
                                i++;
                            }
                        }
                        byte[] mask = null;
                        if (masked) {
                            mask = new byte[4];
                            readFully(mask);
                        }
                        // The mask has already been read at this point. A 64-bit length with its
                        // top bit set shows up as negative and is rejected here, as is anything
                        // over 8 MiB.
                        if (len < 0 || len > 8 * 1024 * 1024) {
                            fail = new Exception("帧太大");
                            break;
                        }
                        byte[] payload = new byte[(int) len];
                        readFully(payload);
                        if (masked) {
                            // The payload is XORed in place with the mask, cycling through its
                            // four bytes.
                            for (int i = 0; i < payload.length; i++) {
                                payload[i] = (byte) (payload[i] ^ mask[i & 0x3]);
                            }
                        }
                        lastRx = System.currentTimeMillis();
                        boolean fin = (b0 & 0x80) != 0;
                        // A continuation is appended only while a fragmented text message is
                        // pending; otherwise it is dropped. The buffer is capped at 4 MiB.
                        if (opcode == 0) {
                            if (frag != null) {
                                frag.write(payload);
                                if (frag.size() > 4 * 1024 * 1024) {
                                    fail = new Exception("分片消息过大");
                                    break;
                                }
                                if (fin) {
                                    byte[] whole = frag.toByteArray();
                                    frag = null;
                                    if (l != null) l.onMessage(new String(whole, "UTF-8"));
                                }
                            }
                            idleCount = 0;
                        } else if (opcode == 1) {
                            if (fin) {
                                if (l != null) l.onMessage(new String(payload, "UTF-8"));
                            } else {
                                // A non-final text frame starts a new buffer and discards any
                                // unfinished earlier one.
                                frag = new java.io.ByteArrayOutputStream();
                                frag.write(payload);
                            }
                            idleCount = 0;
                        } else if (opcode == 9) {
                            try {
                                sendFrame(10, payload);
                            } catch (Throwable ignore) {
                            }
                            idleCount = 0;
                        } else if (opcode == 8) {
                            fail = new Exception("服务器要求关闭");
                            try {
                                sendFrame(8, new byte[0]);
                            } catch (Throwable ignore) {
                            }
                            break;
                        } else {
                            idleCount = 0;
                        }
                    }
                } catch (Throwable t) {
                    // open is false after close(), so a read that fails because close() shut the
                    // socket reports no onError.
                    if (open && l != null) l.onError(t);
                    fail = new Exception(t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage());
                } finally {
                    // Every exit path clears open and closes the socket before reporting the
                    // close.
                    open = false;
                    closeSocket();
                    if (!closed && l != null) {
                        closed = true;
                        l.onClosed(fail == null ? "连接已断开" : fail.getMessage());
                    }
                }
            }

            // Holds a fragmented text message being assembled; only the reader thread touches it.
            private java.io.ByteArrayOutputStream frag = null;
        });
        // As a daemon thread, the reader does not keep the JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * For wss, TLS is layered over the TCP socket with autoClose true, so closing ss also closes
     * s0. SNI and HTTPS hostname checking use the parsed host.
     */
    private Socket openConn(String host, int port, boolean wss) throws Exception {
        Socket s0 = openTcp(host, port);
        if (!wss) {
            sock = s0;
            return s0;
        }
        SSLSocketFactory f = (SSLSocketFactory) SSLSocketFactory.getDefault();
        SSLSocket ss = (SSLSocket) f.createSocket(s0, host, port, true);
        sock = ss;
        SSLParameters p = ss.getSSLParameters();
        p.setServerNames(Collections.singletonList(new SNIHostName(host)));
        p.setEndpointIdentificationAlgorithm("HTTPS");
        ss.setSSLParameters(p);
        ss.startHandshake();
        return ss;
    }

    /**
     * Tries every resolved address in turn, IPv4 first and then the rest, and returns the first
     * that connects. If all fail, the last connect error is thrown.
     */
    private Socket openTcp(String host, int port) throws Exception {
        InetAddress[] addrs = InetAddress.getAllByName(host);
        java.util.List<InetAddress> list = new java.util.ArrayList<InetAddress>();
        for (InetAddress a : addrs) if (a instanceof Inet4Address) list.add(a);
        for (InetAddress a : addrs) if (!(a instanceof Inet4Address)) list.add(a);
        Exception last = null;
        for (InetAddress a : list) {
            Socket s0 = new Socket();
            sock = s0;
            try {
                s0.setTcpNoDelay(true);
                s0.setSoTimeout(HANDSHAKE_MS);
                s0.connect(new java.net.InetSocketAddress(a, port), CONNECT_MS);
                return s0;
            } catch (Exception e) {
                last = e;
                try {
                    s0.close();
                } catch (Throwable ignore) {
                }
            }
        }
        throw last == null ? new Exception("解析不出地址：" + host) : last;
    }

    /**
     * Reads bytes up to LF and drops CR, stopping after 8193 bytes. It returns null only when end
     * of stream arrives before any byte, and decodes the line as UTF-8.
     */
    private String readLine() throws Exception {
        java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
        int b;
        while (true) {
            b = in.read();
            if (b < 0) break;
            if (b == '\n') break;
            if (b != '\r') bos.write(b);
            if (bos.size() > 8192) break;
        }
        if (b < 0 && bos.size() == 0) return null;
        return new String(bos.toByteArray(), "UTF-8");
    }

    private int readByte() throws Exception {
        int v = in.read();
        if (v < 0) throw new Exception("连接中断");
        return v;
    }

    /**
     * Loops because a single read may return fewer bytes than requested.
     */
    private void readFully(byte[] buf) throws Exception {
        int off = 0;
        while (off < buf.length) {
            int n = in.read(buf, off, buf.length - off);
            if (n < 0) throw new Exception("连接中断");
            off += n;
        }
    }

    /**
     * Sends the whole string as one final text frame; any thread may call it.
     */
    public void send(String text) throws Exception {
        sendFrame(1, text.getBytes("UTF-8"));
    }

    /**
     * Builds the frame in memory and writes it in one call while holding lock. Each frame is
     * masked with four new random bytes; a 200-byte payload gives the header bytes 0xFE, 0x00,
     * 0xC8.
     */
    private void sendFrame(int opcode, byte[] payload) throws Exception {
        synchronized (lock) {
            if (out == null) throw new Exception("还没连上");
            java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
            int b0 = 0x80 | (opcode & 0x0F);
            bos.write(b0);
            int n = payload.length;
            if (n < 126) {
                bos.write(0x80 | n);
            } else if (n < 65536) {
                bos.write(0x80 | 126);
                bos.write((n >> 8) & 0xFF);
                bos.write(n & 0xFF);
            } else {
                bos.write(0x80 | 127);
                // Writes the 8-byte big-endian length, most significant byte first.
                for (int i = 7; i >= 0; i--) bos.write((int) (((long) n >> (8 * i)) & 0xFF));
            }
            byte[] mask = new byte[4];
            rnd.nextBytes(mask);
            bos.write(mask);
            byte[] pkt = new byte[bos.size() + n];
            byte[] head = bos.toByteArray();
            System.arraycopy(head, 0, pkt, 0, head.length);
            for (int i = 0; i < n; i++) {
                pkt[head.length + i] = (byte) (payload[i] ^ mask[i & 0x3]);
            }
            out.write(pkt);
            out.flush();
        }
    }

    /**
     * Clearing open first makes the reader exit without onError. Closing the socket unblocks its
     * read, and its exit path then calls onClosed unless that has already happened.
     */
    public void close() {
        open = false;
        try {
            sendFrame(8, new byte[0]);
        } catch (Throwable ignore) {
        }
        closeSocket();
        if (reader != null) {
            try {
                reader.interrupt();
            } catch (Throwable ignore) {
            }
        }
    }

    /**
     * Nulls the streams, so a later sendFrame throws instead of writing to a closed socket.
     */
    private void closeSocket() {
        try {
            if (sock != null) sock.close();
        } catch (Throwable ignore) {
        }
        sock = null;
        in = null;
        out = null;
    }
}
