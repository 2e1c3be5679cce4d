/*
 * Holds app-wide string constants as static finals.
 */
package org.cocos2dx.javascript;

public class AppConsts {
  public static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/1111111111";
  public static final String SERVER_URL = "https://server.example/";
}
