/*
 * Client for the registration server. The constructor opens a TCP socket to the host and port held
 * in resources. send writes an SGDC's buffered bytes after their int32 length, and receive reads
 * one such frame into RGDC.data, replacing its previous contents.
 */
package com.lanvodor.eshop;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

// client of the registration server; each message is an int32 length followed by its bytes
public class NWSocket {
    private final Socket socket;

    public NWSocket() throws IOException {
        AppController app = AppController.getInstance();
        socket = new Socket(app.getString(R.string.reg_server_host), app.getResources().getInteger(R.integer.reg_server_port));
        // A read that waits longer than 10 seconds throws SocketTimeoutException.
        socket.setSoTimeout(10000);
    }

    public void send(SGDC q) throws IOException {
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        out.writeInt(q.bytes.size());
        q.bytes.writeTo(out);
        out.flush();
    }

    public void receive(RGDC a) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        a.data = new byte[in.readInt()];
        in.readFully(a.data);
    }

    public void close() throws IOException {
        socket.close();
    }
}
