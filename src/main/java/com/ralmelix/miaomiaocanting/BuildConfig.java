package com.ralmelix.miaomiaocanting;

/**
 * Android Gradle 打包生成的构建配置类。
 *
 * 用于保存包名、构建类型和版本号等构建期常量。
 */
@SuppressWarnings("all")
public final class BuildConfig {
  /**
   * 表示当前包是否为调试构建。
   */
  public static final boolean DEBUG = Boolean.parseBoolean("false");

  /**
   * 表示 Android 应用包名。
   */
  public static final String APPLICATION_ID = "com.ralmelix.miaomiaocanting";

  /**
   * 表示当前构建类型名称。
   */
  public static final String BUILD_TYPE = "release";

  /**
   * 表示 Gradle 构建版本号。
   */
  public static final int VERSION_CODE = 119;

  /**
   * 表示 Gradle 构建版本显示名称。
   */
  public static final String VERSION_NAME = "0.219";
}
