// Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesRepairableException
// (Play services are not on this machine; nothing throws it).
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
