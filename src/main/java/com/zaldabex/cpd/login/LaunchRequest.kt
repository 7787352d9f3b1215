/*
 * Carries a class name and its argument Bundle across a Parcel. writeToParcel writes the name and
 * then the bundle, and the Parcel constructor reads them back in that same order, using the Bundle
 * class loader for the arguments.
 */
package com.zaldabex.cpd.login

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable

/**
 * 描述：启动请求，包含类名和参数
 */
class LaunchRequest(@JvmField val className: String, @JvmField val args: Bundle) : Parcelable {
    constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readBundle(Bundle::class.java.classLoader))

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(className)
        parcel.writeBundle(args)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<LaunchRequest> {
            override fun createFromParcel(parcel: Parcel) = LaunchRequest(parcel)
            override fun newArray(size: Int) = arrayOfNulls<LaunchRequest>(size)
        }
    }
}
