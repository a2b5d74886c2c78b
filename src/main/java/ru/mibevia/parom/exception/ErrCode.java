/*
 * Integer error codes; UNKNOWN uses Integer.MAX_VALUE, far above the small positive codes.
 */
package ru.mibevia.parom.exception;

public class ErrCode {

    public static final int TRANSPORT = 1;
    public static final int PARSE = 2;

    public static final int UNKNOWN = Integer.MAX_VALUE;
}
