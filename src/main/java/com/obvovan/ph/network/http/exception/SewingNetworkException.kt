package com.obvovan.ph.network.http.exception

/** Any failure to get an answer from the machine or the token server. */
class SewingNetworkException(code: Int, message: String? = null) : Exception(message) {
    val errorCode: ResultCode = ResultCode.values().firstOrNull { it.code == code } ?: ResultCode.UNEXPECTED_ERROR

    enum class ResultCode(val code: Int) {
        /** The machine does not answer, or answers that it is busy. */
        SERVICE_UNAVAILABLE(503),
        /** An error answer or one that cannot be read. */
        UNEXPECTED_ERROR(500),
        /** The request was cancelled. */
        CANCELED(499)
    }
}
