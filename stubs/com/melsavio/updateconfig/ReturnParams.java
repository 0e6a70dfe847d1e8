// Replacement of the maker's update SDK (com.melsavio.updateconfig): a server answer.
package com.melsavio.updateconfig;

public class ReturnParams {
    /** The HTTP status. */
    public int mRetCode;
    /** The plain body of the answer. */
    public byte[] mRetData;

    public ReturnParams(int code, byte[] data) {
        mRetCode = code;
        mRetData = data;
    }
}
