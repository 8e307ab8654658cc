package gateway;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the gateway's side of the com.zaldatix.ClientSession tunnel. Frames both ways are
 * [type:1][channel:2][length:2][payload]. OPEN [serviceType:1][port:2][host UTF-8] connects a TCP
 * socket to the host, answered OPENED (then the target's bytes come as DATA) or FAILED; a port-0
 * OPEN is a name lookup, answered with DATA [byteCount:2][4-byte IPv4 addresses] and CLOSE. DATA
 * goes to the target; CLOSE from the client closes it; the target's end is sent as CLOSE.
 */
class Tunnel {

    static final int OPEN = 1, OPENED = 2, FAILED = 3, DATA = 4, CLOSE = 5;
    static final int CONNECT_TIMEOUT_MS = 10000;

    private final DataInputStream in;
    private final DataOutputStream out;
    private final Map<Integer, Socket> targets = new HashMap<Integer, Socket>();

    Tunnel(InputStream in, OutputStream out) {
        this.in = new DataInputStream(in);
        this.out = new DataOutputStream(new BufferedOutputStream(out));
    }

    /**
     * Relays until the client goes away, then closes every target socket.
     */
    void run() throws IOException {
        try {
            while (true) {
                int type = in.read();
                if (type < 0)
                    return;
                int channel = in.readUnsignedShort();
                byte[] payload = new byte[in.readUnsignedShort()];
                in.readFully(payload);
                if (type == OPEN)
                    open(channel, payload);
                else if (type == DATA)
                    data(channel, payload);
                else if (type == CLOSE)
                    close(channel, null);
            }
        } catch (EOFException e) {
            // the client went away
        } finally {
            List<Socket> open;
            synchronized (targets) {
                open = new ArrayList<Socket>(targets.values());
                targets.clear();
            }
            for (Socket t : open)
                t.close();
        }
    }

    private void open(final int channel, byte[] payload) {
        final int port = ((payload[1] & 0xFF) << 8) | (payload[2] & 0xFF);
        final String host = new String(payload, 3, payload.length - 3, StandardCharsets.UTF_8);
        final Socket target = new Socket();
        if (port != 0) {
            synchronized (targets) {
                targets.put(channel, target);
            }
        }
        Thread t = new Thread("tunnel channel " + channel) {
            public void run() {
                try {
                    if (port == 0) {
                        lookup(channel, host);
                        return;
                    }
                    try {
                        target.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
                    } catch (IOException e) {
                        if (close(channel, target))
                            send(FAILED, channel, new byte[0], 0);
                        return;
                    }
                    send(OPENED, channel, new byte[0], 0);
                    InputStream from = target.getInputStream();
                    byte[] buffer = new byte[8192];
                    try {
                        for (int n = from.read(buffer); n >= 0; n = from.read(buffer))
                            send(DATA, channel, buffer, n);
                    } catch (IOException e) {
                        // closed on either side
                    }
                    if (close(channel, target))
                        send(CLOSE, channel, new byte[0], 0);
                } catch (IOException e) {
                    // the client is gone; run() closes what is left
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    private void lookup(int channel, String host) throws IOException {
        List<byte[]> found = new ArrayList<byte[]>();
        try {
            for (InetAddress a : InetAddress.getAllByName(host))
                if (a instanceof Inet4Address)
                    found.add(a.getAddress());
        } catch (UnknownHostException e) {
            // answered with no address
        }
        byte[] answer = new byte[2 + 4 * found.size()];
        answer[0] = (byte) ((4 * found.size()) >> 8);
        answer[1] = (byte) (4 * found.size());
        for (int i = 0; i < found.size(); i++)
            System.arraycopy(found.get(i), 0, answer, 2 + 4 * i, 4);
        send(DATA, channel, answer, answer.length);
        send(CLOSE, channel, new byte[0], 0);
    }

    private void data(int channel, byte[] payload) throws IOException {
        Socket target;
        synchronized (targets) {
            target = targets.get(channel);
        }
        if (target == null || !target.isConnected())
            return;
        try {
            target.getOutputStream().write(payload);
        } catch (IOException e) {
            if (close(channel, target))
                send(CLOSE, channel, new byte[0], 0);
        }
    }

    /**
     * Forgets the channel and closes its target; with a target given, only if the channel still
     * has that one. Answers whether it was there.
     */
    private boolean close(int channel, Socket target) {
        Socket t;
        synchronized (targets) {
            t = targets.get(channel);
            if (t == null || (target != null && t != target))
                return false;
            targets.remove(channel);
        }
        try {
            t.close();
        } catch (IOException e) {
        }
        return true;
    }

    private void send(int type, int channel, byte[] payload, int len) throws IOException {
        synchronized (out) {
            out.writeByte(type);
            out.writeShort(channel);
            out.writeShort(len);
            out.write(payload, 0, len);
            out.flush();
        }
    }
}
