// Stand-in for the camera cloud SDK's device description (com.videogo): what the stand-in camera can do.
package com.videogo.openapi.bean

import com.videogo.openapi.EZConstants

class EZDeviceInfo(
    val isSupportPTZ: Boolean,
    val isSupportTalk: EZConstants.EZTalkbackCapability
)
