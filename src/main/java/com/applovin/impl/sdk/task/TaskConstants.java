/*
 * Declares an empty package-private class with no members.
 */
package com.applovin.impl.sdk.task;

class TaskConstants {}
