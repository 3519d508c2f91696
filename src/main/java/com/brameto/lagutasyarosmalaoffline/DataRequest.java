/*
 * Holds only the callback through which a request reports its result or an error.
 */
package com.brameto.lagutasyarosmalaoffline;

final class DataRequest {

    private DataRequest() {
    }

    interface ResultCallback {
        void onResult(ResultData resultData);

        void onError(String message, int code);
    }
}
