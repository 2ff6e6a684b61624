/*
 * Declares an empty class with no members or behavior.
 */
package com.zenriria.flutter_plugin.splash

class SplashAdViewExternalSyntheticBackport0
