package com.belrito.android.xsilibrary.exception;

import com.belrito.android.xsilibrary.core.ServiceResult;
import com.belrito.android.xsilibrary.core.XsiError;

/**
 * The server refused the request with an XSI error (ErrorInfo) or the client found no answer.
 */
public class XsiRequestException extends XsiException {
    private final ServiceResult result;

    public XsiRequestException(ServiceResult result) {
        super(result.getMessage());
        this.result = result;
    }

    public ServiceResult getServiceResult() {
        return result;
    }

    public ServiceResult getResult() {
        return result;
    }

    public XsiError getXsiError() {
        return result;
    }
}
