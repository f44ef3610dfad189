/*
 * Stand-in for androidx.work's StartStopToken (androidx.work is not served here): the type only.
 */
package androidx.work.impl;

public class StartStopToken {
}
