// Stand-in for Google Play services' Status (not served here): the outcome of a sign-in.
package com.google.android.gms.common.api

class Status(val statusMessage: String?)
