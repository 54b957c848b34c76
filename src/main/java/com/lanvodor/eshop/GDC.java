package com.lanvodor.eshop;

// the signed-in user
public class GDC {
    public static String user_id = null;
    public static String password = null;
}
