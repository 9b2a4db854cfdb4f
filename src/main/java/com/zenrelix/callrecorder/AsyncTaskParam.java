/*
 * Bundles a folder string and an index into one parameter.
 */
package com.zenrelix.callrecorder;

public class AsyncTaskParam {
   String folder;
   int index;
}
