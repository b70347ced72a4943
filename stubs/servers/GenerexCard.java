// Stand-in for a Generex CS141 UPS network card: a plain Modbus TCP server (plain JDK, no hardening)
// that answers "read holding registers" (0x03) and "read input registers" (0x04) from register
// values it is given: the UPS block at 100, the BACS head at 1000, the BACS module rows from 1060
// (five registers per module: temperature, voltage x100, impedance x100, alarm flags, equalizing %).
// A register it was not given reads 0xFFFF, the card's "no value". Other function codes get
// Modbus exception 1, a count outside 1..125 exception 3.
//
//   java stubs/servers/GenerexCard.java [--port 502] [registers.txt] [register=value ...]
//
// Listens on 127.0.0.1. registers.txt holds register=value lines (# starts a comment); values may
// be negative (stored as 16-bit two's complement) or hex (0x...).
package stubs;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GenerexCard implements AutoCloseable {

    public static void main(String[] args) throws Exception {
        int port = 502;
        List<String> pairs = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--port")) port = Integer.parseInt(args[++i]);
            else if (args[i].contains("=")) pairs.add(args[i]);
            else pairs.addAll(Files.readAllLines(Path.of(args[i])));
        }
        GenerexCard card = start(port, parse(pairs));
        System.out.println("Generex CS141 stand-in: Modbus TCP on 127.0.0.1:" + card.port());
        Thread.currentThread().join(); // the serving threads are daemons
    }

    /** register=value lines (blank lines and # comments skipped) into a register map. */
    public static Map<Integer, Integer> parse(List<String> lines) {
        Map<Integer, Integer> regs = new HashMap<>();
        for (String line : lines) {
            String t = line.replaceAll("#.*", "").trim();
            if (t.isEmpty()) continue;
            String[] kv = t.split("=", 2);
            regs.put(Integer.decode(kv[0].trim()), Integer.decode(kv[1].trim()));
        }
        return regs;
    }

    /** Starts serving on 127.0.0.1 (port 0 = any free port); close() stops it. */
    public static GenerexCard start(int port, Map<Integer, Integer> registers) throws IOException {
        GenerexCard card = new GenerexCard(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()), registers);
        Thread t = new Thread(card::accept, "generex-card");
        t.setDaemon(true);
        t.start();
        return card;
    }

    private final ServerSocket server;
    private final Map<Integer, Integer> registers;

    private GenerexCard(ServerSocket server, Map<Integer, Integer> registers) {
        this.server = server;
        this.registers = new HashMap<>(registers);
    }

    public int port() { return server.getLocalPort(); }

    @Override
    public void close() throws IOException { server.close(); }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                Thread t = new Thread(() -> serve(s), "generex-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** One connection: MBAP frames in, one reply per frame, until the client hangs up. */
    private void serve(Socket s) {
        try (s; DataInputStream in = new DataInputStream(s.getInputStream());
             DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()))) {
            while (true) {
                int tid = in.readUnsignedShort();
                int proto = in.readUnsignedShort();
                int len = in.readUnsignedShort();
                int unit = in.readUnsignedByte();
                byte[] pdu = new byte[len - 1];
                in.readFully(pdu);
                byte[] reply = answer(pdu);
                out.writeShort(tid);
                out.writeShort(proto);
                out.writeShort(reply.length + 1);
                out.writeByte(unit);
                out.write(reply);
                out.flush();
            }
        } catch (IOException e) {
            // client closed the connection
        }
    }

    private byte[] answer(byte[] pdu) {
        int function = pdu[0] & 0xFF;
        if ((function != 0x03 && function != 0x04) || pdu.length < 5) return new byte[] {(byte) (function | 0x80), 1};
        int address = ((pdu[1] & 0xFF) << 8) | (pdu[2] & 0xFF);
        int count = ((pdu[3] & 0xFF) << 8) | (pdu[4] & 0xFF);
        if (count < 1 || count > 125) return new byte[] {(byte) (function | 0x80), 3};
        byte[] reply = new byte[2 + count * 2];
        reply[0] = (byte) function;
        reply[1] = (byte) (count * 2);
        for (int i = 0; i < count; i++) {
            int v = registers.getOrDefault(address + i, 0xFFFF) & 0xFFFF;
            reply[2 + i * 2] = (byte) (v >> 8);
            reply[3 + i * 2] = (byte) v;
        }
        return reply;
    }
}
