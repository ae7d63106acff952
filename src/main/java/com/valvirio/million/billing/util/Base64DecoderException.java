/*
 * A checked exception type that carries an optional error message.
 */
package com.valvirio.million.billing.util;

public class Base64DecoderException extends Exception {
    /** コンストラクタ */
    public Base64DecoderException() {}
    /**
     * コンストラクタ
     * @param msg エラーメッセージ
     */
    public Base64DecoderException(String msg) {
       super(msg);
    }
}
