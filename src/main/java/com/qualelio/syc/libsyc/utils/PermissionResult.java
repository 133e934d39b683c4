/*
 * A package-private callback taking a request code, the permission names and their grant results.
 */
package com.qualelio.syc.libsyc.utils;

interface PermissionResult {
    public void onRequestResult(int code, String[] permissions, int[] grant_results);
}
