// Stand-in for Play services' connection result: z is success, I() tells success.
package com.google.android.gms.common

class ConnectionResult(val errorCode: Int) {
    fun I() = errorCode == 0

    companion object {
        val z = ConnectionResult(0)
    }
}
