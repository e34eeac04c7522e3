/*
 * An empty event type with no fields or behavior of its own.
 */
package com.chartboost.heliumsdk.impl;

public class SdkEvent {
}
