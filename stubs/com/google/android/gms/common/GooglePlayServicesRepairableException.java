// Stand-in for Google Play services' exception: Play services need a repair or an update.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
