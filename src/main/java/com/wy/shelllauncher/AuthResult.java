/*
 * Carries an auth call's success flag, message and server code; the constructor drops check, time,
 * t and sign, and failure passes blanks for them.
 */
package com.wy.shelllauncher;

/**
 * 授权服务器调用结果
 */
public class AuthResult {

    public final boolean ok;
    public final String msg;
    public final int code;

    public AuthResult(boolean ok, String msg, int code, String check, long time, String t, String sign) {
        this.ok = ok;
        this.msg = msg;
        this.code = code;
    }

    public static AuthResult failure(String msg, int code) {
        return new AuthResult(false, msg, code, "", 0L, "", "");
    }
}
