// Stand-in for the camera cloud SDK's error type (com.videogo): thrown by the stand-in cloud calls.
package com.videogo.exception

class BaseException(message: String, val errorCode: Int) : Exception(message)
