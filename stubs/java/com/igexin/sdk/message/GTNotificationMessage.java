/*
 * Stand-in for the Getui push SDK's notification message (com.igexin.sdk.message); the stand-in
 * sends none.
 */
package com.igexin.sdk.message;

/**
 * Holds no fields here, unlike the SDK's class.
 */
public class GTNotificationMessage {
}
