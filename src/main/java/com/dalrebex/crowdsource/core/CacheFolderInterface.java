package com.dalrebex.crowdsource.core;

/**
 * Folder where a {@link GoFlowPushTask} may cache its unsent items
 */
public interface CacheFolderInterface {
}
