// Stand-in for the registration server, which can't be had here (see README). It speaks NWSocket's protocol
// (each message an int32 length and its bytes), keeps the registered users while it runs, and logs each SMS
// code in place of sending it.
package stubs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class RegistrationServer implements AutoCloseable {
    private final ServerSocket serverSocket;
    private final Map<String, Integer> codes = new ConcurrentHashMap<>();
    private final Set<String> emails = ConcurrentHashMap.newKeySet();
    private final Set<String> mobiles = ConcurrentHashMap.newKeySet();
    private final Random random = new Random();

    public RegistrationServer(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "registration-server");
        thread.setDaemon(true);
        thread.start();
    }

    // the code last sent by "SMS" to this mobile
    public Integer codeFor(String mobile) {
        return codes.get(mobile);
    }

    private void serve() {
        while (!serverSocket.isClosed()) {
            try (Socket socket = serverSocket.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                byte[] request = new byte[in.readInt()];
                in.readFully(request);
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                out.writeInt(1);
                out.writeByte(answer(new DataInputStream(new java.io.ByteArrayInputStream(request))));
                out.flush();
            } catch (IOException e) {
                if (!serverSocket.isClosed()) System.out.println("registration server: " + e);
            }
        }
    }

    private int answer(DataInputStream q) throws IOException {
        int cmd = q.readByte();
        if (cmd == 4 && q.readByte() == 1) {
            String mobile = readString(q);
            if (!isPhoneNumber(mobile)) return 104;
            int code = 1000 + random.nextInt(9000);
            codes.put(mobile, code);
            System.out.println("registration server: SMS to " + mobile + ": code " + code);
            return 111;
        }
        if (cmd == 1) {
            String mobile = readString(q);
            int code = q.readInt();
            readString(q);
            readString(q);
            String email = readString(q);
            if (!isPhoneNumber(mobile)) return 104;
            if (!Integer.valueOf(code).equals(codes.get(mobile))) return 102;
            if (emails.contains(email)) return 112;
            if (!mobiles.add(mobile)) return 103;
            emails.add(email);
            codes.remove(mobile);
            System.out.println("registration server: registered " + email);
            return 111;
        }
        return 100;
    }

    private static boolean isPhoneNumber(String mobile) {
        return mobile.matches("\\+?[0-9]{10,15}");
    }

    private static String readString(DataInputStream q) throws IOException {
        byte[] b = new byte[q.readInt()];
        q.readFully(b);
        return new String(b, "UTF-8");
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }
}
