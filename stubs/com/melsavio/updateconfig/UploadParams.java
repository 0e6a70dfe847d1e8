// Replacement of the maker's update SDK (com.melsavio.updateconfig): one request for CZUpdateHelper.
package com.melsavio.updateconfig;

import java.util.Map;

public class UploadParams {
    /** The path, appended to SDKConfig's host. */
    public String mAPI;
    public byte[] mSendData;
    public Map<String, String> mHeader;
    /** The body is sent AES/CBC encrypted unless this is turned off. */
    public boolean mIsNeedEncrypt = true;
}
