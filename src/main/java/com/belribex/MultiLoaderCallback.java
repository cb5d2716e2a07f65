/*
 * Carries progress as bytes so far and total, the finished file list, or an error message.
 */
package com.belribex;

import java.util.LinkedList;

public interface MultiLoaderCallback {    
    public void onDownload(int current, int size);
    public void onComplete(LinkedList<LoaderFile> files);
    public void onError(String message);
}
