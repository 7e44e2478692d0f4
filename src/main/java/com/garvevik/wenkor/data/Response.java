/*
 * Generic wrapper pairing an int status and a message with a typed data payload.
 */
package com.garvevik.wenkor.data;

public class Response<T> {

    public int status;
    public String msg;
    public T data;

}
