/*
 * Marks the selected remote files as unsynced and clears the selection, with coroutines launched
 * to show and later hide the waiting HUD.
 */
package com.elsavo.photosync.activities

import kotlinx.coroutines.launch

class MarkSelectedUnsynced(
    private val activity: RemoteFileBrowserActivity
) {
    fun execute() {
        // 显示等待提示
        activity.uiScope.launch {
            StartWaitingHud(activity).execute()
        }
        
        // 标记所有选中的文件为未同步
        activity.remoteFileAdapter?.markSelectedUnsynced()
        activity.remoteFileAdapter?.deselectAll()
        
        // 恢复UI
        activity.uiScope.launch {
            EndWaitingHudAndRedraw(activity).execute()
        }
    }
}
