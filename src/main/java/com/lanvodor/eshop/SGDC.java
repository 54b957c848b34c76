package com.lanvodor.eshop;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// a request to the registration server: bytes, big-endian int32s and strings (int32 length, UTF-8)
public class SGDC {
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(bytes);

    public void set(int b) throws IOException {
        out.writeByte(b);
    }

    public void setInt32(int v) throws IOException {
        out.writeInt(v);
    }

    public void setString(String s) throws IOException {
        byte[] b = (s == null ? "" : s).getBytes("UTF-8");
        out.writeInt(b.length);
        out.write(b);
    }
}
