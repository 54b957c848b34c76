package com.lanvodor.eshop;

// a reply of the registration server, read one byte at a time
public class RGDC {
    byte[] data = new byte[0];
    private int pos = 0;

    public void reset() {
        data = new byte[0];
        pos = 0;
    }

    public byte get() {
        return data[pos++];
    }
}
