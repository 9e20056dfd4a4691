/*
 * Stand-in for the Google Mobile Ads SDK's banner view, which the app only declares.
 */
package com.google.android.gms.ads;

/**
 * Not a View here, unlike the SDK's AdView, which is a ViewGroup.
 */
public class AdView
{
}
