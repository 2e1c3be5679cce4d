package org.cocos2dx.javascript.permission;

public class PermissionUtils {
    // Request code of the notification policy permission request.
    public static final int ResultCode1 = 1;
}
