/*
 * Stores a PermissionResult callback given at construction and defines no other behaviour.
 */
package com.qualelio.syc.libsyc.utils;

/***
 * 权限的管理封装
 */
public class PermissionManager {
    private PermissionResult result;

    public PermissionManager(PermissionResult result) {
        this.result = result;
    }


}
